/*
 * Holds the menu definitions for a document viewer, two annotation stamp menus (redact and
 * regular) and a decoder that turns accelerator text into AWT key codes. The static tables
 * describe the main menu and several popups (print, pixel depth, annotation delete, resolution,
 * enhance, search options). Each row is a command name, a comma-separated settings string and a
 * flags string. Stamp calls carry a menu type id, and getStampConfig routes them to one of the two
 * jiAnnotationStampMenu objects built in the constructor. KeyDecoder inverts key-to-action maps,
 * picks the preferred shortcut for an action and decodes strings such as "S-C-P" into a key code
 * plus a modifier mask, logging under parentId.
 */
package ji.document;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ji.annotate.jiAnnotationItemDefaults;
import ji.font.jiFontListItem;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Each instance owns its own pair of stamp menus and its own KeyDecoder. The static menu tables
 * are shared by every instance.
 */
public class jiDocumentMenusConfig {

// separate stamp menus for redact vs regular stamps
private jiAnnotationStampMenu customAnnotStamps;
/**
 * Selected by MENU_ANNSTAMPREDACT (9) and by addStampMenus with redact true. The other field is
 * selected by MENU_ANNSTAMP (10) or redact false. Both are created once in the constructor with
 * the same parentId, so neither is null afterwards.
 */
private jiAnnotationStampMenu customAnnotRedactStamps;

/**
 * Same spelling as the "info" command row in the main table, so code comparing command names
 * against this constant matches that row.
 */
public static final String IMAGE_DISPLAY_INFO = "info";
public static final String SIGNATUREPICKER = "signaturepicker";

// annot customization menus
public static final String customannot = "annotcustom";
/**
 * getPrefix returns this value for type 9, and customannot for type 10.
 */
public static final String customredactannot = "annotredactcustom";

/**
 * Used as the command names in searchOptionsMenuConfig, so callers comparing against these
 * constants use the table's exact spelling.
 */
static final String SEARCH_OPTIONS_CASESENSITIVE = "casesensitive";
static final String SEARCH_OPTIONS_WHOLEWORD = "wholeword";
static final String SEARCH_OPTIONS_MULTIPLE = "multiple";

// Enhance menu
public static final String ENHANCE_MENU = "enhance";

  // each entry: command name, settings string (second field is the key accelerator), extra flags
  private static String menusConfig[][] = {

    // File menu
    {"file",			"1, -, 1, 1, 1, 1, 188, 188, 0, 0",	"0, 1"},
    {"openfile",	        "0, O, 1, 0, 1, 1,190, 190, 1, 0", 		"0, 1"},
    {"openurl",		        "0, S-O, 1, 0, 1, 1, 191, 191, 0, 0",	"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 		"0, 1"},
    {"close",                   "0, C, 1, 0, 0, 1, 192, 192, 0, 0",       "0, 1"},
    {"-",                       "0, -, 1, 0, 1, 1, 0, 0, 0, 0",           "0, 1"},
    {"find",                    "0, C-F, 1, 0, 0, 0, 1264, 1264, 1, 0",   "0, 1"},
    {"-",                  	"0, -, 1, 0, 1, 1, 0, 0, 0, 0",         "0, 1"},
    {"savedocument",		"0, F, 0, 0, 0, 1, 194, 194, 1, 0",	"0, 0"},
    {"savepage",		"0, 0, 1, 0, 0, 1, 195, 195, 1, 0",	"0, 1"},
    {"saveselected",                "0, 0, 0, 0, 0, 1, 196, 196, 1, 0",             "0, 0"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 		"0, 1"},
    {"saveall",			"0, 0, 1, 0, 0, 1, 539, 539, 1, 0",	"0, 1"},
    {"saveattachments",		"0, 0, 1, 0, 0, 1, 1310, 1310, 1, 0",	"0, 1"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0",		"0, 1"},
    {"exit",			"0, -, 1, 0, 1, 1, 197, 197, 0, 0",	"0, 1"},

    // View menu
    {"view", 			"1, -, 1, 1, 0, 1, 180, 180, 0, 0", 	"0, 1"},
    {"page", 			"0, F2, 1, 1, 0, 1, 181, 181, 0, 0", 	"0, 1"},
    {"thumbs", 			"0, F3, 1, 1, 0, 0, 187, 187, 0, 0", 	"0, 0"},
    {"twopage", 		"0, F4, 1, 1, 1, 0, 182, 182, 0, 0", 	"0, 0"},
    {"-", 			"0, -, 1, 1, 1, 0, 0, 0, 0, 0", 		"0, 1"},
    {"thumbsleft", 		"0, F5, 1, 1, 0, 0, 183, 183, 0, 0", 	"0, 1"},
    {"thumbsbottom", 		"0, F6, 1, 1, 0, 0, 184, 184, 0, 0", 	"0, 0"},
    {"thumbsright", 		"0, F7, 1, 1, 0, 0, 185, 185, 0, 0", 	"0, 0"},
    {"thumbstop", 		"0, F8, 1, 1, 0, 0, 186, 186, 0, 0", 	"0, 0"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 		"0, 1"},
    {"thumbsswitch", 		"0, F12, 0, 0, 1, 1, 626, 626, 0, 0", 	"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 		"0, 1"},
    {"savemode", 		"0, S-F2, 1, 1, 1, 1, 1697, 1697, 0, 0", "0, 1"},
    {"burnmode", 		"0, S-F3, 1, 1, 1, 0, 1696, 1696, 0, 0", "0, 0"},

    // Image menu
    {"image", 			"1, -, 1, 1, 1, 1, 150, 150, 0, 0", 				"0, 1"},
    {"ftow", 			"0, F9, 1, 1, 1, 0, 156, 156, 0, 0",			"0, 1"},
    {"ftoh", 			"0, F10, 1, 1, 1, 0, 157, 157, 0, 0", 			"0, 1"},
    {"best", 			"0, F11, 1, 1, 1, 0, 158, 158, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0",			"0, 1"},
    {"zoomin", 			"0, ADD, 1, 0, 0, 0, 152, 152, 0, 0",			"0, 1"},
    {"zoomout", 		"0, SUB, 1, 0, 0, 0, 155, 155, 0, 0",			"0, 1"},
    {"zoomindoc", 		"0, S-ADD, 0, 0, 0, 0, 152, 152, 0, 0",			"0, 0"},
    {"zoomoutdoc", 		"0, S-SUB, 0, 0, 0, 0, 155, 155, 0, 0",			"0, 0"},
    {"zoom100", 		"0, Z, 1, 0, 0, 0, 154, 154, 0, 0", 			"0, 1"},
    {"zoomarea", 		"0, A, 1, 1, 0, 0, 151, 151, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"crop", 			"0, -, 0, 1, 0, 0, 165, 165, 0, 0", 			"0, 0"},
    {"undo",			"0, -, 0, 0, 0, 0, 166, 166, 0, 0", 			"0, 0"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 0"},
    {"magnify", 		"0, M, 1, 1, 0, 0, 153, 153, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"rotr", 			"0, R, 1, 0, 0, 0, 159, 159, 0, 0", 			"0, 1"},
    {"rotl", 			"0, L, 1, 0, 0, 0, 160, 160, 0, 0", 			"0, 1"},
    {"rotv", 			"0, -, 1, 0, 0, 0, 549, 549, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"fliph", 			"0, -, 1, 1, 0, 0, 161, 161, 0, 0", 			"0, 1"},
    {"flipv", 			"0, -, 1, 1, 0, 0, 162, 162, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"enhance", 		"0, E, 1, 0, 1, 1, 163, 163, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"invert", 			"0, I, 1, 1, 1, 0, 164, 164, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"imagegrayscale",		"0, -, 1, 1, 1, 0, 169, 169, 0, 0", 			"0, 1"},

    // Enhance Submenu
    {"-",			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"enhancemenu",		"2, -, 0, 0, 1, 0, 1212, 1212, 0, 0", 				"0, 1"},
    {"enhance0",		"3, -, 1, 1, 1, 0, 1205, 1205, 1, 0", 				"0, 1"},
    {"enhanceauto",		"3, -, 1, 1, 1, 0, 1211, 1211, 1, 0", 				"0, 1"},
    {"enhance1",		"3, -, 1, 1, 1, 0, 1206, 1206, 1, 0", 				"0, 0"},
    {"enhance2",		"3, -, 1, 1, 1, 0, 1207, 1207, 1, 0", 				"0, 0"},
    {"enhance3",		"3, -, 1, 1, 1, 0, 1208, 1208, 1, 0", 				"0, 0"},

    // Tool Menu Items
    {"-",			"0, -, 1, 0, 1, 1, -, -, 0, 0", 			"0, 1"},
    {"info", 			"0, S-I, 1, 0, 0, 0, 246, 246, 0, 0", 			"0, 1"},
    {"scrolleast", 		"0, LEFT, 0, 1, 1, 0, -, -, 0, 0", 			"0, 1"},
    {"scrollwest", 		"0, RIGHT, 0, 1, 1, 0, -, -, 0, 0", 			"0, 1"},
    {"scrollnorth", 		"0, DOWN, 0, 1, 1, 0, -, -, 0, 0", 			"0, 1"},
    {"scrollsouth", 		"0, UP, 0, 1, 1, 0, -, -, 0, 0", 			"0, 1"},

    // Adjust menu
    {"adjust",                  "1, -, 1, 1, 0, 1,208, 208, 0, 0",            "0, 0"},
    {"increaseluminance",       "0, -, 1, 0, 0, 0, 215, 215, 0, 0",           "0, 0"},
    {"decreaseluminance",       "0, -, 1, 0, 0, 0, 216, 216, 0, 0",           "0, 0"},
    {"resetluminance",          "0, -, 1, 0, 0, 0, 217, 217, 0, 0",           "0, 0"},
    {"-",                  	"0, -, 1, 0, 1, 1, 0, 0, 0, 0",                 "0, 0"},
    {"increasecontrast",        "0, -, 1, 0, 0, 0, 212, 212, 0, 0",            "0, 0"},
    {"decreasecontrast",        "0, -, 1, 0, 0, 0, 213, 213, 0, 0",            "0, 0"},
    {"resetcontrast",           "0, -, 1, 0, 0, 0, 214, 214, 0, 0",            "0, 0"},
    {"-",                  	"0, -, 1, 0, 1, 1, 0, 0, 0, 0",                 "0, 0"},
    {"increasebrightness",      "0, -, 1, 0, 0, 0, 209, 209, 0, 0",            "0, 0"},
    {"decreasebrightness",      "0, -, 1, 0, 0, 0, 210, 210, 0, 0",            "0, 0"},
    {"resetbrightness",         "0, -, 1, 0, 0, 0, 211, 211, 0, 0",            "0, 0"},



    // Print Menu
    {"print", 			"1, -, 1, 1, 0, 1, 170, 170, 0, 0", 			"0, 1"},
    {"printpage",		"0, P, 1, 0, 0, 1, 171, 171, 1, 0", 			"0, 1"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 0"},
    {"printselected",           "0, S-C-P, 1, 0, 0, 1, 175, 175, 1, 0",   		"0, 0"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printdocument", 		"0, S-P, 1, 0, 0, 1, 172, 172, 1, 0", 			"0, 1"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printvisible",		"0, -, 1, 0, 0, 1, 173, 173, 1, 0", 			"0, 1"},
    {"printtransformed",	"0, -, 1, 0, 0, 1, 617, 617, 1, 0", 			"0, 1"},

    // Pages menu
    {"pages", 			"1, -, 1, 1, 0, 1, 198, 198, 0, 0", 			"0, 1"},
    {"pagenext", 		"0, PAGEDOWN, 1, 0, 0, 1, 199, 199, 0, 0", 		"0, 1"},
    {"pageprev", 		"0, PAGEUP, 1, 0, 0, 1, 200, 200, 0, 0", 		"0, 1"},
    {"relpagedown", 		"0, PAGEDOWN, 1, 0, 0, 1, 199, 199, 0, 0", 		"0, 1"},
    {"relpageup", 		"0, PAGEUP, 1, 0, 0, 1, 200, 200, 0, 0", 		"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"pagefirst", 		"0, HOME, 1, 0, 0, 1, 201, 201, 0, 0", 			"0, 1"},
    {"pagelast", 		"0, END, 1, 0, 0, 1, 202, 202, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"pagegoto",		"0, G, 1, 0, 0, 1, 632, 632, 0, 0", 			"0, 1"},
    {"relpagegoto",		"0, G, 1, 0, 0, 1, 632, 632, 0, 0", 			"0, 1"}, // same settings as "pagegoto"

    // Selection Menu
    {"selection", 		"1, -, 1, 1, 0, 1, 203, 203, 0, 0", 			"0, 1"},
    {"pageselect", 		"0, S, 1, 1, 0, 0, 204, 204, 0, 0", 			"0, 1"},
    {"clearselect", 		"0, C-S, 1, 0, 0, 0, 205, 205, 0, 0", 			"0, 1"},

    // Clipboard Menu
    {"clipboard", 		"1, -, 1, 1, 0, 1, 538, 538, 0, 0", 			"0, 1"},
    {"clipcopy", 		"0, C-C, 1, 0, 0, 0, 533, 533, 0, 0", 			"0, 1"},
    {"clipcopyarea", 		"0, -, 1, 0, 0, 0, 534, 534, 0, 0", 			"0, 1"},
    {"clipcopytextarea", 	"0, -, 1, 0, 0, 0, 1867, 1867, 0, 0", 			"0, 1"},
    {"clipcopytextlines",	"0, -, 1, 0, 0, 0, 1868, 1868, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"clipempty", 		"0, -, 1, 1, 0, 1, 779, 779, 1, 0", 			"0, 1"},

    // Preferences Menu
    {"preference", 		"1, -, 1, 1, 1, 1, 176, 176, 0, 0", 			"0, 1"},
    {"thumbslarger", 		"0, -, 1, 0, 0, 0, 177, 177, 0, 0", 			"0, 1"},
    {"thumbssmaller", 		"0, -, 1, 0, 0, 0, 178, 178, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"thumbsreset", 		"0, -, 1, 0, 0, 0, 179, 179, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"imagebackcolor", 		"0, -, 1, 0, 1, 0, 167, 167, 0, 0", 			"0, 1"},
    {"imageforecolor", 		"0, -, 1, 0, 1, 0, 168, 168, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"sheetviewmode", 		"0, -, 1, 1, 0, 0, 1731, 1731, 0, 0", 			"0, 1"},
    {"gridlines", 		"0, -, 1, 1, 0, 0, 1730, 1730, 0, 0", 			"0, 1"},
    {"hiddencells", 		"0, -, 1, 1, 0, 0, 1780, 1780, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"pixeldepthpref", 		"2, -, 1, 0, 1, 0,804, 804, 0, 0", 				"0, 1"},
    {"depth1", 			"3, -, 1, 1, 1, 0, 787, 787, 0, 0", 			"0, 1"},
    {"depth8", 			"3, -, 1, 1, 1, 0, 788, 788, 0, 0", 			"0, 1"},
    {"depth24", 		"3, -, 1, 1, 1, 0, 789, 789, 0, 0", 			"0, 1"},
    {"resolutionpref", 		"2, -, 1, 0, 1, 0, 805, 805, 0, 0", 				"0, 1"},
    {"res50", 			"3, -, 1, 1, 1, 0, 791, 791, 0, 0", 			"0, 1"},
    {"res100", 			"3, -, 1, 1, 1, 0, 792, 792, 0, 0", 			"0, 1"},
    {"res200", 			"3, -, 1, 1, 1, 0, 793, 793, 0, 0", 			"0, 1"},
    {"res300", 			"3, -, 1, 1, 1, 0, 794, 794, 0, 0", 			"0, 1"},
    {"res400", 			"3, -, 1, 1, 1, 0, 795, 795, 0, 0", 			"0, 1"},
    {"res500", 			"3, -, 1, 1, 1, 0, 796, 796, 0, 0", 			"0, 1"},
    {"res600", 			"3, -, 1, 1, 1, 0, 797, 797, 0, 0", 			"0, 1"},
    {"res700", 			"3, -, 1, 1, 1, 0, 798, 798, 0, 0", 			"0, 1"},
    {"res800", 			"3, -, 1, 1, 1, 0, 799, 799, 0, 0", 			"0, 1"},
    {"res900", 			"3, -, 1, 1, 1, 0, 800, 800, 0, 0", 			"0, 1"},
    {"res1000", 		"3, -, 1, 1, 1, 0, 801, 801, 0, 0", 			"0, 1"},
    {"res1100", 		"3, -, 1, 1, 1, 0, 802, 802, 0, 0", 			"0, 1"},
    {"res1200", 		"3, -, 1, 1, 1, 0, 803, 803, 0, 0", 			"0, 1"},
    {"-", 			"3, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"resautolimit", 		"3, -, 1, 1, 1, 0, 814, 814, 0, 0", 			"0, 1"},

    // Onscreen Resolution Preferences
    {"oiresolutionpref", 	"2, -, 1, 0, 1, 0, 1156, 1156, 0, 0", 			"0, 1"},
    {"oires50", 		"3, -, 1, 1, 1, 0, 791, 791, 0, 0", 			"0, 1"},
    {"oires100", 		"3, -, 1, 1, 1, 0, 792, 792, 0, 0", 			"0, 1"},
    {"oires200", 		"3, -, 1, 1, 1, 0, 793, 793, 0, 0", 			"0, 1"},
    {"oires300", 		"3, -, 1, 1, 1, 0, 794, 794, 0, 0", 			"0, 1"},
    {"oires400", 		"3, -, 1, 1, 1, 0, 795, 795, 0, 0", 			"0, 1"},
    {"oires500", 		"3, -, 1, 1, 1, 0, 796, 796, 0, 0", 			"0, 1"},
    {"oires600", 		"3, -, 1, 1, 1, 0, 797, 797, 0, 0", 			"0, 1"},
    {"oires700", 		"3, -, 1, 1, 1, 0, 798, 798, 0, 0", 			"0, 1"},
    {"oires800", 		"3, -, 1, 1, 1, 0, 799, 799, 0, 0", 			"0, 1"},
    {"oires900", 		"3, -, 1, 1, 1, 0, 800, 800, 0, 0", 			"0, 1"},
    {"oires1000", 		"3, -, 1, 1, 1, 0, 801, 801, 0, 0", 			"0, 1"},
    {"oires1100", 		"3, -, 1, 1, 1, 0, 802, 802, 0, 0", 			"0, 1"},
    {"oires1200", 		"3, -, 1, 1, 1, 0, 803, 803, 0, 0", 			"0, 1"},
    {"-", 			"3, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"oiresautolimit", 		"3, -, 1, 1, 1, 0, 814, 814, 0, 0", 			"0, 1"},

    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printmono", 		"0, -, 1, 1, 1, 0, 634, 634, 0, 0", 			"0, 0"},
    {"printcolor", 		"0, -, 1, 1, 1, 0, 635, 635, 0, 0", 			"0, 0"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printoriginalsize",       "0, -, 1, 1, 0, 1, 683, 683, 1, 0", 			"0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printstickynotes",      "0, -, 1, 1, 1, 1, 1087, 1087, 1, 0",          "0, 1"},
    {"printstickynotestext",  "0, -, 1, 1, 1, 1, 1088, 1088, 1, 0",            "0, 1"},
    {"-", 			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},

    // Application Cache
    {"acmcache", 		"1, -, 1, 1, 1, 1, 731, 731, 0, 0", 			"0, 1"},
    {"acmshow",	 		"0, -, 1, 0, 1, 1, 732, 732, 0, 0",		 	"0, 1"},
    {"acmcleardoc",		"0, -, 1, 0, 1, 1, 733, 733, 0, 0",			"0, 1"},
    {"acmclearres", 		"0, -, 1, 0, 1, 1, 734, 734, 0, 0",			"0, 1"},
    {"acmclearmod", 		"0, -, 1, 0, 1, 1, 735, 735, 0, 0",			"0, 1"},
    {"acmclearall", 		"0, -, 1, 0, 1, 1, 736, 736, 0, 0",			"0, 1"},

    // Help Menu
    {"help", 			"1, -, 1, 1, 1, 1, 550, 550, 0, 0", 			"0, 1"},
    {"helpurl", 		"0, F1, 1, 0, 1, 1, 551, 551, 0, 0", 			"0, 1"},

    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},

  };

  // print popup menu
  private static String printMenusConfig[][] = {
    {"printpage",		"0, -, 1, 0, 0, 1, 171, 171, 1, 0", 			"0, 1"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 0"},
    {"printselected",           "0, -, 1, 0, 0, 1, 175, 175, 1, 0",   		"0, 0"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printdocument", 		"0, -, 1, 0, 0, 1, 172, 172, 1, 0", 			"0, 1"},
    {"-",			"0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"printvisible",		"0, -, 1, 0, 0, 1, 173, 173, 1, 0", 			"0, 1"},
    {"printtransformed",	"0, -, 1, 0, 0, 1, 617, 617, 1, 0", 			"0, 1"}
  };

  // pixel depth popup menu
  private static String depthMenusConfig[][] = {
    {"depth1", 			"0, -, 1, 1, 1, 0, 787, 787, 1, 0", 			"0, 1"},
    {"depth8", 			"0, -, 1, 1, 1, 0, 788, 788, 1, 0", 			"0, 0"},
    {"depth24", 		"0, -, 1, 1, 1, 0, 789, 789, 1, 0", 			"0, 0"}
  };

  // annotation delete menu
  private static String annotDeleteMenuConfig[][] = {
      {"anndeletepage",	"0, -, 1, 0, 1, 0, 1377, 1377, 1, 0", 			"0, 1"},
      {"anndeletedocument", 	"0, -, 1, 0, 1, 0, 1378, 1378, 1, 0", 			"0, 1"}
    };

  // resolution popup menu
  private static String resMenusConfig[][] = {
    {"popres50",   "0, -, 1, 1, 1, 0, 791, 791, 1, 0", 			"0, 1"},
    {"popres100",  "0, -, 1, 1, 1, 0, 792, 792, 1, 0", 			"0, 0"},
    {"popres200",  "0, -, 1, 1, 1, 0, 793, 793, 1, 0", 			"0, 0"},
    {"popres300",  "0, -, 1, 1, 1, 0, 794, 794, 1, 0", 			"0, 0"},
    {"popres400",  "0, -, 1, 1, 1, 0, 795, 795, 1, 0", 			"0, 0"},
    {"popres500",  "0, -, 1, 1, 1, 0, 796, 796, 1, 0", 			"0, 0"},
    {"popres600",  "0, -, 1, 1, 1, 0, 797, 797, 1, 0", 			"0, 0"},
    {"popres700",  "0, -, 1, 1, 1, 0, 798, 798, 1, 0", 			"0, 0"},
    {"popres800",  "0, -, 1, 1, 1, 0, 799, 799, 1, 0", 			"0, 0"},
    {"popres900",  "0, -, 1, 1, 1, 0, 800, 800, 1, 0", 			"0, 0"},
    {"popres1000", "0, -, 1, 1, 1, 0, 801, 801, 1, 0", 			"0, 0"},
    {"popres1100", "0, -, 1, 1, 1, 0, 802, 802, 1, 0", 			"0, 0"},
    {"popres1200", "0, -, 1, 1, 1, 0, 803, 803, 1, 0", 			"0, 0"},
    {"-", 		   "0, -, 1, 0, 1, 1, 0, 0, 0, 0", 			"0, 1"},
    {"popresautolimit","0, -, 1, 1, 1, 0, 814, 814, 0, 0", 			"0, 1"}
  };

  // enhance popup menu
  private static String enhanceMenusConfigExtra[][] = {
		    {"enhance0",		"0, -, 1, 1, 1, 0, 1205, 1205, 1, 0", 				"0, 1"},
		    {"enhanceauto",		"0, -, 1, 1, 1, 0, 1211, 1211, 1, 0", 				"0, 1"},
		    {"enhance1",		"0, -, 1, 1, 1, 0, 1206, 1206, 1, 0", 				"0, 0"},
		    {"enhance2",		"0, -, 1, 1, 1, 0, 1207, 1207, 1, 0", 				"0, 0"},
		    {"enhance3",		"0, -, 1, 1, 1, 0, 1208, 1208, 1, 0", 				"0, 0"}
		  };

  // enhance popup menu
  private static String enhanceMenusConfig[][] = {
    {"enhance0",		"0, -, 1, 1, 1, 0, 1205, 1205, 1, 0", 				"0, 1"},
    {"enhanceauto",		"0, -, 1, 1, 1, 0, 1211, 1211, 1, 0", 				"0, 1"},
    {"enhance1",		"0, -, 1, 1, 1, 0, 1206, 1206, 1, 0", 				"0, 0"},
    {"enhance2",		"0, -, 1, 1, 1, 0, 1207, 1207, 1, 0", 				"0, 0"},
    {"enhance3",		"0, -, 1, 1, 1, 0, 1208, 1208, 1, 0", 				"0, 0"}
  };


  	/**
  	 * Search options popup. Every row has "-" in the accelerator slot, which decodeKey treats as
  	 * no key. The entries get their command names from the SEARCH_OPTIONS_ constants rather than
  	 * from literals.
  	 */
  	private static String searchOptionsMenuConfig[][] = {
		    {SEARCH_OPTIONS_CASESENSITIVE,		"0, -, 1, 1, 1, 0, 1341, 1341, 1, 0", 				"0, 0"},
		    {SEARCH_OPTIONS_WHOLEWORD,		"0, -, 1, 1, 1, 0, 1342, 1342, 1, 0", 				"0, 0"},
		    {SEARCH_OPTIONS_MULTIPLE, "0, -, 1, 1, 1, 0, 1816, 1816, 1, 0", "0, 0"}
		  };


  /**
   * Passed to both stamp menus and used by KeyDecoder as the log source. The inner class reads it
   * through its enclosing instance.
   */
  private String parentId;
    /**
     * KeyDecoder is an inner, non-static class, so it can only be created from an instance like
     * this one.
     */
    private KeyDecoder decoder;

    /**
     * Builds the decoder and both stamp menus up front, so every stamp method and getKeyDecoder
     * can rely on non-null fields from here on.
     */
    public jiDocumentMenusConfig( String parentId) {
      this.parentId = parentId;
        decoder = new KeyDecoder();
        customAnnotRedactStamps = new jiAnnotationStampMenu(parentId);
        customAnnotStamps = new jiAnnotationStampMenu(parentId);
    }
    /**
     * Returns the same decoder on every call. Its decodedkeySize scratch value is shared by all
     * callers of that decoder.
     */
    public KeyDecoder getKeyDecoder(){
        return decoder;
    }

    public void releaseResources() {
    }

  // Menus Section
  public final static int MENU_MAIN           = 0;
  /**
   * Section ids follow MENU_MAIN (0). Only MENU_ANNSTAMPREDACT (9) and MENU_ANNSTAMP (10) are
   * accepted by the stamp methods here; any other id, such as MENU_PRINT, makes getStampConfig or
   * getPrefix throw IllegalArgumentException.
   */
  public final static int MENU_PRINT          = 1;
  public final static int MENU_DEPTH    = 2;
  public final static int MENU_ANNDELETE    = 3;// annotation delete menu section
  public final static int MENU_RESOLUTION    = 4;
  public static final int MENU_ENHANCE = 5;
  public static final int MENU_ENHANCEDOUBLEUP = 6;
  public static final int MENU_SEARCH = 8;
  // annot customization menus
  public static final int MENU_ANNSTAMPREDACT = 9;
  public static final int MENU_ANNSTAMP = 10;

  /**
   * Converts trimmed text to an int and falls back to oops on null or on any failure. For example,
   * " 188 " gives 188. A "-" field, like those in the tables' numeric slots, throws
   * NumberFormatException, which is caught here: the stack trace is printed and oops is returned.
   */
  private int parseInt( String value, int oops){
      try{
    // Checked first so a null value returns oops quietly rather than printing a stack trace from
    // the failed trim.
    if (value==null)
      return oops;
        return Integer.parseInt(value.trim());
      }
      catch (Throwable t){
    t.printStackTrace();
    return oops;
      }
  }


/**
 * Central dispatch for every stamp method that takes a configTypeId. 9 gives the redact menu, 10
 * the regular one, and anything else throws before the delegate is touched.
 */
private jiAnnotationStampMenu getStampConfig(int configTypeId){

    // Type 9 for redact, type 10 otherwise
    if (configTypeId == MENU_ANNSTAMPREDACT) {
        return customAnnotRedactStamps;
    } else if (configTypeId == MENU_ANNSTAMP) {
        return customAnnotStamps;
    } else {
        throw new IllegalArgumentException("Invalid menu type");
    }
}

  /**
   * Maps the same two type ids to their command prefix strings, with the same exception for any
   * other id.
   */
  private String getPrefix(int configTypeId) {

    // Type 9 for redact, type 10 otherwise
    if (configTypeId == MENU_ANNSTAMPREDACT) {
        return customredactannot;
    } else if (configTypeId == MENU_ANNSTAMP) {
        return customannot;
    } else {
        throw new IllegalArgumentException("Invalid menu type");
    }
  }

  /**
   * The boolean result comes straight from the chosen stamp menu. holdFontSize is forwarded
   * unchanged.
   */
  public final boolean changeAnnotationStampText(String stampEntry, int holdFontSize, int configTypeId)
  {
      return getStampConfig(configTypeId).changeAnnotationStampText(stampEntry, holdFontSize);
  }

  /**
   * Sets the default stamp menus of the regular (non-redact) stamps from the document's configuration.
   */
  public final void setDefaultStampMenus(jiDocument aDoc) {
      // aDoc must be non-null. Only its configuration is passed on, and the redact menu is left
      // untouched.
      jiDocumentConfig aDocConfig = aDoc.getDocumentConfig();

      // configTypeId 10 is for stamps (9 is for redact)
      getStampConfig(MENU_ANNSTAMP).setDefaultStampMenus(aDocConfig);
  }

  /**
   * Returns whatever list the selected stamp menu hands back. An unknown configTypeId throws
   * instead of returning null.
   */
  public Vector getCustomAnnotStamps(int configTypeId) {
      return getStampConfig(configTypeId).getCustomList();
  }

  /**
   * Always reads from the regular stamp menu, so a signature item is never taken from the redact
   * menu.
   */
  public jiAnnotationStampMenu.jiAnnotMenu getSignatureItem() {

      // configTypeId 10 is for stamps (9 is for redact)
      return getStampConfig(MENU_ANNSTAMP).getSignatureItem();
  }

  // menuDesc is the text shown on mouse hover over the signature stamp menu item
  public int addSignatureStamp(String menuName, String menuDesc, jiAnnotationItemDefaults aDefaults, Object scribble, int configTypeId) {
      // The scribble object and defaults go to the chosen menu as given, and its int result is
      // returned unchanged.
      return getStampConfig(configTypeId).addSignatureStamp(menuName, menuDesc, aDefaults,scribble);
  }

  /**
   * Every argument except configTypeId is forwarded in the same order. configTypeId only chooses
   * which of the two menus receives the stamp.
   */
  public void addStampMenu(String menuName, String userStamp, Color fc, Color bc, jiFontListItem ff, int fs, int shape, String text, String thumbnailFile, String cookie, jiAnnotationItemDefaults aDefaults, double scale, int configTypeId) {
      getStampConfig(configTypeId).addStampMenu(menuName, userStamp, fc,bc,ff,fs,shape,text,thumbnailFile,cookie,aDefaults, scale);
  }

  /**
   * stampIndex is interpreted by the chosen stamp menu, and its boolean result is passed back.
   */
  public boolean removeAnnotationStamp(int stampIndex, int configTypeId)
  {
      return getStampConfig(configTypeId).removeAnnotationStamp(stampIndex);

  }

  /**
   * Clears only the menu chosen by configTypeId; the other stamp menu keeps its entries.
   */
  public void clearAnnotationStamps(int configTypeId)
  {
      getStampConfig(configTypeId).clearAnnotationStamps();
  }

  /**
   * label, position and defaults go to the selected stamp menu, which decides what position means
   * and what the boolean reports.
   */
  public boolean insertAnnotationStamp(String label, int position, jiAnnotationItemDefaults defaults, int configTypeId)
  {
      return getStampConfig(configTypeId).insertAnnotationStamp(label, position, defaults);
  }

    /**
     * Chooses the menu from a boolean instead of a type id, so this path never throws
     * IllegalArgumentException. keys and labels are handed over as parallel arrays.
     */
    public void addStampMenus(String[] keys, String[] labels,String fontname,String fontsize,String stampcase, boolean redact) {
        if (redact) {
           customAnnotRedactStamps.addStampMenus(keys, labels, fontname, fontsize, stampcase);
        } else {
            customAnnotStamps.addStampMenus(keys, labels, fontname, fontsize, stampcase);
        }
    }


  /*****
   * KeyMap
   ******/

  public class KeyDecoder {

    /**
     * Length of the token matched by the latest keyEquals call. decodeKey strips that many
     * characters after a match. It starts at, and falls back to, one.
     */
    private int decodedkeySize = 1;

    /**
     * Exact, whole-string comparison. As a side effect it records key2's length, so after a true
     * result decodedkeySize equals the matched token's length (3 for "F10").
     */
    private final boolean keyEquals(String key1, String key2)
    {
        boolean res=false;
        // Reset on each call so that a comparison involving null leaves a one-character step
        // rather than a stale length.
        decodedkeySize=1;
        if (key1!=null && key2!=null)
        {
            res=key1.equals(key2);
            // Set even when the strings differ. decodeKey reads it only right after a call that
            // returned true, so the last, matching comparison decides the value.
            decodedkeySize = key2.length();
        }
        return res;
    }

    /**
     * Inverts a key-to-action table into action-to-list-of-keys. For example,
     * {"PAGEDOWN":"pagenext", "C-N":"pagenext"} becomes {"pagenext": [both keys]}. Entries are
     * assumed to be Strings.
     */
    public Hashtable generateActionKeyMap(Hashtable keyActionMap){
        Hashtable actionKeyMap = new Hashtable();
        Enumeration keys=keyActionMap.keys();
        while (keys.hasMoreElements()){
            String key=(String)keys.nextElement();
            String action = (String)keyActionMap.get(key);
            Vector keylist = (Vector)actionKeyMap.get(action);
            if (keylist==null){
                keylist=new Vector();
                actionKeyMap.put(action,keylist);
            }
            // Key order inside each Vector follows the Hashtable's enumeration order, which is not
            // defined, so no position in the list can be assumed here.
            keylist.add(key);
        }
        return actionKeyMap;
    }

    /**
     * Despite the parameter name, the map is read as action to Vector of keys, the shape built by
     * generateActionKeyMap. Returns null when the map is null, the action is absent or its list is
     * empty. Otherwise it returns the stored list with the shortest key first.
     */
    public Vector lookupKeyShortcut(Hashtable keyActionMap, String action){
        if (keyActionMap==null) return null;
        Vector shortcuts=(Vector)keyActionMap.get(action);
        if (shortcuts!=null && shortcuts.size() > 0){
            if(shortcuts.size() > 1){
                int match = -1;
                String find=null;
                for(int i=0;i<shortcuts.size();i++){
                    // Strict less-than keeps the earliest of several equally short keys. With
                    // ["S-C-P","P","Q"], "P" at index 1 wins over "Q".
                    if(find==null || ((String)shortcuts.get(i)).length() < find.length()){
                        match = i;
                        find=(String)shortcuts.get(i);
                    }
                }
                // Index 0 needs no move, so only a later shortest key is relocated.
                if(match>0){
                    // Reorders the Vector stored in the map itself. Later lookups and any holder
                    // of this list see the shortest key already at the front.
                    String temp=(String)shortcuts.remove(match);
                    shortcuts.insertElementAt(temp,0);
                }

            }
            return shortcuts;
        }
        return null;
    }

    /**
     * Fills keyCodes[i] and keyModifiers[i] for each shortcut i, so both arrays need at least
     * shortcuts.size() slots. Modifiers are ORed in, so slots should start at zero. Entries that
     * are null, "-" or unknown leave keyCodes[i] unchanged.
     */
    public final void decodeKey(Vector shortcuts, int keyCodes[], int keyModifiers[])
    {
      // decode modifier prefixes, then the key itself
        for(int i=0;i<shortcuts.size();i++){
            // Entries are cast to String here, before the try block. A null result after trimming
            // skips the entry and leaves both of its slots as they were.
            String keyStr=jiUtil.strTrim((String)shortcuts.get(i));
            if (keyStr==null) continue;
            // Upper-casing lets "c-f" decode the same as "C-F" and "pageup" the same as "PAGEUP".
            keyStr = keyStr.toUpperCase();

            // The try sits inside the loop, so an exception for one entry is logged and decoding
            // continues with the next entry. This covers, for example, an array too short for
            // index i.
            try {
                boolean process=true;
                while(process){
                    // A leading "-" means no accelerator, as in the tables' "-" slots. The loop
                    // ends without assigning a key code, keeping any modifiers already read.
                    if (keyStr.startsWith("-")) {
                        process=false;
                    }else if (keyStr.startsWith("S-"))
                    {
                        // Modifier prefixes can repeat in any order. For example, "S-C-P" sets
                        // SHIFT, then CTRL, then decodes "P" into VK_P, giving SHIFT|CTRL with
                        // VK_P.
                        keyModifiers[i] |= KeyEvent.SHIFT_MASK;
                        keyStr = keyStr.substring(2);

                    } else if (keyStr.startsWith("C-"))
                    {
                        keyModifiers[i] |= KeyEvent.CTRL_MASK;
                        keyStr = keyStr.substring(2);

                    } else {
                        // Each test needs the whole remaining text to equal the token. A single
                        // "S" therefore reaches VK_S, while "SUB" and "S-" forms are caught by
                        // their own branches first. "S-" alone leaves an empty string that matches
                        // nothing.
                        if (keyEquals(keyStr, "ADD"))
                        {

                            keyCodes[i] = KeyEvent.VK_ADD;
                        } else if (keyEquals(keyStr, "SUB"))
                        {
                            keyCodes[i] = KeyEvent.VK_SUBTRACT;
                        } else if (keyEquals(keyStr, "DIV"))
                        {
                            keyCodes[i] = KeyEvent.VK_DIVIDE;
                        } else if (keyEquals(keyStr, "MUL"))
                        {
                            keyCodes[i] = KeyEvent.VK_MULTIPLY;
                        } else if (keyEquals(keyStr, "EQUALS"))
                        {
                            keyCodes[i] = KeyEvent.VK_EQUALS;
                        } else if (keyEquals(keyStr, "DASH"))
                        {
                            keyCodes[i] = KeyEvent.VK_MINUS;
                        } else if (keyEquals(keyStr, "PAGEUP"))
                        {
                            keyCodes[i] = KeyEvent.VK_PAGE_UP;
                        } else if (keyEquals(keyStr, "PAGEDOWN"))
                        {
                            keyCodes[i] = KeyEvent.VK_PAGE_DOWN;
                        } else if (keyEquals(keyStr, "HOME"))
                        {
                            keyCodes[i] = KeyEvent.VK_HOME;
                        } else if (keyEquals(keyStr, "END"))
                        {
                            keyCodes[i] = KeyEvent.VK_END;
                        } else if (keyEquals(keyStr, "LEFT"))
                        {
                            keyCodes[i] = KeyEvent.VK_LEFT;
                        } else if (keyEquals(keyStr, "RIGHT"))
                        {
                            keyCodes[i] = KeyEvent.VK_RIGHT;
                        } else if (keyEquals(keyStr, "UP"))
                        {
                            keyCodes[i] = KeyEvent.VK_UP;
                        } else if (keyEquals(keyStr, "DOWN"))
                        {
                            keyCodes[i] = KeyEvent.VK_DOWN;
                        } else if (keyEquals(keyStr, "ESCAPE"))
                        {
                            keyCodes[i] = KeyEvent.VK_ESCAPE;
                        } else if (keyEquals(keyStr, "F1"))
                        {
                            keyCodes[i] = KeyEvent.VK_F1;
                        } else if (keyEquals(keyStr, "F2"))
                        {
                            keyCodes[i] = KeyEvent.VK_F2;
                        } else if (keyEquals(keyStr, "F3"))
                        {
                            keyCodes[i] = KeyEvent.VK_F3;
                        } else if (keyEquals(keyStr, "F4"))
                        {
                            keyCodes[i] = KeyEvent.VK_F4;
                        } else if (keyEquals(keyStr, "F5"))
                        {
                            keyCodes[i] = KeyEvent.VK_F5;
                        } else if (keyEquals(keyStr, "F6"))
                        {
                            keyCodes[i] = KeyEvent.VK_F6;
                        } else if (keyEquals(keyStr, "F7"))
                        {
                            keyCodes[i] = KeyEvent.VK_F7;
                        } else if (keyEquals(keyStr, "F8"))
                        {
                            keyCodes[i] = KeyEvent.VK_F8;
                        } else if (keyEquals(keyStr, "F9"))
                        {
                            keyCodes[i] = KeyEvent.VK_F9;
                        } else if (keyEquals(keyStr, "F10"))
                        {
                            keyCodes[i] = KeyEvent.VK_F10;
                        } else if (keyEquals(keyStr, "F11"))
                        {
                            keyCodes[i] = KeyEvent.VK_F11;
                        } else if (keyEquals(keyStr, "F12"))
                        {
                            keyCodes[i] = KeyEvent.VK_F12;
                        } else if (keyEquals(keyStr, "A"))
                        {
                            keyCodes[i] = KeyEvent.VK_A;
                        } else if (keyEquals(keyStr, "B"))
                        {
                            keyCodes[i] = KeyEvent.VK_B;
                        } else if (keyEquals(keyStr, "C"))
                        {
                            keyCodes[i] = KeyEvent.VK_C;
                        } else if (keyEquals(keyStr, "D"))
                        {
                            keyCodes[i] = KeyEvent.VK_D;
                        } else if (keyEquals(keyStr, "E"))
                        {
                            keyCodes[i] = KeyEvent.VK_E;
                        } else if (keyEquals(keyStr, "F"))
                        {
                            keyCodes[i] = KeyEvent.VK_F;
                        } else if (keyEquals(keyStr, "G"))
                        {
                            keyCodes[i] = KeyEvent.VK_G;
                        } else if (keyEquals(keyStr, "H"))
                        {
                            keyCodes[i] = KeyEvent.VK_H;
                        } else if (keyEquals(keyStr, "I"))
                        {
                            keyCodes[i] = KeyEvent.VK_I;
                        } else if (keyEquals(keyStr, "J"))
                        {
                            keyCodes[i] = KeyEvent.VK_J;
                        } else if (keyEquals(keyStr, "K"))
                        {
                            keyCodes[i] = KeyEvent.VK_K;
                        } else if (keyEquals(keyStr, "L"))
                        {
                            keyCodes[i] = KeyEvent.VK_L;
                        } else if (keyEquals(keyStr, "M"))
                        {
                            keyCodes[i] = KeyEvent.VK_M;
                        } else if (keyEquals(keyStr, "N"))
                        {
                            keyCodes[i] = KeyEvent.VK_N;
                        } else if (keyEquals(keyStr, "O"))
                        {
                            keyCodes[i] = KeyEvent.VK_O;
                        } else if (keyEquals(keyStr, "P"))
                        {
                            keyCodes[i] = KeyEvent.VK_P;
                        } else if (keyEquals(keyStr, "Q"))
                        {
                            keyCodes[i] = KeyEvent.VK_Q;
                        } else if (keyEquals(keyStr, "R"))
                        {
                            keyCodes[i] = KeyEvent.VK_R;
                        } else if (keyEquals(keyStr, "S"))
                        {
                            keyCodes[i] = KeyEvent.VK_S;
                        } else if (keyEquals(keyStr, "T"))
                        {
                            keyCodes[i] = KeyEvent.VK_T;
                        } else if (keyEquals(keyStr, "U"))
                        {
                            keyCodes[i] = KeyEvent.VK_U;
                        } else if (keyEquals(keyStr, "V"))
                        {
                            keyCodes[i] = KeyEvent.VK_V;
                        } else if (keyEquals(keyStr, "W"))
                        {
                            keyCodes[i] = KeyEvent.VK_W;
                        } else if (keyEquals(keyStr, "X"))
                        {
                            keyCodes[i] = KeyEvent.VK_X;
                        } else if (keyEquals(keyStr, "Y"))
                        {
                            keyCodes[i] = KeyEvent.VK_Y;
                        } else if (keyEquals(keyStr, "Z"))
                        {
                            keyCodes[i] = KeyEvent.VK_Z;
                        } else {
                            // An unrecognised token is logged and break leaves the while loop for
                            // this entry. For example, "S-Q1" keeps SHIFT in keyModifiers[i] while
                            // keyCodes[i] is left unchanged.
                            jiLogManager.logText(parentId, "ERROR: Invalid keycode passed" +" "+"\""+ keyStr+"\"");
                            break;
                        }
                        // A match means the whole remaining text equalled the token, so this
                        // removes all of it and the next check ends the loop.
                        keyStr=keyStr.substring(decodedkeySize);
                        if(keyStr.length()==0) process=false;
                    }

                }
            } catch (Exception ex){
                // Any exception from decoding this entry is reported under parentId, and the for
                // loop moves on to the next shortcut.
                jiLogManager.handleException(parentId, ex);
            }
        }
  }

}

}

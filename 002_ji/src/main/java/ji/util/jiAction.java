/*
 * Collects the string identifiers for viewer actions as constants in one interface, so code that
 * raises or listens for an action can name it by field rather than by literal. Every field is
 * implicitly public, static and final and is initialised from a string literal, so each is a
 * compile-time constant that the compiler copies into any class that uses it; a changed value
 * reaches those classes only after they are recompiled. Nothing here checks that values are unique
 * or share one spelling scheme, and the values range from lowercase words to hyphenated uppercase
 * forms.
 */
package ji.util;

/**
 * Lists action constants which can be attached to for event listening.
 */
public interface jiAction 
	{
	/**
	 * Declaration order carries no meaning; wherever the value is what gets compared, only the
	 * exact string counts, so a new action needs a value that no other constant here already uses.
	 */
	String action_annhighlight="annhighlight";
	String action_linkshowburnonlyannotations="linkshowburnonlyannotations";
	/**
	 * These values are digit strings held as String, not int, so they compare as text:
	 * String.equals between "1022" and an Integer 1022 is false, and only the same characters
	 * match.
	 */
	String action_1022="1022";
	String action_1021="1021";
	String action_1020="1020";
	String action_fnmode="fnmode";
	String action_scrollnorth="scrollnorth";
	String action_acmcache="acmcache";
	/**
	 * Several values are prefixes of others, e.g. "image" of "imagebackcolor" and "page" of
	 * "pagenext", so a startsWith test on "image" would also accept the longer actions; matching
	 * needs whole-string comparison.
	 */
	String action_image="image";
	String action_thumbssmaller="thumbssmaller";
	String action_twopage="twopage";
	String action_acmclearres="acmclearres";
	String action_savemode="savemode";
	String action_annselect="annselect";
	String action_annrightclickselect="annrightclickselect";
	String action_resetcontrast="resetcontrast";
	/**
	 * The magnifier size actions come as increase/decrease pairs for height and width, each value
	 * spelled in full.
	 */
	String action_magdecreaseheight="magdecreaseheight";
	String action_magincreaseheight="magincreaseheight";
	String action_magincreasewidth="magincreasewidth";
	String action_magdecreasewidth="magdecreasewidth";
	String action_thumbsright="thumbsright";
	String action_1015="1015";
	String action_annarrow="annarrow";
	String action_linkviewmode="linkviewmode";
	String action_1014="1014";
	String action_help="help";
	String action_1013="1013";
	String action_scrollsouth="scrollsouth";
	String action_1012="1012";
	String action_gridlines="gridlines";
	String action_printcolor="printcolor";
	String action_1011="1011";
	String action_annredact="annredact";
	String action_printtransformed="printtransformed";
	String action_pixeldepthpref="pixeldepthpref";
	String action_annangle="annangle";
	String action_enhanceauto="enhanceauto";
	String action_annrectangle="annrectangle";
	String action_clipcopyarea="clipcopyarea";
	String action_clipcopytextarea="clipcopytextarea";
	String action_clipcopytextlines="clipcopytextlines";
	String action_imagebackcolor="imagebackcolor";
	String action_crop="crop";
	String action_hiddencells="hiddencells";
	String action_acmclearall="acmclearall";
	/**
	 * Resolution actions come in families with a shared numeric suffix (popres, res, oires), e.g.
	 * "popres900", "res900", "oires900"; the number exists only inside the literal, and nothing
	 * here exposes it as a separate value.
	 */
	String action_popres900="popres900";
	String action_popres700="popres700";
	String action_popres1200="popres1200";
	String action_res1200="res1200";
	String action_popres500="popres500";
	String action_popres1000="popres1000";
	String action_thumbs="thumbs";
	String action_res1000="res1000";
	String action_pageselect="pageselect";
	String action_info="info";
	String action_best="best";
	String action_popres300="popres300";
	String action_depth24="depth24";
	String action_popres100="popres100";
	String action_printdocument="printdocument";
	String action_printvisible="printvisible";
	String action_zoom100="zoom100";
	String action_sheetviewmode="sheetviewmode";
	String action_acmshow="acmshow";
	String action_resautolimit="resautolimit";
	String action_annstamp="annstamp";
	String action_annstampmenu="annstampmenu";
	String action_spacersmall="spacersmall";
	String action_oires800="oires800";
	String action_linkinvert="linkinvert";
	String action_newwin="newwin";
	String action_imagegrayscale="imagegrayscale";
	String action_page="page";
	String action_annhyperlink="annhyperlink";
	String action_annredactpoly="annredactpoly";
	String action_magnify="magnify";
	String action_magnifyexternal="magnifyexternal";
	String action_oires600="oires600";
	String action_res800="res800";
	String action_annburn="annburn";
	String action_printpage="printpage";
	String action_pageprev="pageprev";
	String action_oires50="oires50";
	String action_oires400="oires400";
	String action_res600="res600";
	String action_annedit="annedit";
	String action_annswitcher="annswitcher";
	String action_thumbslarger="thumbslarger";
	String action_viewpickermenu="viewpickermenu";
	String action_editpickermenu="editpickermenu";
	String action_overflowmenu="overflowmenu";
	String action_enhancemenu="enhancemenu";
	String action_thumbsreset="thumbsreset";
	String action_oires200="oires200";
	String action_res400="res400";
	String action_res200="res200";
	String action_thumbsleft="thumbsleft";
	String action_clipcopy="clipcopy";
	String action_anndeletepage="anndeletepage";
	String action_anndeletedocument="anndeletedocument";
	String action_saveselected="saveselected";
	String action_acmcleardoc="acmcleardoc";
	String action_close="close";
	String action_anncircle="anncircle";
	String action_saveattachments="saveattachments";
	String action_helpurl="helpurl";
	String action_spacerlarge="spacerlarge";
	String action_oires1100="oires1100";
	String action_resetluminance="resetluminance";
	String action_print="print";
	String action_enhance="enhance";
	String action_viewpick="viewpick";
	String action_editpick="editpick";
	String action_annsquare="annsquare";
	String action_find="find";
	String action_adjustimage="adjustimage";
	String action_printrange="printrange";
	String action_thumbstop="thumbstop";
	String action_rotv="rotv";
	String action_rotr="rotr";
	String action_enhance3="enhance3";
	String action_enhance2="enhance2";
	String action_enhance1="enhance1";
	String action_linkscroll="linkscroll";
	String action_enhance0="enhance0";
	String action_rotl="rotl";
	String action_pages="pages";
	String action_oiresolutionpref="oiresolutionpref";
	String action_saverotation="saverotation";
	String action_decreasecontrast="decreasecontrast";
	String action_openfile="openfile";
	String action_increasebrightness="increasebrightness";
	String action_thumbsswitch="thumbsswitch";
	String action_scrollwest="scrollwest";
	String action_open="open";
	String action_savepage="savepage";
	String action_adjust="adjust";
	String action_linkpage="linkpage";
	String action_decreaseluminance="decreaseluminance";
	String action_about="about";
	String action_processedparameters="processedparameters";
	String action_decreasebrightness="decreasebrightness";
	String action_printstickynotes="printstickynotes";
	String action_zoomarea="zoomarea";
	String action_anntext2="anntext2";
	String action_linkflip="linkflip";
	String action_view="view";
	String action_clipempty="clipempty";
	String action_openurl="openurl";
	String action_file="file";
	String action_saveall="saveall";
	String action_invert="invert";
	String action_showhideannot="showhideannot"; 
	String action_popres800="popres800";
	String action_popres600="popres600";
	String action_popres1100="popres1100";
	String action_scrolleast="scrolleast";
	String action_pagegoto="pagegoto";
	String action_res1100="res1100";
	String action_wholeword="wholeword";
	String action_popres400="popres400";
	String action_resolutionpref="resolutionpref";
	String action_annhighlightpoly="annhighlightpoly";
	String action_annrestore="annrestore";
	String action_pagefirst="pagefirst";
	String action_popres200="popres200";
	String action_increasecontrast="increasecontrast";
	String action_annpolyopen="annpolyopen";
	String action_save="save";
	String action_clearselect="clearselect";
	String action_increaseluminance="increaseluminance";
	String action_ftow="ftow";
	String action_casesensitive="casesensitive";
	String action_clipboard="clipboard";
	String action_link="link";
	String action_oires900="oires900";
	String action_imageforecolor="imageforecolor";
	String action_res50="res50";
	String action_printselected="printselected";
	String action_popresautolimit="popresautolimit";
	String action_oires700="oires700";
	String action_ftoh="ftoh";
	String action_res900="res900";
	String action_linkrotate="linkrotate";
	String action_oires500="oires500";
	String action_popres50="popres50";
	String action_res700="res700";
	String action_flipv="flipv";
	String action_annruler="annruler";
	String action_preference="preference";
	String action_acmclearmod="acmclearmod";
	String action_annnote="annnote";
	String action_printoriginalsize="printoriginalsize";
	String action_oires300="oires300";
	String action_res500="res500";
	String action_anndelete="anndelete";
	String action_savedocument="savedocument";
	String action_oires100="oires100";
	String action_fliph="fliph";
	String action_res300="res300";
	String action_annpoly="annpoly";
	String action_anntext="anntext";
	String action_res100="res100";
	String action_annsave="annsave";
	String action_annfix="annfix";
	String action_linkshowannotations="linkshowannotations";
	String action_resetbrightness="resetbrightness";
	String action_thumbsbottom="thumbsbottom";
	String action_annfreehand="annfreehand";
	String action_selection="selection";
	String action_oires1200="oires1200";
	String action_oiresautolimit="oiresautolimit";
	/**
	 * Zoom actions come in plain, doc and mag pairs, and each value is its field name without the
	 * action_ prefix.
	 */
	String action_zoomin="zoomin";
	String action_zoomout="zoomout";
	String action_zoomindoc="zoomindoc";
	String action_zoomoutdoc="zoomoutdoc";
	String action_zoominmag="zoominmag";
	String action_zoomoutmag="zoomoutmag";
	String action_annline="annline";
	String action_annload="annload";
	String action_depth8="depth8";
	String action_printstickynotestext="printstickynotestext";
	String action_oires1000="oires1000";
	String action_printmono="printmono";
	String action_burnmode="burnmode";
	String action_docbuildermode="docbuildermode";
	String action_builddocument="builddocument";
	String action_depth1="depth1";
	String action_linkzoom="linkzoom";
	String action_linkmagnifier="linkmagnifier";
	String action_pagenext="pagenext";
	String action_undo="undo";
	String action_pagelast="pagelast";
	String action_multiple="multiple";
	String action_exit="exit";
	String action_annoval="annoval";
	String action_1023="1023";
	/**
	 * From here a value does not always match its field name: action_nextdoc is "nextd", and the
	 * three document constants below are shortened the same way, so text matched against these
	 * actions has to use the value, not a spelling derived from the field name.
	 */
	String action_nextdoc="nextd";
	String action_prevdoc="prevd";
	String action_firstdoc="firstd";
	String action_lastdoc="lastd";
	String action_anngesture="anngesture";
	/**
	 * action_debug holds "tracedialog"; the field name and the value share no text, so searching
	 * the code for one will not find uses of the other.
	 */
	String action_debug="tracedialog";
	String action_fullscreen="fullscreen";
	String action_exitfullscreen="exitfullscreen";
	String action_escape="escape";
	String action_showattachmentsview="showattachmentsview";
	String action_dragmode="dragmode";
    /**
     * These values mix letter case ("areahighlight" is lowercase though the field is camel case,
     * while "cutDocContent" keeps capitals), so a case-sensitive comparison such as String.equals
     * treats "cutdoccontent" as a different string.
     */
    String action_areaHighlight="areahighlight";
    String action_cutDocContentToClipboard="cutDocContent";
    String action_pasteDocContentFromClipboard="pasteDocContent";
	/**
	 * The value "selectall" drops the word pages that appears in the field name; the value, not
	 * the name, is what a comparison sees.
	 */
	String action_selectallpages="selectall";
	String action_search="search";
            
    // text selection mode
    String action_text_selection="textSelection";
    
	// Annotation item actions
	String ANNOTITEM_SAVE="ANNOTITEM-SAVE";
	/**
	 * The annotation item values are uppercase with an ANNOTITEM- prefix, unlike the lowercase
	 * actions above, so any grouping of actions by that prefix relies on every constant in this
	 * block keeping it.
	 */
	String ANNOTITEM_TRANSPARENT="ANNOTITEM-TRANSPARENT";
	String ANNOTITEM_FILLTRANSPARENT="ANNOTITEM-FILLTRANSPARENT";
	String ANNOTITEM_INCREASELINEWIDTH="ANNOTITEM-INCREASELINEWIDTH";
	String ANNOTITEM_DECREASELINEWIDTH="ANNOTITEM-DECREASELINEWIDTH";
	String ANNOTITEM_INCREASEFONTSIZE="ANNOTITEM-INCREASEFONTSIZE";
	String ANNOTITEM_DECREASEFONTSIZE="ANNOTITEM-DECREASEFONTSIZE";
	String ANNOTITEM_INCREASEARROWSIZE="ANNOTITEM-INCREASEARROWSIZE";
	String ANNOTITEM_DECREASEARROWSIZE="ANNOTITEM-DECREASEARROWSIZE";
	String ANNOTITEM_LINECOLOR="ANNOTITEM-LINECOLOR";
	String ANNOTITEM_FILLCOLOR="ANNOTITEM-FILLCOLOR";
	String ANNOTITEM_HYPERHELP="ANNOTITEM-HYPERHELP";
	String ANNOTITEM_MOVEBEHIND="ANNOTITEM-MOVEBEHIND";
	String ANNOTITEM_EDITTEXT="ANNOTITEM-EDITTEXT";
	String ANNOTITEM_EDITTEXTONLY="ANNOTITEM-EDITTEXTONLY";
	String ANNOTITEM_UNDO="ANNOTITEM-UNDO";
	String ANNOTITEM_DELETE="ANNOTITEM-DELETE";
	String ANNOTITEM_FLIPANGLE="ANNOTITEM-FLIPANGLE";
	String ANNOTITEM_ROTATELEFT="ANNOTITEM-ROTATELEFT";
	String ANNOTITEM_ROTATERIGHT="ANNOTITEM-ROTATERIGHT";	
	String ANNOTITEM_ALIGNLEFT="ANNOTITEM-ALIGNLEFT";
	String ANNOTITEM_ALIGNRIGHT="ANNOTITEM-ALIGNRIGHT";
	String ANNOTITEM_ALIGNCENTER="ANNOTITEM-ALIGNCENTER";
	String ANNOTITEM_STRIKETHROUGH="ANNOTITEM-STRIKETHROUGH";

    /**
     * ANNOT_TOGGLE uses the shorter ANNOT- prefix rather than ANNOTITEM-, so a test for the
     * ANNOTITEM- prefix does not match it.
     */
    String ANNOT_TOGGLE = "ANNOT-TOGGLE";

    /**
     * The value contains two hyphens; splitting it at the first hyphen gives ANNOT and
     * SEMI-TRANSPARENT, not three equal parts.
     */
    String ANNOT_SEMI_TRANSPARENT="ANNOT-SEMI-TRANSPARENT";

    // Relative page actions
    String action_relativepagedown="relpagedown";
    /**
     * Each relative page value shortens relative to rel, e.g. action_relativepageup is "relpageup"
     * and action_relativepagegoto is "relpagegoto".
     */
    String action_relativepageup="relpageup";
    String action_relativefirstpage="relfirstpage";
    String action_relativelastpage="rellastpage";
    String action_relativepagegoto="relpagegoto";
    
    /**
     * action_visualeffect sits between the relative page and scroll groups but takes neither
     * group's abbreviations; its value is spelled in full.
     */
    String action_visualeffect="visualeffect";
    
    // Scroll position actions
    String action_topofverticalscroll="topofvscroll";
    /**
     * Scroll values shorten vertical and horizontal to v and h, and middle appears both in full
     * and as mid ("middleofvscroll" but "relmidofscroll" and "midofhscroll"), so each value has to
     * be copied exactly rather than rebuilt from a pattern.
     */
    String action_bottomofverticalscroll="bottomofvscroll";
    String action_middleofverticalscroll="middleofvscroll";
    String action_relativetopofscroll="reltopofscroll";
    String action_relativebottomofscroll="relbottomofscroll";
    String action_relativemiddleofscroll="relmidofscroll";
    /**
     * The horizontal values follow the form position, then "ofhscroll", e.g. "leftofhscroll";
     * unlike the vertical group, none carries the rel prefix.
     */
    String action_leftofhorizontalscroll="leftofhscroll";
    String action_rightofhorizontalscroll="rightofhscroll";
    String action_middleofhorizontalscroll="midofhscroll";
    

	}

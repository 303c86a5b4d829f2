/*
 * Holds the built-in toolbar layouts as static string tables and turns custom tool strings from
 * the caller into rows of the same shape for the top, bottom and annotation toolbars. Callers
 * queue raw tool strings with addTool or setCustomTools, then call initCustomTools. For each
 * toolbar that call runs extractCustomTools and buildCustomTool to fill a String[][] config and
 * create a DefaultCustomButtonToolbarPanel. The script and image vectors are shared by all three
 * toolbars, so a tool's position in them is a global index, which getCustomCommand later uses to
 * look up its lowercased script. releaseResources clears and drops all of this state.
 */
package ji.document;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.awt.jiVector;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class jiDocumentToolbarsConfig {
   /**
    * Same string as the name in the first tool row of toolsConfig1.
    */
   public static final String showAnnotToolbar = "annedit";

   /**
    * These uppercase names match the last field of the shape rows in toolsConfig3, e.g. "LINE"
    * ends the annline row.
    */
   public static final String CONFIGPARAM_ANGLE_STR = "ANGLE";
   public static final String CONFIGPARAM_RULER_STR = "RULER";
   public static final String CONFIGPARAM_STAMP_STR = "STAMP";
   public static final String CONFIGPARAM_FREEHAND_STR = "FREEHAND";
   public static final String CONFIGPARAM_CIRCLE_STR = "CIRCLE";
   public static final String CONFIGPARAM_OVAL_STR = "OVAL";
   public static final String CONFIGPARAM_OPENPOLY_STR = "OPENPOLY";
   public static final String CONFIGPARAM_POLY_STR = "POLY";
   public static final String CONFIGPARAM_REDACTPOLY_STR = "REDACTPOLY";
   public static final String CONFIGPARAM_REDACT_STR = "REDACT";
   public static final String CONFIGPARAM_SQUARE_STR = "SQUARE";
   public static final String CONFIGPARAM_RECTANGLE_STR = "RECTANGLE";
   public static final String CONFIGPARAM_HIGHLIGHTPOLY_STR = "HIGHLIGHTPOLY";
   public static final String CONFIGPARAM_HYPERLINK_STR = "HYPERLINK";
   public static final String CONFIGPARAM_HIGHLIGHT_STR =  "HIGHLIGHT";
   public static final String CONFIGPARAM_NOTE_STR = "NOTE";
   public static final String CONFIGPARAM_SOLIDTEXT_STR = "SOLIDTEXT";
   public static final String CONFIGPARAM_TEXT_STR = "TEXT";
   public static final String CONFIGPARAM_ARROW_STR = "ARROW";
   public static final String CONFIGPARAM_LINE_STR = "LINE";

   /**
    * These lowercase names match the last field of the action rows in toolsConfig3, such as "save"
    * on annsave; "toggleburnsave" appears in none of the tables.
    */
   public static final String CONFIGPARAM_SELECT_STR = "select";
   public static final String CONFIGPARAM_SAVE_STR = "save";
   public static final String CONFIGPARAM_BURN_STR = "burn";
   public static final String CONFIGPARAM_DELETE_STR = "delete";
   public static final String CONFIGPARAM_RESTORE_STR = "restore";
   public static final String CONFIGPARAM_TOGGLE_BURNSAVE_STR = "toggleburnsave";

   /**
    * Per-toolbar configs built by initCustomTools. Each stays null when its toolbar has no custom
    * tools, when any of its strings is rejected, or after releaseResources.
    */
   private String[][] userToolsConfig1 = null;
   private String[][] userToolsConfig2 = null;
   private String[][] userToolsConfig3 = null;

   /**
    * Each table starts with two header rows of two numbers, then one row per button or spacer: a
    * name, a comma-separated field list and a two-value group field. Rows built in buildCustomTool
    * for custom tools follow the same three-column shape.
    */
   private static String toolsConfig1[][]  =
      {
         {"22", "19"},
         {"20", "17"},
         {"annedit",  "0, 1, 39,  0, 1, 1, 1, 431, 432, 0, 1", "0, 1"},
         {"spacer",   "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"firstd",   "0, 1, 43,  1, 0, 1, 1, 98, 98, 1, 1", "0, 1"},
         {"prevd",    "0, 1, 38,  1, 0, 1, 1, 97, 97, 1, 1", "0, 1"},
         {"nextd",    "0, 1, 37,  1, 0, 1, 1, 96, 96, 1, 1", "0, 1"},
         {"lastd",    "0, 1, 42,  1, 0, 1, 1, 99, 99, 1, 1", "0, 1"},
         {"spacer",   "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"saverotation",   "0, 1, 58, 0, 0, 1, 1, 1521, 1521, 1, 0", "0, 1"},
         {"open",     "0, 1, 0,  1, 0, 1, 1, 101, 101, 1, 0", "0, 1"},
         {"close",    "0, 1, 1,  1, 0, 0, 1, 102, 102, 0, 0", "0, 1"},
         {"save",     "0, 1, 2,  1, 0, 0, 1, 104, 104, 1, 0", "0, 1"},
         {"saveattachments",   "0, 1, 56, 0, 0, 0, 1, 1310, 1310, 1, 0", "0, 1"},
         {"spacer",   "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"print",    "0, 1, 3,  1, 0, 0, 1, 367, 367, 1, 0", "0, 1"},
         {"spacer",   "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"crop",     "0, 1, 30, 0, 1, 0, 1, 107, 107, 0, 0", "0, 0"},
         {"undo",     "0, 1, 31, 0, 0, 0, 1, 108, 108, 0, 1", "0, 0"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 0"},

         {"zoomarea", "0, 1, 4,  1, 1, 0, 1, 106, 106, 0, 0", "0, 1"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"zoomin",   "0, 1, 5,  1, 0, 0, 1, 114, 114, 0, 0", "0, 1"},
         {"zoomout",  "0, 1, 6,  1, 0, 0, 1, 115, 115, 0, 0", "0, 1"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"magnify",  "0, 1, 7,  1, 1, 0, 1, 119, 120, 0, 0", "0, 1"},
         {"zoom100",  "0, 1, 8,  1, 0, 0, 1, 121, 121, 0, 0", "0, 1"},

         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"ftow",     "0, 1, 9,  1, 1, 1, 1, 116, 116, 0, 0", "0, 1"},
         {"ftoh",     "0, 1, 10, 1, 1, 1, 1, 117, 117, 0, 0", "0, 1"},
         {"best",     "0, 1, 11, 1, 1, 1, 1, 118, 118, 0, 0", "0, 1"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"rotr",     "0, 1, 12, 1, 0, 0, 1, 122, 122, 0, 0", "0, 1"},
         {"rotl",     "0, 1, 13, 1, 0, 0, 1, 123, 123, 0, 0", "0, 1"},
         {"rotv",     "0, 1, 40, 1, 0, 0, 1, 548, 548, 0, 0", "0, 1"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"fliph",    "0, 1, 14, 0, 1, 0, 1, 124, 125, 0, 0", "0, 1"},
         {"flipv",    "0, 1, 15, 0, 1, 0, 1, 126, 127, 0, 0", "0, 1"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

      	 {"invert", 	  "0, 1, 16, 1, 1, 1, 1, 128, 129, 0, 0", "0, 1"},
         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"adjustimage",  "0, 1, 54, 0, 0, 0, 1, 1031, 1031, 0, 0", "0, 1"},

         {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"help", 	  "0, 1, 41,  1, 0, 1, 1, 553, 553, 1, 0", "0, 1"},
         {"springy",  "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}
      };

   private static String toolsConfig2[][]  =
      {
         {"22", "19"},
         {"20", "17"},
         {"page",     "0, 1, 18, 1, 1, 0, 0, 136, 136, 0, 0", "0, 1"},
         {"thumbs",   "0, 1, 19, 1, 1, 0, 1, 131, 131, 0, 0", "0, 0"},
         {"twopage",  "0, 1, 20, 1, 1, 0, 1, 137, 137, 0, 0", "0, 0"},

         {"thumbsleft", "0, 1, 21, 1, 1, 0, 1, 132, 132, 0, 0", "0, 1"},
         {"thumbsbottom", "0, 1, 22, 1, 1, 0, 1, 133, 133, 0, 0", "0, 0"},
         {"thumbsright", "0, 1, 23, 1, 1, 0, 1, 134, 134, 0, 0", "0, 0"},
         {"thumbstop", "0, 1, 24, 1, 1, 0, 1, 135, 135, 0, 0", "0, 0"},
         {"springy", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},

         {"adjust",   "0, 1, 32, 1, 1, 0, 1, 148, 148, 1, 0", "0, 0"},
         {"savemode",   "0, 1, 59, 0, 1, 0, 0, 1697, 1697, 1, 0", "0, 0"},
         {"burnmode",   "0, 1, 60, 0, 1, 0, 1, 1696, 1696, 1, 0", "0, 0"},
         {"fnmode",   "0, 1, 36, 0, 0, 0, 1, 0, 0, 1, 0", "0, 0"}
      };

   /**
    * Rows here carry one more field than in the other tables: a command word at the end that
    * matches a CONFIGPARAM constant. The second header row also differs from the other two tables.
    */
   private static String toolsConfig3[][]  =
      {
         {"22", "19"},
         {"33", "17"},
         {"annrestore",  "0, 3, 1,   1, 0, 0, 1, 448, 448, 0, 1, restore", "0, 0"},
         {"annload",     "0, 3, 29,  0, 0, 0, 1, 1767, 1767, 0, 1, burn", "0, 0"},
         {"annburn",     "0, 3, 27,  0, 0, 0, 1, 1063, 1063, 0, 1, burn", "0, 0"},
         {"annsave",     "0, 3, 19,  1, 0, 0, 1,433, 433, 0, 1, save", "0, 0"},
         {"spacersmall", "0, 0, 1,   1, 1, 0, 1, 0, 0, 0, 1", "0, 1"},
         {"anndelete",   "0, 3, 28,  0, 0, 0, 1, 451, 451, 0, 1, delete", "0, 0"},

         {"annselect", "0, 3, 18,  1, 1, 0, 1, 449, 449, 0, 1, select", "0, 0"},
         {"annline", "0, 3, 12,  1, 1, 0, 1, 446, 446, 0, 1, LINE", "0, 0"},
         {"annarrow", "0, 3, 11,  1, 1, 0, 1, 445, 445, 0, 1, ARROW", "0, 0"},
         {"anntext", "0, 3, 7,   1, 1, 0, 1, 442, 442, 0, 1, TEXT", "0, 0"},
         {"anntext2", "0, 3, 20,  1, 1, 0, 1, 443, 443, 0, 1, SOLIDTEXT", "0, 0"},
         {"annnote", "0, 3, 6,   1, 1, 0, 1, 441, 441, 0, 1, NOTE", "0, 0"},
         {"annhighlight", "0, 3, 3,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHT", "0, 0"},
         {"annhyperlink", "0, 3, 21,  1, 1, 0, 1, 435, 435, 0, 1, HYPERLINK", "0, 0"},
         {"annhighlightpoly", "0, 3, 2,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHTPOLY", "0, 0"},

         {"annrectangle", "0, 3, 16,  1, 1, 0, 1, 439, 439, 0, 1, RECTANGLE", "0, 0"},
         {"annsquare", "0, 3, 24,   1, 1, 0, 1, 782, 782, 0, 1, SQUARE", "0, 0"},
         {"annredact", "0, 3, 4,   1, 1, 0, 1, 436, 436, 0, 1, REDACT", "0, 0"},
         {"annredactpoly", "0, 3, 9,   1, 1, 0, 1, 436, 436, 0, 1, REDACTPOLY", "0, 0"},
         {"annpoly",    "0, 3, 5,   1, 1, 0, 1, 437, 437, 0, 1, POLY", "0, 0"},
         {"annpolyopen", "0, 3, 14,  1, 1, 0, 1, 438, 438, 0, 1, OPENPOLY", "0, 0"},
         {"annoval", "0, 3, 17,  1, 1, 0, 1, 440, 440, 0, 1, OVAL", "0, 0"},
         {"anncircle", "0, 3, 25,   1, 1, 0, 1, 783, 783, 0, 1, CIRCLE", "0, 0"},

         {"annfreehand", "0, 3, 13,  1, 1, 0, 1, 447, 447, 0, 1, FREEHAND", "0, 0"},
         {"annstamp", "0, 3, 8,   1, 1, 0, 1, 444, 444, 0, 1, STAMP", "0, 0"},

         {"annruler", "0, 3, 22,   1, 1, 0, 1, 780, 780, 0, 1, RULER", "0, 0"},
         {"annangle", "0, 3, 23,   1, 1, 0, 1, 781, 781, 0, 1, ANGLE", "0, 0"}
      };

   /**
    * Raw tool strings queued per toolbar by addTool and setCustomTools, in the form
    * script,option,image1,image2,visible with an optional sixth command token.
    */
   private Vector customTools1 = new Vector();
   private Vector customTools2 = new Vector();
   private Vector customTools3 = new Vector();

   /**
    * Shared by all three toolbars. For each accepted tool, extractCustomTools appends one script
    * and buildCustomTool appends one pair of images, so the three vectors grow in step and a
    * tool's index is the same in each.
    */
   private Vector customToolsScript = new Vector();
   private Vector customToolsImage1 = new Vector();
   private Vector customToolsImage2 = new Vector();
   CustomButtonToolbarPanel topToolbarPanel;
   CustomButtonToolbarPanel bottomToolbarPanel;
   CustomButtonToolbarPanel annotationToolbarPanel;
   /**
    * Toolbar selectors accepted by addTool and getCustomButtonPanel, and by getCustomToolsImage
    * for top and bottom only. ANNOTATION_CONTEXT_TOOLBAR is handled by none of them, so addTool
    * ignores it and the getters return null for it.
    */
   static final int TOP_TOOLBAR = 1;
   static final int BOTTOM_TOOLBAR = 2;
   static final int ANNOTATION_TOOLBAR = 3;
   public static final int ANNOTATION_CONTEXT_TOOLBAR = 4;

   /**
    * Empties the vectors before dropping them. Afterwards addTool, setCustomTools and
    * getCustomCommand would dereference null, so the object is not meant to be reused;
    * initCustomTools would only yield null panels and configs, since initCustomTool skips a null
    * tool vector.
    */
   public void releaseResources()
      {
      // The shared script and image vectors are cleared first, while the fields still point at
      // them.
      clearCustomTools();

      if (customTools1 != null)
         customTools1.clear();
      if (customTools2 != null)
         customTools2.clear();
      if (customTools3 != null)
         customTools3.clear();
      customTools1 = null;
      customTools2 = null;
      customTools3 = null;

      userToolsConfig1 = (String[][])null;
      userToolsConfig2 = (String[][])null;
      userToolsConfig3 = (String[][])null;
      customToolsScript = null;
      customToolsImage1 = null;
      customToolsImage2 = null;

      topToolbarPanel = null;
      bottomToolbarPanel = null;
      annotationToolbarPanel = null;

      }

   /**
    * Any exception while clearing is passed to jiLogManager.handleException instead of
    * propagating, so releaseResources goes on to null out the fields.
    */
   private final void clearCustomTools()
      {
      try
         {
         if (customToolsImage1 != null)
            customToolsImage1.clear();
         if (customToolsImage2 != null)
            customToolsImage2.clear();
         if (customToolsScript != null)
            customToolsScript.clear();
         }
      catch (Exception e)
         {
         jiLogManager.handleException(null, e);
         }
      }

   /**
    * Must run after the tool strings are queued. Toolbars are processed top, bottom, annotation,
    * so top tools take the lowest script indices. The shared vectors are not cleared here, so a
    * second call appends the same tools again, with indices continuing from the current sizes.
    */
   public final void initCustomTools()
   {
      Object[] result = initCustomTool(customTools1, TOP_TOOLBAR);
      // initCustomTool returns a two-element array on its normal paths, so a toolbar with no
      // custom tools ends with a null panel and a null config.
      if (result.length == 2)
         {
         this.topToolbarPanel         = (CustomButtonToolbarPanel) result[0];
         this.userToolsConfig1        = (String[][]) result[1];
         }

      result = initCustomTool(customTools2, BOTTOM_TOOLBAR);
      if (result.length == 2)
         {
          this.bottomToolbarPanel     = (CustomButtonToolbarPanel) result[0];
          this.userToolsConfig2       = (String[][]) result[1];
         }

      result = initCustomTool(customTools3, ANNOTATION_TOOLBAR);
      if (result.length == 2)
         {
          this.annotationToolbarPanel = (CustomButtonToolbarPanel) result[0];
          this.userToolsConfig3       = (String[][]) result[1];
          }
      }

   /**
    * Returns {panel, config}. The config has one header row plus one row per tool. It is set to
    * null when any tool string fails to parse, yet the panel is still built from the
    * restore/delete lists gathered for the accepted tools.
    */
   private Object[] initCustomTool(Vector customTools, int whichToolbar)
   {
      DefaultCustomButtonToolbarPanel customButtonToolbar = null;
      String[][] userToolsConfig;

      try
         {
         if (customTools != null)
            {
            int iNumCustomTools = customTools.size();
            if (iNumCustomTools > 0)
               {
               // Row 0 holds the header written by initCustomToolExtraction and tool wt goes to
               // row wt+1; for 3 tools this is a 4x3 array.
               userToolsConfig = new String[iNumCustomTools+1][3];
               // The two lists are filled in parallel: entry i of each pairs a sixth-token command
               // with the global script index of its tool.
               List<Integer> restoreDeleteIndexList    = new ArrayList<Integer>();
               List<String>  restoreDeleteCommandStrList = new ArrayList<String>();

               int iNumExtracted = this.extractCustomTools(customToolsImage1, customToolsImage2, iNumCustomTools, customToolsScript, userToolsConfig, customTools, restoreDeleteIndexList, restoreDeleteCommandStrList);
               // A rejected string leaves its row null, so a partial config is dropped rather than
               // returned with gaps.
               if (iNumExtracted != iNumCustomTools)
                  userToolsConfig = (String[][])null;

               customButtonToolbar = new DefaultCustomButtonToolbarPanel(restoreDeleteIndexList, restoreDeleteCommandStrList, whichToolbar);
               }
            else
               {
               userToolsConfig = (String[][])null;
               }
         }
         else
            {
            userToolsConfig = (String[][])null;
            }
         }
      catch (Exception e)
         {
         // The exception is printed and the method returns null instead of the pair.
         e.printStackTrace();
         userToolsConfig = (String[][])null;
         customButtonToolbar = null;
         return null;
         }
      return new Object[] {customButtonToolbar, userToolsConfig};
   }

   public void init()
      {
      }

   /**
    * Only the first two columns of the header row are set, so column 2 stays null. The values
    * equal the first header row of the static tables.
    */
   public void initCustomToolExtraction(String[][] userToolsConfig)
      {
      userToolsConfig[0][0] = "22";
      userToolsConfig[0][1] = "19";
      }//initCustomToolExtraction

   /**
    * Writes row iCustomToolsIndex+1. For example, the first tool overall,
    * "run,8,a.gif,b.gif,true", with a visible value that parses as true, gives the row {"custom",
    * "0,0,0,1,1,1,8,8,0,0", "0, 1"}.
    */
   public void buildCustomTool(Vector customToolsImage1, Vector customToolsImage2, String[][] userToolsConfig, int iCustomToolsIndex, int customToolsIndex, String option, String image1, String image2, String bisVisible)
      {
      // Images are appended per call alongside each script, so indices line up with
      // customToolsIndex across all toolbars.
      customToolsImage1.addElement(jiUtil.strTrim(image1));
      customToolsImage2.addElement(jiUtil.strTrim(image2));

      // Every custom row gets the name "custom"; the tool is told apart by the index in field 1
      // instead.
      userToolsConfig[iCustomToolsIndex+1][0] = "custom";
      // customToolsIndex selects both the script in customToolsScript and the images in the
      // shared image vectors; iCustomToolsIndex only picks the row. For example, two
      // top-toolbar tools then one bottom tool gives the bottom tool script and image index 2.
      userToolsConfig[iCustomToolsIndex+1][1] = ""+customToolsIndex;
      userToolsConfig[iCustomToolsIndex+1][1] += ","+customToolsIndex;	//Index into image

      userToolsConfig[iCustomToolsIndex+1][1] += ",0";					//buttonname
      userToolsConfig[iCustomToolsIndex+1][1] += ",1"; 					//inactiveCursor

      // A null visibility value leaves the button visible; otherwise it is visible only when
      // jiUtil.parseBoolean returns true.
      int isVisibleFlag = 1;
      if (bisVisible != null)
         {
         isVisibleFlag = jiUtil.parseBoolean(bisVisible, false) == true ? 1:0;
      }

      userToolsConfig[iCustomToolsIndex+1][1] += ","+isVisibleFlag; //isVisible
      userToolsConfig[iCustomToolsIndex+1][1] += ",1"; 							//active
      // The option token is inserted untrimmed and used for both masks, so "run, 8,..." puts ", 8"
      // here.
      userToolsConfig[iCustomToolsIndex+1][1] += ","+option;  	//enablemask
      userToolsConfig[iCustomToolsIndex+1][1] += ","+option;  	//activemask
      userToolsConfig[iCustomToolsIndex+1][1] += ",0"; 							//workingmask
      userToolsConfig[iCustomToolsIndex+1][1] += ",0"; 							//displayDelta

      // Every custom row gets the same group field, whatever the toolbar.
      userToolsConfig[iCustomToolsIndex+1][2] = "0, 1"; //groupNum, allowInactive

      } //buildCustomTool

   /**
    * Returns how many strings were accepted; initCustomTool compares this count with
    * iNumCustomTools to decide whether the config is kept. Accepted tools are appended to the
    * shared vectors even when another string in the same batch is rejected.
    */
   public int extractCustomTools(Vector customToolsImage1, Vector customToolsImage2, int iNumCustomTools, Vector customToolsScript, String[][] userToolsConfig, Vector customTools, List<Integer> restoreDeleteIndexList, List<String> restoreDeleteCommandList )
      {
      String	curImage1 = null;
      String	curImage2 = null;
      String	curOption = null;
      String	curVisible = null;
      String	curScript = null;

      int iNumExtracted = 0;

      // The header row is written before any tool row, even when iNumCustomTools is 0.
      initCustomToolExtraction(userToolsConfig);

      if (iNumCustomTools > 0)
         {
         for (int wt=0; wt < iNumCustomTools; wt++)
            {
            String curCustomTool = (String) customTools.elementAt(wt);
            // StringTokenizer drops empty fields, so "a,,b,c,d" counts as 4 tokens and is
            // rejected. A script or image name containing a comma cannot be expressed.
            StringTokenizer aToken = new StringTokenizer(curCustomTool, ",");

            // Strings with fewer than 5 or more than 6 tokens are skipped without being counted,
            // leaving their config row null.
            if ((aToken != null) && (aToken.countTokens() == 5 || aToken.countTokens() == 6))
               {
               curScript  = aToken.nextToken();
               curOption  = aToken.nextToken();
               curImage1  = aToken.nextToken();
               curImage2  = aToken.nextToken();
               curVisible = aToken.nextToken();

               customToolsScript.addElement(jiUtil.strTrim(curScript));

               // The tool is identified by the script's index in the shared vector, not by wt. The
               // two differ once earlier toolbars or rejected strings have been processed.
               int customToolsIndex = (customToolsScript.size()-1);
               // optional sixth token: restore/delete command for this tool
               if (aToken.countTokens() == 1)
                  {
                  // After five nextToken calls, a six-token string has exactly one token left. Its
                  // trimmed value, e.g. "delete", is recorded with customToolsIndex at the same
                  // position in both lists.
                  restoreDeleteCommandList.add(jiUtil.strTrim(aToken.nextToken()));
                  restoreDeleteIndexList.add(customToolsIndex);
                  }
               // buildCustomTool appends the images after the script was appended above, keeping
               // the three shared vectors the same length.
               buildCustomTool(customToolsImage1, customToolsImage2, userToolsConfig, wt, customToolsIndex, curOption, curImage1, curImage2, curVisible);
               iNumExtracted++;
               }//if
            }//for
         }//if
      return(iNumExtracted);
      }//extractCustomTools

/**
 * Appends to the chosen toolbar's queue; any selector other than 1, 2 or 3 is silently ignored.
 * The string is not checked until initCustomTools runs.
 */
public void addTool(String addToolStr, int whichToolbar)
   {
   if (whichToolbar == TOP_TOOLBAR)
      {
      customTools1.addElement(addToolStr);
      }
   else if (whichToolbar == BOTTOM_TOOLBAR)
      {
      customTools2.addElement(addToolStr);
      }
   else if (whichToolbar == ANNOTATION_TOOLBAR)
      {
      customTools3.addElement(addToolStr);
      }
   }//addTool

/**
 * Appends after any strings already queued, e.g. by addTool; a null argument leaves that toolbar's
 * queue unchanged.
 */
public void setCustomTools(jiVector customTools1, jiVector customTools2, jiVector customTools3)
   {
   if (customTools1 != null)
      {
      for (int i=0; i < customTools1.size(); i++)
         this.customTools1.addElement(customTools1.elementAt(i));
      }
   if (customTools2 != null)
      {
      for (int i=0; i < customTools2.size(); i++)
         this.customTools2.addElement(customTools2.elementAt(i));
      }
   if (customTools3 != null)
      {
      for (int i=0; i < customTools3.size(); i++)
         this.customTools3.addElement(customTools3.elementAt(i));
      }
   } //setCustomTools

/**
 * iIndex is the script index stored as the first value of field 1 in a custom row. The script is
 * lowercased, so "OpenFile" comes back as "openfile". An index outside the vector throws
 * ArrayIndexOutOfBoundsException from Vector.elementAt.
 */
public String getCustomCommand(int iIndex)
   {
   return(((String) customToolsScript.elementAt(iIndex)).toLowerCase());
   }//getCustomCommand

/**
 * Returns the shared first-image vector for TOP_TOOLBAR and the shared second-image vector for
 * BOTTOM_TOOLBAR; any other selector yields null.
 */
public Vector getCustomToolsImage(int whichToolbar)
   {
   switch (whichToolbar)
      {
      case TOP_TOOLBAR:
         return this.customToolsImage1;
      case BOTTOM_TOOLBAR:
         return this.customToolsImage2;
      default:
         return null;
      }
   }

/**
 * Returns the panel stored by initCustomTools. The result is null before that call, when the
 * toolbar had no custom tools, or for any other selector.
 */
public CustomButtonToolbarPanel getCustomButtonPanel(int whichToolbar)
   {
   if (whichToolbar == TOP_TOOLBAR)
      return this.topToolbarPanel;
   else if (whichToolbar == BOTTOM_TOOLBAR)
      return this.bottomToolbarPanel;
   else if (whichToolbar == ANNOTATION_TOOLBAR)
      return this.annotationToolbarPanel;
   else
      return null;
   }
} //jiDocumentToolbarsConfig

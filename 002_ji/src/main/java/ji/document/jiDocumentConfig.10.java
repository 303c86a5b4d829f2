package ji.document;
import java.util.StringTokenizer;

import ji.editmode.EditMode;
import ji.editmode.EditModes;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * This class contains those configuration properties that are common for all document viewers.
 *
 */
public class jiDocumentConfig extends jiAbstractConfig {

  public static final BooleanConfig FILENET = new BooleanConfig("filenet");

  /**
   * The name of the parameter whose value is the file in an upload(SAVE).
   */
  public static final HiddenStringConfig HTTPPOST_DATA_PARAMNAME = new HiddenStringConfig();
  /**
   * The name of the parameter whose value would be the size of the file in
   * an upload(SAVE).
   */
  public static final HiddenStringConfig HTTPPOST_SIZE_PARAMNAME = new HiddenStringConfig();
  /**
   * The name of the parameter whose value would be the number of files in
   * an upload(SAVE).
   */
  public static final HiddenStringConfig HTTPPOST_NUMDATA_PARAMNAME = new HiddenStringConfig();


  /**
   * If set, double clicking on a thumbnail selects it.
   */

  public static final BooleanConfig THUMB_DBLCLICK_SELECT = new BooleanConfig("thumbDblClickSelect");
  /**
   * Determines behavior of double clicking on a thumbnail.
   */
  public static final StringConfig THUMB_DBLCLICK = new StringConfig("thumbDblClick");
  /**
   * Determines behavior of selecting an item in the attachment tree.
   */
  public static final StringConfig ATTACHMENT_TREE_SELECT = new StringConfig("attachmentTreeSelect");
  /**
   * Determines behavior of double clicking on an item in the attachment tree.
   */
  public static final StringConfig ATTACHMENT_TREE_DBLCLICK = new StringConfig("attachmentTreeDblClick");

  /**
   * Determines what text is shown on the landscape/portrait toggle menu and status bar.
   */
  public static final IntegerConfig ORIENTATION_STATUS_TEXT = new IntegerConfig("orientationStatusText");

  protected jiDocumentConfig(String parentId) {
    super(parentId);
  }

  /**
   * The magic string values that represent each possible Edit Mode
   */
  public static final String EDITMODE_INITIALVIEW_ANNOTATIONMODE = EditMode.ANNOTATE.getParamName();
  public static final String EDITMODE_INITIALVIEW_BURNMODE = EditMode.REDACT.getParamName();
  public static final String EDITMODE_INITIALVIEW_DOCBUILDERMODE = EditMode.DOCBUILDER.getParamName();


  /**
   * Controls whether customer appearance for UX/UI is engaged
   */
  public static final BooleanConfig UX_UI = new BooleanConfig("uxUIMode", false);

  /**
   * Defines the viewer edit modes available, as a comma separated list of editmodes.
   */
  public static final EditModeArrayConfig EDIT_MODE_TOGGLE = new EditModeArrayConfig();

  /**
   * Determines the mode which the viewer is initially in.  Set to FULLPAGE (0)
   * by default, the viewer will be initially displayed as a Fullpage view.
   */
  public static final ViewModeList VIEW_MODE = new ViewModeList("viewmode");

  /**
   * The integer constants are indexes into the string array, so the two must stay in the same
   * order.
   */
  static public final class ViewModeList extends ClosedStringListConfig {
    public static final int FULLPAGE = 0, THUMBSLEFT = 1, THUMBSTOP = 2, THUMBSRIGHT = 3, THUMBSBOTTOM = 4, THUMBSONLY = 5,
        TWOPAGE = 6;
    protected ViewModeList(String parentId) {
      super(parentId, new String[] { "fullpage", "thumbsleft", "thumbstop", "thumbsright", "thumbsbottom", "thumbsonly",
          "twopage" }, FULLPAGE);
    }
  }

  /**
   * Only used internally.  Enables text selection.  Defaults to true.
   */
  public static final BooleanConfig INTERNAL_ENABLE_TEXT_SELECTION = new BooleanConfig("enableTextSelection", true);

  /**
   * Only used internally.  If true page thumbnails in the thumbnail panel will be draggable; if false they won't.
   * Defaults to true.
   */
  public static final BooleanConfig ENABLE_DRAG_PAGE_THUMBNAIL = new BooleanConfig("enableDragPageThumbnail", true);

  /**
   * Only used internally.  Used to determine if we should skip or not skip
   * spawning a new thread for streaming.
   */
  public static final BooleanConfig SKIP_STREAM_IN_THREAD = new BooleanConfig("skipStreamInThread", true);

  /**
   * Sets the color of the PagePanel's background.
   * Default is "white"
   */
  public static final StringConfig INTERNAL_PAGE_PANEL_BACKGROUND_COLOUR = new StringConfig("pagePanelBackgroundColor", "white");

  /**
   * Allows the user to adjust how many thumbnails before and after the current median thumb are fetched for the panel being viewed.
   * The default value is 2.
   */
  public static final IntegerConfig THUMBS_PREFETCH_SIZE = new IntegerConfig("thumbsPrefetchSize", 2);

  /**
   * Allows the user to adjust how long the thumbnail panel waits before fetching thumbnails.
   * The default value is 75.
   */
  public static final IntegerConfig INTERNAL_THUMBS_FETCH_DELAY = new IntegerConfig("thumbsFetchDelay", 75);

  /**
   * If set "true", the toolbar at the bottom of the viewer is shown.
   */
  public static final BooleanConfig INTERNAL_SHOW_SOUTH_TOOLBAR = new BooleanConfig("showSouthToolBar", true);

  /**
   * If set "true", a horizontal toolbar is shown at the bottom of the viewer.
   */
  public static final BooleanConfig INTERNAL_SOUTH_TOOLBAR = new BooleanConfig("southToolBar", true);

  /**
   * If set "true", drag-drop operations will be allowed to the bottom most thumbnail.
   */
  public static final BooleanConfig INTERNAL_ALLOW_DRAG_TO_BOTTOM = new BooleanConfig("allowDragToBottom", true);

  /**
   * If set "true", the CMAP data is packed.
   */
  public static final BooleanConfig CMAP_PACKED = new BooleanConfig("cmapPacked", false);

  /**
   * Location of the cmap file directory
   */
  public static final StringConfig CMAP_LOCATION = new StringConfig("cmapLocation");

  /**
   * If set "true", annotations are grouped in the toolbar.
   */
  public static final BooleanConfig GROUP_ANNOTATIONS_IN_TOOLBAR = new BooleanConfig("groupAnnotationsInToolbar", true);

  /*
  Design Package
  public constants - used by applets

  DESIGN_PACKAGE is set to DESIGN_PACKAGE_UNDEFINED if the value is null, an empty String or invalid.
  */
  public static final String DESIGN_PACKAGE_UNDEFINED = "undefined";
  public static final String DESIGN_PACKAGE_CLASSIC = "classic";
  public static final String DESIGN_PACKAGE_CARBON = "carbon";
  public static final StringConfig DESIGN_PACKAGE =
      new StringConfig("designPackage", DESIGN_PACKAGE_UNDEFINED, new ParamValidator() {
        public String validate(String value, Config config, jiAbstractConfig parentConfig) {
          // Anything other than a non-empty "classic" or "carbon", compared without case, becomes
          // "undefined". A valid value is returned lowercased.
          String string = DESIGN_PACKAGE_UNDEFINED;
          if(!jiUtilSimple.isEmpty(value)) {
            value = jiBaseUtil.toLowerCase(value);
            if(DESIGN_PACKAGE_CARBON.equals(value) ||
               DESIGN_PACKAGE_CLASSIC.equals(value)) {
              string = value;
            }
          }
          return string;
        }
      });


  //----------------------------------------------------------------------------
  // Filenet upload parameter utilities

  /**
   * Gets the name of the parameter used to upload file data when saving.
   *
   * @return   String   The data parameter name to use for upload.
   */
  public static final String getDataParamName(String parentId) {
    String DATA_PARAM_NAME_DEF = null;

    // In FileNet mode the fixed FileNet parameter names win over any configured name.
    if (isSet(parentId, FILENET)) {
      DATA_PARAM_NAME_DEF = "FnAnnoData";
    }
    else {
      DATA_PARAM_NAME_DEF = getStr(parentId, HTTPPOST_DATA_PARAMNAME);
    }

    // A null name falls back to "data". An empty configured string is not null, so it is returned
    // as is.
    if (DATA_PARAM_NAME_DEF == null) {
      DATA_PARAM_NAME_DEF = "data";
    }
    return DATA_PARAM_NAME_DEF;
  }

  /**
   * Gets the name of the parameter used to upload file size data when saving.
   *
   * @return   String   The size parameter name to use for upload.
   */
  public static final String getSizeParamName(String parentId) {
    String SIZE_PARAM_NAME_DEF = null;

    if (isSet(parentId, FILENET)) {
      SIZE_PARAM_NAME_DEF = "FnAnnoSize";
    }
    else {
      SIZE_PARAM_NAME_DEF = getStr(parentId, HTTPPOST_SIZE_PARAMNAME);
    }

    // A null name falls back to "size". An empty configured string is returned as is.
    if (SIZE_PARAM_NAME_DEF == null) {
      SIZE_PARAM_NAME_DEF = "size";
    }
    return SIZE_PARAM_NAME_DEF;
  }

  /**
   * Gets the name of the parameter used to upload number of files when saving.
   *
   * @return   String   The number of files parameter name to use for upload.
   */
  public static final String getNumFieldsParamName(String parentId) {
    String NUM_FIELDS_PARAM_NAME_DEF = null;

    if (isSet(parentId, FILENET)) {
      NUM_FIELDS_PARAM_NAME_DEF = "FnNumOfFields";
    }
    else {
      NUM_FIELDS_PARAM_NAME_DEF = getStr(parentId, HTTPPOST_NUMDATA_PARAMNAME);
    }

    // A null name falls back to "numdata". An empty configured string is returned as is.
    if (NUM_FIELDS_PARAM_NAME_DEF == null) {
      NUM_FIELDS_PARAM_NAME_DEF = "numdata";
    }
    return NUM_FIELDS_PARAM_NAME_DEF;
  }

  /**
   * @return String.  Returns the normalized thumbnail double-click behavior value.
   * Will return one from: "FullPage", "Select", "NewWindow".
   * The default is "FullPage".
   */
  final String getThumbDblClick() {
    // The value is matched without case and mapped to a canonical spelling. An unknown value gives
    // "FullPage". The older select flag is consulted only when this value is empty.
    String useThis = getStr(THUMB_DBLCLICK);
    if (jiUtilSimple.isEmpty(useThis)) {
      // property is not set or is not known
      return isSet(THUMB_DBLCLICK_SELECT) ?
          "Select" : "FullPage";
    }
    else {
      String lowerUseThis = jiBaseUtil.toLowerCase(useThis);
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("FullPage"))) {
        return "FullPage";
      }
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("Select"))) {
        return "Select";
      }
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("NewWindow"))) {
        return "NewWindow";
      }
      // else return fallback behavior
      return "FullPage";
    }
  } // getThumbDblClick()

  /**
   * @return String.  Returns the normalized attachment tree double-click behavior value.
   * Will return one from: "Nothing", "Select", "NewWindow".
   * Will also return "NewWindow" as a FALLBACK.
   */
  final String getAttachmentTreeDblClickMode() {
    String DEFAULT_VALUE = "NewWindow";
    // An empty or unknown value gives "NewWindow", and a known value is returned in its canonical
    // casing.
    String useThis = getStr(ATTACHMENT_TREE_DBLCLICK);
    if (jiUtilSimple.isEmpty(useThis)) {
      // property is not set - not known
      return DEFAULT_VALUE;
    }
    else {
      String lowerUseThis = jiBaseUtil.toLowerCase(useThis);
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("Nothing"))) {
        return "Nothing";
      }
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("Select"))) {
        return "Select";
      }
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("NewWindow"))) {
        return "NewWindow";
      }
      // else return fallback behavior
      return DEFAULT_VALUE;
    }
  } // getAttachmentTreeDblClickMode()


  /**
   * @return String.  Returns the normalized attachment tree single-click selection behavior value.
   * Will return one from: "Nothing", "Select", "NewWindow".
   * Will also return "Nothing" as a FALLBACK.
   */
  final String getAttachmentTreeSelectMode() {
    String DEFAULT_VALUE = "Nothing";
    // An empty or unknown value gives "Nothing", and a known value is returned in its canonical
    // casing.
    String useThis = getStr(ATTACHMENT_TREE_SELECT);
    if (jiUtilSimple.isEmpty(useThis)) {
      // property is not set - not known
      return DEFAULT_VALUE;
    }
    else {
      String lowerUseThis = jiBaseUtil.toLowerCase(useThis);
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("Nothing"))) {
        return "Nothing";
      }
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("Select"))) {
        return "Select";
      }
      if (lowerUseThis.equals(jiBaseUtil.toLowerCase("NewWindow"))) {
        return "NewWindow";
      }
      // else return fallback behavior
      return DEFAULT_VALUE;
    }
  } // getAttachmentTreeSelectMode()


  /**
   * Return the correct number to use for orientation status based on the statusType
   */
  final int getOrientationStatus(boolean doLandscape) {
    // Zero means no explicit setting. In that case landscape maps to 1 and portrait to 2, and any
    // non-zero value is returned unchanged whatever the orientation.
    int stat = getInt(ORIENTATION_STATUS_TEXT);
    return stat == 0 ? (doLandscape ? 1 : 2) : stat;
  } // getOrientationStatus()

  static public class EditModeArrayConfig extends StringArrayConfig {

    /**
     * "true" or "false" when the last parsed value used the legacy boolean form,
     * "none" otherwise.
     */

    private static String editModeTrueOrFalse = "none";

    protected EditModeArrayConfig() {
      // The comma-separated id lets the config be read from either of two parameter names.
      super("annotationsToggleBurn,editModeToggle", null, true, new ParamValidator() {
        public String validate(String value, Config config, jiAbstractConfig parentConfig) {
          return getEditMode(value);
        }
      });
    }

    /**
     * Builds the initial edit mode from the initial-view setting. Redact and docbuilder are chosen
     * only when asked for by name. Otherwise mixed is used when the toggle list enables it, and
     * annotate when it does not. The result is never null.
     */
    public static EditMode getInitialMode(jiDocumentConfig parentConfig) {
      EditModes modes = new EditModes(parentConfig.getStrArray(EDIT_MODE_TOGGLE));

      EditMode iMode = null;
      // The string constants are the receivers of equals, so a missing initial-view value just
      // falls through to the default branch.
      if (EDITMODE_INITIALVIEW_BURNMODE.equals(parentConfig.getStr(EDITMODE_INITIALVIEW)))
        iMode = EditMode.REDACT;
      else if (EDITMODE_INITIALVIEW_DOCBUILDERMODE.equals(parentConfig.getStr(EDITMODE_INITIALVIEW)))
        iMode = EditMode.DOCBUILDER;
      else if (EDITMODE_INITIALVIEW_ANNOTATIONMODE.equals(parentConfig.getStr(EDITMODE_INITIALVIEW)))
        if (modes.isSet(EditMode.MIXED)) {
          iMode = EditMode.MIXED;
        }
        else
          iMode = EditMode.ANNOTATE;
      else
      if (modes.isSet(EditMode.MIXED)) {
        iMode = EditMode.MIXED;
      }
      else
        iMode = EditMode.ANNOTATE;

      return iMode;
    }

    public static String getEditMode(String aString) {

      // Splits on commas with StringTokenizer, so empty tokens are skipped; unknown tokens are
      // silently dropped. Example: "annotate,foo,redact" gives "annotate,redact," using each
      // mode's param name, with a trailing comma.
      StringTokenizer st = new StringTokenizer(aString, ",");
      StringBuilder sb = new StringBuilder();
      while (st.hasMoreTokens()) {
        String item = st.nextToken();

        // A legacy boolean value ends parsing at once: "true" expands to annotate plus redact, and
        // "false" to annotate only. Tokens after it are ignored.
        if (item.equalsIgnoreCase("true")) {
          sb.append(EditMode.ANNOTATE.getParamName()).append(",")
              .append(EditMode.REDACT.getParamName());
          // This flag is static, so it is shared by every viewer in the JVM and holds whatever the
          // last parsed value set. It is never reset to "none" here.
          editModeTrueOrFalse = "true";
          break;
        }
        else if (item.equalsIgnoreCase("false")) {
          sb.append(EditMode.ANNOTATE.getParamName()).append(",");
          editModeTrueOrFalse = "false";
          break;
        }
        // Mixed mode excludes the others, so parsing stops once it is seen. Modes already appended
        // before it are kept, so "redact,mixed" gives "redact,mixed,".
        if (item.equalsIgnoreCase(EditMode.MIXED.getParamName())) {
          sb.append(EditMode.MIXED.getParamName()).append(",");
          break;
        }
        else if (item.equalsIgnoreCase(EditMode.ANNOTATE.getParamName())) {
          sb.append(EditMode.ANNOTATE.getParamName()).append(",");
        }
        else if (item.equalsIgnoreCase(EditMode.REDACT.getParamName())) {
          sb.append(EditMode.REDACT.getParamName()).append(",");
        }
        else if (item.equalsIgnoreCase(EditMode.DOCBUILDER.getParamName())) {
          sb.append(EditMode.DOCBUILDER.getParamName()).append(",");
        }
      }
      // Returning null when nothing was recognised, such as for "foo" or ",,", lets the config
      // fall back to its default of null.
      if (sb.length() == 0)
        return null;
      return sb.toString();
    }

    public static String editModeTrueOrFalse() {
      return editModeTrueOrFalse;
    }
  }

  public static class TileSizeParamValidator implements ParamValidator {
    public String validate(String string, Config config, jiAbstractConfig parentConfig) {
      // A value that is missing or unparsable becomes 3000. Any negative value becomes -1, and 0
      // to 99 is raised to 100. For example, "-5" gives "-1", "40" gives "100", "2500" stays
      // "2500".
      int i = jiBaseUtil.parseInt(string, 3000);
      if (i < 0) {
        i = -1;
      }
      else
      if (i < 100) {
        i = 100;
      }
      return Integer.toString(i);
    }
  }

  public static class ThumbnailDimensionParamValidator implements ParamValidator {

    private final int defaultValue;

    public ThumbnailDimensionParamValidator(int defaultValue) {
      this.defaultValue = defaultValue;
    }

    public String validate(String string, jiAbstractConfig.Config config, jiAbstractConfig parentConfig) {
      // Zero, negatives and unparsable input all give the default. For example, with a default of
      // 80, "0" gives "80" and "120" gives "120".
      int i = jiBaseUtil.parseInt(string, defaultValue);
      if (i > 0) {
        return i + "";
      }
      else {
        return defaultValue + "";
      }
    }
  }

  static class AnnotationDefinedModuleValidator implements ParamValidator {
    private String defaultValue;

    private AnnotationDefinedModuleValidator(String defaultValue) {
      this.defaultValue = defaultValue;
    }

    public String validate(String string, Config config, jiAbstractConfig parentConfig) {
      String value = defaultValue;
      // The lowercase form is used only for the single-value check. In a comma list, each item is
      // lowercased separately.
      String lowerString = jiBaseUtil.toLowerCase(string);

      if (!jiUtilSimple.isEmpty(string)) {
        // A comma list may contain only the has* flags. One bad item rejects the whole list, and
        // the value is returned as given, without lowercasing.
        if (string.indexOf(",") != -1) {
          value = string;
          String[] data = string.split(",");
          for (int i=0; i<data.length; i++) {
            String modData = jiBaseUtil.toLowerCase(data[i]);
            if (!modData.equals("hasuneditable") &&
                !modData.equals("hassolid") &&
                !modData.equals("hasoutofbounds")) {
              // needs to fallback
              jiLogManager.logText(parentConfig.parentId,
                                     "Invalid value specified for " + config.getName() + ": " +
                                     string);
              return defaultValue;
            }
          }
        }
        else if (lowerString.equals("always") || lowerString.equals("never") ||
                 lowerString.equals("prompt") || lowerString.equals("hasuneditable") ||
                 lowerString.equals("hassolid") || lowerString.equals("hasoutofbounds")) {
          // The original casing is kept; matching alone is case-insensitive.
          value = string;
        }
        else {
          jiLogManager.logText(parentConfig.parentId,
                                 "Invalid value specified for " + config.getName() + ": " +
                                 string);
          value = defaultValue;
        }
      }
      return value;
    }
  }

  static public class EditModeLeaveUnsavedBehavior extends ClosedStringListConfig {
    public static final int UNDO = 0, KEEP = 1, SAVE = 2, PROMPTSAVE = 3;

    protected EditModeLeaveUnsavedBehavior(String str, int defaultVal) {
      super(str, new String[] { "undo", "keep", "save", "promptsave" },  defaultVal);
    }
  }

  public static class BurnModeAnnotationEdit extends ClosedStringListConfig {
    public static int BURNMODE_EDITS_ALL_ANNOTATIONS = 0;
    public static int BURNMODE_EDITS_BURNANNOTATIONS_ONLY = 1;

    protected BurnModeAnnotationEdit() {
      super("annotationBurnModeEdits", new String[] { "all", "burn" }, BURNMODE_EDITS_ALL_ANNOTATIONS);
    }
  }

  public static class HiddenObjects extends ClosedStringListConfig {

    public static final int PREF = 0, HIDE = 1, SHOW = 2;

    protected HiddenObjects(String str, int defaultVal) {
      super(str, new String [] { "pref", "hide", "show" }, defaultVal);
    }
  }

  public static class EnhanceList extends ClosedStringListConfig {
    public static final int OFF = 0, AUTO = 1, TYPICAL = 2, DRAWINGS = 3, HIGHRES = 4;

    /**
     * The accepted strings are the numbers -1 to 3, and the index is one more than the number. For
     * example, "1" gives TYPICAL (2), and the default is AUTO, which is "0".
     */
    protected EnhanceList() {
      super("enhanceMode", new String[] {
          "-1",
          "0",
          "1",
          "2",
          "3",
      }, AUTO);
    }
  }

  public static class ScaleList extends ClosedStringListConfig {
    /**
     * Only the first three constants have entries in the list, so SCALE_ZOOM and SCALE_100 cannot
     * be chosen by parsing. Each entry lists comma-separated aliases for one index.
     */
    public final static int SCALE_FTOH = 0, SCALE_FTOW = 1, SCALE_BEST_FIT = 2, SCALE_ZOOM = 3, SCALE_100 = 4;
    protected ScaleList() {
      super("scale", new String[] {
          "ftoh,fittoheight,fitheight",
          "ftow,fittowidth,fitwidth",
          "bestfit,best",
      }, SCALE_BEST_FIT);
    }
  }

  static public class EditPickerModeList extends ClosedStringListConfig {
    public static final int ANNOTATE = 0, REDACT = 1, DOCBUILDER = 2;
    protected EditPickerModeList() {
      super("editPickerMode", new String[] {"0", "1", "2"}, 0);
    }
  }

  static public class ViewPickerModeList extends ClosedStringListConfig {
    public static final int FULLPAGE = 0, THUMBSLEFT = 1, THUMBSTOP = 2, THUMBSRIGHT = 3, THUMBSBOTTOM = 4, THUMBSONLY = 5;
    protected ViewPickerModeList() {
      super("viewPickerMode", new String[] {"0", "1", "2", "3", "4", "5"}, 0);
    }
  }

  static public final class AnnotationsToolbarModeList extends ClosedStringListConfig {
    public static final int ANNTOOLBARLEFT = 0, ANNTOOLBARRIGHT = 1;
    protected AnnotationsToolbarModeList(String str) {
      super(str, new String[] { "left", "right" }, 0);
    }
    public void setInitialAnnToolbarSide(jiAbstractConfig parentConfig) {
      // An explicit parameter always wins. Without one, UX/UI mode puts the toolbar on the left
      // only when the view mode is THUMBSRIGHT (3), and on the right otherwise. Outside UX/UI mode
      // it defaults to the left.
      if(!isParamSet()) {
        if (jiAbstractConfig.isSet(parentConfig.getParentId(), UX_UI)) {
          if (jiAbstractConfig.isSet(parentConfig.getParentId(), VIEW_MODE, 3))
            setValue(parentConfig, ANNTOOLBARLEFT);
          else
            setValue(parentConfig, ANNTOOLBARRIGHT);
        }
        else
          setValue(parentConfig, ANNTOOLBARLEFT);
      }
    }
  }

  public static class DibDataStorageMode extends ClosedStringListConfig {
    public static final int DEFAULT = 0, DISC    = 1, MEMORY  = 2;
    public DibDataStorageMode() {
      super("dibDataStorageMode", new String[] { "default", "disc", "memory" },  DEFAULT);
    }
  }

  static public class MagnifierShape extends ClosedStringListConfig {
    public static final int ROUND = 0, SQUARE = 1;

    public MagnifierShape(){
      super("magnifierShape", new String[] {"round", "square"}, ROUND);
    }
  }


  /**
   * A three-valued setting: "false", "true" or "unset" (the default).
   */
  static public class TriStateConfig extends ClosedStringListConfig {
    public static final int FALSE = 0, TRUE = 1, UNSET = 2;
    public TriStateConfig(String id) {
      super(id, new String[] {"false", "true", "unset"}, UNSET);
    }
  }

  static public class UseSystemColors extends ClosedStringListConfig {
    public static int IF_HIGH_CONTRAST = 0, ALWAYS = 1, NEVER = 2;
    public static String IF_HIGH_CONTRAST_STR = "highContrast", ALWAYS_STR = "always", NEVER_STR = "never";
    protected UseSystemColors(String str, int arg) {
      super(str, new String[] { IF_HIGH_CONTRAST_STR, ALWAYS_STR, NEVER_STR  }, arg);
    }
  }

  static public class ExcelViewMode extends ClosedStringListConfig {
    public static final int PREF = 0, SHEET = 1, PAGE = 2;
    public ExcelViewMode() {
      super("excelViewMode", new String[] {"pref", "sheet", "page"}, PREF);
    }
  }

  static public class ToolbarOrientationStringListConfig extends ClosedStringListConfig {
    public static int AUTO = 0, LANDSCAPE = 1, PORTRAIT = 2;
    protected ToolbarOrientationStringListConfig(String str, int arg) {
      super(str, new String[] { "auto", "landscape", "portrait" }, arg);
    }
  }

  static public class AttachmentAnnotationsMode extends ClosedStringListConfig {
    public static final int NONE = 0, SEPARATED = 1, AGGREGATED = 2;
    public AttachmentAnnotationsMode() {
      // "false" is an alias for off and "true" is an alias for separated.
      super("attachmentAnnotations",
            new String[] {"off,false", "separated,true", "aggregated"},
            AGGREGATED);
    }
  }

  static public class JavaPrintBanding extends ClosedStringListConfig {
    public static final int ALWAYS = 0, NEVER = 1, NOTMAC = 2;
    public JavaPrintBanding() {
      super("JavaPrintBanding", new String[] { "always", "never", "notmac" }, ALWAYS);
    }
  }
}

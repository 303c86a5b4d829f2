package ji.document;

import valritor.logging.jiLogManager;
import valritor.util.jiFilenetProduct;

/**
 * Holds the document-level settings as static config objects. Each object takes a parameter name
 * and, where given, a default. A boolean without a default takes whatever default the base class
 * uses.
 */
public class jiDocumentConfig extends jiAbstractConfig {
    public static final String STREAMER_CONFIG_HEADER = "X-DocumentConfig";

    public static final String FILENET_DATA_PARAM = "FnAnnoData";
    public static final String FILENET_SIZE_PARAM = "FnAnnoSize";
    public static final String FILENET_NUMFIELDS_PARAM = "FnNumOfFields";
    
    public static final int RETRIEVAL_MODE_STANDARD = 0;
  
    /**
     * Begins with '&', so it only reads correctly when appended after existing query parameters,
     * never as the first one.
     */
    public static final String RETRIEVALMODE_VALUEPAIR = "&transient=getpagecount::true";

    public static final jiAbstractConfig.BooleanConfig FILENET = new jiAbstractConfig.BooleanConfig("filenet");

  
  /**
   * The validator normalizes the raw text to an integer string before it is stored. Any failure
   * falls back to "0" rather than propagating.
   */
  public static final jiAbstractConfig.IntegerConfig FILENET_SYSTEM = new jiAbstractConfig.IntegerConfig("filenetSystem", new jiAbstractConfig.ParamValidator() {
    @Override
    public String validate(String basicParamValue,jiAbstractConfig.Config config,jiAbstractConfig parentConfig) {
      // Zero is the fallback result when parsing or product validation throws.
      int validated = 0;
      try{
        // Both a non-numeric or null value from parseInt and an exception from the product check
        // land in the catch below. For example, "abc" is logged and stored as 0.
        validated = jiFilenetProduct.getValidatedFilenetSystem(Integer.parseInt(basicParamValue));
      }
      catch(Exception e){
        //invalid system scheme set
        jiLogManager.handleException(null,e);
      }
      
      // Always returns a numeric string, so later integer reads of this setting cannot fail on the
      // stored text.
      return(Integer.toString(validated));
    }
  });
  /**
   * Same normalization as the system setting: invalid input is logged and replaced by "0".
   */
  public static final jiAbstractConfig.IntegerConfig FILENET_EDITION = new jiAbstractConfig.IntegerConfig("filenetEdition", new jiAbstractConfig.ParamValidator() {
    @Override
    public String validate(String basicParamValue,jiAbstractConfig.Config config,jiAbstractConfig parentConfig) {
      int validated = 0;
      try{
        // A parse failure and a rejection by the edition check are handled the same way. Neither
        // stops config loading.
        validated = jiFilenetProduct.getValidatedFilenetEdition(Integer.parseInt(basicParamValue));
      }
      catch(Exception e){
        //invalid edition scheme set
        jiLogManager.handleException(null,e);
      }
      return(Integer.toString(validated));
    }
  });
  /**
   * Defaults to -1. A real key must therefore differ from that value for code to tell "unset"
   * apart.
   */
  public static final jiAbstractConfig.IntegerConfig FILENET_KEY = new jiAbstractConfig.IntegerConfig("filenetKey",-1);

  public static final jiAbstractConfig.BooleanConfig DOC_THUMBS_ENABLED = new jiAbstractConfig.BooleanConfig("docThumbsEnabled");

    /**
     * A single string holding three comma-separated names. Changing the spelling or order changes
     * exactly what is passed to the base class. Defaults to true.
     */
    public static final jiAbstractConfig.BooleanConfig JAVA_PDF_DECODER_ENABLED = new jiAbstractConfig.BooleanConfig("platformIndependentPdfModule,javaPdfDecoderEnabled,javaPDF",true);

    public static final jiAbstractConfig.BooleanConfig JAVA_PDF_USE_JAI = new jiAbstractConfig.BooleanConfig("javaPdfUseJAI",false);
    /**
     * Hidden, so it has no parameter name and starts true. It can only be set from code, not from
     * a page parameter.
     */
    public static final jiAbstractConfig.HiddenBooleanConfig JAVA_PDF_CANLOAD_JAI = new jiAbstractConfig.HiddenBooleanConfig(true);
    public static final jiAbstractConfig.BooleanConfig INTEGRATED_USER_TRANSFORMS = new jiAbstractConfig.BooleanConfig("integrateUserTransforms");

  /**
   * Hidden with no explicit default, so the base class default applies and only code can change
   * it.
   */
  public static final jiAbstractConfig.HiddenBooleanConfig CALCULATE_FILE_CRC32CHECKSUM = new jiAbstractConfig.HiddenBooleanConfig();

  public static final jiAbstractConfig.BooleanConfig PROCESS_CLIP = new jiAbstractConfig.BooleanConfig("processClip",true);
  public static final jiAbstractConfig.BooleanConfig ALLOW_DOCUMENTBASE_MACRO = new jiAbstractConfig.BooleanConfig("allowDocumentBaseMacro");

  /**
   * The two temp-path switches default oppositely: true here, false for the non-Windows one.
   */
  public static final jiAbstractConfig.BooleanConfig USE_WINDOWS_TEMP_PATH = new jiAbstractConfig.BooleanConfig("useWindowsTempPath",true);
  public static final jiAbstractConfig.BooleanConfig USE_NONWINDOWS_TEMP_PATH = new jiAbstractConfig.BooleanConfig("useNonWindowsTempPath",false);
  public static final jiAbstractConfig.BooleanConfig ACM_DOWNLOADPROMPT = new jiAbstractConfig.BooleanConfig("ACMDownloadPrompt");

  public static final jiAbstractConfig.BooleanConfig ACM_CANREMOVECACHEDVERSION = new jiAbstractConfig.BooleanConfig("ACMCanRemoveCachedVersion",true);
    public static final jiAbstractConfig.BooleanConfig SHOW_HOT_KEYS = new jiAbstractConfig.BooleanConfig("showHotKeys",true);
    public static final jiAbstractConfig.BooleanConfig KEEP_ANNOTS_IN_RAM = new jiAbstractConfig.BooleanConfig("ramAnnots",true);

    public static final jiAbstractConfig.BooleanConfig HTML_ENCODING = new jiAbstractConfig.BooleanConfig("htmlencoding");
    public static final jiAbstractConfig.BooleanConfig PNG = new jiAbstractConfig.BooleanConfig("png",true);
    public static final jiAbstractConfig.BooleanConfig JPEG2000 = new jiAbstractConfig.BooleanConfig("jpeg2000",true);
  public static final jiAbstractConfig.BooleanConfig JPEG2000_STANDALONE = new jiAbstractConfig.BooleanConfig("jpeg2000Standalone",true);
    public static final jiAbstractConfig.BooleanConfig JPEG2000_EMBEDDED = new jiAbstractConfig.BooleanConfig("jpeg2000Embedded",true);
  public static final jiAbstractConfig.BooleanConfig EXTRA_RETRIEVAL_MESSAGES = new jiAbstractConfig.BooleanConfig("extraRetrievalMessages",true);
  public static final jiAbstractConfig.BooleanConfig ANNOTATION_ESTIMATED_TIME = new jiAbstractConfig.BooleanConfig("estimatedTimes",true);
    public static final jiAbstractConfig.BooleanConfig WANG_TEXT_BORDER = new jiAbstractConfig.BooleanConfig("wangtextborder");
  public static final jiAbstractConfig.BooleanConfig UNSUPPORTED_WANG_ERROR = new jiAbstractConfig.BooleanConfig("unsupportedWangError",true);

    public static final jiAbstractConfig.BooleanConfig PREFOVERRIDE_SHOW_ANNOTATION_TOOLBAR = new jiAbstractConfig.BooleanConfig("prefOverrideAnnotationToolbar");
    public static final jiAbstractConfig.BooleanConfig USE_ERROR_FILES = new jiAbstractConfig.BooleanConfig("useErrorFiles");
  
    public static final jiAbstractConfig.BooleanConfig ANNPASSWORDEDMOD = new jiAbstractConfig.BooleanConfig("annotationEditPasswordModify");
    public static final jiAbstractConfig.BooleanConfig ANNPASSWORDEDSEC = new jiAbstractConfig.BooleanConfig("annotationEditPasswordSecurity");
    public static final jiAbstractConfig.BooleanConfig ANNPASSWORDEDTEXT = new jiAbstractConfig.BooleanConfig("annotationEditPasswordText");

  public static final jiAbstractConfig.BooleanConfig TEXT_LIMIT_DIALOG = new jiAbstractConfig.BooleanConfig("annotationTextLimitReachedMessage",true);

  public static final jiAbstractConfig.BooleanConfig OLD_STYLE_CLIP_COPY = new jiAbstractConfig.BooleanConfig("oldStyleClipCopy");

  public static final jiAbstractConfig.BooleanConfig SAVE_JPEGS_AS_TIFF6 = new jiAbstractConfig.BooleanConfig("tiffSaveVersion6Jpeg",true);
    public static final jiAbstractConfig.BooleanConfig TIFF_FORCE_LZW_WRITE = new jiAbstractConfig.BooleanConfig("tiffForceLZWsave");
    public static final jiAbstractConfig.BooleanConfig TIFF_FORCE_JPEG_WRITE = new jiAbstractConfig.BooleanConfig("tiffForceJPEGsave");
    public static final jiAbstractConfig.BooleanConfig TIFF_SAVE_ROTATION = new jiAbstractConfig.BooleanConfig("tiffSaveRotation");
    public static final jiAbstractConfig.BooleanConfig SUPPRESS_MENU_DURING_OPEN = new jiAbstractConfig.BooleanConfig("suppressMenusDuringOpen");

  public static final jiAbstractConfig.BooleanConfig USE_DYNAMIC_TEXT_CREATION = new jiAbstractConfig.BooleanConfig("annotationDynamicTextCreation",true);
    /**
     * Default is false, while the plain dynamic-text switch above defaults to true, so the
     * "always" behaviour must be enabled on purpose.
     */
    public static final jiAbstractConfig.BooleanConfig USE_DYNAMIC_TEXT_CREATION_ALWAYS = new jiAbstractConfig.BooleanConfig("annotationDynamicTextCreationAlways",false);
  public static final jiAbstractConfig.BooleanConfig AUTO_LIMIT_JP2_RESOLUTION = new jiAbstractConfig.BooleanConfig("autoLimitJPEG2000Resolution",true);
    public static final jiAbstractConfig.BooleanConfig ALLOW_ANNOTATE = new jiAbstractConfig.BooleanConfig("annotate",true);
    public static final jiAbstractConfig.BooleanConfig ANNOT_EDIT_BUTTON_VISIBLE = new jiAbstractConfig.BooleanConfig("annotationEditButton",true);
    public static final jiAbstractConfig.BooleanConfig SHOW_NOTE_IDS = new jiAbstractConfig.BooleanConfig("showNoteIds",true);

  public static final jiAbstractConfig.BooleanConfig USE_RESOLUTION_EQUALIZATION = new jiAbstractConfig.BooleanConfig("resolutionEqualization");

  public static final jiAbstractConfig.BooleanConfig PRINTING_CANCEL_ON_CLOSE_BROWSER = new jiAbstractConfig.BooleanConfig("abortPrintOnAppletClose",true);

  public static final jiAbstractConfig.BooleanConfig ALLOW_ANNOTATION_MOVE = new jiAbstractConfig.BooleanConfig("allowAnnotationMove");

  public static final jiAbstractConfig.BooleanConfig ALLOW_CONTROL_CODES_IN_TEXT_ANNOTS = new jiAbstractConfig.BooleanConfig("annotationAllowControlCodes");

    public static final jiAbstractConfig.BooleanConfig FILENET_STAMPS = new jiAbstractConfig.BooleanConfig("useFileNetStandardStamps",true);

    public static final jiAbstractConfig.BooleanConfig ALLOW_INVERT_ANNOTATION_COLOR = new jiAbstractConfig.BooleanConfig("allowAnnotationInvert",true);

    public static final jiAbstractConfig.BooleanConfig STAMP_ANNOTATION_RESIZE = new jiAbstractConfig.BooleanConfig("stampAnnotationResize",true);
    public static final jiAbstractConfig.BooleanConfig MAINTAIN_IMAGE_STAMP_ASPECT = new jiAbstractConfig.BooleanConfig("stampAnnotationKeepAspect",true);
    public static final jiAbstractConfig.BooleanConfig STAMP_MATCH_RESOLUTIONS = new jiAbstractConfig.BooleanConfig("matchStampResolution");
    public static final jiAbstractConfig.BooleanConfig ANNOT_AUTO_WRAP = new jiAbstractConfig.BooleanConfig("annotationAutoWrap",true);
    public static final jiAbstractConfig.BooleanConfig AUTOSCALE_NEW_STAMPS = new jiAbstractConfig.BooleanConfig("autoScaleNewStamps");
    public static final jiAbstractConfig.BooleanConfig DISPLAY_ANNOTATIONS_WHEN_ERROR = new jiAbstractConfig.BooleanConfig("displayAnnotationsIfError");
    public static final jiAbstractConfig.BooleanConfig TEXT_AND_STAMP_BOUNDS_CHECKING = new jiAbstractConfig.BooleanConfig("textAndStampBoundsChecking",true);
    public static final jiAbstractConfig.BooleanConfig AUTO_DETECT_PNG_MONO_INVERSION = new jiAbstractConfig.BooleanConfig("applyPngMonoPrefix",true);
    public static final jiAbstractConfig.BooleanConfig INFO_DIALIG_SHOW_SIZE_UNITS = new jiAbstractConfig.BooleanConfig("infoOptionsShowSize",true);
    public static final jiAbstractConfig.BooleanConfig INFO_DIALOG_UNITS_CM = new jiAbstractConfig.BooleanConfig("infoOptionsShowSizeCm",false);
    public static final jiAbstractConfig.BooleanConfig SHOW_DOC_BUTTONS_IN_NW = new jiAbstractConfig.BooleanConfig("docButtonsInNW",true);

    public static final jiAbstractConfig.BooleanConfig SNAP_BEST_FIT_ON_ZOOM = new jiAbstractConfig.BooleanConfig("snapZoom",true);

  public static final jiAbstractConfig.BooleanConfig SUSTAIN_ANNOT_SELECTION_ACROSS_PAGES = new jiAbstractConfig.BooleanConfig("annotationsStickyAcrossPages",true);

  public static final jiAbstractConfig.BooleanConfig OFFSCREEN_XOR = new jiAbstractConfig.BooleanConfig("offscreenHighlightEnabled",true);

  public static final jiAbstractConfig.BooleanConfig ROTATE_ANNOTATIONS_WITH_VIEW = new jiAbstractConfig.BooleanConfig("rotateAnnotationsWithView");
    public static final jiAbstractConfig.BooleanConfig OVERRIDE_ROTATE_ANNOTATIONS_WITH_VIEW_P8TEST = new jiAbstractConfig.BooleanConfig("overrideRotateAnnotationsWithViewP8Test");
    public static final jiAbstractConfig.BooleanConfig SUPPRESS_EXCEL_ANNOTATION_WARNING = new jiAbstractConfig.BooleanConfig("suppressExcelAnnotWarning",false);

  public static final jiAbstractConfig.BooleanConfig ALLOW_ANNOTATION_ROTATION_ON_TAGS = new jiAbstractConfig.BooleanConfig("allowAnnotationRotationOnTags",true);

  public static final jiAbstractConfig.StringConfig SYSTEM_PROPERTY_OVERRIDE = new jiAbstractConfig.StringConfig("systemPropertyOverride");

  public static final jiAbstractConfig.StringConfig CUSTOM_ANNOTATION_TOOLTIP = new jiAbstractConfig.StringConfig("customAnnotationToolTip");
    public static final jiAbstractConfig.StringConfig FIXED_SAVE_PATH = new jiAbstractConfig.StringConfig("fixedSavePath");

  /**
   * The docx and pptx decoder and enable pairs use a SAN_ prefix while xlsx uses ASP_. Searches by
   * prefix will miss one group.
   */
  public static final jiAbstractConfig.StringConfig SAN_DOCX_FILTER_DECODER = new jiAbstractConfig.StringConfig("DocXFilterDecoder");
    public static final jiAbstractConfig.StringConfig ASP_XLSX_FILTER_DECODER = new jiAbstractConfig.StringConfig("XlsxFilterDecoder");
    public static final jiAbstractConfig.StringConfig SAN_PPTX_FILTER_DECODER = new jiAbstractConfig.StringConfig("PptxFilterDecoder");

  /**
   * Each filter is enabled by default. Note the parameter spellings differ in case from their
   * decoder counterparts ("DocXFilterEnabled" against "DocXFilterDecoder").
   */
  public static final jiAbstractConfig.BooleanConfig SAN_DOCX_FILTER_ENABLED = new jiAbstractConfig.BooleanConfig("DocXFilterEnabled",true);
    public static final jiAbstractConfig.BooleanConfig SAN_PPTX_FILTER_ENABLED = new jiAbstractConfig.BooleanConfig("PptXFilterEnabled",true);

  public static final jiAbstractConfig.BooleanConfig ASP_XLSX_FILTER_ENABLED = new jiAbstractConfig.BooleanConfig("XlsXFilterEnabled",true);

    public static final jiAbstractConfig.BooleanConfig EMAIL_FILTER_ENABLED = new jiAbstractConfig.BooleanConfig("emailFilterEnabled",true);

  public static final jiAbstractConfig.BooleanConfig UV_FILTER_ENABLED = new jiAbstractConfig.BooleanConfig("uvFilterEnabled",true);

  public static final jiAbstractConfig.StringConfig BIDI_BASE_DIRECTION = new jiAbstractConfig.StringConfig("bidiBaseDirection");

  // note, this holds a number in Megabytes.
  public static final jiAbstractConfig.IntegerConfig DIB_ROTATION_MB_BUFFERSIZE = new jiAbstractConfig.IntegerConfig("rotateDibMaxBufferSize",2);

  /**
   * The EOL-checking levels run 0..3. ALL (3) is numerically G31D | G32D (1 | 2).
   */
  public static final int TIFF_G3_EXTRA_EOLCHECKING_NOCHECKING = 0;
  public static final int TIFF_G3_EXTRA_EOLCHECKING_G31D = 1;
  public static final int TIFF_G3_EXTRA_EOLCHECKING_G32D = 2;
  public static final int TIFF_G3_EXTRA_EOLCHECKING_ALL = 3;
  /**
   * Defaults to the 1D level (1), not to no checking.
   */
  public static final jiAbstractConfig.IntegerConfig TIFF_G3_EXTRA_EOLCHECKING = new jiAbstractConfig.IntegerConfig("tiffg3ExtraEOLChecking",TIFF_G3_EXTRA_EOLCHECKING_G31D);

  /**
   * Off by default, independent of the systemPropertyOverride string value above.
   */
  public static final jiAbstractConfig.BooleanConfig ALLOW_SYSTEMPROPERTY_OVERRIDE = new jiAbstractConfig.BooleanConfig("allowSystemPropertyOverride");
    public static final jiAbstractConfig.BooleanConfig CONTENTLENGTH_NETCACHE_IGNORE_UNSET = new jiAbstractConfig.BooleanConfig("contentLengthIgnoreUnset",true);
    public static final jiAbstractConfig.BooleanConfig PRO_ABOUTMESSAGE_TEXT = new jiAbstractConfig.BooleanConfig("proAboutMenuText",true);
    public static final jiAbstractConfig.BooleanConfig JAVASCRIPT_TEST_API = new jiAbstractConfig.BooleanConfig("javascriptTestAPI");
    public static final jiAbstractConfig.BooleanConfig STORE_RENDEREDCHECKSUM = new jiAbstractConfig.BooleanConfig("storeRenderedChecksum");

    public static final jiAbstractConfig.BooleanConfig USE_JRECACHE_FOR_REPOSITORYFILES = new jiAbstractConfig.BooleanConfig("useJRECacheForRepositoryFiles");

    public static final jiAbstractConfig.BooleanConfig DISABLE_JREPLUGIN_CACHE = new jiAbstractConfig.BooleanConfig("disableJREPluginCache");
    public static final jiAbstractConfig.BooleanConfig USE_JRECACHE_FOR_CUSTOMRESOURCES = new jiAbstractConfig.BooleanConfig("useJRECacheForCustomResources",true);
    public static final jiAbstractConfig.BooleanConfig USE_STATIC_APPLET_DISPATCH_LOCK = new jiAbstractConfig.BooleanConfig("useStaticAppletDispatchLock",true);
    public static final jiAbstractConfig.BooleanConfig JS_NEWLINES = new jiAbstractConfig.BooleanConfig("JSNewlines");

    public static final jiAbstractConfig.BooleanConfig FILENET_UPDATESTATUS_ON_ZORDERCHANGE = new jiAbstractConfig.BooleanConfig("filenetUpdateStatusOnZOrderChange");

  public static final jiAbstractConfig.BooleanConfig ROTATE_DIB_PERFORMANCE = new jiAbstractConfig.BooleanConfig("rotateDibPerformance",true);

    public static final jiAbstractConfig.BooleanConfig FILENET_USE_IDMVIEWER_RESOLUTION = new jiAbstractConfig.BooleanConfig("filenetIDMResolution");
    public static final jiAbstractConfig.BooleanConfig FILENET_LINEWIDTH_USE_RESOLUTION = new jiAbstractConfig.BooleanConfig("filenetIDMLinewidth");

    public static final jiAbstractConfig.BooleanConfig TIFF_1DPI_ALLOWED = new jiAbstractConfig.BooleanConfig("tiff1dpiAllowed",true);

  public static final jiAbstractConfig.BooleanConfig ALWAYS_SHOW_CUSTOMANNOTATION_TOOLTIP = new jiAbstractConfig.BooleanConfig("alwaysShowCustomAnnotationTooltip");

  public static final jiAbstractConfig.BooleanConfig USE_AWT_LIST = new jiAbstractConfig.BooleanConfig("useAWTList");

  public static final jiAbstractConfig.BooleanConfig USE_STARTBOUNDS_THREAD = new jiAbstractConfig.BooleanConfig("useStartBoundsThread",true);

    public static final jiAbstractConfig.BooleanConfig UV_POSTSCRIPT_FIX = new jiAbstractConfig.BooleanConfig("uvPostscript",true);
    public static final jiAbstractConfig.BooleanConfig UV_HPGL_FIX = new jiAbstractConfig.BooleanConfig("uvHPGL",true);

  public static final jiAbstractConfig.BooleanConfig PERSIST_VIEWPROCESSING_PROPERTIES = new jiAbstractConfig.BooleanConfig("persistViewProcessingProperties",true);

  public static final jiAbstractConfig.BooleanConfig FILENET_ANNOTSECURITY_NONEAPPEND = new jiAbstractConfig.BooleanConfig("filenetAnnotationSecurityNoAdd");

  public static final jiAbstractConfig.BooleanConfig FILENET_ANNOTATION_CREATOR_ATTRIBUTE = new jiAbstractConfig.BooleanConfig("filenetAnnotationOutputCreator");

  public static final jiAbstractConfig.BooleanConfig UNLOAD_NATIVE_LIBS = new jiAbstractConfig.BooleanConfig("unloadNativeLibs",true);

  public static final jiAbstractConfig.BooleanConfig ACCURATE_PAGE_COUNT_SUPPORT = new jiAbstractConfig.BooleanConfig("accuratePageCount",true);

  public static final jiAbstractConfig.BooleanConfig JS_ANNOTATIONUPDATED_ONSAVEABLEONLY = new jiAbstractConfig.BooleanConfig("fireAnnotationUpdatedOnSaveableOnly",true);
}

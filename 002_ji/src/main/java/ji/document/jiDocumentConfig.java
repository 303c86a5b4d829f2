package ji.document;

import valritor.logging.jiLogManager;
import valritor.util.jiFilenetProduct;
import ji.util.jiUtilSimple;
import java.awt.Color;
import java.util.StringTokenizer;
import ji.util.jiConfig;
import ji.util.jiURLUtils;
import java.text.DateFormat;
import valritor.util.jiBaseUtil;
import java.util.HashSet;
import java.io.UnsupportedEncodingException;
import ji.editmode.EditMode;
import ji.editmode.EditModes;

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

    public static final BooleanConfig FILENET_ALLOW_ANNOTATION_POSTFIX_PARAMS = new BooleanConfig("filenetAllowAnnotationPostPrefix", true);

    public static final BooleanConfig ALLOW_TEXT_FIND = new BooleanConfig("allowTextFind", true);

    public static final BooleanConfig ALLOW_WINDOWSBROWSER_F10 = new BooleanConfig("allowWindowsBrowserF10");

    public static final BooleanConfig ANNOTATION_DATETIME_DEFAULTLOCALE_ONLY = new BooleanConfig("annotationDateTimeDefaultLocaleOnly");

  /**
   * Output locale for annotation date/time text; with no default given, an empty or rejected value
   * leaves the setting unset.
   */
  public static final StringConfig ANNOTATION_DATETIME_OUTPUT_LOCALE = new StringConfig("annotationDateTimeOutputLocale",
      new ParamValidator() {
        // Returns the value to keep, or null to reject it; an empty value is rejected silently,
        // while an unparseable locale is also logged under the owner's parentId.
        public String validate(String value, Config config, jiAbstractConfig owner) {
          String result = null;
          if (!jiUtilSimple.isEmpty(value)) {
            // The false argument is passed through to getLocale, and only a null result counts as
            // invalid here.
            if (jiUtilSimple.getLocale(value, false) == null) {
              jiLogManager.logText(owner.parentId, "Invalid value specified for " + config.getName() + ": " + value);
            } else {
              result = value;
            }
          }
          return result;
        }
      });

    public static final BooleanConfig FILENET_ALLOW_LABELTEXT_EDIT = new BooleanConfig("filenetAllowLabelTextEdit");

    public static final BooleanConfig FILENET_MINIMUM_ANNOTATION_FONTSIZE = new BooleanConfig("filenetMinimumAnnotationFontSize", true);

    public static final BooleanConfig TIFF_BILEVEL_USE_PALETTE = new BooleanConfig("tiffBilevelUsePalette", true);

    public static final BooleanConfig OFFICE_FILTER_ALLOWRESOLUTIONCHANGE = new BooleanConfig("officeFilterAllowResolutionChange", true);

    public static final BooleanConfig USE_CUSTOM_PIXGRABBER_NON_24BIT = new BooleanConfig("useCustomPixGrabNon24bit", true);

    public static final BooleanConfig ALLOW_BYTE_LINES_USE_FILE = new BooleanConfig("allowByteLinesUseFile", true);

    public static final BooleanConfig ALLOW_FORCE_BYTE_FILE_CACHE = new BooleanConfig("allowForceByteFileCache", true);

    public static final BooleanConfig TIFF_G32D_REDUCED_ERRORCHECKING = new BooleanConfig("tiffg32dReducedErrorChecking");

    public static final BooleanConfig RECALCULATE_DISPLAYBOUNDS_ON_SETPAGE_SAMEPAGE = new BooleanConfig("recalculateDisplayBoundsOnSetPage");

    public static final BooleanConfig ANNOTATION_DYNAMICFONT_OLDLOCATION = new BooleanConfig("annotationDynamicFontOldLocation");

    public static final BooleanConfig GIF_DETECT_AUTOINVERT = new BooleanConfig("gifDetectAutoInvert");

    public static final BooleanConfig NEWWINDOW_NO_COMMANDQUEUE = new BooleanConfig("newWindowNoCommandQueue");

    public static final BooleanConfig SAVE_EXTENDED_CACHE_DATA_IN_FILE = new BooleanConfig("extendedCacheData", true);

    public static final BooleanConfig USE_ACCEPT_LANGUAGE_HTTP_HEADER = new BooleanConfig("useAcceptLanguageHTTPHeader");

    public static final BooleanConfig SEND_DOCUMENT_COOKIES = new BooleanConfig("sendCookiesWithCookieHeader");

    public static final BooleanConfig DEBUG_SERVERCONNECTION_DATA = new BooleanConfig("debugServerConnectionData");

    public static final BooleanConfig ANNOTATION_IMAGESTAMP_RESOURCE_LOWERCASE = new BooleanConfig("imagestampResourceLowercase");

    public static final BooleanConfig ANNOTATIONTEXT_ALWAYS_USEINPUTBOX = new BooleanConfig("annotationTextAlwaysUseInputBox");

    public static final BooleanConfig UNCOMPRESSEDTIFF_FILLORDER2 = new BooleanConfig("uncompressedtiffFillOrder2Old");

    public static final BooleanConfig TEXTANNOTATION_LINEWRAP_ONSPACES_ONLY = new BooleanConfig("textannotationLineWrapOnSpacesOnly");

    public static final BooleanConfig FILENET_OLD_ANNOTATION_TEXTSCALE_UPDATE = new BooleanConfig("filenetOldAnnotationTextScaleUpdate");

    public static final BooleanConfig PDFSEARCH_USELIBRARY_WORDSPLITTER = new BooleanConfig("pdfSearchUseLibraryWordSplitter");

    public static final BooleanConfig PDFSEARCH_GET_SINGLEBYTECHARS_ONLY = new BooleanConfig("pdfsearchSingleByteCharsOnly");

    public static final BooleanConfig DETECT_IN_USE_LIBS = new BooleanConfig("detectInProcLibs", true);

    public static final BooleanConfig DISPOSE_DIALOGS_EDT = new BooleanConfig("disposeDialogsEDT", true);

    public static final BooleanConfig LETTER_WRAP_DYNAMIC_TEXT = new BooleanConfig("letterWrapDynamicText", true);

    public static final BooleanConfig IDM_COMPAT_NOSWAP_RES_ROTATED = new BooleanConfig("filenetIDMPreventResolutionSwap");

    public static final BooleanConfig IDM_COMPAT_REMOVE_45DEGREE_ROTATION = new BooleanConfig("filenetIDMRemove45DegreeRotation", true);

    public static final BooleanConfig SIMPLE_SELECTIONPOINT_COORD_CALCULATION = new BooleanConfig("simpleSelectionPointCoordCalculation");

    public static final BooleanConfig AUTO_ENHANCEMODE_ZOOM = new BooleanConfig("autoEnhancemodeZoom", true);

    public static final BooleanConfig TEXTANNOTATION_SMALLSCALE_STRIKETHRU = new BooleanConfig("annotationStrikethruSmallScale", true);

    public static final BooleanConfig USE_JI_MIME_TYPE_LOOKUP = new BooleanConfig("useMimeTypeLookup", true);

    public static final BooleanConfig FILE_ATTACHMENT_VIEWING_ENABLED = new BooleanConfig("fileAttachmentViewingEnabled", true);

    public static final BooleanConfig FILE_ATTACHMENT_HANDLING = new BooleanConfig("fileAttachmentHandling", true);

    public static final BooleanConfig SINGLE_SCROLL_KEY_EVENT = new BooleanConfig("singleScrollKeyEvent", true);

    public static final BooleanConfig SHUTDOWNDIALOG_OKCANCELMSG_TRANSLATION = new BooleanConfig("shutdowndialogButtonMsgTranslations", true);

    public static final BooleanConfig SEPARATETHREAD_PAGECOUNT_GENERATE = new BooleanConfig("pageCountGenerateSeparateThread", true);

    public static final BooleanConfig TIFFLZW_1BIT_MAXSTRIPSIZE = new BooleanConfig("tifflzw_1bit_maxstripsize", true);

    public static final BooleanConfig PREVENT_JRE_UNLOAD_ON_SHUTDOWN = new BooleanConfig("preventJREUnloadOnShutdown", true);

    public static final BooleanConfig CONVERTTOMONO_SET_WHITECOLOR = new BooleanConfig("convertToMonoSetWhiteColor", true);

    public static final BooleanConfig SIMPLE_JPEG_FIF_DETECTION = new BooleanConfig("simpleJFIFDetection");

    public static final BooleanConfig ANNOTATION_BURN_COMBINEPAGES = new BooleanConfig("burnMultiPage");

    public static final BooleanConfig ANNOTATION_BURN_COMPRESSXML = new BooleanConfig("burnUseGZip", true);

    public static final BooleanConfig ANNOTATION_BURN_INCREMENTAL = new BooleanConfig("burnIncrementalAnnotations", true);

    public static final BooleanConfig ANNOTATIONS_BURN_EXCLUDE_BURNABLE_FROM_SAVE = new BooleanConfig("excludeBurnableAnnotsFromSave");

    public static final BooleanConfig ANNOTATIONS_BURN_EXCLUDE_BURNED_FROM_SAVE = new BooleanConfig("excludeBurnedAnnotsFromSave");

    public static final BooleanConfig OLEACC_LOCKUP_FIX = new BooleanConfig("oleAccLockupFix");

    public static final BooleanConfig ANNOTATION_ALIGNMENT_SUPPORT = new BooleanConfig("annotationAlignmentSupport");

    public static final BooleanConfig INVISIBLE_APPLET_NEW_WINDOW = new BooleanConfig("invisibleAppletNewWindow");

    public static final BooleanConfig ALLOW_CORRUPT_DIB_HEADER = new BooleanConfig("allowCorruptDIBHeaders");

    public static final BooleanConfig LOAD_PDF_DLLS_IN_NATIVE_CODE = new BooleanConfig("loadPdfDllsInNativeCode", true);

    public static final BooleanConfig ALLOW_STICKY_ANNOTATIONS_NO_RIGHT_MOUSE = new BooleanConfig("allowStickyAnnotationsNoRightButton", true);

    public static final BooleanConfig STICKY_AND_SELECTION_ANNOTATION_INTERACTION = new BooleanConfig("stickyAndSelectionAnnotationInteractions", true);

    public static final BooleanConfig OBFUSCATE_UV = new BooleanConfig("obfuscateUV", true);

    public static final BooleanConfig ALLOW_ACCENTCHARS_IN_EXTERNALFILTERS = new BooleanConfig("allowAccentedCharsInCachePath", true);

  /**
   * Has no parameter name, so it takes no value from the parameter list and stays at its built-in
   * default of true.
   */
  public static final HiddenBooleanConfig SYNCHRONIZE_FINISHPARSE = new HiddenBooleanConfig(true);

 // if enabled, the call to finishParse
                                                                                                  // is synchronized
  public static final BooleanConfig SHOW_ANNOTATION_BURN_PROMPT = new BooleanConfig("showAnnotationBurnPrompt", true);

    public static final BooleanConfig ANNOTATION_STREAMING_UNDO = new BooleanConfig("annotationStreamRestore", true);

    public static final BooleanConfig PRINT_USE_MANUAL_DOWNLOAD = new BooleanConfig("printUseManualDownload", false);

    public static final BooleanConfig PRINT_TO_PDF_FILE = new BooleanConfig("printToPdfFile", false);

    public static final BooleanConfig SHOW_PRINT_OPTIONS_DIALOG = new BooleanConfig("showPrintOptionsDialog", true);

    public static final BooleanConfig INCLUDE_STICKY_NOTES_SUMMARY = new BooleanConfig("includeStickyNotesSummary", true);

    public static final BooleanConfig ENABLE_DOCBUTTONS_FIRSTLAST = new BooleanConfig("enableFirstLastDocButtons", true);

    public static final BooleanConfig ENABLE_DOCBUTTONS = new BooleanConfig("enableDocButtons", true);

    public static final BooleanConfig CONVERT_HTTP_RESPONSE_CTRLCODES = new BooleanConfig("convertHttpResponseCodes", true);

    public static final BooleanConfig PDFJNI_LOCK_STATIC = new BooleanConfig("useStaticPDFJNILOCK", true);

    public static final BooleanConfig HTML_PARAM_HIDEANNOTBUTTONS_ONLY = new BooleanConfig("hideAnnotationButtonsInHtmlOnly");

    public static final BooleanConfig UPDATE_THUMBS_AFTER_DOC_OPENED = new BooleanConfig("updateThumbsAfterDocOpened", true);

    public static final BooleanConfig DISPLAY_PAGE_LABELS = new BooleanConfig("displayPageLabels", true);

    public static final BooleanConfig THUMBS_IMAGE_ENABLED = new BooleanConfig("thumbsImageEnabled", true);

    public static final BooleanConfig THUMBS_TEXT_ENABLED = new BooleanConfig("thumbsTextEnabled", true);

    public static final BooleanConfig DOC_THUMBS_IMAGE_ENABLED = new BooleanConfig("docThumbsImageEnabled", true);

    public static final BooleanConfig DOC_THUMBS_TEXT_ENABLED = new BooleanConfig("docThumbsTextEnabled", true);

    public static final BooleanConfig RIGHT_TO_LEFT_LANGUAGE_SUPPORT = new BooleanConfig("RTLrightAlign", true);

    public static final BooleanConfig DEFAULT_ZOOM_DOC = new BooleanConfig("defaultZoomDoc");

    public static final BooleanConfig THIRD_PARTY_FILE_CACHE = new BooleanConfig("thirdPartyFileCache", true);

    public static final BooleanConfig ANNOT_SAVE_SEPARATE_PAGES = new BooleanConfig("annotationSaveSeparatePages", true);

  /**
   * Same as SYNCHRONIZE_FINISHPARSE: unnamed, so only the default of true applies.
   */
  public static final HiddenBooleanConfig SHOW_ABOUT_HOT_KEY = new HiddenBooleanConfig(true);

    public static final BooleanConfig DELAY_REPAINT = new BooleanConfig("delayRepaint");

    public static final BooleanConfig ADD_ESCAPE_CHARS_TO_XML = new BooleanConfig("addEscapeCharactersToXML");

    public static final BooleanConfig JAVA2_PAGE_PRINT_DIALOG = new BooleanConfig("java2PrintSetupDialog", true);

    public static final BooleanConfig SYSTEM_INFO_ENABLED = new BooleanConfig("systemInfoShortcutEnabled", true);

    public static final BooleanConfig HTML_LIST_ENABLED = new BooleanConfig("htmlListShortcutEnabled", true);

    public static final BooleanConfig MAKE_SAVE_NAME_SAFE = new BooleanConfig("makeSaveNameSafe", true);

    public static final BooleanConfig USE_MAX_COLOR_MEMORY = new BooleanConfig("maxColorMemory", true);

    public static final BooleanConfig ANNOTATION_NOTE_WRAP = new BooleanConfig("annotationNoteTextWrapping");

  /**
   * The name holds two comma-separated parameter names; both map to this one setting, but how they
   * are split and which wins is up to BooleanConfig.
   */
  public static final BooleanConfig MOUSE_RIGHT_BUTTON_ON_BUTTONS = new BooleanConfig("mouseRightButtonEnabled,enableAlternativeOpOnButtons", true);

    public static final BooleanConfig TIFF_ANTI_ALIAS_THUMBS = new BooleanConfig("tiffSaveThumbsAntiAliased");

  /**
   * Read as an integer mode rather than a boolean, so it can hold more than two states even though
   * the field name reads like a flag.
   */
  public static final IntegerConfig LOAD_ANNOTATIONS_IN_THREAD = new IntegerConfig("annotationsLoadMode");

    public static final BooleanConfig TEXT_IGNORE_BLANK_LINES = new BooleanConfig("textIgnoreBlankLines");

    public static final BooleanConfig SAVE_IMAGES_TO_SERVER = new BooleanConfig("imageSaveAllToServer");

    public static final BooleanConfig ALLOW_ANNOTATION_SELECT_LEFT_MOUSE = new BooleanConfig("allowSelectAnnotation");

  /**
   * Delay before text is decoded from an image, defaulting to 500; the validator keeps only
   * strictly positive integers.
   */
  public static final IntegerConfig INT_IMAGE_DECODE_TEXT_DELAY = new IntegerConfig("imageDecodeTextDelay", 500,
      new ParamValidator() {
        // A null result rejects the value, which then presumably falls back to the 500 default;
        // for example "250" is kept, while "0", "-5", "abc" and the empty string are all rejected.
        public String validate(String value, Config config, jiAbstractConfig owner) {
          if (!jiUtilSimple.isEmpty(value)) {
            try {
              // Parsing only checks the value, and the original string is what gets returned; a
              // value too large for an int throws NumberFormatException and is rejected like any
              // other non-number.
              return (Integer.parseInt(value) <= 0) ? null : value;
            } catch (NumberFormatException e) {
              return null;
            }
          }
          return null;
        }
      });

  /**
   * Only one retry by default, so the alternative URL is tried at most twice in total unless this
   * is raised.
   */
  public static final IntegerConfig JAVASCRIPT_ALTERNATIVE_RETRIES = new IntegerConfig("alternativeurlretries", 1);

    public static final IntegerConfig MAX_TOOL_TIP_LENGTH = new IntegerConfig("tooltipsMaxLength", 256);

  /**
   * Quality used when writing JPEG-compressed TIFF output, defaulting to 80; no validator is
   * attached, so any value parsed as an integer is accepted here.
   */
  public static final IntegerConfig TIFF_JPEG_WRITE_QUALITY = new IntegerConfig("tiffSaveJpegQuality", 80);

  /**
   * Cap on the number of cached DIBs, defaulting to 10; the validator matches the one for the text
   * decode delay, so zero, negative and non-numeric values are rejected.
   */
  public static final IntegerConfig MAX_DIB_CACHED = new IntegerConfig("maxDBCache", 10, new ParamValidator() {
    public String validate(String value, Config config, jiAbstractConfig owner) {
      if (!jiUtilSimple.isEmpty(value)) {
        try {
          // Returning the string untouched keeps any leading zeros or sign, so "+12" passes the
          // check and is stored just as written.
          return (Integer.parseInt(value) <= 0) ? null : value;
        } catch (NumberFormatException e) {
          return null;
        }
      }
      return null;
    }
  });

    /**
     * Maximum amount of memory that can be used for CCITTedDIB caching during edits of a multi-page document.
     */
    public static final IntegerConfig MAX_DIB_CACHED_MEMORY = new IntegerConfig("maxDBCacheMem",0x100000, new ParamValidator() {
	   @Override
	   public String validate(String value, Config setting, jiAbstractConfig thisConfig)
	   {
           // An empty value returns null, so the 0x100000 (1048576) default applies.
           if (!jiUtilSimple.isEmpty(value)) {
	    	   try {
			   int intVal = Integer.parseInt(value);
			   // Zero and negative values are logged and discarded. Example: "0" or "-5" gives
			   // null.
			   if (intVal <= 0) {
				   jiLogManager.logText(thisConfig.parentId, "Invalid value specified for " + setting.getName());
				   return null;
			   }
		   } catch (NumberFormatException nfe) {
			   // Non-numeric text is discarded without logging, unlike non-positive numbers.
			   return null;
		   }
		   // Only positive integers survive, unchanged.
		   return value;
           }
		   return null;
	   }
	});

    /**
     * Shows the note tooltips.
     * <P>Value: true(default)|false
     */
    public static final BooleanConfig  SHOW_NOTE_TOOLTIPS = new BooleanConfig( "showNoteTooltips", true, new ParamValidator() {
	   @Override
	   public String validate(String value, Config setting, jiAbstractConfig thisConfig)
	   {
		   // The FILENET override applies only when nothing was supplied. In that case the result
		   // is "false" if FILENET is set, otherwise the empty value is passed through.
		   if (jiUtilSimple.isEmpty(value))
		   {
			   if (thisConfig.isSet(FILENET))
			   {
				   return "false";
			   }
		   }
		   else
		   {
			   return value;
		   }
		   return value;
	   }

	});

    /**
     * Enable Shift keys which enabled, which disables other keys.
     * <P>Value: true(default)|false
     */
    public static final BooleanConfig   SUPPORT_KEYS = new BooleanConfig( "SupportKeys", true );

    public static final BooleanConfig  ALLOW_OPEN_WITHOUT_ANNOTATIONS = new BooleanConfig( "allowOpenWithoutAnnotations", false, new ParamValidator() {
	   @Override
	   public String validate(String value, Config setting, jiAbstractConfig thisConfig)
	   {
		   // The filenetKey is read first so it can take priority over whatever was passed for
		   // this flag.
		   int filenetKey = thisConfig.getInt(FILENET_KEY);

		   // Only -1 leaves the supplied value alone. Every other key forces the result, whether
		   // or not a value was supplied.
		   if ( (filenetKey != -1) )
		   {
			   // The result depends only on divisibility by 3. For example, 9 gives "true" and 10
			   // gives "false". A key of 0 is divisible by 3, so it also gives "true".
			   if ((filenetKey % 3) == 0 )
			   {
				   return "true";
			   }
			   else
			   {
				   return "false";
			   }
		  }
		   return value;
	   }

	});

    /**
     * These are the names accepted on the left side of annotationSavePostParamNames pairs. They
     * are matched without regard to case.
     */
    public static final String DEFAULT_HTTPPOST_DATA_PARAMNAME	= "data";

    public static final String DEFAULT_HTTPPOST_NUMDATA_PARAMNAME	= "numdata";

    public static final String DEFAULT_HTTPPOST_SIZE_PARAMNAME	= "size";

    /**
     * Configure the parameter names sent in the HTTP POST operation when the annotated image is sent to the webserver.
     * <P>Value: semicolon separated name=value pairs, where the name is data, size or numdata
     * <P>Example: data=myfile;size=fsize;numdata=numtries
     */
    public static final StringConfig ANNOTATION_SAVE_POST_PARAM_NAMES = new StringConfig("annotationSavePostParamNames",new ParamValidator() {
	   @Override
	   public String validate(String value, Config setting, jiAbstractConfig thisConfig)
	   {
		   if (!jiUtilSimple.isEmpty(value))
		   {
			   String		token;
			   StringTokenizer	strtok;
			   int			loc;

			   // Pairs are split on ';'. Empty segments such as "data=x;;size=y" produce no token,
			   // so they are skipped.
			   strtok = new StringTokenizer(value,";");
			   while(strtok.hasMoreTokens())
			   {
				   token = strtok.nextToken();
				   // Any token containing '&' is dropped whole, even if it would otherwise be a
				   // valid pair.
				   if (token.indexOf("&") != -1)
					   continue;
				   // accept only tokens with exactly one '='
				   loc =  token.indexOf(61);
				   // The second indexOf starts just past the first '='. A token like "data=a=b" is
				   // therefore ignored, and a token with no '=' is ignored too.
				   if ((loc > -1) && (token.indexOf(61, loc+1 ) == -1))
				   {
					   String	name  = token.substring(0,loc);
					   // The value part may be empty. "data=" stores an empty name for the data
					   // parameter.
					   String paramValue = token.substring(loc+1);
					   // Names match case-insensitively, so "DATA=x" counts. Names other than
					   // data, size and numdata are silently ignored. If a name repeats, the later
					   // pair wins because each match overwrites the setting.
					   if (name.equalsIgnoreCase(DEFAULT_HTTPPOST_DATA_PARAMNAME))
					   {
						   // This writes a different setting from the one being validated. The
						   // effect happens during validation, so it occurs even though the
						   // original string is returned.
						   thisConfig.setStr(jiConfig.HTTPPOST_DATA_PARAMNAME, paramValue);
					   }
					   else if (name.equalsIgnoreCase(DEFAULT_HTTPPOST_SIZE_PARAMNAME))
					   {
						   thisConfig.setStr(jiConfig.HTTPPOST_SIZE_PARAMNAME, paramValue);
					   }
					   else if (name.equalsIgnoreCase(DEFAULT_HTTPPOST_NUMDATA_PARAMNAME))
					   {
						   thisConfig.setStr(jiConfig.HTTPPOST_NUMDATA_PARAMNAME, paramValue);
					   }
				   }
			   }
		   }
		   // The raw string is always kept as given, whether or not any pair was accepted.
		   // Example: "data=myfile;size=fsize;numdata=numtries" sets all three names and keeps
		   // that same text.
		   return value;
	   }

	});

    /**
     * Delay in milliseconds between Resize or Zoom to Rectangle fired by dragging a box on the filmstrip.
     */
    public static final IntegerConfig   RESIZE_BUTTON_DELAY = new IntegerConfig( "resizeButtonDelay", 300 );

    /**
     * Determines if DIB images &lt;= GIF image ( Indexed 256 Color ) will be compressed with unused lines.
     * 0x0 - Never compress
     * 0x1 - Compress greater than GIF image ( Indexed 256 Color ) - default
     * 0x2 - Alwyas compress
     */
    public static final IntegerConfig   DB_COMPRESS_MODE = new IntegerConfig( "dbCompressMode", 1 );

    /**
     * The pixel offset value of successive dialogs that are opened on top of each other. This value is only used if dialogRecycleOffset is 0.
     * <P> Value: Integer value</p>
     */
    public static final IntegerConfig   DIALOG_OFFSET = new IntegerConfig( "dialogOffset", 24 );

    /**
     * The name string holds two comma-separated spellings of the parameter. Both are given in a
     * single constructor argument.
     */
    public static final IntegerConfig   DIALOG_RECYCLE_OFFSET = new IntegerConfig( "dialogRecycleOffset,dialogRecycleOffets", 5);

    /**
     * Shows image information below the image if enabled.
     * <P>Value: true(default)|false
     */
    public static final HiddenBooleanConfig SHOW_INFO = new HiddenBooleanConfig(true);

    /**
     * Shows the current pages bit depth on the status line.
     * <P>Value: true(default)|false
     */
    public static final HiddenBooleanConfig SHOW_DEPTH = new HiddenBooleanConfig(true);

    /**
     * Shows the current pages resolution ( HDPI and VDPI ) on the status line.
     * <P>Value: true(default)|false
     */
    public static final HiddenBooleanConfig   SHOW_RESOLUTION = new HiddenBooleanConfig(true);

    /**
     * Hidden settings take no parameter name here, only an optional default.
     */
    public static final HiddenBooleanConfig THIRD_PARTY_FILE_CACHING_ENABLED = new HiddenBooleanConfig();

    /**
     * Enable this to see the new color control. Used for testing.
     * <P>Value: true(default)|false
     */
    public static final HiddenBooleanConfig NEW_COLOR = new HiddenBooleanConfig(true);

    public static final HiddenBooleanConfig ANNOTATION_SAVE_RETRY = new HiddenBooleanConfig();

    public static final HiddenBooleanConfig TEST_XML = new HiddenBooleanConfig();

    public static final HiddenBooleanConfig ALLOW_NATIVE_PDF_ANNOTATION_RENDERING = new HiddenBooleanConfig(true);

    public static final HiddenBooleanConfig FILTER_STUB = new HiddenBooleanConfig();

    /**
     * If true it allows/ forces the viewer option to save to PDF... window will be displayed for the user to choose a filename.
    */
    public static final HiddenBooleanConfig USE_PDF_REPOSITORY = new HiddenBooleanConfig(true);

    // default to true

    public static final HiddenBooleanConfig	ANNOTATION_BURN_MULTIPLE_PDFS_TO_SINGLE_FILE = new HiddenBooleanConfig();

    public static final HiddenBooleanConfig	CLEAR_ON_PAGECHANGE = new HiddenBooleanConfig();

    /**
    This forces the viewer's server LOGIN to only be called once / instant of ImageViewer
    */
    public static final HiddenBooleanConfig	SERVER_REPOSITORY_LOGIN_ENABLED = new HiddenBooleanConfig();

    /**
     * Flag used for process that want to DON'T allowed sending email using RTF text.
     * <P>Value: false(default)|true
     */
    public static final HiddenBooleanConfig	EMAIL_RTF_NOT_SUPPORTED = new HiddenBooleanConfig();

    /**
     * The hidden default is 5.
     */
    public static final HiddenIntConfig TIFF_COLOR_FORMAT = new HiddenIntConfig(5);

    /**
     * status delay for Netcache
     */
    public static final HiddenIntConfig NETCACHE_STATUS_DELAY = new HiddenIntConfig(200);

    public static final HiddenStringConfig LIC_PATH = new HiddenStringConfig();

    public static final HiddenStringConfig HTTPPOST_DATA_PARAMNAME = new HiddenStringConfig();

    public static final HiddenStringConfig HTTPPOST_SIZE_PARAMNAME = new HiddenStringConfig();

    public static final HiddenStringConfig HTTPPOST_NUMDATA_PARAMNAME = new HiddenStringConfig();

    /**
     * Allows/Disables the menu to save the file to the server WITHOUT any annotations burned in
     * <P>Value: true|false(default)
    */
    public static final BooleanConfig  SAVE_DOC_WITHOUT_ANNOTATIONS = new BooleanConfig("saveDocumentWithoutAnnotations");

    /**
     * Shows the Focus Border around each image
     * <P>true:</b> The border will be shown.
     * <P>false:</b> The border will not be shown.
     * <P>Value: true(default)|false
     */
    public static final BooleanConfig SHOW_FOCUS_BORDER = new BooleanConfig("focusBorder", true);

    /**
     * Only the parameter name is given for cropOptions.
     */
    public static final BooleanConfig	CROP_OPTIONS = new BooleanConfig( "cropOptions" );

    /**
     * Default filename to use when saving to the security server.  Not usually required.
     */
    public static final StringConfig DEFAULT_SAVE_FILE_NAME = new StringConfig("defaultSaveFilename");

    /**
     * Saves the entire document by default and not the currently visible pages
     * <P>Value: false(default)|true
     */
    public static final BooleanConfig  DEFAULT_SAVE_PAGE = new BooleanConfig( "defaultSavePage" );

    /**
     * Allow printing of images at their original size and their computed image DPI
     * The default value for this is true.
    */
    public static final BooleanConfig PRINT_ORIGINAL_SIZE_ALLOWED = new BooleanConfig("printOriginalSizeAllowed",true);

    /**
     * Allow printing of only selected images in a document on the printer.
     * The default value for this is true.
    */
    public static final BooleanConfig PRINT_SELECTED_ALLOWED = new BooleanConfig("printSelectedAllowed",true);

    /**
     * Allow printing of only the visible images in a document on the printer.
     * The default value for this is true.
    */
    public static final BooleanConfig PRINT_VISIBLE_ALLOWED = new BooleanConfig("printVisibleAllowed",true);

    /**
     * Allow printing of entire document to the printer.
     * The default value for this is true.
    */
    public static final BooleanConfig PRINT_DOCUMENT_ALLOWED = new BooleanConfig("printDocumentAllowed",true);

    /**
     * Burns-in any annotations currently displayed
     * <P>Value: true|false(default)
     */
    public static final BooleanConfig  ANNOTATIONS_STICKY = new BooleanConfig("annotationsSticky");

    /**
     * Prints any annotations currently burned into the image.  If attribute is disabled, annotations are removed from the printed image.
     * <P>Value: true(default)|false
     */
    public static final BooleanConfig PRINT_ANNOTATIONS = new BooleanConfig("printAnnotations",true);

    /**
     * Allow printing of headers on the print outs.  Text is configured with the printHeader config option.
     */
    public static final BooleanConfig ALLOW_PRINT_HEADER = new BooleanConfig("allowPrintHeader",true);

    /**
     * Text or message to display if the image is tool large and or too big of a file to print.
     */
    public static final StringConfig IMAGE_TOO_LARGE_PRINT_HEADER = new StringConfig("imageTooLargePrintHeader");

    /**
     * The header string printed with the image.
     * The following character sequences in this string will be replaced with the following values.
     *
     * $page will be replaced with the displayed image's page number.
     * $of will be replaced with the number of pages.
     */
    public static final StringConfig PRINT_HEADER = new StringConfig("printHeader","($page # $of ##)");

    /**
     * Display Url for demo page
     * The server needs to add the needed parameters required by all source including User information, User Token .
     */
    public static final StringConfig DEMO_DISPLAY_URL = new StringConfig("demoDisplayURL",new ParamValidator() {
   @Override
   public String validate(String value,
                Config setting,
                jiAbstractConfig thisConfig)
   {

      // The value is checked against the config's codebase, and whatever checkHttpURL returns
      // becomes the stored value.
      return jiURLUtils.checkHttpURL( thisConfig.getCodebase(), value );
    }
   });

    /**
     * URL of the HTML page which contains the signature selector applet.
     */
    public static final StringConfig SIGNATURE_SELECTOR_URL = new StringConfig("signatureSelectorURL",new ParamValidator() {
   @Override
   public String validate(String value,Config setting,
                jiAbstractConfig thisConfig)
   {

      // This uses the same codebase-relative check as demoDisplayURL.
      return jiURLUtils.checkHttpURL( thisConfig.getCodebase(), value );
    }
   });

    /**
     * In the case where the popup signature applet page is loaded in the same application window,
     * this is the name of the window that the popup HTML page should be targetted to.
     */
    public static final StringConfig SIGNATURE_SELECTOR_WINDOW_NAME = new StringConfig("signatureSelectorWindowName");

    /**
     * If this is true, bring up the signature applet window for selecting the signature, otherwise show the file dialog
     * <P>Value: true|false(default)
     */
    public static final BooleanConfig SIGNATURE_SELECTOR = new BooleanConfig("signatureSelector");

    /**
     * Default -1 for fnStickyNoteView.
     */
    public static final IntegerConfig   FN_STICKY_NOTE_VIEW = new IntegerConfig( "fnStickyNoteView",  -1 );

    public static final StringConfig SECURITY_DIALOG_CLASS = new StringConfig("securityDialogClass");

    public static final StringConfig ANNOTATION_SECURITY_DIALOG_DATA_STRING = new StringConfig("annotationSecurityDialogDataString");

    /**
     * Specifies the URL for the security information applet.
     */
    public static final StringConfig FN_SEC_URL = new StringConfig("fnSecURL",new ParamValidator() {
   @Override
   public String validate(String value,Config setting,
                jiAbstractConfig thisConfig)
   {

      // This uses the same codebase-relative check as demoDisplayURL.
      return jiURLUtils.checkHttpURL( thisConfig.getCodebase(), value );
    }
   });

    /**
     * The parameter name is "filenetUG". It goes through the same codebase-relative URL check.
     */
    public static final StringConfig FILENETUG_SECURITY_URL = new StringConfig("filenetUG", new ParamValidator() {
   @Override
   public String validate(String value,Config setting,
                jiAbstractConfig thisConfig)
   {

      return jiURLUtils.checkHttpURL( thisConfig.getCodebase(), value );
    }
   });

    /**
     * Extension used when saving.
    */
    public static final StringConfig SAVE_EXTENSION		= new StringConfig("saveExtension");

    /***** Annotation Configs ******/


    /**
     * Specifies whether we can break the locks on annotate (currently only in Filenet and MCA)
     * When set to true, these will allow breaking locks when saving.
     * This only works for Filenet.
     * <P>Value: true(default)|false
     */
    public static final  BooleanConfig  ANNOTATION_SAVE_ALWAYS = new BooleanConfig("annotationSaveAlways", true);

    /**
     * Specifies the behavior of annotations on saving with security in place
     * 1 (default) - allows saving with security in place, breaking the locks on given annotation only
     * 2 - allows saving with security in place, breaks the locks on all annotations
     * <P>Value: 1(default)|2
     */
    public static final  IntegerConfig  ANNOTATION_SECURITY_MODEL = new IntegerConfig("annotationSecurityModel", 1, new ParamValidator() {
     @Override
     public String validate(String value, Config setting, jiAbstractConfig thisConfig)
     {
  	 // Any value other than exactly "1" or "2" becomes "1". The comparison is exact, so " 2" or
  	 // "02" also becomes "1". Empty values pass through untouched.
  	 if (!jiUtilSimple.isEmpty(value) && (value != null) && (!value.equals("1") && (!value.equals("2"))))
  	 {
  	     value = String.valueOf(1);
  	 }
  	 return value;
     }
    });

    /**
     * Controls the display of the empty annotation dialog message box.
     * <P>Value: true|false(default)
     */
    public static final BooleanConfig ANNOTATION_SUPPRESS_EMPTY_MESSAGE = new BooleanConfig( "annotationSuppressEmptyMessages" );

    /**
     * Only the parameter name is given for externalMagnifier.
     */
    public static final BooleanConfig EXTERNAL_MAGNIFIER = new BooleanConfig( "externalMagnifier" );

    /**
     * Both prefetch counts default to 0.
     */
    public static final IntegerConfig PREFETCH_THUMBS = new IntegerConfig( "prefetchThumbs", 0);

    public static final IntegerConfig PREFETCH_PAGES = new IntegerConfig( "prefetchPages", 0);

    /**
     * Default 1000 for prefetchSettleTime.
     */
    public static final IntegerConfig PREFETCH_SETTLE_TIME = new IntegerConfig( "prefetchSettleTime", 1000);

    /**
     * Specifies the behavior of the double click on the Hyperlink Text annotation.
     * <P>Value: true|false(default)
     */
    public static final BooleanConfig ANNOTATION_DOUBLE_CLICK = new BooleanConfig("annotationDblClick");

    /**
     * Specifies the targets for External execution of the Hyperlink Text annotation.
    */
    public static final StringArrayConfig ANNOTATION_TARGET = new StringArrayConfig("annotationTarget");

    /**
     * Specifies a hyperlink web url for the Hyperlink Text annotation.
    */
    public static final StringConfig ANNOTATION_HYPERLINK_WEB = new StringConfig("annotationHyperlinkWeb");

    /**
     * Default 250 for retrievalTextDelay.
     */
    public static final IntegerConfig RETRIEVAL_TEXT_DELAY =  new IntegerConfig("retrievalTextDelay",250);

    public static final StringConfig RETRIEVAL_TEXT =  new StringConfig("retrievalText");

    /**
     * Only the parameter name is given for fastAlias.
     */
    public static final BooleanConfig FAST_ALIAS =  new BooleanConfig("fastAlias");

    /**
     * 0xffffe1 is RGB (255, 255, 225).
     */
    public static final ColorConfig TOOL_TIPS_BACKGROUND = new ColorConfig("toolTipsBackground",new Color(0xffffe1));

    /**
     * 0x000000 is black.
     */
    public static final ColorConfig TOOL_TIPS_FOREGROUND = new ColorConfig("toolTipsForeground",new Color(0x000000));

    public static final BooleanConfig TOOL_TIPS = new BooleanConfig("toolTips",true);

    /**
     * Only the parameter name is given for emptyOnClose.
     */
    public static final BooleanConfig EMPTY_ON_CLOSE =  new BooleanConfig("emptyOnClose");

    public static final StringConfig SERVICE_ANNOTATION_ERROR = new StringConfig("serviceAnnotationError");

    public static final StringConfig SERVICE_OPEN_ERROR = new StringConfig("serviceOpenError");

    public static final StringConfig SERVICE_NOT_FOUND = new StringConfig("serviceNotFound");

    /**
     * Annotate the opened file in the upper right label.
     * <P>Value: true(default)|false
     */
    public static final BooleanConfig ANNOTATE_FILE = new BooleanConfig("annotateFile", true);

    /**
     * Sets the maximum amount of memory assigned to the RGB cache.
     * <P>Value: amount in bytes
     */
    public static final LongConfig CACHE_RGB_LIMIT = new LongConfig("rgbCache", 20L * 1048576L);

    /**
     * Sets the maximum amount of memory to use for color images.
     * <P>Value: amount in bytes
     */
    public static final LongConfig MAX_COLOR_MEMORY_LIMIT = new LongConfig( "maxColorMemoryLimit", 0L);

    /**
     * This is a plain number with a default of 10000. No unit is stated here.
     */
    public static final LongConfig MEMORY_TRIGGER = new LongConfig( "memoryTrigger", 10000L);

    /**
     * Scales the pixel size for text annotations.
     * <P>Value: Double value</p>
     * <P>Example: annotationTextScale=0.5 results in font sizes being reduced by 1/2.</P>
     */
    public static final DoubleConfig ANNOTATION_TEXT_SCALE = new DoubleConfig( "annotationTextScale", 1.0D );

    /**
    * The color of the transparent redaction display, by default (245, 245, 245)
    */
	public static final ColorConfig TRANSPARENT_REDACTION_COLOR = new ColorConfig( "transparentRedactionColor", new Color(0xf5f5f5) );

    /**
    * The number of characters allowed in a text annotation
    */
	public static final IntegerConfig ANNOTATION_TEXT_LIMIT = new IntegerConfig( "annotationTextLimit",  -1);

	/**
	 * This uses the same codebase-relative URL check as the other URL settings.
	 */
	public static final StringConfig	OVERLAY_ADJUSTMENT_SAVE_URL	= new StringConfig("overlayAdjustmentSaveURL",new ParamValidator() {
   @Override
   public String validate(String value,Config setting,
                jiAbstractConfig thisConfig)
   {

      return jiURLUtils.checkHttpURL( thisConfig.getCodebase(), value );
    }
   });

    /**
     * Default "<N>" is the marker text used for printHeaderLF.
     */
    public static final StringConfig PRINT_HEADER_LF = new StringConfig("printHeaderLF","<N>");

    /** Sets the pixel limit for JPEG 2000 images
      * <P>Value: a non-zero integer; 0 is rejected
      */
    public static final IntegerConfig JPEG_2000_PIXEL_LIMIT = new IntegerConfig("jpeg2000PixelLimit", 3000000, new ParamValidator() {
	   @Override
	   public String validate(String value, Config setting, jiAbstractConfig thisConfig)
	   {
         // An empty value passes through unchanged.
         if (!jiUtilSimple.isEmpty(value))
         {
               try
               {
                  // Only 0 is rejected. Negative numbers pass the check. Example: "0" gives null,
                  // "-1" gives "-1".
                  if(Integer.parseInt(value) != 0)
                     return value;
                  else
                     return null;
               }
               catch (NumberFormatException nfe)
               {
                  // non-numeric values are passed on unchanged
              }
            }
            // Reached for empty values and for non-numeric text.
            return value;
	    }
	});

    /*****
     * Measurement unit configuration
     ***/
     
       /**
       * Specifies the number of decimal places for any units of measurement on a document.
    	* <P>Value: integer (default 3)
    	*/
    public static final IntegerConfig UNIT_DECIMAL_PLACES	= new IntegerConfig("unitDecimalPlaces", 3, null);

    /**
     * Scale factor for ruler.
     * <P>Value: 1.0 (default)
    */
    public static final DoubleConfig RULER_SCALE = new DoubleConfig("rulerScale", 1.0);

    /**
     * Width of line used for line drawings
     * <P>Value: integer value (default is 8)
     */
    public static final IntegerConfig   DEFAULT_LINE_WIDTH = new IntegerConfig("defaultLineWidth", 8, null);

    /**
     * Sets the print margin.
     * <P>Value: double value</p>
     * <P>Example: printMargin= 0.25 results in 1/4 inch margins in respective orientation</P>
     */
    public static final DoubleConfig PRINT_MARGIN = new DoubleConfig( "printMargin", 0.25D);

    /**
     * No kill Annotation save
     * <P>Value: true(default)|false
     */
    public static final BooleanConfig  ANNOTATION_AUTO_SAVE_J2_SHUTDOWN = new BooleanConfig("annotationAutoSaveJ2Shutdown", true);

    /**
     * These marker strings default to "page=" and "id=".
     */
    public static final StringConfig PAGE_ID_MARKER = new StringConfig("PageIdMarker", "page=");

    public static final StringConfig DOC_ID_MARKER = new StringConfig("DocIdMarker", "id=");

    public static final StringArrayConfig CLEAR_ANNOTATION_TEXT_LIST = new StringArrayConfig("annotationClearTextList");

    /**
     * Default "<empty>" is the delimiter text used for annotationEmptyDelimiter.
     */
    public static final StringConfig ANNOTATION_EMPTY_DELIMITER =  new StringConfig("annotationEmptyDelimiter","<empty>");

    /**
     * Tells the toolbar to wait n milliseconds before expanding to show the panner and filmstrip automatically on a mouse enter event.
     * <P>Value: milliseconds (default 300)
     */
    public static final IntegerConfig TOOLBAR_EXPAND_DELAY = new IntegerConfig("toolbarExpandDelay", 300, null);

    /**
     * Tells the toolbar to wait n milliseconds before collapsing to hide the panner and filmstrip
     * automatically on a mouse exit event.
     * <P>Value: milliseconds (default 1000)
     */
    public static final IntegerConfig TOOLBAR_COLLAPSE_DELAY = new IntegerConfig("toolbarCollapseDelay", 1000, null);

    /**
     * If true, the toolbar can expand on hovering over the edges of the screen as configured in toolbarExpand.
     * If false, the toolbar can expand only via the arrow button on the toolbar itself.
     * <P>Value: <code>true</code>|false (default true)
     */
    public static final BooleanConfig TOOLBAR_EXPAND_ALLOWED = new BooleanConfig("toolbarExpandAllowed", true);

	// Viewer
	public static class ExcelViewMode extends ClosedStringListConfig {
		/**
		 * Index of "pref" in the options list.
		 */
		public static final int PREF = 0;
		public static final int SHEET = 1;
		public static final int PAGE = 2;

		public ExcelViewMode() {
			// The indices of this array must match PREF, SHEET and PAGE. PREF (index 0, "pref") is
			// the default.
			super("excelViewMode", new String[]{"pref", "sheet", "page"}, PREF);
		}
	}

	//----------------------------------
	// Annotation 
	//----------------------------------
	public static final ColorConfig HIGHLIGHT_COLOR = new ColorConfig("highlightColor", Color.yellow,
		new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				// Any value starting with "non", in any case, becomes "none". For example "None"
				// and "nonexistent" both become "none". Other values pass through unchanged for
				// ColorConfig to parse.
				if (!jiUtilSimple.isEmpty(s)
					&& jiBaseUtil.toLowerCase(s).startsWith("non")) return "none";
				return s;
			}
		});

    public static final ColorConfig ANNOTATION_REDACT_COLOR = new ColorConfig("annotationRedactColor", Color.black);

    public static final ColorConfig ANNOTATION_HIGHLIGHT_COLOR = new ColorConfig("annotationHighlightColor", Color.yellow);

    public static final ColorConfig ANNOTATION_TEXT_FILL_COLOR = new ColorConfig("annotationTextFillColor", new Color(255, 255, 153));

    public static final ColorConfig ANNOTATION_TEXT_COLOR = new ColorConfig("annotationTextColor", Color.red);

    public static final ColorConfig ANNOTATION_LINE_COLOR = new ColorConfig("annotationLineColor", Color.red);

    public static final ColorConfig ANNOTATION_NOTE_COLOR = new ColorConfig("annotationNoteColor", new Color(255, 255, 153));

    public static final IntegerConfig ANNOTATION_DATE_STYLE = new IntegerConfig("annotationDateStyle", DateFormat.LONG,
		new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				if (!jiUtilSimple.isEmpty(s)) {
					String param = s.trim();
					// Accepts the names short, medium and long in any case, or the digits 3, 2 and
					// 1. Each maps to the matching DateFormat constant, so "3" stores
					// DateFormat.SHORT's own value, not 3. The name check lowercases the value and
					// the digit check compares it trimmed.
					if (jiBaseUtil.toLowerCase(param).equals("short") || param.equals("3"))
						return String.valueOf(DateFormat.SHORT);
					if (jiBaseUtil.toLowerCase(param).equals("medium") || param.equals("2"))
						return String.valueOf(DateFormat.MEDIUM);
					if (jiBaseUtil.toLowerCase(param).equals("long") || param.equals("1"))
						return String.valueOf(DateFormat.LONG);
					// Unrecognized non-empty input still yields DateFormat.LONG after logging, so
					// a typo never leaves the setting unset. Only empty input returns null.
					valritor.logging.jiLogManager.logText(parent.parentId, "Value passed to " + cfg.getName() + " is invalid. Defaulting to 'long'.");
					return String.valueOf(DateFormat.LONG);
				}
				return null;
			}
		});

	/**
	 * The default is 65536 bytes (64 KiB), with no validator, so any integer is accepted.
	 */
	public static final IntegerConfig ANNOTATION_POST_CHUNK_SIZE = new IntegerConfig("annotationPostChunkSize", 65536, null);

	/**
	 * The default of -1 differs from any positive limit and most likely means no limit; the shown
	 * code does not define that.
	 */
	public static final IntegerConfig ANNOTATION_FREE_HAND_LIMIT = new IntegerConfig("annotationFreeHandLimit", -1, null);

	//----------------------------------
	// Save Text
	//----------------------------------
	public static final StringConfig DELIMITER = new StringConfig("delimiter", "<P>");

	//----------------------------------
	// Cropping, Zooming and Rotation
	//----------------------------------
	public static final BooleanConfig FAST_JPEG = new BooleanConfig("fastJPEG", true);

	/**
	 * 0 is the default for both the X and Y DPI, and no validator restricts them.
	 */
	public static final IntegerConfig IMAGE_DPI_X = new IntegerConfig("imageDPIX", 0, null);

    public static final IntegerConfig IMAGE_DPI_Y = new IntegerConfig("imageDPIY", 0, null);

    public static final BooleanConfig PROGRESS_THREAD = new BooleanConfig("progressThread", true);

    public static final BooleanConfig PROGRESS_MESSAGE = new BooleanConfig("progressMessage", true);

    public static final BooleanConfig ANNOTATION_NOTE_RECTANGULAR = new BooleanConfig("annotationNoteRectangular");

    public static final BooleanConfig ALLOW_RESOLUTION_TAGS = new BooleanConfig("allowResolutionTags", true);

    public static final BooleanConfig MAGNIFIER_FOLLOW_MOUSE = new BooleanConfig("magnifierFollowMouse", true);

    public static final BooleanConfig MAGNIFIER_PERSISTENT = new BooleanConfig("magnifierPersistent");

    public static final BooleanConfig ANNOTATION_LIMITED_COLORS = new BooleanConfig("annotationLimitedColors");

    public static final BooleanConfig ANNOTATION_USE_ENCODING = new BooleanConfig("annotationUseEncoding", true);

    public static final BooleanConfig SYNCHRONIZE_THUMBS = new BooleanConfig("synchronizeThumbs");

    public static final BooleanConfig CLIP_OPTIONS = new BooleanConfig("clipOptions", true);

    public static final BooleanConfig ANNOTATION_CLEAR_TEXT_ON_SELECTION = new BooleanConfig("annotationClearTextOnSelection");

    public static final BooleanConfig ANNOTATION_AUTO_PROMPT = new BooleanConfig("annotationAutoPrompt", true);

    public static final BooleanConfig ANNOTATION_AUTO_SAVE = new BooleanConfig("annotationAutoSave");

    public static final IntegerConfig ANNOTATION_TAB_LENGTH = new IntegerConfig("annotationTabLength",
		3, new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				if (!jiUtilSimple.isEmpty(s)) {
					boolean isValid = false;
					try {
						// Negative numbers and non-numeric text are both rejected the same way:
						// they are logged and null is returned. "0" is accepted, and the original
						// string is kept, not a reparsed form.
						isValid = Integer.parseInt(s) >= 0;
					} catch (NumberFormatException e) {
						// do nothing
					}
					if (!isValid) {
						valritor.logging.jiLogManager.logText(parent.parentId, "Value passed to " + cfg.getName() + " is invalid.");
						return null;
					}
					return s;
				}
				return null;
			}
		});

    public static final BooleanConfig OBFUSCATE = new BooleanConfig("obfuscate");

	//----------------------------------
	// Printing
	//----------------------------------
	public static final BooleanConfig PRINT_COMPLETE = new BooleanConfig("printComplete");

	//----------------------------------
	// URL
	//----------------------------------
	public static final IntegerConfig URL_RETRIES = new IntegerConfig("urlRetries", 3, null);

	/**
	 * Milliseconds: 60000 ms = 60 s.
	 */
	public static final IntegerConfig URL_TIMEOUT = new IntegerConfig("urlTimeout", 60000, null);

 // 1 minute

	//----------------------------------
	// Image Enhancements
	//----------------------------------
	public static final IntegerConfig AUTO_ENHANCE_BLACK = new IntegerConfig("autoEnhanceBlack", 16, null);

	//----------------------------------
	// TIFF Posting Support
	//----------------------------------
	public static final BooleanConfig SAVE_ANT_AND_WANG = new BooleanConfig("saveAntAndWang");

	//----------------------------------
	// Annotation Write and Read Modes
	//----------------------------------
	public static final IntegerConfig LOCAL_ANNOTATION_WRITE_MODE = new IntegerConfig("localAnnotationWriteMode",
		0, new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				int result = ji.util.jiUtilSimple.getAnnotationMode(s);
				// Modes 0, 1 and 8 are always accepted. Any other mode is accepted only when
				// saveAntAndWang is set for this parent; otherwise the value is logged and
				// rejected by returning null.
				if (result != 0
					&& result != 1
					&& !isSet(parent.parentId, SAVE_ANT_AND_WANG)
					&& result != 8) {
					valritor.logging.jiLogManager.logText(parent.parentId, "The local annotation write mode can no longer be set to ANT and WANG mode. Please contact Veltrix if this functionality is required.");
					return null;
				}
				return Integer.toString(result);
			}
		});

    public static final IntegerConfig WEB_ANNOTATION_WRITE_MODE = new IntegerConfig("webAnnotationWriteMode",
		0, new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				int result = ji.util.jiUtilSimple.getAnnotationMode(s);
				// Same rule as the local write mode: only 0, 1 and 8 pass unless saveAntAndWang is
				// set. Keep the two validators in step so web and local writes accept the same
				// modes.
				if (result != 0
					&& result != 1
					&& !isSet(parent.parentId, SAVE_ANT_AND_WANG)
					&& result != 8) {
					valritor.logging.jiLogManager.logText(parent.parentId, "The web annotation write mode can no longer be set to ANT and WANG mode. Please contact Veltrix if this functionality is required.");
					return null;
				}
				return Integer.toString(result);
			}
		});

    public static final IntegerConfig LOCAL_ANNOTATION_READ_MODE = new IntegerConfig("localAnnotationReadMode", 0,
		new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				// Read modes are not restricted. Whatever getAnnotationMode returns is stored,
				// including modes the write validators reject.
				return Integer.toString(ji.util.jiUtilSimple.getAnnotationMode(s));
			}
		});

    public static final IntegerConfig WEB_ANNOTATION_READ_MODE = new IntegerConfig("webAnnotationReadMode", 0,
		new ParamValidator() {
			@Override
			public String validate(String s, Config cfg, jiAbstractConfig parent) {
				return Integer.toString(ji.util.jiUtilSimple.getAnnotationMode(s));
			}
		});

    public static final BooleanConfig XML_DEBUG = new BooleanConfig("xmlDebug");

	//----------------------------------
	// Print Dialog
	//----------------------------------
	public static final BooleanConfig PRINT_DIALOG = new BooleanConfig("printDialog", true);

	//----------------------------------
	// Buttons on Main Toolbar
	//----------------------------------
	public static final BooleanConfig ACTIVE_BUTTONS = new BooleanConfig("activeButtons", true);

	//----------------------------------
	// Gradient Colors Allowed
	//----------------------------------
	public static final BooleanConfig GRADIENT_COLORS = new BooleanConfig("gradientColors", true);

	//----------------------------------
	// Mouse Position Support
	//----------------------------------
	public static final BooleanConfig SHOW_MOUSE_POSITION = new BooleanConfig("showMousePosition");

	//----------------------------------
	// AntiAliasing
	//----------------------------------
	public static final BooleanConfig ANTI_ALIAS_COLOR = new BooleanConfig("enhanceColor", true);

	//----------------------------------
	// Split Screen
	//----------------------------------
	public static final BooleanConfig SPLIT_BAR = new BooleanConfig("splitBarAllowed", true);

	/**
	 * The field name and the parameter key differ: the key is "renderSupport".
	 */
	public static final BooleanConfig RAM_RENDERING = new BooleanConfig("renderSupport");

	//----------------------------------
	// ACM Downloads
	//----------------------------------
	public static final IntegerConfig ACM_DOWNLOAD_PROMPT_TRIGGER = new IntegerConfig("ACMDownloadPromptTrigger", 15);

	//----------------------------------
	// MS Excel Viewing
	//----------------------------------
	public static final ExcelViewMode EXCEL_VIEW_MODE = new ExcelViewMode();

    public static final String PDFRE_NO_SCALING = "noscaling";

    public static final String PDFRE_FIT_TO_WIDTH = "fittowidth";

    public static final String PDFRE_FIT_TO_HEIGHT = "fittoheight";

    public static final String PDFRE_FIT_TO_PAGE = "fittopage";

    public static final StringConfig PDFRE_VIEW_MODE = new StringConfig("pdfreViewMode", PDFRE_NO_SCALING, new ParamValidator() {
		@Override
		public String validate(String s, Config cfg, jiAbstractConfig parent) {
			// Any empty or unrecognized value falls back to no scaling, so this validator never
			// returns null. Recognized values come back lowercased, for example "FitToPage"
			// becomes "fittopage".
			String result = PDFRE_NO_SCALING;
			if (!jiUtilSimple.isEmpty(s)) {
				String str = jiBaseUtil.toLowerCase(s);
				// The accepted values are exactly the four PDFRE_ constants. A new scaling mode
				// has to be added both here and as a constant.
				if (str.equals(PDFRE_FIT_TO_PAGE) || str.equals(PDFRE_FIT_TO_WIDTH) ||
					str.equals(PDFRE_FIT_TO_HEIGHT) || str.equals(PDFRE_NO_SCALING))
					result = str;
			}
			return result;
		}
	});

    public static final DoubleConfig EXCEL_MAX_SHEET_VIEW_HEIGHT = new DoubleConfig("excelMaxSheetViewHeight", 50.0);

    public static final DoubleConfig EXCEL_MAX_SHEET_VIEW_WIDTH = new DoubleConfig("excelMaxSheetViewWidth", 50.0);

	//----------------------------------
	// Low memory mode
	//----------------------------------
	public static final BooleanConfig LOW_MEM_SUPPORT = new BooleanConfig("lowMemSupport", false);

	//----------------------------------
	// Force file caching on all rendered results
	//----------------------------------
	public static final BooleanConfig FORCE_RENDER_FILE_CACHING = new BooleanConfig("forceRenderFileCaching", false);

	//----------------------------------
	// Prefer the new graphics code that writes out a band of data at a time
	//----------------------------------
	public static final BooleanConfig BANDED_GRAPHICS_DRAW = new BooleanConfig("bandedGraphicsDraw", false);

	//----------------------------------
	// Dates in email viewed in localized form
	//----------------------------------
	public static final BooleanConfig EMAIL_LOCALIZE_DATES = new BooleanConfig("localizeEmailDates", true);

	//----------------------------------
	// Fix empty text annotation save issue
	//----------------------------------
	public static final BooleanConfig EMPTYTEXT_ANNOTATION_FIX = new BooleanConfig("annotationEmptyTextFix", true);

	/**
	 * Should the ANNOTATION_DEFAULT checks that ensure consistency for the types of parameters be tightened
	 */
	public static final BooleanConfig ANNOTATIONDEFAULTS_TIGHTER_TYPECHECK = new BooleanConfig("annotationDefaultsTighterTypeCheck", true);

	//----------------------------------
	// HTTP redirect override
	//----------------------------------
	public static final BooleanConfig OVERRIDE_JRE_REDIRECT = new BooleanConfig("processHttpRedirects", false);

	/**
	 * Allow secure redirects of the http jre redirect overide switch is on
	 */
	public static final BooleanConfig HTTP_REDIRECT_ALLOW_SECURE = new BooleanConfig("httpRedirectAllowSSL", false);

	/**
	 * Limits how many redirects are followed when processHttpRedirects is enabled. The default is
	 * 5.
	 */
	public static final IntegerConfig HTTP_REDIRECT_COUNT_LIMIT = new IntegerConfig("httpRedirectCountLimit", 5);

	/**
	 * Allows the saving of color pixels to tiff formats when annotations are saved
	 */
	public static final BooleanConfig ALLOW_COLOR_SAVING_IN_TIFF = new BooleanConfig("tiffSaveColor");

	/**
	 * Allows image files to be saved in multiple formats when annotations are saved
	 */
	public static final BooleanConfig SUPPORT_MULTIPLE_SAVE_FORMATS = new BooleanConfig("multipleSaveFormats");

	/**
	 * Whether all formats other than tiff get converted to tiff when annotations are saved
	 */
	public static final BooleanConfig ALLOW_CONVERT_ALL_FORMATS_TO_TIFF = new BooleanConfig("convertToTIFFOnSave", true);

	/**
	 * Pdf renderer to burn annotations into pdfs
	 */
	public static final BooleanConfig ANNOTATION_BURN_PDF_TO_PDF = new BooleanConfig("burnPDFToPDF");

    public static final BooleanConfig ANNOTATION_BURN_DOCX_TO_PDF = new BooleanConfig("burnDOCXToPDF");

    public static final BooleanConfig ANNOTATION_BURN_PPTX_TO_PDF = new BooleanConfig("burnPPTXToPDF");

	/**
	 * Wait for a RenderComplete signal on jiDocument (rather than a RENDER_REQ_SUCCESS) before progress dialog dispose
	 */
	public static final BooleanConfig WAIT_FOR_SIGNAL_FIRST_RENDER = new BooleanConfig("waitForSignalRender");

	/**
	 * The name holds two comma-separated keys, which seem to be alternative parameter names for
	 * the same setting.
	 */
	public static final BooleanConfig FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS = new BooleanConfig("filenetAnnotBoundsCheck,annotBoundsCheck");

	/**
	 * Two comma-separated keys again, one with the filenet prefix and one without.
	 */
	public static final BooleanConfig FILENET_TEST_ANNOTATION_COORDINATE_BOUNDS_ALLPAGES = new BooleanConfig("filenetAnnotBoundsCheckAllPages,annotBoundsCheckAllPages");

	/**
	 * Pdf renderer to pdf burners to patch the copying of pages from rendered pdf to the new pdf
	 */
	public static final HiddenBooleanConfig PDFTOPDF_BURN_PAGE_FIX = new HiddenBooleanConfig();

	/**
	 * Text filed application, can do checking for <P>'s in text filtered text
	 */
	public static final BooleanConfig TEXTFILTER_PROCESS_PAGE_BREAKS = new BooleanConfig("textFilterPageBreaks");

	/**
	 * Allows save annotation to report an error rather than propagate a runtime exception caught
	 * on display of a file on web.
	 */
	public static final BooleanConfig SAVEANNOTATIONS_IGNORE_FILEDISPLAY_ERRORS = new BooleanConfig("saveAnnotationsIgnoreFileDisplayErrors");

	/**
	 * Triggers the cgi util buildpage step to gzip the data before it is written to std out
	 */
	public static final BooleanConfig ANNOTATION_GZIP_GET = new BooleanConfig("annotationGZipGet");

	/**
	 * Triggers the jiAnnUtil fetch logic to deflate the result of a fetchAnnotations cgi method call
	 */
	public static final BooleanConfig ANNOTATION_GZIP_LOCAL = new BooleanConfig("annotationGZipLocal");

	/**
	 * Indicates that annotations should be streamed between applet and servelet rather than sent/received all at once
	 */
	public static final BooleanConfig ANNOTATION_STREAM = new BooleanConfig("annotationStream");

	/**
	 * Indicates whether temporary files used during pdf to pdf burning operations are deleted when done
	 */
	public static final BooleanConfig PDFTOPDF_BURN_CLEARFILES = new BooleanConfig("pdfToPdfBurnClearFiles", true);

	/**
	 * Toggle for GZIP compression while 'posting' annotations.
	 */
	public static final BooleanConfig ANNOTATION_GZIP = new BooleanConfig("annotationGZip");

	/**
	 * Thumbs selection behaviour
	 */
	public static final BooleanConfig THUMB_DBLCLICK_SELECT = new BooleanConfig("thumbDblClickSelect");

	/**
	 * Annotation saving of note-id attribute. 
	 */
	public static final BooleanConfig ANNOTATION_SAVE_NOTEID = new BooleanConfig("annotationSaveNoteId");

	/**
	 * Annotation inclusion of redactions when burned/saved 
	 */
	public static final BooleanConfig ALLOW_SAVE_REDACTIONS = new BooleanConfig("allowSaveBurnableAnnotations");

	/**
	 * Separate from allowSaveBurnableAnnotations above, and off by default.
	 */
	public static final BooleanConfig BURN_ALL_ANNOTS = new BooleanConfig("burnAllAnnotations");

	/**
	 * Allows the use of OCR text mode on thumbs system
	 */
	public static final BooleanConfig THUMBS_TEXTMODE_ALLOWED = new BooleanConfig("thumbsTextModeAllowed", true);

	/**
	 * Allows CS administration permissions to be changed the first time an ONCHANGE parameter is changed
	 */
	public static final BooleanConfig FILENET_CS_ADMINPERMISSIONS_ONCHANGE = new BooleanConfig("filenetCSAdminPermissionsOnChange", true);

	/**
	 * Pdf rendering specials - Pdf 7 incompatibility fix 1
	 */
	public static final BooleanConfig PDF7_RENDER_FIX_1 = new BooleanConfig("pdf7RenderFix1", true);

	/**
	 * Pdf rendering specials - Pdf 7 incompatibility fix 2
	 */
	public static final BooleanConfig PDF7_RENDER_FIX_2 = new BooleanConfig("pdf7RenderFix2", true);

	/**
	 * Should direct downloads of eml files shown the attachments
	 */
	public static final BooleanConfig SHOW_EML_ATTACHMENTS = new BooleanConfig("showEMLAttachments");

	/**
	 * If showEMLAttachments config is true, should the saving of attachments also be allowed
	 */
	public static final BooleanConfig ALLOW_SAVE_EMAIL_ATTACHMENTS = new BooleanConfig("allowSaveEmailAttachments");

	/**
	 * Should images in email be able to be displayed
	 */
	public static final BooleanConfig ALLOW_EXTERNAL_EMAIL_IMAGES = new BooleanConfig("allowExternalEmailImages");

	/**
	 * Should the textfilter testing of mimetypes be ignored
	 */
	public static final BooleanConfig IGNORE_TEXTFILTER_MIMETYPES = new BooleanConfig("ignoreTextFilterMimetypes", true);

	/**
	 * Should the loading of eml file format be blocked in jiEmail
	 */
	public static final BooleanConfig BLOCK_EMAIL_MODULE = new BooleanConfig("blockEmailModule");

	/**
	 * Should the raw xml of the eml file be replaced in the output with a Download XML link
	 */
	public static final BooleanConfig OMIT_XML_CONTENT_FROM_EMAIL = new BooleanConfig("omitXMLContentFromEmail", true);

	/**
	 * Hidden shortcut for previewing thumbnail capability
	 */
	public static final HiddenBooleanConfig SEARCH_RESULTS_ALWAYS_VISIBLE = new HiddenBooleanConfig(true);

	/**
	 * Hidden shortcut for previewing thumbnail capability
	 */
	public static final HiddenBooleanConfig SEARCH_RESULTS_VISIBLE_ON_THUMBS = new HiddenBooleanConfig(true);

	/**
	 * Hidden patching of pdf rendering to switch between two differnet color spaces
	 */
	public static final HiddenBooleanConfig PDF_RENDER_RGB = new HiddenBooleanConfig();

    // /////////////////////////////////////////////////////////////////
    // Enums

    static public class HiddenObjects extends jiAbstractConfig.ClosedStringListConfig {
        /**
         * These constants are indexes into the string array passed to super below, so their order
         * must match that array: pref=0, hide=1, show=2.
         */
        public final static int PREF = 0;
        public final static int HIDE = 1;
        public final static int SHOW = 2;

        protected HiddenObjects(String str, int defaultVal) {
      super(str, new String [] { "pref", "hide", "show" }, defaultVal);
    }
    }

    /**
     * Three-way mode for annotations on attachments. NONE, SEPARATED and AGGREGATED are indexes
     * into the string array, in the same order.
     */
    static public class AttachmentAnnotationsMode extends jiAbstractConfig.ClosedStringListConfig {
        public final static int NONE = 0;
        public final static int SEPARATED = 1;
        public final static int AGGREGATED = 2;

        public AttachmentAnnotationsMode() {
            // Each entry may hold several comma-separated spellings for one index, such as "off"
            // and "false" for NONE. The default is AGGREGATED.
            super("attachmentAnnotations",
                    new String[] { "off,false", "separated,true", "aggregated" },
                    AGGREGATED);
        }
    }

    // /////////////////////////////////////////////////////////////////
    // constants

    public static final BooleanConfig PREVENT_START_ANN_RENDER = new BooleanConfig("preventStartAnnotationRender", true);

    public static final BooleanConfig NW_JS_REDACT_SEMITRANSPARENT = new BooleanConfig("nwJSsetRedactionIsSemiTransparent");

    public static final BooleanConfig NEW_ANN_STAMP_METHOD = new BooleanConfig("newAnnotationStampMethod");

    public static final BooleanConfig COOKIE_HANDLER = new BooleanConfig("cookieHandler");

    public static final BooleanConfig DISABLE_JAVAIO_PDF = new BooleanConfig("disableIORedirectPDF");

    public static final BooleanConfig FORCE_LOCAL_SEARCH = new BooleanConfig("forceLocalSearch");

    public static final BooleanConfig ROUTE_DOCS = new BooleanConfig("routeDocs");

    public static final BooleanConfig ROUTE_HTML = new BooleanConfig("routeHtml");

    public static final BooleanConfig ROUTE_XML = new BooleanConfig("routeXml");

    public static final BooleanConfig MULTI_PRINT_SINGLEHEADER = new BooleanConfig("multiPrintSingleHeader");

    public final static String EMAIL_DEFAULT_INPUT_PREF = "rtfhtml,html,rtf,plain";

    public final static String EMAIL_DEFAULT_PLAIN_FOR_RTF = "html,rtfhtml,plain,rtf";

    /**
     * Preferred order of email body formats. A value passes through the validator below, which
     * keeps only the names listed in EMAIL_DEFAULT_INPUT_PREF.
     */
    public final static StringConfig EMAIL_INPUT_FORMAT_PREF = new StringConfig(
            "emailFormatPreference",
            EMAIL_DEFAULT_INPUT_PREF,
            new ParamValidator() {
        @Override
        public String validate(String val, Config cfg, jiAbstractConfig jiCfg)
        {
            StringBuffer sb = new StringBuffer();
            String sep = ",";
            // check null and empty
            if (jiUtilSimple.isEmpty(val)) {
                return null;
            }
            // check correctness
            StringTokenizer st = new StringTokenizer(EMAIL_DEFAULT_INPUT_PREF, sep);
            HashSet<String> set = new HashSet<String>();
            int i;

            // The loop only collects the allowed names into the set; the count stored in i is not
            // read afterwards.
            for (i = st.countTokens(); st.hasMoreTokens();) {
                set.add(st.nextToken());
            }
            // The value is lowercased, and any of . , ; / space backslash | : separates names, so
            // "HTML;Plain" is read as "html" and "plain".
            for (st = new StringTokenizer(jiBaseUtil.toLowerCase(val), ".,;/ \\|:"); st.hasMoreTokens();) {
                String tok = st.nextToken();

                // Only names from EMAIL_DEFAULT_INPUT_PREF are kept, in the order the user gave
                // them. Each kept name is followed by a comma, so "HTML;plain" becomes
                // "html,plain,". If every name is rejected, the result is an empty string, not
                // null.
                if (set.contains(tok)) {
                    sb.append(tok).append(sep);
                } else {
                    // An unknown name is logged and skipped; it does not reject the whole
                    // parameter.
                    jiLogManager.logText(jiCfg.parentId,
                            "Invalid value '" + tok + "' defined for in parameter " + EMAIL_INPUT_FORMAT_PREF.getName() + ", ignoring.");
                }
            }
            return sb.toString();
        }
    });

    /**
     * Still declared so the parameter name stays readable; new code should use
     * EMAIL_INPUT_FORMAT_PREF.
     */
    @Deprecated
    public static final BooleanConfig SHOW_PLAIN_TEXT_FOR_RTF_EMAIL = new BooleanConfig("showPlainTextForRTFEmail");

    public static final BooleanConfig SHOW_EXTERNAL_EMAIL_IMAGES = new BooleanConfig("showExternalEmailImages", true);

    public static final BooleanConfig ALLOW_PDF_ANNOTATIONS_BURNONSAVE = new BooleanConfig("allowPDFAnnotationsBurnOnSave");

    public static final BooleanConfig ALWAYS_SHOW_PDF_ANNOTATIONS = new BooleanConfig("alwaysShowPDFAnnotations");

    public static final BooleanConfig ANN_DELETE_ALL_PAGE_CONFIRM = new BooleanConfig("annDeleteAllPageConfirm", true);

    public static final BooleanConfig ANN_DELETE_ALL_DOC_CONFIRM = new BooleanConfig("annDeleteAllDocConfirm", true);

    public static final BooleanConfig ENABLE_SAVE_BUTTON_BURNABLE_ANNOTATIONS = new BooleanConfig("enableSaveButtonBurnableAnnotations");

    public static final BooleanConfig RTL_GUI = new BooleanConfig("rtlGUI");

    public static final BooleanConfig FORCE_STANDARD_VIEWER = new BooleanConfig("standard");

    public static final BooleanConfig LIST_EMAIL_ATTACHMENTS_IN_HEADER = new BooleanConfig("listEmailAttachmentsInHeader", true);

    public static final BooleanConfig ALLOW_UV_RENDER_HTML = new BooleanConfig("allowUVRenderHTML");

    public static final BooleanConfig ALLOW_UV_RENDER_XML = new BooleanConfig("allowUVRenderXML");

    public final static BooleanConfig ATTACHMENT_TREE_PAGEICONS = new BooleanConfig("attachmentTreePageIcons");

    public final static AttachmentAnnotationsMode ATTACHMENT_ANNOTATIONS = new AttachmentAnnotationsMode();

    public final static BooleanConfig EMAIL_HEADER_INFO = new BooleanConfig("emailHeaderInfo");

    public final static BooleanConfig ATTACHMENT_LOGICAL_INDEX = new BooleanConfig("attachmentLogicalIndex", false);

    public static final BooleanConfig ANNOTATE_EDIT = new BooleanConfig("annotateEdit");

    public static final BooleanConfig DIALOG_AUTO_CLOSE = new BooleanConfig("dialogAutoClose", true);

    public static final BooleanConfig PREFOVERRIDE_THUMBS_DISPLAYMODE = new BooleanConfig("prefOverrideThumbsDisplayMode");

    public static final BooleanConfig AUTOEXPAND_ATTACHMENTS_IN_TREE = new BooleanConfig("autoExpandAttachmentsInTree", true);

    /**
     * The name holds two comma-separated parameter names, in the same form as the mode entries
     * above.
     */
    public static final BooleanConfig RECEIVE_BURNT_DOC = new BooleanConfig("receiveBurntDoc,receiveRedacted");

    public static final BooleanConfig ALLOW_BURN_ANN_TOGGLE_ICON = new BooleanConfig("annRedactToggleIcon");

    public static final BooleanConfig ALLOW_BURN_ANN_TOGGLE_DBLCLICK = new BooleanConfig("annRedactToggleDblClick");

    public static final BooleanConfig REDACT_TOOLTIP = new BooleanConfig("annRedactTooltip");

    public static final BooleanConfig SAVE_REDACTION_MODE = new BooleanConfig("annRedactSaveState");

    public static final BooleanConfig ALLOW_SAVE_BURNT_REDACT_STATE = new BooleanConfig("annRedactSaveStateRedacted");

    public static final BooleanConfig USE_IMAGE_FETCH_THREAD = new BooleanConfig("useImageFetchThread", true);

    public final static BooleanConfig DND = new BooleanConfig("dragAndDrop");

    public final static BooleanConfig PRINT_WITH_USER_SETTINGS = new BooleanConfig("printWithUserSettings");

    public final static BooleanConfig PRINT_AUTO_ROTATE = new BooleanConfig("printAutoRotate");

    public final static BooleanConfig FILENET_TEXTANNOTATION_ROTATION = new BooleanConfig("filenetTextAnnotationRotation");

    public final static BooleanConfig FILENET_ALLOWUSERDEFINED_TEXTANNOTATION_ROTATION = new BooleanConfig("filenetAllowUserDefinedTextAnnotationRotation");

    public final static BooleanConfig DISPLAY_TIMESINCELASTKEYPRESS = new BooleanConfig("displayTimeSinceLastKeyPress");

    public final static BooleanConfig FILENET_SAVE_IMAGEROTATION = new BooleanConfig("filenetSaveImageRotation");

    public final static BooleanConfig TEXTINPUT_ANNOTATIONBASED_COORDINATES = new BooleanConfig("textinputAnnotationBasedCoordinates");

    public final static BooleanConfig DOCUMENT_STREAM = new BooleanConfig("streamerEnabled", true);

    public final static BooleanConfig ANNOT_AUTO_DETECT_EMPTY = new BooleanConfig("annotAutoDetectEmpty");

    public final static BooleanConfig ALLOW_MIGRATE_FONT = new BooleanConfig("allowMigrateFont");

    public final static BooleanConfig USE_FONTS = new BooleanConfig("extendedFonts");

    public final static BooleanConfig NEW_ANNOT_ANTI_ALIAS = new BooleanConfig("newAnnotAntiAlias", true);

    public final static BooleanConfig TEXT_FILTER_USE_FONTS = new BooleanConfig("textFilterUseFonts");

    public final static BooleanConfig ALLOW_FONT_SUBSTITUTION = new BooleanConfig("allowFontSubstitution");

    public final static BooleanConfig ANNOT_SUPPRESS_FONT_WARNING = new BooleanConfig("annotationSuppressFontSubstitutionWarning");

    public final static BooleanConfig FILENET_EXTENDED_ANNOT = new BooleanConfig("filenetExtendedAnnotations");

    public final static BooleanConfig FILENET_Z_ORDER = new BooleanConfig("filenetZOrderEnabled");

    public final static BooleanConfig FILENET_Z_ORDER_CHANGE = new BooleanConfig("filenetZOrderChangeEnabled");

    public final static BooleanConfig SEND_VIEWER_CONFIG = new BooleanConfig("sendViewerConfig");

    public final static BooleanConfig FILENET_ALWAYS_RUBBERBAND = new BooleanConfig("filenetAlwaysRubberband");

    public final static BooleanConfig ALLOW_TEXT_RUBBERBAND = new BooleanConfig("allowTextRubberband", true);

    public final static BooleanConfig ALLOW_TEXT_RUBBERBAND_HEIGHT_ADJUST = new BooleanConfig("allowTextRubberbandHeightAdjust", false);

    public final static BooleanConfig ANNOTATIONSAVE_ALTER_RESTORE_LOGIC = new BooleanConfig("AnnotationSaveAlterRestoreLogic");

    public final static BooleanConfig ENABLE_STREAMER_MIME_LOGIC = new BooleanConfig("EnableStreamerMimeLogic", true);

    /**
     * A hidden flag with no parameter name, defaulting to true.
     */
    public final static HiddenBooleanConfig ANNOTATION_ENCRYPT_IN_CACHE = new HiddenBooleanConfig(true);

    /**
     * A hidden flag with no parameter name, defaulting to true, like the encryption flag above.
     */
    public final static HiddenBooleanConfig ANNOTATION_GZIP_IN_CACHE = new HiddenBooleanConfig(true);

    public final static BooleanConfig ANNOTATION_ALLOW_CREATEDID_ONLY_ON_PARSE = new BooleanConfig("AnnotationAllowCreatedIDOnlyOnParse", true);

    public final static BooleanConfig ANNOTATION_SET_CREATEDID_ON_JS_ADDANNOTATION = new BooleanConfig("AnnotationSetCreatedIDOnJSAddAnnotation", true);

    public final static BooleanConfig CACHE_PASSWORDS = new BooleanConfig("cachePasswords", true);

    /**
     * Defaults to PREF, the first of pref, hide and show.
     */
    public final static HiddenObjects EXCEL_GRIDLINES = new HiddenObjects("excelGridlines", HiddenObjects.PREF);

    // //////////////////////////////////////////////////////////////
    // mimetypes or pot mimetypes
    public static final StringConfig TEXTFILTER_MIMETYPES = new StringConfig("textfilterMimetypes");

    public static final StringConfig THUMB_DBLCLICK = new StringConfig("thumbDblClick");

    // //////////////////////////////////////////////////////////////
    // some values
    public static final String defaultThumbsDisplayModeValue_Image = "image";

    public static final String defaultThumbsDisplayModeValue_Text = "text";

    public static final String defaultThumbsDisplayModeValue_DocImage = "docimage";

    public static final String defaultThumbsDisplayModeValue_DocText = "doctext";

    // Thumbnail view default image mode
    public static final StringConfig DEFAULT_THUMBS_DISPLAYMODE = new StringConfig("defaultThumbsDisplayMode", defaultThumbsDisplayModeValue_Image);

    public static final StringConfig FINDRESULT_ANNOTATIONCOLOR = new StringConfig("findResultColor", "152,192,217");

    public final static StringConfig ATTACHMENT_BASE_URL = new StringConfig("attachmentBaseURL");

    public final static StringConfig ATTACHMENT_TARGET = new StringConfig("attachmentTarget", "about:blank");

    public final static StringConfig FINDRESULT_HIGHLIGHTCOLOR = new StringConfig("findResultHighlightColor", "black");

    public static final StringConfig USER_LOGOUT_REDIRECT_MATCH = new StringConfig("userLogoutRedirectMatch");

    public static final StringConfig DISPLAY_SEARCHBOX_THUMBNAIL_VIEW = new StringConfig("displaySearchBoxThumbnailView", "thumbsleft,thumbsright");

    public final static StringConfig ROUTE_DOCS_TARGET = new StringConfig("routeTarget");

    public final static StringConfig ROUTE_HTML_TARGET = new StringConfig("routeHtmlTarget");

    public final static StringConfig ROUTE_XML_TARGET = new StringConfig("routeXmlTarget");

    public final static StringConfig REDIRECT_TARGET = new StringConfig("redirectTarget");

    public final static StringConfig REDIRECT_OPEN_ERROR = new StringConfig("redirectOpenError");

    public final static StringConfig REDIRECT_NOT_FOUND = new StringConfig("redirectNotFound");

    public final static StringConfig ANNOTATION_DEFAULTS = new StringConfig("annotationDefaults");

    public final static StringConfig ATTACHMENT_TREE_SELECT = new StringConfig("attachmentTreeSelect");

    public final static StringConfig ATTACHMENT_TREE_DBLCLICK = new StringConfig("attachmentTreeDblClick");

    public final static StringConfig ANNOTATION_HIDE_BUTTONS = new StringConfig("annotationHideButtons");

    public final static StringConfig ANNOTATION_HIDE_CONTEXT_BUTTONS = new StringConfig("annotationHideContextButtons");

    public final static StringConfig ANNOTATION_HIDE_CONTEXT_BUTTONS_IDS = new StringConfig("annotationHideContextButtonsIds");

    /**
     * This reads the same parameter name as ANNOTATION_HIDE_CONTEXT_BUTTONS, as an array instead
     * of a single string. Renaming one of them without the other makes them read different
     * parameters.
     */
    public final static StringArrayConfig ANNOTATION_HIDE_CONTEXT_BUTTON_ARRAY = new StringArrayConfig("annotationHideContextButtons");

    /**
     * This shares its parameter name with ANNOTATION_HIDE_CONTEXT_BUTTONS_IDS in the same way.
     */
    public final static StringArrayConfig ANNOTATION_HIDE_CONTEXT_BUTTONS_ID_ARRAY = new StringArrayConfig("annotationHideContextButtonsIds");

    public final static StringConfig ATTACHMENT_PARAMETER_NAME = new StringConfig("attachmentParameterName", "attach");

    public final static StringConfig ANNOT_HANDLER = new StringConfig("annotHandler");

    /**
     * The ANNOT_HANDLER value that names the viewone handler.
     */
    public final static String annotHandlerViewOne = "viewone";

    /**
     * The streamer address is resolved and checked as an HTTP URL relative to the codebase.
     */
    public final static StringConfig STREAMER_URL = new StringConfig("streamerURL", new ParamValidator() {
        @Override
        public String validate(String val, Config cfg, jiAbstractConfig jiCfg)
        {
            return jiURLUtils.checkHttpURL(jiCfg.getCodebase(), val);
        }
    });

    public final static StringConfig STREAMER_ORIGINAL_DOC_URL = new StringConfig("streamerOriginalDocURLParamName", "originalDocURL");

    public final static StringConfig FONT_REPOSITORY = new StringConfig("fontRepositoryBase", new ParamValidator() {
        @Override
        public String validate(String val, Config cfg, jiAbstractConfig jiCfg)
        {
            // A trailing slash is added to a non-empty value so that font names resolve beneath
            // this base, for example "fonts" becomes "fonts/". An empty value is passed on
            // unchanged.
            if (!jiUtilSimple.isEmpty(val) && !val.endsWith("/")) {
                val += "/";
            }
            // The base is checked and resolved against the codebase by checkURL, with false as its
            // third argument.
            return jiURLUtils.checkURL(jiCfg.getCodebase(), val, false);
        }
    });

    public final static StringConfig ANNOTATION_ENCODING = new StringConfig("annotationEncoding");

    /**
     * A hidden flag with no parameter name, created without an explicit default.
     */
    public final static HiddenBooleanConfig BURNER_DOCID = new HiddenBooleanConfig();

    public final static String VIEWONE_PLATFORM = "ViewOnePlatform";

    /**
     * Resolved and checked against the codebase in the same way as streamerURL.
     */
    public final static StringConfig VIEWONE_SERVER = new StringConfig("viewOneServer", new ParamValidator() {
        @Override
        public String validate(String val, Config cfg, jiAbstractConfig jiCfg)
        {
            return jiURLUtils.checkHttpURL(jiCfg.getCodebase(), val);
        }
    });

    /**
     * The burn service address gets the same HTTP URL check against the codebase.
     */
    public final static StringConfig BURNER_URL = new StringConfig("annotationBurnURL", new ParamValidator() {
        @Override
        public String validate(String val, Config cfg, jiAbstractConfig jiCfg)
        {
            return jiURLUtils.checkHttpURL(jiCfg.getCodebase(), val);
        }
    });

	
	////////////////////////////////////////////////////////////////////////////////////
	// Declare the redaction URL
	////////////////////////////////////////////////////////////////////////////////////
	public static final HiddenStringConfig REDACTION_URL_INTERNAL = new HiddenStringConfig(null);

	
	////////////////////////////////////////////////////////////////////////////////////
	// BURN_FORMAT - Burn format specification
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringConfig BURN_FORMAT = new StringConfig("annotationBurnFormat", new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			String value = str;
			
			// Only "native" is accepted, anything else becomes empty
			if ( ! jiUtilSimple.isEmpty(str) )
			{
				// Matching ignores case, so "NATIVE" is stored as "native".
				String strLower = jiBaseUtil.toLowerCase(str);
				
				if ( ! strLower.equals("native") )
				{
					value = "";
				}
				else
				{
					value = "native";
				}
			}
			
			// Null or empty input is returned unchanged. Every other value becomes either "native"
			// or "".
			return value;
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Cookie config
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringConfig COOKIE_ALLOWED_DOMAIN_LIST = new StringConfig("cookieAllowedDomainList");

    public static final StringConfig DOCUMENT_COOKIES = new StringConfig("documentCookies");

    public static final HiddenStringConfig DOCUMENT_WINDOW_COOKIES = new jiAbstractConfig.HiddenStringConfig();

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Process BOM for Unicode for docn
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig DOCN_PROCESS_BOM = new BooleanConfig("ProcessDocnBOM", true);

	
	////////////////////////////////////////////////////////////////////////////////////
	// Process BOM for Unicode for filelist
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig FILELIST_PROCESS_BOM = new BooleanConfig("ProcessFileListBOM", true);

	
	////////////////////////////////////////////////////////////////////////////////////
	// Support the original way of handling file lists
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig FILELIST_ORIGINAL_ENTRY_PROCESSING = new BooleanConfig("OrginalFileListProcessing", false);

	
	////////////////////////////////////////////////////////////////////////////////////
	// TEXTFILTER_ENCODING - Support text encoding that is different from default
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringConfig TEXTFILTER_ENCODING = new StringConfig("textEncoding", new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			String value = null;
			
			// A null input yields null. Any name that decodes is returned exactly as given, with
			// its case unchanged.
			if ( str != null )
			{
				// Determine if this is a valid encoding
				try
				{
					byte bytes[] = new byte[1];
					bytes[0] = 0x16;
					
					// Decoding a one-byte array throws UnsupportedEncodingException when the
					// charset name is unknown, so the name is kept only if decoding succeeds. The
					// byte value does not matter, and the decoded string itself is never used.
					String dummyStr = new String(bytes, str);
					
					value = str;
				}
				catch (UnsupportedEncodingException exc)
				{
					value = null;
				}
			}
			
			return value;
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure maximum memory buffer size for PDF DIB's
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig PDF_DIB_MEMORYBUFFER = new IntegerConfig("pdfDibMemoryBuffer");

	
	////////////////////////////////////////////////////////////////////////////////////
	// Max length for html decoder
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig HTML_DECODER_MAX = new IntegerConfig("htmlDecoderMax", 40000);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Find result highlight width
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig FINDRESULT_HIGHLIGHT_WIDTH = new IntegerConfig("findResultHighlightWidth", 5);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Find result selector history list size
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig FINDRESULT_HISTORYLIST_SIZE = new IntegerConfig("findResultHistoryListSize", 5);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// PDF DLL rendering mode
	////////////////////////////////////////////////////////////////////////////////////
	public static final int RENDER_MODE_MEM_OLD = 0;

    public static final int RENDER_MODE_MEM_NEW = 1;

    public static final int RENDER_MODE_HDC = 2;

    public static final int RENDER_MODE_MEM_NEW_USE_DLL_MEMORY = 3;

	
	/**
	 * The default rendering mode is 3, which uses DLL memory. Valid modes are the 0 to 3 constants
	 * listed above.
	 */
	public static final IntegerConfig PDF_DLL_RENDER_MODE = new IntegerConfig("pdfDllRenderMode", RENDER_MODE_MEM_NEW_USE_DLL_MEMORY);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Setup the number of times to loop the print document
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig MULTI_PRINT_NUM = new IntegerConfig("multiPrintNum", 1);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Hidden config value for the attachment tree toggle
	////////////////////////////////////////////////////////////////////////////////////
	public static final HiddenIntConfig ATTACHMENT_TREE_TOGGLE = new HiddenIntConfig(0x00000003);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Text Input window coordinate offsets
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig TEXTINPUT_COORDINATES_XOFFSET = new IntegerConfig("textInputCoordinatesXOffset");

    public static final IntegerConfig TEXTINPUT_COORDINATES_YOFFSET = new IntegerConfig("textInputCoordinatesYOffset");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Font mode - Used to identify style changes for Font Substitution
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig USE_FONT_STYLE = new IntegerConfig("extendedFontStyle");

    public static final IntegerConfig USE_FONT_MODE = new IntegerConfig("extendedFontsMode", 0x02);

    public static final IntegerConfig FONT_SUBSTITUTION_MODE = new IntegerConfig("fontSubstitutionMode", 0x01);

	
	////////////////////////////////////////////////////////////////////////////////////
	// ORIENTATION_STATUS_TEXT - extended orientation status control
	////////////////////////////////////////////////////////////////////////////////////
	public static final IntegerConfig ORIENTATION_STATUS_TEXT = new jiAbstractConfig.IntegerConfig("orientationStatusText");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Multi print gap (fraction)
	////////////////////////////////////////////////////////////////////////////////////
	public static final DoubleConfig MULTI_PRINT_GAP = new DoubleConfig("multiPrintGap", 0.02);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Attachment configuration
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringArrayConfig ATTACHMENT_BASE_URL_PAGE = new StringArrayConfig("attachmentBaseURLPage");

    public static final StringArrayConfig ATTACHMENT_ID = new StringArrayConfig("attachmentID");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Annotation stamp details
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringArrayConfig REDACT_ANNOTATION_STAMP = new StringArrayConfig("redactAnnotationStamp");

    public static final StringArrayConfig REDACT_ANNOTATION_STAMP_PROPS = new StringArrayConfig("redactAnnotationStampProperties");

    public static final StringArrayConfig ANNOTATION_STAMP = new StringArrayConfig("annotationStamp");

    public static final StringArrayConfig ANNOTATION_STAMP_PROPS = new StringArrayConfig("annotationStampProperties");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// RESOURCES FOR THE TOOL BARS
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringConfig BUTTON_RESOURCE_FILE_TOOLBAR = new StringConfig("buttonResource1");

    public static final StringConfig BUTTON_RESOURCE_STATUS_TOOLBAR = new StringConfig("buttonResource2");

    public static final StringConfig BUTTON_RESOURCE_ANNOTATIONTYPES_TOOLBAR = new StringConfig("buttonResource3");

    public static final StringConfig BUTTON_RESOURCE_ANNOTATION_TOOLBAR = new StringConfig("buttonResource4");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Encoding behavior for resources converted to URLs
	////////////////////////////////////////////////////////////////////////////////////
	public static final String RESOURCE_TO_URLENCODING_LOOSE = "loose";

    public static final StringConfig RESOURCE_TO_URLENCODING = new StringConfig("ResourceToURLEncoding", new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			// Only "loose" survives, compared without regard to case. Any other value, including
			// null, becomes "".
			String result = "";
			
			// Sanity
			if ( ! jiUtilSimple.isEmpty(str) )
			{
				// Make lower case
				str = jiBaseUtil.toLowerCase(str);
				
				// Check value
				if ( str.equals(RESOURCE_TO_URLENCODING_LOOSE) ) result = RESOURCE_TO_URLENCODING_LOOSE;
			}
			
			return result;
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Restrict XOR drawing of annotations offscreen and to the image size
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig ANNOTATIONS_RESTRICT_OFFSCREEN_XOR_IMAGESIZE = new BooleanConfig("annotationsRestrictOffscreenXOrImageSize", true);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure annotations set to semi-transparency mode
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig ANNOTATIONS_SET_SEMITRANSPARENT_ON_OPENDOC = new BooleanConfig("annotationsSetSemiTransparencyOnOpenDoc");

    public static final BooleanConfig ANNOTATIONS_PRINT_SEMITRANSPARENT = new BooleanConfig("annotationsPrintSemiTransparent", true);

    public static final int ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES = 0;

    public static final int ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE = 2;

    public static final int ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN = 3;

    public static final String ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES_STR = "redacttypes";

    public static final String ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE_STR = "burnable";

    public static final String ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN_STR = "burn";

	/**
	 * The redacttypes type (0) is also the value the validator returns for input it cannot use.
	 */
	public static final int ANNOTATIONS_SEMITRANSPARENT_TYPE_DEFAULT = ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES;

    public static final String ANNOTATIONS_SEMITRANSPARENT_TYPE_PARAMNAME = "annotationTypesSemiTransparent";

    public static final IntegerConfig ANNOTATIONS_SEMITRANSPARENT_TYPE = new IntegerConfig(ANNOTATIONS_SEMITRANSPARENT_TYPE_PARAMNAME, ANNOTATIONS_SEMITRANSPARENT_TYPE_DEFAULT, new ParamValidator() {
		public String validate(String strValue, Config config, jiAbstractConfig parent) {
			// An invalid value is logged and then replaced by redacttypes (0), so this validator
			// never returns null.
			int newValue = ANNOTATIONS_SEMITRANSPARENT_TYPE_DEFAULT;
			boolean validOverriddenValue = false;
			if ( !jiUtilSimple.isEmpty(strValue) )
			{
				try 
				{
					// Try parsing a number
					int tempValue = Integer.parseInt(strValue);
					
					// Value 1 is not a valid type, so the accepted set is 0, 2 and 3.
					if ( (tempValue == ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES) || (tempValue == ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE) || (tempValue == ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN) )
					{
						newValue = tempValue;
						validOverriddenValue = true;
					}
				}
				catch (Exception e)
				{
					// Try parsing a string value
					String lcValue = jiBaseUtil.toLowerCase(strValue);
					if ( lcValue.equals(ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES_STR) ) 
					{
						newValue = ANNOTATIONS_SEMITRANSPARENT_TYPE_REDACTTYPES;
						validOverriddenValue = true;
					}
					else if ( lcValue.equals(ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE_STR) ) 
					{
						newValue = ANNOTATIONS_SEMITRANSPARENT_TYPE_BURNABLE;
						validOverriddenValue = true;
					}
					else if ( lcValue.equals(ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN_STR) ) 
					{
						newValue = ANNOTATIONS_SEMITRANSPARENT_TYPE_BURN;
						validOverriddenValue = true;
					}
				}
				
				// Unrecognised value so log a message and default to redacttypes
				if ( validOverriddenValue == false )
				{
					// Let them know we could not figure out the value to use
					jiLogManager.logText(parent.parentId, "Invalid value " + strValue + " defined for parameter " + ANNOTATIONS_SEMITRANSPARENT_TYPE_PARAMNAME + ", using default.");
				}
			}
			else
			{
				// Log message saying someone defined it but the value was empty
				jiLogManager.logText(parent.parentId, "Empty value supplied to parameter " + ANNOTATIONS_SEMITRANSPARENT_TYPE_PARAMNAME);
			}
			
			// Return either the new value or the default based on validity of supplied value
			return Integer.toString(newValue);
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Set up the burnable annotations transparency
	////////////////////////////////////////////////////////////////////////////////////
	public static final int BURNMODE_TRANSPARENCY_HATCHED = 0;

    public static final int BURNMODE_TRANSPARENCY_BASIC = 1;

    public static final int BURNMODE_TRANSPARENCY_NONE = 2;

	/**
	 * Hatched (0) in both bytes is the fallback used by the validator below.
	 */
	public static final int BURNMODE_BURNABLE_TRANSPARENCY_DEFAULT = BURNMODE_TRANSPARENCY_HATCHED;

  // 0
	public static IntegerConfig BURNMODE_BURNABLEANNOTATIONS_TRANSPARENCY_TYPE = new IntegerConfig("BurnModeBurnableTransparency", BURNMODE_BURNABLE_TRANSPARENCY_DEFAULT, new ParamValidator() {
		public String validate(String strValue, Config config, jiAbstractConfig parent) {
			// Values are
			//    In the high byte low order bits:
			//       0 - Hatched
			//       1 - Basic (semi-trans)
			//       2 - None (black)
			//    In the low byte low order bits:
			//       0 - Hatched
			//       1 - Basic (semi-trans)
			//       2 - None (black)
			String strFinal = null;
			int temp = BURNMODE_BURNABLE_TRANSPARENCY_DEFAULT;
			if ( !jiUtilSimple.isEmpty(strValue) )
			{
				// Non-numeric text is silently replaced by the default. Only an empty value is
				// logged.
				if ( jiUtilSimple.isNumber(strValue) )
				{
					temp = jiUtilSimple.parseInt(strValue, 0);
					
					// The low byte and the second byte each have to be 0, 1 or 2. Example: 513
					// (0x0201) gives a low byte of 1 and a second byte of 2, so it is accepted. 3
					// gives a low byte of 3 and falls back to the default. Bits above the second
					// byte are not checked.
					int hatch = temp & 0xFF;
					int current = (temp & 0xFF00) >> 8;
					if ( ( (hatch == BURNMODE_TRANSPARENCY_HATCHED) || (hatch == BURNMODE_TRANSPARENCY_BASIC) || (hatch == BURNMODE_TRANSPARENCY_NONE) ) &&
						 ( (current == BURNMODE_TRANSPARENCY_HATCHED) || (current == BURNMODE_TRANSPARENCY_BASIC) || (current == BURNMODE_TRANSPARENCY_NONE) ) )
					{
						// The original string is returned rather than the parsed number, so the
						// caller receives the text as it was written.
						strFinal = strValue;
					}
				}
			}
			else
			{
				// Log message saying someone defined it but the value was empty
				jiLogManager.logText(parent.parentId, "Empty value supplied to parameter BurnModeBurnableTransparency");
			}
			
			// Return either the new value or the default based on validity of supplied value
			if (strFinal == null) strFinal = new String(Integer.toString(BURNMODE_BURNABLE_TRANSPARENCY_DEFAULT));
			return strFinal;
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure allow disable of background image for printing
	////////////////////////////////////////////////////////////////////////////////////
	public static BooleanConfig ALLOW_BACKGROUNDIMAGE_DISABLE_ON_PRINT = new BooleanConfig("allowBackgroundImageDisableOnPrint", true);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure annotations set to semi-transparency mode for thumbnails
	////////////////////////////////////////////////////////////////////////////////////
	public static BooleanConfig ANNOTATIONS_FADE_COLOR_ON_THUMBNAILS = new BooleanConfig("annotationsFadeColorOnThumbnails", true);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Thumbnail click action values
	////////////////////////////////////////////////////////////////////////////////////
	public static final String thumbDblClickValue_FullPage = "FullPage";

    public static final String thumbDblClickValue_Select = "Select";

    public static final String thumbDblClickValue_NewWindow = "NewWindow";

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Attachment tree click action values
	////////////////////////////////////////////////////////////////////////////////////
	public static final String attachmentTreeValue_Select = "Select";

    public static final String attachmentTreeValue_NewWindow = "NewWindow";

    public static final String attachmentTreeValue_Nothing = "Nothing";

	
	/**
	 * On single selection the attachment tree does nothing by default, while a double click opens
	 * a new window.
	 */
	public static final String defaultAttachmentTreeSelect = attachmentTreeValue_Nothing;

    public static final String defaultAttachmentTreeDblClick = attachmentTreeValue_NewWindow;

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Orientation status display mode
	////////////////////////////////////////////////////////////////////////////////////
	public static final int ORIENTATION_STATUS_DISPLAY_DEFAULT = 0;

    public static final int ORIENTATION_STATUS_DISPLAY_COMBINED_VALUE = 1;

    public static final int ORIENTATION_STATUS_DISPLAY_USER_VALUE_ONLY = 2;

    public static final int ORIENTATION_STATUS_DISPLAY_ALL_SEPARATELY = 3;

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure support for specifying the encoding for annotation JS edit
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig ANNOTATION_JS_EDIT_WITH_DEFAULT_ENCODING = new BooleanConfig("annotationJSEditWithDefaultEncoding");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure old style thumb panel scroller
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig OLD_THUMBS_AREA_SCROLLER = new BooleanConfig("oldThumbsAreaScroller");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Configure wrapping of plain text
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig WRAP_TEXT_EMAIL = new BooleanConfig("wrapPlainText", true);

    public static final IntegerConfig PLAIN_TEXT_LINE_LENGTH = new IntegerConfig("plainTextLineLength", 80);

    public static final IntegerConfig PLAIN_TEXT_LOGOGRAPHIC_LINE_LENGTH = new IntegerConfig("plainTextLogoGraphicLineLength", 52);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Annotation debugging config setting
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig ANNOTATION_DEBUG = new BooleanConfig("annotationDebug");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// FileNet - Allow annotations with local files 
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig FILENET_ALLOW_ANNOTATIONS_WITH_LOCALFILE = new BooleanConfig("filenetAllowAnnotationsWithLocalFile");

	
	// Toggle for the old tests
	public static final BooleanConfig OLD_ANNOTATIONTESTS = new BooleanConfig("oldAnnotationTests");

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Burn mode invalid annotation display
	////////////////////////////////////////////////////////////////////////////////////
	// Show a message in burn mode
	public static final String BURNMODE_INVALIDANNOTATION_DISPLAY_MESSAGE = "message";

 
	// Disable markup in burn mode
	public static final String BURNMODE_INVALIDANNOTATION_DISPLAY_DISABLE = "disable";

	// Hide markup in burn mode
	public static final String BURNMODE_INVALIDANNOTATION_DISPLAY_HIDE = "hide";

	// Default to hide
	public static final String BURNMODE_INVALIDANNOTATION_DISPLAY_DEFAULT = BURNMODE_INVALIDANNOTATION_DISPLAY_HIDE;

	/**
	 * The literal default "hide" matches BURNMODE_INVALIDANNOTATION_DISPLAY_DEFAULT. Both need to
	 * change together.
	 */
	public static final StringConfig BURNMODE_INVALIDANNOTATION_DISPLAY = new StringConfig("burnModeInvalidAnnotationDisplay", "hide", new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			// An unrecognised or empty value falls back to "hide", never to null. An accepted
			// value is stored in lower case.
			String finalStr = BURNMODE_INVALIDANNOTATION_DISPLAY_DEFAULT;
			
			if ( !jiUtilSimple.isEmpty(str) )
			{
				String lowerStr = jiBaseUtil.toLowerCase(str);
				
					
				if ( lowerStr.equals(BURNMODE_INVALIDANNOTATION_DISPLAY_MESSAGE) || lowerStr.equals(BURNMODE_INVALIDANNOTATION_DISPLAY_HIDE) 
						|| lowerStr.equals(BURNMODE_INVALIDANNOTATION_DISPLAY_DISABLE) ) 
				{
					finalStr = lowerStr;
				}
			}
			return finalStr;
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Allow selection of initial edit mode, the parameter has two accepted names
	////////////////////////////////////////////////////////////////////////////////////
	public static final String EDITMODE_INITIALVIEW_ANNOTATIONMODE = EditMode.ANNOTATE.getParamName();

    public static final String EDITMODE_INITIALVIEW_BURNMODE = EditMode.REDACT.getParamName();

    public static final String EDITMODE_INITIALVIEW_DOCBUILDERMODE = EditMode.DOCBUILDER.getParamName();

	/**
	 * Either parameter name sets this value. Mode names are compared in lower case with EditMode's
	 * parameter names, so those names must themselves be lower case to match.
	 */
	public static final StringConfig EDITMODE_INITIALVIEW = new StringConfig("initialAnnotationMode,initialEditMode", null, new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			String finalStr = null;
			
			if ( !jiUtilSimple.isEmpty(str) )
			{
				String lowerStr = jiBaseUtil.toLowerCase(str);
				
				if ( lowerStr.equals(EDITMODE_INITIALVIEW_ANNOTATIONMODE)
						|| lowerStr.equals(EDITMODE_INITIALVIEW_BURNMODE)
						|| lowerStr.equals(EDITMODE_INITIALVIEW_DOCBUILDERMODE) )
				{
					finalStr = lowerStr;
				}
			}
			// Null means no initial mode was requested. Both empty and unrecognised input produce
			// null.
			return finalStr;
		}
	});

	
	////////////////////////////////////////////////////////////////////////////////////
	// Allow hiding of toolbar buttons for specific edit modes
	////////////////////////////////////////////////////////////////////////////////////
	public static final StringArrayConfig EDIT_MODE_HIDE_BUTTONS = new StringArrayConfig("editModeHideButtons", 
			null, true,  new ParamValidator() {
					public String validate (String str, Config config, jiAbstractConfig parent) {
						// This check is applied to each array element separately. A match keeps
						// the element with its original case, and anything else is turned into
						// null.
						if ("annotate".equalsIgnoreCase(str) || 
								"redact".equalsIgnoreCase(str) ||
								"docbuilder".equalsIgnoreCase(str))
							return str;
						else
							return null;
					}
				}
			);

	
	
	///////////////////////////////////////////
	// PERMIT_ATTACHMENT_INLINE
	///////////////////////////////////////////
	public static final BooleanConfig PERMIT_ATTACHMENT_INLINE = new BooleanConfig("permitAttachmentInline", true);

	
	
	///////////////////////////////////////////
	// IGNORE_DISPLAYABLE_CHARACTER_CHECK
	///////////////////////////////////////////
	public static final BooleanConfig IGNORE_DISPLAYABLE_CHARACTER_CHECK = new BooleanConfig("ignoreDisplayableCharacterCheck", false);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Annotation rotation controlling parameters
	////////////////////////////////////////////////////////////////////////////////////
	
	public static final BooleanConfig ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT = new BooleanConfig("allowResizeAnnotationRotatedDocument", false);

    public static final BooleanConfig ALLOW_RESIZE_ROTATED_ANNOTATION = new BooleanConfig("allowResizeRotatedAnnotation", false);

	
	
	//////////////////////////////////////////
	// Hide the thumbnail close icon
	//////////////////////////////////////////
	public static final BooleanConfig HIDE_THUMBNAIL_CLOSE_ICON = new BooleanConfig("hideThumbnailCloseIcon", false);

	
	
	//////////////////////////////////////////
	// Disable the UI gradient
	//////////////////////////////////////////
	public static final BooleanConfig DISABLE_UI_GRADIENT = new BooleanConfig("disableUiGradient", false);

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// UI themes
	////////////////////////////////////////////////////////////////////////////////////
	public static final String THEME_MODERN = "modern";

    public static final String THEME_CLASSIC = "classic";

    private static final String THEME_IBM_NEXUS = "ibmnexus";

    public static final String THEME_IBM_CONTENTNAVIGATOR = "ibmcn";

    public static final String THEME_UNDEFINED = "undefined";

    public static final String THEME_WHITE = "white";

    public static final String THEME_BLACK = "black";

    public static final String THEME_V4 = "v4";

    public static final String THEME_V5 = "v5";

    public static final String THEME_CARBON = "carbon";

    public static final BooleanConfig UX_UI = new BooleanConfig("uxUIMode", false);

    public static final BooleanConfig UX_UI_ADJUST_TOOLBAR_SIZE = new BooleanConfig("uxUIAdjustToolbarSize", true);

    public static final StringConfig UI_THEME = new StringConfig("theme", THEME_UNDEFINED, new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			// An empty or unknown theme becomes "undefined" rather than null.
			String finalStr = THEME_UNDEFINED;
			
			if ( !jiUtilSimple.isEmpty(str) )
			{
				String lowerStr = jiBaseUtil.toLowerCase(str);
				
				if ( THEME_CLASSIC.equals(lowerStr) || THEME_MODERN.equals(lowerStr) || THEME_WHITE.equals(lowerStr) || THEME_BLACK.equals(lowerStr)
						|| THEME_V4.equals(lowerStr) || THEME_V5.equals(lowerStr) || THEME_CARBON.equals(lowerStr) )
				{
					finalStr = lowerStr;
				}
				else if ( lowerStr.equals(THEME_IBM_NEXUS) || lowerStr.equals(THEME_IBM_CONTENTNAVIGATOR) )
				{
					// Both names map to the content navigator theme
					finalStr = THEME_IBM_CONTENTNAVIGATOR;
				}
			}
			return finalStr;
		}
	});

	
	
	////////////////////////////////////////////////////////////////////////////////////
	// Device interface
	////////////////////////////////////////////////////////////////////////////////////
	public static final BooleanConfig TABLET_UI_ON = new BooleanConfig("parameterDisabled_tabletUIOn", false);

    public static final String PHONE = "phone";

    public static final String TABLET = "tablet";

    public static final String DESKTOP = "desktop";

    public static final StringConfig GUI = new StringConfig("parameterDisabled_interface", null, new ParamValidator() {
		public String validate(String str, Config config, jiAbstractConfig parent) {
			String finalStr = null;
			
			// This comparison is case sensitive, unlike the other validators here, so "Phone" is
			// turned into null.
			if ( PHONE.equals(str) || TABLET.equals(str) || DESKTOP.equals(str) )
			{
				finalStr = str;
			}
			return finalStr;
		}
	});

    public static class EditPickerModeList extends ClosedStringListConfig {
		public static final int ANNOTATE = 0, REDACT = 1, DOCBUILDER = 2;

		protected EditPickerModeList() {
            // The stored values are the index strings "0" to "2", matching ANNOTATE, REDACT and
            // DOCBUILDER in order.
            super("editPickerMode", new String[]{"0", "1", "2"}, 0);
		}
	}

    public static class ViewPickerModeList extends ClosedStringListConfig {

		public static final int FULLPAGE = 0, THUMBSLEFT = 1, THUMBSTOP = 2,
                THUMBSRIGHT = 3, THUMBSBOTTOM = 4, THUMBSONLY = 5;

		protected ViewPickerModeList() {
            // The index strings "0" to "5" match the constants FULLPAGE through THUMBSONLY in
            // order; the default is FULLPAGE.
            super("viewPickerMode", new String[]{"0", "1", "2", "3", "4", "5"}, 0);
		}
	}

    public static class EnhanceList extends ClosedStringListConfig {
		public static final int OFF = 0, AUTO = 1, TYPICAL = 2, DRAWINGS = 3, HIGHRES = 4;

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
		public static final int SCALE_FTOH = 0, SCALE_FTOW = 1, SCALE_BEST_FIT = 2, SCALE_ZOOM = 3, SCALE_100 = 4;

		protected ScaleList() {
      super("scale", new String[] {
          "ftoh,fittoheight,fitheight",
          "ftow,fittowidth,fitwidth",
          "bestfit,best",
      }, SCALE_BEST_FIT);
    }
	}

    /**
     * Param catalog for viewmode and nwviewmode.
     */
    public static final class ViewModeList
    extends ClosedStringListConfig {

        /**
         * These indexes must stay in step with the order of the value strings passed to the
         * constructor below.
         */
        public static final int FULLPAGE = 0, THUMBSLEFT = 1, THUMBSTOP = 2, THUMBSRIGHT = 3, THUMBSBOTTOM = 4, THUMBSONLY = 5, TWOPAGE = 6;

        /**
         * The parameter name is passed in so that viewmode and nwviewmode can share this one list
         * of values.
         */
        protected ViewModeList(String parentId) {
      super(parentId, new String[] { "fullpage", "thumbsleft", "thumbstop", "thumbsright", "thumbsbottom", "thumbsonly",
          "twopage" }, FULLPAGE);
    }
    }

    public static final class AnnotationsToolbarModeList
        extends ClosedStringListConfig {

        /**
         * These indexes must stay in step with the order of the "left" and "right" strings in the
         * constructor.
         */
        public static final int ANNTOOLBARLEFT = 0, ANNTOOLBARRIGHT = 1;

        protected AnnotationsToolbarModeList(String param) {
            super(param, new String[] {"left", "right"}, 0);
        }

        /**
         * Set an initial value for annotations toolbar side when no value is
         * set. With the UX UI the toolbar goes to the right side, unless the
         * thumbnails are on the right; otherwise it goes to the left side.
         * Note that this method can only change the initial value.
         */
        public void setInitialAnnToolbarSide(jiAbstractConfig parentConfig) {
      // An explicit parameter always wins. Without one, UX/UI mode puts the toolbar on the left
      // only when the view mode is THUMBSRIGHT (3), and on the right otherwise. Outside UX/UI mode
      // it defaults to the left.
      if(!isParamSet()) {
        if (jiAbstractConfig.isSet(parentConfig.getParentId(), UX_UI)) {
          if (jiAbstractConfig.isSet(parentConfig.getParentId(), VIEW_MODE, ViewModeList.THUMBSRIGHT))
            setValue(parentConfig, ANNTOOLBARLEFT);
          else
            setValue(parentConfig, ANNTOOLBARRIGHT);
        }
        else
          setValue(parentConfig, ANNTOOLBARLEFT);
      }
    }
    }

    public static class JavaPrintBanding extends ClosedStringListConfig {

		/**
		 * These indexes follow the order of the value strings; the default index 0 is "always".
		 */
		public static final int ALWAYS = 0, NEVER = 1, NOTMAC = 2;

		public JavaPrintBanding() {
      super("JavaPrintBanding", new String[] { "always", "never", "notmac" }, ALWAYS);
    }
	}

	/**
	 * What to do with unsaved edits when leaving an edit mode.<br>
	 * UNDO: Undo unsaved edits.<br>
	 * KEEP: Keep the changes but leave them as "unsaved".<br>
	 * SAVE: Automatically save the edits.<br>
	 * PROMPTSAVE: Prompt for saving the edits.
	 */
	public static class EditModeLeaveUnsavedBehavior extends ClosedStringListConfig {
		/**
		 * These indexes follow the order of the policy strings in the constructor, so reordering
		 * one without the other changes which policy a stored value selects.
		 */
		public static final int UNDO = 0, KEEP = 1, SAVE = 2, PROMPTSAVE = 3;

		protected EditModeLeaveUnsavedBehavior(String param, int defPolicy) {
            super(param, new String[]{"undo", "keep", "save", "promptsave"}, defPolicy);
		}
	}

	/**
	 * Turns on multiple EOL checks for the G3 tiffs.
	 */
	public static final BooleanConfig TIFF_G3_MULTIPLE_EOL_CHECKS
		= new BooleanConfig("tiffg3CheckForMultipleEOLs", true);

	/**
	 * Policy to keep/discard unsaved annotation edits when leaving
	 * annotation Save mode or Burn mode.
	 */
	public static final EditModeLeaveUnsavedBehavior SAVEMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR
		= new EditModeLeaveUnsavedBehavior("toggleFromAnnotationSaveModeBehavior",
										 EditModeLeaveUnsavedBehavior.KEEP);

	/**
	 * Burn mode uses its own parameter but the same KEEP default as save mode.
	 */
	public static final EditModeLeaveUnsavedBehavior BURNMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR
		= new EditModeLeaveUnsavedBehavior("toggleFromAnnotationBurnModeBehavior",
										 EditModeLeaveUnsavedBehavior.KEEP);

	/**
	 * Policy to keep/discard unsaved document edits when leaving
	 * DocBuilder mode.
	 */
	public static final EditModeLeaveUnsavedBehavior DOCBUILDERMODE_LEAVE_UNSAVED_DOC_BEHAVIOR
		= new EditModeLeaveUnsavedBehavior("toggleFromDocBuilderModeBehavior",
										 EditModeLeaveUnsavedBehavior.KEEP);

    /**
     * These strings match the values of BurnModeAnnotationEdit; the class's int constants of the
     * same names are the matching indexes.
     */
    public static final String BURNMODE_EDITS_ALL_ANNOTATIONS = "all";

    public static final String BURNMODE_EDITS_BURNANNOTATIONS_ONLY = "burn";

    public static class BurnModeAnnotationEdit
    extends ClosedStringListConfig {
        /**
         * These fields are static but not final, so any code can reassign them. Their values are
         * the indexes of "all" and "burn" in the list below.
         */
        public static int BURNMODE_EDITS_ALL_ANNOTATIONS = 0, BURNMODE_EDITS_BURNANNOTATIONS_ONLY = 1;

        protected BurnModeAnnotationEdit() {
      super("annotationBurnModeEdits", new String[] { "all", "burn" }, BURNMODE_EDITS_ALL_ANNOTATIONS);
    }

    }

    public static final BurnModeAnnotationEdit BURNMODE_ANNOTATION_EDIT = new
            BurnModeAnnotationEdit();

    public static final EditModeArrayConfig EDIT_MODE_TOGGLE = new EditModeArrayConfig();

	/**
	 * If true, the redact confirm dialog is not shown.
	 */
	public static final BooleanConfig NO_REDACT_DIALOG = new BooleanConfig("noRedactDialog", false);

	// Parameter: useAnnotationDefinedModule:
	public static final String USE_ANNOTATION_DEFINED_MODULE_ALWAYS           = "always";

    public static final String USE_ANNOTATION_DEFINED_MODULE_NEVER            = "never";

    public static final String USE_ANNOTATION_DEFINED_MODULE_PROMPT           = "prompt";

    public static final String USE_ANNOTATION_DEFINED_MODULE_HASUNEDITABLE    = "hasuneditable";

    public static final String USE_ANNOTATION_DEFINED_MODULE_HASSOLID         = "hassolid";

    public static final String USE_ANNOTATION_DEFINED_MODULE_HASOUTOFBOUNDS   = "hasoutofbounds";

	/**
	 * The default for useAnnotationDefinedModule is "always". The validator receives this same
	 * default, presumably to fall back on.
	 */
	public static final String USE_ANNOTATION_DEFINED_MODULE_DEFAULT          = USE_ANNOTATION_DEFINED_MODULE_ALWAYS;

	/**
	 * The validator is given the default so that values it rejects can be replaced by it.
	 */
	public static final StringConfig USE_ANNOTATION_DEFINED_MODULE = new StringConfig("useAnnotationDefinedModule", USE_ANNOTATION_DEFINED_MODULE_DEFAULT, new AnnotationDefinedModuleValidator(USE_ANNOTATION_DEFINED_MODULE_DEFAULT));

	// Parameter: EmailUseAnnotationDefinedModule:
	public static final String EMAIL_USE_ANNOTATION_DEFINED_MODULE_DEFAULT = USE_ANNOTATION_DEFINED_MODULE_ALWAYS;

    /**
     * E-mail counterpart of useAnnotationDefinedModule; takes the same values.
     */
    public static final StringConfig EMAIL_USE_ANNOTATION_DEFINED_MODULE = new
            StringConfig("EmailUseAnnotationDefinedModule",
                    EMAIL_USE_ANNOTATION_DEFINED_MODULE_DEFAULT, new AnnotationDefinedModuleValidator(EMAIL_USE_ANNOTATION_DEFINED_MODULE_DEFAULT));

    // Parameter: EnableSaveButtonAfterModuleVersionChange
    /**
     * If the flag is set to true, the save button will be enabled after a
     * module version change.
     */
    public static final BooleanConfig ENABLE_SAVE_BUTTON_AFTER_MODULE_VERSION_CHANGE
        = new BooleanConfig("enableSaveButtonAfterModuleVersionChange", false);

    /**
     * If true, annotations are migrated when the module version changes.
     */
    public static final BooleanConfig MIGRATE_ANNOTATIONS_ON_MODULE_VERSION_CHANGE
        = new BooleanConfig("migrateAnnotationsOnModuleVersionChange", true);

    /**
     * Enabled by default, like migration itself.
     */
    public static final BooleanConfig MIGRATE_ANNOTATIONS_NOTIFICATION
		= new BooleanConfig("migrateAnnotationsNotification", true);

    public static final BooleanConfig OFFICE_EMAIL_INSTALLED
		= new BooleanConfig("officeEmailInstalled", false);

	/**
	 * True disables the annotation-info balloon.
	 */
	public static final BooleanConfig DISABLE_ANNOT_INFO
		= new BooleanConfig("disableAnnotInfo", false);

    // Filter out of bounds annotations
    public static final String FILTER_OUTOFBOUND_ANNOTATION_ACTION_TOPPAGE    = "topofpage";

    public static final String FILTER_OUTOFBOUND_ANNOTATION_ACTION_BOTTOMPAGE = "bottomofpage";

    public static final String FILTER_OUTOFBOUND_ANNOTATION_ACTION_DEFAULT    = FILTER_OUTOFBOUND_ANNOTATION_ACTION_BOTTOMPAGE;

    public static final StringConfig FILTER_OUTOFBOUNDS_ANNOTATION_ACTION = new StringConfig("filterOutOfBoundsAnnotationAction", FILTER_OUTOFBOUND_ANNOTATION_ACTION_DEFAULT,
            new ParamValidator() {
                // Anything other than "topofpage" or "bottomofpage", compared case-insensitively,
                // falls back to the default; null or empty input also yields the default, so the
                // result is never empty.
                public String validate(String value, Config key, jiAbstractConfig source) {
                    String property = FILTER_OUTOFBOUND_ANNOTATION_ACTION_DEFAULT;

                    if(!jiUtilSimple.isEmpty(value)) {
                        String lowcaseValue = jiBaseUtil.toLowerCase(value);
                        if (lowcaseValue.equals(FILTER_OUTOFBOUND_ANNOTATION_ACTION_TOPPAGE) ||
                            lowcaseValue.equals(FILTER_OUTOFBOUND_ANNOTATION_ACTION_BOTTOMPAGE)) {
                                // The lowercased form is stored, so "TopOfPage" is returned as
                                // "topofpage" and callers can compare against the constants with
                                // equals.
                                property = lowcaseValue;
                        }
                    }

                    return property;
                }
            });

    /**
     * If true, uneditable annotations are always burned.
     */
    public static final BooleanConfig ANNOTATION_BURN_UNEDITABLE_ALWAYS
        = new BooleanConfig("burnUneditableAnnotations", true);

    /**
     * Enables the continuous page view.
     */
    public static final BooleanConfig CONTINUOUS_DOCUMENT_ENABLED = new BooleanConfig("continuousPageViewEnabled", true);

	/** Array of substitutions to apply to text annotations. */
	public static final StringArrayConfig ANNOTATION_SUBSTITUTIONS = new StringArrayConfig("annotationSubstitution");

	/** Array Seperator for ANNOTATION_SUBSTITUTIONS, used between the two values. */
	public static final StringConfig ANNOTATION_SUBSTITUTION_DELIM_1 = new StringConfig("annotationSubstitutionDelimiter1", ":");

	/** Array Seperator for ANNOTATION_SUBSTITUTIONS, used between multiple substitutions. */
	public static final StringConfig ANNOTATION_SUBSTITUTION_DELIM_2 = new StringConfig("annotationSubstitutionDelimiter2", ",");

	/** Array Seperator for ANNOTATION_SUBSTITUTIONS, used to seperate multiple entries on one string. */
	public static final StringConfig ANNOTATION_SUBSTITUTION_DELIM_3 = new StringConfig("annotationSubstitutionDelimiter3", "=");

	/** String location/filename for values file for annotation templates. */
	public static final StringConfig ANNOTATION_TEMPLATE_VALUES_FILE = new StringConfig("annotationTemplateValuesFile");

	/** Memory limit for the Excel filter. */
	public static final IntegerConfig EXCEL_MEMORY_LIMIT         = new IntegerConfig("excelMemoryLimit", 32);

	/** Indicates if hidden cells are supported or not. */
	public static final BooleanConfig EXCEL_HIDDEN_CELLS_SUPPORT = new BooleanConfig("excelHiddenCellsSupport", false);

    /** Setting for how hidden cells should be handled: pref (use the value set
     * in preferences), hide or show. */
    public static final HiddenObjects EXCEL_HIDDEN_CELLS
        = new HiddenObjects("excelHiddenCells", HiddenObjects.PREF);

    /** Enables debugging of the Excel filter. */
	public static final BooleanConfig EXCEL_ENABLE_DEBUG         = new BooleanConfig("excelDebug", false);

/** Routes the text/html MIME types to the default browser. */
    public static final BooleanConfig ROUTE_HTML_DEFAULT_BROWSER
        = new BooleanConfig("routeHtmlDefaultBrowser", false);

	/**
	 * Comma-separated annotation types (RULER, ANGLE, SQUARE, CIRCLE) whose
	 * disabling is overridden. Invalid entries are logged and dropped.
	 */
	public static final String OVERRIDDEN_DISABLED_ANNOTATION_RULER      = "RULER";

    public static final String OVERRIDDEN_DISABLED_ANNOTATION_ANGLE     = "ANGLE";

    public static final String OVERRIDDEN_DISABLED_ANNOTATION_SQUARE    = "SQUARE";

    public static final String OVERRIDDEN_DISABLED_ANNOTATION_CIRCLE    = "CIRCLE";

	/**
	 * The parameter name is spelled "overriden" with a single d, and configuration files must use
	 * that exact spelling.
	 */
	public static final StringConfig OVERRIDDEN_DISABLED_ANNOTATIONS    = new StringConfig("overridenDisabledAnnotations", "", new ParamValidator(){
        // Keeps only RULER, ANGLE, SQUARE and CIRCLE, uppercased and trimmed, joined by ", ". For
        // example " ruler,foo,Circle" gives "RULER, CIRCLE" after logging "FOO" as invalid.
        public String validate(String value, Config key, jiAbstractConfig source) {
			String property = "";
			if(!jiUtilSimple.isEmpty(value)) {
                // Empty tokens such as those from "RULER,,ANGLE" fail the check below and are
                // logged as invalid rather than skipped silently. Duplicates are not removed, so
                // "ruler,RULER" gives "RULER, RULER".
                String [] annotations = value.split(",");
				for(int idx = 0; idx < annotations.length; idx++){
					// Uppercasing happens before trimming; the comparison is case-insensitive and
					// ignores surrounding spaces.
					String annot = jiUtilSimple.toUpperCase(annotations[idx]).trim();
					if(!(annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_RULER) ||
						annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_ANGLE) ||
                        annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_SQUARE) ||
                        annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_CIRCLE))) {
                            // The log names the uppercased, trimmed token, not the raw text the
                            // user entered.
                            jiLogManager.logText(source.parentId,
                                "Invalid value specified for " + key.getName() + ": " + annot);
                        continue;
                    }
					property += annot + ", ";
				}
			}

			// Strips the trailing ", " added after the last accepted entry; when nothing was
			// accepted the result is the empty default.
			return property.endsWith(", ") ? property.substring(0, property.length() - 2) : property;
		}});

    /**
     * Enable/disable view one server check.
     */
    public static final BooleanConfig VIEWONE_SERVER_CHECK = new BooleanConfig("viewOneServerCheck", true);

    /**
     * Number of retries on view one server check.
     */
    public static final IntegerConfig VIEWONE_SERVER_CHECK_RETRY = new IntegerConfig("viewOneServerCheckRetry", 1);

    /** Allowed MIME types of documents that can be opened in redact mode */
    public static final StringArrayConfig REDACT_ALLOW_MIME_TYPE = new StringArrayConfig("redactAllowMimeType");

    /** Excluded MIME types of documents that cannot be opened in redact mode */
    public static final StringArrayConfig REDACT_DENY_MIME_TYPE = new StringArrayConfig("redactDenyMimeType");

    /**
     * If true, local files can also be opened in redact mode.
     */
    public static final BooleanConfig ALLOW_LOCAL_FILE_REDACT = new BooleanConfig("allowLocalFileRedact");

    /**
     * The band buffer size used with banding is set separately by JAVAPRINT_BANDBUFFERSIZE.
     */
    public static final JavaPrintBanding JAVAPRINT_BANDING = new JavaPrintBanding();

    /** Escapes parameters passed to callback calls. */
    public static final BooleanConfig ESCAPE_CALLBACK_PARAMS
        = new BooleanConfig("escapeCallbackParams", true);

    /**
     * The document id.
     */
    public static final StringConfig DOC_ID = new StringConfig("docId");

    /** If set to true, then annotations that have not been
     * placed will be ignored on annotation save.
     */
    public static final BooleanConfig ANNOTATIONSAVE_IGNORE_NONPLACED
        = new BooleanConfig("annotationSaveIgnoreNonSaved", true);

    /**
     * Uses a single-page document layout.
     */
    public static final BooleanConfig SINGLE_PAGE_LAYOUT
        = new BooleanConfig("singlePageLayout", true);

	/**
	 * If set to true, embedded XML in e-mail documents is ignored.
	 */
	public static final BooleanConfig EMAIL_IGNORE_EMBEDDED_XML
		= new BooleanConfig("emailIgnoreEmbeddedXML", true);

    /**
     * If true, page number tool bars are shown. If false, they are not shown.
     */
    public static final BooleanConfig TOOLBAR_PAGER = new BooleanConfig("toolbarPager", true);

    /**
     * If true, page number bars are shown as part of the scrollbar area.
     */
    public static final BooleanConfig SCROLLBAR_PAGER = new BooleanConfig("scrollbarPager", false);

    /**
     * If true, scroll bars are displayed as thin widgets.
     */
    public static final BooleanConfig DISCREET_SCROLLBARS = new BooleanConfig("discreetScrollbars", true);

    /**
     * If true, page thumbnails are displayed floating.
     */
    public static final BooleanConfig FLOATING_THUMBS = new BooleanConfig("floatingThumbs", false);

    /**
     * Disabled by default, as FLOATING_THUMBS is.
     */
    public static final BooleanConfig INTEGRATED_THUMBS = new BooleanConfig("integratedThumbs", false);

    /**
     * Chooses the viewing mode. The viewing mode can be one of fullpage,
     * thumbsleft, thumbstop, thumbsright, thumbsbottom, thumbsonly or
     * <code>twopage</code>.
     */
    public static final ViewModeList VIEW_MODE = new ViewModeList("viewmode");

    /**
     * Chooses the annotation toolbar placement. The placement can be either
     * left or right
     */
    public static final AnnotationsToolbarModeList ANN_TOOLBAR_MODE = new AnnotationsToolbarModeList("annToolbarMode");

    /**
     * @see #VIEW_MODE
     */
    public static final ViewModeList NW_VIEW_MODE = new ViewModeList("nwviewmode");

    /**
     * Sets the size for the toobars used by the viewer.
     */
    public static final IntegerConfig TOOLBAR_SIZE = new IntegerConfig("toolbarSize", -1);

    /**
     * If true, enable font substitution warnings.  By default it is false.
     */
    public static final BooleanConfig ENABLE_FONT_SUBSTITUTION_WARNING = new BooleanConfig("enableFontSubstitutionWarning", false);

    /**
     * The band buffer size in bytes used during printing with banding enabled.
     */
    public static final IntegerConfig JAVAPRINT_BANDBUFFERSIZE = new IntegerConfig("javaprintBandBufferSize", 5*1024*1024);

    /**
     * Enables the full-screen toggle.
     */
    public static final BooleanConfig FULLSCREEN_TOGGLE = new BooleanConfig("fullScreenToggle", false);

    /**
     * Fit to screen on the tablet client.
     */
    public static final BooleanConfig FIT_SCREEN_TABLET = new BooleanConfig("fitScreenTablet", true);

    /**
     * This is the desktop equivalent of the
     * <code>fitScreenTablet</code>.
     */
    public static final BooleanConfig FIT_SCREEN_DESKTOP = new BooleanConfig("fitScreenDesktop", false);

    /**
     * It is used to set the viewer's background color.
     */
    public static final ColorConfig BACK_COLOR = new ColorConfig("backColor", null);

    /**
     * Defaults to best fit.
     */
    public static final ScaleList SCALE = new ScaleList();

    /**
     * Defaults to AUTO.
     */
    public static final EnhanceList ENHANCEMODE = new EnhanceList();

    /**
     * An int used to determine the viewer's picker's view mode. The modes are
     * FULLPAGE, THUMBSLEFT, THUMBSTOP, THUMBSRIGHT, THUMBSBOTTOM and THUMBSONLY.
     * The default value is FULLPAGE
     */
    public static final ViewPickerModeList VIEWPICKER_MODE = new ViewPickerModeList();

    /**
     * Mode for the picker: annotate, redact or docbuilder.
     */
    public static final EditPickerModeList EDITPICKER_MODE = new EditPickerModeList();

    /**
     * Method used to determine the reading direction of text.
     */
    public static final IntegerConfig UV_TEXT_ORDER_METHOD = new IntegerConfig("uvTextDirectionMethod", 0);

    /**
     * If set to true, then automatic text alignment will be performed for
     * annotations.
     */
    public static final BooleanConfig ANNOTATION_TEXT_ALIGNMENT = new BooleanConfig("annotationTextAlignment", true);

    /**
     * If set, used in addition to ANNOTATION_TEXT_ALIGNMENT to control
     * FileNet text annotation alignment.
     */
    public static final BooleanConfig FILENET_ANNOTATION_TEXT_ALIGNMENT = new BooleanConfig("filenetAnnotationTextAlignment");

	/**
	 * Timeout for opening a document.
	 */
	public static final IntegerConfig DOC_OPEN_TIMEOUT =
		new IntegerConfig("docOpenTimeout", 300, null);

    /**
     * Used to set text annotation line color when the
     * <code>linecolor</code> is -1 and <code>transparent</code> is true.
     */
    public static final BooleanConfig TEXTANNOTATION_NO_LINETRANSPARENT_FILLCOLOR = new BooleanConfig("TextAnnotationNoLineTransparentFillColor");

    /**
     * Enabled by default.
     */
    public static final BooleanConfig DOCN_LOADONCE = new BooleanConfig("docnLoadOnce", true);

	/**
	 * If set, the user is prompted whether annotations should be automatically
	 * burned when the document is closed.
	 */
	public static final BooleanConfig ANNOTATION_AUTO_BURN_PROMPT_ONCLOSE
		= new BooleanConfig("annotationAutoBurnPromptOnClose", true);

	/**
	 * If set, annotations are automatically burned when the document is closed.
	 */
	public static final BooleanConfig ANNOTATION_AUTO_BURN_ONCLOSE
		= new BooleanConfig("annotationAutoBurnOnClose");

	/**
	 * If set, the user is prompted about unsaved DocBuilder modifications
	 * when the document is closed.
	 */
	public static final BooleanConfig DOCBUILDER_UNSAVED_PROMPT_ONCLOSE
		= new BooleanConfig("docBuilderUnsavedPromptOnClose", true);

    /**
     * Sets whether the system colors will be used for a viewer's background
     * and text. Default value is IF_HIGH_CONTRAST.
     */
    public static final UseSystemColors USE_SYSTEM_COLORS = new UseSystemColors("useSystemColors", UseSystemColors.IF_HIGH_CONTRAST);

    /**
     * Controls whether Office documents may be redacted via Office to PDF
     * conversion.
     */
    public static final BooleanConfig ENABLE_OFFICE_TO_PDF_REDACTION = new BooleanConfig("enableOfficeToPDFRedaction", false);

    /**
     * Set it to 'true' to support saving Office documents to PDF.
     */
    public static final BooleanConfig SAVE_OFFICE_TO_PDF = new BooleanConfig("saveOfficeToPDF", false);

    /**
     * Parameter for initial focus, which defaults to "true".
     */
    public static final BooleanConfig INITIAL_FOCUS = new BooleanConfig("initialFocus", true);

    /**
     * Set it to 'true' to enable PDF text extraction.
     */
    public static final BooleanConfig ENABLE_PDF_TEXT_EXTRACTION = new BooleanConfig("enablePDFTextExtraction", true);

    /**
     * Enables viewing of HTML documents.
     */
    public static final BooleanConfig VIEW_HTML = new BooleanConfig("viewHTML", false);

    /**
     * Enables viewing of RTF documents.
     */
    public static final BooleanConfig VIEW_RTF = new BooleanConfig("viewRTF", false);

    /** Fires the open-document event also on error. */
    public static final BooleanConfig FIRE_OPENDOC_ON_ERROR = new BooleanConfig("fireOpenDocEventOnError");

    /**
     * If true the image toolbar starts collapsed.
     */
    public static final BooleanConfig IMAGE_TOOLBAR_COLLAPSED = new BooleanConfig("imageToolbarCollapsed,imageToolbarFolded", false);

	/**
	 * A three-valued flag. The constants are indices into the value list passed to the superclass,
	 * so their order must match it.
	 */
	public static class TriStateConfig extends ClosedStringListConfig {
		/**
		 * FALSE, TRUE and UNSET are the positions of "false", "true" and "unset" in the list
		 * below.
		 */
		public static final int FALSE = 0, TRUE = 1, UNSET = 2;
		/**
		 * UNSET is the default index, so a parameter left out reads as 2 rather than as false.
		 */
		public TriStateConfig(String paramName) { super(paramName, new String[] { "false", "true", "unset" }, UNSET); }
	}

	/**
	 * A closed list of orientations, chosen by index.
	 */
	public static class ToolbarOrientationStringListConfig extends ClosedStringListConfig {
		/**
		 * These indices must stay in step with the order of the list in the constructor: 0 is
		 * "auto", 1 is "landscape", 2 is "portrait".
		 */
		public static int AUTO = 0, LANDSCAPE = 1, PORTRAIT = 2; 
		protected ToolbarOrientationStringListConfig(String paramName, int defaultIndex) {
			super(paramName, new String[] { "auto", "landscape", "portrait", }, defaultIndex);
		}
	}

	
	/**
	 * The parameter name holds two comma-separated names, so the flag carries both spellings.
	 */
	public static final BooleanConfig VIEW_TOOLBAR_COLLAPSED = new BooleanConfig("viewToolbarCollapsed,viewToolbarFolded", false);

    public static final BooleanConfig ANNOTATION_TOOLBAR_COLLAPSED = new BooleanConfig("annotationToolbarCollapsed", false);

	
	/**
	 * These strings repeat the entries of the orientation list. A change here has to be made there
	 * too.
	 */
	public static final String TOOLBAR_ORIENTATION_AUTO = "auto";

    public static final String TOOLBAR_ORIENTATION_LAND = "landscape";

    public static final String TOOLBAR_ORIENTATION_PORTRAIT = "portrait";

	/**
	 * The default index AUTO selects "auto".
	 */
	public static final ToolbarOrientationStringListConfig TOOLBAR_ORIENTATION = new ToolbarOrientationStringListConfig(
				"toolbarOrientation", ToolbarOrientationStringListConfig.AUTO);

    public static final BooleanConfig FILENET_NOTEID_ZORDER_FIX = new BooleanConfig("filenetNoteIdZOrderFix", true);

    public static final BooleanConfig EVENTHANDLER_JSON_THIRDPARAM = new BooleanConfig("eventHandlerJSON", true);

    public static final BooleanConfig THUMBS_SEARCH_ENABLED = new BooleanConfig("thumbsSearchEnabled", true);

    public static final BooleanConfig ANNOTATIONS_SERVERRENDER = new BooleanConfig("annotationServerRender", false);

    public static final BooleanConfig COPY_ANNOTATION_TEMPLATE_ACROSS_PAGES = new BooleanConfig("copyAnnotationTemplateAcrossPages", true);

    public static final BooleanConfig REENABLE_TEXT_ANNOT_CLIPPING = new BooleanConfig("reEnableTextAnnotClipping", false);

	/**
	 * No default is passed, so the default comes from the BooleanConfig one-argument constructor.
	 */
	public static final BooleanConfig FILENET_ALLOW_WANGANNOTATION_SAVE = new BooleanConfig("filenetAllowWangAnnotationSave");

    public static final BooleanConfig ALLOW_DOCUMENT_FONT_SUBSTITUTIONS = new BooleanConfig(
			"allowDocumentFontSubstitutions", true);

    public static final IntegerConfig WATCHDOG_WAIT = new IntegerConfig(
			"watchdogWait", 130000, new ParamValidator() { public String validate(String strValue, Config config, jiAbstractConfig abstractConfig) {
						int value = jiBaseUtil.parseInt(strValue, 30000); 
						return Integer.toString(value <= 0 ? 30000 : value); }});

    public static final IntegerConfig PREFETCH_PARAM = new IntegerConfig("prefetchSize", -1);

    public static final IntegerConfig CLIENT_PREFETCH_PARAM = new IntegerConfig("clientPrefetchSize", 7);

    public static final BooleanConfig OFFICE_ADDITIONAL_FONTS_SUPPLIED = new BooleanConfig(
			"officeAdditionalFontsSupplied", false);

    public static final BooleanConfig RENDER_OLE_IN_EMAIL = new BooleanConfig("renderOLEinEmail", false);

    public static final BooleanConfig CUSTOM_EMAIL_IMG_RENDER = new BooleanConfig("customEmailImageRender", false);

    public static final IntegerConfig CLEAR_IMAGE_DELAY = new IntegerConfig("clearImageDelay", 500);

    public static final BooleanConfig QUEUE_NETWORK_REQUESTS = new BooleanConfig("queueNetworkRequests", true);

    public static final BooleanConfig RETRY_NETWORK_REQUESTS = new BooleanConfig("retryNetworkRequests", true);

    public static final IntegerConfig OFFLINE_NETWORK_DETECT_TIMEOUT = new IntegerConfig("offlineDetectionTimeout", 5000);

    public static final IntegerConfig CONCURRENT_NETWORK_REQUESTS = new IntegerConfig("concurrentNetworkRequests", 6);

    public static final IntegerConfig CONCURRENT_THUMBNAIL_NETWORK_REQUESTS = new IntegerConfig("concurrentThumbnailNetworkRequests", 2);

    public static final BooleanConfig PLATFORM_INDEPENDANT_PDF_USE_CUSTOM_RENDERER = new BooleanConfig(
			"platformIndependentPdfUseCustomRenderer", true);

    public static final BooleanConfig PLATFORM_INDEPENDANT_PDF_TTFONT_HINTING = new BooleanConfig(
			"useJavaPdfTTFontHinting", true);

    public static final BooleanConfig PLATFORM_INDEPENDANT_PDF_SOFT_CLIPPING = new BooleanConfig(
			"useJavaPdfSoftClipping", true);

    public static final BooleanConfig ENABLE_JAVA_PDF_DOWNSAMPLING = new BooleanConfig(
			"enableJavaPdfDownsampling", false);

    public static final BooleanConfig USE_CUSTOM_RENDERER_ALWAYS = new BooleanConfig(
			"platformIndependentPdfUseCustomRendererAlways", true);

    public static final BooleanConfig ENABLE_JAVA_PDF_ANTI_ALIASING = new BooleanConfig(
			"enableJavaPdfAntiAliasing", true);

    public static final BooleanConfig USE_CUSTOM_DECODER = new BooleanConfig(
			"platformIndependentPdfUseCustomDecoder", true);

    public static final BooleanConfig JRE6_SLOW_SUPPORT = new BooleanConfig("JRE6SlowSupport", false);

	/**
	 * The stored value is either 0 or a ratio from 2 to 1200.
	 */
	public static final IntegerConfig JPEG_ALLOWABLE_XYRATIO = new IntegerConfig(
			"JPEGAllowableXYRatio", 50, new ParamValidator() {
				public String validate(String strValue, Config config,
						jiAbstractConfig abstractConfig) {
					// An unparsable value falls back to 50, the declared default.
					int allowableRatio = jiBaseUtil.parseInt(strValue, 50);
					// A value of 0 is kept as given and skips the range check.
					if(allowableRatio != 0) {
						// The sign is dropped, so -3 is stored as 3.
						allowableRatio = Math.abs(allowableRatio);
						// Values that end up 1 or over 1200 become 0. For example, 1, -1 and 1500
						// are all stored as 0.
						if(allowableRatio <= 1 || allowableRatio > 1200) allowableRatio = 0;
					}
					return Integer.toString(allowableRatio);
				}			
	});

	/**
	 * 4 * 1024 * 1024 = 4194304 bytes.
	 */
	private static final int JAVA_PDF_MAX_DIB_BAND_MEMORY_DEFAULT = 4 * 1024 * 1024;

    public static final IntegerConfig JAVA_PDF_MAX_DIB_BAND_MEMORY = new IntegerConfig(
			"JavaPdfMaxDibBandMemory", JAVA_PDF_MAX_DIB_BAND_MEMORY_DEFAULT, new ParamValidator() {
				public String validate(String strValue, Config config, jiAbstractConfig abstractConfig) {
					// An unparsable value falls back to the 4194304 default.
					int value = jiBaseUtil.parseInt(strValue,
							JAVA_PDF_MAX_DIB_BAND_MEMORY_DEFAULT);
					// 5120 is the floor, so an entry of 1000 is stored as 5120. Larger values are
					// kept as given, with no upper bound.
					if (value < 5120)
						value = 5120;
					return Integer.toString(value);
				}
			});

    public static final BooleanConfig MEMORYIMAGE_CUSTOMRASTER
			= new BooleanConfig("MemoryImageCustomRaster", false);

	/**
	 * This default is decimal, 20000000 bytes, while the floor below is binary, 4194304 bytes.
	 */
	private static final long EMBEDDEDIMAGE_MAXBUFFERSIZE_DEFAULT = 20 * 1000 * 1000;

    public static final LongConfig EMBEDDEDIMAGE_MAXBUFFERSIZE = new LongConfig(
			"EmbeddedImageMaxBufferSize", EMBEDDEDIMAGE_MAXBUFFERSIZE_DEFAULT, new ParamValidator() {
				public String validate(String strValue, Config config, jiAbstractConfig abstractConfig) {
					// This starts at the default, so when parseLong throws NumberFormatException
					// on a bad or null string, the default goes on to the floor check.
					long value = EMBEDDEDIMAGE_MAXBUFFERSIZE_DEFAULT;
					try {
						value = Long.parseLong(strValue);
					} catch (NumberFormatException e) {
					}
					// Anything below 4 * 1024 * 1024 = 4194304 is raised to it. For example,
					// 1000000 becomes 4194304.
					if (value < 4 * 1024 * 1024)
						value = 4 * 1024 * 1024;
					return Long.toString(value);
				}
			});

		
	/**
	 * This uses the one-argument constructor, the same as the other flags declared without a
	 * default.
	 */
	public static final BooleanConfig CONVERT_8BIT_TO_24BIT = new BooleanConfig("8BitconvertTo24Bit");

    public static final BooleanConfig LOCALHOST_LOCALFILE = new BooleanConfig("localhostLocalFile");

    public static final IntegerConfig RETRIEVAL_MODE = new IntegerConfig("retrievalMode", 0);

    public static final StringConfig RETRIEVAL_MODE_VALUE_PAIR
			= new StringConfig("retrievalModeValuePair", "&transient=getpagecount::true");

    public static final BooleanConfig PDF_PRE_SCAN = new BooleanConfig("PDFPreScan", false);

    public static final BooleanConfig PDF_MISSING_FONT_RESOURCES_WARNING
			= new BooleanConfig("PDFMissingFontResourcesWarning", true);

    public static final BooleanConfig PDF_FONT_RESOURCES_SUPPLIED
			= new BooleanConfig("PDFfontResourcesSupplied", false);

    public static final StringConfig PDF_FONT_RESOURCES_INDEX = new StringConfig("PDFfontResourcesIndex");

    public static final StringConfig TEMPORARY_FILE_CONFIGURATION = new StringConfig("TemporaryFileConfiguration");

    public static final BooleanConfig DOCKED_CONTEXT_MENU
			= new BooleanConfig("dockedContextMenu", false);

    public static final BooleanConfig AREA_ZOOM_STICKY
			= new BooleanConfig("areaZoomSticky", true);

    public static final BooleanConfig AREA_ZOOM_ENABLED
			= new BooleanConfig("areaZoomEnabled", true);

    public static final BooleanConfig AREA_CROP_STICKY
			= new BooleanConfig("areaCropSticky", true);

    public static final BooleanConfig AREA_CROP_ENABLED
			= new BooleanConfig("areaCrop", true);

    public static final BooleanConfig SAVEPAGE_ALWAYS_OUTPUT_TIFF
			= new BooleanConfig("savePageAlwaysOutputTIFF", true);

    public static final BooleanConfig OLD_FILTER_ABORT_CHECK
			= new BooleanConfig("oldFilterAbortCheck", false);

    public static final BooleanConfig ALLOW_STREAMING_FONT_SUBSTITUTIONS
			= new BooleanConfig("allowStreamingFontSubstitutions", true);

    public static final BooleanConfig ALLOW_REDACTION_FONT_SUBSTITUTIONS
			= new BooleanConfig("allowRedactionFontSubstitutions", false);

    public static final BooleanConfig ALLOW_CONVERSION_FONT_SUBSTITUTIONS
			= new BooleanConfig("allowConversionFontSubstitutions", true);

    public static final BooleanConfig ALLOW_OTF_FONTS
			= new BooleanConfig("allowOTFFonts", true);

    public static final BooleanConfig TEXT_SELECTION_LINE_MODE
			= new BooleanConfig("textSelectionLineMode", false);

    public static final ColorConfig TEXT_SELECTION_COLOR
			= new AlphaColorConfig("textSelectionColor", new Color(105, 105, 105, 150));

    public static final BooleanConfig ANIMATE_TRANSFORMS
			= new BooleanConfig("animateTransforms", true);

    public static final BooleanConfig FILENET_IGNORE_INDIVIDUAL_ANNOTATION_ITEM_ERRORS
			= new BooleanConfig("filenetIgnoreIndividualAnnotationItemErrors", true);

		
	/**
	 * This has no parameter name, unlike the other entries.
	 */
	public static final HiddenBooleanConfig FILENET_SECURITYDIALOG_TEST = new HiddenBooleanConfig();

    public static final StringConfig EVENT_HANDLER = new StringConfig("eventHandler");

    public static final StringConfig EVENT_INTEREST = new StringConfig("eventInterest");

    public static final StringConfig ANNOTATION_POST_PREFIX = new StringConfig("annotationPostPrefix");

    public static final StringConfig ANNOTATION_SAVE_POST = new StringConfig("annotationSavePost");

    public static final StringConfig ANNOTATION_SAVE_SERVLET = new StringConfig("annotationSaveServlet");

    public static final StringConfig ANNOTATION_SAVE_METHOD = new StringConfig("annotationSaveMethod");

    public static final StringConfig USERID = new StringConfig("userId");

    public static final BooleanConfig USER_ADMIN = new BooleanConfig("userAdmin");

    public static final StringConfig LANGUAGE = new StringConfig("language");

	/**
	 * Pages are numbered from 1, which is the default.
	 */
	public static final IntegerConfig PAGE = new IntegerConfig("pageNumber", 1);

    public static final BooleanConfig FILE_BUTTONS = new BooleanConfig("fileButtons", true);

    public static final BooleanConfig FILE_BUTTON_OPEN = new BooleanConfig("fileButtonOpen", true);

    public static final BooleanConfig FILE_BUTTON_CLOSE = new BooleanConfig("fileButtonClose", true);

    public static final BooleanConfig FILE_BUTTON_SAVE = new BooleanConfig("fileButtonSave", false);

    public static final BooleanConfig PAGE_BUTTONS = new BooleanConfig("pageButtons", true);

    public static final BooleanConfig IMAGE_BUTTONS = new BooleanConfig("imageButtons", true);

    public static final BooleanConfig DISPLAY_DOC_BUTTONS = new BooleanConfig("displayDocButtons", true);

    public static final StringConfig VISIBLE_IMAGE_BUTTONS = new StringConfig("visibleImageButtons");

    public static final BooleanConfig INVERT_BUTTONS 	= new BooleanConfig("invertButtons", true);

    public static final BooleanConfig FLIP_BUTTONS = new BooleanConfig("flipOptions");

    public static final BooleanConfig ZOOM100_OPTIONS = new BooleanConfig("zoom100Options", true);

    public static final BooleanConfig PRINT_BUTTONS = new BooleanConfig("printButtons", true);

    public static final BooleanConfig PRINT_TO_PDF_VIRTUAL = new BooleanConfig("printToPdfVirtual", true);

    public static final BooleanConfig PRINT_TO_SERVER_VIRTUAL = new BooleanConfig("printToServerVirtual", false);

    public static final BooleanConfig NEW_WIN_BUTTON = new BooleanConfig("newWindowButtons", true);

    public static final BooleanConfig VIEW_BUTTONS = new BooleanConfig("viewButtons", true);

    public static final StringConfig VIEW_BUTTONS_DETAIL = new StringConfig("viewButtonsDetail");

	/**
	 * The default is UNSET unless "allButtons" is given as "false" or "true".
	 */
	public static final TriStateConfig ALL_BUTTONS = new TriStateConfig("allButtons");

    public static final BooleanConfig VISUAL_EFFECT_BUTTONS = new BooleanConfig("visualEffectButton", true);

    public static final BooleanConfig VISUAL_EFFECT_JS_API = new BooleanConfig("visualEffectJSAPI", true);

    public static final BooleanConfig DOCBUILDER_BUTTONS = new BooleanConfig("docBuilderButtons", true);

    public static final BooleanConfig DOCBUILDER_BUTTON_CUT = new BooleanConfig("docBuilderButtonCut", true);

    public static final BooleanConfig DOCBUILDER_BUTTON_COPY = new BooleanConfig("docBuilderButtonCopy", true);

    public static final BooleanConfig DOCBUILDER_BUTTON_PASTE = new BooleanConfig("docBuilderButtonPaste", true);

    public static final BooleanConfig ALLOW_ANNOTATION_AUTOMATIC_LOADING
			= new BooleanConfig("allowAnnotationAutomaticLoading", true);

    public static final BooleanConfig PRIORITY_QUEUE_NETWORK_REQUESTS = new BooleanConfig("priorityQueueNetworkRequests", true);

    public static final BooleanConfig THUMBNAIL_GENERATION_WAITFORSTOP = new BooleanConfig("thumbnailGenerationWaitForStop", true);

    public static final BooleanConfig AUTO_ROTATE_PRINTED_PAGES = new BooleanConfig("autoRotatePrintedPages", false);

    public static final BooleanConfig HTTP_USE_CONTENTLENTH_ONLY = new BooleanConfig("httpUseContentLengthOnly", true);

    public static final BooleanConfig HTTP_TEST_ALL_NON_SUCCESS_STATUSCODES = new BooleanConfig("HttpTestAllNonSuccessStatusCodes", true);

    public static final BooleanConfig ENABLE_ATTACHMENT_REDACTION = new BooleanConfig("enableAttachmentRedaction", false);

	
	/**
	 * These three toolbar entries take arrays of strings rather than a single value.
	 */
	public static final StringArrayConfig BAR1BUTTON_TOP = new StringArrayConfig("bar1Button");

    public static final StringArrayConfig BAR1AFTER_BUTTON_TOP = new StringArrayConfig("bar1AfterButton");

    public static final StringArrayConfig BAR2BUTTON_BOTTOM = new StringArrayConfig("bar2Button");

    /**
     * Validates the tile X and Y sizes. It returns either "-1" or a whole number of at least 100
     * as a string, never null.
     */
    public static class TileSizeParamValidator implements ParamValidator {
        @Override
        public String validate(String value, Config config, jiAbstractConfig convertLogger) {
            // Unparseable input falls back to DEFAULT_TILE_SIZE, so a value such as "abc" becomes
            // "3000". DEFAULT_TILE_SIZE is declared further down the class, but that is fine
            // because it is a compile-time constant.
            int size = jiBaseUtil.parseInt(value, DEFAULT_TILE_SIZE);
            // Any negative size collapses to the single value "-1", so -5 and -1000 both become
            // "-1". Code reading the tile size must treat -1 as a special value rather than as a
            // dimension.
            if (size < 0) {
                value = "-1";
            } else {
                // Non-negative sizes are raised to at least 100, so 0 becomes "100" and 40 becomes
                // "100". Values of 100 or more pass through, for example 250 stays "250".
                if (size < 100) {
                    size = 100;
                }
                value = size + "";
            }
            return value;
        }
    }

    /**
     * Validates a thumbnail width or height. Each instance carries its own fallback, so width and
     * height can have different defaults (184 and 189) while sharing this logic.
     */
    public static class ThumbnailDimensionParamValidator implements ParamValidator {
        private final int defaultValue;

        public ThumbnailDimensionParamValidator(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String validate(String value, Config targetConfig, jiAbstractConfig convertLogger) {
            // Unparseable input yields the instance default directly, so the else branch below
            // only handles values that parsed but were zero or negative.
            int thumbnailDimension = jiBaseUtil.parseInt(value, defaultValue);
            // Only strictly positive dimensions are kept. For example, 0 and -20 both fall back to
            // the default.
            if (thumbnailDimension > 0) {
                // The value is re-formatted from the parsed integer, so any accepted input is
                // returned in its parsed integer form rather than as the original text.
                value = thumbnailDimension + "";
            } else {
                value = defaultValue + "";
            }
            return value;
        }
    }

    /**
     * The index constants must match positions in the names array passed to super. DISC is 1
     * because "disc" is at index 1, so reordering one requires reordering the other.
     */
    public static class DibDataStorageMode extends ClosedStringListConfig {
        public static final int DEFAULT = 0;
        public static final int DISC = 1;
        public static final int MEMORY = 2;

        public DibDataStorageMode() {
            // The third argument is an index into the names array, so DEFAULT (0) makes "default"
            // the initial mode.
            super("dibDataStorageMode", new String[]{"default", "disc", "memory"}, DEFAULT);
        }
    }

    /**
     * As with DibDataStorageMode, each constant is the index of its name in the array given to
     * super, so ROUND (0) refers to "round".
     */
    public static class MagnifierShape extends ClosedStringListConfig {
        public static final int ROUND = 0;
        public static final int SQUARE = 1;

        public MagnifierShape() {
            // ROUND, at index 0, is the initial shape.
            super("magnifierShape", new String[]{"round", "square"}, ROUND);
        }
    }

    /**
     * specific the text to add to Export Save Use bar has "export" button
     */
    public static final StringArrayConfig BAR2AFTER_BUTTON_BOTTOM = new StringArrayConfig("bar2AfterButton");

    /**
     * specifies the values and order the menu shows
     */
    public static final StringArrayConfig BAR3BUTTON_ANN = new StringArrayConfig("bar3Button");

    /**
     * specifies any custom text for the menu
     */
    public static final StringArrayConfig BAR3AFTER_BUTTON_ANN = new StringArrayConfig("bar3AfterButton");

    /**
     * specifies the values and order the menu shows - may not be a valid option
     */
    public static final StringArrayConfig BAR4BUTTON_ANNCONTEXT = new StringArrayConfig("bar4Button");

    /**
     * specifies any custom text for the menu - may not be a valid option
     */
    public static final StringArrayConfig BAR4AFTER_BUTTON_ANNCONTEXT = new StringArrayConfig("bar4AfterButton");

    /**
     * indicates to use thread pooling - default value is true
     */
    public static final BooleanConfig THREAD_POOLING = new BooleanConfig("threadPooling", true);

    /**
     * indicates number of milliseconds to elapse before timing out http
     * connection default is 60,000 milliseconds (1 minute)
     */
    public static final IntegerConfig HTTP_READTIMEOUT = new IntegerConfig("httpReadTimeout", 60000);

    /**
     * indicates number of milliseconds to elapse before timing out http
     * connection default is 60,000 milliseconds (1 minute)
     */
    public static final IntegerConfig REDACTION_HTTP_READTIMEOUT = new IntegerConfig("RedactionHttpReadTimeout", 60000);

    /**
     * enable HTML entity encoding in the email module
     */
    public static final BooleanConfig EMAIL_MODULE_ENCODE_HTML_ENTITIES = new BooleanConfig("emailModuleEncodeHtmlEntities");

    /**
     * Use rectangular or well known magnifier
     */
    public static final MagnifierShape MAGNIFIER_SHAPE = new MagnifierShape();

    /**
     * show crosshair in magnifier
     */
    public static final BooleanConfig MAGNIFIER_CROSSHAIR = new BooleanConfig("magnifierCrosshair");

    /**
     * enable advanced options in mag tool
     */
    public static final BooleanConfig MAG_OPTIONS = new BooleanConfig("magoptions", true);

    /**
     * do not add hooks to fix focus in swing parts used
     */
    public static final BooleanConfig DISABLE_FIX_NATIVE_FOCUS_HANDLER = new BooleanConfig("disableFixNativeFocusHandler");

    /**
     * memory limit for image decoding
     */
    public static final IntegerConfig IMAGE_DECODE_MEMORY_LIMIT = new IntegerConfig("imageDecodeMemoryLimit", 1024000);

    /**
     * optimize PDF on open
     */
    public static final BooleanConfig FORCE_OPTIMIZE_PDF_ON = new BooleanConfig("forceOptimizeForPerformancePDFOnOpen", false);

    /**
     * enable extended handling for clipcompressed IS redaction
     */
    public static final BooleanConfig EXTENDED_ANNOT_REDACTION = new BooleanConfig("extendedISredaction");

    /**
     * render greyscale using default color model (for jbig2) - needed for some
     * gs/jbig2 images
     */
    public static final BooleanConfig GREYSCALE_IMAGE_OVERRIDE_PALETTE = new BooleanConfig("gsImageOverridePalette", false);

    /**
     * JPEG tiles
     */
    public static final BooleanConfig ALLOW_JPEG_TILES = new BooleanConfig("allowJpegTiles");

    /**
     * define quality for JPEG tiles
     */
    public static final IntegerConfig JPEG_COMPRESSION_PERCENT = new IntegerConfig("jpegCompressionPercent");

    /**
     * maximum memory for 24-bit conversion
     */
    public static final IntegerConfig MAX_MEMORY_FOR_24BIT_CONVERSION = new IntegerConfig("maxMemoryFor24bitConversion", 50 * 1024 * 1024);

    /**
     * process the no-cache server header
     */
    public static final BooleanConfig PROCESS_NO_CACHE_HEADER = new BooleanConfig("processNoCache", false);

    /**
     * set limit on memory used for a single embedded image.
     */
    public static final IntegerConfig MAX_MEMORY_PER_EMBEDDED_IMAGE = new IntegerConfig("maxMemoryPerEmbeddedImage", 16777216);

    /**
     * render JPEG via disk
     */
    public static final BooleanConfig RENDER_JPEG_VIA_DISK = new BooleanConfig("renderJpegViaDisk");

    /**
     * indicate to use conversion of embedded image streams from DIB rather than
     * JPEGDecoder.
     */
    public static final BooleanConfig DIRECT_FROM_DIB = new BooleanConfig("renderFromDib", true);

    /**
     * use optimized plotter for embedded images
     */
    public static final BooleanConfig OPTIMIZED_PLOTTER = new BooleanConfig("optimizedEmbeddedImageDecoderPlotter", true);

    /**
     * set size of bands JPEG is split into
     */
    public static final IntegerConfig JPEG_BAND_SIZE = new IntegerConfig("jpegDecodeBandSize", 1024 * 1024 * 32);

    /**
     * set the limit of the slices of a JPEG to send to Plotter.
     */
    public static final IntegerConfig MAX_MEMORY_PER_BAND_OPTMIZED_DRAW = new IntegerConfig("maxMemoryForOptimizedDrawBand", 1024 * 1024 * 16);

    /**
     * define lowest count of combined decode and draw line bytes.
     */
    public static final IntegerConfig LINE_BYTES_TRIGGER = new IntegerConfig("lineBytesTrigger", -1);

    /**
     * allows hiding of non editable annots
     */
    public static final BooleanConfig ALLOW_HIDE_NONEDITABLE_ANNOTS = new BooleanConfig("annotationAllowHideAll", false);

    /**
     * Control how CSS that styles the message header is defined. Use of
     * arbitrary strings prevents parsing by the viewer code, allowing deployment
     * specific CSS to be applied without the need to respecify the entire CSS.
     */
    public static final StringConfig CSS_MESSAGE_HEADER_TABLE = new StringConfig("css_messageHeader");

    /**
     * (see above) CSS to apply to the 'header title' cells of the MSG header
     */
    public static final StringConfig CSS_MESSAGE_HEADER_TITLE = new StringConfig("css_messageHeaderTitle");

    /**
     * (see above) CSS to apply to the data cells of the MSG header
     */
    public static final StringConfig CSS_MESSAGE_HEADER_DATA = new StringConfig("css_messageHeaderData");

    /**
     * allow JPEDAL or viewer hidden config handling of PDF mask visibility
     */
    public static final BooleanConfig ALLOW_JPEDAL_MASK_HANDLING = new BooleanConfig("javaPdfAllowMaskHandling", true);

    /**
     * Used to dynamically set the stampContext (base URL after RESTful images)
     * when running within the UI-Toolkit.
     */
    public static final StringConfig IMAGE_STAMP_RES_CONTEXT = new StringConfig("imageStampResourceContext");

    /**
     * Used to dynamically set the codebase (base URL) for the UI-Toolkit when
     * running with pre-built parameters.
     */
    public static final StringConfig CODEBASE_CONTEXT = new StringConfig("codebaseContext");

    /**
     * Used to specify (name, value) attributes for the applet/applet
     * &lt;param/&gt;, separated by commas.
     */
    public static final StringArrayConfig CUSTOM_APPLICATION_PARAMETER = new StringArrayConfig("customAppParameter");

    /**
     * Support recalc of Excel spreadsheet formulas
     */
    public static final BooleanConfig EXCEL_FORCE_RECALC = new BooleanConfig("excelCalculateFormulae", false);

    /**
     * force obscured image data
     */
    public static final BooleanConfig FORCE_OBSCURED_IMAGE_DATA = new BooleanConfig("forceObscuredImageData", false);

    /**
     * enable polling of server progress for newer burn redaction service
     */
    public static final BooleanConfig REDACTION_POLLING_ENABLED = new BooleanConfig("RedactionPolling", true);

    /**
     * change PDF handling as needed for 2 viewer model in toolkit
     */
    public static final BooleanConfig INTERACTIVE_VIEWS = new BooleanConfig("interactiveViews");

    /**
     * allow access to retrieved text
     */
    public static final BooleanConfig ALLOW_RETRIEVAL_TEXT = new BooleanConfig("allowRetrievalText", true);

    /**
     * allow override of base fonts with specific entries from page/doc
     */
    public static final BooleanConfig PDF_FONT_ALIASES_SUPLIED = new BooleanConfig("PDFfontAliasesSupplied", false);

    /**
     * display text and oage number in status bar
     */
    public static final BooleanConfig STATUS_BAR = new BooleanConfig("statusBar", true);

    /**
     * Java HTML editor kit renderer for streamed emails.
     */
    public static final int EMAIL_RENDERER_JAVA_HTML_EDITORKIT = 1;

    /**
     * Renririx HTML renderer for streamed emails.
     */
    public static final int EMAIL_RENDERER_RENRIRIX_HTML = 2;

    /**
     * choice of email display modules
     */
    public static final IntegerConfig EMAIL_RENDERER = new IntegerConfig("emailRenderer", new ParamValidator() {
        @Override
        public String validate(String value, Config targetConfig, jiAbstractConfig convertLogger) {
            // The fallback is the config's own default, so this validator never returns a value
            // other than the default or one of the two renderer codes.
            String defaultValue = ((IntegerConfig) targetConfig).getDefault();

            try {
                int newValue = Integer.parseInt(value);
                // Only codes 1 and 2 are accepted. Any other integer, for example 3 or 0, is
                // silently replaced by the default, with nothing logged.
                if (newValue == EMAIL_RENDERER_JAVA_HTML_EDITORKIT || newValue == EMAIL_RENDERER_RENRIRIX_HTML) {
                    defaultValue = value;
                }
            } catch (Exception e) {
                // A non-numeric or null value reaches this handler and is logged. The default is
                // still returned, so a bad setting never stops configuration from loading.
                jiLogManager.handleException(null, e);
            }

            // The string passed in is returned unchanged when it is valid. A value of "2" comes
            // back as "2", not as a re-formatted integer.
            return defaultValue;
        }
    }, EMAIL_RENDERER_RENRIRIX_HTML, EMAIL_RENDERER_JAVA_HTML_EDITORKIT);

    /**
     * automatically convert documents before redaction (e.g needed for streamer
     * content redaction)
     */
    public static final BooleanConfig CONVERT_DOCUMENTS_BEFORE_REDACTION = new BooleanConfig("convertDocumentsBeforeRedaction", true);

    /**
     * These are the settings grouped here as streamer parameters. Adding a streamer setting means
     * adding it to this array as well; otherwise it is left out of the group.
     */
    public static final Config[] STREAMER_CONFIG_PARAMETERS = {EMAIL_RENDERER, LIST_EMAIL_ATTACHMENTS_IN_HEADER, ALLOW_CONVERSION_FONT_SUBSTITUTIONS};

    /**
     * automatically convert attachments before redaction (e.g needed for
     * streamer content redaction)
     */
    public static final BooleanConfig CONVERT_ATTACHMENTS_BEFORE_REDACTION = new BooleanConfig("convertAttachmentsBeforeRedaction", false);

    /**
     * force use of streaming for redaction on legacy service
     */
    public static final BooleanConfig FORCE_STREAMING_FOR_REDACTION = new BooleanConfig("forceStreamingForRedaction", false);

    /**
     * force use of streaming for email redaction (default true)
     */
    public static final BooleanConfig FORCE_STREAMING_FOR_EMAIL_REDACTION = new BooleanConfig("forceStreamingForEmailRedaction", true);

    /**
     * fixes breaking words in very long header lines
     */
    public static final BooleanConfig COMPLEX_BREAK_LINE_METHOD = new BooleanConfig("complexBreakLineMethod", true);

    /**
     * disallow page 'n' redaction for email renderer 2
     */
    public static final BooleanConfig DISALLOW_PAGE_N_REDACTION_OF_EMAIL_RENDERER_2 = new BooleanConfig("disallowPageNRedactionOfEmailRenderer2", true);

    /**
     * allow redaction server to be varied dynamically from within the viewer
     * code
     */
    public static final StringArrayConfig VIEWONE_SERVER_PARAM_NAME = new StringArrayConfig("viewoneServerParam");

    /**
     * enable fix for invalid TIFF parse
     */
    public static final BooleanConfig TIFFLZW_4BITPREDICTOR_FIX = new BooleanConfig("tifflzw4BitPredictorFix", false);

    /**
     * force use of only generated or local fonts
     */
    public static final StringConfig EXCLUSIVE_FONT_DIRECTORY = new StringConfig("exclusiveFontDirectory,fontRepositoryBaseLocal");

    /**
     * enable email redaction insecure
     */
    public static final BooleanConfig ALLOW_INSECURE_EMAIL_REDACTION = new BooleanConfig("allowInsecureEmailRedaction");

    /**
     * FileNet polygon coordinates use inches rather than points - allow
     * override from viewer
     */
    public static final BooleanConfig FILENET_POLYGON_INCH_COORDINATES = new BooleanConfig("filenetPolygonInchCoordinates", true);

    /**
     * Where using inch co-ordinates, page size cannot be given by meta-Data and
     * is provided in viewer. However page sizing may vary within Document.
     * <p/>
     * This value defines default source resolution where it cannot be extracted
     * from page properties
     */
    private static final int FILENET_POLYGON_DEFAULT_DEFAULT_DPI = 200;

    /**
     * Define default resolution for inch co-ordinates in FileNet polygon
     * annotations. Accepts multiples of 100 from 100 to 1200.
     */
    public static final IntegerConfig FILENET_POLYGON_DEFAULT_DPI = new IntegerConfig("filenetPolygonDefaultResolution", FILENET_POLYGON_DEFAULT_DEFAULT_DPI,
            new ParamValidator() {
                @Override
                public String validate(String value, Config targetConfig, jiAbstractConfig convertLogger) {
                    // Starts from the 200 dpi default, so a null or empty value, a non-number, or
                    // an out-of-range value all return "200".
                    int newValue = FILENET_POLYGON_DEFAULT_DEFAULT_DPI;
                    if (value != null && value.length() > 0) {
                        try {
                            // Integer.parseInt throws NumberFormatException on non-numeric or
                            // overflowing text. The catch below keeps the default in that case, so
                            // an overflowing value like "99999999999" returns "200".
                            int v = Integer.parseInt(value);

                            // Only 100 to 1200 passes this range test; anything outside it, such
                            // as 99 or 1250, keeps the 200 default rather than being clamped.
                            if (v > 99 && v < 1201) {
                                // check if mult of 100
                                if (v == v / 100 * 100) {
                                    // Integer division drops the remainder, so 350 / 100 * 100 is
                                    // 300, which is not equal to 350, and 350 is rejected. A value
                                    // of 600 passes.
                                    newValue = v;
                                }
                            }
                        } catch (Exception e) {
                            // invalid input keeps the default resolution
                        }
                    }

                    // The result is always a decimal string between 100 and 1200 that is a
                    // multiple of 100.
                    return newValue + "";
                }
            });

    /**
     * timeout on server communication notification if trigger level exceed
     * requests
     */
    public static final IntegerConfig SERVER_COMMS_REQUEST_TIMEOUT = new IntegerConfig("serverCommunicationRequestTimeout", 7000);

    /**
     * set handler for save requests
     */
    public static final StringConfig ANNOTATION_SAVE_HANDLER = new StringConfig("annotationSaveHandler");

    /**
     * time out for save events
     */
    public static final IntegerConfig ANNOTATION_SAVE_HANDLER_TIMEOUT = new IntegerConfig("annotationSaveHandlerTimeout", 120000);

    /**
     * restores the old building of the URL for server burning
     */
    public static final BooleanConfig USE_LEGACY_BURN_URL_BUILDING = new BooleanConfig("useLegacyBurnURLBuilding");

    /**
     * dibDataStorageMode(mode)
     */
    public static final DibDataStorageMode DIB_DATA_STORAGE_MODE = new DibDataStorageMode();

    /**
     * checkAnnotInfoFilter(flag) true forces check
     */
    public static final BooleanConfig REDACTION_CHECK_ANNOTINFO_FILTER = new BooleanConfig("redactionCheckAnnotInfoFilter", false);

    /**
     * limitAutoRedactionFilterIds(flag) - true forces limit to explicitly
     * supplied annotIds
     */
    public static final BooleanConfig REDACTION_LIMIT_AUTOREDACTION_FILTERIDS = new BooleanConfig("limitAutoRedactionFilterIds", false);

    /**
     * renderLowResFirst(flag) - true forces use of low res for new page displays
     */
    public static final BooleanConfig RENDER_LOW_RES_IMMEDIATELY = new BooleanConfig("renderLowResFirst", false);

    /**
     * documentBuilderShowButtons(buttons)
     */
    public static final StringArrayConfig DOCBUILDERMODE_SHOW_BUTTONS = new StringArrayConfig("documentBuilderShowButtons",
            null, true, new ParamValidator() {
        @Override
        public String validate(String value, Config targetConfig, jiAbstractConfig convertLogger) {
            // Matching ignores case, and the original spelling is kept, so "BuildDocument" passes
            // through unchanged. Every other entry maps to null.
            return "builddocument".equalsIgnoreCase(value) ? value : null;
        }
    });

    /**
     * printLabels(flag)
     */
    public static final BooleanConfig PRINT_LABELS = new jiDocumentConfig.BooleanConfig("printLabels", true);

    /**
     * thumbnailDefaultWidth(size)
     */
    public static final IntegerConfig THUMBNAIL_DEFAULT_WIDTH = new IntegerConfig("thumbnailDefaultWidth", 184, new ThumbnailDimensionParamValidator(184));

    /**
     * thumbnailDefaultHeight(size)
     */
    public static final IntegerConfig THUMBNAIL_DEFAULT_HEIGHT = new IntegerConfig("thumbnailDefaultHeight", 189, new ThumbnailDimensionParamValidator(189));

    /**
     * tabIndex(index)
     */
    public static final IntegerConfig TAB_INDEX = new IntegerConfig("tabIndex", 0);

    /**
     * legacyFeatures(flag)
     */
    public static final BooleanConfig FORCE_LEGACY_FEATURES = new BooleanConfig("legacyFeatures");

    /**
     * keepScroll(flag) default - false
     */
    public static final BooleanConfig KEEPSCROLL = new BooleanConfig("keepScroll", false);

    /**
     * enableThumbnailViewScrollbars
     */
    public static final BooleanConfig ENABLE_SCROLLBARS = new BooleanConfig("enableThumbnailViewScrollbars", true);

    /**
     * enableScroll
     */
    public static final BooleanConfig ENABLE_SCROLL = new BooleanConfig("internalEnableMainViewScrollBars", true);

    /**
     * simpleTiffNumPagesCalculation(flag) - allows fallback behaviour for the
     * TIFF page count calculation
     */
    public static final BooleanConfig SIMPLE_TIFF_NUMPAGES_CALCULATION = new BooleanConfig("simpleTiffNumPagesCalculation", false);

    /**
     * default pixel limit of the image cache
     */
    private static long defaultCachePixelLimit = 400000000L;

    /**
     * pixel limit of the image cache
     */
    public static final LongConfig IMAGE_CACHE_PIXEL_LIMIT = new LongConfig("imageCachePixelLimit", defaultCachePixelLimit);

    /**
     * This value is shared by both tile configs and by TileSizeParamValidator as its parse
     * fallback. Changing it changes both the default and the fallback for bad input.
     */
    public static final int DEFAULT_TILE_SIZE = 3000;

    /**
     * oveerride default size of tiles. normally handled internaly
     */
    public static final IntegerConfig TILE_X_SIZE = new IntegerConfig("tileXSize", DEFAULT_TILE_SIZE, new TileSizeParamValidator());

    /**
     * oveerride default size of tiles. normally handled internaly
     */
    public static final IntegerConfig TILE_Y_SIZE = new IntegerConfig("tileYSize", DEFAULT_TILE_SIZE, new TileSizeParamValidator());

    /**
     * customModelProviderCreationTimeout(value) - 120 in seconds
     */
    public static final IntegerConfig CUSTOM_MODEL_CREATION_TIMEOUT = new IntegerConfig("customModelProviderCreationTimeout", 120);

    /**
     * customModelProvider("Name",ViewerClass,Class)
     */
    public static final StringArrayConfig CUSTOM_MODEL_PROVIDER = new StringArrayConfig("customModelProvider");

    /**
     * customRenderer("Name",Class)
     */
    public static final StringArrayConfig CUSTOM_RENDERER = new StringArrayConfig("customRenderer");

    /**
     * use client side generation where supported
     */
    public static final BooleanConfig CLIENT_PDF_TILE_GENERATION = new BooleanConfig("clientPDFTileGeneration", true);

    /**
     * number of concurrent loads from client
     */
    public static final IntegerConfig CLIENT_CONCURRENT_LOAD = new IntegerConfig("clientConcurrentLoad", 1);

    /**
     * should fetch files from server or from client (default = true)
     */
    public static final BooleanConfig CLIENT_DIRECT_FETCH = new BooleanConfig("clientDirectFetch", true);

    /**
     * send PDF documents directly to the printer
     */
    public static final BooleanConfig PDF_PRINT_PASSTHROUGH = new BooleanConfig("printPDFDirect", true);

    /**
     * send PDF documents only directly to the printer
     */
    public static final BooleanConfig PDF_PRINT_PASSTHROUGH_ONLY = new BooleanConfig("printPDFDirectOnlyInternal");

    /**
     * print embedded annotations
     */
    public static final BooleanConfig PRINT_EMBEDDED_ANNOTATIONS = new BooleanConfig("printWithEmbeddedAnnotations", true);

    /**
     * print mixed embedded content as PDF pages
     */
    public static final BooleanConfig INTERNAL_PRINT_MIXED_EMBEDDED = new BooleanConfig("printEmbeddedNonPdfs", true);

    /**
     * allKeys
     */
    public static final BooleanConfig ALL_KEYS = new BooleanConfig("allKeys", true);

    /**
     * fileKeys key entries related to file handling default - true
     */
    public static final BooleanConfig FILE_KEYS = new BooleanConfig("fileKeys", true);

    /**
     * viewKeys key entries related to viewing
     */
    public static final BooleanConfig VIEW_KEYS = new BooleanConfig("viewKeys", true);

    /**
     * printKeys key entries related to printing
     */
    public static final BooleanConfig PRINT_KEYS = new BooleanConfig("printKeys", true);

    /**
     * enableSearch
     */
    public static final BooleanConfig ENABLE_SEARCH = new BooleanConfig("enableSearch", true);

    /**
     * enableTextLayer
     */
    public static final BooleanConfig INTERNAL_ENABLE_TEXTLAYER = new BooleanConfig("enableTextLayer", true);

    /**
     * pageNotification(flag)
     */
    public static final BooleanConfig ENABLE_NOTIFICATION = new BooleanConfig("pageNotification", true);

    /**
     * ignore any masks that attempt to clear
     */
    public static final BooleanConfig JAVA_PDF_IGNORE_CLEAR_MASKS = new BooleanConfig("ignoreClearPdfMasks", false);

    /**
     * enable or disable COMPOSITE_NPAGE model - controlled via UI Toolkit.
     */
    public static final BooleanConfig INTERNAL_COMPOSITE_PAGEN_MODEL = new BooleanConfig("internal_EnableCompositePageNDocModel", false);

    protected jiDocumentConfig(String parentId) {
    super(parentId);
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
  }

 // getThumbDblClick()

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
  }

 // getAttachmentTreeDblClickMode()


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
  }

 // getAttachmentTreeSelectMode()


  /**
   * Return the correct number to use for orientation status based on the statusType
   */
  final int getOrientationStatus(boolean doLandscape) {
    // Zero means no explicit setting. In that case landscape maps to 1 and portrait to 2, and any
    // non-zero value is returned unchanged whatever the orientation.
    int stat = getInt(ORIENTATION_STATUS_TEXT);
    return stat == 0 ? (doLandscape ? 1 : 2) : stat;
  }

 // getOrientationStatus()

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

    static public class UseSystemColors extends ClosedStringListConfig {
    public static int IF_HIGH_CONTRAST = 0, ALWAYS = 1, NEVER = 2;
    public static String IF_HIGH_CONTRAST_STR = "highContrast", ALWAYS_STR = "always", NEVER_STR = "never";
    protected UseSystemColors(String str, int arg) {
      super(str, new String[] { IF_HIGH_CONTRAST_STR, ALWAYS_STR, NEVER_STR  }, arg);
    }
  }
}

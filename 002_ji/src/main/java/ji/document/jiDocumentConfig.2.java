package ji.document;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

/**
 * Registry of document viewer settings, each a static config object keyed by its parameter name; a
 * two-argument constructor with true gives that default, while a one-argument BooleanConfig or
 * IntegerConfig takes its default from the base config class.
 */
public class jiDocumentConfig extends jiAbstractConfig {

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
  public static final HiddenBooleanConfig SYNCHRONIZE_FINISHPARSE = new HiddenBooleanConfig(true); // if enabled, the call to finishParse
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

}

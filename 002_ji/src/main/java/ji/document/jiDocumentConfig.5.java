package ji.document;
import java.util.HashSet;
import java.util.StringTokenizer;
import ji.util.jiURLUtils;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/** Convenience class to let the container manage
 * access to applet parameters.
 */
public class jiDocumentConfig extends jiAbstractConfig {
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

        protected HiddenObjects(String name_a, int def_a) {
            super(name_a, new String[] { "pref", "hide", "show" }, def_a);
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

}

package ji.document;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Document-related configuration constants and nested parameter validators for
 * rendering, printing, email, thumbnails and keys.
 */
public class jiDocumentConfig extends jiAbstractConfig {

    /**
     * list email attachments in the message header
     */
    public static final BooleanConfig LIST_EMAIL_ATTACHMENTS_IN_HEADER = new BooleanConfig("listEmailAttachmentsInHeader", true);

    /**
     * allow font substitutions during conversion
     */
    public static final BooleanConfig ALLOW_CONVERSION_FONT_SUBSTITUTIONS = new BooleanConfig("allowConversionFontSubstitutions", true);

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
}

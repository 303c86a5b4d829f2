package ji.document;

import java.awt.Color;
import valritor.util.jiBaseUtil;

public class jiDocumentConfig extends jiAbstractConfig {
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
}

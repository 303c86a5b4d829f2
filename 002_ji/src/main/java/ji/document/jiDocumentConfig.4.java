package ji.document;

import java.awt.Color;
import java.text.DateFormat;
import ji.util.jiUtilSimple;

import valritor.util.jiBaseUtil;

/**
 * Each public static field declares one viewer parameter: its key, its default, and optionally a
 * validator that normalizes the raw string. A validator returning null means the value is rejected
 * or left unset.
 */
public class jiDocumentConfig extends jiAbstractConfig {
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
	public static final IntegerConfig URL_TIMEOUT = new IntegerConfig("urlTimeout", 60000, null); // 1 minute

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
}

package ji.document;
import java.io.UnsupportedEncodingException;

import ji.editmode.EditMode;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

////////////////////////////////////////////////////////////////////////////////////////
//
// jiDocumentConfig - document configuration
//
////////////////////////////////////////////////////////////////////////////////////////
public class jiDocumentConfig extends jiAbstractConfig
{
	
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
	public static final int BURNMODE_BURNABLE_TRANSPARENCY_DEFAULT = BURNMODE_TRANSPARENCY_HATCHED;  // 0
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
				String str2 = jiBaseUtil.toLowerCase(str);
				
					
				if ( str2.equals(BURNMODE_INVALIDANNOTATION_DISPLAY_MESSAGE) || str2.equals(BURNMODE_INVALIDANNOTATION_DISPLAY_HIDE) 
						|| str2.equals(BURNMODE_INVALIDANNOTATION_DISPLAY_DISABLE) ) 
				{
					finalStr = str2;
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
				String str2 = jiBaseUtil.toLowerCase(str);
				
				if ( str2.equals(EDITMODE_INITIALVIEW_ANNOTATIONMODE)
						|| str2.equals(EDITMODE_INITIALVIEW_BURNMODE)
						|| str2.equals(EDITMODE_INITIALVIEW_DOCBUILDERMODE) )
				{
					finalStr = str2;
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
				String str2 = jiBaseUtil.toLowerCase(str);
				
				if ( THEME_CLASSIC.equals(str2) || THEME_MODERN.equals(str2) || THEME_WHITE.equals(str2) || THEME_BLACK.equals(str2)
						|| THEME_V4.equals(str2) || THEME_V5.equals(str2) || THEME_CARBON.equals(str2) )
				{
					finalStr = str2;
				}
				else if ( str2.equals(THEME_IBM_NEXUS) || str2.equals(THEME_IBM_CONTENTNAVIGATOR) )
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
}

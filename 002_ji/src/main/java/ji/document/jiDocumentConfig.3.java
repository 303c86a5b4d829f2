package ji.document;

import java.awt.Color;
import java.util.StringTokenizer;
import ji.util.jiConfig;
import ji.util.jiURLUtils;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

/**
 * Document-level settings. Each constant pairs a parameter name with a default value, and some
 * also carry a validator. A validator returns the value to keep. Returning null discards the
 * supplied value. Some validators also write other settings into the config as a side effect.
 */
public class jiDocumentConfig extends jiAbstractConfig {


    /**
     * No default is given, unlike the flags that pass true.
     */
    public static final BooleanConfig        FILENET  = new BooleanConfig("filenet");
    /**
     * The default of -1 is treated as unset by the allowOpenWithoutAnnotations validator. Any
     * other value overrides that flag.
     */
    public static final IntegerConfig  FILENET_KEY  = new IntegerConfig( "filenetKey", -1);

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
			   return null;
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
    public static final HiddenBooleanConfig USE_PDF_REPOSITORY = new HiddenBooleanConfig(true);    // default to true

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


}

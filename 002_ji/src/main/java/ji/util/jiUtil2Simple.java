package ji.util;

import java.awt.Color;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import ji.document.jiDocumentConfig;

import valritor.logging.jiLogManager;

/** Shared colour and URL helper methods. */
public abstract class jiUtil2Simple {
  
  /**
   * Pale yellow (255,255,198), returned unchanged by every call and never taken from the colour
   * providers.
   */
  private static final Color IMAGE_BACK_COLOR = new Color(0xFF,0xFF,0xC6);
  protected static jiStandardViewerColors colours = null;
  static jiViewerColors nativeSystemColours = null;


  /** the background colour to be used for images */
  public static Color getImageBackground() {
    return IMAGE_BACK_COLOR;
  } // getImageBackground()
  
  /** holder object for all the default colours to be used by the viewer */
  public static jiStandardViewerColors getStandardColors() {
    // Built lazily on first call and then shared by all viewers in the process; the check is not
    // synchronized, so two first calls on different threads can each build an instance and the
    // last one written wins.
    if (colours == null) {
    	DefaultColorProvider provider;
    	// The provider is chosen once, on the first call, so a later change to the server flag has
    	// no effect on the cached colours.
    	if (CommonUtil.isServer())
    		provider = new ServerDefaultColorProvider();
    	else
    		provider = new ClientDefaultColorProvider();
    	
      colours = new jiStandardViewerColors(provider); 
    }
    return colours;
  } // getStandardColors()
  
  /** 
   * @return true if the weighted brightness of the colour is above the midpoint,
   * i.e. black is more readable on it than white
   */
  public static boolean isBlackClearerThanWhiteOn(final Color c) {
    // Luma weights for R, G and B that sum to 1, so the result runs from 0 to 255. For example,
    // mid grey (128,128,128) gives exactly 128, which is not above the threshold, so white is
    // reported as clearer.
    return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() > 128.0;
  }
  
  /**
   * Left-pads value to length with padding. A value already that long or longer comes back
   * unchanged and is never truncated. For example, ("7", 3, '0') gives "007".
   */
  public static String padStart(final String value, final int length, final char padding) {
        // Throws explicitly so a null value fails here, even when length is zero or negative.
        if (value == null) throw new NullPointerException();
        if (value.length() >= length)
	        return value;

        final StringBuffer buffer = new StringBuffer(length);
        for(int i=value.length();i<length;i++)
	        buffer.append(padding);

        buffer.append(value);
        return buffer.toString();
  }
  
  /** substitute the custom application parameter macros in the given url */
	public static String addApplicationParameters(final String parentId, final String url, final Map<String,String> PARAMS) {
		return getParsedURL(parentId, url, null, null, PARAMS);
	} // addApplicationParameters()


	/** return the codebase URL after having parsed and substituted its substitution parameters;
	* the given URL is returned if the result is not a valid URL */
	public static URL getParsedCodebase(final String parentId, final URL in, final Map<String,String> PARAMS) {
		  URL out=in;
			// The codebase-context setting is parsed with URL macros that refer to the incoming
			// URL. When that setting is null and PARAMS is also null, spec is null and the input
			// URL is returned.
			String spec = getParsedURL(parentId, in, jiDocumentConfig.getStr(parentId, jiDocumentConfig.CODEBASE_CONTEXT), "originalCodebaseURL", PARAMS);
			
			if (spec != null) {
				try {
					out = new URL(spec);
				} 
				catch (MalformedURLException mue) {
					//pass.  out should be set to in
				}
			}			  

		  return out;	
	} // getParsedCodebase()


	public static String getParsedURL(final String parentId, final URL u, final String context, final String parName, final Map<String,String> PARAMS) {
  	// A null URL gives null rather than throwing, which getParsedCodebase then treats as "keep the
  	// input".
  	return u==null ? null : getParsedURL(parentId, u.toExternalForm(), context, parName, PARAMS);
  } // getParsedURL()


	/** return a URL after having parsed and substituted its various substitution parameters.
	* @param parentId the viewer id
	* @param in the url used by the URL macros, and parsed itself when context is null
	* @param context the input to parse when not null
	* @param parName passed to the URL macros
	* @param PARAMS name=value pairs used for the customAppParameter macros
	* @return the parsed String, or null when both context and PARAMS are null
	*/ 

  public static String getParsedURL(final String parentId, final String in, final String context, final String parName, final Map<String,String> PARAMS) {
    String out = null;
   	
    // With neither a context nor PARAMS there is nothing to substitute, so null is returned and
    // not the input; callers must handle null.
    if (context != null || PARAMS != null) {
    	String url = in;
    	
    	final MacroSubstitutionIOSafe m = new MacroSubstitutionIOSafe();
    	// URL macros are registered only when a context is given, so when only PARAMS is present
    	// just the customAppParameter macros are expanded.
    	if (context != null)
    		m.addSubstitutionHandler(new URLMacroProvider(url, parName));
    	
    	if (PARAMS != null)
    		m.addSubstitutionHandler(new ViewerEnvironmentMacroProvider(PARAMS, "customAppParameter"));
    	
    	// With a context, the context string is what gets parsed, and the input URL is used only
    	// as the source for the URL macros.
    	out = (context == null) ? m.parseInput(url) : m.parseInput(context);

    }
    return out;
  } // getParsedURL()

  /** run-time check for whether the annotation stream is enabled */
  public static final boolean isAnnotationStreamEnabled(final String parentId) {
  	return jiDocumentConfig.isSet(parentId, jiDocumentConfig.ANNOTATION_STREAM);
  }

	/** return a jiViewerColors object appropriate to the currently active document config */
	public static jiViewerColors getColors(final String parentId) {
		boolean useAlways = false;
		boolean useNever = false;
		
		try {
			// A null id is still passed on to the config lookups. The stack trace is printed only
			// to show where the null came from.
			if (parentId == null) {
				(new Exception("null parentId")).printStackTrace();
			}
			
			useAlways = jiDocumentConfig.isSet(parentId, jiDocumentConfig.USE_SYSTEM_COLORS, jiDocumentConfig.UseSystemColors.ALWAYS);
			useNever = jiDocumentConfig.isSet(parentId, jiDocumentConfig.USE_SYSTEM_COLORS, jiDocumentConfig.UseSystemColors.NEVER);
		} 
		catch (final Exception e) {
            jiLogManager.handleException(parentId, e);	
		}
  	
		// An explicit ALWAYS or NEVER setting takes precedence. High contrast mode is consulted
		// only when neither is set, and also when the config lookup threw.
		if (useAlways)
			return getNativeSystemColors();
		else if (useNever)
			return getStandardColors();
		else if (isHighContrastMode())
			return getNativeSystemColors();
		else
			return getStandardColors();
	}

  /** return a holder object for all the native system colours */
  public static jiViewerColors getNativeSystemColors() {
    // Lazily built and cached in the same unsynchronized way as the standard colours, and shared
    // by every viewer.
    if(nativeSystemColours == null) {
   		 DefaultColorProvider provider;
       	if (CommonUtil.isServer())
       		provider = new ServerDefaultColorProvider();
       	else
       		provider = new ClientDefaultColorProvider();    	
      nativeSystemColours = new jiNativeSystemViewerColors(provider); 
    }
    return nativeSystemColours;
  } // getNativeSystemColors()
  

  /** true on the client when the desktop reports Windows high contrast mode */
  public static final boolean isHighContrastMode() {
    // The desktop property is never read on the server, which always reports false. Where the
    // property is absent, as on non-Windows desktops, null also gives false.
    if (!CommonUtil.isServer()) {
      final Boolean b = (Boolean)Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on");
      return b != null && b.booleanValue();
    }
    return false;
  } // isHighContrastMode()


  protected jiUtil2Simple() {;}

} // jiUtil2Simple

package ji.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A MacroSubstitutionProvider which replaces macros with elements of a URL
 * 
 * <p>e.g a macro of the form $(originalURL.host) will be replaced
 * by the host element of the <code>URL</code></p>
 * 
 * <p>Macros are prefaced by a scope eg in the following macro the replacement
 * element is derived from the codebase url:
 * <p>$(originalCodebaseURL.authority)
 * @see MacroSubstitutionProvider
 * @see URL
 */
public class URLMacroProvider implements MacroSubstitutionProvider {
	/**
	 * The dividing value in a macro eg in "codebase.host" the
	 * scope is the prefix up to the dot character
	 */
	public static final char MACRO_DIVIDER = '.';
	/**
	 * The macro prefix for the applet codebase <code>URL</code>
	 */
	public static final String CODEBASE_MACRO_PREFIX = "originalCodebaseURL";
	/**
	 * The macro prefix for the applet document <code>URL</code>
	 */
	public static final String URL_MACRO_PREFIX = "originalURL";
	/**
	 * The macro prefix for the applet stamp <code>URL</code>
	 */
	public static final String STAMP_MACRO_PREFIX = "originalStampURL";
	/**
	 * The macro prefix for the the <code>URLs</code> query.
	 */
	public static final String URL_QUERY_MACRO_PREFIX = "query";

    private final char URL_DIVIDER='?';
	private Map<String,String> macros;
	
	private void addURLMacros( URL value, String macroPrefix )
		{
		// Add the basic elements of a URL
		macros.put(macroPrefix+MACRO_DIVIDER+"protocol",value.getProtocol());
		macros.put(macroPrefix+MACRO_DIVIDER+"host",value.getHost());
		// getPort gives -1 when the URL has no explicit port, so the port macro is then "-1", not
		// the protocol's default port.
		macros.put(macroPrefix+MACRO_DIVIDER+"port",Integer.toString(value.getPort()));
		macros.put(macroPrefix+MACRO_DIVIDER+"path",value.getPath());
		macros.put(macroPrefix+MACRO_DIVIDER+"authority",value.getAuthority());
		// getQuery is null when the URL has no query, so this key can map to a null value.
		macros.put(macroPrefix+MACRO_DIVIDER+"query",value.getQuery());

		// Add the query as name-value pairs
		String currentMacroPrefix = macroPrefix+MACRO_DIVIDER+"query";
		// Each query parameter gets its own key nested under prefix.query. For example, a=1 yields
		// originalURL.query.a = 1.
		if (value.getQuery() != null) addQueryStringMacros(value.getQuery(),currentMacroPrefix);
	    }
    
    /**
     * Adds one macro per parameter, keyed as macroPrefix.name. Any key that already exists is
     * overwritten.
     */
    private void addQueryStringMacros(String value, String macroPrefix )
	    {
    	// A bare query such as a=1&b=2 becomes ?a=1&b=2 before parsing. A value that already
    	// contains '?' is passed through unchanged.
    	if (value.indexOf( URL_DIVIDER ) == -1)
		    {
			value=URL_DIVIDER+value;
		    }
	    Map qryParams=jiURLParameterUtil.getParameters(value);
	    Iterator params=qryParams.keySet().iterator();
    	while (params.hasNext())
    		{
    		String name=(String)params.next();
    		((Map)macros).put( macroPrefix+MACRO_DIVIDER+name, qryParams.get(name));
    		}
	    }
	
	/**
	 * The raw value is always stored under the bare prefix, even when it cannot be parsed as a
	 * URL.
	 */
	public URLMacroProvider(String value,String macroPrefix) 
		{
		macros=new HashMap<String,String>();
		macros.put(macroPrefix,value);
		try
			{
			addURLMacros( new URL( value ),macroPrefix);
			}
		catch ( MalformedURLException e )
			{
			// A value that is not a valid URL is treated as a query string. Its parameters are
			// then filed under prefix.query, the same keys a parsed URL's query would produce.
			addQueryStringMacros(value,macroPrefix+MACRO_DIVIDER+"query");
			}
			
		}

	/**
	 * Returns the internal map itself, so any change a caller makes alters this provider's
	 * substitutions.
	 */
	public Map<String,String> getSubstitions()
		{
		return macros;
		}

	}

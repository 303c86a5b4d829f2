package ji.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A MacroSubstitutionProvider which replaces macros with values from the viewers environment.
 * 
 * <p>Values are extracted from the viewers initialisation parameters.</p>
 * 
 * <p>e.g a macro of the form $(customAppParameter.alt_view_menu) will be replaced by the value
 * of the initialisation parameter <code>alt_view_menu</code>.</p>
 * 
 * 
 */
public class ViewerEnvironmentMacroProvider implements MacroSubstitutionProvider 
	{
	/**
	 * The dividing value in a macro eg in "customAppParameter.alt_view_menu" the
	 * scope is the prefix up to the dot character
	 */
	public static final char MACRO_DIVIDER = '.';
	/**
	 * The macro prefix for an application parameter
	 */
	public static final String APPLICATION_MACRO_PREFIX = "customAppParameter";
	
	private Map<String,String> macros;
	
	/**
	 * Copies every parameter under the key macroPrefix.name. For example, alt_view_menu with
	 * prefix customAppParameter becomes customAppParameter.alt_view_menu. A null parameters map
	 * throws NullPointerException. Values are copied by reference only when the map is built, so
	 * later changes to parameters are not seen here.
	 */
	public ViewerEnvironmentMacroProvider(Map<String,String> parameters,String macroPrefix) 
		{
		macros=new HashMap<String,String>();
		Iterator keyValues=parameters.keySet().iterator();
		while ( keyValues.hasNext() )
			{
			String key=(String)keyValues.next();
			macros.put( macroPrefix+MACRO_DIVIDER+key, parameters.get(key));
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

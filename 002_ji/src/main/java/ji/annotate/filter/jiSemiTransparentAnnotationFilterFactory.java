package ji.annotate.filter;

import java.util.Arrays;
import java.util.Locale;

import ji.annotate.jiAnnotationParseHelper;

/**
 * The purpose of this factory is to return the correct instance of jiEditableSemiTransparentFilter which will return only given
 * annotations.
 *
 */
public class jiSemiTransparentAnnotationFilterFactory
{
	public static final String BURNABLE = "burnable";
	public static final String REDACTTYPES = "redacttypes";
	public static final String BURN = "burn";
	public static final String EDITABLE = "editable";
	public static final String ALL = "all";
	
	private static String[] editableTypes = new String[] { BURNABLE, REDACTTYPES, BURN, EDITABLE, ALL };
	
	/**
	 * Generates an instance of jiEditableSemiTransparentFilter depending on the input string as a way to identify it.
	 * @param parser - {@link jiAnnotationParseHelper}
	 * @param editableClassName - see constants for value
	 * @return {@link jiEditableSemiTransparentFilter}
	 */
	public final static jiEditableSemiTransparentFilter factory(jiAnnotationParseHelper parser, String editableClassName)
	{
		if (editableClassName != null)
		{
			// Names are lowercased here, so "Burnable" matches. filterExists compares
			// case-sensitively and would not find it.
			editableClassName = editableClassName.toLowerCase(Locale.ENGLISH);
		}	
		if (BURNABLE.equals(editableClassName))
		{
			return new jiBurnableSemiTransparentFilter(parser);
		}
		else if (REDACTTYPES.equals(editableClassName))
		{
			return new jiRedactTypeSemiTransparentFilter(parser);
		}
		else if (EDITABLE.equals(editableClassName) || ALL.equals(editableClassName) )
		{
			// EDITABLE and ALL build the same base class, so identifyFilter maps an "all" filter
			// back to "editable".
			return new jiEditableSemiTransparentFilter(parser);
		}
		else if (BURN.equals(editableClassName))
		{
			return new jiBurnSemiTransparentFilter(parser);
		}
		// An unknown or null name gives null, not a default filter; callers must check.
		return null;
	}
	
	/**
	 * Returns the corresponding string depending on the filter
	 * @param filter - {@link jiEditableSemiTransparentFilter}
	 * @return  a String or null if the filter is null
	 */
	public static String identifyFilter(jiEditableSemiTransparentFilter filter)
	{
		if (filter != null)
		{
			// Every filter here is a jiEditableSemiTransparentFilter, so the subclass checks must
			// come before the base-class check.
			if (filter instanceof jiBurnableSemiTransparentFilter)
			{
				return BURNABLE;
			}
			else if (filter instanceof jiRedactTypeSemiTransparentFilter)
			{
				return REDACTTYPES;
			}
			else if (filter instanceof jiBurnSemiTransparentFilter)
			{
				return BURN;
			}
			else if (filter instanceof jiEditableSemiTransparentFilter)
			{
				return EDITABLE;
			}
		}
		return null;
	}
	
	/**
	 * Method to identify if there is a filter with the same name as input parameter.
	 * For example "burnable" or "redacttypes"
	 * @param editableClassName - name of the filter
	 * @return whether a filter with that name exists
	 */
	public static boolean filterExists(String editableClassName)
	{
		// This is an exact match on the lowercase constants. "BURN" is not found here, although
		// factory accepts it.
		if (Arrays.asList(editableTypes).contains(editableClassName))
			return true;
		return false;
	}
}

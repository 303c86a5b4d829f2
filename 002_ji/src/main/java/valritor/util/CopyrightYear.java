package valritor.util;

/**
 * CopyrightYear contains the 'official' version of the
 * second year macro for the product.
 */
public final class CopyrightYear extends Object
{
	/**
	 * Kept as a string constant so it can be substituted as a macro value.
	 */
	public static final String copyright2ndYearMacro  =
				"2019";

}

package ji.util;

import valritor.util.jiBaseUtil;

/**
 * This class provides some utilities
 * for dealing with array.
 * 
 */
public class ArrayUtil
{

	/**
	 * <p>Checks whether a given array contains a given String, ignoring case.</p>
	 * @param strings Array to examine
	 * @param s Target of search
	 * @return boolean
	 */
	public static boolean containsToLower(String[] strings, String s)
	{
		if (strings == null)
			return false;
		// Both sides are lowered with the same helper, so the match ignores case in the same way
		// for the target and each entry.
		s = jiBaseUtil.toLowerCase(s);
		for (String each: strings)
		{
			String lc = jiBaseUtil.toLowerCase(each);
			if (lc.equals(s))
				return true;
		}
		return false;
	}

}

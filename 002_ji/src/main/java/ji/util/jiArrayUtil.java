package ji.util;

import java.util.Arrays;

/**
 * Array helpers for logging and comparing settings; adds to {@link ArrayUtil}.
 */
public class jiArrayUtil extends ArrayUtil
{
	/** The elements as "[a, b, c]"; "null" for a null array. */
	public static String toString(Object[] array)
	{
		return Arrays.toString(array);
	}

	/** Whether both arrays hold equal elements in the same order; two nulls are equal. */
	public static boolean isEqual(Object[] a, Object[] b)
	{
		// Equal means the same length and pairwise equals; a null element equals only null.
		return Arrays.equals(a, b);
	}
}

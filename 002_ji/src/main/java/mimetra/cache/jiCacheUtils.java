package mimetra.cache;

import java.util.Arrays;

/**
 * Fills of the windows of the caches.
 */
public final class jiCacheUtils
{
	private jiCacheUtils()
	{
	}

	/**
	 * A null array is left as it is rather than failing, so callers may pass an array not yet
	 * made.
	 */
	public static void byteArraySet(byte[] array, byte value)
	{
		if (array != null)
		{
			Arrays.fill(array, value);
		}
	}

	/**
	 * A null array is left as it is, as in byteArraySet.
	 */
	public static void intArraySet(int[] array, int value)
	{
		if (array != null)
		{
			Arrays.fill(array, value);
		}
	}

	/**
	 * A null array is left as it is, as in byteArraySet.
	 */
	public static void floatArraySet(float[] array, float value)
	{
		if (array != null)
		{
			Arrays.fill(array, value);
		}
	}
}

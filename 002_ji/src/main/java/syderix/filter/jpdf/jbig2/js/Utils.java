/*
 * Static helpers for the JBIG2 code: raising errors, reading big-endian integers from byte values
 * held in shorts, integer log2 and array concatenation.
 */
package syderix.filter.jpdf.jbig2.js;

import java.util.Arrays;
import java.util.List;

public class Utils {
	public static void error(final String msg) {
		throw new RuntimeException(msg);
	}

	/**
	 * Big-endian read; each short is expected to hold a byte value from 0 to 255.
	 */
	public static long readUint32(final short[] data, final int offset) {
		return (((long) data[offset] << 24 | data[offset + 1] << 16 | data[offset + 2] << 8 | data[offset + 3]) >>> 0);
	}

	public static int readUint32asInt(final short[] data, final int offset) {
		final long ret = readUint32(data, offset);
		// Values above Integer.MAX_VALUE are refused instead of wrapping to a negative int.
		if (ret >= 0 && ret <= Integer.MAX_VALUE) {
			return (int) ret;
		} else {
			throw new IllegalArgumentException("readUint32 would have returned a negative number.");
		}
	}

	public static int readUint16(final short[] data, final int offset) {
		return data[offset] << 8 | data[offset + 1];
	}

	public static byte readInt8(final short[] data, final int start) {
		// Sign-extends the low 8 bits: 0xFF gives -1, 0x7F gives 127.
		return (byte) (data[start] << 24 >> 24);
	}

	/**
	 * Smallest i with 2^i >= x: 1 gives 0, 5 gives 3, 8 gives 3, and zero or negative gives 0.
	 */
	public static int log2(int x) {
		int n = 1, i = 0;
		while (x > n) {
			n <<= 1;
			i++;
		}
		return i;
	}

	public static <T> T[] concat(final T[] arr1, final T[] arr2) {
		final int start = arr1.length;
		// copyOf keeps arr1's runtime component type for the joined array.
		final T[] ret = Arrays.copyOf(arr1, (arr1.length + arr2.length));
		System.arraycopy(arr2, 0, ret, start, arr2.length);
		return ret;
	}

	public static <T> T[] concat(final T[] arr1, final T t) {
		return concat(arr1, (T[]) new Object[] { t });
	}

	public static <T> T[] concat(final T[] arr1, final List<T> list2) {
		return concat(arr1, (T[]) list2.toArray());
	}

}

package ji.secure;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * This code obfuscates bytes of data in a symmetric way.
 */
public class EncryptionUtils
{

	/**
	 * Each unsigned byte value v maps to 255 - v, e.g. 0x01 becomes 0xFE. Applying the table twice
	 * restores v.
	 */
	private static final byte[] LOOKUP = new byte[256];
	private static final int[] LOOKUP_INT = new int[256];

	static
	{
		// obfuscation is obfuscating an unsigned value but our bytes are signed so we must be careful
		// -1 (byte) => 255 (unsigned byte) => 0 (obfuscated unsigned byte) => 0 (obfuscated byte)
		// 0 (byte) => 0 (unsigned byte) => 255 (obfuscated unsigned byte) => -1 (obfuscated byte)
		// 1 (byte) => 1 (unsigned byte) => 254 (obfuscated unsigned byte) => -2 (obfuscated byte)
		for ( int i = -128; i <= 127; i++ )
		{
			LOOKUP[i & 0xff] = (byte)( 255 - (i & 0xff) );
			LOOKUP_INT[i & 0xff] = 255 - (i & 0xff);
		}
	}

	// ==================================================================================================================

	private EncryptionUtils()
	{

	}

	/**
	 * Obfuscates bytes of data in a symmetric way. Can be called with a plain byte array or an obfuscated one.
	 *
	 * @param b bytes of data
	 * @param off the start offset
	 * @param len the number of bytes
	 */
	public static void obfuscate(final byte[] b, final int off, final int len)
	{
		// No bounds check is made. If off + len runs past b, part of the range is already changed
		// before the exception.
		final int lim = off + len;
		for ( int i = off; i < lim; ++i )
		{
			b[i] = LOOKUP[b[i] & 0xff];
		}
	}

	/**
	 * Obfuscates bytes of data in a symmetric way. Can be called with a plain byte array or an obfuscated one.
	 * unlike {@link EncryptionUtils#obfuscate(byte[], int, int)}, this serves to produce a subset pre-obfuscated
	 * copy.
	 *
	 * @param bytesAlreadyObfuscated bytes of data
	 * @param off the start offset
	 * @param len the number of bytes
	 * @return the obfuscated copy, empty if there is nothing to copy
	 */
	public static byte[] obfuscateCopy(byte[] bytesAlreadyObfuscated, final int off, final int len)
	{
		// Returns an empty array for null or len 0. A negative len throws
		// NegativeArraySizeException.
		if ( bytesAlreadyObfuscated == null || len == 0 )
		{
			return new byte[0];
		}
		final byte[] result = new byte[len];
		obfuscateCopyInto(bytesAlreadyObfuscated, off, len, result);
		return result;
	}

	/**
	 * Obfuscates bytes of data in a symmetric way. Can be called with a plain byte array or an obfuscated one.
	 * unlike {@link EncryptionUtils#obfuscate(byte[], int, int)}, this serves to produce a subset pre-obfuscated
	 * copy.
	 * 
	 * @param source
	 * @param off
	 * @param len
	 * @param target
	 */
	public static void obfuscateCopyInto(final byte[] source, final int off, final int len, final byte[] target)
	{
		// target is filled from index 0 whatever off is, and must hold at least len bytes.
		for ( int i = 0, j = off; i < len; ++i, ++j )
		{
			target[i] = LOOKUP[source[j] & 0xff];
		}
	}

	/**
	 * Writes an obfuscated copy of the bytes to the stream, in chunks of at most 1MB.
	 *
	 * @param out the output stream
	 * @param b bytes of data
	 * @param off the start offset
	 * @param len the number of bytes
	 */
	public static void writeObfuscated(final OutputStream out, final byte[] b, int off, final int len) throws IOException
	{
		if ( b == null || len == 0 || out == null )
		{
			return;
		}
		// Example: len 2,500,000 writes chunks of 1,048,576, 1,048,576 and 402,848 bytes. Each is
		// a fresh copy, so a single write never holds more than 1MB.
		for ( int i = len; i > 0; i -= 1048576 )
		{
			out.write(obfuscateCopy(b, off, Math.min(i, 1048576)));
			off += 1048576;
		}
	}

	/**
	 * Writes an obfuscated copy of the bytes to the file, in chunks of at most 1MB.
	 *
	 * @param out the file
	 * @param b bytes of data
	 * @param off the start offset
	 * @param len the number of bytes
	 */
	public static void writeObfuscated(final RandomAccessFile out, final byte[] b, int off, final int len) throws IOException
	{
		if ( b == null || len == 0 || out == null )
		{
			return;
		}
		// Same chunking as the OutputStream version.
		int n = len;

		while ( n > 0 ) {
			out.write(obfuscateCopy(b, off, Math.min(n, 1048576)));
			n -= 1048576;
			off += 1048576;
		}
	}

	/**
	 * Reads four bytes big-endian and inverts each. Any other length returns -1, which bytes 00 00
	 * 00 00 also produce.
	 */
	public static int obfuscateToInt(final byte[] d)
	{
		if ( d == null || d.length != 4 )
		{
			return -1;
		}
		// clear sign bits when promoting to int
		final int d0 = d[0] & 0xFF; // MSB
		final int d1 = d[1] & 0xFF;
		final int d2 = d[2] & 0xFF;
		final int d3 = d[3] & 0xFF; // LSB

		return (LOOKUP_INT[d0] << 24) | (LOOKUP_INT[d1] << 16) | (LOOKUP_INT[d2] << 8) | LOOKUP_INT[d3];
	}

	public static int obfuscateInt(final int i)
	{
		// Inverting each byte equals ~i, e.g. 0x00000001 gives 0xFFFFFFFE.
		final int shift0 = i >>> 24;
		final int shift1 = i >>> 16;
		final int shift2 = i >>> 8;
		final int shift3 = i;

		final int mask0 = shift0 & 0xFF;
		final int mask1 = shift1 & 0xFF;
		final int mask2 = shift2 & 0xFF;
		final int mask3 = shift3 & 0xFF;

		return (LOOKUP_INT[mask0] << 24) | (LOOKUP_INT[mask1] << 16) | (LOOKUP_INT[mask2] << 8) | LOOKUP_INT[mask3];
	}

	/**
	 * Only the low 16 bits are used, e.g. 0x12345 gives 0xDCBA.
	 */
	public static int obfuscateShort(final int i)
	{
		final int shift3 = i >>> 8;
		final int shift2 = i;

		final int mask3 = shift3 & 0xFF;
		final int mask2 = shift2 & 0xFF;

		return (LOOKUP_INT[mask3] << 8) | LOOKUP_INT[mask2];
	}

	/**
	 * Result is 0..255 from the low 8 bits. An input of -1 gives 0, so end of stream must be
	 * checked first.
	 */
	public static int obfuscateByte(final int i)
	{
		return LOOKUP_INT[i & 0xff];
	}

	public static byte obfuscateByte(final byte b)
	{
		return LOOKUP[b & 0xff];
	}

}

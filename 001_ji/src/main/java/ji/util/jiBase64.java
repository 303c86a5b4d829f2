package ji.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 2045 alphabet) helpers: encoding and decoding of strings and byte ranges, base64
 * numbers, and a filter stream that encodes or decodes what is written through it.
 */
public final class jiBase64
{
	/** Stream option: encode what is written (without it the stream decodes). */
	public static final int ENCODE = 1;

	/** Stream option: write the encoded text as one line, without a break every 76 characters. */
	public static final int DONT_BREAK_LINES = 8;

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Maps an ASCII code to its 6-bit digit, or -1 outside the alphabet. Callers check c < 128
	 * before indexing.
	 */
	private static final int[] VALUES = new int[128];

	static
	{
		java.util.Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length; i++)
		{
			VALUES[ALPHABET[i]] = i;
		}
	}

	private jiBase64()
	{
	}

	/**
	 * The base64 text of the string's UTF-8 bytes, on one line.
	 */
	public static String encode(String s)
	{
		return encodeBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The base64 text of the bytes, on one line.
	 */
	public static String encodeBytes(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes len bytes of base64 text from off. Line breaks, white space and other characters
	 * outside the alphabet are skipped; decoding stops at the first '='.
	 * @param options not used; any value decodes the same way
	 */
	public static byte[] decode(byte[] source, int off, int len, int options)
	{
		// The capacity is about three bytes for every four characters, e.g. len 8 gives 9.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(len * 3 / 4 + 3);
		int bits = 0;
		int count = 0;
		for (int i = off; i < off + len; i++)
		{
			int c = source[i] & 0xff;
			if (c == '=')
			{
				break;
			}
			int v = c < 128 ? VALUES[c] : -1;
			if (v < 0)
			{
				continue;
			}
			// Four digits fill 24 bits. For example, digits 1,2,3,4 give 0x0420C4, and write keeps
			// each int's low 8 bits, giving the bytes 0x04, 0x20, 0xC4.
			bits = (bits << 6) | v;
			count++;
			if (count == 4)
			{
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		// Two leftover digits hold 12 bits, of which 8 are data; three hold 18 bits, of which 16
		// are data. A single leftover digit is less than a byte and is dropped.
		if (count == 2)
		{
			out.write(bits >> 4);
		}
		else if (count == 3)
		{
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}

	/**
	 * The value of a base64 number, most significant digit first ("B" is 1, "BA" is 64).
	 * @throws NumberFormatException for a character outside the alphabet
	 */
	public static int decode(String number)
	{
		// An empty string gives 0.
		int value = 0;
		for (int i = 0; i < number.length(); i++)
		{
			char c = number.charAt(i);
			int v = c < 128 ? VALUES[c] : -1;
			if (v < 0)
			{
				throw new NumberFormatException("Not a base64 digit: '" + c + "' in " + number);
			}
			// Only five digits (30 bits) fit. A longer number keeps just the low 32 bits of its
			// value.
			value = (value << 6) | v;
		}
		return value;
	}

	/**
	 * A stream that encodes (option ENCODE) or decodes what is written to it into out. Encoded
	 * text is broken into lines of 76 characters unless DONT_BREAK_LINES is set. While the stream
	 * is suspended bytes pass through unchanged. Closing it writes the last group (with padding).
	 */
	public static jiSuspendableFilterOutputStream getFilterOutputStream(OutputStream out, int options)
	{
		// Option bits other than ENCODE and DONT_BREAK_LINES are ignored.
		return new Base64OutputStream(out, (options & ENCODE) != 0, (options & DONT_BREAK_LINES) == 0);
	}

	private static final class Base64OutputStream extends jiSuspendableFilterOutputStream
	{
		private static final int LINE_LENGTH = 76;

		private final boolean encode;
		private final boolean breakLines;
		private int bits;
		private int count;
		private int lineLength;
		private boolean ended;
		private boolean closed;

		Base64OutputStream(OutputStream out, boolean encode, boolean breakLines)
		{
			super(out);
			this.encode = encode;
			this.breakLines = breakLines;
		}

		@Override
		public void write(int b) throws IOException
		{
			// Bytes passed through while suspended leave a pending group untouched, so it carries
			// on once the stream is resumed.
			if (suspended)
			{
				out.write(b);
				return;
			}
			b &= 0xff;
			if (encode)
			{
				bits = (bits << 8) | b;
				if (++count == 3)
				{
					writeEncoded(4);
				}
			}
			else
			{
				// After the first '=', everything written is dropped, including any later groups.
				if (ended)
				{
					return;
				}
				if (b == '=')
				{
					// The partial group is written at the first '=' because the padding marks the
					// end of the data.
					flushDecoded();
					ended = true;
					return;
				}
				int v = b < 128 ? VALUES[b] : -1;
				if (v < 0)
				{
					return;
				}
				bits = (bits << 6) | v;
				if (++count == 4)
				{
					out.write(bits >> 16);
					out.write(bits >> 8);
					out.write(bits);
					bits = 0;
					count = 0;
				}
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			for (int i = off; i < off + len; i++)
			{
				write(b[i]);
			}
		}

		/**
		 * Writes the pending group as base64: chars digits and padding up to 4.
		 */
		private void writeEncoded(int chars) throws IOException
		{
			// A partial group is moved to the top of 24 bits. For example, one byte 0xFF (count 1)
			// becomes 0xFF0000, and its first two digits carry that byte.
			int group = bits << (8 * (3 - count));
			for (int i = 0; i < 4; i++)
			{
				// A final group of 1 byte needs 2 digits plus "==", and one of 2 bytes needs 3
				// digits plus "=".
				out.write(i < chars ? ALPHABET[(group >> (18 - 6 * i)) & 0x3f] : '=');
			}
			bits = 0;
			count = 0;
			lineLength += 4;
			// 76 is a multiple of 4, so a CRLF follows every 19th group. That includes the last
			// group when it ends a line exactly.
			if (breakLines && lineLength >= LINE_LENGTH)
			{
				out.write('\r');
				out.write('\n');
				lineLength = 0;
			}
		}

		private void flushDecoded() throws IOException
		{
			if (count == 2)
			{
				out.write(bits >> 4);
			}
			else if (count == 3)
			{
				out.write(bits >> 10);
				out.write(bits >> 2);
			}
			bits = 0;
			count = 0;
		}

		@Override
		public void close() throws IOException
		{
			// A second close neither writes the last group again nor closes the target twice.
			if (closed)
			{
				return;
			}
			closed = true;
			if (encode)
			{
				// With nothing pending no padding group is written, so empty input gives empty
				// output.
				if (count > 0)
				{
					writeEncoded(count + 1);
				}
			}
			else
			{
				flushDecoded();
			}
			super.close();
		}
	}
}

/*
 * Collects bytes from two-character hex pairs, then writes them out as text in which non-ASCII
 * characters become numeric HTML entities.
 */
package ji.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class jiHexInputDecoder {
	private ByteArrayOutputStream bout;
	private String codepage;

	public jiHexInputDecoder(String codepage) {
		bout = new ByteArrayOutputStream();
		this.codepage = codepage;
	}

	public void setCharset(String codepage) {
		this.codepage = codepage;
	}

	/**
	 * Only the first two bytes are read, and a pair that isn't hex, such as "G1", raises
	 * IllegalArgumentException.
	 */
	public void addBytes(byte[] hexString) throws IOException {
		String str = "" + (char) hexString[0] + (char) hexString[1];
		int val = -1;
		try {
			val = Integer.parseInt(str, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid input: " + str);
		}
		bout.write((byte) (val & 0xff));
	}

	public void writeBytes(OutputStream out)
			throws UnsupportedEncodingException, IOException {

		// The buffer is decoded both as UTF-8 and as the codepage, then cleared. For a codepage
		// other than UTF-8 whose decoding equals the trimmed UTF-8 text, nothing is written; e.g.
		// ISO-8859-1 with bytes 41 42 gives "AB" both ways. Input that trims to nothing is also
		// skipped.
		boolean notUtf8 = !("UTF-8".equals(codepage));

		String utf8Text = new String(bout.toByteArray(), "UTF-8");
		utf8Text = utf8Text.trim();
		String target = new String(bout.toByteArray(), codepage);
		boolean done = notUtf8 && target.equals(utf8Text);
		bout.reset();

		if (!done && (utf8Text.length() != 0)) {
			char[] s1a = target.trim().toCharArray();

			for (int i = 0; i < s1a.length; i++) {
				// Characters below 128 are written raw; others become "&#N;", e.g. 'é' becomes
				// "&#233;".
				if (s1a[i] < 128) {
					out.write((byte) s1a[i]);
				} else {
					String str = "&#" + Integer.toString(s1a[i]) + ";";
					out.write(str.getBytes("UTF-8"));
				}
			}
		}

	}
}

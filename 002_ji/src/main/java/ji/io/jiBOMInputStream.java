package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the byte order mark at the start of a stream, if any. The mark stays in the stream
 * until {@link #skipBOM()} is called.
 */
public class jiBOMInputStream extends InputStream {

	/** The byte order marks, longest first where they share a start. */
	public enum BOM {
		NONE(new byte[0], null),
		/**
		 * Order matters because the first match wins. FF FE starts both UTF-32LE and UTF-16LE, so
		 * the four-byte mark must stay ahead of the two-byte one.
		 */
		UTF_32LE(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }, "UTF-32LE"),
		UTF_32BE(new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }, "UTF-32BE"),
		UTF_8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "UTF-8"),
		UTF_16LE(new byte[] { (byte) 0xFF, (byte) 0xFE }, "UTF-16LE"),
		UTF_16BE(new byte[] { (byte) 0xFE, (byte) 0xFF }, "UTF-16BE");

		private final byte[] bytes;
		private final String encoding;

		BOM(byte[] bytes, String encoding) {
			this.bytes = bytes;
			this.encoding = encoding;
		}

		/** The name of the character encoding the mark stands for; null for none. */
		public String encoding() {
			return encoding;
		}

		public int length() {
			return bytes.length;
		}
	}

	private final PushbackInputStream in;
	private final BOM bom;
	private boolean skipped;

	public jiBOMInputStream(InputStream in) throws IOException {
		// Four bytes of pushback, the length of the longest mark, so every byte read here can be
		// put back.
		this.in = new PushbackInputStream(in, 4);
		byte[] head = new byte[4];
		int n = 0;
		// A read may return fewer bytes than asked, so this loops until four bytes or end of
		// stream. A stream shorter than a mark cannot match it.
		while (n < 4) {
			int r = this.in.read(head, n, 4 - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		BOM found = BOM.NONE;
		for (BOM b : BOM.values()) {
			if (b != BOM.NONE && n >= b.bytes.length && startsWith(head, b.bytes)) {
				found = b;
				break;
			}
		}
		bom = found;
		if (n > 0) {
			this.in.unread(head, 0, n);
		}
	}

	private static boolean startsWith(byte[] head, byte[] mark) {
		for (int i = 0; i < mark.length; i++) {
			if (head[i] != mark[i]) {
				return false;
			}
		}
		return true;
	}

	public final BOM getBOM() {
		return bom;
	}

	/** Skips the mark once; later calls do nothing. */
	public final synchronized jiBOMInputStream skipBOM() throws IOException {
		// Skip may move less than asked; the loop stops on a zero result. For NONE the length is 0
		// and nothing is skipped.
		if (!skipped) {
			long left = bom.length();
			while (left > 0) {
				long s = in.skip(left);
				if (s <= 0) {
					break;
				}
				left -= s;
			}
			skipped = true;
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}

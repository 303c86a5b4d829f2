package ji.io;

import java.io.IOException;
import java.io.InputStream;

import valritor.logging.jiLogManager;

/**
 * Reads a file as a stream and closes the file as soon as the end is reached, so a caller that
 * reads to the end but never closes the stream does not leave the file open.
 */
public class jiAutoCloseInputStreamWrapper extends InputStream {

	private final jiInputStreamWrapper in;
	private final String parentId;
	private boolean closed;

	protected jiAutoCloseInputStreamWrapper(jiFileRead file, String parentId) {
		this.in = new jiInputStreamWrapper(file);
		this.parentId = parentId;
	}

	public static InputStream create(jiFileRead file, String parentId) {
		return new jiAutoCloseInputStreamWrapper(file, parentId);
	}

	/**
	 * A negative count means end of stream. The file is closed at that point, and a failure to
	 * close is logged rather than thrown, so the caller still sees the end.
	 */
	private int atEnd(int n) {
		if (n < 0) {
			try {
				close();
			} catch (IOException e) {
				jiLogManager.handleException(parentId, e);
			}
		}
		return n;
	}

	@Override
	public int read() throws IOException {
		return closed ? -1 : atEnd(in.read());
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return closed ? -1 : atEnd(in.read(b, off, len));
	}

	@Override
	public long skip(long n) throws IOException {
		return closed ? 0 : in.skip(n);
	}

	@Override
	public int available() throws IOException {
		return closed ? 0 : in.available();
	}

	/**
	 * The flag makes a second close, such as the caller's after the automatic one, do nothing.
	 * Reads then return -1.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (!closed) {
			closed = true;
			in.close();
		}
	}
}

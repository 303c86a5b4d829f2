package ji.nio;

import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves bytes held in one array. Each call hands out its own view of the array, so readers do not
 * move each other's positions.
 */
public class SingleByteArrayByteBufferProvider implements ByteBufferProvider {

	private final byte[] bytes;
	private final String mimeType;
	private final Lock writeLock = new ReentrantLock();

	/**
	 * @param nameOrMimeType the file name of the bytes (the MIME type is taken from its extension)
	 *            or their MIME type
	 */
	public SingleByteArrayByteBufferProvider(byte[] bytes, String nameOrMimeType) {
		// A null array serves as empty: the length is zero and only location 0 gives a buffer.
		this.bytes = bytes == null ? new byte[0] : bytes;
		this.mimeType = toMimeType(nameOrMimeType);
	}

	private static String toMimeType(String s) {
		if (s == null) {
			return null;
		}
		// A file name gives its type from the extension; otherwise the string is kept only if it
		// has the type/subtype shape.
		String guessed = URLConnection.guessContentTypeFromName(s);
		if (guessed != null) {
			return guessed;
		}
		return s.matches("[\\w.+-]+/[\\w.+-]+") ? s : null;
	}

	@Override
	public ByteBuffer getBufferForByte(long location) {
		// A location equal to the length is allowed and yields a buffer with nothing remaining,
		// marking the end.
		if (location < 0 || location > bytes.length) {
			return null;
		}
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.position((int) location);
		return bb;
	}

	@Override
	public boolean isEmpty() {
		return bytes.length == 0;
	}

	@Override
	public long getLength() {
		return bytes.length;
	}

	@Override
	public ByteBuffer getAllData() {
		return ByteBuffer.wrap(bytes);
	}

	@Override
	public boolean isZipped() {
		return false;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public Lock getWriteLock() {
		return writeLock;
	}

	@Override
	public String getUniqueIdentifier() {
		// Built from the array's identity, not its contents, so providers over the same array get
		// the same identifier.
		return "bytes@" + System.identityHashCode(bytes);
	}
}

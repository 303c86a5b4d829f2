package ji.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;

/**
 * Serves the bytes of a document from one or more byte buffers.
 */
public interface ByteBufferProvider {

	/**
	 * A buffer positioned at the location, whose remaining bytes follow it; null (or a buffer with
	 * nothing remaining) past the end.
	 */
	ByteBuffer getBufferForByte(long location) throws IOException;

	/**
	 * Whether there are no bytes to serve.
	 */
	boolean isEmpty();

	/**
	 * The total number of bytes served.
	 */
	long getLength() throws IOException;

	/** All the bytes in one array-backed buffer. */
	ByteBuffer getAllData() throws IOException;

	boolean isZipped();

	String getMimeType();

	/** The lock writers take before changing the bytes. */
	Lock getWriteLock();

	String getUniqueIdentifier();
}

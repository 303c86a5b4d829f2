/*
 * Serializable pair of cached bytes and their MIME type. The array is stored as passed, not
 * copied.
 */
package ji.streamer.cache;

import java.io.Serializable;

public class Value implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final byte[] bytes;
	protected final String mimeType;

	public Value(byte[] bytes, String mimeType) {
		this.bytes = bytes;
		this.mimeType = mimeType;
	}
}

package ji.secure;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Provides a simple obfuscating filter for a stream.
 * 
 */
public class EncryptionFilterOutputStream extends FilterOutputStream {

	/**
	 * The scratch buffer is held weakly so the collector can reclaim it between writes. It is
	 * reallocated when it has been cleared or is shorter than len.
	 */
	private WeakReference<byte[]> bufRef;

	public EncryptionFilterOutputStream(OutputStream src) {
		super(src);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.FilterOutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		out.write(EncryptionUtils.obfuscateByte(b));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.FilterOutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		byte[] buf = null;
		if (bufRef != null) {
			buf = bufRef.get();
		}
		if (buf == null || buf.length < len) {
			// will store internally
			buf = new byte[len];
			bufRef = new WeakReference(buf);
		}
		EncryptionUtils.obfuscateCopyInto(b, off, len, buf);
		// Only the first len bytes are written, because buf may be longer from an earlier call.
		out.write(buf, 0, len);		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.FilterOutputStream#close()
	 */
	public void close() throws IOException {
		bufRef = null; // unlink
		super.close();
	}
}

package ji.nio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds what is written in memory up to a limit; once the limit is passed the held bytes go to
 * the target and the rest follows straight through. When everything fits, the bytes stay in
 * memory ({@link #getBytes()}) and the target, closed unwritten, is not needed.
 */
public class LimitedMemoryOutputStream extends OutputStream {

	private final int limit;
	private final OutputStream target;
	/**
	 * Null once the bytes have gone to the target; it is never set again, so every later write
	 * goes straight through.
	 */
	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private boolean closed;

	public LimitedMemoryOutputStream(int limit, OutputStream target) {
		this.limit = limit;
		this.target = target;
	}

	/** The bytes written when they all fit in memory; null once they went to the target. */
	public byte[] getBytes() {
		return memory == null ? null : memory.toByteArray();
	}

	/** Whether everything written so far is still held in memory. */
	public boolean isInMemory() {
		return memory != null;
	}

	private void spill() throws IOException {
		if (memory != null) {
			memory.writeTo(target);
			memory = null;
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
		// A write that would take the held bytes past the limit sends everything on: with a limit
		// of 10 and 8 held, a 3-byte write sends all 11.
		if (memory != null && memory.size() + len <= limit) {
			memory.write(b, off, len);
			return;
		}
		// Held bytes go first, so the target receives them before the new ones and in order.
		spill();
		target.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// While in memory nothing is bound for the target, so there is nothing to flush.
		if (memory == null) {
			target.flush();
		}
	}

	@Override
	public void close() throws IOException {
		// A second close does not close the target again.
		if (closed) {
			return;
		}
		closed = true;
		try {
			target.flush();
		} finally {
			target.close();
		}
	}
}

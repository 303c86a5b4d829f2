/*
 * Presents the bytes of a jiRandomAccess from startIndex up to endIndex as an InputStream. The
 * stream keeps its own position in lastReadIndex and seeks the file to it before every read, so
 * other code moving the file pointer between reads does not shift this stream. skip only moves
 * lastReadIndex, and mark and reset save and restore it.
 */
package ji.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that reads from an underlying jiRandomAccess with an index (useful for streaming
 * data to an ImageIO reader).
 */
public class jiIndexedInputStreamWrapper extends InputStream {
	 
	private final jiRandomAccess file;
	private final long startIndex;
	private long lastReadIndex;
	private final long endIndex;
	/**
	 * Set to startIndex in the constructor, so reset before any mark returns to the start of the
	 * range.
	 */
	private long markedIndex = -1L;
	
	public jiIndexedInputStreamWrapper(final jiRandomAccess file, final long startIndex, 
			final long endIndex, final boolean forceLength) throws IOException {

		long length = 0;
		try {
			length = file.length();
			this.lastReadIndex = startIndex;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.markedIndex = startIndex;
		} catch (Exception e) {
			throw new IOException(e);
		}
		// The range is checked against the file length only when forceLength is set.
		if (forceLength && (startIndex < 0 || endIndex > length || startIndex >= endIndex))
		{
			throw new IllegalArgumentException(
					"Invalid file indexing: " + startIndex + " - " + endIndex);
		}		
		this.file = file;
	}	
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int pos = -1;
		if (lastReadIndex != endIndex)
		{
			try {
				file.seek(lastReadIndex);
				final int avail = available();
				// Reads are clipped to the bytes left in the range: with start 100, end 150,
				// position 140 and len 32, available gives 10, so at most 10 bytes are read.
				final int canRead = (avail > len ? len : avail);
				pos = file.read(b, off, canRead);
				lastReadIndex += pos;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return pos;
	}

	@Override
	public long skip(long n) throws IOException {
	    if (n <= 0L) {
		return 0L;
	    }
	    // Skipping past endIndex is clamped: at position 140 with end 150, n of 25 moves to 150
	    // and returns 10.
	    long canSkip = endIndex - lastReadIndex;
	    if (canSkip < n)	{
		n = canSkip;
		lastReadIndex = endIndex;
	    } else	{
		canSkip = n;	
		lastReadIndex += n;
	    }
	    return n;
	}

	@Override
	public int available() throws IOException {
		final long avail = endIndex - lastReadIndex;
		if (avail > Integer.MAX_VALUE)
		{
			return Integer.MAX_VALUE;
		} else {
			return (int) avail;
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
	    this.markedIndex = lastReadIndex;
	}

	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		try {
			file.seek(this.markedIndex);
			lastReadIndex = this.markedIndex;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public int read() throws IOException {
		int val = -1;
		try {
			if (lastReadIndex != endIndex)
			{
				file.seek(lastReadIndex);
				lastReadIndex ++;
				val = file.read();
			}
			return val;
		} catch (Exception e) {
		    throw new IOException(e.getMessage());			
		}
	}
	
	@Override
	public void close() throws IOException {
		// Closing the stream also closes the underlying jiRandomAccess.
		file.close();
	}
}

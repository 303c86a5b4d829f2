package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Buffered InputStream over a RandomAccessFile that supports mark and reset by seeking.
 */
public class RandomAccessInputStreamWrapper extends InputStream {
	
	private final RandomAccessFile file;
	private long markPos;
	private static final int BUFFER_SIZE = 8 * 1024;
	private byte[] buffer = new byte[BUFFER_SIZE];
    private long bufStartPosInFile = 0;
    private int numBytesInBuffer = 0;
    private int posInBuffer = 0;
	
	public RandomAccessInputStreamWrapper(RandomAccessFile file) {
		this.file = file;
	}
	
	/**
	 * Records where in the file the buffer starts, so mark and reset can turn buffer offsets into
	 * file positions.
	 */
	private void fill() throws IOException {
        bufStartPosInFile = file.getFilePointer();
        numBytesInBuffer = file.read(buffer, 0, BUFFER_SIZE);
        posInBuffer = 0;
    }
	
	@Override
	public int read() throws IOException {
		if (posInBuffer >= numBytesInBuffer) {
            fill();
            if (numBytesInBuffer <= 0) {
                return -1;
            }
        }
        return buffer[posInBuffer++] & 0xFF;
	}
	
	@Override
    public int available() throws IOException {
        // Bytes left after the logical position, not just those buffered.
        return (int) (file.length() - (bufStartPosInFile + posInBuffer));
    }
	
	@Override
    public synchronized void mark(int readlimit) {
        // Stores an absolute file position; readlimit is ignored because reset can always seek.
        markPos = bufStartPosInFile + posInBuffer;
    }
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
    public synchronized void reset() throws IOException {
        if (markPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        // Outside the buffered window, seek and refill; inside it, move within the buffer.
        if (markPos < bufStartPosInFile || markPos > (bufStartPosInFile + numBytesInBuffer)) {
            file.seek(markPos);
            fill();
        } else {
            posInBuffer = (int) (markPos - bufStartPosInFile);
        }
    }
	
	@Override
	public void close() throws IOException {
		file.close();
	}
}

package ji.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Common interface for repeated access to an underlying file, block or
 * temporary file. Methods match java.io.RandomAccessFile
 */
public interface SwapFileReadInterface extends Closeable {
	
	/**
	 * Bit flags for setSwap; the values can be combined.
	 */
	int swapWordsAndLongs = 1;
	int swapBitsInByteStreams = 2;

	/**
	 * Takes a combination of the swap flags above.
	 */
	void setSwap(int newSwap);
	
	int getSwap();
	
	/**
	 * Returns an int, so callers can tell end of stream from a byte.
	 */
	int readByte() throws IOException;
	
	int readShort() throws IOException;
	
	int readInt() throws IOException;
	
	int read(byte[] buf, int off, int len) throws IOException;

	int read(byte[] buf) throws IOException;
	
	void seek(long pos) throws IOException;
	
	long getFilePointer() throws IOException;
	
	long length() throws IOException;
	
}

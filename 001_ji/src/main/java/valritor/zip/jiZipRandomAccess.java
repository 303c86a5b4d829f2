/*
 * Random-access byte input and output over a seekable source, with reads and writes by whole
 * buffer or by slice, plus queries for length and the current pointer.
 */
package valritor.zip;

import java.io.IOException;

public interface jiZipRandomAccess {
	int read(byte[] buf) throws IOException;
	void seek(long offset) throws IOException;
	void close() throws IOException;
	int readInt() throws IOException;//4 Bytes
	long getFilePointer() throws IOException;
	long length() throws IOException;
	void write(byte[] buf) throws IOException;
	int read() throws IOException;
	boolean isZeroSeekAccess();
	/**
	 * Slice variants read or write at most cnt bytes starting at buf[offset].
	 */
	int read(byte[] buf,int offset,int cnt) throws IOException;
	void write(byte[] buf,int offset,int cnt) throws IOException;
}

/*
 * Base class for jiFileRead implementations. Subclasses supply the primitive reads (bytes, ints,
 * shorts, single bytes) and seekInternal. From those, this class builds longs, unsigned values,
 * line reading and skipping, all in high-word-first order.
 */
package ji.io;

import java.io.EOFException;
import java.io.IOException;

public abstract class jiFileReadAdaptor implements jiFileRead {

	/**
	 * A null array gives -1 without reading; otherwise the whole array is filled through the
	 * subclass's read(int[], int, int).
	 */
	public final int read(int[] buf)
			throws IOException {
		if(buf != null)
			return read(buf, 0, buf.length);
		else
			return -1;
	}
	
	@Override
	public int read(byte[] buf)
			throws IOException {
		if(buf != null)
			return read(buf, 0, buf.length);
		else
			return -1;
	}

	public final int read(long[] buf)
			throws IOException {
		if(buf != null)
			return read(buf, 0, buf.length);
		else
			return -1;
	}
	
	/**
	 * The mask turns a signed byte into 0–255, so 0xFF gives 255 instead of -1.
	 */
	public final int readByteAsInt()
			throws IOException {
		return readByte() & 0xff;
	}
	
	public final long readLong()
			throws IOException {
		// The first int is the high half. The second is masked so its sign bit cannot spread into
		// the high half: ints 1 and -1 give 0x00000001FFFFFFFF.
		return ((long)readInt()) << 32 | ((long)readInt()) & 0xFFFFFFFFL;
	}

	public final int read(long[] buf, int off, int len)
			throws IOException {
		// Reads twice as many ints as longs requested and halves the count. A trailing odd int is
		// consumed but not stored.
		int[] intBuf = new int[len * 2];
		int read = read(intBuf) / 2;
		int index = 0;
		for(int i=0; i<read; i++) {
			// Each pair of ints is joined high-then-low, the same way as readLong.
			buf[off + i] = (((long)intBuf[index++]) << 32) | (((long)intBuf[index++]) & 0xFFFFFFFFL);
		}
		return read;
	}

	@Override
	public final String readLine()
			throws IOException {

		// Each byte becomes one char with no charset decoding.
		StringBuffer text = new StringBuffer();
		byte[] d = new byte[1024];
		int c = -1;
		try {

			long startPosition = getFilePointer();
			// At or past the length without extension, there is no line to read and null is
			// returned.
			if (startPosition >= getLengthExcludingExtension())
				return null;
			long incrementalPosition = startPosition;
			boolean whole = false;
			int j = 0;
			// Bytes are read in blocks of up to 1024. The file pointer is set exactly once the
			// loop ends.
			int len = read(d);
			if (len < 0) {
				whole = true;
			}
			while (!whole) {
				c = (int) d[j++] & 0xff;
				switch (c) {
				// A CR ends the line. If the next byte in the block is LF, both are consumed;
				// otherwise j steps back so only the CR is consumed. Example: "ab\r\ncd" returns
				// "ab" and leaves the pointer four bytes on.
				case '\r': {
					whole = true;
					long seekPos1 = startPosition + j;
					if (j < len) {
						c = (int) d[j++] & 0xff;
						if (c != '\n') {
							// Back up if it is not a new line
							seek(seekPos1);
							j--;
						}
					}
					break;
				}
				case '\n':
					whole = true;
					break;
				case -1:
					whole = true;
					break;
				default:
					text.append((char) c);
					break;
				}

				// While the block still holds bytes, scanning goes on in it. Otherwise the bytes
				// scanned are added to the running position and the next block is read.
				if (j < len) {
					continue;
				}

				incrementalPosition += j;
				j = 0;
				len = read(d);
				if (len < 0) {
					whole = true;
				}

			}
			
			// The pointer lands just past the terminator, undoing the read-ahead of the block
			// reads. An empty line returns "", while consuming nothing returns null.
			long totNum = incrementalPosition + j;
			seek(totNum);
			if(totNum == startPosition){
				return null;
			}
			if(c == -1 && text.length()==0){
				return null;
			}

		} catch (IOException ie) {
			// On EOFException, whatever text was gathered so far is returned as the line.
			if (ie instanceof EOFException) {
				return text.toString();
			}
			throw ie;
		}
		return text.toString();

	}
	
	/**
	 * CR bytes are dropped, and LF or the limit ends the line. With limit 3, at most two
	 * characters are kept, and the third byte read is consumed but not appended. A limit of zero
	 * or less returns "" without reading.
	 */
	@Override
	public final String readLineASCII(int textLimit)
			throws IOException {
		StringBuffer text = new StringBuffer();
		if (textLimit > 0) {
			try {
				byte b = readByte();
				while (--textLimit > 0 && b != '\n') {
					if (b != '\r')
						text.append((char) b);
					b = readByte();
				}
			} catch (IOException ie) {
				if (ie instanceof EOFException)
					return text.length() > 0 ? text.toString() : null;
				throw (ie);
			}
		}
		return text.toString();
	}

	/**
	 * Same as the limited version, with no cap on length. Reaching the end with nothing gathered
	 * returns null.
	 */
	@Override
	public final String readLineASCII()
			throws IOException {
		StringBuffer text = new StringBuffer();
		try {
			byte b = readByte();
			while (b != '\n') {
				if (b != '\r')
					text.append((char) b);
				b = readByte();
			}
		} catch (IOException ie) {
			if (ie instanceof EOFException)
				return text.length() > 0 ? text.toString() : null;
			throw (ie);
		}
		return text.toString();
	}

	@Override
	public final int readUnsignedShort()
			throws IOException {
		return readShort() & 0xffff;
	}	
	

	/**
	 * Every seek goes through the final seek method, so subclasses implement only this hook.
	 */
	protected abstract void seekInternal(long pos) throws IOException;

	@Override
	public final void seek(long pos)
			throws IOException {
		seekInternal(pos);
	}

	/**
	 * Only moves forward, so a pointer already at or past the length is left alone.
	 */
	public final void seekEnd() throws IOException {
		if (getFilePointer() < length())
			seek(length());
	}
	
	@Override
	public final void skip(int n)
			throws IOException {
		skipBytes(n);
	}

	/**
	 * Skips by reading into a scratch buffer of at most 10240 bytes, cut down for the last piece.
	 * Example: 25000 takes 10240, 10240, then 4520. It returns the bytes actually skipped, which
	 * is fewer if the data ends first. A negative count returns -1.
	 */
	public final int skipBytes(int n)
			throws IOException {
		if(n < 0)	
			return -1;
		
		int remaining= n;
		int read = 0;
		
		int r = remaining < 10240 ? remaining : 10240;
		byte[] buffer = new byte[r];
		while(remaining > 0) {
			if (remaining < buffer.length)
				buffer = new byte[remaining];
			read = read(buffer);
			if (read < 0)
				break;
			remaining -= read;
		}
		

		return n - remaining;
	}
	
	

}

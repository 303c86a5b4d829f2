/*
 * Adapts a jiRandomAccessExtended to the pdf.io RandomAccess interface, and through
 * getApachePdfRandomAccess also to PDFBox's RandomAccess. Every outer method forwards straight to
 * the wrapped object. The PDFBox adapter routes its calls through the outer methods, so both views
 * share one file position and one closed flag. Its read-ahead helpers (peek, isEOF, readFully,
 * available) are built from plain read, seek and length calls.
 */
package ji.decoder.pdf.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import ji.io.jiRandomAccessExtended;

import pdf.io.RandomAccess;

/**
 * Wrapper for jiRandomAccessExtended.
 *
 */
public class jiPdfRandomAccess implements RandomAccess {

	jiRandomAccessExtended ra;

	/**
	 * Set only by close, so later close calls do not close the wrapped object again; the PDFBox
	 * adapter's isClosed reports this same flag.
	 */
	private boolean isClosed = false;
	
	public jiPdfRandomAccess(jiRandomAccessExtended ra) {
		this.ra = ra;
	}
	
	/**
	 * Get an apache pdf RandomAccess to wrap the jiPdfRandomAccess.
	 * 
	 * @return a RandomAccess interface for Apache PdfBox
	 */
	public org.apache.pdfbox.io.RandomAccess getApachePdfRandomAccess() {
		
		// An anonymous adapter bound to this instance; seeking or reading through it moves the
		// same position seen by the outer methods.
		return new org.apache.pdfbox.io.RandomAccess() {

			public void write(byte[] b, int offset, int length) throws IOException {
				jiPdfRandomAccess.this.write(b, offset, length);
			}

			public void write(byte[] b) throws IOException {
				jiPdfRandomAccess.this.write(b,0,b.length);
			}

			public void write(int value) throws IOException {
				jiPdfRandomAccess.this.write(value);
			}

			public void clear() throws IOException {
				// clear maps to a seek to position 0 and does nothing else to the data.
				jiPdfRandomAccess.this.seek(0);
			}

			public void close() throws IOException {
				jiPdfRandomAccess.this.close();
			}

			public void seek(long position) throws IOException {
				jiPdfRandomAccess.this.seek(position);
			}

			public void rewind(int bytes) throws IOException {
				// Steps back relative to the current pointer, e.g. at position 10, rewind(3) seeks
				// to 7.
				jiPdfRandomAccess.this.seek(jiPdfRandomAccess.this.getFilePointer() - bytes);
			}

			public byte[] readFully(int length) throws IOException {
			    byte[] buffer = new byte[length];
			    int amountRead = 0;
			    // A single read may return fewer bytes than asked, so reading repeats into the
			    // unfilled tail until length bytes are gathered; if the data ends first,
			    // EOFException is thrown.
			    do
			    {
			        //read returns -1 if there is no more data available.
			        int amountJustRead = this.read(buffer, amountRead, length-amountRead);
			        if (amountJustRead < 0)
			        {
			            throw new EOFException();
			        }
			        amountRead += amountJustRead;
			    }
			    while(amountRead < length);
			    return buffer;
			}

			public int read(byte[] b, int offset, int length) throws IOException {
				return jiPdfRandomAccess.this.read(b,offset,length);
			}

			public int read(byte[] b) throws IOException {
				return jiPdfRandomAccess.this.read(b,0,b.length);
			}

			public int read() throws IOException {
				return jiPdfRandomAccess.this.read();
			}

			public int peek() throws IOException {
	            int result = read();
	            if (result != -1)
	            {
	                // The position moves back only when a byte was actually consumed, so peek
	                // never changes the position, even at the end.
	                rewind(1);
	            }
	            return result;
			}

			public long length() throws IOException {
				return jiPdfRandomAccess.this.length();
			}

			public boolean isEOF() throws IOException {
				return peek() == -1;
			}

			public boolean isClosed() {
				return jiPdfRandomAccess.this.isClosed;
			}

			public long getPosition() throws IOException {
				return jiPdfRandomAccess.this.getFilePointer();
			}

			public int available() throws IOException {
				// Clamped so the int result cannot overflow: with 5 GB left after the position,
				// this returns Integer.MAX_VALUE.
				return (int) Math.min(length() - getPosition(), Integer.MAX_VALUE);
			}
		};			
		
	}
	
	public void close() throws IOException {
		if (!this.isClosed) {
			ra.close();
			this.isClosed = true;
		}
	}

	public void seek(long position) throws IOException {
		ra.seek(position);
	}

	public int read() throws IOException {
		return ra.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return ra.read(b, off, len);
	}

	public long length() throws IOException {
		return ra.length();
	}
	
	public void write(int b) throws IOException {
		ra.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		ra.write(b, off, len);
	}

	public long getFilePointer() throws IOException {
		return ra.getFilePointer();
	}

	public long getPosition() throws IOException {
		return getFilePointer();
	}

	public Lock getWriteLock() throws IOException {
		return ra.getWriteLock();
	}

	public InputStream createIndependentInputStream(long startPosition, long endPosition) throws IOException {
		return ra.createIndependentInputStream(startPosition, endPosition);
	}
	
}

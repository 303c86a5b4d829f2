/*
 * Adapts a jiFileRead to InputStream, using the jiFileRead's own file pointer as the stream
 * position. Failures are logged under the file's parent id and rethrown through ioException. The
 * single-byte and whole-array reads turn an EOFException into -1.
 */
package ji.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import valritor.logging.jiLogManager;

/**
 * An InputStream implementation that reads from a jiFileRead
 */
public class jiInputStreamWrapper extends InputStream
{
	private final jiFileRead fileObject;
	private long lastMark;
	
	public jiInputStreamWrapper(jiFileRead fileobj) {
		fileObject = fileobj;
	}

	/**
	 * An IOException is returned unchanged after logging; any other throwable becomes the cause of
	 * a new IOException.
	 */
	private IOException ioException(Throwable t)
	{
		jiLogManager.handleException(fileObject.getParentId(), t);
		if (t instanceof IOException)
		{
			return (IOException)t;
		}
		else
		{
			return new IOException(t);
		}
	}
	
	@Override
	public final int available() throws IOException
	{
		try {
			// Remaining bytes are counted against the length excluding the extension, not the full
			// length.
			return (int)(fileObject.getLengthExcludingExtension() - fileObject.getFilePointer());
		} catch (Exception e) {
			throw ioException(e);
		}
	}

	@Override
	public final int read() throws IOException 
	{
		try {
			return fileObject.readUnsignedByte();
		} catch (EOFException endoffile) {
			return -1;
		} catch (Exception e) {
			throw ioException(e);
		}
	}

	@Override
	public final int read(byte buffer[]) throws IOException {
		try {
			return fileObject.read(buffer);
		} catch (EOFException endoffile) {
			return -1;
		} catch (Exception e) {
			throw ioException(e);
		}
	}

	@Override
	public final int read(byte buffer[], int offset, int len) throws IOException {
		try {
			// An EOFException is not mapped to -1 here; it is logged and rethrown as it is.
			return fileObject.read(buffer, offset, len);
		} catch (Exception e)   {
			throw ioException(e);
		}
	}

	@Override
	public final long skip(long len) throws IOException {
		try {
			long currentPos = fileObject.getFilePointer();
			// The pointer moves by len and len is returned unchanged, without checking the end of
			// the data.
			fileObject.seek(currentPos+len);
			return len;
		} catch (Exception e)   {
			throw ioException(e);
		}
	}
	
	@Override
	public final boolean markSupported()
	{
		return true;
	}
	
	@Override
	public final void mark(int x)
	{
		try {
			// If reading the pointer fails, the failure is only logged and the previous mark
			// stays; lastMark starts at 0, so reset before any mark seeks to the beginning.
			lastMark = fileObject.getFilePointer();
		} catch (IOException e) {
			jiLogManager.handleException(fileObject.getParentId(), e);
		}
	}
	
	@Override
	public final void reset() throws IOException
	{
		try {
			fileObject.seek(lastMark);
		} catch (Exception e) {
			throw ioException(e);			
		}
	}

	@Override
	public void close() throws IOException
	{
		try {
			fileObject.close();
		} catch (Exception e) {
			throw ioException(e);			
		}
	}
	
	public final void releaseResources() throws IOException	
	{
		try {
			fileObject.releaseResources();
		} catch (Exception e) {
			throw ioException(e);			
		}
	}
	
	/**
	 * @return the underlying file
	 */
	public jiFileRead getFileObject()
	{
		return fileObject;
	}
}

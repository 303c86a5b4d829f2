package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The jiInlineContentHandlerImpl class provides in-line processing of
 * text content.  User of this handler should be aware that each call to
 * <code>handleInlineContent</code> will only contain one line of text, not
 * the whole text of the content.
 * 
 */
public class jiInlineContentHandlerImpl extends jiAbstractContentHandler
{
	private MultipartInlineContentHandler	inlineHandler;
	/**
	 * This holds the unterminated tail of the previous chunk, to be joined to the next chunk's
	 * first line.
	 */
	private String							unusedContent;
	/**
	 * This holds the bytes of a UTF-8 character left unfinished at the end of the previous chunk.
	 */
	private byte[]							unusedBytes;

	/**
	 * Constructor for jiInlineContentHandlerImpl.
	 * @param inlineHandler <code>MultipartInlineContentHandler</code>
	 */
	public jiInlineContentHandlerImpl(MultipartInlineContentHandler inlineHandler)
	{
		this.inlineHandler = inlineHandler;
	}

	/**
	 * The content type has no meaning in this impl.
	 * 
	 * @param contentType String
	 */
	public void setContentType(String contentType)
	{
	}

	/**
	 * The source filename has no meaning in this impl.
	 * 
	 * @param filename String
	 */
	public void setSourceFilename(String filename)
	{
	}

	/**
	 * Adds content to the content handler.  Each complete line is passed to
	 * the inline handler; an unterminated last line is kept for the next call.
	 * 
	 * @param content byte[]
	 * @param offset int
	 * @param length int
	 * @throws IOException
	 */
	public void addContent(byte[] content, int offset, int length) throws IOException
	{
		if(null != unusedBytes)
		{
			byte[] joined = new byte[unusedBytes.length + length];
			System.arraycopy(unusedBytes, 0, joined, 0, unusedBytes.length);
			System.arraycopy(content, offset, joined, unusedBytes.length, length);
			unusedBytes = null;
			content = joined;
			offset = 0;
			length = joined.length;
		}
		int lstart = offset;
		int end = offset+length;
		int llen = 0;
		// The buffer is local, so only unusedContent and unusedBytes carry text between calls.
		StringBuffer lineBuffer = new StringBuffer();

		// Look for the last unterminated line from the last read operation
		if(null != unusedContent)
		{
			lineBuffer.append(unusedContent);
			unusedContent = null;
		}

		for(int idx=offset;idx<end;idx++)
		{
			if(content[idx] == '\n')
			{
				// Drop the CR of a CRLF terminator
				if(idx-1 >= offset && content[idx-1] == '\r')
					llen--;

				if(llen > 0)
					lineBuffer.append(new String(content, lstart, llen, "UTF-8"));

				lstart = idx + 1;

				// Empty lines are not passed on.
				if(lineBuffer.length() > 0)
					inlineHandler.handleInlineContent(lineBuffer.toString());

				lineBuffer = new StringBuffer();
				llen = 0;
			}
			else
				llen++;
		}

		if(lstart < end)
		{
			int remaining = end-lstart;
			int pending = incompleteUtf8Tail(content, lstart, end);
			if(pending > 0)
			{
				remaining -= pending;
				unusedBytes = new byte[pending];
				System.arraycopy(content, end-pending, unusedBytes, 0, pending);
			}
			// A lone trailing CR or LF is not carried over. Like the line decode above, this
			// uses UTF-8.
			if(remaining != 1 || (content[lstart] != '\n' && content[lstart] != '\r'))
				lineBuffer.append(new String(content, lstart, remaining, "UTF-8"));

			unusedContent = lineBuffer.toString();
		}

	}

	private static int incompleteUtf8Tail(byte[] content, int start, int end)
	{
		for(int idx=end-1;idx>=start && idx>=end-4;idx--)
		{
			int b = content[idx] & 0xFF;
			if((b & 0xC0) == 0x80)
				continue;
			int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
			return end-idx < need ? end-idx : 0;
		}
		return 0;
	}

	/**
	 * Ends the current content reading session and flushes the last data in the
	 * cache.
	 */
	public void endContent()
	{
		if(null != unusedBytes)
		{
			unusedContent = (null == unusedContent ? "" : unusedContent) + new String(unusedBytes, Charset.forName("UTF-8"));
			unusedBytes = null;
		}
		if(null != unusedContent)
		{
			// The last unterminated line is flushed even if it is shorter than 2 characters.
			inlineHandler.handleInlineContent(unusedContent);
			unusedContent = null;
		}

		inlineHandler.endInlineContent();
	}

	/**
	 * Retrieves the contents as a byte array.  In this inline
	 * implementation, the returned array is always null.
	 *
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] getBytes() throws IOException
	{
		return null;
	}

	/**
	 * Streams the content to the supplied OutputStream. Since this is an
	 * inline implementation, this is a no-op.
	 *
	 * @param out OutputStream
	 * @throws IOException
	 */
	public void stream(OutputStream out) throws IOException
	{
		// no-op
	}

	/**
	 * Returns an InputStream you can use to read the contents of this file.
	 *
	 * @return InputStream Since this is an inline implementation, this
	 * returns null.
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException
	{
		return null;
	}

	/**
	 * Returns an InputStream you can use to read the contents of this file.
	 * The encoded flag is ignored.
	 *
	 * @return InputStream Since this is an inline implementation, this
	 * returns null.
	 * @throws IOException
	 */
	public InputStream getInputStream(boolean encoded) throws IOException
	{
		return null;
	}

	/**
	 * Retrieves the size of the container.  This is always zero since this
	 * is an inline handler, thus the container does not actually store
	 * any data.
	 *
	 * @return long
	 * @throws IOException
	 */
	public long getSize() throws IOException
	{
		return 0;
	}

	/**
	 * Close does nothing.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException
	{
	}
}

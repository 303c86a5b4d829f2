package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiIOUtil;
import ji.io.jiIndexedInputStreamWrapper;

import valritor.io.jiCacheFile;

/**
 * jiFileContentHandlerFactoryImpl is a content handler factory whose handlers
 * store the content of parts in the multipart content being parsed in a
 * shared temp file.
 *
 */
public class jiFileContentHandlerFactoryImpl extends jiAbstractContentHandlerFactory
{
	private jiCacheFile				cacheFile;
	private jiFile					backingFile;
	private long					nextStartIndex;


	/**
	 * Creates a new instance of jiFileContentHandlerFactoryImpl.
	 *
 	 * @param logHeader String
	 * @param inlineHandler <code>MultipartInlineContentHandler</code>
	 */
	public jiFileContentHandlerFactoryImpl(String logHeader, MultipartInlineContentHandler inlineHandler) throws Exception
	{
		super(inlineHandler, logHeader);

		// Every handler from this factory writes into this one backing file, at its own range of
		// offsets.
		cacheFile = jiCacheFile.getCacheFile(logHeader);
		String tmpName = cacheFile.getTempFilename("v1");
		backingFile = jiFileFactory.get().createInstance(tmpName, true, false, 64, true, logHeader);

		// Mark the backing temp file as encrypted
		backingFile.setEncryptedTempState(true);
	}

	/**
	 * Creates a new CacheFileContent handler starting at the next free index
	 * of the backing file.
	 *
	 * @param multipart Multipart
	*/
	public jiContentHandler createHandler(Multipart multipart) throws IOException
	{
		// The handler starts at nextStartIndex. The caller must call writeUpdate after each part
		// is written, or the next handler will overlap the previous range.
		return new CacheFileContent(backingFile, nextStartIndex, inlineHandler);
	}

	/**
	 * Stores the end index of the block of data that is being written.  The
	 * next container will start at the end index + 1.
	 *
	 * @param endIndex long
	*/
	void writeUpdate(long endIndex) throws Exception
	{
		// For example, a part ending at 99 makes the next part start at 100.
		nextStartIndex = endIndex + 1;
	}


	/**
	 * CacheFileContent is a content handler that stores its content in a
	 * section of the shared backing file.
	*/
	private static class CacheFileContent extends jiAbstractContentHandler
	{
		private jiFile							cacheFile;
		private long							startIndex;
		private long							endIndex;

		private MultipartInlineContentHandler	inlineHandler;


		/**
		 * Constructor for CacheFileContent.
		 *
		 * @param cacheFile jiFile
		 * @param startIndex long
		 * @param inlineHandler <code>MultipartInlineContentHandler</code>
		  */
		CacheFileContent(jiFile cacheFile, long startIndex, MultipartInlineContentHandler inlineHandler)
		{
			this.cacheFile = cacheFile;
			this.startIndex = startIndex;
			// An empty part has endIndex equal to startIndex, so its size is 0.
			this.endIndex = this.startIndex;
			this.inlineHandler = inlineHandler;
		}

		/**
		 * Sets the content type.
		 *
		 * @param ct String
 		 */
		public void setContentType(String ct)
		{
			// has no meaning in this impl
		}

		/**
		 * The source filename has no meaning in this implementation.
		 *
		 * @param filename String
		 */
		public void setSourceFilename(String filename)
		{
			// has no meaning in this impl
		}

		/**
		 * Adds the specified content to the file associated with this
		 * container.
		 *
		 * @param buffer byte[]
		 * @param offset int
		 * @param len int
		 * @throws IOException
		*/
		public void addContent(byte[] buffer, int offset, int len) throws IOException
		{
			try
			{
				// The write goes to the file's current position, not to startIndex. Ranges stay
				// correct only if parts are written one after another with no seek in between.
				cacheFile.write(buffer, offset, len);
				endIndex += len;
			}
			catch(Exception excp)
			{
				// Only the message is kept when the exception is wrapped.
				throw new IOException(excp.getMessage());
			}
		}

		/**
		 * True is returned if the inline handler that this class forwards calls
		 * to indicates that the request has been cancelled and processing
		 * has/should stop.  If there is no <code>MultipartInlineContentHandler</code>
		 * set, then this will return false;
		 *
		 * @return boolean
		 */
		public boolean isRequestCancelled()
		{
			return null != this.inlineHandler ? this.inlineHandler.isRequestCancelled() : false;
		}

		/**
		 * Ends the content; does nothing.
		*/
		public void endContent()
		{
			// Nothing to be done
		}

		/**
		 * Retrieves the contents of this file as a byte array.  Not
		 * recommended unless the file is very small.  Content of
		 * Integer.MAX_VALUE bytes or more is not returned (null), so
		 * large files should be stored using <code>stream</code>.
		 *
		 * @return byte[]
		 * @throws IOException
		*/
		public byte[] getBytes() throws IOException
		{
			byte[] contents = null;

			try
			{
				// A byte array can hold fewer than Integer.MAX_VALUE bytes
				long size = endIndex - startIndex;

				// A size of Integer.MAX_VALUE or more returns null rather than throwing.
				if(size < Integer.MAX_VALUE)
				{
					contents = new byte[(int)size];
					cacheFile.seek(startIndex);
					// A single read call fills the array. It is assumed to read the whole range in
					// one go.
					cacheFile.read(contents);
				}
			}
			catch(Exception excp)
			{
				throw new IOException(excp.getMessage());
			}

			return contents;
		}

		/**
		 * Streams the contents of the file from the start index to the end
		 * index, and writes the output to an OutputStream.
		 *
		 * @param out OutputStream
		 * @throws IOException
		 */
		public void stream(OutputStream out) throws IOException
		{
			// The copy covers exactly this part's range, using 2048-byte chunks.
			jiIOUtil.pipe(new jiIndexedInputStreamWrapper(cacheFile, startIndex, endIndex, true), out, 2048);
		}

		/**
		 * Returns an InputStream you can use to read the contents of this file.
		 *
		 * @return InputStream
		 * @throws IOException
		 */
		public InputStream getInputStream() throws IOException
		{
			return getInputStream(false);
		}

		/**
		 * Returns an InputStream you can use to read the contents of this file.
		 * The encoded flag is ignored by this implementation.
		 *
		 * @return InputStream
		 * @throws IOException
		 */
		public InputStream getInputStream(boolean encoded) throws IOException
		{
			return new jiIndexedInputStreamWrapper(cacheFile, startIndex, endIndex, true);
		}

		/**
		 * Retrieves the size of this container.
		 *
		 * @return long
		 * @throws IOException
		 */
		public long getSize() throws IOException
		{
			return endIndex - startIndex;
		}

		/**
		 * Close does nothing.
		 *
		 * @throws IOException
		 */
		public void close() throws IOException
		{
			// the backing file is shared and left open
		}
	}
}

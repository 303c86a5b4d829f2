package ji.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.http.HTTPHeaders;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiOutputStreamWrapper;
import ji.net.multipart.Multipart;
import ji.net.multipart.MultipartHeaders;
import ji.net.multipart.MultipartInlineContentHandler;
import ji.res.jiMsg;
import ji.util.jiUtil;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Reads a multipart MIME response on its own thread, writes sized parts into the net cache, and
 * reports status, page counts and custom headers back to the dispatch listener. Once a final
 * status has been sent, active is false and later status is dropped.
 */
public class jiStreamerMimeFeedback
		implements MultipartInlineContentHandler, jiServerClient, Runnable
{
	private jiCacheFile cache;
	private String parentId;
	private long key;
	private long logKey;
	private String cachedFileName;
	private jiNetCacheMultipartFeedbackParser parser;
	private String fullMimeType;
	private String mimeType;
	private long checksum;
	private MultipartHeaders inlineHeaders;
	private boolean gzipped;
	private boolean encBeforeGzip;
	private boolean fileAlreadyEncrypted;
	private jiNetCache dispatchListener;
	private String contentType;
	private InputStream inputStream;

	private boolean active;
	private jiStatusEvent pendingEvent;
	private HTTPHeaders headers;

	/**
	 * The URL of the document currently being retrieved.
	 */
	private URL currentDocURL;

	/**
	 * Set to true when the reader thread finishes, whether or not it failed, so that
	 * getCustomHeaders stops waiting.
	 */
	private AtomicBoolean finishedReadingHeaders = new AtomicBoolean(false);

	public jiStreamerMimeFeedback(
			final jiNetCache dispatchListener,
			final jiCacheFile cache,
			final String parentId,
			final long key,
			final long logKey,
			final URL currentDocURL)
	{
		this.dispatchListener = dispatchListener;
		this.cache = cache;
		this.parentId = parentId;
		this.key = key;
		this.logKey = logKey;
		this.cachedFileName = null;
		this.parser = null;
		this.fullMimeType = null;
		this.mimeType = null;
		this.checksum = -1;
		this.inlineHeaders = null;
		this.gzipped = false;
		this.encBeforeGzip = false;
		this.fileAlreadyEncrypted = false;
		this.active = true;
		this.currentDocURL = currentDocURL;
	}

	public synchronized String getCustomHeaders()
	{
		// Polls at most 550 times, waiting 50 ms each time, which is about 27.5 seconds in all.
		final int MAX_POLL_ATTEMPTS = 550;
		int numTries = 0;
		boolean waitingForHeader = true;
		boolean waitingForContent;

		final StringBuffer sb = new StringBuffer();
		String retVal = null;

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
			jiLogManager.logText(parentId, "Retrieving custom headers");

		// The inline headers may not yet have been set by the streamer listener thread.  Wait for
		// the headers to get set.  But not indefinitely.

		waitingForContent = true;
		// The loop also ends one pass after the reader thread finishes. waitingForContent is read
		// before the parts are checked, so headers that arrive at the very end are still picked
		// up.
		while ((waitingForHeader) && (numTries < MAX_POLL_ATTEMPTS) && (waitingForContent))
		{
			waitingForContent = !finishedReadingHeaders.get();
			if (parser != null)
			{
				final Multipart parts2 = parser.getMultipart();
				if (parts2 != null)
				{
					final Multipart[] parts = parts2.getAttachments();

					// Custom headers are read only when exactly one attachment exists.
					if ((parts != null) && (parts.length == 1))
					{
						final MultipartHeaders inlineHeaders = parts[0].getHeaders();
						setInlineHeaders(inlineHeaders);
						mimeType = inlineHeaders.getHeaderValue("Content-Type");
						fullMimeType = mimeType;

						String value = null;
						int cnt = 1;
						//Now we collect all of the custom headers and put them in a comma separated list
						value = inlineHeaders.getHeaderValue("X-Custom-Param" + cnt);
						// X-Custom-Param1, 2, ... are read until the first missing or empty value,
						// so a gap in the numbering ends the list. For example, params 1 and 2
						// with values a and b give "a, b".
						while (!jiUtil.isEmpty(value))
						{
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
								jiLogManager.logText(parentId, "> Net(X-Custom-Param" + cnt + "): Custom1A: " + value);
							if (cnt > 1)
							{
								//Now we are placing a comma separator if there is more than one param
								sb.append(", ").append(value);
							} else
							{
								//If there is only one parameter.  No comma needed
								sb.append(value);
							}
							cnt++;
							value = inlineHeaders.getHeaderValue("X-Custom-Param" + cnt);
						}

						// If the single part has no custom params, waiting goes on until the
						// timeout and null is returned.
						waitingForHeader = sb.length() == 0;
					}

				}
			}

			if (waitingForHeader)
			{
				try
				{
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
						jiLogManager.logText(parentId, "Custom headers not available - wait for an update.");

					// wait releases this object's lock, so setStatus and handleData can run; their
					// notifyAll ends the wait early.
					wait(50);
				}
				catch (InterruptedException ie) { } //Just move on if there is an exception
			}

			numTries++;
		}

		if (waitingForHeader)
		{
			jiLogManager.logText(parentId, "*** Timed out waiting for headers ***");
		} else
		{
			retVal = sb.toString();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
				jiLogManager.logText(parentId, "Custom headers: " + retVal);
		}

		return retVal;
	}

	/**
	 * Gets the MIME type from the client-server interaction
	 * @return The MIME type (ex. "image/jpeg")
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * Gets the full MIME type
	 * @return The full MIME type
	 */
	public String getFullMimeType()
	{
		return fullMimeType;
	}

	/**
	 * Gets the checksum of the current file
	 */
	public long getChecksum()
	{
		return checksum;
	}

	/**
	 * Set the current MIME headers for inline content received in a multipart message.
	 * @param inlineHeaders The MimeHeaders extracted from the inline content
	 * @return false if accepting another set of inline headers is not possible; true otherwise
	 */
	public boolean setInlineContentHeaders(final MultipartHeaders inlineHeaders)
	{
		this.inlineHeaders = inlineHeaders;
		return true;
	}

	/**
	 * Gets the inline headers associated with this handler
	 * @return The inline headers
	 */
	public MultipartHeaders getInlineHeaders()
	{
		return inlineHeaders;
	}

	public void setInlineHeaders(final MultipartHeaders inlineHeaders)
	{
		this.inlineHeaders = inlineHeaders;
	}

	/**
	 * Forward the content received from an inline Multipart part to the parser.
	 * @param content Content to store for further processing
	 */
	public void handleInlineContent(final String content)
	{
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
			jiLogManager.logText(parentId, content);
		if (active)
		{
			// parser is only set once run() has started, so content that arrives earlier would
			// find it null.
			parser.parseData(content);
		}

	}

	/**
	 * End the session with the inline content handler
	 */
	public void endInlineContent()
	{ }

	/**
	 * Clients cannot affect the inline content handling at this time, so always return true
	 * @return True (inline content is accepted).
	 */
	public boolean isInlineContentAccepted()
	{
		return true;
	}

	/**
	 * Clients cannot affect the inline content handling at this time, so always return false
	 * @return False (user requests are never interrupted for the server).
	 */
	public boolean isRequestCancelled()
	{
		return false;
	}

	/**
	 * Parsing additional content from an inline stream on a new thread.
	 *
	 * @param contentType Value of content type from the HTTP header for this response
	 * @param inStream Input stream for retrieving the content
	 * @param headers The HTTP header information
	 * @exception Exception Failed to handle content
	 */
	public synchronized void handleContent(final String contentType,
			final InputStream inStream, final HTTPHeaders headers)
			throws Exception
	{
		this.contentType = contentType;
		this.inputStream = inStream;
		this.headers = headers;

		// Parsing runs on a new thread, so this returns right away while fields are filled in as
		// the content arrives.
		jiThreadFactory.createAndStart(parentId, this, true);
	}

	public void run()
	{
		finishedReadingHeaders.set(false);
		try
		{
			jiStatusListener listener = null;
			//Use dispatchListener if it is a status listener; otherwise
			//use the current document
			if (dispatchListener instanceof jiStatusListener)
			{
				listener = (jiStatusListener) dispatchListener;
			} else
			{
				final jiDocument current = jiUtil.getParent(parentId);
				if (current instanceof jiStatusListener)
				{
					listener = (jiStatusListener) current;
				}
			}

			// A new factory and parser are made on each run, and the parser field is replaced
			// without synchronization.
			final jiNetCacheContentHandlerFactory factory =
					new jiNetCacheContentHandlerFactory(new File(cache.getCachePath()), this, parentId);

			parser = new jiNetCacheMultipartFeedbackParser(this, headers, factory, null, parentId);
			try
			{
				parser.handleContent(inputStream);
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(parentId, ex);
				// On a failed read, feedback code 9 is sent with a failure message.
				fireFeedback(9, 100, jiMsg.strRes(jiMsgConstants.errorOccuredOpenDoc, parentId));
			}
			finally
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
					jiLogManager.logText(parentId, "MIME stream completed.");
			}
		}
		finally
		{
			finishedReadingHeaders.set(true);
		}
	}

	/**
	 * @see jiServerClient
	 */
	public boolean isLogging()
	{
		return false;
	}

	/**
	 * @see jiServerClient
	 */
	public void log(final String message)
	{
		jiLogManager.logText(parentId, message);
	}

	/**
	 * @see jiServerClient
	 */
	public void log(final String message, final Throwable t)
	{
		jiLogManager.logTraceStackTrace(parentId, t);
		jiLogManager.logText(parentId, message);
	}

	/**
	 * @see jiServerClient
	 */
	public synchronized void setStatus(final int type, final String status,
			final int percentage, final boolean remove, final boolean isRetrievalMsg)
	{
		if (active)
		{
			jiStatusEvent event = null;
			// Type 6 is sent as status event 10; every other type is sent as event 9.
			if (6 == type)
			{
				event = new jiStatusEvent(this, 10, status, percentage);
			} else
			{
				event = new jiStatusEvent(this, 9, status, percentage);
			}
			dispatchListener.fireStatusChanged(event);
			// A status that is not marked for removal is final: waiters are woken and all later
			// status and feedback is ignored.
			if (!remove)
			{
				notifyAll();
				active = false;
			}
		}
	}

	public void fireFeedback(final int feedbackType, final int percentage, final String status)
	{
		if (active)
		{
			dispatchListener.fireStatusChanged(new jiStatusEvent(this, 9, status,
					percentage, dispatchListener.isHideRetrievalText()));
		}
	}

	/**
	 * @see jiServerClient
	 */
	public void setInputRequest(final String prompt)
	{
	}

	/**
	 * @see jiServerClient
	 */
	public synchronized void handleData(final String name, final String value)
	{
		// A value that cannot be parsed is read as 0.
		final int intValue = jiUtil.parseInt(value, 0);
		if (active)
		{
			// Events are sent only if the listener is still showing the document this stream was
			// started for.
			if (currentDocURL != null && currentDocURL.equals(dispatchListener.getCurrentDocURL()))
			{
				if ("pageCount".equals(name))
				{
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
						jiLogManager.logText(parentId, "Page count update: " + value);
					final jiDocumentEvent event = new jiDocumentEvent(this, 10, intValue, -1);
					dispatchListener.fireStatusChanged(event);
				} else if ("pageCountComplete".equals(name))
				{
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
						jiLogManager.logText(parentId, "Page count complete: " + value);
					// Wait a little for the document's file filter to become available
					final jiDocument document = jiUtil.getParent(parentId);
					// Waits up to 50 times 200 ms (10 seconds) for the document's file filter,
					// ending early if the document is closing.
					int count = 50;
					if (document.getDocHandler().fileFilter == null)
					{
						while (count > 0)
						{
							if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
								jiLogManager.logText(parentId, "Page count complete - Waiting for an imageHeader. (" + count + " attempts remaining)");

							if (document.getDocHandler().fileFilter != null || document.isClosing())
							{
								break;
							}

							try
							{
								wait(200);
							}
							catch (InterruptedException ie) { } //Just move on if there is an exception

							count--;
						}
					}

					if (document.isClosing())
					{
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
							jiLogManager.logText(parentId, "Page count complete but no open document to update");
					} else if (count > 0)
					{
						final jiDocumentEvent event = new jiDocumentEvent(this, 11, intValue, -1);
						dispatchListener.fireStatusChanged(event);
					} else
					{
						jiLogManager.logText(parentId, "*** Timed out waiting for an imageHeader to set page count. ***");
					}
				}
			}
		}

		// The document's extra data is updated even when inactive or when another document is
		// shown.
		if ("pageCount".equals(name) || "pageCountComplete".equals(name))
		{
			//Pass the page count on to the dispatch listener's document data
			dispatchListener.updateDocumentExtData(currentDocURL, intValue, "pageCountComplete".equals(name));
		}

		notifyAll();
	}


	/**
	 * Create a temporary file to store decoded content for this request and return a jiFile
	 * handle for this file.
	 * @param parentId The parent document identifier
	 * @param inlineHeaders The headers for the part which will be stored in the file
	 * @return The temporary file
	 */
	public jiFile createTempFile(final String parentId, MultipartHeaders inlineHeaders)
			throws Exception
	{
		gzipped = false;
		encBeforeGzip = false;
		fileAlreadyEncrypted = false;
		if (inlineHeaders == null)
		{
			// A null argument falls back to the last stored inline headers; if those are null too,
			// the next line throws.
			inlineHeaders = this.inlineHeaders;
		}

		final String enc = inlineHeaders.getHeaderValue("Content-Transfer-Encoding");

		//Determine whether the streamed content is gzipped and/or encrypted
		if (!jiUtil.isEmpty(enc))
		{
			//We are looking inside the enc string to determine file characteristics
			if (enc.toLowerCase().indexOf("gzip") > -1)
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
					jiLogManager.logText(parentId, "> Net(" + logKey + "): Data is gzipped");
				gzipped = true;
			}
			if (enc.toLowerCase().indexOf("v1enc") > -1)
			{
				fileAlreadyEncrypted = true;
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
					jiLogManager.logText(parentId, "> Net(" + logKey + "): Data is encrypted");

				if (gzipped)
				{
					if (enc.toLowerCase().indexOf("v1enc") < enc.toLowerCase().indexOf("gzip"))
					{
						//If v1enc comes before gzip, then it is encrypted before gzipped
						encBeforeGzip = true;
					}
				}
			}
		}

		cachedFileName = null;
		if (!encBeforeGzip)
		{
			cachedFileName = cache.getTempFilename(jiCacheFile.getTmpExtension(),
					fileAlreadyEncrypted, key, jiNetCache.getFilenamePostFix(parentId));
		} else
		{
			cachedFileName = cache.getTempFilenameUncrypted(jiCacheFile.getTmpExtension(),
					key, jiNetCache.getFilenamePostFix(parentId));
		}
		return jiFileFactory.get().createInstance(cachedFileName, true, false, 0, parentId, fileAlreadyEncrypted);
	}

	/**
	 * Gets a handle to the cached content file
	 * @return The jiFile handle for the cached content
	 * @exception Exception Failed to get the file
	 */
	public jiFile getContentFile() throws Exception
	{
		return jiFileFactory.get().createInstance(
				cachedFileName, true, false, 0, parentId, fileAlreadyEncrypted);
	}

	/**
	 * Get the OutputStream for writing content to the given file.
	 * @param cache The file to write content to
	 * @return The stream
	 */
	public OutputStream getOutputStream(final jiFile cache)
	{
		// Wraps the file in a CRC32 stream, so the checksum covers the bytes exactly as they were
		// written.
		return new CheckedOutputStream(new jiOutputStreamWrapper(cache), new CRC32());
	}

	/**
	 * Record the checksum and close the stream after all content has been written to the file.
	 * @param out The stream to be closed
	 */
	public void outputComplete(final OutputStream out)
	{
		if (out instanceof CheckedOutputStream)
		{
			// The checksum is recorded only for streams that came from getOutputStream.
			checksum = ((CheckedOutputStream) out).getChecksum().getValue();

			try
			{
				out.close();
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
			}
		}
	}

	public long getInputLength()
	{
		// Returns -1 before any temp file has been made or when the length cannot be read.
		long retval = -1;
		if (cachedFileName != null)
		{
			try
			{
				retval = jiBaseIOUtil.fileLength(cachedFileName);
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}
		}
		return retval;
	}

	public boolean isEncBeforeGzip()
	{
		return encBeforeGzip;
	}

	public boolean isGzipped()
	{
		return gzipped;
	}

	public boolean isFileAlreadyEncrypted()
	{
		return fileAlreadyEncrypted;
	}

	public void writeCacheFile(final Multipart part, final long size, final InputStream inStream)
	{
		long remaining = size;
		// The same message text is used both as the first feedback text and as the log context for
		// errors.
		final String errorText = jiMsg.strRes(jiMsgConstants.RETREIVING_DOCUMENT, parentId);

		long totalRead = 0;

		fireFeedback(9, 0, errorText);

		int numReadBytes = 0;
		jiFile cacheFile = null;

		//create the temp file
		try
		{
			cacheFile = createTempFile(parentId, part.getHeaders());
		}
		catch (Exception e)
		{
			jiLogManager.handleException(errorText, e);
		}

		final OutputStream outs = getOutputStream(cacheFile);
		byte[] buf = new byte[2048];
		// The buffer shrinks for parts smaller than 2048 bytes, so reads never go past the
		// declared size into the next part. A size of 0 gives an empty buffer.
		if (remaining < buf.length)
		{
			buf = new byte[(int) remaining];
		}
		int startPos = 0;
		int len = buf.length;

		//Fill the buffer from the context
		try
		{
			while ((numReadBytes = inStream.read(buf, startPos, len)) != -1)
			{
				totalRead += numReadBytes;
				if (isRequestCancelled())
				{
					outs.close();
					cacheFile.close();
					break;
				}

				remaining -= numReadBytes;
				outs.write(buf, 0, numReadBytes);
				// Percent done is the share of the declared size read so far. For example, 1024 of
				// 4096 bytes gives 25.
				fireFeedback(4, size > 0 ? (int) ((size - remaining) * 100 / size) : 100, "");

				//Check if we are nearing the end of data
				if (remaining < buf.length)
				{
					len = (int) remaining;
				}

				outs.flush();

				if (remaining == 0)
				{
					break;
				}
			}
		}
		catch (IOException ie)
		{
			jiLogManager.handleException(errorText, ie);
			checksum = -1;
			try
			{
				outs.close();
			}
			catch (IOException ce)
			{
				jiLogManager.handleException(errorText, ce);
			}
			throw new RuntimeException(ie);
		}

		outputComplete(outs);
		fireFeedback(4, 0, "");
	}
}

/*
 * Represents one repository document reached by URL, built around a source connection and a list
 * of page URIs. The constructor reads the source connection's headers through
 * setDataFromConnection, which sets the filename, length, type and cacheability, then stores an
 * etag or a last-modified value and may probe each later page to combine them. Content comes from
 * a page-0 connection that is opened lazily and then kept for reuse. After streaming, the header
 * data is read again. Later pages are exposed as separate documents, each with its own connection.
 * releaseResources closes the source and page-0 connections.
 */
package ji.server.repository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.List;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.http.HTTPHeaders;
import ji.http.jiHttpHeaders;
import ji.io.jiIOUtil;
import ji.net.jiURLConnectionUtil;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.jiHttpServletContextConnection;
import ji.util.ServiceException;
import ji.util.jiResourceLocationUtils;
import ji.util.jiUtil;

import valritor.net.jiRemoteConnectionUtil;

public class jiDefaultURLRepositoryDocument implements jiRepositoryDocument
{

	/**
	 * Fixed at construction from the request's modified-check method; when true, storeEtag and
	 * storeModifiedDate do nothing, so modifiedObject is left as it was.
	 */
	protected final boolean	modifiedDocUniqId;

	protected final String docTitle;
	protected final String parentId;
	/**
	 * Index 0 is the page that streamContent delivers; holds exactly one element when the document
	 * is built from a single page URI.
	 */
	protected final List<URI> pages;
	protected final URLConnection urlConnSourceDoc;
	protected final jiDefaultURLRepositoryDocumentManager parent;
	protected final DocumentRequest			 config;
	protected long						 contentLength;
	protected String					 contentType;
	protected boolean					 cacheable;
	protected DocumentModified			 modifiedObject;
	/**
	 * Opened on first use by getContentStream or streamContent and shared by both;
	 * releaseResources sets it back to null, so the next read opens it again.
	 */
	protected URLConnection				urlConnPage0;
	/**
	 * Stays null until the first header read; while it is null or "document", each call to
	 * setDataFromConnection processes the headers again.
	 */
	protected String					 saveFilename;

	/**
	 * Each public constructor passes null for one of pageURI and pages; a non-null pageURI wins
	 * and becomes a one-element page list.
	 */
	private jiDefaultURLRepositoryDocument(String parentId, URLConnection urlConnSourceDoc,
			DocumentRequest config, URI pageURI, List<URI> pages,
			jiDefaultURLRepositoryDocumentManager parent, String docTitle)
			throws IOException, InvalidPrototypeConfigurationException, ServiceException
	{
		this.docTitle = docTitle;
		this.urlConnSourceDoc = urlConnSourceDoc;
		this.parent = parent;
		this.config = config;
		this.parentId = parentId;
		if(pageURI != null)
			this.pages = Collections.singletonList(pageURI);
		else
			this.pages = pages;
		// Must be set before setDataFromConnection runs, because storeEtag and storeModifiedDate
		// both read it.
		this.modifiedDocUniqId = ModifiedCheckType.getModifiedDocumentCheckMethod(config, parent.getModifiedDocumentCheckMethodHandler()).isUniquelyIdentified();

		// Can throw ServiceException when the source reports a Read-Permission other than true, so
		// the object is never built in that case.
		setDataFromConnection();
	}


	public jiDefaultURLRepositoryDocument(String parentId, URLConnection urlConnSourceDoc,
			DocumentRequest config, URI pageURI,
			jiDefaultURLRepositoryDocumentManager parent, String docTitle)
			throws IOException, InvalidPrototypeConfigurationException, ServiceException
	{
		this(parentId, urlConnSourceDoc, config, pageURI, null, parent, docTitle);
	}


	public jiDefaultURLRepositoryDocument(String parentId, URLConnection urlConnSourceDoc,
			DocumentRequest config, List<URI> pages,
			jiDefaultURLRepositoryDocumentManager parent, String docTitle)
			throws IOException, InvalidPrototypeConfigurationException, ServiceException
	{
		this(parentId, urlConnSourceDoc, config, null, pages, parent, docTitle);
	}


	@Override
	public boolean isCacheable()
	{
		return cacheable;
	}


	@Override
	public long getContentLength()
	{
		return contentLength;
	}


	@Override
	public URI getRemoteUri()
	{
		// check to see if there's only one file to return
		// if there's not, do not return a URI
		return pages.size() == 1 ? pages.get(0) : null;
	}


	/**
	 * The ServiceException is wrapped so that the method can declare only IOException;
	 * streamContentInternal unwraps it again through getCause.
	 */
	protected InputStream getContentStream()
			throws IOException, InvalidPrototypeConfigurationException
	{
		if(urlConnPage0 == null)
		{
			try
			{
				urlConnPage0 = getDocumentDataConnection(pages.get(0), false);
			}
			catch(ServiceException e)
			{
				// convert ServiceException in to an IOException
				throw new IOException(e);
			}
		}

		// Is still null when getDocumentDataConnection returned null, which happens when no source
		// connection is held.
		if(urlConnPage0 != null)
		{
			return urlConnPage0.getInputStream();
		}

		throw new IOException(new ServiceException("HTTP connection to document resource already closed"));
	}


	/**
	 * Servlet-context connections stream themselves, while every other connection goes through the
	 * buffered copy in streamContentInternal. An IOException from servlet streaming is only
	 * logged, and the method then returns 0.
	 */
	@Override
	public long streamContent(OutputStream os) throws ServiceException, InvalidPrototypeConfigurationException
	{
		long	ret = 0;
		URLConnection urlConnection = null;

		try
		{
			if(urlConnPage0 == null)
			{
				urlConnection = urlConnPage0 = getDocumentDataConnection(pages.get(0), false);
			}
			else
			{
				urlConnection = urlConnPage0;
			}
			if(urlConnection instanceof jiHttpServletContextConnection == false)
			{
				ret = streamContentInternal(os);
			}
			else
			{
				try
				{
					ret = ((jiHttpServletContextConnection)urlConnection).streamContent(os);
				}
				catch(IOException e)
				{
					parent.log(config, "Unable to stream content", e);
				}
			}
		}
		catch(ServiceException ex)
		{
			throw ex;
		}
		catch(IOException ex)
		{
			// Recovers a ServiceException that getContentStream wrapped, so callers see the
			// original error rather than a generic one.
			if(ex.getCause() instanceof ServiceException)
				throw (ServiceException)ex.getCause();
			throw new ServiceException("Document could not be found", ex);
		}
		finally
		{
			// Runs even after a failure. It processes headers again only if saveFilename is still
			// unset or "document", and it can throw ServiceException itself.
			setDataFromConnection();
		}

		return ret;
	}

	 /**
	  * Sizes the copy buffer from the known content length. For a length of 4000 the buffer is
	  * 4000 bytes; for 500000 it is 102400. When the length is 0 or -1 (unknown), the default 100K
	  * is kept.
	  */
	 private long streamContentInternal(OutputStream os) throws ServiceException, InvalidPrototypeConfigurationException
	{
		InputStream	in = null;
		int buffsize = 100 * 1024;	//100K
		long	len = getContentLength();
		long	ret = 0;

		try
		{
			// Don't allocate any more memory than the length of the
			// document.
			//
			if (len > 0)
				buffsize = Math.min(buffsize, (int) len);

			// don't bother creating stream if buffer size is zero
			if (buffsize > 0)
			{
				in = getContentStream();
				if (in != null)
					ret = jiIOUtil.pipe(in, os, buffsize);
			}
		}
		catch(IOException ex)
		{
			if(ex.getCause() instanceof ServiceException)
				throw (ServiceException)ex.getCause();
			throw new ServiceException("Document read failed", ex);
		}
		finally
		{
			// Closes the page-0 stream after every attempt, including a failed one, but leaves the
			// connection itself held in urlConnPage0.
			if(in != null)
				jiIOUtil.closeQuietly(in);
		}

		return ret;
	}


	/**
	 * Picks one of three paths from the Read-Permission header. An empty value takes the filename
	 * from Content-Disposition. A value of "true" (ignoring case) prefers Content-Filename. Any
	 * other value throws ServiceException.
	 */
	@SuppressWarnings("resource")
	private void setDataFromConnection()
			throws ServiceException, InvalidPrototypeConfigurationException
	{
		// WARNING: this method may close the first document page
		// Non-page 0 conns are closed after being sinked for etags and modified date
		if(urlConnSourceDoc != null)
		{
          if (null == saveFilename || "document".equals(saveFilename))
          {
			String readPermission = urlConnSourceDoc.getHeaderField("Read-Permission");
			
				if (jiUtil.isEmpty(readPermission))
				{
					HTTPHeaders headers = new jiHttpHeaders(urlConnSourceDoc);
          		String cdHeader = urlConnSourceDoc.getHeaderField("Content-Disposition");
          		parent.log(this.config, "Repository Content-Disposition: " + " " + cdHeader);
					String filename = null;
          		if (cdHeader != null)
						filename = headers.getHeaderAttribute("Content-Disposition", "filename");
					// Falls back first to the document title and then to the literal "document",
					// which keeps the header block eligible to run again on later calls.
					if (null == filename)
          			filename = docTitle != null ? docTitle : "document";
					saveFilename = jiResourceLocationUtils.getFileNameBodyOnly(filename, false);
          		this.contentLength = urlConnSourceDoc.getContentLength();
					this.contentType = urlConnSourceDoc.getContentType();
				}
				else if (Boolean.valueOf(readPermission))
				{
					HTTPHeaders headers = new jiHttpHeaders(urlConnSourceDoc);
					String cdHeader = urlConnSourceDoc.getHeaderField("Content-Disposition");
					parent.log(this.config, "Repository Content-Disposition: " + " " + cdHeader);
					String cfHeader = urlConnSourceDoc.getHeaderField("Content-Filename");


					String filename = null;

					// A non-empty Content-Filename wins; for example, with an empty
					// Content-Filename and a Content-Disposition carrying filename=a.pdf, the
					// filename becomes a.pdf.
					if (jiUtil.isEmpty(cfHeader) && cdHeader != null)
						filename = headers.getHeaderAttribute("Content-Disposition", "filename");
					else
						filename = cfHeader;
					if (null == filename)
						filename = docTitle != null ? docTitle : "document";
					parent.log(this.config, "Repository Content-Filename: " + " " + filename);
					saveFilename = jiResourceLocationUtils.getFileNameBodyOnly(filename, false);
					// The length is -1 when the Content-Length header is absent or not numeric.
					this.contentLength = urlConnSourceDoc.getContentLengthLong();
					this.contentType = urlConnSourceDoc.getContentType();
				}
				else
				{
					throw new ServiceException("There is no read permission for this document.");
				}

		  		// A configuration setting can require that the document honor the "Cache-Control: no-cache"
		  		// header for server-to-server HTTP.
		  		if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.PROCESS_NO_CACHE_HEADER) &&
		  				jiURLConnectionUtil.isNoCacheDetected(urlConnSourceDoc))
		  		{
		  			cacheable = false;
		  		}
		  		else
		  		{
		  			cacheable = true;
		  		}

				parent.log(config, "From document repository: content length=" + contentLength + 
					"; content type=" + contentType + "; filename=" + saveFilename + "; cachable=" + cacheable);

				// Whether an etag or a modified date is stored depends on the check method chosen
				// for this request and its handler.
				if(ModifiedCheckType.getModifiedDocumentCheckMethod(config, parent.getModifiedDocumentCheckMethodHandler()).isEtag())
				{
					storeEtag();
				}
				else
				{
					storeModifiedDate();
				}
			}
		}

		// uuid-based documents are always cacheable
		if(0 != pages.size())
		{
			// Compares the URI's string form, so any first page whose text begins with "uuid"
			// forces cacheable to true, overriding a no-cache result. This check runs even when no
			// source connection exists.
			if(pages.get(0).toString().startsWith("uuid"))
			{
				cacheable = true;
			}
		}
	}


	/**
	 * Sets the etag value for the external resource represented by
	 * the current document request.
	 *
	 * @throws InvalidPrototypeConfigurationException
	 * @throws ServiceException
	 */
	private void storeEtag() throws InvalidPrototypeConfigurationException, ServiceException
	{
		// The source connection's etag is the starting value.
		if(!modifiedDocUniqId)
		{

			try {
				modifiedObject = jiDefaultURLRepositoryDocumentManager.
						getETag(urlConnSourceDoc, parent);
					// Pages 1 to n-1 are opened with sink set to true and each is closed in the
					// finally block. The first page whose etag differs from the current value
					// replaces it and ends the loop, so the result is either the source etag or
					// that first differing page etag.
					if(isMultiFileDocument())
					{
						for (int x = 1; x < pages.size(); x++) {
							URLConnection urlConnPage = null;
							try
							{
								urlConnPage = getDocumentDataConnection(pages.get(x), true);
								if(urlConnPage == null)
									continue;
								DocumentETag tag = (DocumentETag)jiDefaultURLRepositoryDocumentManager.getETag(urlConnPage, parent);
								if(modifiedObject.equals(tag) == false)
								{
									modifiedObject = tag;
									break;
								}
							}
							finally
							{
								if(urlConnPage != null)
								{
									jiRemoteConnectionUtil.close(urlConnPage);
									urlConnPage = null;
								}
							}
						}
					}
                } catch (IOException ioex)
                {
					// Closes both held connections before reporting the failure, so the document
					// cannot be streamed afterwards without reopening.
					releaseResources();
					throw new ServiceException("Etag storage failed", ioex);
                }
		}
	}

	/**
	 * Keeps the latest date across the source and pages 1 to n-1. If page 2 is newer than both the
	 * source and page 1, page 2's date is stored. Pages whose connection is null are skipped.
	 */
	private void storeModifiedDate() throws ServiceException, InvalidPrototypeConfigurationException
	{
		if(!modifiedDocUniqId)
		{

			try {
				DocumentModifiedDate date = jiDefaultURLRepositoryDocumentManager.getModifiedDate(urlConnSourceDoc, parent);
					if(isMultiFileDocument())
					{
						for (int x = 1; x < pages.size(); x++) {
							URLConnection urlConnPage = null;
							try
							{
								urlConnPage = getDocumentDataConnection(pages.get(x), true);
								if(urlConnPage == null)
									continue;
								DocumentModifiedDate dateTag = jiDefaultURLRepositoryDocumentManager.getModifiedDate(urlConnPage, parent);
								if(dateTag.getDate().after(date.getDate()))
								{
									date = dateTag;
								}
							}
							finally
							{
								jiRemoteConnectionUtil.close(urlConnPage);
								urlConnPage = null;
							}
						}
					}
					// Assigned only after every page has been checked, so an IOException part way
					// through leaves modifiedObject as it was.
					modifiedObject = date;
                } catch (IOException ioex)
                {
					releaseResources();
					throw new ServiceException("Error storing modified date", ioex);
                }
		}
	}

	@Override
	public String getContentType()
	{
		return this.contentType;
	}


	@Override
	public DocumentModified getModifiedObject()
	{
		return modifiedObject;
	}


	@Override
	public String getFilename()
	{
		return this.saveFilename;
	}


	/**
	 * This method determines if this document represents page data, or some
	 * other type of data.  Assumptions:
	 * <ol>
	 * <li>Any document with more than one pages is multi-file</li>
	 * <li>Any document with only one page that is not unredacted and has page granularity is multi-file</li>
	 * <li>Any document with only one page that is unredacted is page 0 of a multi-file document</li>
	 * <li>Any other document is a binary document</li>
	 * </ol>
	 */
	@Override
	public boolean isMultiFileDocument()
	{
		boolean multiFile = false;

		if(pages.size() > 1)	// more than one page
		{
			multiFile = true;
		}
		else if(!config.getDocumentDataSource().getDocumentSource().get(0).toString().contains("unredacted+")		// only page 0
        	&& config.getDocumentDataSource().getCompositeGranularity() == jiDocumentDataSource.Granularity.PAGE)		// and granularity is by page
        {
			// Reached only for a single-page document whose first configured data source does not
			// contain "unredacted+" and whose composite granularity is PAGE.
			multiFile = true;
        }

		return multiFile;
	}

	@Override
	public int getContentPartCount()
	{
		return this.pages.size();
	}

	@Override
	@SuppressWarnings("resource")
	public jiRepositoryDocument getContentPart(int pageNumber)
		throws IOException, InvalidPrototypeConfigurationException, ServiceException
	{
		// Indices past the end return null. A negative index reaches pages.get, which throws
		// IndexOutOfBoundsException.
		if(pageNumber < pages.size())
		{
			URI pageUri = this.pages.get(pageNumber);
			URLConnection conn = null;
			conn = getDocumentDataConnection(pageUri, false);
			// The part gets a one-element page list and reads its own headers from the new
			// connection during construction.
			return new jiDefaultURLRepositoryDocument(this.parentId, conn, this.config, pageUri, this.parent, this.docTitle);
		}
		else
			return null;
	}

	/**
	 * The source connection field is final, so it is closed but still referenced, while page 0 is
	 * cleared so that it can be reopened.
	 */
	@Override
	public synchronized void releaseResources()
	{
		jiRemoteConnectionUtil.close(urlConnSourceDoc);
		jiRemoteConnectionUtil.close(urlConnPage0);
		urlConnPage0 = null;
	}


	protected void log(jiViewONERequest config, String msg) {
		if(parent != null)
			parent.log(config, msg);
	}

	protected void log(jiViewONERequest config, String msg, Throwable ex) {
		if(parent != null)
			parent.log(config, msg, ex);
	}


	/**
	 * Returns the source connection itself when none is held or when its URL text matches the page
	 * URI exactly. Otherwise it requests a new connection from the auto-redaction manager, passing
	 * the sink flag through. A missing source therefore yields null, which is why callers check
	 * for null.
	 */
	private URLConnection getDocumentDataConnection(URI documentUriEncoded, boolean sink)
			throws AccessControlException, FileNotFoundException, IOException,
			InvalidPrototypeConfigurationException, ServiceException
	{
		URLConnection ret = null;

		if(urlConnSourceDoc == null || urlConnSourceDoc.getURL().toExternalForm().equals(documentUriEncoded.toString()))
		{
			ret = urlConnSourceDoc;
		}
		else
        {
         ret = parent.getAutoRedactionManager().getURLConnection(config, documentUriEncoded, sink);
        }
		return ret;
	}


}

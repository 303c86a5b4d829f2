package ji.server.repository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import ji.server.util.InvalidPrototypeConfigurationException;
import ji.util.AutoRedactionException;
import ji.util.ServiceException;

/**
 * Provides an interface to access information about a document that has been retrieved
 * from a document repository.
 */
public interface jiRepositoryDocument
{

	/**
	 * Retrieves the object of the last modified time stamp or etag stamp of the document.
	 *
	 * @return The DocumentModified object holding the modified timestamp or etag value of the document.
	 */
	public DocumentModified getModifiedObject();

	/**
	 * Determines if this document is cacheable.
	 *
	 * @return true if so, otherwise false.
	 */
	public boolean isCacheable();

	/**
	 * Retrieves the MIME type (aka content-type) of the document.
	 *
	 * @return The the MIME type (aka content-type)
	 */
	public String getContentType();


	/**
	 * Retrieves the length in bytes of the document.
	 *
	 * @return The length of the document in bytes.
	 */
	public long getContentLength();

	/**
	 * Streams the document's content (bytes) to an output stream.
	 *
	 * @param os The output stream that receives the document's byte  stream.
	 * @return The number of bytes written.
	 */
	public long streamContent(OutputStream os) throws ServiceException, InvalidPrototypeConfigurationException, AutoRedactionException;

	/**
	 * Determines if the document represents a collection of files
	 * 
	 * @return True if so, otherwise false.
	 */
	public boolean isMultiFileDocument();

	/**
	 * Closes any connections or streams the document holds; call this once the document is no
	 * longer needed.
	 */
	public void releaseResources();

	/**
	 * Retrieve the number of parts of the document
	 *
	 * @return The number of parts as an int
	 */
	public int getContentPartCount();

	/**
	 * Retrieves a part of the document
	 *
	 * @return A jiRepositoryDocument object
	 * @throws ServiceException If the part is not accessible
	 */
	public jiRepositoryDocument getContentPart(int index) throws IOException, InvalidPrototypeConfigurationException, ServiceException;

	/**
	 * Retrieves the original document filename.
	 *
	 * @return The filename
	 */
	public String getFilename();

	/**
	 * If the source document URL is remotely located, this method returns the
	 * URI that locates it.
	 * 
	 * @return The remote URI of the document.  May be null if the document is
	 * not located remotely.
	 */
	public URI getRemoteUri();

}

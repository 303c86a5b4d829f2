package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface for the storage of byte arrays.
 * 
 * A content handler supports the storage an retrival of window into a larger body of data from a given stream.
 * The content handler works discretely from data locations, ie, a memory buffer is just as valid as a file data store. 
 */
public interface jiContentHandler
{
	/**
	 * Adds the byte array (or subset) to the given content handler.
	 * 
	 * @param abytes the abytes
	 * @param iDataStart the i data start
	 * @param iSize the i size
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract void addContent( byte[] abytes, int iDataStart, int iSize ) throws IOException ;

	/**
	 * End of the content.
	 */
	public abstract void endContent() ;

	/**
	 * Returns the byte array of the complete data.
	 * 
	 * @return the bytes
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract byte[] getBytes() throws IOException;

	/**
	 * Streams the content to the given output stream.
	 * 
	 * @param outs the outs
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract void stream( OutputStream outs ) throws IOException ;

	/**
	 * Returns an inputStream to the contents of the stream.
	 * 
	 * @return the input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract InputStream getInputStream() throws IOException ;

	/**
	 * Returns the size of the stream data.
	 * 
	 * @return the size
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract long getSize() throws IOException;

	/**
	 * Closes the content stream.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract void close() throws IOException ;

	/**
	 * Sets the content type.
	 * 
	 * @param sContent_Type the new content type
	 */
	public abstract void setContentType(String sContent_Type) ;

	/**
	 * Sets the source filename.
	 * 
	 * @param sSourceFilename the new source filename
	 */
	public abstract void setSourceFilename(String sSourceFilename) ;

} // End class jiContentHandler

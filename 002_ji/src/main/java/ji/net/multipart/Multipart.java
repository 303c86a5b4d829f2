package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A node in a tree of MIME or form parts. Each part may hold child parts and refers back to its
 * parent.
 */
public interface Multipart {


	public static final String UTF_8 = "UTF-8";
	
	
	/**
	 * Boundary kinds: NO_BOUNDARY for plain data, START_BOUNDARY before another part follows,
	 * END_BOUNDARY for the closing one.
	 */
	public static final int	NO_BOUNDARY	= 0,			// regular data
														END_BOUNDARY = 1,				// last boundary
														START_BOUNDARY = 2;			// next multiple start
	
	/**
	 * In MIME a boundary line starts with two dashes, and the closing one also ends with them.
	 * These bytes build those lines and their CRLF endings.
	 */
	public static final byte dash = 0x2d, CR = 0x0d, LF = 0x0a, END_OF_LINE[] = {CR, LF}, END_BOUNDARY_MARK[] = {dash, dash};
	
	public void addMultipart(Multipart mpart);
	
	public Multipart getParentMultipart();
	public String getParentId();
	
	/**
	 * Sets the content handler.
	 * 
	 * @param content
	 */
	public void setContent(jiContentHandler content);
	
	public String getContentAsString() throws IOException;
	
	/**
	 * @return the content handler
	 */
	public jiContentHandler getContent();
	
	/**
	 * Streams the body content to the specified stream.
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public void streamContent(OutputStream stream, String posterEncoding) throws IOException;
	
	/**
	 * Streams the complete multipart to the specified stream.
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public void stream(OutputStream stream, String posterEncoding) throws IOException;
	
	public boolean isAttachmentPresent();
	
	/**
	 * @return true if MIME or form type multipart
	 */
	public boolean isMultipart();
	
	/**
	 * @return true if inline content is indicated
	 */
	public boolean isInline();
	
	/**
	 * @return true if multipart form
	 */
	public boolean isMultipartForm();
	
	/**
	 * @return true if form data was form multipart or application/x-www-form-urlencoded
	 */
	public boolean isFormData();
	
	/**
	 * Determines if attached or included with mime type.
	 * 
	 * @return true if attached data
	 */
	public boolean isAttachment();
	
	public boolean isAttributePresent(String hKey, String key);
	
	public boolean isText();
	
	public String getContentType();
	
	public String getBoundary();
	
	public String getFilename();
	
	public String getHeaderValue(String id);
	
	public String getHeaderAttribute(String id, String attr);
	
	public MultipartHeader getHeader(String key);
	
	public MultipartHeaders getHeaders();
	
	public long getContentSize() throws IOException;
	
	public InputStream getInputStream() throws IOException;
	
	public Multipart[] getAttachments();
	
	public List<Multipart> getParts();
	
	/**
	 * Closes the multipart.
	 */
	public void close();
	
	public void setParent(Multipart parent);

}

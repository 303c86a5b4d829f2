package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import ji.http.HTTPHeaders;

/**
 * The header block of one part. In the attribute methods, the first argument names the header and
 * the second names the attribute within it.
 */
public interface MultipartHeaders {

	/**
	 * Adds all headers to header list.
	 * 
	 * @param httpHttpHeaders
	 */
	public void addHeaders(HTTPHeaders httpHttpHeaders);
		
	public int getHeaderCount();
	
	public Iterator getHeaderIterator();
	
	public boolean isEmpty();
	
	/**
	 * Adds a header to the list of headers.
	 * 
	 * @param header
	 */
	public MultipartHeader addHeader(MultipartHeader header);
	
	/**
	 * @param id tests for key
	 * @return requested Header
	 */
	public MultipartHeader getHeader(String id);
	
	/**
	 * Looks for header id in list of headers.
	 * 
	 * @param id
	 * @return true of header found
	 */
	public boolean isHeaderPresent(String id);
	
	/**
	 * Tests for an attribute of the header id.
	 * 
	 * @param id
	 * @param value
	 */
	public boolean isAttributePresent(String id, String value);
	
	public String getAttribute(String id, String value);
	
	/**
	 * Declares MultipartException, which carries separate missing and invalid kinds for the caller
	 * to check.
	 */
	public long getLongAttribute(String id, String value) throws MultipartException;
	
	public boolean readHeaders(InputStream stream) throws Exception;
	
	public void stream(OutputStream stream) throws IOException;
	
	/**
	 * @return true if attachment
	 */
	public boolean isAttachment();
	
	public String getHeaderValue(String id);
	
	public boolean isQuotedPrintable();
	
	public void clear();
	
}

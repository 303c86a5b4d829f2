/*
 * Declares a parsed header line: its id, its main value, the raw data after the colon, named
 * attributes, a validity flag and a way to write itself to a stream. The constants hold the header
 * names, media types, transfer encodings and attribute keys that callers compare headers against.
 */
package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;

public interface MultipartHeader {

	/**
	 * The names starting with X- are header ids in their own right, and
	 * jiContentHeaderImpl.isCustom treats any id starting with X as custom.
	 */
	public static final String ACCEPT = "Accept",
														CONTENT_TYPE = "Content-Type",
														CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding",
														CONTENT_DISPOSITION = "Content-Disposition",
																				APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded",
														MULTIPART = "multipart",
																				MULTIPART_MIXED = "multipart/mixed",
																				MULTIPART_ALTERNATIVE = "multipart/alternative",
																				MULTIPART_RELATED = "multipart/related",
																				FORM_DATA = "form-data",
																				MULTIPART_FORM = "multipart/form-data",
														TEXT_PLAIN = "text/plain",
														TEXT_JSON = "text/json",
														
														QUOTED_PRINTABLE = "quoted-printable",
														BASE64 = "base64",
														
														SUBJECT = "Subject",
														FROM = "From",
														
														NAME = "name",
														INLINE = "inline",
														ATTACHMENT = "attachment",
														SIZE = "size",
														FILENAME = "filename",
														BOUNDARY = "boundary",
														BINARY = "binary",
														CHARSET = "charset",
														
														CONTENT_LENGTH = "Content-Length",
														
														HEADER_TRANS_KEY = "X-Trans-Key",
														HEADER_TRANS_CODE = "X-Trans-Code",
														HEADER_TRANS_CODE_VAL = "X-Trans-Code-Val",
														
														// a data label
														HEADER_DATA_LABEL = "X-Data-Label";
	
	public void addAttribute(String key, String value);
	
	public boolean isValid();
	
	public String getId();
	
	/**
	 * In jiContentHeaderImpl, getValue is the decoded part before any attributes, while getData is
	 * the undecoded text after the colon with its attributes.
	 */
	public String getValue();
	
	public String getData();
	
	public boolean isValue(String val);
	
	public String getAttribute(String id);
	
	public void stream(OutputStream stream) throws IOException;
	
	public boolean hasAttribute(String val);

}

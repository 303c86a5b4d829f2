/*
 * Parses one header line into an id, a decoded main value and optional decoded attributes, and
 * writes it back out in header form. The constructor splits the line at the first colon. Unless
 * the header is Subject, To, From, CC or BCC, it then cuts the value at the first semicolon when
 * an '=' follows it and reads the rest as name=value attributes. Each value passes through decode,
 * which joins folded lines and turns encoded words into text. stream and toString work the other
 * way, using encode to wrap non-ASCII text as one UTF-8 Base64 encoded word.
 */
package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import ji.logging.jiLogger;
import ji.util.jiBase64;
import ji.util.jiIndexedParameterMap;
import ji.util.jiQuotedPrintable;

public class jiContentHeaderImpl implements MultipartHeader {

	private static final boolean DEBUG = false;
	/**
	 * fullValue keeps the trimmed text after the colon, undecoded and with its attributes; value
	 * is the decoded part before any attribute list.
	 */
	private final String id, value, fullValue;
	private jiIndexedParameterMap attributes;
	private final boolean valid;
	
	public jiContentHeaderImpl(String id, String value) {
		// The parts are joined with ': ' and parsed again, so a value holding ';' and '=' is split
		// into attributes and its encoded words are decoded.
		this(id + ": " + value, (jiLogger) null);
	}
	
	public jiContentHeaderImpl(String data, jiLogger logger) {
		String attrfield = null, id = null, value = null, _value = null, field = null;
		
		int pos = data.indexOf(":");
		
		if (pos != -1) {
			id = data.substring(0, pos);
			
			// The value starts after the colon and is trimmed, which skips any space. A line ending at
			// the colon gets an empty value.
			if (data.length() > (pos + 1)) {
				value = data.substring(pos + 1).trim();
			}
			else {
				value = "";
			}
		}
		else {
			id = data;
		}
		
		this.id = id;
		this.fullValue = value;
		
		int scpos = value == null ? -1 : value.indexOf(";");
		
		// subject and address headers are never split into attributes
		boolean hasAtts = id.equalsIgnoreCase(MultipartHeader.SUBJECT) ||
											id.equalsIgnoreCase("To") ||
											id.equalsIgnoreCase(MultipartHeader.FROM) ||
											id.equalsIgnoreCase("CC") ||
											id.equalsIgnoreCase("BCC");

		// Attributes are read only when an '=' appears after the first semicolon: text/plain;
		// charset=UTF-8 gives the value text/plain, while a;b keeps all of a;b as the value.
		if (!hasAtts && scpos != -1 && value.indexOf('=', scpos) != -1) {
			_value = decode(value.substring(0, scpos).trim(), logger);

			// we have attributes!
			if (value.length() > (scpos + 1)) {
				attributes = new jiIndexedParameterMap(false, true, true);
				
				// get the whole deal carved into name=value<crlf>...
				attrfield = this.fullValue.substring(scpos + 1);
	
				// split
				StringTokenizer st = new StringTokenizer(attrfield, ";\r\n\t");
				
				String _id, _attrValue;
				
				// Splitting on tab, CR and LF as well as ';' lets attributes folded onto
				// continuation lines be read like those on the same line.
				while (st.hasMoreTokens()) {
					field = st.nextToken();
					
					if ((scpos = field.indexOf('=')) == -1 || (scpos + 2) == field.length()) {
						continue;
					}
					
					_id = field.substring(0, scpos);
					_attrValue = field.substring(scpos + 1);
					
					if (_id == null || _attrValue == null) {
						continue;
					}
					
					_attrValue = _attrValue.trim();
					
					// One pair of surrounding quotes is removed: "a.txt" becomes a.txt, a bare
					// pair of quotes becomes empty, and a value with only an opening quote loses
					// just that quote.
					if (_attrValue.startsWith("\"")) {
						_attrValue = _attrValue.substring(1);
						
						if (_attrValue.endsWith("\"")) {
							if (_attrValue.length() == 1) {
								_attrValue = "";
							}
							else {
								_attrValue = _attrValue.substring(0, _attrValue.length() - 1);
							}							
						}
					}
					
					// decode the attribute values here
					attributes.put(_id.trim(), decode(_attrValue, logger));
				}
			}
		}
		else {
			if (value == null) {
				_value = null;
			}
			else {
				_value = decode(value, logger);
			}
		}

		this.value = _value;
		// id is always taken from data, so validity comes down to whether the line had a colon at
		// all.
		this.valid = this.id != null && this.value != null;
	}
	
	/**
	 * Creates the map on first use, so a header parsed without attributes can still be given some;
	 * the value is stored as given, without decoding.
	 */
	public void addAttribute(String key, String value) {
		if (this.attributes == null) {
			this.attributes = new jiIndexedParameterMap(false, true, true);
		}
		
		this.attributes.put(key, value);
	}
	
	public boolean isValid() {
		return this.valid;
	}

	public boolean isCustom() {
		return this.id.startsWith("X");
	}
	
	public String getId() {
		return id;
	}

	public String getValue() {
		return this.value;
	}
	
	/**
	 * Compares both values lower-cased with the English locale, so TEXT/PLAIN matches text/plain;
	 * two nulls count as equal, a single null as unequal.
	 */
	public boolean isValue(String value) {
		if (value == null && this.value == null) {
			return true;
		}
		else if (value == null || this.value == null) {
			return false;
		}
		
		return value.toLowerCase(Locale.ENGLISH).equals(this.value.toLowerCase(Locale.ENGLISH));
	}
	
	public String getData() {
		return this.fullValue;
	}
	
	public String getAttribute(String id) {
		String value = null;
		
		if (this.attributes != null) {
			value = (String) this.attributes.get(id);
		}
		
		return value;
 	}
	
	public boolean hasAttribute(String id) {
		return attributes != null && attributes.containsKey(id);
	}
	
	/**
	 * Writes the id, ': ', the encoded value, and then each attribute on its own folded line as
	 * key="value", in the order the map's key set returns them. A closing CRLF ends the output.
	 * For example, form-data with name f comes out as Content-Disposition: form-data; then CRLF,
	 * tab, name="f", CRLF.
	 */
	public void stream(OutputStream ostream) throws IOException {
		if (this.id != null) {
    	ostream.write(this.id.getBytes());
    	ostream.write(": ".getBytes());
    }

    if (value != null) {
    	ostream.write(encode(this.value));
    }
    
    if (this.attributes != null) {
    	ostream.write(";".getBytes());
    	for (String id : (Set<String>) (Set) attributes.keySet()) {
    		String value = (String) this.attributes.get(id);
    		ostream.write("\r\n\t".getBytes());
    		ostream.write(id.getBytes());
    		ostream.write("=\"".getBytes());
    		if (value != null) {
    			ostream.write(encode(value));
    		}
    		ostream.write("\"".getBytes());
    	}
    }

    ostream.write("\r\n".getBytes());
	}
	
	public String toString() {
		// If streaming fails, a marker string is returned instead; the bytes are turned into text
		// with the platform default charset.
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			stream(ostream);
			ostream.flush();
			return ostream.toString();
		} catch (IOException e) {}
		return super.toString() + ":  Error in Content Header";
	}
	
	// decodes RFC 2047 encoded words ("=?charset?B|Q?text?=")
	private String decode(String dcdThis, jiLogger logger) {
		// clean it first				
		try {
			// CRLF pairs are removed before scanning, so folded lines join. The UTF-8 round trip
			// keeps non-ASCII characters.
			dcdThis = new String(discardCRLF(dcdThis.getBytes("UTF-8")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (logger != null) logger.log("Unable to remove CRLF from header value", e);
		}
		
		StringBuffer sb = new StringBuffer();
		char c = 0, pc = 0;
		// whitespace held back after an encoded word
		char pending = 0;
		boolean checked = false;
		boolean encodedText = false;
		String textEncoding = null;
		int startField = 0;
		// charset, encode and textEncoding fill in that order as the three parts of an encoded
		// word are read, and startField marks where the current part began.
		String encode = null,
						charset = null;
	
		for (int i = 0, j = dcdThis.length(); i < j; ) {
	
			pc = c;
			c = dcdThis.charAt(i++);
					
			// Inside an encoded word, each '?' closes first the charset and then the encoding
			// letter: for =?UTF-8?B?SGk=?= these become UTF-8 and B, and the text SGk= is cut out
			// when ?= is reached.
			if (encodedText) {
				// check charset
				if (charset == null) {
					if (c == '?') {
						charset = dcdThis.substring(startField, i - 1);
						startField = i;
						continue;
					}
				}
				else if (encode == null) {
					if (c == '?') {
						encode = dcdThis.substring(startField, i - 1);
						startField = i;
						continue;
					}
				}
				else if (textEncoding == null) {
					// The closing ?= counts only after at least one character of text, so '?' then
					// '=' straight after the encoding letter does not end the word.
					if (((i - 2) > startField) && pc == '?' && c == '=') {
						textEncoding = dcdThis.substring(startField, i - 2);
						encodedText = false;
					}
					else {
						continue;
					}
				}
				
				if (textEncoding != null) {
					byte[] data = textEncoding.getBytes();	
					
					try {
						// B text goes through jiBase64.decode and Q text through a
						// quoted-printable decoding stream; the bytes are then read in the word's
						// own charset.
						if ("B".equalsIgnoreCase(encode)) {
							data = jiBase64.decode(data, 0, data.length, -1);
						}
						else if ("Q".equalsIgnoreCase(encode)) {
							ByteArrayOutputStream ostream = new ByteArrayOutputStream();
							
							OutputStream os = jiQuotedPrintable.getQDecodeOutputStream(ostream, charset);
							
							os.write(data);
							os.flush();
							data = ostream.toByteArray();
							os.close();
						}
						else {
							data = null;
						}
						
						if (data == null) {
							sb.append(dcdThis);	
						}
						else {
							sb.append(new String(data, charset));
						}
					}
					catch (IOException e) {
						// An unsupported charset makes new String throw
						// UnsupportedEncodingException, which is an IOException, so the
						// still-encoded text is appended instead.
						if (logger != null) {
							logger.log(textEncoding, e);
						}
						
						sb.append(textEncoding);
					}
					finally {
						textEncoding = null;
						encodedText = false;
						encode = null;
						charset = null;
						// checked marks the end of an encoded word. One space or tab right after
						// it is held in pending and written before following text, but dropped
						// when another encoded word follows.
						checked = true;
					}
				}
				
			}
			else if (c == ' ' || c == '\t') {
				if (checked) {
					checked = false;
					pending = c;
				}
				else {
					sb.append(c);
				}
			}
			else if (c == '=') {
				// An '=' that does not start an encoded word is copied together with the character
				// after it, which is not examined further; an '=' at the very end is copied alone.
				if (i < dcdThis.length()) { // c after this is what we need.
					// look for '?'
					c = dcdThis.charAt(i++);
					
					if (c == '?') {
						encodedText = true;
						startField = i;
						pending = 0;
					}
					else { // ignore
						if (pending != 0) {
							sb.append(pending);
							pending = 0;
						}
						
						sb.append('=');
						sb.append(c);
					}
				}
				else {
					if (pending != 0) {
						sb.append(pending);
						pending = 0;
					}
					
					sb.append(c);
				}
			}
			else {
				checked = false;
				if (pending != 0) {
					sb.append(pending);
					pending = 0;
				}
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Every CR is dropped, together with an LF right after it, while a lone LF is kept; so a, CR,
	 * LF, space, b becomes a space b.
	 */
	private byte[] discardCRLF(byte[] bytes) {
		byte[] tmp = new byte[bytes.length];
		
		int pos = 0;
		
		for (int i = 0; i < bytes.length; i++) {
			switch (bytes[i]) {
				case Multipart.CR	:	if ((i + 1) < bytes.length && bytes[i + 1] == Multipart.LF) {
																			// trim!
									 											i++;
									 										}
				break;
				
				default																:	tmp[pos++] = bytes[i];
				break;
			}
		}
		
		byte[] _bytes = new byte[pos];
		System.arraycopy(tmp, 0, _bytes, 0, _bytes.length);
		return _bytes;
	}
	
	/**
	 * Non-ASCII text is written as one UTF-8 Base64 encoded word, =?UTF-8?B?...?=, and ASCII text
	 * is written unchanged; either way the result is UTF-8 bytes, so café becomes an encoded word
	 * while text/plain stays as it is.
	 */
	private byte[] encode(String v) {
		byte[] bytes = null;
		
		boolean eightBits = false;
		
		char[] chars = v.toCharArray();
		
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] > 0x7f) {
				eightBits = true;
				break;
			}
		}
		
		String value = v;
		
		if (eightBits) {
			StringBuffer sb = new StringBuffer();
			sb.append("=?UTF-8?B?");
			sb.append(jiBase64.encode(v));
			sb.append("?=");
			value = sb.toString();
		}
		
		try {
			bytes = value.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		
		return bytes;
	}
	
}

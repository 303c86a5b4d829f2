package ji.util;

import java.io.UnsupportedEncodingException;

/**
 * Decoder where it reads hex codes and writes out a byte array representing a
 * character. If UTF-8 encoding is being used, we can tell when a hex is
 * actually within the UTF-8 range and when it is represented by 1 or more
 * escaped hex codes
 */
public class jiHexCharacterDecoder {
	private byte[] seqBuffer;
	private int seqBufferIdx;
	private int codeBytesReq;
	private byte[] codeBuffer;
	private boolean htmlEncode;
	private static final String UTF8_ENCODING = "UTF-8";
	private String inputCharset;
	private boolean multibyte;

	/**
	 * 
	 * @param htmlEncode
	 *            whether or not we are hex-encoding for html
	 */
	public jiHexCharacterDecoder(boolean htmlEncode) {
		this(htmlEncode, false);
	}

	public jiHexCharacterDecoder(boolean htmlEncode, boolean multibyte) {
		// Six bytes is enough for the longest sequence here, which is four bytes.
		seqBuffer = new byte[6];
		this.htmlEncode = htmlEncode;
		this.multibyte = multibyte;
		reset();
	}

	public void reset() {
		seqBufferIdx = 0;
		codeBytesReq = 0;
	}

	/**
	 * Returns a 2-hex character input into a series of bytes which represents a
	 * character (some calls may return null at first, but eventually the
	 * character will be piecemealed together). If 'hexString' is not a form of
	 * a hex value, just return hexString as is.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public byte[] decode(byte[] hexString) throws UnsupportedEncodingException {
		if (hexString == null || hexString.length != 2) {
			throw new IllegalArgumentException();
		}

		byte[] outbyte = null;
		// Each byte is treated as one ASCII character, e.g. {'4','1'} parses to 0x41.
		String str = "" + (char) hexString[0] + (char) hexString[1];
		int val = -1;
		try {
			val = Integer.parseInt(str, 16);
		} catch (NumberFormatException e) {
			// can't convert hex, just return original hex series as is
			return hexString;
		}
		if (codeBytesReq == 0) {
			seqBuffer[seqBufferIdx++] = (byte) (val & 0xff);
			// need to consider if it is html-encoded
			if (val == '=' || !htmlEncode || inputCharset == null
					|| !inputCharset.equalsIgnoreCase(UTF8_ENCODING)) {
				codeBytesReq = 1;
			} else {
				// need to compute number of bytes based on the UTF-8 spec
				switch (val & 0xf0) {
				case 0x80:
					codeBytesReq = 1;
					break;
				case 0xc0:
				case 0xd0:
					codeBytesReq = 2;
					break;
				case 0xe0:
					codeBytesReq = 3;
					break;
				case 0xf0:
					codeBytesReq = 4;
					break;
				default:
					codeBytesReq = 1;
					break;
				}
			}
		} else {
			// Surplus bytes are dropped once the sequence is full.
			if (seqBufferIdx < codeBytesReq) {
				seqBuffer[seqBufferIdx++] = (byte) (val & 0xff);
			}
		}

		if (codeBytesReq == seqBufferIdx) {
			if (htmlEncode && codeBytesReq != 1) {
				int charValue = 0;
				// take all bytes from seqBuffer and mash them together to form
				// the character value
				switch (codeBytesReq) {
				case 2:
					// For example C3 A9 gives (0x03<<6)|0x29 = 233, which is written out as
					// "&#233;".
					charValue = (seqBuffer[0] & 0x1f) << 6
							| (seqBuffer[1] & 0x3f);
					break;
				case 3:
					charValue = (seqBuffer[0] & 0x0f) << 12
							| (seqBuffer[1] & 0x3f) << 6
							| (seqBuffer[2] & 0x3f);
					break;
				case 4:
					charValue = (seqBuffer[0] & 0x7) << 18
							| (seqBuffer[1] & 0x3f) << 12
							| (seqBuffer[2] & 0x3f) << 6
							| (seqBuffer[3] & 0x3f);
					break;
				default:
					// will never happen
				}
				outbyte = ("&#" + Integer.toString(charValue, 10) + ";")
						.getBytes(UTF8_ENCODING);
			} else {
				outbyte = new byte[codeBytesReq];
				for (int i = 0; i < outbyte.length; i++) {
					outbyte[i] = seqBuffer[i];
				}
			}

			// Resets state so the next call starts a new character.
			seqBufferIdx = 0;
			codeBytesReq = 0;
		}

		return outbyte;
	}

	/**
	 * Set the charset that raw characters are being read in as. This also is
	 * used to determine whether the raw characters started off in UTF-8 first.
	 * 
	 * @param inputCharset
	 */
	public void setInputCharset(String inputCharset) {
		this.inputCharset = inputCharset;
	}
}

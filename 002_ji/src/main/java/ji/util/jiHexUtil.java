package ji.util;

import java.io.UnsupportedEncodingException;

public class jiHexUtil {
	/**
	 * Takes binary data and converts it to an array of hex-bytes (in the
	 * equivalent String form).
	 */
	public static final byte[] getHexText(byte[] binaryData, int numBytesPerItem) {
		String hexReturn = "";
		String binStr;
		for (int i = 0; i < binaryData.length; i++) {
			binStr = Integer.toHexString(binaryData[i] & 0x00ff).toUpperCase();
			while (binStr.length() < numBytesPerItem * 2) {
				binStr = "0" + binStr;
			}
			hexReturn += binStr;
		}
		return hexReturn.getBytes();
	}

	public static final String decodeHex(String hexString, int numBytesPerItem)
			throws IllegalArgumentException, UnsupportedEncodingException {
		if (hexString == null || hexString.length() <= 0) return null;
		// Length must divide evenly by numBytesPerItem, otherwise IllegalArgumentException.
		int len = hexString.length() / numBytesPerItem;
		if ((len * numBytesPerItem) != hexString.length()) {
			throw new IllegalArgumentException("invalid input:  " + hexString);
		}
		// The byte count is half the input length, since each byte reads two hex digits.
		len = hexString.length() / 2;

		String str = null;
		byte[] b = new byte[len];
		int val = -1;
		int loc = 0;
		for (int i = 0; i < len; i++) {
			str = hexString.substring(loc, loc + 2);
			loc += 2;
			val = Integer.parseInt(str, 16);
			b[i] = (byte) (val & 0xff);
		}
		// The bytes are decoded as UTF-16.
		return new String(b, "utf-16");
	}
}

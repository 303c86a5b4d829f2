package ji.secure;

import java.io.IOException;

/**
 * Encryption Class
 * Implementation of the CRC-32A in Java.
 *
 *
 */
public class jiEncrypt {

	// Application specific constants
	public static final int ENC32A = 0;

	int                     PolyNominal = 0xA01034DD;
	int[]                   CrcTable    = new int[256];
	/**
	 * Header size: five 4-byte ints (method, data offset, size, miniKey, CRC) take 20 bytes before
	 * the payload.
	 */
	int                     dataOffset  = 12 + (4 * 2);

	/************************** Class Construction and de-construction methods ********************************/

	/**
	 * Class constructor.
	 *
	 **/
	public jiEncrypt() {
		try {
			CreateLookUpTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/************************** Private CRC methods ********************************/

	/*======================================================*
	 * CrcTable[]:  This is the table that we will use in   *
	 *   in the calcCRC() method to aid in the computation. *
	 *   We will compute the table at runtime.              *
	 *======================================================*/
	private final void CreateLookUpTable () {
		int remainder;
		int[] masks = new int[8];

		//Compute the 8 values that represent the mask where
		// we extract the bit from the byte.  This will be used 
		// to build the lookup table.  We are computing
		// masks to extract each bit from the dividend byte
		remainder = PolyNominal;
		// Each mask is the polynomial shifted right i more times, with the polynomial folded back
		// in whenever a one bit drops out.
		for (int i=0;i<8;i++) {
			masks[i] = remainder;
			if ((remainder & 1) != 0 )
				remainder = (remainder >> 1) ^ PolyNominal;
			else
				remainder >>= 1;
		}

		//Generate the lookup table by iterating through all
		// possible values for an 8-bit byte.
		int divByteMask = 0x80;
		// A table entry is the XOR of the masks for the dividend's set bits; the high bit 0x80
		// selects masks[0].
		for (int dividend=0; dividend < 0xFF; dividend++) {
			remainder = 0;
			divByteMask = 0x80;
			for (int bit =0;bit<8;++bit) {
				if ((dividend & divByteMask) != 0)
					remainder ^= masks[bit];
				divByteMask >>= 1;
			}
			CrcTable[dividend] = remainder;
		}
	}


	/**
	 * Big-endian: 0x01020304 is stored as 01 02 03 04, and readInt reverses it.
	 */
	private final void writeInt(byte[] data, int offset, int v) {
		data[offset]   = (byte)((v >> 24) & 0xFF);
		data[offset+1] = (byte)((v >> 16) & 0xFF);
		data[offset+2] = (byte)((v >>  8) & 0xFF);
		data[offset+3] = (byte)((v >>  0) & 0xFF);
	}
	private final int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) + ((data[offset+1] & 0xFF) << 16)
				+ ((data[offset+2] & 0xFF) << 8) + (data[offset+3] & 0xFF);
	}

	/************************** Public Encrypt methods ********************************/

	/**
	 * Main Encrypt method.
	 *
	 * @param data   the data to be ecrypted.
	 * @param method the encrypt method identifier (e.g. ENC32A).
	 * @param hexEnc boolean indicating if encypted result is hex encoded.
	 * @return       the encrypted data
	 **/
	public final byte[] encrypt(byte[] data, int method, boolean hexEnc) throws Exception {
		byte[] encData = null;
		switch (method) {
		case ENC32A:
			encData = encrypt32A(data);
			;
			break;
		}

		if (hexEnc) encData = convertToHexCodes(encData);

		return encData;
	}


	/**
	 * Method to convert binary data to hex code representation.
	 * The binary to hex transforation is computationally inefficient, consider it
	 * use with care.
	 *
	 * @param data   the binary data.
	 * @return       the hexcoded representation of the binary input data
	 **/
	private final byte[] convertToHexCodes(byte[] data) {
	   String result = "";
	   String hex = "";
	   for (int i=0, s=data.length; i<s; ++i) {
	      // Prefixing "00" and keeping the last two characters pads to two digits: 0x0A gives
	      // "00A", then "0A".
	      String val = "00"+Integer.toHexString(data[i] & 0xFF);
	      hex = val.toUpperCase();
	      // Pad out if necessary.
	      hex = hex.substring(hex.length()-2, hex.length());
	      result += hex;
	   }
	   return result.getBytes();
	}
  /**
	 * Method to convert hex codes to binary data.
	 * The binary to hex transforation is computationally inefficient, consider it
	 * use with care.
	 *
	 * @param data   the hexcoded data.
	 * @return       the binary representation of the hexcoded input data
   *
   * 00112233445566778899AABBCCDDEEFF
   *
   * [0] = 0x00
   * [1] = 0x11
   *
   * (48 = '0')    (65 = 'A')
	 **/
	private final byte[] convertFromHexCodes(byte[] data) {
     // A trailing odd character is ignored. Expects uppercase digits as produced by
     // convertToHexCodes.
     int len = data.length/2;
     byte[] result = new byte[len];
     int j = 0;
     for (int i = 0; i < len; i++) {
        int v1 = (data[j] & 0xFF)-48;
        int v2 = (data[j+1] & 0xFF)-48;
        // ASCII 'A'-'F' minus 48 gives 17-22, and minus 7 more gives 10-15.
        if (v1>9) v1 -= 7;
        if (v2>9) v2 -= 7;
        // For example "4F" gives 4*16 + 15 = 79.
        result[i] = (byte)( (v2 + (v1*16)) & 0xFF);
        j += 2;
     }
	   return result;
	}
  /**
	 * ENC32 encryption method.
	 **/
	private final byte[] encrypt32A(byte[] data) throws Exception {
		int  dataSize     = data.length;
		byte[] encData    = new byte[dataSize + dataOffset];
		int  currOffset   = 0;
		int  tries        = 10000;

		// Any exception restarts the whole attempt with a new miniKey. After 10000 failures the
		// last exception is rethrown.
		while (tries > 0) try {
			// This is instead of a seed value
			int miniKey = (int)(Math.random() * 0x7FFFFFFF);
			int key = miniKey;
			for (int i=0; i < dataSize; i++) {

				// Develop the next bite of the key
				key = (key >> 8) ^ CrcTable[key & 0xFF];

				// Encrypt next byte of data.
				byte b = (byte)(data[i] ^ (key & 0xFF));
				// All four key bytes are XORed in, so decrypt32A undoes this with identical steps.
				// Both sides must develop the key the same way, including the signed shift.
				b      = (byte)(b ^ ((key >> 8) & 0xFF));
				b      = (byte)(b ^ ((key >> 16) & 0xFF));
				b      = (byte)(b ^ ((key >> 24) & 0xFF));

				encData[i + dataOffset] = b;
			}
			// Generate the 32-bit CRC for the protected code segment.
			int crc = calculateCRC(encData, dataOffset, dataSize);

			// Package the code into the embedded sequence.
			currOffset = 0;
			writeInt(encData, currOffset, ENC32A);
			currOffset += 4;
			writeInt(encData, currOffset, dataOffset);
			currOffset += 4;
			writeInt(encData, currOffset, dataSize);
			currOffset += 4;
			writeInt(encData, currOffset, miniKey);
			currOffset += 4;
			writeInt(encData, currOffset, crc);
			// Ends the retry loop after a successful attempt.
			tries = 0;
		} catch (Exception e) {
			tries--;
			if (tries <= 0) throw e;
		}

		return encData;
	}


	/************************** Public Decrypt methods ********************************/


	public final byte[] decrypt(byte[] b, boolean hexEnc) throws IOException {
		byte[] result = null;
		byte[] dataToDecrypt = b;
		if (hexEnc) {
			dataToDecrypt = convertFromHexCodes(b);
		}
		// Dispatches on the first header int. An unrecognised method returns null.
		switch (readInt(dataToDecrypt,0)) {
		case ENC32A:
			result = decrypt32A(dataToDecrypt);
		break;
		}
		return result;
	}


	/**
	 * ENC32 decryption method.
	 **/
	public final byte[] decrypt32A (byte[] inp) throws IOException {
		int  currOffset  = 0;
		// Read only to advance past the method id, which decrypt already dispatched on.
		readInt(inp, currOffset);
		currOffset += 4;
		// The payload offset comes from the header, not from dataOffset.
		int  encDataOfs  = readInt(inp, currOffset);
		currOffset += 4;
		int  dataSize    = readInt(inp, currOffset);
		currOffset += 4;
		int  miniKey     = readInt(inp, currOffset);
		currOffset += 4;
		int  storedCrc   = readInt(inp, currOffset);

		// Validate the 32-bit CRC of the protected code segment.
		int crc = calculateCRC(inp, encDataOfs, dataSize);
		byte[] result = new byte[dataSize];
		// A mismatch throws before any byte is decrypted.
		if (crc != storedCrc) throw new IOException("Incorrect CRC");

		int key = miniKey;
		for (int i=0; i < dataSize; i++) {

			// Develop the next bite of the key
			key = (key >> 8) ^ CrcTable[key & 0xFF];

			// Decrypt next byte of data.
			byte b = (byte)(inp[i + encDataOfs] ^ (key & 0xFF));
			b      = (byte)(b ^ ((key >> 8) & 0xFF));
			b      = (byte)(b ^ ((key >> 16) & 0xFF));
			b      = (byte)(b ^ ((key >> 24) & 0xFF));

			result[i] = b;
		}
		return result;
	}


	// Calculates the CRC data for checksum validation
	private final int calculateCRC(byte[] data, int offset, int length) {

		// The seed is -1 (all bits set) and the result is returned unchanged. Encrypt and decrypt
		// rely on this same computation.
		int crc = -1;
		for (int i=0; i < length; i++)
			crc = (crc >> 8) ^ CrcTable[(crc ^ data[i + offset]) & 0xFF];
		return crc;

	}

	// Releases all resources associated with this class.
	public final void releaseResources(){
		// After this call every encrypt or decrypt on this instance hits a null table.
		CrcTable = null;
	}
}

/*
 * Walks a stream of structured fields one at a time, reading a six-byte header for each to get its
 * length and three-byte code. It then skips the rest of the field, so the next call starts at the
 * following header. A field may carry a leading splitterByte, which shifts the length and the code
 * one byte later.
 */
package com.renririx.io.afp;

import com.renririx.util.ByteUtils;

import java.io.InputStream;
import java.util.Arrays;

public class AFPDetector
{

	public InputStream is;
	public String idFirstByte = "D3";
	public String splitterByte = "5A";
	public String beginDocumnetCode="D3A8A8";
	
	public AFPDetector(InputStream is)
	{
		this.is = is;
	}

	
	public StructuredField  getNextStructuredField() throws Exception
	{
		byte[] bytes = new byte[6];
		StructuredField ret = null;
		int readBytes = is.read(bytes);
		if (readBytes == -1)
			return ret;

		StructuredField structuredField  = new StructuredField();
		boolean splitterExiste = checkSplitterExists(bytes);

		int sfLength = readSFLength(bytes, splitterExiste);
		structuredField.setLength(sfLength);
		String sfCode = readSFCode(bytes, splitterExiste);
		structuredField.setCode(sfCode);
		
		int splitterPlus = 0;
		if (splitterExiste)
			splitterPlus++;

		// The length counts from the first length byte. With a splitter and length 8 this skips 1
		// + (8 - 6) = 3 bytes, 9 consumed in all; without a splitter it skips 2.
		int remaingBytesLenth = splitterPlus + (sfLength - 6);

		long toSkip = remaingBytesLenth;
		while (toSkip > 0)
		{
			long skipped = is.skip(toSkip);
			// When skip makes no progress, a single read either advances one byte or ends the loop
			// at end of stream.
			if (skipped <= 0)
			{
				if (is.read() == -1)
					break;
				skipped = 1;
			}
			toSkip -= skipped;
		}

		return structuredField;
	}

	private int readSFLength(byte[] bytes, boolean splitterExists) throws Exception
	{
		int sfLength = -1;
		byte[] lengthBytes = new byte[2];
		if (splitterExists)
		{
			lengthBytes = Arrays.copyOfRange(bytes, 1, 3);
		} else
		{
			lengthBytes = Arrays.copyOfRange(bytes, 0, 2);
		}

		sfLength = ByteUtils.byteArrayToInt32(lengthBytes, false);

		return sfLength;

	}
	
	private String readSFCode(byte[] bytes, boolean splitterExists) throws Exception
	{
		String sfCode = null;
		byte[] codeBytes = new byte[3];
		if (splitterExists)
		{
			codeBytes = Arrays.copyOfRange(bytes, 3, 6);
		} else
		{
			codeBytes = Arrays.copyOfRange(bytes, 2, 5);
		}

		sfCode = ByteUtils.getHexString(codeBytes);

		return sfCode;

	}

	private boolean checkSplitterExists(byte[] bytes) throws Exception
	{	
		boolean  splitterExists=false;
		String firstByteString = ByteUtils.getHexString(bytes[0]);
		String idSTring = ByteUtils.getHexString(bytes[3]);
		// A splitter is assumed only if bytes[3], where the code starts in that layout, matches
		// idFirstByte.
		if (firstByteString.equalsIgnoreCase(splitterByte) && idSTring.equalsIgnoreCase(idFirstByte))
		{
			splitterExists = true;
		}

		return splitterExists;
	}

}

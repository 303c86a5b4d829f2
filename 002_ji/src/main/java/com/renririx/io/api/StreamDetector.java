/*
 * Classifies a stream as an Office package, compound-file Office document, RTF, HTML or AFP by
 * running checks in a fixed order from one mark. The stream must support mark and reset; otherwise
 * nothing is read and STREAM_TYPE_MARK_NOT_SUPPORTED comes back. Before each check the stream is
 * reset to the mark, so every check reads from the start. The first check that returns something
 * other than STREAM_TYPE_UNKNOWN decides the result. Exceptions are printed and reported as
 * STREAM_TYPE_UNKNOWN.
 */
package com.renririx.io.api;

import com.renririx.io.afp.AFPDetector;
import com.renririx.io.afp.StructuredField;
import com.renririx.opc.PackageDetector;
import com.renririx.structuredstorage.reader.StructuredStorageReader;
import com.renririx.structuredstorage.reader.VirtualStream;

import java.io.IOException;
import java.io.InputStream;

public class StreamDetector
{

	public static final int STREAM_TYPE_MARK_NOT_SUPPORTED = 0;
	public static final int STREAM_TYPE_UNKNOWN = 1;
	public static final int STREAM_TYPE_DOCX = 2;
	public static final int STREAM_TYPE_DOC = 3;
	public static final int STREAM_TYPE_PPTX = 4;
	public static final int STREAM_TYPE_PPT = 5;
	public static final int STREAM_TYPE_XLSX = 6;
	public static final int STREAM_TYPE_XLS = 7;

	public static final int STREAM_TYPE_AFP_DOCUMENT = 8;
	public static final int STREAM_TYPE_AFP_RESOURCE = 9;

	public static final int STREAM_TYPE_HTML = 10;

	public static final int STREAM_TYPE_RTF = 11;

	public static final int STREAM_TYPE_ENCRYPTED_OOXML = 12;

	public StreamDetector()
	{
	}

	public int getStreamType(InputStream inputStream)
	{

		try
		{

			if (!inputStream.markSupported())
				return STREAM_TYPE_MARK_NOT_SUPPORTED;

			// The largest read limit keeps the mark valid in a buffered stream however far the
			// checks read.
			inputStream.mark(Integer.MAX_VALUE);

			PackageDetector ooXMLDetector = new PackageDetector(inputStream);

			int detectType = ooXMLDetector.getType();

			// package types: 1 = docx, 2 = pptx, 3 = xlsx
			if (detectType == 1)
			{
				inputStream.reset();
				return STREAM_TYPE_DOCX;
			} else if (detectType == 2)
			{

				inputStream.reset();
				return STREAM_TYPE_PPTX;

			} else if (detectType == 3)
			{
				inputStream.reset();
				return STREAM_TYPE_XLSX;
			}

			inputStream.reset();
			int ret = STREAM_TYPE_UNKNOWN;

			ret = getBinaryStreamType(inputStream);
			if (ret == STREAM_TYPE_UNKNOWN)
			{
				inputStream.reset();
				ret = checkIsRTF(inputStream);
			}

			if (ret == STREAM_TYPE_UNKNOWN)
			{
				inputStream.reset();
				ret = getHTMLBinaryStreamType(inputStream);
			}

			if (ret == STREAM_TYPE_UNKNOWN)
			{
				inputStream.reset();
				ret = getAFPBinaryStreamType(inputStream);
			}
		
			// Rewinds even after a match so the caller gets the stream at its start; checkIsRTF
			// leaves the stream past its signature when it matches.
			inputStream.reset();

			return ret;

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return STREAM_TYPE_UNKNOWN;
	}

	private int getHTMLBinaryStreamType(InputStream inputStream)
	{

		int maxLength = 512;

		String htmltag = "<html";

		String foundthml = "";

		int data;
		int ret = STREAM_TYPE_UNKNOWN;

		try
		{
			inputStream.reset();
			// Marking again at the start keeps the caller's later reset pointing here.
			inputStream.mark(Integer.MAX_VALUE);

			while ((data = inputStream.read()) != -1)
			{
				char currentChar = (char) data;

				if (currentChar == ' ' ||currentChar == '\r' ||currentChar == '\n' ||currentChar == '\t')
					continue;

				// Whitespace is dropped before appending, so "<!DOCTYPE html>\n<html>" builds
				// "<!DOCTYPEhtml><html", which contains the tag.
				foundthml += currentChar;

				// The length test runs before the tag test, so only the first 511 non-whitespace
				// characters are searched.
				if (foundthml.length() >= maxLength)
					break;

				if (foundthml.toLowerCase().contains(htmltag))
				{
					ret = STREAM_TYPE_HTML;
					break;
				}

			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;

	}

	int getBinaryStreamType(InputStream inputStream)
	{

		int ret = STREAM_TYPE_UNKNOWN;

		if (!StreamDetector.checkBinaryFirst5Bytes(inputStream))
			return STREAM_TYPE_UNKNOWN;

		StructuredStorageReader ssr = new StructuredStorageReader(inputStream);
		// A stream counts only with a sid below 0xFFFF, and the lowest sid among the named streams
		// wins; because the test is strict, an equal sid keeps the earlier type. For example,
		// WordDocument at sid 5 and Workbook at sid 3 give XLS.
		long minSid = 0xFFFF;

		VirtualStream vs = ssr.GetStream("WordDocument");
		if (vs != null && vs.getSid() < minSid)
		{
			minSid = vs.getSid();
			ret = STREAM_TYPE_DOC;
		}

		vs = ssr.GetStream("PowerPoint Document");
		if (vs != null && vs.getSid() < minSid)
		{
			minSid = vs.getSid();
			ret = STREAM_TYPE_PPT;
		}

		vs = ssr.GetStream("Workbook");
		if (vs != null && vs.getSid() < minSid)
		{
			minSid = vs.getSid();
			ret = STREAM_TYPE_XLS;
		}

		vs = ssr.GetStream("EncryptedPackage");
		if (vs != null && vs.getSid() < minSid)
		{
			minSid = vs.getSid();
			ret = STREAM_TYPE_ENCRYPTED_OOXML;
		}

		// A Word result also needs 1Table or 0Table; without either the result is UNKNOWN, even if
		// another named stream was found.
		if (ret == STREAM_TYPE_DOC)
		{
			vs = ssr.GetStream("1Table");
			if (vs == null)
				vs = ssr.GetStream("0Table");

			if (vs == null)
				ret = STREAM_TYPE_UNKNOWN;
		}

		return ret;
	}

	int getAFPBinaryStreamType(InputStream inputStream)
	{
		int ret = STREAM_TYPE_UNKNOWN;
		boolean isResourceGroup = false;
		boolean isDocument =  false;

		int count = 0;
		AFPDetector afpDetector = new AFPDetector(inputStream);
		try
		{
			while (true)
			{
				StructuredField sf = afpDetector.getNextStructuredField();
				
				if (sf == null)
					break;

				String first2bytes = sf.getCode().substring(0, 2);


				// a field without the AFP identifier means this is not AFP data
				if (first2bytes.equalsIgnoreCase(afpDetector.idFirstByte) == false)
					return ret;
				
				// count is 5 on the sixth field, so six or more fields, all starting with the
				// identifier, mark a resource group.
				if (count == 5)
				{
					isResourceGroup = true;
				}
				
				if(sf.getCode().equalsIgnoreCase(afpDetector.beginDocumnetCode))
				{
					isDocument = true;
				}

				count++;

			}

			// A begin-document field overrides the resource result; fewer than six fields and no
			// such field leave UNKNOWN.
			if (isResourceGroup)
				ret = STREAM_TYPE_AFP_RESOURCE;
			
			if (isDocument)
				ret = STREAM_TYPE_AFP_DOCUMENT;

		} catch (Exception e)
		{
			// ret is only assigned after the loop, so an exception mid-read yields UNKNOWN.
			e.printStackTrace();
		}

		return ret;
	}

	private static boolean checkBinaryFirst5Bytes(InputStream inputStream)
	{

		byte[] bytes = new byte[5];

		try
		{
			for (int i = 0; i < bytes.length; i++)
			{
				// A stream shorter than five bytes leaves zeros in the remaining slots, and none
				// of the signature bytes is zero.
				int ra = inputStream.read();
				if (ra == -1)
					break;
				bytes[i] = (byte) ra;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		// compound file (OLE2) signature
		byte byt1 = -48;
		byte byt2 = -49;
		byte byt3 = 17;
		byte byt4 = -32;
		byte byt5 = -95;
		if (bytes[0] == byt1 && bytes[1] == byt2 && bytes[2] == byt3 && bytes[3] == byt4 && bytes[4] == byt5)
		{
			try
			{
				// Rewinds only on a match, so StructuredStorageReader starts at the header; on a
				// miss getStreamType resets before the next check.
				inputStream.reset();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return true;
		}
		return false;

	}

	private int checkIsRTF(InputStream inputStream) throws Exception
	{

		byte[] bytes = new byte[5];

		int ra;

		for (int i = 0; i < bytes.length; i++)
		{
			ra = inputStream.read();
			if (ra == -1)
				break;
			bytes[i] = (byte) ra;
		}

		// Bytes are decoded with the platform default charset before being compared to the RTF
		// signature.
		String rtfSignature = new String(bytes);

		if (rtfSignature.equals("{\\rtf"))
		{

			return STREAM_TYPE_RTF;

		}

		inputStream.reset();
		return STREAM_TYPE_UNKNOWN;

	}

}

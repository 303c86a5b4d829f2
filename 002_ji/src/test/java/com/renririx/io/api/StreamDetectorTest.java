package com.renririx.io.api;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class StreamDetectorTest
{
	@Test
	public void packageLargerThanTheStreamBufferIsDetected() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
			zip.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("word/document.xml"));
			zip.write("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body/></w:document>".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()), 64);
		assertEquals(StreamDetector.STREAM_TYPE_DOCX, new StreamDetector().getStreamType(in));
		// the stream is back at its start for the reader
		assertEquals('P', in.read());
	}

	/** A structured field: 0x5A, the length counted from the length bytes, code, flag, sequence, data. */
	private static void field(ByteArrayOutputStream out, int code, int dataLength)
	{
		int length = 8 + dataLength;
		out.write(0x5A);
		out.write(length >> 8);
		out.write(length & 0xFF);
		out.write(0xD3);
		out.write(code >> 8);
		out.write(code & 0xFF);
		out.write(0);
		out.write(0);
		out.write(0);
		for (int i = 0; i < dataLength; i++)
			out.write(0x40);
	}

	@Test
	public void afpDocumentLargerThanTheStreamBufferIsDetected() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		field(out, 0xA8A8, 200); // begin document
		field(out, 0xA8AD, 300); // begin named page group
		field(out, 0xA9AD, 0);
		field(out, 0xA9A8, 200); // end document
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()), 64);
		assertEquals(StreamDetector.STREAM_TYPE_AFP_DOCUMENT, new StreamDetector().getStreamType(in));
		assertEquals(0x5A, in.read());
	}
}

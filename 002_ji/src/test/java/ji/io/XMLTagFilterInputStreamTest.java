package ji.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The xml declaration in text read through the filter.
 */
public class XMLTagFilterInputStreamTest
{
	private static String readAll(InputStream in, int bufferSize) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[bufferSize];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1)
		{
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.US_ASCII);
	}

	@Test
	public void rearrangesTheDeclarationKeepingItsBytes() throws Exception
	{
		InputStream in = new XMLTagFilterInputStream(new ByteArrayInputStream("a<?xml v".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("a<xml? v", readAll(in, 64));
	}

	@Test
	public void readsADeclarationStartingAtTheEndOfTheBuffer() throws Exception
	{
		InputStream in = new XMLTagFilterInputStream(new ByteArrayInputStream("ab<?xml".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(7, readAll(in, 4).length());
	}
}

package ji.net.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class jiContentHeadersImplTest
{
	@Test
	public void headerBytesAbove0x7FKeepTheirValue() throws Exception
	{
		// a Latin-1 file name, as a browser may send it
		byte[] block = "Content-Disposition: form-data; name=\"f\"; filename=\"caf\u00e9.txt\"\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1);
		jiContentHeadersImpl headers = new jiContentHeadersImpl(null);
		assertTrue(headers.readHeaders(new ByteArrayInputStream(block)));
		assertEquals("caf\u00e9.txt", headers.getAttribute("Content-Disposition", "filename"));
	}

	@Test
	public void aLineThatDoesNotParseFailsTheBlock() throws Exception
	{
		byte[] block = "Content-Type: text/plain\r\nno colon here\r\nX-Data-Label: a\r\n\r\n"
				.getBytes(StandardCharsets.ISO_8859_1);
		assertFalse(new jiContentHeadersImpl(null).readHeaders(new ByteArrayInputStream(block)));
	}
}

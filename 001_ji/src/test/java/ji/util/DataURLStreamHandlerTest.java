package ji.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

/**
 * Documents sent by the client inline as "data:" URLs, as the server's URL parsing opens them.
 */
public class DataURLStreamHandlerTest
{
	/**
	 * The stream is closed even when the read fails.
	 */
	private static byte[] read(URLConnection connection) throws IOException
	{
		try (InputStream in = connection.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void base64DocumentIsServedWithItsMediaType() throws Exception
	{
		byte[] document = new byte[1000];
		for (int i = 0; i < document.length; i++)
		{
			// Multiples of 7 wrap past 127, so the bytes cover negative values too.
			document[i] = (byte) (i * 7);
		}
		// The MIME encoder breaks lines every 76 characters, so decoding has to skip line breaks.
		// The "BASE64" marker is matched whatever its case.
		String base64 = Base64.getMimeEncoder().encodeToString(document);
		URL url = jiURLUtils.attemptedURL(null, "data:application/pdf;BASE64," + base64, false, false, false, null);
		assertEquals("data", url.getProtocol());
		URLConnection connection = url.openConnection();
		assertEquals("application/pdf", connection.getContentType());
		// The content length counts decoded bytes, not base64 characters.
		assertEquals(document.length, connection.getContentLength());
		assertArrayEquals(document, read(connection));
	}

	@Test
	public void plainDataIsPercentDecoded() throws Exception
	{
		// With no media type, the default is reported. The three escaped bytes decode to one UTF-8
		// character.
		URLConnection connection = jiURLUtils.attemptedURL(null, "data:,a%20b%E2%82%AC", false, false, false, null).openConnection();
		assertEquals(DataURLStreamHandler.DEFAULT_MEDIA_TYPE, connection.getContentType());
		assertEquals("a b\u20ac", new String(read(connection), StandardCharsets.UTF_8));
		// When only parameters are given, "text/plain" is filled in before them.
		assertEquals("text/plain;charset=UTF-8",
				new URL(null, "data:;charset=UTF-8,x", new DataURLStreamHandler()).openConnection().getContentType());

		// The metadata is base64 decoded first, then read as a query string whose values are
		// percent-decoded.
		Map<String, String> meta = jiURLUtils.parseMetaDataURI(
				"data:;base64," + Base64.getEncoder().encodeToString("doc=a%20b&page=2".getBytes(StandardCharsets.UTF_8)), null);
		assertEquals("a b", meta.get("doc"));
		assertEquals("2", meta.get("page"));
	}

	@Test
	public void malformedDataIsRefused() throws Exception
	{
		// These are a missing comma, a bad percent escape and invalid base64. Each must fail with
		// an IOException, not give partial data.
		for (String bad : new String[] { "data:text/plain", "data:,%zz", "data:;base64,@@@=x" })
		{
			try
			{
				read(new URL(null, bad, new DataURLStreamHandler()).openConnection());
				fail(bad);
			}
			catch (IOException expected)
			{
			}
		}
	}
}

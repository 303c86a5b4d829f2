package ji.server.http;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The request that an in-process servlet reads for a jiGalranixServletConnection.
 */
public class jiGalranixServletRequestTest
{
	private static jiGalranixServletRequest request() throws Exception
	{
		return new jiGalranixServletRequest(new URL("http://localhost/servlet/1?op=x"),
				jiGalranixServletConnectionTest.empty(HttpServletRequest.class), Collections.emptyMap());
	}

	@Test
	public void theRequestUriIsThePathOnly() throws Exception
	{
		// The query "?op=x" is not part of the URI.
		assertEquals("/servlet/1", request().getRequestURI());
	}

	@Test
	public void theBodyIsReadInTheEncodingThatTheServletSets() throws Exception
	{
		jiGalranixServletRequest request = request();
		try (OutputStream body = request.getOutputStream())
		{
			// 0xE9 is é in ISO-8859-1, which is not valid UTF-8 on its own.
			body.write(new byte[] { 'c', 'a', 'f', (byte) 0xE9 });
		}
		// The encoding is set after the body is written, so it has to apply when the body is read.
		request.setCharacterEncoding("ISO-8859-1");
		assertEquals("caf\u00e9", request.getReader().readLine());
	}
}

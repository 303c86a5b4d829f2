package ji.server.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The response that an in-process servlet fills for a jiGalranixServletConnection.
 */
public class jiGalranixServletResponseTest
{
	@Test(timeout = 10000)
	public void aBodyWrittenThroughTheWriterReachesTheCaller() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// 5000 lines give a body of tens of kilobytes, far beyond one 4096-byte read. The timeout
		// catches a transfer that stalls.
		for (int i = 0; i < 5000; i++)
		{
			text.append("line ").append(i).append(" \u00e9\n");
		}
		final String body = text.toString();
		HttpServlet servlet = new HttpServlet()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				// The charset is declared as UTF-8 to match the decoding at the end of the test.
				resp.setContentType("text/plain; charset=UTF-8");
				PrintWriter writer = resp.getWriter();
				writer.print(body);
				// The writer is flushed but never closed, and the whole body must still reach the
				// caller.
				writer.flush();
			}
		};
		jiGalranixServletConnection conn = jiGalranixServletConnectionTest.connect(servlet);
		conn.connect();
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream())
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
			{
				read.write(buffer, 0, n);
			}
		}
		assertEquals(body, new String(read.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void anAddedCookieIsSentAsSetCookie() throws Exception
	{
		jiGalranixServletResponse response = new jiGalranixServletResponse(
				jiGalranixServletConnectionTest.empty(HttpServletResponse.class));
		Cookie cookie = new Cookie("session", "abc");
		cookie.setPath("/viewer");
		response.addCookie(cookie);
		// The header is read only after flushBuffer.
		response.flushBuffer();
		// The cookie is written as name=value, followed by its Path attribute.
		assertEquals("session=abc; Path=/viewer", response.getHeader("Set-Cookie"));
	}
}

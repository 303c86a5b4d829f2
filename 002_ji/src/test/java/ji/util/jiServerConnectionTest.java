package ji.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class jiServerConnectionTest
{
	@Test
	public void annotationsPostedUnderKeyAsForm() throws Exception
	{
		final String[] got = new String[2];
		// Port 0 picks a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			got[0] = ex.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody())
			{
				in.transferTo(bos);
			}
			got[1] = bos.toString("UTF-8");
			// A length of -1 sends no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try
		{
			byte[] data = "a b".getBytes("UTF-8");
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			jiServerConnection conn = new jiServerConnection(url, "jiServerConnectionTest", false, "text/plain;charset=UTF-8",
					data.length, null, false);
			// The data is posted as the form field "annotations"; its space is form-encoded as +.
			conn.annotationSendToPost(null, data, false, true, "UTF-8", "annotations", false);
			conn.closeOutputStream();
			// The response has no body, so there is nothing to read back.
			assertEquals(null, conn.getPostResponse());
			conn.releaseResources();
			// The form content type is sent instead of the type given to the constructor.
			assertEquals("application/x-www-form-urlencoded;charset=UTF-8", got[0]);
			assertEquals("annotations=a+b", got[1]);
		}
		finally
		{
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}

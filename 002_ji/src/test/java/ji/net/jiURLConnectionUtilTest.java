package ji.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import ji.util.jiParameterMap;

public class jiURLConnectionUtilTest
{
	@Test
	public void everyValueOfEveryKeyIsPosted() throws Exception
	{
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpURLConnection conn = new HttpURLConnection(new URL("http://localhost/")) {
			public void connect() { }
			public void disconnect() { }
			public boolean usingProxy() { return false; }
			public OutputStream getOutputStream() { return body; }
		};
		// a map that keeps several values per key
		jiParameterMap params = new jiParameterMap(false, false, true) { };
		params.addParameter("a", "1");
		params.addParameter("a", "2");
		params.addParameter("b", "3");
		jiURLConnectionUtil.postData(conn, params, "jiURLConnectionUtilTest");
		String posted = new String(body.toByteArray(), StandardCharsets.US_ASCII);
		assertEquals(new HashSet<String>(Arrays.asList("a=1", "a=2", "b=3")),
				new HashSet<String>(Arrays.asList(posted.split("&"))));
	}
}

package valritor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLConnection;

import org.junit.After;
import org.junit.Test;

public class jiRemoteConnectionUtilTest
{
	private static URLConnection connectionTo(String url) throws Exception
	{
		// connect does nothing, so request properties can be set and read without a network call.
		return new URLConnection(new URL(url))
		{
			@Override
			public void connect()
			{
			}
		};
	}

	@After
	public void forgetSession()
	{
		// The session ID is static; it is reset so one test's ID does not reach the next.
		jiRemoteConnectionUtil.jSessionId = null;
	}

	@Test
	public void sessionIdEndsBeforeTheQuery() throws Exception
	{
		// The ID in the ";jsessionid=" path parameter stops at the '?'.
		jiRemoteConnectionUtil.getJSessionId(new URL("http://docs.example/view;jsessionid=ABC?page=1"), "jiRemoteConnectionUtilTest");
		assertEquals("JSESSIONID=ABC", jiRemoteConnectionUtil.jSessionId);
	}

	@Test
	public void sessionCookieGoesOnlyToItsHost() throws Exception
	{
		jiRemoteConnectionUtil.getJSessionId(new URL("http://docs.example/view;jsessionid=ABC"), "jiRemoteConnectionUtilTest");
		URLConnection same = connectionTo("http://docs.example/other");
		jiRemoteConnectionUtil.addJSessionId(same, "jiRemoteConnectionUtilTest");
		assertEquals("JSESSIONID=ABC", same.getRequestProperty("Cookie"));
		URLConnection other = connectionTo("http://elsewhere.example/");
		jiRemoteConnectionUtil.addJSessionId(other, "jiRemoteConnectionUtilTest");
		// Another host must not get the cookie.
		assertNull(other.getRequestProperty("Cookie"));
	}
}

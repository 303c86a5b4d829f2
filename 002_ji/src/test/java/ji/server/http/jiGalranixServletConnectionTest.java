package ji.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Calling a servlet in process through an HttpURLConnection.
 */
public class jiGalranixServletConnectionTest
{
	/** A container request or response with nothing in it. */
	@SuppressWarnings("unchecked")
	static <T> T empty(Class<T> type)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getParameterMap"))
					return Collections.emptyMap();
				if (method.getName().equals("getHeaderNames"))
					return Collections.emptyEnumeration();
				return null;
			}
		});
	}

	static jiGalranixServletConnection connect(HttpServlet servlet) throws IOException
	{
		return new jiGalranixServletConnection(servlet, empty(HttpServletRequest.class), empty(HttpServletResponse.class),
				new URL("http://localhost/servlet/1"));
	}

	private static final HttpServlet NOT_FOUND = new HttpServlet()
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	};

	@Test(timeout = 10000)
	public void theResponseOfAFailingServletIsAskedForWithoutConnectingFirst() throws Exception
	{
		assertEquals(500, connect(NOT_FOUND).getResponseCode());
		assertEquals("404", connect(NOT_FOUND).getResponseMessage());
	}

	@Test(timeout = 10000)
	public void withoutAServletTheContentTypeIsNullAtOnce() throws Exception
	{
		assertNull(connect(null).getContentType());
	}
}

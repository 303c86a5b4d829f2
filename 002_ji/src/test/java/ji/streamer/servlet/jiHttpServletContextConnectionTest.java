package ji.streamer.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletResponse;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.ibm.dv.server.ViewOnePlatformService;

public class jiHttpServletContextConnectionTest
{
	/** Gives a context from a config and a dispatcher from a context; null for everything else. */
	private static <T> T stub(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getServletContext":
					return stub(ServletContext.class);
				case "getRequestDispatcher":
					return stub(RequestDispatcher.class);
				default:
					return null;
			}
		}));
	}

	@Test
	public void aHeaderIndexPastTheEndGivesNull() throws Exception
	{
		Constructor<ViewOnePlatformService> c = ViewOnePlatformService.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		ViewOnePlatformService service = c.newInstance("test");
		Field config = GenericServlet.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(service, stub(ServletConfig.class));
		jiHttpServletContextConnection conn = new jiHttpServletContextConnection(new URL("http://host/app/stream"), "/app",
				new URL("http://host/app/view"), stub(HttpServletRequest.class), stub(HttpServletResponse.class), service, null);
		conn.setHeader("a", "1");
		conn.setHeader("b", "2");
		assertEquals("b", conn.getHeaderFieldKey(1));
		assertEquals("2", conn.getHeaderField(1));
		assertNull(conn.getHeaderFieldKey(2));
		assertNull(conn.getHeaderField(2));
	}

	@Test
	public void anIncludedServletsWriterOutputReachesTheStream() throws Exception
	{
		Constructor<ViewOnePlatformService> c = ViewOnePlatformService.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		ViewOnePlatformService service = c.newInstance("test");
		RequestDispatcher writing = (RequestDispatcher) Proxy.newProxyInstance(RequestDispatcher.class.getClassLoader(),
				new Class<?>[] { RequestDispatcher.class }, (proxy, method, args) -> {
					if (method.getName().equals("include"))
					{
						((ServletResponse) args[1]).getWriter().print("hello");
					}
					return null;
				});
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getRequestDispatcher") ? writing : null);
		Field config = GenericServlet.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(service, Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] { ServletConfig.class },
				(proxy, method, args) -> method.getName().equals("getServletContext") ? context : null));
		jiHttpServletContextConnection conn = new jiHttpServletContextConnection(new URL("http://host/app/stream"), "/app",
				new URL("http://host/app/view"), stub(HttpServletRequest.class), stub(HttpServletResponse.class), service, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(5, conn.streamContent(out));
		assertEquals("hello", out.toString("UTF-8"));
	}

	/** A connection whose dispatcher runs the given include. */
	private static jiHttpServletContextConnection including(RequestDispatcher dispatcher) throws Exception
	{
		Constructor<ViewOnePlatformService> c = ViewOnePlatformService.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		ViewOnePlatformService service = c.newInstance("test");
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getRequestDispatcher") ? dispatcher : null);
		Field config = GenericServlet.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(service, Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] { ServletConfig.class },
				(proxy, method, args) -> method.getName().equals("getServletContext") ? context : null));
		return new jiHttpServletContextConnection(new URL("http://host/app/stream"), "/app",
				new URL("http://host/app/view"), stub(HttpServletRequest.class), stub(HttpServletResponse.class), service, null);
	}

	@Test(expected = IOException.class)
	public void aServletExceptionFromTheIncludeIsThrown() throws Exception
	{
		jiHttpServletContextConnection conn = including((RequestDispatcher) Proxy.newProxyInstance(RequestDispatcher.class.getClassLoader(),
				new Class<?>[] { RequestDispatcher.class }, (proxy, method, args) -> {
					((ServletResponse) args[1]).getOutputStream().write(1);
					throw new ServletException("failed");
				}));
		conn.streamContent(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
	}

	@Test
	public void headerFieldValuesAreLists() throws Exception
	{
		jiHttpServletContextConnection conn = including(stub(RequestDispatcher.class));
		conn.setHeader("a", "1");
		assertEquals(Collections.singletonList("1"), conn.getHeaderFields().get("a"));
	}
}

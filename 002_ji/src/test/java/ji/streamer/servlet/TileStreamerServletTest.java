package ji.streamer.servlet;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.server.util.jiURLRemapper;
import ji.util.jiCaseInsensitivePropertyMap;

public class TileStreamerServletTest
{
	@Test
	public void anAnnotationPostGoesWhereTheAnnotationsURLPrototypeSends() throws Exception
	{
		final String[] posted = new String[1];
		try (ServerSocket server = new ServerSocket(0))
		{
			Thread t = new Thread(() -> {
				try (Socket s = server.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					posted[0] = in.readLine();
					int length = 0;
					for (String line; !(line = in.readLine()).isEmpty();)
						if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
							length = Integer.parseInt(line.substring(15).trim());
					in.skip(length);
					s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				catch (Exception e)
				{
					// the assertion reports it
				}
			});
			t.start();
			String base = "http://127.0.0.1:" + server.getLocalPort();
			final jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap();
			props.setProperty("annotationsURLPrototype", base + "/annotations?id=${originalDocURL.query.id}");
			TileStreamerServlet servlet = new TileStreamerServlet()
			{
				@Override
				public jiCaseInsensitivePropertyMap getConfigurationProperties()
				{
					return props;
				}
			};
			servlet.urltoExternalRemapper = jiURLRemapper.createNew("test", props);
			final Map<String, String[]> params = new HashMap<String, String[]>();
			params.put("originalDocURL", new String[] { base + "/doc?id=7" });
			params.put("annot", new String[] { "1" });
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
						switch (method.getName())
						{
							case "getParameterMap":
								return params;
							case "getParameter":
								return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
							case "getParameterNames":
							case "getHeaderNames":
							case "getHeaders":
								return Collections.emptyEnumeration();
							case "getMethod":
								return "POST";
							case "getContentType":
								return "text/xml";
							default:
								return method.getReturnType() == int.class ? Integer.valueOf(-1) : null;
						}
					});
			AbstractHTMLViewerStreamerRequest vonReq = new HTMLViewerStreamerRequest(request, null, null, servlet)
			{
				@Override
				protected String buildDocId(HttpServletRequest request, jiLogger logger, jiDocumentHandlingServlet servlet,
						jiDocumentDataSource dataSource)
				{
					return null;
				}

				@Override
				protected StringBuffer getInputStreamData(HttpServletRequest req, boolean useGZip)
				{
					return new StringBuffer("<annotations/>");
				}
			};
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
			Method post = TileStreamerServlet.class.getDeclaredMethod("postAnnotationData",
					AbstractHTMLViewerStreamerRequest.class, HttpServletResponse.class, jiLogger.class);
			post.setAccessible(true);
			post.invoke(servlet, vonReq, response, null);
			t.join(5000);
		}
		assertEquals("POST /annotations?id=7 HTTP/1.1", posted[0]);
	}
}

package ji.streamer.servlet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.streamer.client.RequestType;
import ji.util.jiCaseInsensitivePropertyMap;

public class jiDefaultStreamerRequestTest
{
	/** A GET request with only the given parameters. */
	private static HttpServletRequest request(String... nameValues)
	{
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], new String[] { nameValues[i + 1] });
		return (HttpServletRequest) Proxy.newProxyInstance(jiDefaultStreamerRequestTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getParameterMap":
							return params;
						case "getParameterValues":
							return params.get(args[0]);
						case "getParameter":
							return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
						case "getParameterNames":
						case "getHeaderNames":
						case "getHeaders":
							return Collections.emptyEnumeration();
						case "getMethod":
							return "GET";
						default:
							return method.getReturnType() == int.class ? Integer.valueOf(-1) : null;
					}
				});
	}

	@Test
	public void aSearchWithAnEncodingOtherThanQuotedPrintableSearchesTheTextAsGiven() throws Exception
	{
		jiDefaultStreamerRequest r = new jiDefaultStreamerRequest(request("originalDocURL", "http://localhost/a.tif",
				"search", "word", "searchEnc", "none"), null, null, new jiInternalDefaultStreamerServlet(), false)
		{
			// no document id prototypes are configured on the bare servlet
			@Override
			protected String buildDocId(HttpServletRequest request, jiLogger logger, jiDocumentHandlingServlet servlet,
					jiDocumentDataSource dataSource)
			{
				return null;
			}
		};
		assertEquals(RequestType.REQUEST_SEARCH_TEXT, r.getRequestType());
		assertEquals("word", r.getSearchCriteria().getSearchText());
	}

	@Test(expected = jiInvalidClientRequestException.class)
	public void aGzippedBulkBodyLargerThanTheMaxPayLoadSizeOnceUnpackedIsRefused() throws Exception
	{
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(packed))
		{
			gz.write(new byte[4096]);
		}
		final ByteArrayInputStream body = new ByteArrayInputStream(packed.toByteArray());
		final HttpServletRequest get = request("originalDocURL", "http://localhost/a.tif", "bulkresourcerequest", "true");
		HttpServletRequest post = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getHeader"))
						return "Content-Encoding".equalsIgnoreCase((String) args[0]) ? "gzip" : null;
					if (!method.getName().equals("getInputStream"))
						return method.invoke(get, args);
					return new ServletInputStream()
					{
						public int read() { return body.read(); }
						public boolean isFinished() { return body.available() == 0; }
						public boolean isReady() { return true; }
						public void setReadListener(ReadListener l) { }
					};
				});
		final jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap();
		props.setProperty("maxPayLoadSize", "1kb");
		new jiDefaultStreamerRequest(post, null, null, new jiInternalDefaultStreamerServlet()
		{
			@Override
			public jiCaseInsensitivePropertyMap getConfigurationProperties()
			{
				return props;
			}
		}, false)
		{
			@Override
			protected String buildDocId(HttpServletRequest request, jiLogger logger, jiDocumentHandlingServlet servlet,
					jiDocumentDataSource dataSource)
			{
				return null;
			}
		};
	}
}

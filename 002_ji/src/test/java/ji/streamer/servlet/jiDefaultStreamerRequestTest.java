package ji.streamer.servlet;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.streamer.client.RequestType;

public class jiDefaultStreamerRequestTest
{
	/** A GET request with only the given parameters. */
	private static HttpServletRequest request(String... nameValues)
	{
		final Map<String, String[]> params = new HashMap<String, String[]>();
		// The arguments come in name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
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
							// Methods returning int get -1, because a proxy returning null for a
							// primitive return type throws NullPointerException. Other primitive
							// return types would still throw.
							return method.getReturnType() == int.class ? Integer.valueOf(-1) : null;
					}
				});
	}

	@Test
	public void aSearchWithAnEncodingOtherThanQuotedPrintableSearchesTheTextAsGiven() throws Exception
	{
		// With the encoding "none", the search text "word" must come back unchanged.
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
}

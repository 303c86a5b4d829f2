package ji.server.annotation.conversion.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import ji.net.jiInvalidClientRequestException;
import ji.server.repository.prototype.DocIdPrototypeHandler;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.util.jiCaseInsensitivePropertyMap;

/**
 * The sticky-note summary of a standalone annotation conversion: the request body parsed as the
 * module servlet parses it, then the summary page its worker thread writes.
 */
public class StickyNoteSummaryPageTest
{
	private static final String ID = "StickyNoteSummaryPageTest";

	/**
	 * A document id prototype holding only the ${originalDocURL} placeholder.
	 */
	private static final String PROTOTYPE = "${originalDocURL}";

	/** A POST with the burn spec as its body and the pages parameter given. */
	private static HttpServletRequest post(String pages, String annotations)
	{
		byte[] body = ("<burnspec version=\"1.2\"><documentConfig codebase=\"http%3A%2F%2Flocalhost%2F\"></documentConfig>"
				+ "<filename url=\"http://localhost/doc.pdf\"/><annotations>" + annotations + "</annotations></burnspec>")
				.getBytes(StandardCharsets.UTF_8);
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("pages", new String[] { pages });
		params.put("cl", new String[] { "v" });
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream()
		{
			@Override
			public int read()
			{
				return in.read();
			}

			@Override
			public boolean isFinished()
			{
				// For a ByteArrayInputStream, every byte has been read once available drops to 0.
				return in.available() == 0;
			}

			@Override
			public boolean isReady()
			{
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener)
			{
			}
		};
		// Only the calls below are answered; every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(StickyNoteSummaryPageTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getParameter":
						String[] v = params.get(args[0]);
						return v == null ? null : v[0];
					case "getParameterMap":
						return params;
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getHeaderNames":
					case "getHeaders":
						return Collections.emptyEnumeration();
					case "getInputStream":
						return stream;
					case "getContentLength":
						return body.length;
					case "getMethod":
						return "POST";
					case "hashCode":
						// hashCode needs an int, because a null from the default branch would fail
						// when unboxed.
						return System.identityHashCode(proxy);
					default:
						return null;
					}
				});
	}

	/**
	 * Parses the request through the servlet, with its prototype handler replaced, then runs the
	 * summary over the annotations.
	 */
	private static StickyNoteSummaryPage summary(String pages, String annotations) throws Exception
	{
		// the handler that init builds from the default document id prototype
		MultiplePrototypeRegexHandler prototypes = new DocIdPrototypeHandler(new jiCaseInsensitivePropertyMap(), PROTOTYPE, null);
		StandaloneAnnotConversionWorkerServlet servlet = new StandaloneAnnotConversionWorkerServlet()
		{
			@Override
			public MultiplePrototypeRegexHandler getDocIdPrototypeHandler()
			{
				return prototypes;
			}
		};
		StandaloneAnnotConversionWorkerRequest request = (StandaloneAnnotConversionWorkerRequest) servlet
				.getViewONERequest(post(pages, annotations), null);
		StickyNoteSummaryPage page = new StickyNoteSummaryPage(request, ID);
		page.processAnnotations();
		return page;
	}

	@Test
	public void eachNoteIsListedWithItsPageAndText() throws Exception
	{
		String html = summary("all", "<annotation type=\"NOTE\" page=\"1\" LABEL=\"n1\" TEXT=\"first note\"/>"
				+ "<annotation type=\"RECTANGLE\" page=\"1\" LABEL=\"r1\"/>"
				+ "<annotation type=\"NOTE\" page=\"2\" LABEL=\"n2\" TEXT=\"second note\"/>").getAnnotationSummaryPage();
		assertTrue(html, html.contains("first note"));
		assertTrue(html, html.contains("second note"));
		// Page numbers 1 and 2 must each appear right after "[1812]:".
		assertTrue(html, html.contains("[1812]:1<"));
		assertTrue(html, html.contains("[1812]:2<"));
		// split gives one more piece than there are matches, hence the minus one: exactly two, for
		// the two notes, while the RECTANGLE adds none.
		assertEquals(html, 2, html.split("\\[482\\]").length - 1);
	}

	@Test(expected = jiInvalidClientRequestException.class)
	public void aNoteWithoutAPageIsAnInvalidRequest() throws Exception
	{
		// the burn spec parse stops at the note, so the request never names its document
		summary("all", "<annotation type=\"NOTE\" LABEL=\"n1\" TEXT=\"no page\"/>");
	}
}

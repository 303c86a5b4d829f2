package ji.printer;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class jiPrintSettingsTest
{
	@Test
	public void aPageNumberPastAnyDocumentSizesNoArray()
	{
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameter".equals(method.getName())
						&& "pages".equals(args[0]) ? "2,2147483647" : null);
		assertArrayEquals(new boolean[] { false, true }, new jiPrintSettings(request).getPagesToPrint());
	}
}

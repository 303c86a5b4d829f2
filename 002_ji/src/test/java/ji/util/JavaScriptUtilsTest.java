package ji.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JavaScriptUtilsTest
{
	@Test
	public void backslashBeforeQuoteIsEscaped()
	{
		// The input is a\"b. The backslash and the quote are each escaped, giving a\\\"b.
		assertEquals("a\\\\\\\"b", JavaScriptUtils.escapeJavascriptString("a\\\"b"));
	}
}

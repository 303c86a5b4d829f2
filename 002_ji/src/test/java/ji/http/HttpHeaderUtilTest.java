package ji.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpHeaderUtilTest
{
	@Test
	public void readsAnUnquotedValueThatHoldsAnEqualsSign()
	{
		assertEquals("report=v2.pdf", HttpHeaderUtil.getHeaderValueAttribute("filename", "attachment; filename=report=v2.pdf"));
		assertEquals("a=b.pdf", HttpHeaderUtil.getHeaderValueAttribute("filename", "filename=a=b.pdf"));
		assertEquals("x.pdf", HttpHeaderUtil.getHeaderValueAttribute("filename", "attachment; filename=x.pdf size=3"));
	}
}

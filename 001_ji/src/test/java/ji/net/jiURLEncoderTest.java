package ji.net;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.junit.Test;

public class jiURLEncoderTest
{
	@Test
	public void encodesLikeAFormKeepingSurrogatePairsTogether() throws Exception
	{
		// The string mixes reserved characters, a Latin-1 letter, a CJK character and a surrogate
		// pair, so a split pair would give different bytes. URLEncoder keeps "-_.*" and encodes
		// '~'.
		String s = "a b/c?d=e&\u00e9\u4e2d\ud83d\ude00-_.*~";
		assertEquals(URLEncoder.encode(s, "UTF-8"), jiURLEncoder.getHtmlEncoded(s, "UTF-8"));
		// With these flags a space gives %20 rather than '+'.
		assertEquals("a%20b%2F%C3%A9", jiURLEncoder.getHtmlEncoded("a b/\u00e9", "UTF-8", false, false));
		// In ISO-8859-1 the letter is the single byte E9.
		assertEquals("x%E9", jiURLEncoder.getHtmlEncoded("x\u00e9", "ISO-8859-1"));
	}

	@Test
	public void alreadyEncodedUrlsAreLeftAlone() throws Exception
	{
		String url = "http://host/ji/v1?doc=a%2Fb&x=1+2";
		assertEquals(url, jiURLEncoder.getHtmlEncoded(url, "UTF-8", true));
		// a lone '%' or one before non hex digits is still encoded
		assertEquals("100%25+off%25zz", jiURLEncoder.getHtmlEncoded("100% off%zz", "UTF-8", true));
	}

	@Test
	public void htmlNumericReferences()
	{
		assertEquals("&#97;&#60;&#233;", jiHtmlEncoder.getHTMLUnicodeString("a<\u00e9"));
		assertEquals(null, jiHtmlEncoder.getHTMLUnicodeString(null));
	}
}

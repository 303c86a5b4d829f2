package ji.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class jiQuotedPrintableTest
{
	private static String spaces(int n)
	{
		char[] c = new char[n];
		Arrays.fill(c, ' ');
		return new String(c);
	}

	@Test
	public void tabsAndEightBitBytesAreKept() throws Exception
	{
		// A tab and an eight-bit character pass through unchanged.
		assertEquals("a\tb\u00e9", jiQuotedPrintable.decodeString("a\tb\u00e9"));
	}

	@Test
	public void spacesBeforeSoftBreakAreKept() throws Exception
	{
		// The soft break "=\r\n" is removed, and the two spaces before it stay.
		assertEquals("a  b", jiQuotedPrintable.decodeString("a  =\r\nb"));
	}

	@Test
	public void fullBufferIsDrained() throws Exception
	{
		// 1000 spaces are longer than a single buffer fill, and the character after them must not
		// be lost.
		assertTrue(jiQuotedPrintable.decodeString(spaces(1000) + "x").endsWith("x"));
		// An "=" followed by spaces is no escape and stays as it is.
		assertTrue(jiQuotedPrintable.decodeString("=" + spaces(1000) + "x").startsWith("="));
	}
}

package com.renririx.ooxml.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ListNumberingFormatterTest
{
	private static String letters(char c, int n)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(c);
		return s.toString();
	}

	@Test
	public void longLetterListsRepeatTheLetter()
	{
		int lower = ListNumberingFormatter.NUMBERING_FORMAT_LOWER_LETTER;
		assertEquals("bb", ListNumberingFormatter.formatNumber(28, lower));
		// items 261 to 286 are the letters written eleven times
		assertEquals(letters('a', 11), ListNumberingFormatter.formatNumber(261, lower));
		assertEquals(letters('c', 11), ListNumberingFormatter.formatNumber(263, lower));
		// item 703 starts the twenty-eighth round
		assertEquals(letters('a', 28), ListNumberingFormatter.formatNumber(703, lower));
	}
}

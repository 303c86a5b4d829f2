package com.renririx.ooxml.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ListNumberingLevelTest
{
	@Test
	public void mergeIntoNewLevelTakesFormatAndLevel()
	{
		ListNumberingLevel base = new ListNumberingLevel();
		base.setNumberingLevel(2);
		base.setNumberingFormat(ListNumberingFormatter.NUMBERING_FORMAT_BULLET);
		ListNumberingLevel merged = new ListNumberingLevel();
		merged.CopyNumberingLevel(base, false);
		assertEquals(2, merged.getNumberingLevel());
		assertEquals(ListNumberingFormatter.NUMBERING_FORMAT_BULLET, merged.getNumberingFormat());
	}
}

package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XFormCalcTest
{
	@Test
	public void countGivesHowManyValues()
	{
		assertEquals(3, XFormCalc.mathCount(new double[] { 1, 2, 3 }), 0);
	}
}

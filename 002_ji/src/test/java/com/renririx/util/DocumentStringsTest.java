package com.renririx.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/**
 * Strings read from documents: property dates and length-prefixed UTF-16 strings.
 */
public class DocumentStringsTest
{
	@Test
	public void dateOnlyPropertyKeepsItsDayWestOfUtc()
	{
		TimeZone zone = TimeZone.getDefault();
		try
		{
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			assertEquals("2021-03-15", DateUtils.formatW3CDTFDate("2021-03-15", "yyyy-MM-dd"));
			assertEquals("2021-03-15 08:30", DateUtils.formatW3CDTFDate("2021-03-15T08:30:00", "yyyy-MM-dd HH:mm"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void xstzIsReadAsUtf16()
	{
		byte[] data = { 0, 0, 4, 0, 'N', 0, 'a', 0, 'm', 0, 'e', 0, 0, 0 };
		assertEquals("Name", StringUtils.ReadXstz(data, 2));
	}
}

package ji.server.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ji.util.jiCaseInsensitivePropertyMap;

public class jiServletPropertyUtilTest
{
	/**
	 * Starts from two file values and applies whatever system properties name this servlet.
	 */
	private static jiCaseInsensitivePropertyMap overridden(String servletName)
	{
		jiCaseInsensitivePropertyMap config = new jiCaseInsensitivePropertyMap();
		config.put("cachesize", "10");
		config.put("logfile", "stdout");
		jiServletPropertyUtil.overrideWithJVMSuppliedConfiguration(servletName, null, config);
		return config;
	}

	@Test
	public void systemPropertiesOverrideTheConfiguration()
	{
		// prefixed system properties, matched whatever their case, win over the file
		System.setProperty("com.ibm.dv.servlet.OverrideA.CacheSize", "20");
		System.setProperty("OverrideA.config", "logFile=ignored");
		try
		{
			// The servlet name "overridea" matches the "OverrideA" properties whatever their case.
			jiCaseInsensitivePropertyMap config = overridden("overridea");
			assertEquals("20", config.get("cachesize"));
			// and the <servlet>.config string is then not used at all
			assertEquals("stdout", config.get("logfile"));
		}
		finally
		{
			// Cleared in finally so the JVM-wide properties cannot leak into other tests.
			System.clearProperty("com.ibm.dv.servlet.OverrideA.CacheSize");
			System.clearProperty("OverrideA.config");
		}

		// without them, the "|" separated pairs of <servlet>.config are used
		System.setProperty("OverrideB.config", "CacheSize=30||logFile=");
		try
		{
			jiCaseInsensitivePropertyMap config = overridden("OverrideB");
			assertEquals("30", config.get("cachesize"));
			// "logFile=" sets an empty value, and the empty pair between "||" is skipped.
			assertEquals("", config.get("logfile"));
		}
		finally
		{
			System.clearProperty("OverrideB.config");
		}
		// With neither kind of property, the file value stays.
		assertEquals("10", overridden("OverrideC").get("cachesize"));
	}

	@Test
	public void documentDpiIsNormalisedToStepsOfFifty()
	{
		// The DPI is rounded down to a multiple of 50 and kept between 50 and 1200, so 149 gives
		// 100 and 1174 gives 1150.
		assertEquals(50, jiServletPropertyUtil.getNormalizedDocumentDPi(0));
		assertEquals(50, jiServletPropertyUtil.getNormalizedDocumentDPi(74));
		assertEquals(100, jiServletPropertyUtil.getNormalizedDocumentDPi(149));
		assertEquals(300, jiServletPropertyUtil.getNormalizedDocumentDPi(300));
		assertEquals(1150, jiServletPropertyUtil.getNormalizedDocumentDPi(1174));
		assertEquals(1200, jiServletPropertyUtil.getNormalizedDocumentDPi(99999));
	}
}

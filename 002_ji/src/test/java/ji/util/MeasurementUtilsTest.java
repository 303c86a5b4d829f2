package ji.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MeasurementUtilsTest
{
	@Test
	public void decimalPixelValueIgnoresDefaultLocale()
	{
		Locale old = Locale.getDefault();
		// The German locale uses a comma as the decimal separator, so "1024.50" must be parsed
		// independently of the locale. The default locale is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			assertEquals(1024, MeasurementUtils.getPixelVal("1024.50px"));
		}
		finally
		{
			Locale.setDefault(old);
		}
	}
}

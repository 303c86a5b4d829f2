package ji.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class jiUtilSimpleTest
{
	@Test
	public void negativeExponentMantissaIgnoresDefaultLocale()
	{
		Locale old = Locale.getDefault();
		// German uses a comma as decimal separator, so a locale-bound parse would misread "1.5".
		Locale.setDefault(Locale.GERMANY);
		try
		{
			assertEquals(0.0015, jiUtilSimple.parseDouble("1.5E-3", 0), 1e-12);
		}
		finally
		{
			Locale.setDefault(old);
		}
	}
}

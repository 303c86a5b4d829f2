package ji.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import org.junit.Test;

public class jiParsedLocaleTest
{
	@Test
	public void unknownCountryKeepsTheLanguage()
	{
		// XX is no country, but the language de is kept.
		assertEquals(Locale.GERMAN, new jiParsedLocale("de-XX").getLocale());
	}

	@Test
	public void emptyListIsNotRightToLeft()
	{
		// Empty input must not throw and is not right to left.
		assertFalse(new jiParsedLocale("").isRightToLeft());
	}
}

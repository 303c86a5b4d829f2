package ji.http;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class jiHttpHeadersTest
{
	@Test
	public void withoutALanguageHeaderTheLocaleIsTheServerDefault()
	{
		jiHttpHeaders headers = new jiHttpHeaders();
		assertEquals(Locale.getDefault(), headers.getLocale());
		assertEquals(Locale.getDefault(), headers.getLocales().nextElement());
	}
}

package ji.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiRangeParserTest
{
	@Test
	public void sameHyphenRangeIsEqual()
	{
		jiRangeParser a = new jiRangeParser("1-3,7");
		jiRangeParser b = new jiRangeParser("1-3,7");
		// Equal ranges must also have equal hash codes, so they work as map keys.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}
}

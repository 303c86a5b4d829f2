package ji.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class jiStringUtilTest
{
	@Test
	public void noContentLooksAtEveryCharacter()
	{
		// An empty string has no content at all.
		assertTrue(jiStringUtil.noContent(""));
		// A line break alone still counts as no content.
		assertTrue(jiStringUtil.noContent("\r\n"));
		assertFalse(jiStringUtil.noContent("a"));
		// One visible character is enough, even followed by a line break.
		assertFalse(jiStringUtil.noContent("a\n"));
	}

	@Test
	public void emptyTextDiffersFromNonEmptyText()
	{
		// A blank string must not equal a non-blank one once whitespace is ignored.
		assertFalse(jiStringUtil.equalIgnoreCaseAndWhitespace(" ", "abc"));
	}
}

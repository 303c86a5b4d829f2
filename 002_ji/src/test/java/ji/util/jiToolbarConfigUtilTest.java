package ji.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import ji.document.jiDocumentConfig;

public class jiToolbarConfigUtilTest
{
	private static final String ID = "jiToolbarConfigUtilTest";

	@After
	public void release()
	{
		// The config is registered under ID, so releasing it after each test keeps settings from
		// reaching the next.
		jiDocumentConfig.release(ID);
	}

	@Test
	public void readOnlyOverrideShowsTheOverriddenTool()
	{
		jiConfig config = jiDocumentConfig.createNew(ID, true);
		jiDocumentConfig.FILENET.parse("true", config);
		jiDocumentConfig.OVERRIDDEN_DISABLED_ANNOTATIONS.parse("ruler,circle", config);
		// With FILENET set, the overridden list decides the result: only angle and square stay
		// hidden.
		assertArrayEquals(new String[] { "angle", "square" }, new jiToolbarConfigUtil(ID).getAnnotationHideButtons(ID));
	}

	@Test
	public void contextArraysWithoutMatchingEntriesGiveNoEmptyRows()
	{
		jiConfig config = jiDocumentConfig.createNew(ID, true);
		config.setStrArray(jiDocumentConfig.ANNOTATION_HIDE_CONTEXT_BUTTON_ARRAY, new String[] { "line" });
		// Only the button array is set, so there must be one row and no empty rows for a missing
		// ID array.
		assertEquals(1, new jiToolbarConfigUtil(ID, true).getContextHiddenButtonConfig().length);
		config.setStrArray(jiDocumentConfig.ANNOTATION_HIDE_CONTEXT_BUTTONS_ID_ARRAY, new String[] { "color", "width" });
		// Two IDs now give two rows.
		assertEquals(2, new jiToolbarConfigUtil(ID, true).getContextHiddenButtonConfig().length);
	}
}

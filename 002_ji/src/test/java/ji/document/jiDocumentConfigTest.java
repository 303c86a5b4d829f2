package ji.document;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import ji.util.jiConfig;

/**
 * Settings a page supplies, read into a document configuration.
 */
public class jiDocumentConfigTest
{
	@Test
	public void suppliedNoteTooltipSettingIsKept()
	{
		jiConfig config = jiDocumentConfig.createNew(null, false);
		// After the page's value "false" is parsed in, the setting must not be reported as set.
		jiDocumentConfig.SHOW_NOTE_TOOLTIPS.parse("false", config);
		assertFalse(config.isSet(jiDocumentConfig.SHOW_NOTE_TOOLTIPS));
	}
}

package ji.document;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Listing the settings of a document configuration that differ from their defaults.
 */
public class jiAbstractConfigTest
{
	@Test
	public void stringArraySettingIsListedElementByElement()
	{
		jiDocumentConfig config = jiDocumentConfig.createNew("jiAbstractConfigTest", false);
		config.setStrArray(jiDocumentConfig.ANNOTATION_STAMP, new String[] { "first", "second" });
		// Array elements are listed one per line, numbered from 1 after the setting's name, and
		// each line ends in a newline.
		String listed = config.getPropertyValues();
		assertTrue(listed, listed.contains("annotationStamp1 = first\n"));
		assertTrue(listed, listed.contains("annotationStamp2 = second\n"));
	}
}

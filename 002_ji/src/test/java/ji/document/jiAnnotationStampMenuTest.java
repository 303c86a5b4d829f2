package ji.document;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The signature entry of the annotation stamp menu.
 */
public class jiAnnotationStampMenuTest
{
	@Test
	public void signatureStampAddedAfterClearingIsInTheMenu()
	{
		jiAnnotationStampMenu menu = new jiAnnotationStampMenu("jiAnnotationStampMenuTest");
		menu.addSignatureStamp("first.png", "First", null, null);
		menu.clearAnnotationStamps();
		// After clearing, the earlier stamp is gone: the new one returns 1 and heads the custom
		// list.
		assertEquals(1, menu.addSignatureStamp("second.png", "Second", null, null));
		assertEquals("second.png", menu.getCustomList().get(0).getActionText());
	}
}

package ji.ext;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ji.util.jiUtil2;

public class jiNativeClassInstallerTest
{
	@Test
	public void theRetrievalTextShownBeforeLoadingIsRestored() throws Exception
	{
		jiUtil2.setRetrievalText("previous");
		new jiNativeClassInstaller("installerTest").install((name, source, code, document, listener, id, forceUnzip,
				externalResources) -> {}, 1, "module", "source", null, event -> {}, "installerTest", false, null);
		String restored = jiUtil2.getRetrievalText(null);
		jiUtil2.setRetrievalText(null);
		assertEquals("previous", restored);
	}
}

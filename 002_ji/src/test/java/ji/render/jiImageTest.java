package ji.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.jiCacheFileCallbackImpl;
import ji.image.jiRamLineInts;
import ji.io.jiMemoryPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.util.jiViewerEnvironment;
import valritor.io.jiCacheFile;

/**
 * Images made from pixels kept in a file.
 */
public class jiImageTest
{
	private static final String ID = "jiImageTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileReadByACreatedImageIsReleasedWithThePixels() throws Exception
	{
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(ID, false, false, true, false,
				jiTemporaryFileCreatorImpl.getNullConfig(), jiMemoryPrefs.FACTORY.createPrefs(), null);
		jiCacheFile.initCacheFile(ID, folder.newFolder().getPath(), null, new jiCacheFileCallbackImpl(ID), environment);
		jiRamLineInts lines = new jiRamLineInts(2, 2, Long.MAX_VALUE, ID, true, 24, true);
		lines.setLineInts(0, new int[] { 1, 2 });
		lines.setLineInts(1, new int[] { 3, 4 });
		assertTrue(lines.isUsingFile());
		File file = new File(lines.getFilename());
		jiImage image = new jiImage(ID, false);
		image.setParameters(null, false, lines, 0, 0, 2, 2, null, false, false, false, false, 24, 24);
		assertNotNull(image.createImage(true));
		image.releaseResources();
		lines.releaseResources();
		assertFalse(file.exists());
	}
}

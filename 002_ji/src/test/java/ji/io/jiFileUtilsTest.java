package ji.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jiFileUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void locateFileInPathReturnsTheDirectoryHoldingTheFile() throws Exception
	{
		File first = folder.newFolder("first");
		File second = folder.newFolder("second");
		Files.createFile(new File(second, "a.txt").toPath());
		String path = first.getPath() + ";" + second.getPath();
		assertEquals(second.getPath(), jiFileUtils.locateFileInPath(path, "a.txt", "test"));
	}

	@Test
	public void locateFileInPathReturnsTheFileNameWhenNoDirectoryHoldsIt() throws Exception
	{
		String path = folder.newFolder("first").getPath() + ";" + folder.newFolder("second").getPath();
		assertEquals("a.txt", jiFileUtils.locateFileInPath(path, "a.txt", "test"));
	}
}

package ji.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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

	@Test
	public void removeElementRemovesItsOwnElementWhileAnotherIsRemoved() throws Exception
	{
		jiFileImpl.jiMemoryElement first = new jiFileImpl.jiMemoryElement("v!rfrace-first");
		jiFileImpl.jiMemoryElement middle = new jiFileImpl.jiMemoryElement("v!rfrace-middle");
		jiFileImpl.jiMemoryElement last = new jiFileImpl.jiMemoryElement("v!rfrace-last");
		synchronized (jiFileUtils.fileElements)
		{
			jiFileUtils.fileElements.addAll(Arrays.asList(first, middle, last));
		}
		Thread removeMiddle = new Thread(() -> jiFileUtils.removeElement("v!rfrace-middle", "test"));
		Thread removeFirst = new Thread(() -> jiFileUtils.removeElement("v!rfrace-first", "test"));
		// Holding the middle element keeps its removal waiting after the lookup, inside empty().
		synchronized (middle)
		{
			removeMiddle.start();
			while (removeMiddle.getState() != Thread.State.BLOCKED)
			{
				Thread.sleep(1);
			}
			removeFirst.start();
			while (removeFirst.getState() != Thread.State.BLOCKED && removeFirst.getState() != Thread.State.TERMINATED)
			{
				Thread.sleep(1);
			}
		}
		removeMiddle.join();
		removeFirst.join();
		synchronized (jiFileUtils.fileElements)
		{
			assertFalse(jiFileUtils.fileElements.contains(first));
			assertFalse(jiFileUtils.fileElements.contains(middle));
			assertTrue(jiFileUtils.fileElements.remove(last));
		}
	}
}

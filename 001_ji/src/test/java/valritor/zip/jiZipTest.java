package valritor.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jiZipTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * STORED entries need their size and CRC before putNextEntry, or ZipOutputStream throws a
	 * ZipException.
	 */
	private static void put(ZipOutputStream zip, String name, byte[] data, boolean stored) throws Exception
	{
		ZipEntry entry = new ZipEntry(name);
		if (stored)
		{
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	public void extractsDeflatedAndStoredEntriesInsideTheTargetOnly() throws Exception
	{
		byte[] text = "hello zip hello zip hello zip".getBytes(StandardCharsets.UTF_8);
		// The bytes are random, so deflate barely shrinks them. The seed makes every run the same.
		byte[] binary = new byte[70000];
		new Random(1).nextBytes(binary);
		File source = tmp.newFile("in.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source)))
		{
			put(zip, "a.txt", text, false);
			// This is a directory entry with no data.
			put(zip, "dir/", new byte[0], true);
			put(zip, "dir/b.bin", binary, true);
			put(zip, "dir/c.bin", binary, false);
			put(zip, "../evil.txt", text, false);
		}
		// The names come back in archive order, directory entry and "../" name included, as
		// written.
		assertEquals(Arrays.asList("a.txt", "dir/", "dir/b.bin", "dir/c.bin", "../evil.txt"), Arrays.asList(jiZip.getFileList(source.getPath())));

		// The target is two levels deep, so an entry climbing one level would land visibly in
		// "out".
		File target = new File(tmp.getRoot(), "out/sub");
		target.mkdirs();
		assertTrue(jiZip.getFilesFromZip(source.getPath(), target.getPath(), null, false, "jiZipTest", false, false, null, false, false));
		assertArrayEquals(text, Files.readAllBytes(new File(target, "a.txt").toPath()));
		assertArrayEquals(binary, Files.readAllBytes(new File(target, "dir/b.bin").toPath()));
		assertArrayEquals(binary, Files.readAllBytes(new File(target, "dir/c.bin").toPath()));
		// an entry that climbs out of the target lands inside it
		assertFalse(new File(tmp.getRoot(), "out/evil.txt").exists());
		assertArrayEquals(text, Files.readAllBytes(new File(target, "evil.txt").toPath()));
	}

	@Test
	public void entryNamesWithPercentAreExtractedAsNamed() throws Exception
	{
		byte[] text = "100% done".getBytes(StandardCharsets.UTF_8);
		File source = tmp.newFile("percent.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source)))
		{
			// "%25" is not percent-decoded: the folder on disk is named "100%25".
			put(zip, "100%25/report.txt", text, false);
		}
		File target = tmp.newFolder("out");
		assertTrue(jiZip.getFilesFromZip(source.getPath(), target.getPath(), null, false, "jiZipTest", false, false, null, false, false));
		assertArrayEquals(text, Files.readAllBytes(new File(target, "100%25/report.txt").toPath()));
	}

	@Test
	public void emptyArchiveIsAFailure() throws Exception
	{
		File source = tmp.newFile("empty.zip");
		// An archive with no entries counts as a failure, not as nothing to do.
		new ZipOutputStream(new FileOutputStream(source)).close();
		assertFalse(jiZip.getFilesFromZip(source.getPath(), tmp.newFolder("out").getPath(), null, false, "jiZipTest", false, false, null, false, false));
	}
}

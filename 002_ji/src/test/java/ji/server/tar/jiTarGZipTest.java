package ji.server.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jiTarGZipTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream tar = new ByteArrayOutputStream();

	private static void put(byte[] header, int offset, String value)
	{
		byte[] b = value.getBytes(StandardCharsets.UTF_8);
		// A value must fit its field. The header starts zeroed, so a shorter value ends in NUL
		// bytes.
		System.arraycopy(b, 0, header, offset, b.length);
	}

	/** Adds one ustar entry; prefix goes in the ustar prefix field. */
	private void entry(String prefix, String name, char type, int mode, String link, String data)
	{
		byte[] content = data.getBytes(StandardCharsets.UTF_8);
		byte[] header = new byte[512];
		put(header, 0, name);
		put(header, 100, String.format("%07o", mode));
		put(header, 124, String.format("%011o", content.length));
		header[156] = (byte) type;
		put(header, 157, link);
		put(header, 257, "ustar");
		put(header, 345, prefix);
		tar.write(header, 0, header.length);
		tar.write(content, 0, content.length);
		// Pads the data to a whole 512-byte block, e.g. 10 bytes get 502 zeros. Empty data or an
		// exact multiple gets none, because of the outer % 512.
		tar.write(new byte[(512 - content.length % 512) % 512], 0, (512 - content.length % 512) % 512);
	}

	private boolean extract(File target, boolean gzipped) throws Exception
	{
		// Two zeroed 512-byte blocks end the archive.
		tar.write(new byte[1024], 0, 1024);
		File archive = tmp.newFile();
		try (OutputStream out = gzipped ? new GZIPOutputStream(new FileOutputStream(archive)) : new FileOutputStream(archive))
		{
			tar.writeTo(out);
		}
		return jiTarGZip.getFilesFromTar(archive.getPath(), target.getPath(), gzipped, "jiTarGZipTest");
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void extractsEntriesWithLongNamesLinksAndExecuteBits() throws Exception
	{
		String longName = "deep/" + "d".repeat(120) + "/long.txt";
		entry("", "bin/", '5', 0755, "", "");
		entry("", "bin/run.sh", '0', 0755, "", "#!/bin/sh\n");
		entry("", "bin/data.txt", '0', 0644, "", "data");
		// The prefix and name join as lib/native/libx.so.
		entry("lib/native", "libx.so", '0', 0644, "", "ELF");
		// The data of an 'L' entry names the next entry, so "cut" is expected under longName.
		entry("", "././@LongLink", 'L', 0, "", longName);
		entry("", "cut", '0', 0644, "", "long");
		// A pax record counts its own length: "21 " is 3 bytes, "path=pax/name.txt" 17 and the
		// newline 1, which makes 21. It names the next entry.
		entry("", "PaxHeaders/x", 'x', 0, "", "21 path=pax/name.txt\n");
		entry("", "ignored", '0', 0644, "", "pax");
		// The link target is relative to bin, so reading through the link gives the script.
		entry("", "bin/current", '2', 0777, "run.sh", "");
		File target = new File(tmp.getRoot(), "out");
		assertTrue(extract(target, true));
		assertEquals("#!/bin/sh\n", read(new File(target, "bin/run.sh")));
		// Mode 0755 is expected to leave the file executable, 0644 not.
		assertTrue(new File(target, "bin/run.sh").canExecute());
		assertFalse(new File(target, "bin/data.txt").canExecute());
		assertEquals("ELF", read(new File(target, "lib/native/libx.so")));
		assertEquals("long", read(new File(target, longName)));
		assertEquals("pax", read(new File(target, "pax/name.txt")));
		assertFalse(new File(target, "cut").exists() || new File(target, "ignored").exists());
		assertEquals("#!/bin/sh\n", read(new File(target, "bin/current")));
	}

	@Test
	public void entriesOutsideTheTargetAreRefused() throws Exception
	{
		entry("", "ok.txt", '0', 0644, "", "ok");
		// The extraction must report false and write nothing outside the target.
		entry("", "../escaped.txt", '0', 0644, "", "bad");
		File target = new File(tmp.getRoot(), "out");
		assertFalse(extract(target, false));
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());

		// The second archive holds only the link entry.
		tar.reset();
		entry("", "link", '2', 0777, "../../etc", "");
		assertFalse(extract(new File(tmp.getRoot(), "out2"), false));
		// NOFOLLOW_LINKS checks for the link itself, not for what it points to.
		assertFalse(Files.exists(new File(tmp.getRoot(), "out2/link").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
	}
}

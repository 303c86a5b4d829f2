package ji.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Bounded ASCII lines read from a file.
 */
public class jiFileReadAdaptorTest
{
	@Test
	public void readsTheLastLineWithoutANewline() throws Exception
	{
		File f = File.createTempFile("lines", ".txt");
		try
		{
			Files.write(f.toPath(), "first\nlast".getBytes(StandardCharsets.US_ASCII));
			try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
			{
				RandomAccessFileReadImpl file = new RandomAccessFileReadImpl(raf);
				assertEquals("first", file.readLineASCII(100));
				assertEquals("last", file.readLineASCII(100));
				assertNull(file.readLineASCII(100));
			}
		}
		finally
		{
			f.delete();
		}
	}
}

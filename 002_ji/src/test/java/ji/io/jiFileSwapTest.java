package ji.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Bit-reversed reads of a file, as the TIFF decoders read fill-order 2 strips.
 */
public class jiFileSwapTest
{
	@Test
	public void reversesOnlyTheBytesRead() throws Exception
	{
		File f = File.createTempFile("swap", ".bin");
		try
		{
			Files.write(f.toPath(), new byte[] { 0x01, 0x03, 0x07 });
			try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
			{
				jiFileSwap swap = new jiFileSwap(new RandomAccessFileReadImpl(raf), jiFileSwap.swapBitsInByteStreams);

				byte[] buf = { 0x11, 0, 0, 0x22 };
				assertEquals(2, swap.read(buf, 1, 2));
				assertArrayEquals(new byte[] { 0x11, (byte) 0x80, (byte) 0xC0, 0x22 }, buf);

				byte[] rest = { 0, 0x33 };
				assertEquals(1, swap.read(rest));
				assertArrayEquals(new byte[] { (byte) 0xE0, 0x33 }, rest);
			}
		}
		finally
		{
			f.delete();
		}
	}
}

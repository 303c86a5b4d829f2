package ji.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;

/**
 * Ints read from a file.
 */
public class RandomAccessFileReadImplTest
{
	@Test
	public void readsIntsOutsideTheShortRange() throws Exception
	{
		File f = File.createTempFile("ints", ".bin");
		try
		{
			int[] values = { 40000, -2, 255, 0x12345678 };
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
			{
				for (int v : values)
				{
					out.writeInt(v);
				}
			}
			try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
			{
				int[] read = new int[values.length];
				assertEquals(values.length, new RandomAccessFileReadImpl(raf).read(read, 0, values.length));
				assertArrayEquals(values, read);
			}
		}
		finally
		{
			f.delete();
		}
	}
}

package ji.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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

	@Test
	public void intsAreReadToTheGivenOffset() throws Exception
	{
		File f = File.createTempFile("ints", ".bin");
		try
		{
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
			{
				out.writeInt(7);
			}
			try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
			{
				int[] read = new int[2];
				new RandomAccessFileReadImpl(raf).read(read, 1, 1);
				assertArrayEquals(new int[] { 0, 7 }, read);
			}
		}
		finally
		{
			f.delete();
		}
	}

	@Test
	public void independentStreamReadsTheRangeAndLeavesThePointer() throws Exception
	{
		File f = File.createTempFile("range", ".bin");
		try
		{
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(new byte[] { 1, 2, 3, 4, 5, 6 });
			}
			try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
			{
				RandomAccessFileReadImpl impl = new RandomAccessFileReadImpl(raf);
				InputStream in = impl.createIndependentInputStream(2, Long.valueOf(3));
				byte[] read = new byte[6];
				assertEquals(3, in.read(read));
				assertEquals(-1, in.read());
				assertArrayEquals(new byte[] { 3, 4, 5, 0, 0, 0 }, read);
				assertEquals(0, impl.getFilePointer());
			}
		}
		finally
		{
			f.delete();
		}
	}
}

package ji.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.DataOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.io.jiFileImpl;

/**
 * Pixels of a four bytes per pixel image kept in a file, read and written through the buffer.
 */
public class DataBufferIntFileTest
{
	private static final String ID = "DataBufferIntFileTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 4 x 3 image of ints, row by row. */
	private DataBufferIntFile buffer() throws Exception
	{
		File file = folder.newFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					out.writeInt(0xFF000000 | (y << 8) | x);
		}
		return new DataBufferIntFile(new jiFileImpl(file.getPath(), true, false, 0, ID, false, false, true), 4, 3, 4,
				false, ID);
	}

	@Test
	public void regionIsGrabbedRowByRow() throws Exception
	{
		DataBufferIntFile buffer = buffer();
		int[] region = new int[6];
		buffer.grabInts(1, 1, 2, 2, 3, region);
		assertArrayEquals(new int[] { 0xFF000101, 0xFF000102, 0, 0xFF000201, 0xFF000202, 0 }, region);
		buffer.releaseResources();
	}

	@Test
	public void writtenPixelsAreKeptInTheirOwnRows() throws Exception
	{
		DataBufferIntFile buffer = buffer();
		buffer.setElem(0, 9, 99);
		buffer.setElem(0, 1, 77);
		assertEquals(0xFF000100, buffer.getElem(0, 4));
		assertEquals(99, buffer.getElem(0, 9));
		assertEquals(0xFF000200, buffer.getElem(0, 8));
		assertEquals(0xFF000000, buffer.getElem(0, 0));
		assertEquals(77, buffer.getElem(0, 1));
		assertEquals(0xFF000103, buffer.getElem(0, 7));
		buffer.releaseResources();
	}

	@Test
	public void threeBytePixelsAreUnpackedWhenGrabbed() throws Exception
	{
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					out.write(new byte[] { (byte) 0xAB, (byte) y, (byte) x });
		}
		DataBufferIntFile buffer = new DataBufferIntFile(
				new jiFileImpl(file.getPath(), true, false, 0, ID, false, false, true), 4, 3, 3, false, ID);
		int[] region = new int[6];
		buffer.grabInts(1, 1, 2, 2, 3, region);
		assertArrayEquals(new int[] { 0xAB0101, 0xAB0102, 0, 0xAB0201, 0xAB0202, 0 }, region);
		buffer.releaseResources();
	}
}

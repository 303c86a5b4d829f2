package ji.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.io.jiFileImpl;

/**
 * Pixels of a one byte per pixel image kept in a file, read and written through the buffer.
 */
public class DataBufferByteFileTest
{
	private static final String ID = "DataBufferByteFileTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 4 x 3 image, one byte per pixel, row by row. */
	private static final byte[] PIXELS = { 10, 11, 12, 13, 20, 21, 22, (byte) 200, 30, 31, 32, 33 };

	private DataBufferByteFile buffer(File file) throws Exception
	{
		Files.write(file.toPath(), PIXELS);
		return new DataBufferByteFile(new jiFileImpl(file.getPath(), true, false, 0, ID, false, false, true), 4, 3,
				false, ID);
	}

	@Test
	public void regionIsGrabbedRowByRowAndPixelsReadUnsigned() throws Exception
	{
		DataBufferByteFile buffer = buffer(folder.newFile());
		byte[] region = new byte[6];
		// x 1, y 1, 2 x 2, into rows 3 apart: row 1 gives 21 and 22, row 2 gives 31 and 32, and
		// the third entry of each row stays 0.
		buffer.grabBytes(1, 1, 2, 2, 3, region);
		assertArrayEquals(new byte[] { 21, 22, 0, 31, 32, 0 }, region);
		// Index 7 is row 1, column 3, stored as the byte -56; getElem returns it unsigned, as 200.
		assertEquals(200, buffer.getElem(0, 7));
		buffer.releaseResources();
	}

	@Test
	public void writtenPixelsLandInTheirOwnRowsOfTheFile() throws Exception
	{
		File file = folder.newFile();
		DataBufferByteFile buffer = buffer(file);
		// Index 9 is row 2, column 1, and index 1 is row 0, column 1. They are written out of
		// order, and after release the file must show each value in its own row.
		buffer.setElem(0, 9, 99);
		buffer.setElem(0, 1, 77);
		buffer.releaseResources();
		assertArrayEquals(new byte[] { 10, 77, 12, 13, 20, 21, 22, (byte) 200, 30, 99, 32, 33 },
				Files.readAllBytes(file.toPath()));
	}
}

package ji.image;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class jiDIBMergeTest
{
	/** A 2 x 2 mono image with both pixels of row 1 set. */
	private static jiDIB monoMarks() throws Exception
	{
		jiDIB merge = new jiDIB(null, "merge");
		merge.openForWrite(2, 2, 1);
		merge.writeLine(new short[] { 2 }, 1);
		merge.writeLine(new short[] { 0, 2 }, 2);
		return merge;
	}

	@Test
	public void drawsMonoMarksInTheBlackEntryOfThePalette() throws Exception
	{
		jiDIB dest = new jiDIB(null, "dest");
		dest.openForWrite(2, 2, 8);
		dest.setPalette(new int[] { 0xFFFFFF, 0x000000 }, null);

		// the buffer holds rows 0 and 1, both white (index 0)
		byte[] merged = jiDIBMerge.mergeDIBto8Bit(dest, monoMarks(), new byte[4], 4, 0, 1, 0, MergeScale.SCALE_NONE);

		assertArrayEquals(new byte[] { 0, 0, 1, 1 }, merged);
	}

	@Test
	public void writesMergedRowsWhereTheBufferHoldsThem() throws Exception
	{
		jiDIB dest = new jiDIB(null, "dest");
		dest.openForWrite(2, 2, 8);
		dest.setPalette(new int[] { 0x000000, 0xFFFFFF }, null);

		// the buffer holds rows 0 and 1, both white (index 1); only row 1 is merged
		byte[] merged = jiDIBMerge.mergeDIBto8Bit(dest, monoMarks(), new byte[] { 1, 1, 1, 1 }, 4, 1, 1, 0, MergeScale.SCALE_NONE);

		assertArrayEquals(new byte[] { 1, 1, 0, 0 }, merged);
	}
}

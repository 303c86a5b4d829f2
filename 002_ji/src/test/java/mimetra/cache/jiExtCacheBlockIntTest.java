package mimetra.cache;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class jiExtCacheBlockIntTest
{
	@Test
	public void hLineWithColumnOffsetStartsAtThatColumn()
	{
		jiExtCacheBlockInt block = new jiExtCacheBlockInt(4, 4, "jiExtCacheBlockIntTest");
		int[] values = new int[16];
		for (int i = 0; i < values.length; i++)
			values[i] = i;
		// Values 0 to 15 row by row, 4 per row; row 1 column 1 holds 5.
		block.setValues(values, 0);
		// row 1, from column 1, two values
		assertArrayEquals(new int[] { 5, 6 }, block.getHLine(1, 1, 2, 4));
	}
}

package mimetra.cache;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class jiExtCacheBlockFloatTest
{
	@Test
	public void hLineWithColumnOffsetStartsAtThatColumn()
	{
		jiExtCacheBlockFloat block = new jiExtCacheBlockFloat(4, 4, "jiExtCacheBlockFloatTest");
		float[] values = new float[16];
		for (int i = 0; i < values.length; i++)
			values[i] = i;
		// Values 0 to 15 row by row in a block 4 wide, so row 1 column 1 holds 5.
		block.setValues(values, 0);
		// row 1, from column 1, two values
		assertArrayEquals(new float[] { 5, 6 }, block.getHLine(1, 1, 2, 4), 0f);
	}
}

package ji.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiRamLineIntsTest
{
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private static jiRamLineInts rows(int... colors) throws Exception
	{
		jiRamLineInts ints = new jiRamLineInts(colors.length, 2, Long.MAX_VALUE, null, true, 24, false);
		for (int i = 0; i < colors.length; i++)
		{
			ints.setLineInts(i, new int[] { colors[i], colors[i] });
		}
		return ints;
	}

	@Test
	public void scalesVerticallyWithOnlyAYScale() throws Exception
	{
		jiRamLineInts ints = rows(WHITE, BLACK, WHITE);
		ints.setParameters(0, 0, 1.0, 2.0, 0, 0);

		assertEquals(6, ints.getScaledNumLines());
		int[] expected = { WHITE, BLACK, BLACK, WHITE, WHITE, WHITE };
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals("row " + i, expected[i], ints.getLineInts(i)[0]);
		}
	}

	@Test
	public void averagesTheSourceRowsWhenScalingDown() throws Exception
	{
		jiRamLineInts ints = rows(BLACK, WHITE, BLACK, WHITE);
		ints.setParameters(0, 0, 0.5, 0, 0, 0);

		// scaled row 1 averages source rows 1 (white) and 2 (black)
		assertEquals(0xFF7F7F7F, ints.getLineInts(1)[0]);
	}
}

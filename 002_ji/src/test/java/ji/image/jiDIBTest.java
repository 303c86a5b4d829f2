package ji.image;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class jiDIBTest
{
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private static final int GREY = 0xFF808080;

	@Test
	public void writesFourBitPixelsAfterARewriteAtTheRowWanted() throws Exception
	{
		jiDIB dib = new jiDIB(null, "test");
		dib.openForWrite(3, 2, 4);
		dib.prepareRewrite(3, 1);
		// two blocks that split a row at an odd pixel
		dib.writeBlock(new int[] { BLACK }, 1, 0, 1, false);
		dib.writeBlock(new int[] { GREY, WHITE }, 2, 0, 1, false);

		// rows are 2 bytes: grey levels 0, 8 and 15 as nibbles on row 1, row 0 untouched
		assertArrayEquals(new byte[] { 0, 0, 0x08, (byte) 0xF0 }, dib.getByteImageData());
	}
}

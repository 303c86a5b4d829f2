package ji.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;

import org.junit.Test;

/**
 * Counting the colours of an image whose producer hands over part of a larger pixel array.
 */
public class jiColourCounterTest
{
	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;

	/**
	 * Sorts a copy, so the lists compare regardless of counting order and the input stays as it
	 * was.
	 */
	private static int[] sorted(int[] colours)
	{
		int[] copy = colours.clone();
		Arrays.sort(copy);
		return copy;
	}

	@Test
	public void onlyTheImagePixelsAreCountedThroughTheirColourModel()
	{
		// 2 x 2 pixels at offset 1, rows 3 apart; the other entries are not part of the image
		int[] argb = { 0xFF123456, R, G, 0xFF123456, B, W, 0xFF123456 };
		// Offset 1 and scan 3 take indexes 1, 2, 4 and 5; the 0xFF123456 entries at 0, 3 and 6
		// must not be counted.
		jiColourCounter ints = new jiColourCounter(new MemoryImageSource(2, 2, ColorModel.getRGBdefault(), argb, 1, 3),
				false);
		ints.startCounting();
		assertArrayEquals(sorted(new int[] { R, G, B, W }), sorted(ints.getAllColours()));

		// the same pixels stored blue, green, red from the low byte up
		int[] bgr = { 0x0000FF, 0x00FF00, 0xFF0000, 0xFFFFFF };
		// Red is masked at 0xFF and blue at 0xFF0000, so 0x0000FF reads as red: colours are
		// counted after going through the model.
		jiColourCounter swapped = new jiColourCounter(
				new MemoryImageSource(2, 2, new DirectColorModel(24, 0xFF, 0xFF00, 0xFF0000), bgr, 0, 2), false);
		swapped.startCounting();
		assertArrayEquals(sorted(new int[] { R, G, B, W }), sorted(swapped.getAllColours()));

		// palette pixels with a transparent entry: the mask follows the image's own rows
		byte[] indexes = { 3, 0, 1, 3, 2, 1, 3 };
		byte[] red = { 0, 0, (byte) 255, 0 }, green = { 0, (byte) 255, 0, 0 }, blue = { (byte) 255, 0, 0, 0 },
				alpha = { (byte) 255, (byte) 255, (byte) 128, 0 };
		jiColourCounter palette = new jiColourCounter(new MemoryImageSource(2, 2, new IndexColorModel(8, 4, red, green,
				blue, alpha), indexes, 1, 3), true);
		palette.startCounting();
		// Three colours: entries 0, 1 and 2, with 1 used twice.
		assertEquals(3, palette.getTotalColours());
		assertTrue(palette.hasAlphaTransparency());
		assertArrayEquals(new byte[] { (byte) 255, (byte) 255, (byte) 128, (byte) 255 }, palette.getMask());
	}
}

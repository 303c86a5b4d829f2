package com.ibm.dv.render;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.image.jiDIB;
import ji.io.jiFileImpl;
import ji.render.jiRender;
import ji.render.jiRenderContext;
import ji.render.jiRenderSettings;

/**
 * Rendering tiles of a page bitmap, as the tile servlets ask for them: true colour, two-colour
 * and palette bitmaps, scaled and turned.
 */
public class RendererImplTest
{
	private static final String ID = "RendererImplTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * All colours are opaque ARGB values, matching what getRGB returns for the tiles.
	 */
	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF, K = 0xFF000000;

	/** A 24 bit page of 4 x 3 pixels, each row given. */
	private static jiDIB trueColour(int[][] rows) throws Exception
	{
		jiDIB dib = new jiDIB(ID, "page");
		dib.openForWrite(rows[0].length, rows.length, 24);
		for (int y = 0; y < rows.length; y++)
		{
			dib.writeByteStreamLine(rows[y], rows[y].length, y, false, true);
		}
		dib.fillDibCompleted(null, false);
		return dib;
	}

	private static void assertPixels(int[][] expected, BufferedImage image)
	{
		assertEquals(expected[0].length, image.getWidth());
		assertEquals(expected.length, image.getHeight());
		for (int y = 0; y < expected.length; y++)
		{
			for (int x = 0; x < expected[y].length; x++)
			{
				// Comparing as hex strings makes a failure show the two colours in a readable
				// form.
				assertEquals(x + "," + y, Integer.toHexString(expected[y][x]), Integer.toHexString(image.getRGB(x, y)));
			}
		}
	}

	@Test
	public void trueColourTileIsCutFromThePage() throws Exception
	{
		jiDIB dib = trueColour(new int[][] { { R, G, B, W }, { G, B, W, K }, { B, W, K, R } });
		// A limit of 1 << 24, or 16777216, is ample for a 2 x 2 tile, unlike the 8 in the
		// disk-file test.
		BufferedImage tile = new RendererImpl(ID, null, 1 << 24, null).getBufferedImage(dib, new Rectangle(1, 1, 2, 2),
				new Dimension(4, 3));
		// Rectangle (1, 1, 2, 2) takes columns 1 and 2 of rows 1 and 2.
		assertPixels(new int[][] { { B, W }, { W, K } }, tile);
	}

	@Test
	public void tileTooLargeForMemoryIsRenderedThroughADiskFile() throws Exception
	{
		jiDIB dib = trueColour(new int[][] { { R, G, B, W }, { G, B, W, K }, { B, W, K, R } });
		// room for one row of the tile at a time
		RendererImpl renderer = new RendererImpl(ID, null, 8, (prefix, suffix, size, fill) -> new jiFileImpl(
				folder.newFile().getPath(), true, false, 0, ID, false, false, true));
		BufferedImage tile = renderer.getBufferedImage(dib, new Rectangle(2, 1, 2, 2), new Dimension(4, 3));
		// Rectangle (2, 1, 2, 2) takes the last two columns of rows 1 and 2.
		assertPixels(new int[][] { { W, K }, { K, R } }, tile);
	}

	@Test
	public void twoColourPageIsScaledUp() throws Exception
	{
		jiDIB dib = new jiDIB(ID, "page");
		dib.openForWrite(4, 2, 1);
		// runs of unset and set pixels: row 0 is white, white, black, black; row 1 black, white...
		dib.writeLine(0, new short[] { 2, 2 }, 2);
		dib.writeLine(1, new short[] { 0, 1, 3 }, 3);
		dib.fillDibCompleted(null, false);
		// An 8 x 4 output from a 4 x 2 page turns each page pixel into a 2 x 2 block.
		BufferedImage tile = new RendererImpl(ID, null, 1 << 24, null).getBufferedImage(dib, new Rectangle(0, 0, 8, 4),
				new Dimension(8, 4));
		assertPixels(new int[][] { { W, W, W, W, K, K, K, K }, { W, W, W, W, K, K, K, K },
				{ K, K, W, W, W, W, W, W }, { K, K, W, W, W, W, W, W } }, tile);
	}

	@Test
	public void paletteTileTakesThePaletteColours() throws Exception
	{
		jiDIB dib = new jiDIB(ID, "page");
		dib.openForWrite(3, 2, 8);
		dib.setPalette(new int[] { W, R, G, B }, null);
		// The bytes are palette indices, three per row: R G B, then B W R. Columns 1 and 2 give G
		// B over W R.
		dib.writeBlock(new byte[] { 1, 2, 3, 3, 0, 1 }, 6, 0, 2, false);
		dib.fillDibCompleted(null, false);
		BufferedImage tile = new RendererImpl(ID, null, 1 << 24, null).getBufferedImage(dib, new Rectangle(1, 0, 2, 2),
				new Dimension(3, 2));
		assertPixels(new int[][] { { G, B }, { W, R } }, tile);
	}

	@Test
	public void pageTurnedAQuarterClockwise() throws Exception
	{
		jiDIB dib = trueColour(new int[][] { { R, G, B }, { W, K, R } });
		jiRender render = new jiRender(ID, new jiRenderContext(3, 2, 3, 2, false, 90, 0, 24), new jiRenderSettings());
		int[] out = new int[2 * 3];
		render.renderImage(dib, new Rectangle(0, 0, 2, 3), out, null);
		// the left column of the page becomes its top row, read bottom up
		int[] expected = { W, R, K, G, R, B };
		for (int i = 0; i < out.length; i++)
		{
			// The alpha byte is forced on, so only the colour of each output value is compared.
			assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(out[i] | 0xFF000000));
		}
	}
}

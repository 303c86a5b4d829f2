package ji.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.jiCacheFileCallbackImpl;
import ji.io.jiMemoryPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.util.jiViewerEnvironment;
import valritor.io.jiCacheFile;

/**
 * A raw pixel file sent to image consumers and grabbed from, as it is and resized.
 */
public class jiRenderFileTest
{
	private static final String ID = "jiRenderFileTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Pixel x,y of the test images. */
	private static int p(int x, int y)
	{
		// Row in bits 8 to 15 and column in bits 0 to 7 under opaque alpha, so a pixel value tells
		// where it came from.
		return 0xFF000000 | (y << 8) | x;
	}

	/** A file of w x h pixels, four bytes each (ARGB). */
	private File rgb(int w, int h) throws Exception
	{
		File file = folder.newFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					out.writeInt(p(x, y));
		}
		return file;
	}

	/** Collects the pixels and the rows sent to it. */
	private static class Consumer implements ImageConsumer
	{
		int width;
		int[] pixels;
		int rows;

		@Override
		public void setDimensions(int width, int height)
		{
			this.width = width;
			pixels = new int[width * height];
		}

		@Override
		public void setProperties(Hashtable<?, ?> props)
		{
		}

		@Override
		public void setColorModel(ColorModel model)
		{
		}

		@Override
		public void setHints(int hintflags)
		{
		}

		@Override
		public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize)
		{
			// Tracks the highest row reached over all calls; byte pixels are only counted, never
			// stored.
			rows = Math.max(rows, y + h);
		}

		@Override
		public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize)
		{
			rows = Math.max(rows, y + h);
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					this.pixels[(y + j) * width + x + i] = model.getRGB(pixels[off + j * scansize + i]);
		}

		@Override
		public void imageComplete(int status)
		{
		}
	}

	@Test
	public void resizedImageIsScaledByEachAxisAndAlwaysReadFromTheScaledFile() throws Exception
	{
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(ID, false, false, true, false,
				jiTemporaryFileCreatorImpl.getNullConfig(), jiMemoryPrefs.FACTORY.createPrefs(), null);
		jiCacheFile.initCacheFile(ID, folder.newFolder().getPath(), null, new jiCacheFileCallbackImpl(ID), environment);
		// The 2 x 2 file is produced 2 wide and 4 high, so each source row comes out twice.
		jiRenderFile file = new jiRenderFile(rgb(2, 2).getPath(), 2, 2, 2, 4, 24, null, null, ID);
		int[] twiceAsHigh = { p(0, 0), p(1, 0), p(0, 0), p(1, 0), p(0, 1), p(1, 1), p(0, 1), p(1, 1) };
		// Produced twice: the second production must give the same pixels as the first.
		for (int time = 0; time < 2; time++)
		{
			Consumer consumer = new Consumer();
			file.startProduction(consumer);
			assertArrayEquals("production " + time, twiceAsHigh, consumer.pixels);
		}
		file.endGrab();
		file.startGrab();
		int[] row = new int[2];
		// Row 2 of the resized image, read after the grab is restarted, is a copy of source row 1.
		file.grabInts(0, 2, 2, 1, row);
		assertArrayEquals(new int[] { p(0, 1), p(1, 1) }, row);
		file.releaseResources();
	}

	@Test
	public void grabStartsAtColumnX() throws Exception
	{
		jiRenderFile rgb = new jiRenderFile(rgb(4, 2).getPath(), 4, 2, 4, 2, 24, null, null, ID);
		rgb.startGrab();
		int[] ints = new int[8];
		// Row 0 fills entries 0 and 1, and row 1 starts at entry 4.
		rgb.grabInts(1, 0, 2, 2, ints);
		assertEquals(Integer.toHexString(p(1, 0)), Integer.toHexString(ints[0]));
		assertEquals(Integer.toHexString(p(2, 0)), Integer.toHexString(ints[1]));
		assertEquals(Integer.toHexString(p(1, 1)), Integer.toHexString(ints[4]));
		rgb.releaseResources();

		// one byte per pixel, through a grey palette
		File bytes = folder.newFile();
		Files.write(bytes.toPath(), new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 });
		byte[] grey = { 0, 10, 20, 30, 40, 50, 60, 70 };
		jiRenderFile indexed = new jiRenderFile(bytes.getPath(), 4, 2, 4, 2, 8, null, null, ID);
		indexed.setColorModel(new IndexColorModel(8, 8, grey, grey, grey));
		indexed.startGrab();
		indexed.grabInts(1, 0, 2, 2, ints);
		// Palette entries 1, 2, 5 and 6 are columns 1 and 2 of both rows. Their greys 10, 20, 50
		// and 60 are 0x0A, 0x14, 0x32 and 0x3C, with full alpha.
		assertArrayEquals(new int[] { 0xFF0A0A0A, 0xFF141414, 0xFF323232, 0xFF3C3C3C },
				new int[] { ints[0], ints[1], ints[2], ints[3] });
		indexed.releaseResources();
	}

	@Test
	public void clippedProductionSendsOnlyTheClipRows() throws Exception
	{
		// so wide that a chunk holds 5 rows
		File bytes = folder.newFile();
		// One byte per pixel. With 5 rows to a chunk, a clip of 7 rows ends inside the second
		// chunk, which holds rows 5 to 9, so rows 7 to 9 must not be sent.
		Files.write(bytes.toPath(), new byte[20000 * 10]);
		jiRenderFile file = new jiRenderFile(bytes.getPath(), 20000, 10, 20000, 10, 8, null, null, ID);
		file.setClip(0, 0, 20000, 7);
		Consumer consumer = new Consumer();
		file.startProduction(consumer);
		// Exactly the clip height, not the 10 rows of the file.
		assertEquals(7, consumer.rows);
		file.releaseResources();
	}
}

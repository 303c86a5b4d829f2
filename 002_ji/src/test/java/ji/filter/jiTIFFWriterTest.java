package ji.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.io.jiFileImpl;

/**
 * Raw pixels of embedded images laid out as TIFF pages and written by the TIFF writer, as the
 * embedded image decoder saves them; read back with ImageIO.
 */
public class jiTIFFWriterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BufferedImage writeAndRead(jiTIFFWriterImageData[] pages, int[] dpi) throws Exception
	{
		File file = folder.newFile("page.tif");
		jiTIFFWriter writer = new jiTIFFWriter(null);
		writer.saveStart(1, new boolean[] { true });
		writer.saveAlternativeData(pages);
		jiFileImpl out = new jiFileImpl(file.getPath(), true, false, 0, null, false, false, true);
		assertTrue(writer.saveEnd(out, null, null, new boolean[] { true }));
		out.close();
		writer.releaseResources();
		try (ImageInputStream in = ImageIO.createImageInputStream(file))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(in);
			if (dpi != null)
			{
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
				IIOMetadataNode size = (IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0);
				dpi[0] = Math.round(25.4f / Float.parseFloat(size.getAttribute("value")));
			}
			return reader.read(0);
		}
	}

	@Test
	public void writesPalettePixelsWithResolution() throws Exception
	{
		int width = 5, height = 3, rowSize = 5;
		byte[] data = new byte[rowSize * height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				data[y * rowSize + x] = (byte) ((x + y) % 3);
			}
		}
		byte[] palette = { (byte) 255, 0, 0, 0, (byte) 128, 0, 10, 20, 30 };
		jiTIFFWriterImageData[] pages = jiTIFFWriter.createRawTIFF(null, data, width, height, 1, 8, rowSize, 150,
				150, palette, false, 0, 1, false);
		int[] dpi = new int[1];
		BufferedImage image = writeAndRead(pages, dpi);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		assertEquals(150, dpi[0]);
		int[] rgb = { 0xFFFF0000, 0xFF008000, 0xFF0A141E };
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				assertEquals(x + "," + y, rgb[(x + y) % 3], image.getRGB(x, y));
			}
		}
	}

	@Test
	public void inverseGreyIsWrittenAsWhiteIsZero() throws Exception
	{
		byte[] data = { 0, (byte) 255, 64, 0 };
		jiTIFFWriterImageData[] pages = jiTIFFWriter.createRawTIFF(null, data, 2, 2, 1, 8, 2, 0, 0, null, false, 0,
				1, true);
		BufferedImage image = writeAndRead(pages, null);
		assertEquals(0xFFFFFFFF, image.getRGB(0, 0));
		assertEquals(0xFF000000, image.getRGB(1, 0));
		assertEquals(0xFFFFFFFF, image.getRGB(1, 1));
	}

	@Test
	public void planarRgbHasOneStripPerPlane() throws Exception
	{
		// 2 x 2 RGB given plane after plane: red, green, blue, white
		byte[] data = { (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255 };
		jiTIFFWriterImageData[] pages = jiTIFFWriter.createRawTIFF(null, data, 2, 2, 3, 8, 6, 0, 0, null, false, 0,
				3, false);
		BufferedImage image = writeAndRead(pages, null);
		assertEquals(0xFFFF0000, image.getRGB(0, 0));
		assertEquals(0xFF00FF00, image.getRGB(1, 0));
		assertEquals(0xFF0000FF, image.getRGB(0, 1));
		assertEquals(0xFFFFFFFF, image.getRGB(1, 1));
	}
}

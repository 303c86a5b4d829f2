package com.bridalix.image;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.DataBuffer;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * PNG encoding of page images, as the PDF graphics stores them: many colours as true colour, few
 * as indexed, and palette rasters written directly; read back with ImageIO.
 */
public class PngEncoderTest
{
	/**
	 * Read from the encoded bytes so that every assertion checks the PNG itself and not the image
	 * given to the encoder.
	 */
	private static BufferedImage read(ByteArrayOutputStream png) throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
	}

	@Test
	public void trueColourKeepsEveryPixel() throws Exception
	{
		BufferedImage image = new BufferedImage(37, 11, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 11; y++)
		{
			for (int x = 0; x < 37; x++)
			{
				// Red x*7 reaches at most 252, green y*23 at most 230 and blue (x+y)*3 at most
				// 138, so no channel spills into the next. Each x gives its own red and each y its
				// own green, so all 407 pixels differ.
				image.setRGB(x, y, (x * 7) << 16 | (y * 23) << 8 | (x + y) * 3);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		new PngEncoder(2).encode(image, png);
		BufferedImage back = read(png);
		assertEquals(37, back.getWidth());
		assertEquals(11, back.getHeight());
		for (int y = 0; y < 11; y++)
		{
			for (int x = 0; x < 37; x++)
			{
				assertEquals(x + "," + y, image.getRGB(x, y), back.getRGB(x, y));
			}
		}
	}

	@Test
	public void indexedKeepsAFewColours() throws Exception
	{
		int[] colours = { 0xFFFFFFFF, 0xFFFF0000, 0xFF0000FF, 0xFF123456 };
		BufferedImage image = new BufferedImage(20, 9, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 9; y++)
		{
			for (int x = 0; x < 20; x++)
			{
				// Columns come in groups of three, shifted by one per row; x=7, y=2 gives (2+2)%4
				// = 0, white.
				image.setRGB(x, y, colours[(x / 3 + y) % colours.length]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		new PngEncoder(3).encode(image, png);
		BufferedImage back = read(png);
		for (int y = 0; y < 9; y++)
		{
			for (int x = 0; x < 20; x++)
			{
				assertEquals(x + "," + y, image.getRGB(x, y), back.getRGB(x, y));
			}
		}
	}

	@Test
	public void paletteRasterWithAlphaKeepsIndicesAndTransparency() throws Exception
	{
		byte[] r = { 0, (byte) 200, 10 };
		byte[] g = { 0, 100, 20 };
		byte[] b = { 0, 50, (byte) 230 };
		// Entry 0 is fully transparent and entry 2 half transparent, so the alpha table must reach
		// the PNG.
		byte[] a = { 0, (byte) 255, (byte) 128 };
		IndexColorModel model = new IndexColorModel(8, 3, r, g, b, a);
		byte[] pixels = new byte[5 * 4];
		for (int i = 0; i < pixels.length; i++)
		{
			// Indices cycle 0, 1, 2 over the 20 bytes, five to a row with no row padding.
			pixels[i] = (byte) (i % 3);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		PngEncoder.encode(model, pixels, 5, 4, png, 4);
		BufferedImage back = read(png);
		assertEquals(5, back.getWidth());
		assertEquals(4, back.getHeight());
		for (int i = 0; i < pixels.length; i++)
		{
			// Byte i lies at column i%5 of row i/5; getRGB on the model gives colour and alpha
			// together.
			assertEquals("pixel " + i, model.getRGB(pixels[i]), back.getRGB(i % 5, i / 5));
		}
	}

	/** An image whose pixels come straight from the given producer. */
	private static Image fromProducer(final ImageProducer producer, final int w, final int h)
	{
		// The encoder sees only getSource here, so it has to take its pixels from the producer.
		// getGraphics throws, so the encoder must not draw into it.
		return new Image()
		{
			public int getWidth(ImageObserver observer)
			{
				return w;
			}

			public int getHeight(ImageObserver observer)
			{
				return h;
			}

			public ImageProducer getSource()
			{
				return producer;
			}

			public Graphics getGraphics()
			{
				throw new UnsupportedOperationException();
			}

			public Object getProperty(String name, ImageObserver observer)
			{
				return UndefinedProperty;
			}
		};
	}

	@Test
	public void croppedImageKeepsTheCroppedPixels() throws Exception
	{
		BufferedImage page = new BufferedImage(6, 3, BufferedImage.TYPE_INT_ARGB);
		int[] colours = new int[6 * 3];
		for (int y = 0; y < 3; y++)
		{
			for (int x = 0; x < 6; x++)
			{
				// Red x*40, green y*90 and blue (x+y)*20 stay below 256, and each (x, y) has its
				// own red and green, so all 18 colours differ.
				colours[y * 6 + x] = 0xFF000000 | (x * 40) << 16 | (y * 90) << 8 | (x + y) * 20;
				page.setRGB(x, y, colours[y * 6 + x]);
			}
		}
		// the same page as palette bytes
		BufferedImage palettePage = new BufferedImage(6, 3, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, colours.length, colours, 0, false, -1, DataBuffer.TYPE_BYTE));
		for (int i = 0; i < colours.length; i++)
		{
			// Pixel i gets palette entry i, so the palette page shows the same colours as page.
			palettePage.getRaster().setSample(i % 6, i / 6, 0, i);
		}
		for (BufferedImage source : new BufferedImage[] { page, palettePage })
		{
			// the crop hands on the page's rows: an offset into each row and the page's stride
			Image crop = fromProducer(new FilteredImageSource(source.getSource(), new CropImageFilter(2, 1, 3, 2)), 3, 2);
			for (int mode : new int[] { 0, 2, 3, 4, 5, 6 })
			{
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				new PngEncoder(mode).encode(crop, png);
				BufferedImage back = read(png);
				// the grey modes keep the grey levels of the whole page written in the same mode
				ByteArrayOutputStream whole = new ByteArrayOutputStream();
				new PngEncoder(mode).encode(source, whole);
				// Grey modes are checked against the encoder's own grey of the whole page, so the
				// test does not depend on the grey formula. Colour modes must match the page
				// exactly.
				BufferedImage expected = mode == 0 || mode == 4 ? read(whole) : page;
				assertEquals(3, back.getWidth());
				assertEquals(2, back.getHeight());
				for (int y = 0; y < 2; y++)
				{
					for (int x = 0; x < 3; x++)
					{
						assertEquals(source.getType() + " mode " + mode + " " + x + "," + y,
								Integer.toHexString(expected.getRGB(x + 2, y + 1)), Integer.toHexString(back.getRGB(x, y)));
					}
				}
			}
		}
	}

	@Test
	public void greyWithAlphaFromPaletteBytes() throws Exception
	{
		byte[] r = { 50, (byte) 200, (byte) 255 };
		byte[] g = { 50, (byte) 200, 0 };
		byte[] b = { 50, (byte) 200, 0 };
		IndexColorModel model = new IndexColorModel(8, 3, r, g, b);
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED, model);
		int[] pixels = { 0, 1, 2, 2, 1, 0 };
		image.getRaster().setPixels(0, 0, 3, 2, pixels);
		PngEncoder encoder = new PngEncoder(4);
		// the light grey 200 is to come out transparent
		encoder.setTransparentColor(new Color(200, 200, 200));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		encoder.encode(image, png);
		BufferedImage back = read(png);
		// grey levels of palette entries 0, 1 and 2 (red weighs 0.30)
		int[] grey = { 50, 200, 76 };
		int[] alpha = { 255, 0, 255 };
		for (int i = 0; i < pixels.length; i++)
		{
			int x = i % 3;
			int y = i / 3;
			// Shifting by 8 keeps the top byte, which expects 16-bit samples in the image read
			// back.
			assertEquals("grey " + i, grey[pixels[i]], back.getRaster().getSample(x, y, 0) >> 8);
			assertEquals("alpha " + i, alpha[pixels[i]], back.getRaster().getSample(x, y, 1) >> 8);
		}
	}

	@Test
	public void manyColoursWithTransparentRowsKeepTheFirstRowOpaque() throws Exception
	{
		// 300 colours fill the adaptive palette, so the fixed palette is written; the last rows
		// are fully transparent
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		// Rows 15 to 19 are never set and keep the zero that a new TYPE_INT_ARGB image starts
		// with: black with alpha 0.
		for (int y = 0; y < 15; y++)
		{
			for (int x = 0; x < 20; x++)
			{
				int i = y * 20 + x;
				image.setRGB(x, y, 0xFF000000 | (i * 131 % 256) << 16 | (i * 71 % 256) << 8 | i % 256);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		new PngEncoder(5).encode(image, png);
		BufferedImage back = read(png);
		for (int y = 0; y < 20; y++)
		{
			for (int x = 0; x < 20; x++)
			{
				// The top byte of getRGB is alpha: 255 in drawn rows, 0 in the rows left empty.
				assertEquals(x + "," + y, y < 15 ? 255 : 0, back.getRGB(x, y) >>> 24);
			}
		}
	}
}

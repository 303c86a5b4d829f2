package com.bridalix.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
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
		byte[] a = { 0, (byte) 255, (byte) 128 };
		IndexColorModel model = new IndexColorModel(8, 3, r, g, b, a);
		byte[] pixels = new byte[5 * 4];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = (byte) (i % 3);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		PngEncoder.encode(model, pixels, 5, 4, png, 4);
		BufferedImage back = read(png);
		assertEquals(5, back.getWidth());
		assertEquals(4, back.getHeight());
		for (int i = 0; i < pixels.length; i++)
		{
			assertEquals("pixel " + i, model.getRGB(pixels[i]), back.getRGB(i % 5, i / 5));
		}
	}
}

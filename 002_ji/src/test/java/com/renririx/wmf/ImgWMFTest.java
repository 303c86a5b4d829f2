package com.renririx.wmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Drawing a metafile into an image.
 */
public class ImgWMFTest
{
	private static void u16(ByteArrayOutputStream out, int v)
	{
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	private static void u32(ByteArrayOutputStream out, int v)
	{
		u16(out, v & 0xFFFF);
		u16(out, (v >>> 16) & 0xFFFF);
	}

	@Test
	public void bitBlockTransferWithBitmapIsDrawnAtItsDestination() throws Exception
	{
		// A 2x2 24-bit red device-independent bitmap: 40-byte header, rows padded to 8 bytes.
		ByteArrayOutputStream dib = new ByteArrayOutputStream();
		u32(dib, 40);
		u32(dib, 2);
		u32(dib, 2);
		u16(dib, 1);
		u16(dib, 24);
		for (int i = 0; i < 6; i++)
		{
			u32(dib, 0);
		}
		for (int row = 0; row < 2; row++)
		{
			dib.write(new byte[] { 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0 });
		}

		ByteArrayOutputStream wmf = new ByteArrayOutputStream();
		// header: type, header size (9 words), version, size, objects, largest record, unused
		u16(wmf, 1);
		u16(wmf, 9);
		u16(wmf, 0x0300);
		u32(wmf, 0);
		u16(wmf, 0);
		u32(wmf, 0);
		u16(wmf, 0);
		// window extent 10 x 10
		u32(wmf, 5);
		u16(wmf, 0x020C);
		u16(wmf, 10);
		u16(wmf, 10);
		// bit-block transfer of the bitmap onto (2,2) with size 6 x 6
		byte[] bits = dib.toByteArray();
		u32(wmf, (6 + 16 + bits.length) / 2);
		u16(wmf, 0x0940);
		u32(wmf, 0x00CC0020);
		u16(wmf, 0);
		u16(wmf, 0);
		u16(wmf, 6);
		u16(wmf, 6);
		u16(wmf, 2);
		u16(wmf, 2);
		wmf.write(bits);
		// end of file
		u32(wmf, 3);
		u16(wmf, 0);

		BufferedImage image = new ImgWMF(wmf.toByteArray()).getImage(null, 0);
		assertNotNull(image);
		assertEquals(0xFFFF0000, image.getRGB(5, 5));
		assertEquals(0, image.getRGB(0, 0) >>> 24);
		assertEquals(0, image.getRGB(9, 9) >>> 24);
	}
}

package ji.decode;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.image.jiImageHeader;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileRead;

/**
 * Reading the header of a JPEG file.
 */
public class jiDecodeJPGTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void jfifDensityInDotsPerCentimetreIsGivenInDotsPerInch() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] jpeg = out.toByteArray();
		// SOI, then APP0: marker, length, "JFIF\0", version, units, x and y density
		assertEquals(0xE0, jpeg[3] & 0xFF);
		assertEquals('J', jpeg[6]);
		// These offsets hold only because the checks above found APP0 right after SOI. The units
		// byte is at 13, and each density is two big-endian bytes, at 14-15 and 16-17, here 118
		// (118 * 2.54 = 299.72).
		jpeg[13] = 2; // dots per centimetre
		jpeg[14] = 0;
		jpeg[15] = 118;
		jpeg[16] = 0;
		jpeg[17] = 118;
		File f = folder.newFile("dpcm.jpg");
		Files.write(f.toPath(), jpeg);
		jiFileRead read = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		try
		{
			jiImageHeader header = jiDecodeJPG.parseJpegHeader(read, new jiImageHeader(), "jiDecodeJPGTest", false);
			assertEquals(16, header.getWidth());
			// 118 dots per centimetre are 299.72 dots per inch
			assertEquals(299.72, header.getXResolution(), 0.01);
			assertEquals(299.72, header.getYResolution(), 0.01);
		}
		finally
		{
			// The handle is closed even when an assertion fails.
			read.close();
		}
	}
}

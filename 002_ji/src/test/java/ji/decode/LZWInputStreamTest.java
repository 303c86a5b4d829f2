package ji.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/**
 * Decoding the LZW strips of TIFF files, as written by the JDK's TIFF writer.
 */
public class LZWInputStreamTest
{
	@Test
	public void decodesTiffStripsThroughCodeWidthChangesAndClearCodes() throws Exception
	{
		// noise with runs: the table fills up and is cleared several times within a strip
		BufferedImage image = new BufferedImage(512, 64, BufferedImage.TYPE_BYTE_GRAY);
		byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// A fixed seed gives the same image, and so the same strips, on every run.
		Random random = new Random(3);
		for (int i = 0; i < pixels.length; i++)
		{
			// One pixel in four is noise. The rest run in blocks of 97 equal values, and i / 97
			// (at most 337) wraps past 255 in the byte cast.
			pixels[i] = (byte) (random.nextInt(4) == 0 ? random.nextInt(256) : i / 97);
		}
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff))
		{
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("LZW");
			writer.write(null, new IIOImage(image, null, null), param);
		}
		byte[] file = tiff.toByteArray();
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file)))
		{
			reader.setInput(in);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			int rowsPerStrip = dir.getTIFFField(278).getAsInt(0);
			// Tag 273 holds one offset per strip, so its count is the number of strips. For
			// example, 8 rows per strip gives 8 strips, and 13 gives (64 + 12) / 13 = 5.
			int strips = dir.getTIFFField(273).getCount();
			assertEquals((64 + rowsPerStrip - 1) / rowsPerStrip, strips);
			for (int s = 0; s < strips; s++)
			{
				int offset = (int) dir.getTIFFField(273).getAsLong(s);
				int length = (int) dir.getTIFFField(279).getAsLong(s);
				byte[] strip = Arrays.copyOfRange(file, offset, offset + length);
				// The image has one byte per pixel, so a strip of rowsPerStrip rows is
				// rowsPerStrip * 512 bytes long.
				int start = s * rowsPerStrip * 512;
				// The last strip may hold fewer rows, so its expected bytes stop at the end of the
				// image.
				byte[] expected = Arrays.copyOfRange(pixels, start, Math.min(pixels.length, start + rowsPerStrip * 512));
				// the decoder is given the strip's size, as the TIFF decoder does: the JDK writer
				// may end a strip with its end code in the narrower width
				try (LZWInputStream lzw = new LZWInputStream(strip, strip.length, expected.length))
				{
					assertArrayEquals("strip " + s, expected, lzw.readAllBytes());
				}
			}
		}
	}
}

package ji.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.render.SimpleFilterContext;

import ji.document.jiCacheFileCallbackImpl;
import ji.document.jiDocumentConfig;
import ji.image.jiDIB;
import ji.image.jiImageHeader;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileRead;
import ji.io.jiMemoryPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.util.jiConfig;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;

/**
 * Decoding a JPEG page through the JPEG filter with the document set to render JPEG via disk.
 */
public class JGTwelveMonkeysDecoderTest
{
	private static final String ID = "JGTwelveMonkeysDecoderTest";

	private static SimpleFilterContext context;

	@BeforeClass
	public static void environment() throws Exception
	{
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(ID, false, false, true, false,
				jiTemporaryFileCreatorImpl.getNullConfig(), null, null);
		jiCacheFile.initCacheFile(ID, Files.createTempDirectory("cache").toString(), null,
				new jiCacheFileCallbackImpl(ID), environment);
		jiConfig config = jiDocumentConfig.createNew(ID, true);
		// This is set on the config before the config goes into the context.
		config.setBoolean(jiDocumentConfig.RENDER_JPEG_VIA_DISK, true);
		context = new SimpleFilterContext(false, null, config, null, null, null, null, ID, "doc", null, null, null,
				null, false, null, null, null, jiMemoryPrefs.FACTORY.createPrefs());
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private jiFileRead file;

	@After
	public void close() throws Exception
	{
		if (file != null)
		{
			file.close();
		}
	}

	private static int pixel(jiDIB dib, int x, int y) throws Exception
	{
		int[] row = new int[dib.getWidth()];
		dib.blockSeekIntLine(y);
		dib.blockReadLine(row, dib.getWidth());
		// Only the low 24 bits are compared.
		return row[x] & 0xFFFFFF;
	}

	private static void assertNear(int expected, int actual)
	{
		// Each of the three low bytes must be within 8. JPEG is lossy, so colours come back near
		// their values, not exact.
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int e = (expected >> shift) & 0xFF;
			int a = (actual >> shift) & 0xFF;
			assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), Math.abs(e - a) <= 8);
		}
	}

	@Test
	public void jpegRenderedViaDiskIsDecoded() throws Exception
	{
		BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(200, 40, 40));
		g.fillRect(0, 0, 16, 16);
		g.setColor(new Color(40, 40, 200));
		g.fillRect(16, 0, 16, 16);
		g.dispose();
		// With no extension, the filter is chosen from the content and the MIME type given.
		File f = folder.newFile("photo");
		ImageIO.write(image, "jpeg", f);
		file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));

		jiImageHeader header = jiFilterFactory.detectFilter(null, file, "photo", null, null, context, "image/jpeg",
				"image/jpeg", ID, false, 0, 0, 1, true, 0, null, false, false, false, null, false, false, false, null,
				null, null, null, null);
		// Rendering via disk must still go through jiFilterJPGFast.
		assertTrue(header.fileFilter instanceof jiFilterJPGFast);
		jiDIB dib = new jiDIB(ID, "page");
		dib.openForWrite(header.width, header.height, header.pixelDepth);
		header.fileFilter.fillDib(dib,
				new jiFilterHeader(file, header, context, null, false, 0, 0, ID, 0, null, false, false, false));

		assertEquals(32, dib.getWidth());
		// 200, 40, 40 is 0xC82828. The samples at x = 2 and x = 29 lie away from the edge at 16,
		// where compression mixes the two colours.
		assertNear(0xC82828, pixel(dib, 2, 8));
		assertNear(0x2828C8, pixel(dib, 29, 8));
	}
}

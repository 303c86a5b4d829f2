package ji.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.platform.PlatformInstallerFactory;
import com.ibm.dv.render.SimpleFilterContext;
import com.ibm.dv.server.cache.ResourceHandlerFactory;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.jiCacheFileCallbackImpl;
import ji.document.jiDocumentConfig;
import ji.filter.png.jiFilterPng;
import ji.image.jiDIB;
import ji.image.jiImageHeader;
import ji.io.EntitlementImpl;
import ji.io.RandomAccessFileReadImpl;
import ji.io.jiFileFormatException;
import ji.io.jiFileRead;
import ji.io.jiFilterUnlicensedException;
import ji.io.jiMemoryPrefs;
import ji.logging.jiLogger;
import ji.server.platform.InsoExportPlatformFactory;
import ji.server.platform.InsoExportPlatformInstaller;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;
import valritor.logging.TraceLoggerImpl;

/**
 * Finding the filter of a raster image and rendering a page into a DIB, as the server opens
 * documents: TIFF, JPEG, PNG, GIF and BMP through their filters, RTF, text, and the conversion
 * engine's formats.
 */
public class jiFilterFactoryTest
{
	private static final String ID = "jiFilterFactoryTest";

	/**
	 * The document's context, as the tile module sets it up: a new document config and memory
	 * prefs, no licence loaded.
	 */
	private static SimpleFilterContext context;

	@BeforeClass
	public static void environment() throws Exception
	{
		EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(ID);
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(ID, false, false, true, false, null, null,
				null);
		environment.setLicense(licence);
		CommonUtil.setServer(true);
		jiCacheFile.initCacheFile(ID, Files.createTempDirectory("cache").toString(), null,
				new jiCacheFileCallbackImpl(ID), environment);
		context = new SimpleFilterContext(false, null, jiDocumentConfig.createNew(ID, false), null, null, null, null, ID,
				"doc", null, null, licence, null, false, null, null, null, jiMemoryPrefs.FACTORY.createPrefs());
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

	/** An image of two colours: the left half in left, the right half in right. */
	private static BufferedImage halves(int width, int height, Color left, Color right)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(right);
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return image;
	}

	private jiFileRead write(String name, String format, BufferedImage... pages) throws Exception
	{
		File f = folder.newFile(name);
		// the JDK's own writer where there is one
		java.util.Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		ImageWriter writer = writers.next();
		// The loop stops on the first com.sun. writer, or on the last writer if there is none.
		while (writers.hasNext() && !writer.getClass().getName().startsWith("com.sun."))
		{
			writer = writers.next();
		}
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages)
			{
				writer.writeToSequence(new IIOImage(page, null, null), null);
			}
			writer.endWriteSequence();
		}
		catch (UnsupportedOperationException e)
		{
			// prepareWriteSequence throws this when the writer can't write sequences.
			// ImageIO.write then writes the first page alone, into the same file.
			ImageIO.write(pages[0], format, f);
		}
		writer.dispose();
		file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		return file;
	}

	/**
	 * Opens the document for the given page. With a null MIME type, detection rests on the content
	 * and the name.
	 */
	private static jiImageHeader detect(jiFileRead ras, String name, String mimeType, int page) throws Exception
	{
		return jiFilterFactory.detectFilter(null, ras, name, null, null, context, mimeType, mimeType, ID, false, 0, 0,
				page, true, 0, null, false, false, false, null, false, false, false, null, null, null, null, null);
	}

	/**
	 * Draws the header's page into a new DIB of the header's size and depth.
	 */
	private static jiDIB render(jiFileRead ras, jiImageHeader header) throws Exception
	{
		jiDIB dib = new jiDIB(ID, "page");
		dib.openForWrite(header.width, header.height, header.pixelDepth);
		header.fileFilter.fillDib(dib,
				new jiFilterHeader(ras, header, context, null, false, 0, 0, ID, 0, null, false, false, false));
		return dib;
	}

	/**
	 * Returns the low 24 bits of one pixel's int.
	 */
	private static int pixel(jiDIB dib, int x, int y) throws Exception
	{
		int[] row = new int[dib.getWidth()];
		dib.blockSeekIntLine(y);
		dib.blockReadLine(row, dib.getWidth());
		return row[x] & 0xFFFFFF;
	}

	/**
	 * The JPEG tolerance: each of the three low bytes must be within 8.
	 */
	private static void assertNear(int expected, int actual)
	{
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int e = (expected >> shift) & 0xFF;
			int a = (actual >> shift) & 0xFF;
			assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), Math.abs(e - a) <= 8);
		}
	}

	@Test
	public void tiffSecondPageIsFoundAndRendered() throws Exception
	{
		jiFileRead ras = write("scan.bin", "tiff", halves(10, 8, Color.white, Color.black),
				halves(6, 4, Color.red, Color.blue));
		// Page 2 is asked for, so its size, 6 by 4, must be reported, not the first page's 10 by
		// 8.
		jiImageHeader header = detect(ras, "scan.bin", null, 2);
		assertTrue(header.fileFilter instanceof jiFilterTIFF);
		assertEquals(2, header.getNumPages());
		assertEquals(6, header.getWidth());
		assertEquals(4, header.getHeight());
		jiDIB dib = render(ras, header);
		assertEquals(6, dib.getWidth());
		assertEquals(4, dib.getHeight());
		// halves(6, 4) makes columns 0 to 2 red and 3 to 5 blue, and the exact values are
		// expected.
		assertEquals(0xFF0000, pixel(dib, 0, 3));
		assertEquals(0x0000FF, pixel(dib, 5, 3));
	}

	@Test
	public void cachedTiffIsReadBackDecoded() throws Exception
	{
		// This handle is closed at once, because the document is read back through the cache only.
		write("scan.tif", "tiff", halves(10, 8, Color.white, Color.black), halves(6, 4, Color.red, Color.blue)).close();
		// A logger that drops everything, for the cache calls.
		jiLogger logger = new jiLogger()
		{
			@Override
			public void log(String s)
			{
			}

			@Override
			public void log(String s, Throwable t)
			{
			}
		};
		// the document cache keeps the document obfuscated on disk
		ResourceHandler cache = ResourceHandlerFactory.get().getFileResourceHandler(ID, folder.newFolder(), logger, null);
		OutputStreamProvider out = cache.getOutputStreamProvider(ResourceKey.DOCUMENT, logger);
		try (OutputStream os = out.get())
		{
			Files.copy(new File(folder.getRoot(), "scan.tif").toPath(), os);
		}
		out.setMimeType("image/tiff");
		out.finished(false);
		// The document is read through the cache's own source, under a name with no extension.
		file = cache.getDocumentSource(ResourceKey.DOCUMENT).getJIFile(false, true, 4096, ID, false, false, false);
		jiImageHeader header = detect(file, "scan", "image/tiff", 2);
		assertTrue(header.fileFilter instanceof jiFilterTIFF);
		assertEquals(2, header.getNumPages());
		jiDIB dib = render(file, header);
		assertEquals(0xFF0000, pixel(dib, 0, 3));
		assertEquals(0x0000FF, pixel(dib, 5, 3));
	}

	@Test
	public void tiffRenderedInBandsFillsEveryRow() throws Exception
	{
		// the viewer's TIFF filter sizes bands to the memory reported: here two rows of 8 pixels
		jiFileRead ras = write("bands.tif", "tiff", halves(8, 6, Color.green, Color.black));
		jiFilterTIFF filter = new jiFilterTIFF(ID, caller -> 256);
		jiImageHeader header = filter.loadImageHeader(new jiFilterHeader(null, ras, "bands.tif", null, null, 1,
				false, null, null, context, false, 0, 0, ID, 0, null, false, false, true, null, false), true);
		jiDIB dib = render(ras, header);
		// Every row of the image is alike, so this catches rows left unfilled at a band edge, not
		// rows out of order. Six rows in bands of two make three bands.
		for (int y = 0; y < 6; y++)
		{
			assertEquals("row " + y, 0x00FF00, pixel(dib, 0, y));
			assertEquals("row " + y, 0x000000, pixel(dib, 7, y));
		}
	}

	@Test
	public void jpegIsFoundAndDecoded() throws Exception
	{
		// 0xC82828 is 200, 40, 40. x = 2 and x = 29 are clear of the edge at 16, where compression
		// blends the two halves.
		jiFileRead ras = write("photo", "jpeg", halves(32, 16, new Color(200, 40, 40), new Color(40, 40, 200)));
		jiImageHeader header = detect(ras, "photo", "image/jpeg", 1);
		assertTrue(header.fileFilter instanceof jiFilterJPGFast);
		assertEquals(32, header.getWidth());
		assertEquals(16, header.getHeight());
		jiDIB dib = render(ras, header);
		assertNear(0xC82828, pixel(dib, 2, 8));
		assertNear(0x2828C8, pixel(dib, 29, 8));
	}

	@Test
	public void pdfIsRefusedWithoutItsLicence() throws Exception
	{
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage());
			// A plain one-page PDF, so only the licence can refuse it.
			doc.save(pdf);
		}
		File f = folder.newFile("report.pdf");
		Files.write(f.toPath(), pdf.toByteArray());
		file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		try
		{
			detect(file, "report.pdf", "application/pdf", 1);
			fail("a PDF was opened without a licence");
		}
		catch (jiFilterUnlicensedException e)
		{
			// the filter's own refusal
		}
	}

	@Test
	public void pngIsFoundAndRendered() throws Exception
	{
		// With no extension and no MIME type, the PNG must be found by its content.
		jiFileRead ras = write("logo", "png", halves(4, 3, Color.yellow, Color.black));
		jiImageHeader header = detect(ras, "logo", null, 1);
		assertTrue(header.fileFilter instanceof jiFilterPng);
		jiDIB dib = render(ras, header);
		// halves(4, 3) makes columns 0 and 1 yellow and columns 2 and 3 black.
		assertEquals(0xFFFF00, pixel(dib, 0, 2));
		assertEquals(0x000000, pixel(dib, 3, 2));
	}

	@Test
	public void resolutionIsTakenFromTheFile() throws Exception
	{
		// 300 by 150 dots per inch, given in dots per metre
		BufferedImage image = halves(4, 3, Color.yellow, Color.black);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
		// pHYs is in pixels per metre: 11811 * 0.0254 = 299.9994 and 5906 * 0.0254 = 150.01. The
		// exact 300 and 150 asserted below mean the header gives whole dots per inch.
		IIOMetadataNode phys = new IIOMetadataNode("pHYs");
		phys.setAttribute("pixelsPerUnitXAxis", "11811");
		phys.setAttribute("pixelsPerUnitYAxis", "5906");
		phys.setAttribute("unitSpecifier", "meter");
		root.appendChild(phys);
		metadata.mergeTree("javax_imageio_png_1.0", root);
		File f = folder.newFile("logo.png");
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f))
		{
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, metadata));
		}
		writer.dispose();
		file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		jiImageHeader header = detect(file, "logo.png", null, 1);
		assertEquals(300, header.getXResolution(), 0);
		assertEquals(150, header.getYResolution(), 0);
	}

	/**
	 * Writes the bytes to a file in the folder and opens it, keeping the handle in file.
	 */
	private jiFileRead bytes(String name, byte[] content) throws Exception
	{
		File f = folder.newFile(name);
		Files.write(f.toPath(), content);
		file = new RandomAccessFileReadImpl(new RandomAccessFile(f, "r"));
		return file;
	}

	/** The number of dark pixels of a DIB. */
	private static int dark(jiDIB dib) throws Exception
	{
		return dark(dib, 0, dib.getHeight());
	}

	/** The number of dark pixels in rows from to to (exclusive) of a DIB. */
	private static int dark(jiDIB dib, int from, int to) throws Exception
	{
		int count = 0;
		int[] row = new int[dib.getWidth()];
		for (int y = from; y < to; y++)
		{
			dib.blockSeekIntLine(y);
			dib.blockReadLine(row, dib.getWidth());
			for (int x = 0; x < row.length; x++)
			{
				if ((row[x] & 0xFF) < 0x80)
				{
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void gifFramesArePages() throws Exception
	{
		jiFileRead ras = write("anim", "gif", halves(8, 6, Color.red, Color.blue), halves(8, 6, Color.green, Color.black));
		// Each of the two frames is a page, and page 2 is the green and black one.
		jiImageHeader header = detect(ras, "anim", null, 2);
		assertTrue(header.fileFilter instanceof jiFilterGIF);
		assertEquals(2, header.getNumPages());
		assertEquals(8, header.getWidth());
		assertEquals(6, header.getHeight());
		jiDIB dib = render(ras, header);
		assertEquals(0x00FF00, pixel(dib, 0, 5));
		assertEquals(0x000000, pixel(dib, 7, 5));
		// write replaces file, so the first handle is closed here, since @After closes only the
		// last one.
		file.close();
		ras = write("still.gif", "gif", halves(5, 3, Color.white, Color.red));
		header = detect(ras, "still.gif", "image/gif", 1);
		assertEquals(1, header.getNumPages());
		assertEquals(5, header.getWidth());
		dib = render(ras, header);
		// halves(5, 3) makes 5 / 2 = 2 columns white and the other 3 red.
		assertEquals(0xFFFFFF, pixel(dib, 0, 2));
		assertEquals(0xFF0000, pixel(dib, 4, 2));
	}

	@Test
	public void bmpIsFoundAndRendered() throws Exception
	{
		jiFileRead ras = write("scan", "bmp", halves(6, 4, Color.blue, Color.yellow));
		jiImageHeader header = detect(ras, "scan", null, 1);
		assertTrue(header.fileFilter instanceof jiFilterBMP);
		assertEquals(6, header.getWidth());
		assertEquals(4, header.getHeight());
		jiDIB dib = render(ras, header);
		assertEquals(0x0000FF, pixel(dib, 0, 3));
		assertEquals(0xFFFF00, pixel(dib, 5, 3));
	}

	@Test
	public void engineFormatGetsTheEngineError() throws Exception
	{
		// a PCX image: without the PDF Rendition Engine licence it is refused; the filter the
		// factory builds for it hands it to the engine, which is absent
		File pcx = folder.newFile("scan.pcx");
		Files.write(pcx.toPath(), new byte[] {10, 5, 1, 8, 0, 0, 0, 0, 7, 0, 7, 0});
		file = new RandomAccessFileReadImpl(new RandomAccessFile(pcx, "r"));
		try
		{
			detect(file, "scan.pcx", "image/pcx", 1);
			fail("a PCX was opened without a licence");
		}
		catch (jiFilterUnlicensedException e)
		{
			// the factory's refusal
		}
		// A zero-byte file is put where the installer looks for the exporter, so the engine's
		// executable exists but is empty.
		File root = folder.newFolder("engine");
		InsoExportPlatformInstaller installer = new InsoExportPlatformInstaller();
		File exporter = installer.getExecutablePath(root.getPath(), InsoExportPlatformFactory.getInsoExportPlatform(new TraceLoggerImpl(ID, "engine")));
		exporter.getParentFile().mkdirs();
		exporter.createNewFile();
		PlatformInstallerFactory.setRootPath(root.getPath());
		PlatformInstallerFactory.setInstaller(installer);
		jiFilter inso = null;
		// The filter is taken from the factory's list, because detection refused the PCX.
		for (jiFilter filter : jiFilterFactory.createFilters(context, ID))
		{
			if (filter instanceof InsoFilter)
			{
				inso = filter;
			}
		}
		// The handle is closed before the file is opened again through a document source.
		file.close();
		file = new FileLocalDocumentSource(pcx, "image/pcx", false).getJIFile(false, true, 4096, ID, false, false, false);
		// isFileType must claim the PCX (1) before loadImageHeader is tried.
		assertEquals(1, inso.isFileType(file, "image/pcx", "pcx", context, true, "scan.pcx", null, null, true));
		try
		{
			inso.loadImageHeader(new jiFilterHeader(null, file, "scan.pcx", null, null, 1, false, "pcx", "image/pcx",
					context, false, 0, 0, ID, 0, null, false, false, true, null, false), true);
			fail("a PCX was shown without the engine");
		}
		catch (jiFileFormatException e)
		{
			// String.valueOf keeps a null message from throwing before the check.
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("(-1)"));
		}
	}

	@Test
	public void textFormFeedStartsAPage() throws Exception
	{
		// Both font settings are switched on for ID before the text is opened.
		jiConfig.init(jiDocumentConfig.TEXT_FILTER_USE_FONTS, true, ID);
		jiConfig.init(jiDocumentConfig.USE_FONTS, true, ID);
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 30; i++)
		{
			text.append("line ").append(i).append('\n');
		}
		// The form feed ends page 1 after 30 short lines, and page 2 holds 12 long ones.
		text.append('\f');
		for (int i = 1; i <= 12; i++)
		{
			text.append("WWWWWWWWWWWWWWWWWWWW ").append(i).append('\n');
		}
		jiFileRead ras = bytes("pages.txt", text.toString().getBytes("US-ASCII"));
		jiImageHeader first = detect(ras, "pages.txt", "text/plain", 1);
		// Page 2's header comes from a second load, with page 2, through the filter detection
		// picked.
		jiImageHeader second = first.fileFilter.loadImageHeader(new jiFilterHeader(null, ras, "pages.txt", null, null, 2,
				false, "txt", "text/plain", context, false, 0, 0, ID, 0, null, false, false, true, null, false), false);
		assertEquals(2, first.getNumPages());
		assertEquals(2, second.getNumPages());
		// 30 short lines against 12 long ones
		assertTrue(first.getHeight() + " > " + second.getHeight(), first.getHeight() > 2 * second.getHeight());
		assertTrue(second.getWidth() + " > " + first.getWidth(), second.getWidth() > first.getWidth());
		jiDIB dib = render(ras, second);
		assertEquals(second.getHeight(), dib.getHeight());
		assertTrue(dark(dib) > 0);
	}

	@Test
	public void unreadableFilesAndMissingPagesGetAFormatError() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(halves(40, 30, Color.red, Color.blue), "png", png);
		// 40 bytes keep the 8-byte signature and the 25-byte IHDR chunk (33 bytes) and cut
		// everything after them.
		byte[] truncated = java.util.Arrays.copyOf(png.toByteArray(), 40);
		byte[] random = new byte[2000];
		// A fixed seed keeps the noise the same on every run.
		new java.util.Random(13).nextBytes(random);
		String[] names = {"cut.png", "noise.bin", "logo.png"};
		byte[][] contents = {truncated, random, png.toByteArray()};
		// The last case is a whole PNG, asked for a page 2 it doesn't have.
		int[] pages = {1, 1, 2};
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				detect(bytes(names[i], contents[i]), names[i], null, pages[i]);
				fail(names[i] + " page " + pages[i] + " was opened");
			}
			catch (jiFileFormatException e)
			{
				// the factory's own format error
			}
			// bytes() replaces file each time, so each handle is closed here, and file = null
			// leaves @After nothing to close.
			file.close();
		}
		file = null;
	}

	@Test
	public void rtfPagesHaveTheirTextDrawn() throws Exception
	{
		// the RTF decoder is licensed for professional environments only, so the factory refuses
		// it the unlicensed entitlement: its filter is taken as the factory builds it
		String[] texts = {"{\\rtf1\\ansi\\fs48 Hello world\\par Second paragraph\\par}",
				"{\\rtf1\\ansi\\fs48 " + "Line of text\\par ".repeat(40) + "}"};
		int[] pageCounts = {1, 2};
		for (int i = 0; i < texts.length; i++)
		{
			String name = "note" + i + ".rtf";
			jiFileRead ras = bytes(name, texts[i].getBytes("US-ASCII"));
			jiFilter rtf = null;
			for (jiFilter filter : jiFilterFactory.createFilters(context, ID))
			{
				if ("RTF".equals(filter.getFilterName()))
				{
					rtf = filter;
				}
			}
			assertEquals(1, rtf.isFileType(ras, "application/rtf", "rtf", context, true, name, null, null, true));
			// The last page of each document is loaded: page 1 of 1, then page 2 of 2.
			int page = pageCounts[i];
			jiImageHeader header = rtf.loadImageHeader(new jiFilterHeader(null, ras, name,
					new FileLocalDocumentSource(new File(folder.getRoot(), name), "application/rtf", false), null, page,
					false, "rtf", "application/rtf", context, false, 0, 0, ID, 0, null, false, false, true, null, false),
					false);
			// render draws through header.fileFilter, so it is set to the filter used here.
			header.fileFilter = rtf;
			assertEquals(page, header.getNumPages());
			jiDIB dib = render(ras, header);
			int eighth = dib.getHeight() / 8;
			// the lines from the top margin down: two only on the short page, down the long one
			assertTrue(dark(dib, 0, eighth) > 0);
			// Below the top quarter, the short page must be blank and the second page of the long
			// document must not.
			assertEquals(i == 0, dark(dib, 2 * eighth, dib.getHeight()) == 0);
			// The filter is closed for this header before its file is.
			rtf.close(header, context);
			file.close();
		}
		file = null;
	}

	@Test
	public void pdfPagesAreRenderedByTheJavaDecoder() throws Exception
	{
		// two pages of different sizes, each with a red box at its top left and a line of text
		// near its foot
		float[][] sizes = {{200, 120}, {150, 300}};
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument())
		{
			for (float[] size : sizes)
			{
				// Sizes are in points: page 1 is 200 by 120, page 2 is 150 by 300.
				PDPage page = new PDPage(new PDRectangle(size[0], size[1]));
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page))
				{
					content.setNonStrokingColor(Color.red);
					// PDF y runs up from the foot. A box at height - 60 with a height of 50 lies
					// 10 to 60 points below the top and 10 to 60 across, so its middle is at 35,
					// 35 from the top left.
					content.addRect(10, size[1] - 60, 50, 50);
					content.fill();
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 12);
					// The baseline is 20 points above the foot, so rows from 40 points above the
					// foot take in the 12-point text.
					content.newLineAtOffset(10, 20);
					content.showText("Page text");
					content.endText();
				}
			}
			doc.save(pdf);
		}
		jiFileRead ras = bytes("report.pdf", pdf.toByteArray());
		// the PDF filter is licensed, so the factory refuses it the unlicensed entitlement: its
		// filter is taken as the factory builds it
		jiFilter decoder = null;
		for (jiFilter filter : jiFilterFactory.createFilters(context, ID))
		{
			if (jiJavaPDFDecoderDefinition.JAVA_PDF.equals(filter.getFilterName()))
			{
				decoder = filter;
			}
		}
		assertEquals(1, decoder.isFileType(ras, "application/pdf", "pdf", context, true, "report.pdf", null, null, true));
		for (int page = 1; page <= sizes.length; page++)
		{
			jiImageHeader header = decoder.loadImageHeader(new jiFilterHeader(null, ras, "report.pdf",
					new FileLocalDocumentSource(new File(folder.getRoot(), "report.pdf"), "application/pdf", false), null,
					page, false, "pdf", "application/pdf", context, false, 0, 0, ID, 0, null, false, false, true, null,
					false), false);
			header.fileFilter = decoder;
			assertEquals(2, header.getNumPages());
			// pixels per point
			double scale = header.getXResolution() / 72;
			float[] size = sizes[page - 1];
			// There are 72 points per inch, so at 144 dpi, for example, page 1 is 400 by 240
			// pixels.
			assertEquals(Math.round(size[0] * scale), header.getWidth());
			assertEquals(Math.round(size[1] * scale), header.getHeight());
			jiDIB dib = render(ras, header);
			// the box's middle is red, right of it white; the text below is drawn
			assertEquals(0xFF0000, pixel(dib, (int) (35 * scale), (int) (35 * scale)));
			// 80 points across is 20 to the right of the box's edge at 60.
			assertEquals(0xFFFFFF, pixel(dib, (int) (80 * scale), (int) (35 * scale)));
			assertTrue(dark(dib, (int) ((size[1] - 40) * scale), dib.getHeight()) > 0);
		}
	}
}

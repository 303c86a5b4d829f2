package ji.streamer.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.server.cache.ResourceHandlerFactory;

import ji.document.datasource.jiDefaultDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.io.EntitlementImpl;
import ji.server.conversion.ConversionDocument;
import ji.server.util.ServerPathUtil;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.ResourceMetadataKey;
import ji.streamer.servlet.documents.DocInfoInternal;
import ji.streamer.servlet.documents.RenderInformationImpl;
import ji.util.jiCaseInsensitivePropertyMap;

/**
 * Conversion of a document as the conversion worker thread runs it: the cached document opened
 * through a pool item of the worker servlet's defaults, then saved as TIFF or transformed to PDF.
 */
public class jiToolkitWrapperTest
{
	private static final String ID = "jiToolkitWrapperTest";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File work;

	@BeforeClass
	public static void workingPath() throws Exception
	{
		work = folder.newFolder("work");
		// One working path serves every test in the class.
		ServerPathUtil.validateWorkingPath(work, ID);
	}

	/** An image of two colours: the left half in left, the right half in right. */
	private static BufferedImage halves(int width, int height, Color left, Color right)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(left);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(right);
		// The right half takes the remainder, so odd widths are covered. For a width of 81 the
		// halves are 40 and 41.
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		return image;
	}

	private static byte[] tiff(BufferedImage... pages) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// next() throws NoSuchElementException when no TIFF writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes))
		{
			writer.setOutput(out);
			// Writing as a sequence makes each image a separate page of one multi-page TIFF.
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages)
			{
				writer.writeToSequence(new IIOImage(page, null, null), null);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
		return bytes.toByteArray();
	}

	/** The document in the cache, when given, and a pool item's document for it. */
	private static ConversionDocument open(String name, byte[] document) throws Exception
	{
		// Each name gets its own handler, so the "pdf" and "tiff" conversions do not share a
		// cache.
		ResourceHandler handler = ResourceHandlerFactory.get().getResourceHandler(name, new jiCaseInsensitivePropertyMap(),
				null, work, Executors.newSingleThreadScheduledExecutor());
		// A null document leaves the cache empty, which is the missing-source case.
		if (document != null)
		{
			OutputStreamProvider out = handler.getOutputStreamProvider(ResourceKey.DOCUMENT, null);
			out.setMimeType("image/tiff");
			try (OutputStream os = out.get())
			{
				os.write(document);
			}
			out.finished(false);
		}
		DocInfoInternal docInfo = (DocInfoInternal) handler.getMetaData(ResourceMetadataKey.DOC_INFO, null);
		RenderInformationImpl info = new RenderInformationImpl(docInfo, handler);
		StandaloneToolkitDefaults defaults = new StandaloneToolkitDefaults(work.getPath(), new HashMap<String, String>(), ID,
				120000L, 100, true, null);
		jiSplittableDocumentPoolItem item = (jiSplittableDocumentPoolItem) defaults.createItem();
		item.initCriteria(new jiSplittableDocPoolItemCriteria(info, handler, false, false, "",
				new jiDefaultDocumentDataSource(null, new URI("http://localhost/" + name + ".tif"))));
		EntitlementImpl licence = new EntitlementImpl("lic-server.v1", "", false, "1", null).createInstanceLicense(ID);
		return (ConversionDocument) item.getDocument(licence, jiDocumentConfig.createNew(ID, false), 200, true, info, null, null);
	}

	private static void assertColour(Color expected, int rgb)
	{
		Color actual = new Color(rgb);
		// Allows up to 16 per channel for colour changes from compression and rendering.
		assertTrue(expected + " ~ " + actual, Math.abs(expected.getRed() - actual.getRed()) <= 16
				&& Math.abs(expected.getGreen() - actual.getGreen()) <= 16
				&& Math.abs(expected.getBlue() - actual.getBlue()) <= 16);
	}

	@Test
	public void colourTiffIsConvertedToTiffAndToPdfKeepingPagesSizesAndColours() throws Exception
	{
		// Pages differ in size and orientation, 80x60 and 40x100, so reusing the first page's size
		// for the second would fail.
		BufferedImage[] pages = { halves(80, 60, Color.red, Color.blue), halves(40, 100, Color.green, Color.yellow) };
		Color[][] colours = { { Color.red, Color.blue }, { Color.green, Color.yellow } };
		byte[] source = tiff(pages);

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		open("pdf", source).transformWholeDocTo(pdf);
		try (PDDocument out = PDDocument.load(pdf.toByteArray()))
		{
			assertEquals(2, out.getNumberOfPages());
			for (int i = 0; i < 2; i++)
			{
				float width = out.getPage(i).getMediaBox().getWidth();
				float height = out.getPage(i).getMediaBox().getHeight();
				// PDF sizes are not in pixels, so only the aspect ratio is compared: 80/60 is
				// about 1.33 and 40/100 is 0.4, within 0.02.
				assertEquals((float) pages[i].getWidth() / pages[i].getHeight(), width / height, 0.02);
				BufferedImage page = new PDFRenderer(out).renderImage(i);
				// Samples at x = 2 and width - 3 at mid height lie clear of the edges and the
				// boundary between halves.
				assertColour(colours[i][0], page.getRGB(2, page.getHeight() / 2));
				assertColour(colours[i][1], page.getRGB(page.getWidth() - 3, page.getHeight() / 2));
			}
		}

		ByteArrayOutputStream tif = new ByteArrayOutputStream();
		assertTrue(open("tiff", source).saveAllPages(tif));
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tif.toByteArray())))
		{
			reader.setInput(in);
			// Passing true scans the whole stream, so every page is counted.
			assertEquals(2, reader.getNumImages(true));
			for (int i = 0; i < 2; i++)
			{
				BufferedImage page = reader.read(i);
				// TIFF output must keep the exact pixel size of each page.
				assertEquals(pages[i].getWidth(), page.getWidth());
				assertEquals(pages[i].getHeight(), page.getHeight());
				assertColour(colours[i][0], page.getRGB(2, page.getHeight() / 2));
				assertColour(colours[i][1], page.getRGB(page.getWidth() - 3, page.getHeight() / 2));
			}
		}
		reader.dispose();
	}

	@Test
	public void aMissingSourceFileIsReported() throws Exception
	{
		try
		{
			open("missing", null);
			fail("opened");
		}
		catch (jiSplitPageGenerationException e)
		{
			// The message is compared exactly.
			assertEquals("Document repository has returned an invalid file", e.getMessage());
		}
	}
}

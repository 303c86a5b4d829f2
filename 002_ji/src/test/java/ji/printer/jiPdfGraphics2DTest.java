package ji.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dv.server.cache.ResourceHandlerFactory;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import ji.document.DocumentProgressListener;
import ji.document.jiCacheFileCallbackImpl;
import ji.io.PrintServiceEntitlement;
import ji.io.jiMemoryPrefs;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.logging.jiLogger;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.splitter.StandaloneToolkitDefaults;
import ji.toolkit.jiToolkitImpl;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;

/**
 * Printing to PDF as PdfPrintHelper does it: a page drawn through jiPdfGraphics2D onto a template
 * that is placed on an iText page, read back with PDFBox 2.
 */
public class jiPdfGraphics2DTest
{
	/**
	 * Descends into form XObjects, because a template placed on a page becomes a form with its own
	 * resources.
	 */
	private static boolean hasImage(PDResources resources) throws IOException
	{
		for (COSName name : resources.getXObjectNames())
		{
			PDXObject x = resources.getXObject(name);
			if (x instanceof PDImageXObject)
				return true;
			if (x instanceof PDFormXObject && ((PDFormXObject) x).getResources() != null
					&& hasImage(((PDFormXObject) x).getResources()))
				return true;
		}
		return false;
	}

	@Test
	public void imageAndTextDrawnOnAPageComeOutInThePdf() throws Exception
	{
		// The left half is red with a blue part of y * 8 (0 to 232), and the right half is pure
		// blue, so the picture is not one flat colour.
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				picture.setRGB(x, y, (x < 20 ? 0xff0000 : 0x0000ff) | (y * 8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(new Rectangle(612, 792));
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		PdfContentByte cb = writer.getDirectContent();
		// The page is drawn at 850 x 1100 and scaled by 0.72 when placed: 850 * 0.72 = 612 and
		// 1100 * 0.72 = 792, the size of the iText page.
		PdfTemplate template = cb.createTemplate(850, 1100);
		Graphics2D g = new jiPdfGraphics2D(template, 850, 1100, new DefaultFontMapper(), false, 0.85F);
		try
		{
			g.drawImage(picture, 100, 100, 400, 300, null);
			g.setColor(Color.BLACK);
			g.setFont(new Font("Serif", Font.PLAIN, 36));
			g.drawString("Printed page text", 100, 600);
		}
		finally
		{
			// Disposed even when drawing throws, and before the template is placed and the
			// document closed.
			g.dispose();
		}
		// Uniform scale of 0.72 with no shear or offset, so the template fills the 612 x 792 page
		// from its origin.
		cb.addTemplate(template, 0.72f, 0, 0, 0.72f, 0, 0);
		document.close();

		try (PDDocument pdf = PDDocument.load(out.toByteArray()))
		{
			assertEquals(1, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			// the letters come out one by one: compare without the gaps between them
			assertTrue(text, text.replaceAll("\\s", "").contains("Printedpagetext"));
			assertTrue("no image XObject", hasImage(pdf.getPage(0).getResources()));
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A two-page TIFF and the same pages as a PDF, kept in the document cache (which stores them
	 * obfuscated), are printed to PDF as the print worker does it: the pooled toolkit, opened
	 * under the print service's entitlement, prints every page through jiPrintPdfNonThread.
	 */
	@Test
	public void cachedDocumentIsPrintedPageByPage() throws Exception
	{
		String id = "printCached";
		// A logger that drops every message.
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
		// Two 850 x 1100 pages, each white with one red 200 x 50 box whose top is 100 * i rows
		// down: row 100 on page 1 and row 200 on page 2.
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(tiff))
		{
			ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (int i = 1; i <= 2; i++)
			{
				BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, 850, 1100);
				g.setColor(Color.red);
				g.fillRect(100, 100 * i, 200, 50);
				g.dispose();
				writer.writeToSequence(new IIOImage(page, null, null), null);
			}
			writer.endWriteSequence();
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument())
		{
			for (int i = 1; i <= 2; i++)
			{
				PDPage page = new PDPage(new PDRectangle(850, 1100));
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page))
				{
					content.setNonStrokingColor(Color.red);
					// PDF y runs up from the bottom, so the box starts at 1100 - 100 * i - 50: 950
					// on page 1 and 850 on page 2, the same place as in the TIFF.
					content.addRect(100, 1100 - 100 * i - 50, 200, 50);
					content.fill();
				}
			}
			doc.save(pdf);
		}
		String[] types = { "image/tiff", "application/pdf" };
		byte[][] documents = { tiff.toByteArray(), pdf.toByteArray() };
		// Each document goes into a fresh cache folder under the same id, and is then printed and
		// checked on its own.
		for (int d = 0; d < documents.length; d++)
		{
			ResourceHandler cache = ResourceHandlerFactory.get().getFileResourceHandler(id, folder.newFolder(), logger, null);
			OutputStreamProvider provider = cache.getOutputStreamProvider(ResourceKey.DOCUMENT, logger);
			try (OutputStream os = provider.get())
			{
				os.write(documents[d]);
			}
			provider.setMimeType(types[d]);
			provider.finished(false);
			assertPrintsItsPages(id, cache, types[d]);
		}
	}

	/**
	 * Opens the cached document in a toolkit under the print service entitlement, prints all its
	 * pages to PDF, and checks that each printed page holds only its own red box.
	 */
	private void assertPrintsItsPages(String id, ResourceHandler cache, String type) throws Exception
	{
		PrintServiceEntitlement licence = new PrintServiceEntitlement();
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(id, false, false, true, false,
				jiTemporaryFileCreatorImpl.getNullConfig(), jiMemoryPrefs.FACTORY.createPrefs(), null);
		environment.setLicense(licence);
		jiCacheFile.initCacheFile(id, folder.newFolder().getPath(), null, new jiCacheFileCallbackImpl(id), environment);
		jiToolkitImpl toolkit = new jiToolkitImpl(id, new StandaloneToolkitDefaults(id, new HashMap<>(), id, -1L, 120,
				true, jiTemporaryFileCreatorImpl.getNullConfig()), licence, true);
		toolkit.openLocal(cache.getDocumentSource(ResourceKey.DOCUMENT), null, "scan", false, null);
		// Both the TIFF and the PDF must open as two pages.
		int pages = toolkit.getNumPages(true);
		assertEquals(2, pages);
		// The only call answered is the "pages" parameter, with "all"; every other call returns
		// null.
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameter".equals(method.getName())
						&& "pages".equals(args[0]) ? "all" : null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocumentProgressListener progress = new DocumentProgressListener()
		{
			@Override
			public void setNumPages(int numberPages)
			{
			}

			@Override
			public void setProgress(int numPages)
			{
			}
		};
		// The print settings are read from that request, so every page is printed.
		jiPrintPdfNonThread print = new jiPrintPdfNonThread(out, new jiPrintSettings(request),
				new HeaderFooterWorker(toolkit.getDocumentConfig(), null, pages, 2.0f), progress, pages);
		toolkit.printUsingSuppliedPrinter(true, new boolean[0], false, print);
		toolkit.closeAlways();

		try (PDDocument printed = PDDocument.load(out.toByteArray()))
		{
			assertEquals(2, printed.getNumberOfPages());
			PDFRenderer renderer = new PDFRenderer(printed);
			for (int i = 1; i <= 2; i++)
			{
				// each page holds its own box: at 100 * i of 1100 rows down
				BufferedImage image = renderer.renderImage(i - 1);
				// Column 200 of the 850-wide page, inside both boxes (columns 100 to 300), scaled
				// to the rendered width.
				int x = image.getWidth() * 200 / 850;
				for (int box = 1; box <= 2; box++)
				{
					// Row 100 * box + 25 of 1100 is the middle of that box's 50 rows. The sample
					// is masked to RGB, and red must appear only where box equals the page number.
					int rgb = image.getRGB(x, image.getHeight() * (100 * box + 25) / 1100) & 0xFFFFFF;
					assertEquals(type + " page " + i + ", box " + box, box == i, rgb == 0xFF0000);
				}
			}
		}
	}
}

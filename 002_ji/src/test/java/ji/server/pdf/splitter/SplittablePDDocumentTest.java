package ji.server.pdf.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import ji.logging.jiLogger;
import ji.streamer.splitter.jiSplitPage;

import pdf.io.RandomAccess;
import pdf.io.RandomAccessBuffer;

/**
 * Splitting single pages out of a PDF, as the streamer serves them, read back with PDFBox 2.
 */
public class SplittablePDDocumentTest
{
	/**
	 * Width and height of pages 1 to 3; the third comes from the page tree's MediaBox.
	 */
	private static final int[][] SIZES = { { 612, 792 }, { 595, 842 }, { 420, 595 } };

	private static final jiLogger LOGGER = new jiLogger()
	{
		@Override
		public void log(String s)
		{
		}

		@Override
		public void log(String s, Throwable throwable)
		{
		}
	};

	/**
	 * Three pages of three sizes, each saying its number in Helvetica, with a cross reference
	 * stream. The third page inherits its size, and all pages their rotation, from the page tree.
	 *
	 * @param fontInPageTree the font resource is on the page tree rather than on each page.
	 */
	private static byte[] threePages(boolean fontInPageTree) throws IOException
	{
		String treeFont = " /Resources << /Font << /F1 9 0 R >> >>";
		String font = fontInPageTree ? "" : treeFont;
		// Entry i becomes object i + 1. The null entries are objects 6 to 8, the content streams,
		// which the loop builds.
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /Rotate 90 /MediaBox [0 0 420 595]"
						+ (fontInPageTree ? treeFont : "") + " >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 6 0 R" + font + " >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 7 0 R" + font + " >>",
				"<< /Type /Page /Parent 2 0 R /Contents 8 0 R" + font + " >>", null, null, null,
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		ByteArrayOutputStream xref = new ByteArrayOutputStream();
		// The entry for object 0 is type 0 (free), laid out as /W [1 4 2]: one type byte, four
		// bytes, then two bytes.
		xref.write(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 255 });
		pdf.write("%PDF-1.5\n".getBytes(StandardCharsets.ISO_8859_1));
		// The loop runs one step past the objects to write the cross reference stream as the last
		// object, object 10.
		for (int i = 0; i <= objects.length; i++)
		{
			int offset = pdf.size();
			// A type 1 entry: a four-byte big-endian offset and generation 0. The stream's own
			// entry is added before the stream is written.
			xref.write(new byte[] { 1, (byte) (offset >> 24), (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, 0, 0 });
			String object;
			if (i == objects.length)
			{
				// With i = 9 there are objects 0 to 10, so /Size is 11. xref then holds 11 entries
				// of 7 bytes, so /Length is 77.
				object = "<< /Type /XRef /Size " + (i + 2) + " /W [1 4 2] /Root 1 0 R /Length " + xref.size() + " >>";
			}
			else if (objects[i] != null)
			{
				object = objects[i];
			}
			else
			{
				// Objects 6 to 8 come at i 5 to 7 and say "page 1" to "page 3". Each character is
				// one ISO-8859-1 byte, so the length in characters is the length in bytes.
				String text = "BT /F1 12 Tf 50 50 Td (page " + (i - 4) + ") Tj ET";
				object = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
			}
			pdf.write(((i + 1) + " 0 obj\n" + object).getBytes(StandardCharsets.ISO_8859_1));
			if (i == objects.length)
			{
				pdf.write("\nstream\n".getBytes(StandardCharsets.ISO_8859_1));
				pdf.write(xref.toByteArray());
				pdf.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
				// startxref points at the offset of the cross reference stream object.
				pdf.write(("\nendobj\nstartxref\n" + offset + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			else
			{
				pdf.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return pdf.toByteArray();
	}

	private static SplittablePDDocument load(byte[] pdf) throws IOException
	{
		return load(pdf, LOGGER);
	}

	private static SplittablePDDocument load(byte[] pdf, jiLogger logger) throws IOException
	{
		RandomAccess source = new RandomAccessBuffer();
		source.write(pdf, 0, pdf.length);
		source.seek(0);
		// The supplier gives each use a fresh buffer.
		return PDFParserXRefSplittable.load(source, () -> new RandomAccessBuffer(), logger);
	}

	private static PDDocument split(SplittablePDDocument doc, int page) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The split page is written out and read back by PDFBox.
		doc.splitPage(page).saveAsNewImage(out, null);
		return PDDocument.load(out.toByteArray());
	}

	@Test
	public void eachPageIsSavedAsADocumentOfItsOwn() throws Exception
	{
		SplittablePDDocument doc = load(threePages(false));
		try
		{
			assertEquals(3, doc.getNumberOfPages());
			// pages are split in any order and more than once
			for (int page : new int[] { 2, 1, 3, 2 })
			{
				try (PDDocument single = split(doc, page))
				{
					assertEquals(1, single.getNumberOfPages());
					PDPage p = single.getPage(0);
					assertEquals(SIZES[page - 1][0], p.getMediaBox().getWidth(), 0.01);
					assertEquals(SIZES[page - 1][1], p.getMediaBox().getHeight(), 0.01);
					// inherited values are written on the page itself
					assertEquals(90, p.getCOSObject().getInt(COSName.ROTATE));
					assertEquals("page " + page, new PDFTextStripper().getText(single).trim());
					assertEquals("Helvetica", p.getResources().getFont(COSName.getPDFName("F1")).getName());
				}
			}
		}
		finally
		{
			doc.releaseResources();
		}
	}

	@Test
	public void aClassicCrossReferenceTableIsRead() throws Exception
	{
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		try (PDDocument original = PDDocument.load(threePages(false)))
		{
			// Saving with a classic table leaves a trailer keyword, which the next assertion
			// checks.
			original.getDocument().setIsXRefStream(false);
			original.save(saved);
		}
		assertTrue(saved.toString("ISO-8859-1").contains("\ntrailer"));
		// read through the table: a table that cannot be used is logged with its failure before
		// the whole document is parsed instead
		SplittablePDDocument doc = load(saved.toByteArray(), new jiLogger()
		{
			@Override
			public void log(String s)
			{
			}

			@Override
			public void log(String s, Throwable throwable)
			{
				// Any log with a throwable fails the test, so a fallback to a full parse cannot
				// pass unnoticed.
				throw new AssertionError(s, throwable);
			}
		});
		try
		{
			assertEquals(3, doc.getNumberOfPages());
			try (PDDocument single = split(doc, 2))
			{
				assertEquals("page 2", new PDFTextStripper().getText(single).trim());
			}
		}
		finally
		{
			doc.releaseResources();
		}
	}

	@Test
	public void resourcesInheritedFromThePageTreeAreKept() throws Exception
	{
		SplittablePDDocument doc = load(threePages(true));
		// Page 3 takes both its font and its MediaBox from the page tree.
		try (PDDocument single = split(doc, 3))
		{
			assertEquals("Helvetica", single.getPage(0).getResources().getFont(COSName.getPDFName("F1")).getName());
			assertEquals("page 3", new PDFTextStripper().getText(single).trim());
		}
		finally
		{
			doc.releaseResources();
		}
	}

	@Test
	public void pagesOutsideTheDocumentAreRefused() throws Exception
	{
		SplittablePDDocument doc = load(threePages(false));
		try
		{
			// Pages are numbered from 1. Page 4 is past the end and gives null; page 0 gives a
			// page that refuses to be saved.
			assertNull(doc.splitPage(4));
			jiSplitPage zero = doc.splitPage(0);
			try
			{
				zero.saveAsNewImage(new ByteArrayOutputStream(), null);
				fail("page 0 must be refused");
			}
			catch (IllegalArgumentException expected)
			{
			}
			// the refusal leaves the document usable
			try (PDDocument single = split(doc, 1))
			{
				assertEquals(1, single.getNumberOfPages());
			}
		}
		finally
		{
			doc.releaseResources();
		}
	}
}

package com.ibm.dv.server.docbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import pdf.cos.COSDictionary;
import pdf.io.RandomAccessBuffer;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDPage;

/**
 * Building a PDF from pages of another in a new order, written page by page as the document
 * builder does; read back with PDFBox 2.
 */
public class PDDocumentDocBuilderTest
{
	private static final PDRectangle[] SIZES = { PDRectangle.LETTER, PDRectangle.A4, PDRectangle.A5 };

	/** Three pages of three sizes, each saying its number. */
	private static byte[] threePages() throws Exception
	{
		// PDFBox 2 classes are fully qualified because the builder's pdf.pdmodel classes share
		// their simple names.
		try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument())
		{
			for (int i = 0; i < 3; i++)
			{
				org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage(SIZES[i]);
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page))
				{
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 12);
					content.newLineAtOffset(50, 50);
					content.showText("page " + (i + 1));
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Writes the source pages given (1-based), in that order, at the given 0-based positions.
	 *
	 * @return the document, or null when positions were left unfilled
	 */
	private static byte[] build(byte[] source, int[] pages, int[] positions) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument sourceDoc = PDDocument.load(new ByteArrayInputStream(source)))
		{
			@SuppressWarnings("unchecked")
			List<PDPage> all = sourceDoc.getDocumentCatalog().getAllPages();
			COSWriterDocBuilder writer = new COSWriterDocBuilder(out);
			PDDocumentDocBuilder built = new PDDocumentDocBuilder(new RandomAccessBuffer(), writer);
			try
			{
				// The header and body info go out before any page, and each page is written
				// straight after it is added. The catalog, cross-reference table and trailer can
				// only follow the last page.
				writer.doWriteHeader(built.getDocument());
				writer.writeBodyInfo();
				for (int i = 0; i < pages.length; i++)
				{
					// Each page is wrapped in a new COSDictionary made from the source page's
					// dictionary.
					PDPage page = new PDPage(new COSDictionary(all.get(pages[i] - 1).getCOSDictionary()));
					built.addPage(page, positions[i]);
					writer.writeBodyPage(page.getCOSObject());
				}
				// Unfilled positions are checked before the catalog is written, and reported as
				// null.
				if (built.fillerPagesExists())
				{
					return null;
				}
				writer.writeBodyEncrypt();
				writer.writeBodyCatalog();
				writer.doWriteXRef(built.getDocument());
				writer.doWriteTrailer(built.getDocument());
			}
			finally
			{
				// The writer is closed before the builder in every case, including the early
				// return.
				writer.close();
				built.close();
			}
		}
		return out.toByteArray();
	}

	@Test
	public void pagesAreWrittenInTheNewOrder() throws Exception
	{
		// source page 3 first, then 1, then 2; page 2 is added before page 1's position is filled
		byte[] pdf = build(threePages(), new int[] { 3, 2, 1 }, new int[] { 0, 2, 1 });
		try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.pdmodel.PDDocument.load(pdf))
		{
			assertEquals(3, doc.getNumberOfPages());
			// Source pages 3, 2 and 1 placed at positions 0, 2 and 1 read back as 3, 1, 2.
			int[] expected = { 3, 1, 2 };
			for (int i = 0; i < 3; i++)
			{
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);
				assertEquals("page " + expected[i], stripper.getText(doc).trim());
				PDRectangle size = doc.getPage(i).getMediaBox();
				// Every page has its own size, so the media box shows which page dictionary
				// reached each position.
				assertEquals(SIZES[expected[i] - 1].getWidth(), size.getWidth(), 0.01);
				assertEquals(SIZES[expected[i] - 1].getHeight(), size.getHeight(), 0.01);
			}
		}
	}

	@Test
	public void aPositionLeftEmptyIsReportedAsFillerPage() throws Exception
	{
		// Positions 0 and 2 are filled and position 1 is not, which leaves a filler page.
		assertNull(build(threePages(), new int[] { 1, 2 }, new int[] { 0, 2 }));
	}
}

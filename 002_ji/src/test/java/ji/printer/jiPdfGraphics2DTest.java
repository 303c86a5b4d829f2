package ji.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Printing to PDF as PdfPrintHelper does it: a page drawn through jiPdfGraphics2D onto a template
 * that is placed on an iText page, read back with PDFBox 2.
 */
public class jiPdfGraphics2DTest
{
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
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				picture.setRGB(x, y, (x < 20 ? 0xff0000 : 0x0000ff) | (y * 8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(new Rectangle(612, 792));
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		PdfContentByte cb = writer.getDirectContent();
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
			g.dispose();
		}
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
}

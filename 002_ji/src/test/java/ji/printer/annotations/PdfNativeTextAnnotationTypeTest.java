package ji.printer.annotations;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

import ji.logging.jiLogManagerProxy;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;

public class PdfNativeTextAnnotationTypeTest
{
	private static final String ID = "PdfNativeTextAnnotationTypeTest";

	@Test(timeout = 20000)
	public void textWiderThanItsBoxIsWrappedAndEnds() throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage();
			page.setRotation(90);
			doc.addPage(page);
			PdfNativeTextAnnotationType type = newType();
			// a box narrower than one glyph of the text
			assertNotNull(type.createNativeAnnotation(1, 100, 100, 200, 5, Color.YELLOW, Color.BLACK, 1, false, "FreeText",
					"note", "WW", 25, new float[] { 1, 1 }, page, doc, true));
		}
	}

	@Test
	public void textWithoutColourIsBuilt() throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			PdfNativeTextAnnotationType type = newType();
			assertNotNull(type.createNativeAnnotation(1, 100, 100, 200, 50, Color.YELLOW, null, 0, false, "FreeText",
					"note", "text", 12, new float[] { 1, 1 }, page, doc, false));
		}
	}

	@Test
	public void blueTextKeepsAllSixDigitsOfItsColour() throws Exception
	{
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			PdfNativeTextAnnotationType type = newType();
			String ds = type.createNativeAnnotation(1, 100, 100, 200, 50, Color.YELLOW, Color.BLUE, 0, false, "FreeText",
					"note", "text", 12, new float[] { 1, 1 }, page, doc, false).getCOSObject().getString(COSName.DS);
			assertTrue(ds, ds.contains("color:#0000ff"));
		}
	}

	private static PdfNativeTextAnnotationType newType()
	{
		return new PdfNativeTextAnnotationType(new AnnotationInputFormatHelper(false, 0, ID), new AnnotationFontFinderHelper(ID),
				new TraceLoggerImpl(new jiLogManagerProxy(ID), "", jiLogManager.TraceParameter.TRACE_PRINT));
	}
}

package ji.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

import ji.document.jiDocumentConfig;

public class PrintPDFBoxHeadersFootersTest
{
	@Test
	public void headerLinesOnATurnedPageStandSideBySide() throws Exception
	{
		// The header text has two lines, so two text origins must be drawn.
		HeaderFooterWorker worker = new HeaderFooterWorker(jiDocumentConfig.createNew("PrintPDFBoxHeadersFootersTest", true), null, 1, 2f)
		{
			@Override
			public String getHeaderText(int mappedPageNum, PrintPageNumberResolver pageResolver)
			{
				return "first line\nsecond line";
			}
		};
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			try (PDPageContentStream stream = new PDPageContentStream(doc, page))
			{
				new PrintPDFBoxHeadersFooters(worker).drawHeader(stream, page.getMediaBox(), 1, 90, null, 0);
			}
			// the origin of each line, from its text matrix
			List<float[]> origins = new ArrayList<float[]>();
			PDFStreamParser parser = new PDFStreamParser(page);
			parser.parse();
			List<Object> tokens = parser.getTokens();
			// Tm takes six operands, a b c d e f; e and f, the two just before the operator, are
			// the translation, that is, the line origin.
			for (int i = 0; i < tokens.size(); i++)
			{
				Object token = tokens.get(i);
				if (token instanceof Operator && "Tm".equals(((Operator) token).getName()))
				{
					origins.add(new float[] { ((COSNumber) tokens.get(i - 2)).floatValue(), ((COSNumber) tokens.get(i - 1)).floatValue() });
				}
			}
			// One Tm per line, because the header text is split at the newline.
			assertEquals(2, origins.size());
			// text turned by 90 degrees runs up the page: the lines start at the same height, one
			// beside the other, the second further from the edge
			assertEquals(origins.get(0)[1], origins.get(1)[1], 0.01f);
			assertTrue(origins.get(1)[0] > origins.get(0)[0]);
		}
	}
}

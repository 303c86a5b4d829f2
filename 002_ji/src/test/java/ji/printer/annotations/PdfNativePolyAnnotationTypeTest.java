package ji.printer.annotations;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

import ji.annotate.api.jiAnnotationItem;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.logging.jiLogManagerProxy;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;

public class PdfNativePolyAnnotationTypeTest
{
	private static final String ID = "PdfNativePolyAnnotationTypeTest";

	@Test
	public void appearanceStreamHasOnlyPathOperatorsInsideThePath() throws Exception
	{
		jiAnnotationItem item = (jiAnnotationItem) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { jiAnnotationItem.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getType":
						return jiAnnotationItem.POLYGON;
					case "getPolygon":
						return new jiPolygon(new int[] { 10, 60, 60 }, new int[] { 10, 10, 60 }, 3);
					case "getItemBounds":
						return new jiRectangle(10, 10, 50, 50);
					case "getLineWidth":
						return 2;
					case "getColor":
						return Color.RED;
					case "isLineTransparent":
						return true;
					case "isTransparent":
						return false;
					default:
						return null;
					}
				});
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			PdfNativePolyAnnotationType type = new PdfNativePolyAnnotationType(new AnnotationInputFormatHelper(false, 0, ID),
					new TraceLoggerImpl(new jiLogManagerProxy(ID), "", jiLogManager.TraceParameter.TRACE_PRINT));
			type.translateAnnotationToNative(item, new float[] { 1, 1 }, page, doc);

			PDFStreamParser parser = new PDFStreamParser(type.nativeAnnotation.getNormalAppearanceStream());
			parser.parse();
			List<String> pathOperators = Arrays.asList("m", "l", "h", "S", "f", "B", "n");
			boolean inPath = false;
			for (Object token : parser.getTokens())
			{
				if (!(token instanceof Operator))
					continue;
				String name = ((Operator) token).getName();
				if (name.equals("m"))
					inPath = true;
				assertTrue(name + " inside the path", !inPath || pathOperators.contains(name));
				if (name.equals("S") || name.equals("f") || name.equals("B") || name.equals("n"))
					inPath = false;
			}
		}
	}
}

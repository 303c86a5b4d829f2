package com.renririx.ooxml.dml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.chart.PieChart3D;
import com.renririx.xml.XmlElement;

/**
 * Reading DrawingML parts: guide formulas, custom dashes, inherited bullet suppression and
 * chart parts.
 */
public class DrawingMlParseTest
{
	private static final String A = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
	private static final String C = "xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"";

	private static XmlElement xml(String s)
	{
		return XmlElement.getRootElement(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static Context context()
	{
		return new Context(new RenderingContext());
	}

	@Test
	public void guideFormulasKeepTheQuadrant() throws Exception
	{
		CustomGeometry geometry = new CustomGeometry(xml("<a:custGeom " + A + "><a:gdLst>"
				+ "<a:gd name=\"left\" fmla=\"at2 -10 0\"/>"
				+ "<a:gd name=\"up\" fmla=\"at2 0 -10\"/>"
				+ "<a:gd name=\"cx\" fmla=\"cat2 10 0 5\"/>"
				+ "<a:gd name=\"sy\" fmla=\"sat2 10 0 5\"/>"
				+ "<a:gd name=\"cxNeg\" fmla=\"cat2 10 -5 0\"/>"
				+ "</a:gdLst></a:custGeom>"), new Rectangle2D.Float(0, 0, 100, 100), null);
		// angles are in 60000ths of a degree
		assertEquals(180 * 60000, geometry.evaluateArgument("left", false), 1);
		assertEquals(0, geometry.evaluateArgument("cx", false), 1e-9);
		assertEquals(10, geometry.evaluateArgument("sy", false), 1e-9);
		assertEquals(-10, geometry.evaluateArgument("cxNeg", false), 1e-9);
	}

	@Test
	public void customDashesAreFractionsOfTheLineWidth() throws Exception
	{
		// a 2 point line with a half-width dash and a one-and-a-half-width space
		String ln = "<a:ln " + A + " w=\"25400\"><a:custDash><a:ds d=\"50000\" sp=\"150000\"/></a:custDash></a:ln>";
		assertArrayEquals(new float[] { 1, 3 }, new LineStyle(xml(ln)).getDashPattern(), 1e-6f);

		ShapeProperties props = new ShapeProperties(context(), 0);
		props.parseOutline(xml(ln));
		assertArrayEquals(new float[] { 1, 3 }, props.getDashPattern(), 1e-6f);
	}

	@Test
	public void bulletSuppressionIsInheritedFromTheListStyle() throws Exception
	{
		Context context = context();
		StyleManager listStyle = new StyleManager(xml("<a:lstStyle " + A + "><a:lvl1pPr><a:buNone/></a:lvl1pPr></a:lstStyle>"),
				context, null);
		assertFalse(listStyle.getLevelProperties(1).isAllowBullet());

		ParagraphProperties props = new ParagraphProperties(0);
		props.parse(xml("<a:pPr " + A + "/>"), context, listStyle, null);
		assertFalse(props.isAllowBullet());
	}

	@Test
	public void chartWithLiteralValuesAndNoPlotVisibleOnlyIsRead() throws Exception
	{
		XmlElement chart = xml("<c:chart " + C + "><c:view3D><c:rAngAx val=\"1\"/></c:view3D><c:plotArea><c:pie3DChart>"
				+ "<c:ser><c:idx val=\"0\"/><c:order val=\"0\"/>"
				+ "<c:val><c:numLit><c:ptCount val=\"2\"/><c:pt idx=\"0\"><c:v>1</c:v></c:pt><c:pt idx=\"1\"><c:v>3</c:v></c:pt></c:numLit></c:val>"
				+ "</c:ser></c:pie3DChart></c:plotArea></c:chart>");
		XmlElement pie = chart.getChild(null, "plotArea").getChild(null, "pie3DChart");
		PieChart3D pie3D = new PieChart3D(pie, chart, context());
		assertTrue(pie3D.getRightAngleAxis());
		assertEquals(2, pie3D.getCategories().size());
	}
}

package com.renririx.ooxml.vml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.xml.XmlElement;

/**
 * Plain VML elements as documents carry them: fills, gradient colours, polylines and arcs.
 */
public class VmlShapeParsingTest
{
	private static XmlElement vml(String xml)
	{
		String root = xml.replaceFirst("^<v:(\\w+)", "<v:$1 xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		return XmlElement.getRootElement(new ByteArrayInputStream(root.getBytes(StandardCharsets.UTF_8)));
	}

	private static Rectangle2D bounds(Shape shape)
	{
		ArrayList<Path> paths = shape.getShapePaths();
		return paths.get(0).getGeneralPath().getBounds2D();
	}

	@Test
	public void fillWithOnTrueIsFilled()
	{
		Context context = new Context(new RenderingContext());
		assertTrue(new FillProperties(vml("<v:fill on=\"t\" color=\"red\"/>"), context).isFilled());
		assertTrue(new FillProperties(vml("<v:fill on=\"true\"/>"), context).isFilled());
	}

	@Test
	public void gradientColoursOfEachCallStandAlone()
	{
		Utilities.parseColors("0 red;1 blue");
		ArrayList<ColorsMap> second = Utilities.parseColors("0 lime;1 navy");
		assertEquals(2, second.size());
		assertEquals(new Color(0x00FF00), second.get(0).getColor());
		assertEquals(new Color(0x000080), second.get(1).getColor());
	}

	@Test
	public void polylineAndArcPaths()
	{
		Context context = new Context(new RenderingContext());

		// points separated by a comma and a space
		Polyline polyline = new Polyline(vml("<v:polyline points=\"10pt, 20pt, 110pt, 70pt\"/>"), context);
		assertEquals(new Rectangle2D.Double(10, 20, 100, 50), bounds(polyline));

		// no points attribute: the default 0,0 10,10 line is drawn
		Rectangle2D line = bounds(new Polyline(vml("<v:polyline/>"), context));
		assertTrue(line.getWidth() > 0 && line.getHeight() > 0);

		// the default arc runs from 0 to 90 degrees, a quarter of the ellipse
		Rectangle2D arc = bounds(new Arc(vml("<v:arc style=\"width:100pt;height:100pt\"/>"), context));
		assertEquals(50, arc.getWidth(), 0.5);
		assertEquals(50, arc.getHeight(), 0.5);
	}
}

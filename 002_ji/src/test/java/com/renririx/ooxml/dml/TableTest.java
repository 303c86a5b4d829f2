package com.renririx.ooxml.dml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.xml.XmlElement;

public class TableTest
{
	private static final String A = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";

	private static XmlElement xml(String s)
	{
		return XmlElement.getRootElement(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void tableTakesTheSlideColorMap()
	{
		SlideTemplate slide = new SlideTemplate() {};
		slide.parseColorMap(xml("<a:clrMap " + A + " bg1=\"lt1\" tx1=\"dk1\"/>"));
		PmlContext context = new PmlContext(null, null, null, null, new TableStyleManager(null, null), new RenderingContext());
		context.setCurrentSlide(slide);
		Table table = new Table(xml("<a:tbl " + A + "><a:tblPr><a:tableStyleId>{X}</a:tableStyleId></a:tblPr>"
				+ "<a:tblGrid><a:gridCol w=\"100\"/></a:tblGrid></a:tbl>"), context);
		assertEquals("lt1", table.getColorMap().get("bg1"));
	}
}

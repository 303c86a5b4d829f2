package com.renririx.ooxml.dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.renririx.xml.XmlElement;

public class GradientFillTest
{
	@Test
	public void pathGradientKeepsItsShade()
	{
		String s = "<a:gradFill xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">"
				+ "<a:path path=\"circle\"><a:fillToRect l=\"50000\" t=\"50000\" r=\"50000\" b=\"50000\"/></a:path></a:gradFill>";
		GradientFill fill = new GradientFill(XmlElement.getRootElement(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))), null, null);
		assertEquals(GradientFill.PATH_GRADIENT, fill.getGradientType());
		assertTrue(fill.getGradientShade() instanceof PathGradient);
	}
}

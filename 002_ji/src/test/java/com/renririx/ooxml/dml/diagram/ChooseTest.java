package com.renririx.ooxml.dml.diagram;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.xml.XmlElement;

/**
 * A layout's choose element whose if tests the diagram direction, as layout definitions do, with
 * no axis attribute.
 */
public class ChooseTest
{
	@Test
	public void directionTestWithoutAxisTakesTheIfBranch()
	{
		String xml = "<dgm:choose xmlns:dgm=\"http://schemas.openxmlformats.org/drawingml/2006/diagram\">"
				+ "<dgm:if name=\"Name0\" func=\"var\" arg=\"dir\" op=\"equ\" val=\"norm\"><dgm:varLst><dgm:chMax val=\"3\"/></dgm:varLst></dgm:if>"
				+ "<dgm:else name=\"Name1\"><dgm:varLst><dgm:chMax val=\"7\"/></dgm:varLst></dgm:else>"
				+ "</dgm:choose>";
		XmlElement choose = XmlElement.getRootElement(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Context context = new Context(new RenderingContext());
		LayoutNode node = new LayoutNode(null, null, null, context, null);

		new Choose(choose, context, node, null, null, null);

		assertEquals(3, node.getDefinedMaxChilds());
	}
}

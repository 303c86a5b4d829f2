package com.renririx.ooxml.dmlrenderer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.freehep.graphicsio.emf.EMFConstants;
import org.freehep.graphicsio.emf.EMFHandleManager;
import org.freehep.graphicsio.emf.EMFOutputStream;
import org.freehep.graphicsio.emf.gdi.CreateBrushIndirect;
import org.freehep.graphicsio.emf.gdi.EMFRectangle;
import org.freehep.graphicsio.emf.gdi.EOF;
import org.freehep.graphicsio.emf.gdi.LogBrush32;
import org.freehep.graphicsio.emf.gdi.SelectObject;
import org.junit.Test;

import com.renririx.ooxml.common.RenderingContext;

public class DrawingRendererTest
{
	@Test
	public void largeMetafileAwayFromOriginFillsItsRectangle() throws Exception
	{
		Rectangle bounds = new Rectangle(8000, 8000, 8000, 8000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EMFHandleManager handles = new EMFHandleManager();
		EMFOutputStream emf = new EMFOutputStream(out, bounds, handles, "test", "box", new Dimension(1024, 768));
		int brush = handles.getHandle();
		emf.writeTag(new CreateBrushIndirect(brush, new LogBrush32(EMFConstants.BS_SOLID, Color.BLACK, 0)));
		emf.writeTag(new SelectObject(brush));
		emf.writeTag(new EMFRectangle(bounds));
		emf.writeTag(new EOF());
		emf.close();

		BufferedImage target = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = target.createGraphics();
		new DrawingRenderer(new RenderingContext()).drawImage(g2d, new ByteArrayInputStream(out.toByteArray()),
				DrawingRenderer.TYPE_EMF, 0, 1, new Rectangle2D.Float(0, 0, 100, 100), null, new RenderingContext());
		g2d.dispose();
		assertEquals(Color.BLACK.getRGB(), target.getRGB(50, 50));
	}
}

/*
 * Wraps a parsed PPT drawing object and a type code as a fixed-model element so it can be drawn at
 * the given rectangle. render returns without drawing if the graphics, context or object is null,
 * or if the type is still -1. It then dispatches on the type code. Shape elements draw as a VML
 * element when the shape carries a picture, and otherwise through PptShapeRenderer.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * This class is used to render PptShape, PptGroup, Drawing
 */
public class PptElement extends Element {
	
	public static final int TYPE_SHAPE = 1;
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_DRAWING = 4;
	public static final int TYPE_GRAPHIC_FRAME = 5;
	
	private Object object = null;
	private int type = -1;

	public PptElement(Object obj, int type, Rectangle2D.Float rect) {
		super(rect);
		this.object = obj;
		this.type = type;
	}

	public void render(Graphics2D g2D, RenderingContext rc, Page page) {
		if (g2D == null) {
			return;
		}
		if (rc == null) {
			return;
		}
		if (object == null) {
			return;
		}
		if (type == -1) {
			return;
		}

		switch (type) {
		case TYPE_SHAPE:
			renderShape(g2D, rc, page);
			break;

		case TYPE_GROUP:
			renderGroup(g2D, rc);
			break;

		case TYPE_DRAWING:
			renderDrawing(g2D, rc);
			break;
		}
	}

	private int renderShape(Graphics2D g2D, RenderingContext rc, Page page) {
		int ret = 0;
		// The cast requires that any element built with TYPE_SHAPE holds a PptShape; any other
		// object throws ClassCastException here.
		PptShape shape = (PptShape) object;
		if (shape.getPicture() != null) {
			// VML graph
			VMLElement vmlElement = new VMLElement(shape.getRect(), shape.getPicture(), rc, page);
			vmlElement.render(g2D, rc, page);
			return ret;
		}

		// Basic shape
		PptShapeRenderer re = new PptShapeRenderer(shape);
		re.render(g2D, rc);
		return ret;
	}

	private int renderPicture(Graphics2D g2D, RenderingContext rc) {
		return -1;
	}

	private int renderDrawing(Graphics2D g2D, RenderingContext rc) {
		return -1;
	}

	private int renderGroup(Graphics2D g2D, RenderingContext rc) {
		return -1;
	}

}

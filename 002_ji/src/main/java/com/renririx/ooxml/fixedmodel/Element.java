/*
 * Base for positioned items drawn on a page: each carries a float rectangle, a layer type and a
 * z-index, and subclasses override render to draw themselves. renderElements groups a list by
 * layer type and draws shading, then borders, then behind-text, with-text and front-text items, so
 * each later group paints over the earlier ones.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.RenderingContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

abstract public class Element implements Cloneable, Comparable<Element>  {	
	
	/**
	 * Layer types that renderElements uses to pick a drawing group; the numeric values do not set
	 * the drawing order.
	 */
	final static public int LAYER_TYPE_WITH_TEXT = 1;
	final static public int LAYER_TYPE_BEHIND_TEXT = 2;
	final static public int LAYER_TYPE_FRONT_TEXT = 3;
	final static public int LAYER_TYPE_SHADING = 4;
	final static public int LAYER_TYPE_BORDER = 5;

	protected Rectangle2D.Float rect;
	protected int layerType;
	protected int zIndex = 0;

	/* Constructors */
	public Element() {
	}

	public Element(Rectangle2D.Float rect) {
		this.rect = rect;
	}

	public void render(Graphics2D g2d, RenderingContext rc, Page page) {
	}

	/**
	 * Narrows the graphics clip to clipRect for the three-argument render, then puts back the
	 * previous clip so later drawing is not cut off.
	 */
	public void render(Graphics2D g2d, RenderingContext rc, Page page,
			Rectangle2D clipRect) {		
		Shape oldClip = g2d.getClip();
		g2d.setClip(clipRect);
		render(g2d, rc, page);
		g2d.setClip(oldClip);
	}

	public Rectangle2D.Float getRect() {
		return rect;
	}

	public void setRect(Rectangle2D.Float rect) {
		this.rect = rect;
	}

	public int getLayerType() {
		return layerType;
	}

	public void setLayerType(int layerType) {
		this.layerType = layerType;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same rect object; if cloning
	 * throws, null is returned.
	 */
	public Object clone() {
		Element element = null;
		try {
			element = (Element) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		return element;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	/**
	 * Orders by zIndex alone, ascending, so a sort puts lower z-indexes first; equal z-indexes
	 * compare as 0.
	 */
	@Override
	public int compareTo(Element element) {

		if (zIndex == element.getZIndex())
			return 0;
		else if (zIndex < element.getZIndex())
			return -1;
		else
			return 1;

	}

	public static void renderElements(ArrayList<Element> elements,
			Graphics2D g2d, RenderingContext rc, Page page) {

		// split elements based on layer type
		ArrayList<Element> withTextElements = new ArrayList<Element>();
		ArrayList<Element> behindTextElements = new ArrayList<Element>();
		ArrayList<Element> frontTextElements = new ArrayList<Element>();

		ArrayList<Element> shadingElements = new ArrayList<Element>();
		ArrayList<Element> borderElements = new ArrayList<Element>();

		for (int i = 0; i < elements.size(); i++) {

			Element element = elements.get(i);

			// Any other layer type, including the default 0 of an element never given one, matches
			// no case and is not drawn.
			switch (element.getLayerType()) {

			case LAYER_TYPE_WITH_TEXT:
				withTextElements.add(element);
				break;
			case LAYER_TYPE_BEHIND_TEXT:
				behindTextElements.add(element);
				break;
			case LAYER_TYPE_FRONT_TEXT:
				frontTextElements.add(element);
				break;
			case LAYER_TYPE_SHADING:
				shadingElements.add(element);
				break;
			case LAYER_TYPE_BORDER:
				borderElements.add(element);
				break;
			}
		}

		// Within each group, elements draw in list order; zIndex is not consulted here.
		for (int i = 0; i < shadingElements.size(); i++) {

			Element element = shadingElements.get(i);
			element.render(g2d, rc, page);

		}

		for (int i = 0; i < borderElements.size(); i++) {

			Element element = borderElements.get(i);
			element.render(g2d, rc, page);

		}

		for (int i = 0; i < behindTextElements.size(); i++) {

			Element element = behindTextElements.get(i);
			element.render(g2d, rc, page);

		}

		for (int i = 0; i < withTextElements.size(); i++) {

			Element element = withTextElements.get(i);
			element.render(g2d, rc, page);

		}

		for (int i = 0; i < frontTextElements.size(); i++) {

			Element element = frontTextElements.get(i);
			element.render(g2d, rc, page);

		}

	}

}

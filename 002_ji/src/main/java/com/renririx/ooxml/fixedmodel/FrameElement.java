/*
 * Draws a frame, a rectangle holding child elements that are rendered as a group. Children are
 * grouped by layer type and drawn shading first, then borders, behind-text, with-text and
 * front-text, each in list order. Children that are not VML elements are clipped to the frame's
 * rect, while VML children draw unclipped. The page given at construction is used for every child,
 * not the one passed to render.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class FrameElement extends Element {

	/**
	 * The constructor and setter store the caller's list itself, so later changes to that list
	 * show up here.
	 */
	private ArrayList<Element> frameElements = new ArrayList<Element>();

	private Page page;

	public void setFrameElements(ArrayList<Element> frameElements) {
		this.frameElements = frameElements;
	}

	/* Constructors */
	public FrameElement(Rectangle2D.Float rect,
			ArrayList<Element> frameElements, Page page) {
		this.rect = rect;
		this.frameElements = frameElements;
		this.page = page;
	}

	public ArrayList<Element> getFrameElements() {
		return frameElements;
	}

	public void render(Graphics2D g2d, RenderingContext rc,
			com.renririx.ooxml.fixedmodel.Page page) {
		// The page argument is ignored; children receive the page stored at construction.
		doRender(g2d, rc);
	}

	private void doRender(Graphics2D g2d, RenderingContext rc) {
		
		// split elements based on layer type
		ArrayList<Element> withTextElements = new ArrayList<Element>();
		ArrayList<Element> behindTextElements = new ArrayList<Element>();
		ArrayList<Element> frontTextElements = new ArrayList<Element>();	
		
		ArrayList<Element> shadingElements = new ArrayList<Element>();
		ArrayList<Element> borderElements = new ArrayList<Element>();	
		
			
		for (int i = 0; i < frameElements.size(); i++) {

			Element element = frameElements.get(i);

			// Layer types outside the five constants are skipped and not drawn.
			switch (element.getLayerType()) {

			case Element.LAYER_TYPE_WITH_TEXT:
				withTextElements.add(element);
				break;
			case Element.LAYER_TYPE_BEHIND_TEXT:
				behindTextElements.add(element);
				break;
			case Element.LAYER_TYPE_FRONT_TEXT:
				frontTextElements.add(element);
				break;
			case Element.LAYER_TYPE_SHADING:
				shadingElements.add(element);
				break;
			case Element.LAYER_TYPE_BORDER:
				borderElements.add(element);
				break;				
			}
		}

		for (int i = 0; i < shadingElements.size(); i++) {

			Element element = shadingElements.get(i);
			renderElement(element, g2d, rc);

		}
		
		for (int i = 0; i < borderElements.size(); i++) {

			Element element = borderElements.get(i);
			renderElement(element, g2d, rc);

		}		
		
		for (int i = 0; i < behindTextElements.size(); i++) {

			Element element = behindTextElements.get(i);
			renderElement(element, g2d, rc);

		}		
		
		for (int i = 0; i < withTextElements.size(); i++) {

			Element element = withTextElements.get(i);
			renderElement(element, g2d, rc);

		}		
			
		for (int i = 0; i < frontTextElements.size(); i++) {

			Element element = frontTextElements.get(i);
			renderElement(element, g2d, rc);

		}		
		
	}

	/**
	 * VMLElement children take the plain render; all others go through the clipping render with
	 * this frame's rect, which restores the previous clip afterwards.
	 */
	void renderElement(Element element, Graphics2D g2d, RenderingContext rc) {

		if (element instanceof VMLElement)
			element.render(g2d, rc, page);
		else
			element.render(g2d, rc, page, rect);
	}

}

/*
 * Places the objects of a slide onto a fixed-layout page, in list order, giving each one a drawing
 * layer. Shapes become one VML element on a single layer, while tables are laid out through the
 * flow engine and spread over a block of sub-layers. The running layer counter is what keeps later
 * objects above earlier ones, and the thread's interrupt flag is checked before each object.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.StroyProcessor;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PptSlideModulator {



	public static void mapElements(PptSlide pptSlide, Page page, RenderingContext ctx) {
		//<editor-fold defaultstate="collapsed" desc="init">

		PptSlideObject slideObject = null;
		// Layer is passed by value, so it is advanced here after each object is mapped.
		int layer = 0 ;

		//</editor-fold>

		for (int i =0; i < pptSlide.getObjects().size(); i++) {
			//<editor-fold defaultstate="collapsed" desc="Interrupted ?">
			if (Thread.currentThread().isInterrupted()) {
				// Stops mapping mid-slide; elements added for earlier objects stay on the page.
				throw new EngineAbortException();
			}

			//</editor-fold>

			slideObject = (PptSlideObject)pptSlide.getObjects().get(i);

			// 1: shape
			if (slideObject.getType() == 1 ){
				// Object types other than 1 and 2 are skipped and consume no layer.
				mapShape(page, (PptShape) slideObject, layer, ctx);
				layer++;
			}

			// 2: table
			if (slideObject.getType() == 2 ){
				mapTable(page, (PptTable) slideObject, layer, ctx);
				// a table uses sub-layers layer + 1 to layer + 5
				layer += 6;
			}
			
		}
	}

	/**
	 * Wraps the table in a one-block Story, lays it out with StroyProcessor inside a rectangle
	 * running from the table's top down to the page bottom, and adds each produced element on a
	 * sub-layer chosen by its layer type. A null table adds nothing.
	 */
	private static void mapTable(Page page, PptTable slideObject, int layer, RenderingContext ctx) {
		//<editor-fold defaultstate="collapsed" desc="Init">
		Story tableStory = null;
		ArrayList content = null;
		Table t = null;
		StroyProcessor sp = null;
		ArrayList<Element> tableElements = null;
		//</editor-fold>

		t = slideObject.getTable();

		if (t == null) {
			return;
		}

		//<editor-fold defaultstate="collapsed" desc="Create Story">
		tableStory = new Story();
		content = new ArrayList();



		content.add(new BlockContent(BlockContent.TYPE_TABLE, t));
		tableStory.setContent(content);

		//</editor-fold>

		Rectangle2D.Float visibleRect = getExpandedRect(page,  slideObject.getRect());

		// The same rectangle serves as both outer and inner bounds, so the layout height given to
		// the processor is the expanded height.
		DrawingSurface visibleSurface = new DrawingSurface(visibleRect, visibleRect);

		sp = new StroyProcessor(tableStory, visibleRect, visibleSurface, ParagraphProcessor.MODE_BODY, 0, visibleSurface.getInnerRect().height, ctx);


		tableElements = sp.process().getStoryElements();


		// Sub-layers start one above the given layer: with layer 3 the base is 4, an element of
		// layer type 3 goes to 8, and unlisted types stay at 4.
		layer ++;
		for (int i =0; i<tableElements.size(); i++){

			int currentLayer = layer;

			Element element = tableElements.get(i);

			// place the table's elements in sub-layers by their layer type
			if (element.getLayerType() == 2) {
				currentLayer += 0;
			} else if (element.getLayerType() == 4 ){
				currentLayer += 1;
			}else if (element.getLayerType() == 5 ){
				currentLayer += 2;
			}else if (element.getLayerType() == 1 ){
				currentLayer += 3;
			}else if (element.getLayerType() == 3 ){
				currentLayer += 4;
			}

			page.addElement(tableElements.get(i), currentLayer);
		}
		layer ++;


	}

	/**
	 * Keeps x, y and width but stretches the height to the page bottom; with a page height of 540
	 * and y of 100 the height becomes 440.
	 */
	private static Rectangle2D.Float getExpandedRect(Page page, Rectangle2D.Float rect) {
		Rectangle2D.Float result = new Rectangle2D.Float();
		result.x = rect.x;
		result.y = rect.y;
		result.width = rect.width;
		result.height = page.getDrawingSurface().getOuterRect().height  - rect.y;

		return result;
	}

	/**
	 * The whole shape becomes one VML element built from its rectangle and picture, placed on the
	 * given layer.
	 */
	private static void mapShape(Page page, PptShape shape, int layer, RenderingContext ctx ) {

		page.addElement(new VMLElement(shape.getRect(), shape.getPicture() ,
				ctx, page), layer++);

 	}
}

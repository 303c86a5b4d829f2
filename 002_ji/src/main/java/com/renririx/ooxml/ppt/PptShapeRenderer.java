package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.J2dObjectState;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dmlrenderer.DrawingRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public class PptShapeRenderer {
	public PptShapeRenderer(PptShape pptShape) {
		this.pptShape = pptShape;
	}

	/**
	 * Returns 0 on success or when there is nothing to draw, and 2 when an exception was raised
	 * while drawing.
	 */
	public int render(Graphics2D g, RenderingContext ctx) {
		try {
			//<editor-fold defaultstate="collapsed" desc="Init">
			if (!setShape(g)) {
				return 0;
			}
			//</editor-fold>

			fill(g,ctx);
			stroke(g);

		} catch (Exception exc) {
			return 2;
		}
		return 0;
	}



	private boolean setShape(Graphics2D g) {
		if (g == null) {
			return false;
		}
		if (pptShape == null) {
			return false;
		}


		// The cached rectangle is reused by fill and stroke, so it must be set before either runs.
		shape = pptShape.getRect();
		return true;
	}

	private void fill(Graphics2D g, RenderingContext context) {
		if (g == null || context == null) {
			return;
		}


		// Only fill types 0, 4 and 3 draw anything; the default type 7 and all others leave the
		// shape unfilled.
		switch (pptShape.getOptions().getFillProperties().getFillType()) {
			case 0:
			case 4:
				// solid and gradient fills are drawn with the fill color
				Color c = pptShape.getOptions().getFillProperties().getFillColor();
				if (c == null) {
					return;
				}
				g.setColor(c);
				g.fill(shape);
				break;
			case 3:

				if (pptShape.getOptions().getFillProperties().getResourceLocator() != null) {
					DrawingRenderer drawingRenderer = new DrawingRenderer(pptShape.getOptions().getFillProperties().getResourceLocator(), pptShape.getRect(), null, context);
					// Picture rendering may change graphics state, so it is saved and restored so
					// the stroke keeps its own settings.
					J2dObjectState.saveState(g);
					drawingRenderer.render(g, context);
					J2dObjectState.restoreState(g);
				}
				break;




		}

	}
	/**
	 * <p>Strokes the shape with the stroke color and weight of the shape
	 * options.</p>
	 * 
	 * @param g The Graphics2D object to use for stroking.
	 */
	private void stroke(Graphics2D g) {
		//<editor-fold defaultstate="collapsed" desc="Parameters Check">
		if (g == null) {
			return;
		}
		//</editor-fold>
		
		//<editor-fold defaultstate="collapsed" desc="Get Color and Width">
		Color color = pptShape.getOptions().getStrokeProperties().getStrokeColor();
		if (color == null) {
			return;
		}
		
		float weight = pptShape.getOptions().getStrokeProperties().getWeight();
		// Weight -1 is the reset "unset" value; a shape with a color but no weight is not
		// outlined.
		if (weight == -1) {
			return;
		}
		//</editor-fold>
		
		//<editor-fold defaultstate="collapsed" desc="Stroke">
		g.setColor(color);
		
		int cap = BasicStroke.CAP_SQUARE;
		
		int join = BasicStroke.JOIN_ROUND;
		
		float miterLimit = 1;
		float[] dashArray = null;
		float dashPhase = 0;

		g.setStroke(new BasicStroke(weight, cap, join, miterLimit,
				dashArray, dashPhase));
		
		g.draw(shape);
		//</editor-fold>
	}



	Shape shape;

	PptShape pptShape;
}

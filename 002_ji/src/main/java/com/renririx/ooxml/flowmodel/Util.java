/*
 * Builds a horizontal rule as a floating rectangle graphic wrapped in a RunContent. createHR turns
 * the caller's alignment code into a graphic alignment, positions the shape against the margin
 * horizontally and the paragraph vertically, sets its size, and fills it grey unless a colour is
 * asked for.
 */
package com.renririx.ooxml.flowmodel;

import com.renririx.ooxml.flowmodel.basicshapes.Rectangle;

import java.awt.Color;

public class Util {
	public static final int VALUE_HR_ALIGN_LEFT = 0;
	public static final int VALUE_HR_ALIGN_CENTER = 1;
	public static final int VALUE_HR_ALIGN_RIGHT = 2;
	public static final Color SHADE_COLOR = new Color(160, 160, 160);

	public static RunContent createHR(int align, boolean setColor, Color color,
			float width, float height, float percen) {

		GraphicObjectProperties graphicProps = new GraphicObjectProperties();
		// horizontal alignment codes: 2 = left, 3 = center, 4 = right
		int a = GraphicObjectProperties.H_ALIGN_LEFT;

		// An align value outside the three constants matches no case and keeps the left alignment
		// set above.
		switch (align) {
		case VALUE_HR_ALIGN_LEFT:
			a = GraphicObjectProperties.H_ALIGN_LEFT;
			break;
		case VALUE_HR_ALIGN_CENTER:
			a = GraphicObjectProperties.H_ALIGN_CENTER;
			break;
		case VALUE_HR_ALIGN_RIGHT:
			a = GraphicObjectProperties.H_ALIGN_RIGHT;
			break;
		}
		graphicProps.setHAlign(a);
		graphicProps.setHAlignRel(GraphicObjectProperties.H_REL_MARGIN);
		graphicProps.setVAlign(GraphicObjectProperties.V_ALIGN_ABS);
		graphicProps
				.setVAlignRel(GraphicObjectProperties.V_REL_PARAGRAPH);
		graphicProps.setWidth(width);
		graphicProps.setHeight(height);

		graphicProps.setPosition(GraphicObjectProperties.POSITION_FLOATING);
		graphicProps.setLayerType(GraphicObjectProperties.LAYER_TYPE_WITH_TEXT);
		graphicProps.setZIndex(0.0f);
		// Same grey as SHADE_COLOR, but a new instance; the color argument is ignored whenever
		// setColor is false.
		Color colorx = new Color(160, 160, 160);
		Rectangle rectangle;
		if (setColor) {
			// With setColor true, the given color is passed on as it is, even when it is null.
			rectangle = new Rectangle(color, null, graphicProps);
		} else {
			rectangle = new Rectangle(colorx, null, graphicProps);
		}
		rectangle.setHrWidth(width);
		rectangle.setType(5);

		// The width goes both to the graphic's size and to setHrWidth, and the percentage is
		// stored beside it.
		rectangle.setWidthPercentage(percen);
		return new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, rectangle);

	}

	
}

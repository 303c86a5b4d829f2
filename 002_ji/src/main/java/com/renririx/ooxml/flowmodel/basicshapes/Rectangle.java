package com.renririx.ooxml.flowmodel.basicshapes;

import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;

import java.awt.Color;

public class Rectangle extends GraphicObject {

	/**
	 * A width of 100 is the default percentage when setWidthPercentage() is never called.
	 */
	private float widthPercentage = 100;
	private float hrWidth = 0;
	private Color fillColor = null;
	private Color borderColor = null;

	/**
	 * Colors may be null; they are stored as given, and positioning comes from props.
	 */
	public Rectangle(Color fillColor, Color borderColor,
			GraphicObjectProperties props) {

		// this makes use of GraphicObjectProperties.
		this.props = props;
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		// Object type code 5 marks this graphic object as a rectangle.
		type = TYPE_BASIC_RECT;

	}

	/**
	 * @return the widthPercentage
	 */
	public float getWidthPercentage() {
		return widthPercentage;
	}

	/**
	 * @param widthPercentage
	 *            the widthPercentage to set
	 */
	public void setWidthPercentage(float widthPercentage) {
		this.widthPercentage = widthPercentage;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * @return the hr
	 */
	public float getHrWidth() {
		return hrWidth;
	}

	/**
	 * @param hr
	 *            the hr to set
	 */
	public void setHrWidth(float hr) {
		this.hrWidth = hr;
	}

}

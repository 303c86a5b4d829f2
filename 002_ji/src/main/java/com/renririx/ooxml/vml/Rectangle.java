/*
 * Builds a VML rectangle as one box at the origin, sized by the style width and height from
 * parseProperties, with the shape's fill and stroke flags on the path.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class Rectangle extends Shape {

	
	public Rectangle(XmlElement element, Context context) {
		super();
		this.context = context;
		context.getLogger().log(1, "Start parsing rectangle");

		parseProperties(element, context);
		
	}
	
	@Override
	public ArrayList<Path> getShapePaths() {		
		ArrayList<Path> generalPaths = new ArrayList<Path>();
		Shape frameShape = null;
		Rectangle2D.Float rect = new Rectangle2D.Float(0, 0, styleProperties.getWidth(), styleProperties.getHeight());
		GeneralPath shapePath = new GeneralPath(rect);
		generalPaths.add(new Path(shapePath, fillProperties.isFilled(), strokeProperties.isStroked()));
		return generalPaths;
	}

}

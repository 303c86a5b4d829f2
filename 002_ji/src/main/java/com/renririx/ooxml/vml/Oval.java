/*
 * Builds a VML oval as one ellipse whose box starts at the origin and takes the style width and
 * height read by parseProperties, with the shape's fill and stroke flags on the path.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

public class Oval extends Shape{

	public Oval() {
		
	}

	public Oval(XmlElement element, Context context) {
		super();
		this.context = context;
		context.getLogger().log(1, "Start parsing oval");

		parseProperties(element, context);		
	}
	
	
	@Override
	public ArrayList<Path> getShapePaths() {
		ArrayList<Path> generalPaths = new ArrayList<Path>();
		Shape frameShape = null;
		Ellipse2D.Float oval = new Ellipse2D.Float(0, 0, styleProperties.getWidth(), styleProperties.getHeight());
		GeneralPath shapePath = new GeneralPath(oval);
		generalPaths.add(new Path(shapePath, fillProperties.isFilled(), strokeProperties.isStroked()));
		return generalPaths;
	}

}

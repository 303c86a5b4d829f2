/*
 * Builds a VML rounded rectangle whose corner rounding is a fraction of its shorter side, taken
 * from the arcsize attribute. Without that attribute the fraction stays 0 and the corners are
 * square.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

public class RoundRectangle extends Shape {

	private double arcSize;
	
	public RoundRectangle() {

	}

	public RoundRectangle(XmlElement element, Context context) {
		super();
		this.context = context;
		context.getLogger().log(1, "Start parsing round rectangle");

		parseProperties(element, context);
		if (element.hasAttribute(null, "arcsize")) {
			this.arcSize =  adjustArcSize(element.getAttribute(null, "arcsize", false));
		}

	}

	// a trailing "f" marks a fixed-point value in units of 1/65536
	private static double adjustArcSize(String arcSize) {
		String fValue = "";
		double rValue = 0;
		
		// A value containing "f" loses its last character before scaling, e.g. "32768f" gives 0.5.
		// Other text is parsed as a plain fraction such as "0.25". Non-numeric text throws
		// NumberFormatException.
		if (arcSize.indexOf("f") != -1) {
			fValue = arcSize.substring(0, arcSize.length() - 1);
			rValue = Double.parseDouble(fValue) / 65536;
		} else {
			rValue = Double.parseDouble(arcSize);
		}
		return rValue;
	}

	@Override
	public ArrayList<Path> getShapePaths() {
		ArrayList<Path> generalPaths = new ArrayList<Path>();
		Shape frameShape = null;
		float minSize = (styleProperties.getHeight() < styleProperties.getWidth())?styleProperties.getHeight():styleProperties.getWidth();
		// Java2D expects the full arc diameter, hence the factor 2: width 100, height 40 and
		// arcSize 0.25 give 20, which is a corner radius of 10.
		RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, styleProperties.getWidth(),styleProperties.getHeight(), arcSize*minSize*2, arcSize*minSize*2);
		GeneralPath shapePath = new GeneralPath(rect);
		generalPaths.add(new Path(shapePath, fillProperties.isFilled(), strokeProperties.isStroked()));
		return generalPaths;
	}

	public double getArcSize() {
		return arcSize;
	}

	public void setArcSize(double arcSize) {
		this.arcSize = arcSize;
	}

}

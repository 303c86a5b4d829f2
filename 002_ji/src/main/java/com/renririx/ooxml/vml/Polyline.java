/*
 * Builds an open VML polyline from a flat list of coordinates. The list comes from the points
 * attribute or a two-point default, is parsed once in the constructor, and is joined with straight
 * segments on request.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;

public class Polyline extends Shape {

	private float[] points;

	private String pointsString = "0,0,10,10";
	int counter = 0;
	VMLHelper helper = null;

	public Polyline(XmlElement element, Context context) {
		super();
		this.context = context;
		context.getLogger().log(1, "Start parsing Polyline");

		parseProperties(element, context);
		if (element.hasAttribute(null, "points")) {
			pointsString = element.getAttribute(null, "points", false);
		}
		helper = new VMLHelper(context);
		// Points are parsed from the attribute when present; otherwise from the default string.
		parsePoints(pointsString);

	}

	private void parsePoints(String str) {
		// points may be separated by spaces as well as commas
		str = str.trim().replaceAll("[\\s,]+", ",");
		String[] splitStr = str.split(",");
		points = new float[splitStr.length];

		for (int i = 0; i < splitStr.length; i++) {
			points[i] = helper.parseFloatProperty(splitStr[i]);
		}
	}

	@Override
	public ArrayList<Path> getShapePaths() {
		ArrayList<Path> generalPaths = new ArrayList<Path>();
		if (points.length < 2)
			return null;

		GeneralPath shapePath = new GeneralPath();
		shapePath.moveTo(points[0], points[1]);
		// Reads values in pairs; with an odd count the last value is ignored, and fewer than two
		// values return null.
		for (int i = 2; i + 1 < points.length; i += 2) {
			shapePath.lineTo(points[i], points[i + 1]);
		}
		generalPaths
				.add(new Path(shapePath, fillProperties.isFilled(), strokeProperties.isStroked()));

		return generalPaths;

	}
}

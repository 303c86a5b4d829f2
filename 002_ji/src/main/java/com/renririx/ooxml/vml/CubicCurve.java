/*
 * Builds a VML cubic Bézier curve shape from an XML element. The constructor reads the common
 * shape properties, then the optional from, to, control1 and control2 attributes as "x,y" point
 * strings. getShapePaths turns the parsed coordinates into a single Path that carries the shape's
 * fill and stroke flags.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * this is for Cubic curves
 *
 */
public class CubicCurve extends Shape {
	
	/**
	 * Only attribute values read in the constructor are parsed. These default strings never reach
	 * the float fields below, which stay 0 for any absent attribute.
	 */
	private String control1 = "10pt,10pt", control2 = "20pt,0pt", from = "0pt,0pt", to = "30pt,20pt";
	private float fromX, fromY, toX, toY, control1X, control1Y, control2X, control2Y;
	
	/**
	 * This scratch array is reused by each attribute parse and keeps the last split point.
	 */
	private String arr[] = null;
	
	/*Constructor and Initializer */
	public CubicCurve(XmlElement e, Context context) {
		
		this.context = context;
		context.getLogger().log(1, "Start parsing curve");
		parseProperties(e, context);
		
		//load shape control points, from, to
		if(e.hasAttribute(null, "control1")) {
			control1 = e.getAttribute(null, "control1", false);
			arr = adjustPoints(control1);
			// A point with no comma splits into one element, so reading arr[1] throws
			// ArrayIndexOutOfBoundsException.
			this.control1X = Float.parseFloat(arr[0]);
			this.control1Y = Float.parseFloat(arr[1]);
		}
		if(e.hasAttribute(null, "control2")) {
			control2 = e.getAttribute(null, "control2", false);
			arr = adjustPoints(control2);
			this.control2X = Float.parseFloat(arr[0]);
			this.setControl2Y(Float.parseFloat(arr[1]));
		}
		if(e.hasAttribute(null, "from")) {
			from = e.getAttribute(null, "from", false);
			arr = adjustPoints(from);
			this.fromX = Float.parseFloat(arr[0]);
			this.fromY = Float.parseFloat(arr[1]);
		}
		if(e.hasAttribute(null, "to")) {
			to = e.getAttribute(null, "to", false);
			arr = adjustPoints(to);
			this.toX = Float.parseFloat(arr[0]);
			this.toY = Float.parseFloat(arr[1]);
		}
    }
	
	/*adjust point strings*/
	private String[] adjustPoints(String point) {
		// Strips every "pt" and splits on commas, so "10pt,20pt" becomes ["10","20"]. Other units
		// stay in the text and make Float.parseFloat throw NumberFormatException.
		return point.replaceAll("pt", "").split(",");
	}
	
	/**
     * getShapePaths is the main function for generating shape paths
     * @return ArrayList<Path>
     */
    @Override
    public ArrayList<Path> getShapePaths() {
    	ArrayList<Path> list = new ArrayList<Path>();
    	
    	// Arguments are start, first control, second control and end. For example, from 0,0,
    	// control1 10,10, control2 20,0 and to 30,20 give a curve from 0,0 ending at 30,20.
    	CubicCurve2D.Float curve = new CubicCurve2D.Float(fromX, fromY, control1X, control1Y, control2X, control2Y, toX, toY);
		GeneralPath path= new GeneralPath(curve);
		
		Path pth = new Path(path, this.fillProperties.isFilled(), this.strokeProperties.isStroked());
		list.add(pth);
		
		return list;
    }

	public float getControl2Y() {
		return control2Y;
	}

	public void setControl2Y(float control2y) {
		control2Y = control2y;
	}
}

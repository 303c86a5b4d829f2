/*
 * Models a VML straight line given as two "x,y" endpoint strings. The XML constructor parses them
 * once into float coordinates and sets the style box to the span between them. getShapePaths draws
 * one segment from those floats, and getBoundingRect takes its bounds from that path. The setters
 * change the strings and floats separately, so setting from or to later does not re-parse.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class Line extends Shape {

	/**
	 * These defaults must match the float defaults below, because parseFromTo overwrites a Y value
	 * only when a second component is present.
	 */
	private String from = "0pt,0pt";
	private String to = "10pt,10pt";
	private float fromX = 0;
	private float fromY = 0;
	private float toX = 10;
	private float toY = 10;
	

	public Line() {

	}

	public Line(XmlElement element, Context context) {
		super();
		this.context = context;
		context.getLogger().log(1, "Start parsing line");
		parseProperties(element, context);
		if(element.hasAttribute(null, "from")) {
			from = element.getAttribute(null, "from", false);
		}
		if(element.hasAttribute(null, "to")) {
			to = element.getAttribute(null, "to", false);
		}
		// Parsing must run after the attribute reads. The width and height set next come from the
		// parsed floats: fromX 12 and toX 2 still give width 10, because of Math.abs.
		parseFromTo();
		this.styleProperties.setWidth(Math.abs(toX - fromX));
		this.styleProperties.setHeight(Math.abs(toY - fromY));
		
	}

	private void parseFromTo(){
		VMLHelper vmlHelper = new VMLHelper(context);
		String[] fromPts = from.split(",");
		fromX = vmlHelper.parseFloatProperty(fromPts[0]);
		// A value without a comma, such as "5pt", splits into one part, so the Y coordinate keeps
		// its earlier value.
		if (fromPts.length > 1){
			fromY = vmlHelper.parseFloatProperty(fromPts[1]);
		}
		String[] toPts = to.split(",");
		toX = vmlHelper.parseFloatProperty(toPts[0]);
		if (toPts.length > 1){
			toY = vmlHelper.parseFloatProperty(toPts[1]);
		}
		
	}
	
	@Override
	public ArrayList<Path> getShapePaths() {		
		ArrayList<Path> generalPaths = new ArrayList<Path>();
		Shape frameShape = null;		
		Point2D.Float p1 = new Point2D.Float(fromX, fromY);
		Point2D.Float p2 = new Point2D.Float(toX, toY);
		Line2D.Float line = new Line2D.Float(p1, p2);
		GeneralPath shapePath = new GeneralPath(line);
		generalPaths.add(new Path(shapePath, fillProperties.isFilled(), strokeProperties.isStroked()));
		return generalPaths;
	}
	
	@Override
	public Rectangle2D getBoundingRect() {
	

		// Only one path is built here, so the loop returns the integer bounds of that segment; an
		// empty list would return the zero rectangle.
		Rectangle2D rect =new Rectangle2D.Float(0,0,0,0);
		ArrayList<Path> paths = getShapePaths();
		for( int pCount = 0; pCount < paths.size(); pCount++) {
			rect = paths.get(pCount).getGeneralPath().getBounds();		
		} return rect;
		
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public float getFromX() {
		return fromX;
	}

	public void setFromX(float fromX) {
		this.fromX = fromX;
	}

	public float getFromY() {
		return fromY;
	}

	public void setFromY(float fromY) {
		this.fromY = fromY;
	}

	public float getToX() {
		return toX;
	}

	public void setToX(float toX) {
		this.toX = toX;
	}

	public float getToY() {
		return toY;
	}

	public void setToY(float toY) {
		this.toY = toY;
	}	



	
}

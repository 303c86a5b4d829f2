/*
 * Turns one DrawingML path element into a list of drawing commands for a custom geometry. The
 * constructor hands the element to parse, which first reads the fill, stroke, w and h attributes
 * and then maps each DrawingML child through parseCommand to a PathCommand holding a command name
 * and a float array. Point and arc values are evaluated through the CustomGeometry. The path's own
 * w and h, read before any child, decide whether points are rescaled to the geometry's bounding
 * rectangle. The result is read back through getPathCommands, isStroked and getFillType.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class ShapePath {

	/**
	 * Accepted values of the path's fill attribute; parse stores the attribute text as given
	 * without checking it against this list, and FILL_NORMAL is the default when the attribute is
	 * absent.
	 */
	public static final String FILL_NORMAL="norm";
	public static final String FILL_NONE="none";
	public static final String FILL_DARKEN="darken";
	public static final String FILL_DARKEN_LESS="darkenLess";
	public static final String FILL_LIGHTEN="lighten";
	public static final String FILL_LIGHTEN_LESS="lightenLess";
	//
	float width=0;
	float height=0;
	//
	private boolean stroke=true;
	private String fill=FILL_NORMAL;
	//
	private ArrayList commands=null;
	
	
	public ShapePath(XmlElement xmlElement, CustomGeometry geometry){
		parse(xmlElement,geometry);
	}
	
	
	private boolean parse(XmlElement xmlElement, CustomGeometry geometry){
		// A null element or geometry leaves every default in place and no command list.
		if(xmlElement==null || geometry==null) return false;
		//
		if(xmlElement.hasAttribute(null, "fill"))
			fill=xmlElement.getAttribute(null, "fill", false);
		if(xmlElement.hasAttribute(null, "stroke"))
			stroke=xmlElement.getBooleanAttribute(null, "stroke", true);
		if(xmlElement.hasAttribute(null, "w"))
			width=xmlElement.getFloatAttribute(null, "w", 0);
		if(xmlElement.hasAttribute(null, "h"))
			height=xmlElement.getFloatAttribute(null, "h", 0);
		//
		XmlElement [] childElements=xmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
		if(childElements!=null){
			commands=new ArrayList();
			PathCommand command;
			for(int i=0;i<childElements.length;i++){
				command=parseCommand(childElements[i],geometry);
				// Children that are not a known command, or whose points fail, are skipped, so the
				// list can be shorter than the child array.
				if(command!=null)
					commands.add(command);
			}
		}
		//
		return true;
	}
	
	
	//////////////////////////////////////////////////////
	private PathCommand parseCommand(XmlElement xmlElement, CustomGeometry geometry){
		PathCommand command=null;
		// Local names are compared ignoring case; close carries no coordinates.
		if(xmlElement.getLocalName().compareToIgnoreCase("moveTo")==0)
			command=parseMove(xmlElement,geometry);
		else if(xmlElement.getLocalName().compareToIgnoreCase("lnTo")==0)
			command=parseLine(xmlElement,geometry);
		else if(xmlElement.getLocalName().compareToIgnoreCase("cubicBezTo")==0)
			command=parseCubicCurve(xmlElement,geometry);
		else if(xmlElement.getLocalName().compareToIgnoreCase("quadBezTo")==0)
			command=parseQuadCurve(xmlElement,geometry);
		else if(xmlElement.getLocalName().compareToIgnoreCase("arcTo")==0)
			command=parseArc(xmlElement,geometry);
		else if(xmlElement.getLocalName().compareToIgnoreCase("close")==0)
			command=new PathCommand("close",null);
		return command;
	}
	
	//////////////////////////////////////////////////////
	private PathCommand parseMove(XmlElement xmlElement, CustomGeometry geometry){
		XmlElement pointElement=xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");
		// Only the first pt child is used; if parsePoint fails, the command is still built with
		// null coordinates, unlike the curve methods, which drop the command.
		if(pointElement==null) return null;
		float [] point=parsePoint(pointElement,geometry);
		return new PathCommand("moveTo",point);
	}
	
	private PathCommand parseLine(XmlElement xmlElement, CustomGeometry geometry){
		XmlElement pointElement=xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");
		if(pointElement==null) return null;
		float [] point=parsePoint(pointElement,geometry);
		return new PathCommand("lnTo",point);
	}
	
	private PathCommand parseCubicCurve(XmlElement xmlElement, CustomGeometry geometry){
		XmlElement [] pointElement=xmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");
		// Exactly three points are needed; coordinates are packed as x1,y1,x2,y2,x3,y3.
		if(pointElement==null || pointElement.length!=3) return null;
		float[] p1=parsePoint(pointElement[0],geometry);
		float[] p2=parsePoint(pointElement[1],geometry);
		float[] p3=parsePoint(pointElement[2],geometry);
		if(p1==null || p2==null || p3==null) return null;
		float[] coordinates=new float[6];
		coordinates[0]=p1[0];
		coordinates[1]=p1[1];
		coordinates[2]=p2[0];
		coordinates[3]=p2[1];
		coordinates[4]=p3[0];
		coordinates[5]=p3[1];
		return new PathCommand("cubicBezTo",coordinates);
	}
	
	private PathCommand parseQuadCurve(XmlElement xmlElement, CustomGeometry geometry){
		XmlElement [] pointElement=xmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "pt");
		// Exactly two points are needed, packed as x1,y1,x2,y2.
		if(pointElement==null || pointElement.length!=2) return null;
		float[] p1=parsePoint(pointElement[0],geometry);
		float[] p2=parsePoint(pointElement[1],geometry);
		if(p1==null || p2==null ) return null;
		float[] coordinates=new float[4];
		coordinates[0]=p1[0];
		coordinates[1]=p1[1];
		coordinates[2]=p2[0];
		coordinates[3]=p2[1];
		return new PathCommand("quadBezTo",coordinates);
	}
	
	private PathCommand parseArc(XmlElement xmlElement, CustomGeometry geometry){
		// Radii are divided by 12700 and angles by 60000, so stAng 5400000 becomes 90 and swAng
		// -2700000 becomes -45; params are stored as wR, hR, stAng, swAng even though hR is read
		// first.
		float hR=(float) geometry.evaluateArgument(xmlElement.getAttribute(null, "hR", false),false)/12700f;
		float wR=(float) geometry.evaluateArgument(xmlElement.getAttribute(null, "wR", false),false)/12700f;
		float stAng=(float) geometry.evaluateArgument(xmlElement.getAttribute(null, "stAng", false),false)/60000f;
		float swAng=(float) geometry.evaluateArgument(xmlElement.getAttribute(null, "swAng", false),false)/60000f;
		float [] params=new float[4];
		params[0]=wR; //rx
		params[1]=hR; //ry
		params[2]=stAng; //stAngle
		params[3]=swAng; //swAngle
		return new PathCommand("arcTo",params);
	}
	
	
	/////////////////////////////////////////////////
	private float[] parsePoint(XmlElement pointElement, CustomGeometry geometry){
		float[] point=new float[2];
		// Any exception from evaluating the x or y argument or from reading the bounding rectangle
		// turns into a null result, which the curve parsers treat as failure.
		try{
			float px=(float) geometry.evaluateArgument(pointElement.getAttribute(null, "x", false),(width>0)?false:false);
			float py=(float) geometry.evaluateArgument(pointElement.getAttribute(null, "y", false),(height>0)?false:false);
			//
			// Scale coordinates to the bounding rectangle when the path
			// declares its own dimensions.
			if(width>0 && width!=geometry.getBoundingRect().width)
				px=px*geometry.getBoundingRect().width/width;
			// Each coordinate is then multiplied by 7.874016e-05, about 1/12700, the same factor
			// parseArc divides radii by; with path w 100, bounding width 200 and x 50, px becomes
			// 100 and then about 0.00787.
			px=px*7.874016e-05f;
			if(height>0 && height!=geometry.getBoundingRect().height)
				py=py*geometry.getBoundingRect().height/height;
			py=py*7.874016e-05f;
			//
			point[0]=px;
			point[1]=py;
			return point;
		}catch(Exception e){ return null;}
	}
	
	/////////////////////////////////////////////////
	public ArrayList getPathCommands(){ return commands;}
	public boolean isStroked(){ return stroke;}
	public String getFillType(){ return fill;}
	
}

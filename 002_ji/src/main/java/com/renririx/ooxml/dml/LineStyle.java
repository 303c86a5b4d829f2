/*
 * Reads a DrawingML line outline element into drawing settings: end cap, width in points, compound
 * line type, whether the line is stroked, a stroke color or scheme color name, a join type with
 * miter limit, and a dash array. The constructor hands the element to parseOutline, which fills
 * the simple fields itself and delegates the join, dash and fill color to the three helper
 * methods, writing their results into the fields. Getters and setters then expose or override each
 * value.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;

public class LineStyle {

	private String lineEndCap="sq";
	private String lineJoin="round";
	/**
	 * Only parseLineJoin changes this, and only when the outline has a miter child with a lim
	 * attribute.
	 */
	private float  miterLimit=1; 
	private boolean stroked=true;
	private Color  strokeColor=null;
	/**
	 * Set by parseSolidColor when the fill is a scheme color; in that case strokeColor stays null.
	 */
	private String schemeColor="";
	/**
	 * Null means no dash child or an unrecognised preset, so the line is drawn solid.
	 */
	private float[] dashPattern;
	private float lineWidth=0;
	private String lineType="sng";
	
	public LineStyle (XmlElement pen) {
		parseOutline(pen);
	}
			
	/**
	 * Returns false and leaves every field at its default when the element is null; otherwise it
	 * returns true.
	 */
	public boolean parseOutline(XmlElement penElm) {
		XmlElement lineElm;
		if(penElm==null)return false;
		if(penElm.hasAttribute(null,"cap")){
			lineEndCap=penElm.getAttribute(null,"cap",false);
		}
		if(penElm.hasAttribute(null,"w")){
			lineWidth=penElm.getIntAttribute(null,"w",0);
			// The width arrives in EMU and is converted to points at 12700 EMU per point, so
			// w=25400 gives 2.0.
			lineWidth=lineWidth/12700;
		}
		if(penElm.hasAttribute(null,"cmpd")){
			lineType=penElm.getAttribute(null,"cmpd",false);
		}
		// noFill wins over solidFill; when neither child is present, stroked stays true and
		// strokeColor stays null.
		if(penElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","noFill")!=null){
			stroked=false;
		}
		else if ((lineElm=penElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","solidFill"))!=null){			
			strokeColor=parseSolidColor(lineElm);
		}
		// Always overwrites lineJoin, and becomes "round" when the outline has no join child.
		lineJoin=parseLineJoin(penElm);
		// This must follow the width parse because custom dash lengths are scaled by lineWidth.
		dashPattern=parseLineDash(penElm);
		return true;
	}
		
	public String parseLineJoin(XmlElement penElm) {
		XmlElement lineJoinElm;
		String joinType=null;
		if(penElm==null)return null;
		// bevel is checked before miter, so an outline carrying both is treated as bevel.
		if(penElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","bevel")!=null) {
			joinType="bevel";
		}
		else if ((lineJoinElm=penElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","miter"))!=null) {			
			if(lineJoinElm.hasAttribute(null,"lim"))
				miterLimit=lineJoinElm.getIntAttribute(null,"lim",0)/100000;
			joinType="miter";
		}
		else{
			joinType="round";			
		}
		return joinType;
	}
	
	public float[] parseLineDash(XmlElement penElm) {
		XmlElement dashElm;
		XmlElement[] dashStopsElms;
		float dashPattern[]=null;
		int dashValue;
		String dashId="";
		if(penElm==null)return null;
		// A custDash with no ds children falls through to the preset check below.
		if((dashElm=penElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","custDash"))!=null) {
			if((dashStopsElms=dashElm.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main","ds"))!=null) {
				// each dash stop yields a dash length and a space length
				dashPattern=new float[dashStopsElms.length*2]; 
				for(int i=0;i<dashPattern.length;i+=2) {
					dashValue=dashStopsElms[i/2].getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","d",0);
					dashPattern[i]=dashValue/100000f*lineWidth;
					dashValue=dashStopsElms[i/2].getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","sp",0);
					dashPattern[i+1]=dashValue/100000f*lineWidth;
				}
				return dashPattern;
			}
		}
		if((dashElm=penElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","prstDash"))!=null) {
			if(dashElm.hasAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","val")) {
				dashId=dashElm.getAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","val",true);
				if(dashId.equals("dash")) {
					dashPattern=new float[] {10,5};
				}
				else if(dashId.equals("dashDot")) {
					dashPattern=new float[] {18,13,5,13};
				}
				else if (dashId.equals("dot")) {
					// Dots scale with the line width, so a width of 3 gives {3,6}; at zero width
					// the pattern is fixed at {1,2}.
					dashPattern=lineWidth>0 ? new float[] {lineWidth,2*lineWidth} : new float[] {1,2};
				}
				else if (dashId.equals("lgDash")) {
					dashPattern=new float[] {40,15};
				}
				else if (dashId.equals("lgDashDot")) {
					dashPattern=new float[] {40,15,5,15};
				}
				else if (dashId.equals("lgDashDotDot")) {
					dashPattern=new float[] {40,15,5,15,5,15};
				}				
			}
		}
		return dashPattern;
	}
	
	/**
	 * Returns the color given by the first recognised child, or white when none is present. For a
	 * scheme color it only records the name and returns null.
	 */
	public Color parseSolidColor(XmlElement lineElm) {
		XmlElement colorElm,colorTransformElm;
 		Color baseColor=null;
 		int red,green,blue,alpha;
 		
		if((colorElm=lineElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","prstClr"))!=null) {
			if(colorElm.hasAttribute(null,"val"))
				baseColor=ColorManager.convertFromString(colorElm.getAttribute(null,"val",false));
		}
		else if((colorElm=lineElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","schemeClr"))!=null) {
			if(colorElm.hasAttribute(null,"val")) {
				schemeColor=colorElm.getAttribute(null,"val",false);
				return null;
			}
		}
		else if((colorElm=lineElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","scrgbClr"))!=null) {
			red=0;green=0;blue=0;
			if(colorElm.hasAttribute(null,"r"))
				red=colorElm.getIntAttribute(null,"r",0);
			if(colorElm.hasAttribute(null,"g"))
				green=colorElm.getIntAttribute(null,"g",0);
			if(colorElm.hasAttribute(null,"b"))
				blue=colorElm.getIntAttribute(null,"b",0);
			// Channels are given in thousandths of a percent, so r=50000 becomes 50000*255/100000
			// = 127.
			baseColor=new Color(red*255/100000,green*255/100000,blue*255/100000);
		}
		else if((colorElm=lineElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","srgbClr"))!=null) {
			if(colorElm.hasAttribute(null,"val"))
				baseColor=ColorManager.convertFromString(colorElm.getAttribute(null,"val",false));
		}
		else {
			return new Color(255,255,255);			
		}
		red=baseColor.getRed();
		green=baseColor.getGreen();
		blue=baseColor.getBlue();
		alpha=baseColor.getAlpha();
		
		// Each red, green, blue or alpha child replaces its channel outright rather than adjusting
		// it: an alpha of 50000 sets alpha to 127.
		colorTransformElm=colorElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","red");
		if(colorTransformElm!=null)
			red=colorTransformElm.getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","val",0)*255/100000;
		colorTransformElm=colorElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","green");
		if(colorTransformElm!=null)
			green=colorTransformElm.getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","val",0)*255/100000;
		colorTransformElm=colorElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","blue");
		if(colorTransformElm!=null)
			blue=colorTransformElm.getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","val",0)*255/100000;
		colorTransformElm=colorElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","alpha");
		if(colorTransformElm!=null)
			alpha=colorTransformElm.getIntAttribute("http://schemas.openxmlformats.org/drawingml/2006/main","val",0)*255/100000;

		return new Color(red,green,blue,alpha);	
	}

	
	public String getLineEndCap() {
		return lineEndCap;
	}

	public void setLineEndCap(String lineEndCap) {
		this.lineEndCap = lineEndCap;
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}
	
	public String getLineJoin() {
		return lineJoin;
	}
	
	public void setLineJoin(String value) {
		lineJoin=value;
	}
	
	public float getMilterLimit() {
		return miterLimit;
	}

	public void setMiterLimit(float limit) {
		miterLimit=limit;
	}
	
	public float[] getDashPattern() {
		return dashPattern;
	}

	public void setDashPattern(float[] pattern) {
		dashPattern=pattern;
	}
	
	public boolean isStroked() {
		return stroked;
	}

	public void setStroked(boolean stroked) {
		this.stroked = stroked;
	}
	
	public String getSchemeColor() {
		return schemeColor;
	}
	
	public void setSchemeColor(String schemeColor) {
		this.schemeColor = schemeColor;
	}
}

/*
 * Evaluates DrawingML custom geometry. Shape guides from a preset geometry element, optional
 * caller-supplied adjust values, and the avLst and gdLst lists are evaluated into one
 * name-to-Double map, and then the text rectangle and each path element are built against that
 * map. A guide formula is a set of space-separated tokens whose operands are numbers, earlier
 * guide names, or built-in names computed from the bounding rectangle. Because the rect and paths
 * resolve names through the map, guides must be loaded first, so both constructors call parse
 * last. ShapePath objects are built with a reference to this instance.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomGeometry {
	//"a:avLst" and "a:gdLst" tag do the same thing. 
	private HashMap shapeGuideMap= new HashMap();
	/**
	 * Size used by built-in names such as w, h, r, b and hd2. Only its width and height are read,
	 * never x or y.
	 */
	private Rectangle2D.Float boundingRect;
	//"a:rect" tag
	private Rectangle2D.Float textRect=null;
	//"a:pathLst"
	private ArrayList pathList;
	public CustomGeometry(XmlElement customGeometryTag, Rectangle2D.Float boundingRect, XmlElement prstGeom){
		this.boundingRect= boundingRect;
		// Preset guides are loaded first so they take precedence over avLst and gdLst entries of
		// the same name, which parseShapeGuide skips.
		if(prstGeom!=null){
			parseShapeGuide(prstGeom);
		}
		parse(customGeometryTag);
	}
	//parses custom geometry
	public CustomGeometry(XmlElement customGeometryTag, Rectangle2D.Float boundingRect,XmlElement prstGeom, HashMap bound){
		this.boundingRect= boundingRect;
		if(prstGeom!=null){
			parseShapeGuide(prstGeom);
		}
		// Entries in bound overwrite preset guides of the same name. Because they are stored
		// before parse runs, they also win over avLst and gdLst.
		Iterator iterator = bound.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry pairs = (Map.Entry)iterator.next();
			String key = (String) pairs.getKey();
			Float value = (Float) pairs.getValue();
			// Each Float is scaled by 100000 and passed through the val formula, so 0.25 becomes
			// "val 25000.0" and is stored as 25000.0.
			String realValue = "val " + (value * 100000);
			Double result = evaluateFormula(realValue);
			shapeGuideMap.put(key, result);
		}
		parse(customGeometryTag);
	}
	
	/**
	 * Returns false for a null tag, a missing pathLst or a null path array, and pathList then
	 * keeps its prior value. An empty path array still returns true with an empty list. Guides are
	 * read before rect and paths because both resolve names through shapeGuideMap.
	 */
	public boolean parse(XmlElement customGeometryTag){
            if (customGeometryTag == null) {
                return false;
            }
		XmlElement temp= customGeometryTag.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","avLst");
		if(temp!=null){
			parseShapeGuide(temp);
		}
		temp= customGeometryTag.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","gdLst");
		if(temp!=null){
			parseShapeGuide(temp);
		}
		XmlElement shapeRectTag= customGeometryTag.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","rect");
		if(shapeRectTag!=null){
			parseShapeTextRect(shapeRectTag);
			}
		XmlElement shapePathTag= customGeometryTag.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","pathLst");
                if (shapePathTag == null) {
                    return false;
                }
		XmlElement []pathArrays= shapePathTag.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "path");
                if (pathArrays == null) {
                    return false;
                }
		// A new list replaces any earlier one, so calling parse again discards previous paths.
		pathList= new ArrayList();
		for(int i=0;i<pathArrays.length; i++){
			pathList.add(new ShapePath(pathArrays[i],this));
		}
            return true;
	}
	
	

	/**
	 * Evaluates each gd child in document order, so a formula can name guides defined earlier in
	 * this list or in a list parsed before it. A name that is already present is ignored, and
	 * entries with an empty name or formula are skipped. A formula that evaluateFormula cannot
	 * handle is stored as null.
	 */
	private void parseShapeGuide(XmlElement prstGeom) {
		XmlElement[] temp=prstGeom.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main","gd");
                if (temp == null) {
                    return;
                }
		for(int i=0;i<temp.length;i++){
			String a=temp[i].getAttribute(null, "name", false);
			String b= temp[i].getAttribute(null,"fmla", false);
			if(a.length()==0 || b.length()==0){continue;}
			if(shapeGuideMap.containsKey(a)){continue;}
			shapeGuideMap.put(a,evaluateFormula(b));
		}
		
	}


	private Double evaluateFormula(String formula) {
		Double result=null;
		
		try {
			
		
		String[] fmla=formula.split(" ",0);
		if(fmla==null || fmla.length<2){ return null;}
		double v1=0,v2=0,v3=0;
		v1=evaluateArgument(fmla[1],false);
		if(fmla.length>2){v2=evaluateArgument(fmla[2],false);}
		if(fmla.length>3){v3=evaluateArgument(fmla[3],false);}
		if(fmla[0].equals("val")){
			result= new Double(v1);
		}else if(fmla[0].equals("+-")){
			result=new Double(v1+v2-v3);
		}else if(fmla[0].equals("*/")){
			result=new Double((v1*v2)/v3);
		}else if(fmla[0].equals("+/")){
			result=new Double((v1+v2)/v3);
		}else if(fmla[0].equals("?:")){
			result=new Double((v1>0?v2:v3));
		}else if(fmla[0].equals("abs")){
			result=new Double(Math.abs(v1));
		}else if(fmla[0].equals("at2")){
			// The result is in 60000ths of a degree, so "at2 1 1" gives 45 degrees, that is
			// 2700000.
			result=new Double(Math.toDegrees(Math.atan2(v2, v1)) * 60000);
		}else if(fmla[0].equals("cat2")){
                    // atan2 keeps the quadrant of the angle, including when the x argument is 0.
                    result=new Double(v1*Math.cos(Math.atan2(v3, v2)));
		}else if(fmla[0].equals("cos")){
			// The angle operand is divided by 60000 before conversion to radians, matching at2.
			// For example, "cos 10 5400000" is 10*cos(90°), about 0.
			result=new Double(v1*Math.cos(Math.toRadians(v2/60000)));
		}else if(fmla[0].equals("max")){
			result=new Double(Math.max(v1, v2));
		}else if(fmla[0].equals("min")){
			result=new Double(Math.min(v1, v2));
		}else if(fmla[0].equals("mod")){
			// mod is the Euclidean length of the three operands, so "mod 3 4 0" gives 5.
			result=new Double(Math.sqrt(Math.pow(v1, 2)+Math.pow(v2, 2)+Math.pow(v3, 2)));
		}else if(fmla[0].equals("pin")){
			// Clamps v2 into the range from v1 to v3, so "pin 0 150 100" gives 100.
			if(v2<v1){
				result=new Double(v1);				
			}else if(v2>v3){
				result=new Double(v3);
			}else{
				result=new Double(v2);
			}
		}else if(fmla[0].equals("sat2")){
                    result=new Double(v1*Math.sin(Math.atan2(v3, v2)));
		}else if(fmla[0].equals("sin")){
			result=new Double(v1*Math.sin(Math.toRadians((v2/60000))));
		}else if(fmla[0].equals("sqrt")){
			result=new Double(Math.sqrt(v1));
		}else if(fmla[0].equals("tan")){
			result=new Double(v1*Math.tan(Math.toRadians(v2/60000)));
		}
		
		return result;
		} catch (Exception e) {
		}
		return null;
	}



	/**
	 * evaluates an argument in a custom formula for a shape. 
	 * @param arg
	 * @param calculateTextRect 
	 * @return if the argument is a number, then returns it's double value,
	 * otherwise, if the argument is a string value, like one of the followings, it returns its numeric value. 
  		3cd4
		3cd8
		5cd8
		7cd8
		cd2
		cd4
		cd8
		l
		t
		r
		b
		hd2
		hd4
		hd5
		hd6
		hd8
		wd2
		wd4
		wd5
		wd6
		wd8
		wd10
		hc
		vc
		ls
		ss
		ssd2
		ssd4
		ssd6
		ssd8
		ssd16
		ssd32
	 */
	public double evaluateArgument(String arg,boolean calculateTextRect) {
		double value=0;
		if(arg==null || arg.length()==0){
			return 0;
		}
		// A token is parsed as a number only when its first character, and its second if there is
		// one, pass isDigit. So "3cd4" falls through to the name checks, while "-5" and "0.5" are
		// parsed. A token like "12x" reaches parseDouble and throws, which evaluateFormula turns
		// into null.
		if(isDigit(arg.charAt(0)) && (arg.length()==1 || isDigit(arg.charAt(1)))){
			value = Double.parseDouble(arg);
			return value;
		}else if(shapeGuideMap.containsKey(arg)){
			return ((Double)shapeGuideMap.get(arg)).doubleValue();
		}
		// The cd values are fractions of 21600000, so cd4 is 5400000, which sin, cos and tan turn
		// into 90 degrees after dividing by 60000.
		if(arg.equals("3cd4")	){
			value=0.75*21600*1000;
		}else if(arg.equals("3cd8")){
			value=0.375*21600*1000;
		}else if(arg.equals("5cd8")){
			value=0.625*21600*1000;
		}else if(arg.equals("7cd8")){
			value=0.875*21600*1000;
		}else if(arg.equals("cd2")){
			value=0.5*21600*1000;
		}else if(arg.equals("cd4")){
			value=0.25*21600*1000;
		}else if(arg.equals("cd8")){
			value=0.125*21600*1000;
		}else if(arg.equals("l")){
			value=0;
		}else if(arg.equals("t")){
			value=0;
		}else if(arg.equals("b")){
			value=boundingRect.height;
		}else if(arg.equals("r")){
			value=boundingRect.width;
		}else if(arg.equals("w")){
			value=boundingRect.width;
		}else if(arg.equals("h")){
			value=boundingRect.height;
		}else if(arg.equals("hc")){
                    value = boundingRect.width / 2;
		}else if(arg.equals("vc")){
			value=boundingRect.height/2;
		}else if(arg.equals("hd2")){
			value=boundingRect.height/2;
		}else if(arg.equals("hd4")){
			value=boundingRect.height/4;
		}else if(arg.equals("hd5")){
			value=boundingRect.height/5;
		}else if(arg.equals("hd6")){
			value=boundingRect.height/6;
		}else if(arg.equals("hd8")){
			value=boundingRect.height/8;
		}else if(arg.equals("wd2")){
			value=boundingRect.width/2;
		}else if(arg.equals("wd4")){
			value=boundingRect.width/4;
		}else if(arg.equals("wd5")){
			value=boundingRect.width/5;
		}else if(arg.equals("wd6")){
			value=boundingRect.width/6;
		}else if(arg.equals("wd8")){
			value=boundingRect.width/8;
		}else if(arg.equals("wd10")){
			value=boundingRect.width/10;
		}else if(arg.equals("ls")){
			// ls is the longer side and ss the shorter one. ssdN divides the shorter side, so a
			// 200 by 100 rectangle gives ssd4 = 25.
			value=(boundingRect.width>boundingRect.height?boundingRect.width:boundingRect.height);
		}else if(arg.equals("ss")){
			value=(boundingRect.width<boundingRect.height?boundingRect.width:boundingRect.height);
		}else if(arg.equals("ssd2")){
			value=boundingRect.width<boundingRect.height?boundingRect.width/2:boundingRect.height/2;
		}else if(arg.equals("ssd4")){
			value=boundingRect.width<boundingRect.height?boundingRect.width/4:boundingRect.height/4;
		}else if(arg.equals("ssd6")){
			value=boundingRect.width<boundingRect.height?boundingRect.width/6:boundingRect.height/6;
		}else if(arg.equals("ssd8")){
			value=boundingRect.width<boundingRect.height?boundingRect.width/8:boundingRect.height/8;
		}else if(arg.equals("ssd16")){
			value=boundingRect.width<boundingRect.height?boundingRect.width/16:boundingRect.height/16;
		}else if(arg.equals("ssd32")){
			value=boundingRect.width<boundingRect.height?boundingRect.width/32:boundingRect.height/32;
		}else{
			// Unknown names yield 0 and are not cached.
			return 0;
		}
		// Built-in values are cached, so later calls keep the value computed from the bounding
		// rectangle at first use, even after setBoundingRect replaces it.
		shapeGuideMap.put(arg,new Double(value));
		return value;
	}
	
	private void parseShapeTextRect(XmlElement shapeRectTag) {
		float l,t,r,b;
		l=(float) evaluateArgument(shapeRectTag.getAttribute(null,"l",false),true);
		t=(float) evaluateArgument(shapeRectTag.getAttribute(null,"t",false),true);
		r=(float) evaluateArgument(shapeRectTag.getAttribute(null,"r",false),true);
		b=(float) evaluateArgument(shapeRectTag.getAttribute(null,"b",false),true);
		// The origin is l and t, and the size is the absolute differences, each divided by 12700.
		// With l=0, r=w and a width of 254000, the text width is 20.
		textRect = new Rectangle2D.Float(l/12700,t/12700,Math.abs(r-l)/12700, Math.abs(b-t)/12700);
	}

	/**
	 * True for '0', '.', '-' and characters that Integer.parseInt reads as a value above 0. Space
	 * and comma are rejected up front, and anything else fails parseInt and returns false.
	 */
	private static boolean isDigit(char c){
		if(c==' ' || c==',') return false;
		try {
			if(c=='0'|| c=='.'|| c=='-' || Integer.parseInt(String.valueOf(c))>0){
				return true;
				}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
		
	}
	public Rectangle2D.Float getBoundingRect() {
		return boundingRect;
	}

	public void setBoundingRect(Rectangle2D.Float boundingRect) {
		// Only names not yet cached in shapeGuideMap see the new size, and textRect is not
		// recomputed.
		this.boundingRect = boundingRect;
	}

	public Rectangle2D.Float getTextRect() {
		return textRect;
	}

	public ArrayList getPathList() {
		return pathList;
	}

}

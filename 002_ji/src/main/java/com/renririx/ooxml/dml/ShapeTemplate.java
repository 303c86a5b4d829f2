/*
 * Builds the ShapeProperties of one shape from its spPr, non-visual and style elements. In a
 * presentation context parse looks up a matching placeholder in the current slide's template by
 * idx and type and passes that shape's properties in as the parent. It then applies the style
 * element and finally the spPr element, so spPr is read last. parseProps is the shorter path
 * without placeholder lookup, and parseStyle resolves lnRef and fillRef indexes through the theme
 * manager. The hidden and hide-geometry flags are kept alongside for callers.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class ShapeTemplate {

	/**
	 * Stays null until parse or parseProps builds it, and also stays null after parse returns
	 * early for a hidden shape with no placeholder.
	 */
	protected ShapeProperties shapeProperties=null;
	protected Context context=null;
	protected RelationshipManager rm=null;
	//
	protected boolean hidden=false;
	protected boolean hideGeometry=false;
	protected boolean inGroup=false;
	
	/////////////////////////////////////////////////
	public ShapeTemplate(){}
	public ShapeTemplate(XmlElement spPrElement, XmlElement nvSpPrElement, XmlElement styleElement, int shapePropertiesType, Context context){
		parse(spPrElement,nvSpPrElement,styleElement,shapePropertiesType,context);
	}
	
	
	public ShapeProperties getShapeProperties(){ return shapeProperties;}
	public void setShapeProperties(ShapeProperties shape){ this.shapeProperties=shape;}
	
	/////////////////////////////////////////////////
	public boolean parse(XmlElement spPrElement, XmlElement nvSpPrElement, XmlElement styleElement, int shapePropertiesType, Context context){
		if(spPrElement==null || nvSpPrElement==null) return false;
		// The relationship manager is taken from the current slide only once, on the first parse
		// in a presentation context; later parses keep it.
		if(rm==null && context.getType()==Context.TYPE_PML)
			rm=((PmlContext)context).getCurrentSlide().getRelationshipManager();
		//
		ShapeTemplate ph=null;
		XmlElement cNvPr=null, nvPr=null, phPr=null;
		String type="";
		long idx=0;
		//
		cNvPr=nvSpPrElement.getChild(null, "cNvPr");
		// Without cNvPr the shape is rejected and nothing is built.
		if(cNvPr==null) return false;
		if(cNvPr.hasAttribute(null, "hidden"))
			hidden=cNvPr.getBooleanAttribute(null, "hidden", false);
		nvPr=nvSpPrElement.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "nvPr");
		if(nvPr!=null)
			phPr=nvPr.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "ph");
		// A hidden shape without a placeholder is not parsed.
		if(phPr==null && hidden)
			return true;
		// ctrTitle is mapped to title before the lookup, so a centre title matches the template's
		// title shape.
		if(phPr!=null){
			if(phPr.hasAttribute(null, "type")) type=mapIdenticalPhTypes(phPr.getAttribute(null, "type", true));
			if(phPr.hasAttribute(null, "idx")) idx=phPr.getLongAttribute(null, "idx", 0);
			// A ph element with neither type nor idx is looked up as an obj placeholder with idx
			// 0.
			if(type=="" && idx==0) type="obj";
			SlideTemplate slideTemplate=((PmlContext)context).getCurrentSlide().getSlideTemplate();
			if(slideTemplate!=null)
				ph=slideTemplate.getShape(idx,type);
		}
		//
		if(context.getType()==Context.TYPE_PML){
			if(ph==null)
				shapeProperties=new ShapeProperties(context,shapePropertiesType);
			else
				shapeProperties=new ShapeProperties(context,shapePropertiesType,ph.getShapeProperties());
			//
			SlideTemplate slideTemplate=((PmlContext)context).getCurrentSlide();
			// The manager is only set on the properties when it differs from the current slide's
			// own, which happens when rm was captured on an earlier slide.
			if(rm!=slideTemplate.getRelationshipManager())
				shapeProperties.setRm(rm);
		}else if(context.getType()==Context.TYPE_WML)
			shapeProperties=new ShapeProperties(context,shapePropertiesType,null);
		//
		if(type.length()>0 || idx!=0)
			shapeProperties.setPlaceholderProperty(idx, type);
		// The placeholder property is only recorded when a type or idx exists; the style is
		// applied before spPr, so shape-level settings are parsed last.
		parseStyle(styleElement,context,shapeProperties);
		shapeProperties.parse(spPrElement);
		return true;
	}
			

	/////////////////////////////////////////////////
	public boolean parseProps(XmlElement spPrElement, XmlElement nvPropsElement, XmlElement styleElement, int shapePropertiesType, Context context){
		// Unlike parse, no placeholder or relationship manager is involved and no parent
		// properties are passed; only the hidden flag is read from the non-visual element.
		if(spPrElement==null) return false;
		if(nvPropsElement!=null && nvPropsElement.hasAttribute(null, "hidden"))
			hidden=nvPropsElement.getBooleanAttribute(null, "hidden", false);
		//
		shapeProperties=new ShapeProperties(context,shapePropertiesType,null);
		parseStyle(styleElement,context,shapeProperties);
		shapeProperties.parse(spPrElement);
		return true;
	}
	
	
	public boolean isHidden(){ return hidden;}
	public void setHidden(boolean hidden){ this.hidden=hidden;}
	public boolean isGrouped(){ return inGroup;}
	
	
	/////////////////////////////////////////////////
	private String mapIdenticalPhTypes(String phType){
		// Case is ignored for ctrTitle; any other type is returned unchanged.
		if(phType.equalsIgnoreCase("ctrTitle"))
			return "title";
		else return phType;
	}

	/////////////////////////////////////////////////
	public void parseStyle(XmlElement styleElement, Context context, ShapeProperties shape){
		// A missing style element leaves the shape as it is.
		if(styleElement==null) return;
		//
		XmlElement el=null;
		int idx=0;
		// line (outline) style
		el=styleElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnRef");
		if(el!=null){
			// A missing idx reads as 0 and is still passed to the theme manager; color children of
			// lnRef set the stroke color even when no theme line style is found.
			idx=el.getIntAttribute(null, "idx", 0);
			LineStyle lineStyle=context.getThemeManager().getLineStyle(idx);
			if(lineStyle!=null)
				shape.setOutlineStyle(lineStyle);
			//
			if(el.hasChildren())
				shape.setStrokeColor(shape.parseSolidColor(el));
		}
		// fill style
		el=styleElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fillRef");
		if(el!=null){
			idx=el.getIntAttribute(null, "idx", 0);
			FillStyle fillStyle=context.getThemeManager().getFillStyle(idx);
			// The theme fill is only applied when it exists and fillRef has color children; the
			// slide's color map is passed only in a presentation context, so scheme names can be
			// remapped there.
			if(fillStyle!=null && el.hasChildren()){
				HashMap colorMap=null;
				if(context.getType()==Context.TYPE_PML)
					colorMap=((PmlContext)context).getCurrentSlide().getColorMap();
				if(fillStyle.getFillType()==FillStyle.FILL_TYPE_SOLID){
					SolidFill solidFill=(SolidFill)fillStyle;
					solidFill.parseSolidColor(el,context.getThemeManager(),colorMap);
				}else if(fillStyle.getFillType()==FillStyle.FILL_TYPE_GRADIENT){
					GradientFill gradientFill=(GradientFill)fillStyle;
					// For a gradient only the first and last stops are recoloured from fillRef;
					// stops between them keep their colors.
					ArrayList stopList=gradientFill.getGradientStopList();
					((GradientFill.GradientStop)stopList.get(0)).fill.parseSolidColor(el,context.getThemeManager(),colorMap);
					((GradientFill.GradientStop)stopList.get(stopList.size()-1)).fill.parseSolidColor(el,context.getThemeManager(),colorMap);
				}
				shape.setFillStyle(fillStyle);
			}
		}
		// text and effect styles are not parsed here.
	}
	
	//
	public boolean isHideGeometry(){ return hideGeometry;}
	public void setHideGeometry(boolean hideGeometry){ this.hideGeometry=hideGeometry;}
	
}

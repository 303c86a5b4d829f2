/*
 * Reads a DrawingML run-properties element into the inherited flow-model character fields: text
 * colour, highlight, hyperlink styling, the three script font slots, bold, italic, baseline,
 * strike, size, underline and caps. Most fields change only when their child element or attribute
 * is present, so the constructor defaults or an earlier parse survive otherwise. Theme font
 * references are resolved through the context's theme manager, and colours are built by SolidFill
 * with the given colour map. hasDirectFontStyle records whether a solidFill supplied the colour.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class RunProperties extends com.renririx.ooxml.flowmodel.RunProperties
{
	/**
	 * True only when a solidFill child set the colour; a noFill or a hyperlink colour leaves it
	 * false.
	 */
	boolean hasDirectFontStyle;
	public RunProperties()
	{
		hasDirectFontStyle = false;
	}
	public RunProperties(XmlElement runPropsNode, Context context, HashMap<String, String> colorMap)
	{
		hasDirectFontStyle = false;
		// A null node makes parse return at once, leaving every field at its default.
		parse(runPropsNode, context, colorMap);
	}
	
	public void parse(XmlElement runPropsNode, Context context, HashMap<String, String> colorMap)
	{
		if(runPropsNode == null)
			return;
		
		// noFill wins over solidFill: when both are present the colour becomes null and solidFill
		// is never read.
		XmlElement fillNode =  runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "noFill");
		if( fillNode != null)
			this.color = null;
		else
		{
			fillNode= runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
			if(fillNode != null)
			{
				SolidFill fill = new SolidFill(fillNode, context.getThemeManager(), colorMap);
				this.color = fill.getFillColor();
				hasDirectFontStyle = true;
			}
		}
		
		
		XmlElement hCNode = runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","highlight");
		if(hCNode != null)
		{
			SolidFill hCFill = new SolidFill(hCNode, context.getThemeManager(), colorMap);
			this.shading = hCFill.getFillColor();
		}
	
		// A hyperlink replaces any colour chosen above with the theme's hlink colour and turns
		// underline on, but only when a theme manager exists; a later u="none" still clears the
		// underline.
		XmlElement linkNode =	 runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "hlinkClick");
		if (linkNode != null)
		{
			if(context.getThemeManager() != null)
			{
				this.color = context.getThemeManager().getColor("hlink");
				this.underline = 1;
			}
		}
		
		
		XmlElement latinNode = runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",	"latin");
		if(latinNode!= null)
		{
			if(latinNode.hasAttribute(null, "typeface"))
				this.asciiFontName = getFontName(latinNode.getAttribute(null,"typeface", false), context);
		}
		
		XmlElement csXmlElement = runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",	"cs");
		if(csXmlElement != null)
		{
			if(csXmlElement.hasAttribute(null, "typeface"))
				this.complexScriptFontName = getFontName(csXmlElement.getAttribute(null,"typeface", false),context);
		}
		
		XmlElement eaNode = runPropsNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main",	"ea");
		if(eaNode != null)
		{
			if(eaNode.hasAttribute(null, "typeface"))
				this.eastAsianFontName = getFontName(eaNode.getAttribute(null,"typeface", false), context);
		}
		
		if(runPropsNode.hasAttribute(null,"b"))
		{
			// Bold and italic become 1 or 0 only when the attribute exists, so an absent attribute
			// keeps the previous value.
			this.bold = (runPropsNode.getBooleanAttribute(null,"b", false))? 1:0;
		}
		
		if(runPropsNode.hasAttribute(null,"i"))
			this.italic = (runPropsNode.getBooleanAttribute(null,"i", false))? 1:0;
		
		if(runPropsNode.hasAttribute(null,"baseline"))
		{
			// Only the sign of baseline is kept: 30000 gives 1 and -25000 gives -1, while 0 leaves
			// superscript unchanged.
			if(runPropsNode.getIntAttribute(null,"baseline",0) > 0)
				this.superscript = 1;
			else if(runPropsNode.getIntAttribute(null,"baseline",0) < 0)
					this.superscript = -1;
		}
		
		if(runPropsNode.hasAttribute(null,"strike"))
		{
			String strikeString = runPropsNode.getAttribute(null,"strike", false);
		
			// An unrecognised strike value leaves strike as it was.
			if(strikeString.equals("sngStrike"))
				this.strike = 1;
			else if(strikeString.equals("dblStrike"))
				this.strike = 2;
			else if(strikeString.equals("noStrike"))
				this.strike = 0;
		}
		
		
		// sz is in hundredths of a point and integer division truncates, so 1050 becomes 10; both
		// sizes get the same value.
		if(runPropsNode.hasAttribute(null, "sz"))
			this.fontSize = this.csFontSize = runPropsNode.getIntAttribute(null, "sz", 0) / 100;	
		
		if(runPropsNode.hasAttribute(null, "u"))
		{
			// Any value other than "none", such as "dbl" or "wavy", is stored as the single
			// underline value 1.
			if(runPropsNode.getAttribute(null, "u",false).equals("none"))
				this.underline = 0;
			else
				this.underline = 1;
		}
		
		if(runPropsNode.hasAttribute(null, "cap"))
		{
			String cap = runPropsNode.getAttribute(null, "cap",false);
			// "none" sets caps to -1 without clearing smallCaps, and "small" sets smallCaps
			// without touching caps.
			if(cap.equals("none"))
				this.caps = -1;
			else if(cap.equals("small"))
				this.smallCaps = 1;
			else if(cap.equals("all"))
				this.caps = 1;
		}
		
		// Runs on every call, so the high-ANSI font always mirrors whatever asciiFontName holds,
		// even when no latin element was present.
		this.highAnsiFontName = asciiFontName;
		
	}

	/**
	 * Theme font references such as +mj-lt map to the major or minor theme fonts, matched
	 * case-insensitively; any other typeface is returned as it is. Without a theme manager
	 * every typeface is returned as it is.
	 */
	private String getFontName(String typeface, Context context)
	{
		String mappedFont = typeface;
		if(context.getThemeManager() == null)
			return mappedFont;
		if(typeface.compareToIgnoreCase("+mj-lt") ==0)
		{
			mappedFont = context. getThemeManager().getFont("majorAscii");
		}
		else if(typeface.compareToIgnoreCase("+mn-lt") ==0)
		{
			mappedFont = context.getThemeManager(). getFont("minorAscii");
		}
		else if(typeface.compareToIgnoreCase("+mj-ea") ==0)
		{
			mappedFont = context.getThemeManager(). getFont("majorEast");
		}
		else if(typeface.compareToIgnoreCase("+mn-ea") ==0)
		{
			mappedFont = context.getThemeManager(). getFont("minorEast");
		}
		else if(typeface.compareToIgnoreCase("+mj-cs") ==0)
		{
			mappedFont = context.getThemeManager(). getFont("majorComplex");
		}
		else if(typeface.compareToIgnoreCase("+mn-cs") ==0)
		{
			mappedFont = context.getThemeManager(). getFont("minorComplex");
		}
		
		return mappedFont;
	}
	
	/**
	 * The product is truncated: 18 × 0.95 = 17.1 gives 17. The complex-script size is overwritten
	 * with the Latin size, so a separate value is lost.
	 */
	public void scaleFontSize(float factor)
	{	
		this.fontSize = (int)(this.fontSize * factor);
		this.csFontSize = this.fontSize;
	}

	public boolean isHasDirectFontStyle() {
		return hasDirectFontStyle;
	}
	
}

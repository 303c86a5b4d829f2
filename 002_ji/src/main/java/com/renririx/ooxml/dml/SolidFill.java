/*
 * Resolves a DrawingML solid fill element into one java.awt Color. parseSolidColor takes the first
 * color child it finds in the order prstClr, schemeClr, scrgbClr, srgbClr, hslClr, and falls back
 * to white. It then applies any red, green, blue, alpha, shade, tint, lumMod and lumOff child of
 * that color element to the base color. Scheme names are remapped through the optional color map
 * and resolved through the optional theme manager. The channel and effect fields hold working
 * state between these steps.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.HashMap;

public class SolidFill extends FillStyle {

	
	// The resolved fill color.
	private Color fillColor=null;
	// If we have a name from theme-colors list.
	private String schemeColor="";  // can be empty when it is not filled with scheme-color
	
	
	/**
	 * Working channels in 0 to 255, starting at 255; they keep their values when no base color is
	 * resolved.
	 */
	int red=255;
	int green=255;
	int blue=255;
	int alpha=255;
	
	/**
	 * Effect factors; 1 for shade, tint and lumMod and 0 for lumOff mean no change.
	 */
	float shade=1f;
	float tint=1f;
	float lumMod=1f;
	float lumOff=0f;
	
	
	/////////////////////////////////////////////////
	public SolidFill(XmlElement solidFillElement){
		super(FillStyle.FILL_TYPE_SOLID);
		// Without a theme manager a scheme color resolves no base color, so the final color is
		// built from the channel fields, which start at 255.
		parseSolidColor(solidFillElement, null,null);
	}
	
	public SolidFill(XmlElement solidFillElement, ThemeManager themeManager, HashMap pptColorMap ){
		super(FillStyle.FILL_TYPE_SOLID);
		parseSolidColor(solidFillElement,themeManager,pptColorMap);
	}
	
	public SolidFill(){
		super(FillStyle.FILL_TYPE_SOLID);
	}
	
	/////////////////////////////////////////////////
	public void parseSolidColor(XmlElement solidFillElement, ThemeManager themeManager, HashMap pptColorMap){
		// A null element leaves fillColor and schemeColor unchanged.
		if(solidFillElement==null) return;
		//
		XmlElement colorChild=null, effectColorElement=null;
		// 0- Check for preset color first (<preset-color>)
		colorChild=solidFillElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "prstClr");
		if(colorChild!=null){
			if(colorChild.hasAttribute(null, "val"))
				fillColor=ColorManager.convertFromString(colorChild.getAttribute(null, "val", false));
		// 1- Check for schemeClr then (<scheme-color>)
		}else if((colorChild=solidFillElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "schemeClr"))!=null){
			if(colorChild.hasAttribute(null, "val")){
				schemeColor=colorChild.getAttribute(null, "val", false);
				// The color map can replace the scheme name before the theme lookup, and the
				// replaced name is what schemeColor keeps.
				if(pptColorMap!=null && pptColorMap.containsKey(schemeColor))
					schemeColor=(String)pptColorMap.get(schemeColor);
				// by now we have a color name. find its value
				// through an available theme.
				if(themeManager!=null)
					fillColor=themeManager.getColor(schemeColor);
			}
		// 2- Check for RGB values (<color>)
		}else if((colorChild=solidFillElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "scrgbClr"))!=null){
			int red=0, green=0, blue=0;
			if(colorChild.hasAttribute(null, "r")) red=colorChild.getIntAttribute(null, "r", 0);
			if(colorChild.hasAttribute(null, "g")) green=colorChild.getIntAttribute(null, "g", 0);
			if(colorChild.hasAttribute(null, "b")) blue=colorChild.getIntAttribute(null, "b", 0);
			// Values out of 100000 map to 0..255 with integer division, e.g. r 50000 gives
			// 12750000/100000 = 127.
			fillColor=new Color(red*255/100000,green*255/100000,blue*255/100000);
		}else if((colorChild=solidFillElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr"))!=null){
			if(colorChild.hasAttribute(null, "val"))
				fillColor=ColorManager.convertFromString(colorChild.getAttribute(null, "val", false));
		// 3- HSL color
		}else if((colorChild=solidFillElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "hslClr"))!=null){
			// hue is divided by 60000, and lum and sat by 1000, before HSLColor converts them.
			float hue=colorChild.getIntAttribute(null, "hue", 0)/60000f;
			float lum=colorChild.getIntAttribute(null, "lum", 0)/1000f;
			float sat=colorChild.getIntAttribute(null, "sat", 0)/1000f;
			fillColor=(new HSLColor(hue,sat,lum)).getRGB();
		}
		// otherwise set color to white!
		else{
			// With no recognised child the color is white, and because colorChild is null no
			// effects are applied.
			fillColor=new Color(255,255,255);
		}
		//
		if(colorChild==null) return;
		// 4- If there exist effects, apply them.
		//    They are applied in the fixed sequence below, not in the
		//    order of their occurrence in the color element.
		if(fillColor!=null){
			// A resolved base color seeds the channels; otherwise they keep their current values.
			red=fillColor.getRed();
			green=fillColor.getGreen();
			blue=fillColor.getBlue();
			alpha=fillColor.getAlpha();
		}
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "red"))!=null)
			red=effectColorElement.getIntAttribute(null, "val", 0)*255/100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "green"))!=null)
			green=effectColorElement.getIntAttribute(null, "val", 0)*255/100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "blue"))!=null)
			blue=effectColorElement.getIntAttribute(null, "val", 0)*255/100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "alpha"))!=null)
			alpha=effectColorElement.getIntAttribute(null, "val", 0)*255/100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "shade"))!=null)
			shade=effectColorElement.getFloatAttribute(null, "val", 0)/(float)100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tint"))!=null)
			tint=effectColorElement.getFloatAttribute(null, "val", 0)/(float)100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lumMod"))!=null)
			lumMod=effectColorElement.getFloatAttribute(null, "val", 0)/(float)100000;
		if((effectColorElement=colorChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lumOff"))!=null)
			lumOff=effectColorElement.getFloatAttribute(null, "val", 0)/(float)1000;
		// Apply shade
		if(shade!=1){
			// Shade scales towards black: red 200 with shade 0.5 becomes 100.
			red=(int)(red*shade);
			green=(int)(green*shade);
			blue=(int)(blue*shade);
		}
		// Apply tint
		if(tint!=1){
			// Tint blends towards white: red 0 with tint 0.4 gives 255*0.6 = 153.
			red=(int)(red*tint+255*(1-tint));
			green=(int)(green*tint+255*(1-tint));
			blue=(int)(blue*tint+255*(1-tint));
		}
		// Apply lum-mod
		HSLColor hslColor=null;
		// lumMod is only used when below 1; both luminance steps work on the same HSLColor, so
		// lumOff is added after the lumMod scaling.
		if(lumMod<1){
			if(hslColor==null)
				hslColor=new HSLColor((new Color(red,green,blue,alpha)));
			hslColor.adjustLuminance(hslColor.getLuminance()*lumMod);
		}
		// Apply lum-off
		if(lumOff!=0){
			if(hslColor==null)
				hslColor=new HSLColor(new Color(red,green,blue,alpha));
			hslColor.adjustLuminance(hslColor.getLuminance()+lumOff);
		}
		//
		if(hslColor==null)
			fillColor=new Color(red,green,blue,alpha);
		else fillColor=hslColor.getRGB();
		
		
	}	
	
	/////////////////////////////////////////////////
	public Color getFillColor(){ return fillColor;}
	public void setFillColor(Color fillColor){ this.fillColor=fillColor;}
	
	public String getSchemeColor(){ return schemeColor;}
	public void setSchemeColor(String schemeColor){ this.schemeColor=schemeColor;}
	
	
	
}

/*
 * Takes the default font colour and size from a text-properties element by walking p, pPr and
 * defRPr. If any level is missing, the values stay black and -1.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.HashMap;

/**
 * Holds information about text properties of a data point style
 * 
 */
public class TextProperties {

	private Color fontColor = Color.BLACK;
	/**
	 * -1 means that no sz attribute was found.
	 */
	private int fontSize = -1;
	private Context context;
	
	public TextProperties(XmlElement txPr, Context context) {
		this.context = context;
		parse(txPr);
	}
	
	private void parse(XmlElement txPr) {

		Color fColor;
		
		if (txPr == null)
			return;
		
		XmlElement p = txPr.getChild(null, "p");
		if (p != null) {
			XmlElement pPr = p.getChild(null, "pPr");
			if (pPr != null) {
				XmlElement defRPr = pPr.getChild(null, "defRPr");
				if (defRPr != null) {
					XmlElement solidFillElem = defRPr.getChild(null, "solidFill");
					HashMap clrMap = null;
					if (context.getRenderingContext().getMode() == RenderingContext.MODE_PML)
						clrMap = ((PmlContext) context).getCurrentSlide().getColorMap();
					// The element is passed to SolidFill even when defRPr has no solidFill child;
					// only a non-null result replaces black.
					fColor = new SolidFill(solidFillElem, context.getThemeManager(), clrMap).getFillColor();
					if (fColor != null)
						fontColor = fColor;
					// size is given in hundredths of a point
					if (defRPr.hasAttribute(null, "sz"))
						fontSize = defRPr.getIntAttribute(null, "sz", -1) / 100;
				}
			}        	
		}
	}
	
	public Color getFontColor() {
		return fontColor;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
}

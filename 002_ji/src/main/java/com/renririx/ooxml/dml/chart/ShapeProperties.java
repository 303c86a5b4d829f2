/*
 * Turns a shape-properties element into a line width in points, a line colour, a dash style code
 * and a fill colour. Colours are resolved through SolidFill with the theme manager. In PML mode
 * the current slide's colour map is also passed. A null element keeps the defaults: width 0.75,
 * dash style 6 (solid) and no colours.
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
 * Holds information about shape properties of a data point style
 * 
 */
public class ShapeProperties {

	private Context context;
	private Color fillColor = null;
	private float lineWidth = 0.75f;
	private Color lineColor = null;
	/**
	 * Codes 0 to 10 stand for the preset dash names matched in parse; 6 is solid.
	 */
	private int dashStyle = 6;
	
	public ShapeProperties(XmlElement spPr, Context context) {
		this.context = context;
		parse(spPr);
	}
	
	/**
	 * Width and colours are gathered in locals and stored together at the end, while dashStyle is
	 * written to the field straight away.
	 */
	private void parse(XmlElement spPr) {
		
		Color lColor = null;
		float lWidth = 0.75f;
		Color fColor = null;
		
		if (spPr == null)
			return;
		
		XmlElement ln = spPr.getChild(null, "ln");
		if (ln != null) {
			// line width is given in EMUs (12700 per point)
			lWidth = ln.getFloatAttribute(null, "w", 0.75f) / 12700f;
			XmlElement lnSolidFill = ln.getChild(null, "solidFill");
			if (lnSolidFill != null) {
				HashMap clrMap = null;
				// The context is cast to PmlContext only in PML mode, to fetch the slide colour
				// map; other modes pass a null map.
				if (context.getRenderingContext().getMode() == RenderingContext.MODE_PML)
					clrMap = ((PmlContext) context).getCurrentSlide().getColorMap();
				lColor = new SolidFill(lnSolidFill, context.getThemeManager(), clrMap).getFillColor();        	
			}
			XmlElement prstDash = ln.getChild(null, "prstDash");
			// A name outside the eleven listed leaves dashStyle as it was.
			if (prstDash != null && prstDash.hasAttribute(null, "val")) {
				String dash = prstDash.getAttribute(null, "val", true);
				if (dash.equals("dash"))
					dashStyle = 0;
				else if (dash.equals("dashDot"))
					dashStyle = 1;
				else if (dash.equals("dot"))
					dashStyle = 2;
				else if (dash.equals("lgDash"))
					dashStyle = 3;    			
				else if (dash.equals("lgDashDot"))
					dashStyle = 4;
				else if (dash.equals("lgDashDotDot"))
					dashStyle = 5;
				else if (dash.equals("solid"))
					dashStyle = 6;
				else if (dash.equals("sysDash"))
					dashStyle = 7;
				else if (dash.equals("sysDashDot"))
					dashStyle = 8;
				else if (dash.equals("sysDashDotDot"))
					dashStyle = 9;
				else if (dash.equals("sysDot"))
					dashStyle = 10;
			}
		}
		
		// The fill colour comes from spPr's own solidFill, not from the one inside ln.
		XmlElement solidFill = spPr.getChild(null, "solidFill");
		if (solidFill != null) {
			HashMap clrMap = null;
			if (context.getRenderingContext().getMode() == RenderingContext.MODE_PML)
				clrMap = ((PmlContext) context).getCurrentSlide().getColorMap();
			fColor = new SolidFill(solidFill, context.getThemeManager(), clrMap).getFillColor();        	
		}
		
		// Reached only when spPr is not null; a missing ln or solidFill stores a null colour or
		// the 0.75 width.
		fillColor = fColor;
		lineWidth = lWidth;
		lineColor = lColor;
		
	}

	public Color getFillColor() {
		return fillColor;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public int getDashStyle() {
		return dashStyle;
	}
	
	

}

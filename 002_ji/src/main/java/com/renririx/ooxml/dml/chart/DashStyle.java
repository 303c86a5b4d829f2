/*
 * Turns a dash style constant and a line width into a java.awt Stroke for drawing chart lines.
 * getStroke picks a dash array for each constant and builds a butt-capped, miter-joined
 * BasicStroke with miter limit 1 and dash phase 1.5. Each pattern therefore starts 1.5 units into
 * its first dash. The solid style and any unknown value get a plain solid stroke of the given
 * width.
 */
package com.renririx.ooxml.dml.chart;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Line stroke according to XSD document: ST_PresetLineDashVal
 */
public class DashStyle {	
	/**
	 * The eleven constants run from 0 to 10, and getStroke compares them only by value.
	 */
	public static final int DASH_STYLE_DASH = 0;
	public static final int DASH_STYLE_DASH_DOT = 1;
	public static final int DASH_STYLE_DOT = 2;
	public static final int DASH_STYLE_LARGE_DASH = 3;
	public static final int DASH_STYLE_LARGE_DASH_DOT = 4;
	public static final int DASH_STYLE_LARGE_DASH_DOT_DOT = 5;
	public static final int DASH_STYLE_SOLID = 6;
	public static final int DASH_STYLE_SYS_DASH = 7;
	public static final int DASH_STYLE_SYS_DASH_DOT = 8;
	public static final int DASH_STYLE_SYS_DASH_DOT_DOT = 9;
	public static final int DASH_STYLE_SYS_DOT = 10;
	
	
	public static Stroke getStroke(int dashStyle, float width) {
		BasicStroke pStroke = null;
		if(dashStyle == DASH_STYLE_DASH) {
			// Dash lengths are in user-space units and do not scale with the width: here 4 units
			// are drawn and 3 skipped, repeating.
			float[] dArray = {4.0f,3};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_DASH_DOT) {
			float[] dArray = {4.0f,3,1,3};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_DOT){
			// DOT, SYS_DASH_DOT and SYS_DASH_DOT_DOT all use this same array, so they draw alike.
			float[] dArray = {1.0f,0,0,0};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_LARGE_DASH) {
			float[] dArray = {8.0f,3};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_LARGE_DASH_DOT) {
			float[] dArray = {6.0f,2,2};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_LARGE_DASH_DOT_DOT) {
			float[] dArray = {6.0f,2,2,2,2};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_SOLID) {
			// The single-argument BasicStroke gives a continuous line with the library's default
			// cap, join and miter limit.
			pStroke = new BasicStroke(width);
		} else if(dashStyle == DASH_STYLE_SYS_DASH) {
			float[] dArray = {3.0f,1};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_SYS_DASH_DOT) {
			float[] dArray = {1.0f,0,0,0};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_SYS_DASH_DOT_DOT) {
			float[] dArray = {1.0f,0,0,0};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		} else if(dashStyle == DASH_STYLE_SYS_DOT) {
			float[] dArray = {1.0f,1f};
			pStroke = new BasicStroke(width,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1,dArray,1.5f);
		}
		// Reached for any value outside 0 to 10. Here, as in every branch, BasicStroke rejects a
		// negative width with an IllegalArgumentException.
		if(pStroke == null)
			pStroke = new BasicStroke(width);
		return pStroke;
	}

}

/*
 * Holds the color settings for one data point: a percentage, a Tint or Shade type, a theme color
 * name and an RGB color. They are set through the constructor or setters and read back unchanged.
 */
package com.renririx.ooxml.dml.chart;

import java.awt.Color;

/**
 * datapoint style
 * 
 * 
 */
public class DataPointStyle {
	public static final int Tint = 1;
	public static final int Shade = 2;
	
	private double Percent;
	private int Type;
	private String ColorTheme;
	private Color colorRGB;
	
	/**
	 * Leaves percent at 0, type at 0 (neither Tint nor Shade) and both colors null.
	 */
	public DataPointStyle() {
		
	}

	public DataPointStyle(double percent, int type, String colorTheme, Color colorRGB) {
		super();
		Percent = percent;
		Type = type;
		ColorTheme = colorTheme;
		this.colorRGB = colorRGB;
	}

	public double getPercent() {
		return Percent;
	}
	public void setPercent(double percent) {
		Percent = percent;
	}
	public int getType() {
		return Type;
	}
	public void setType(int type) {
		Type = type;
	}
	public String getColorTheme() {
		return ColorTheme;
	}
	public void setColorTheme(String colorTheme) {
		ColorTheme = colorTheme;
	}
	public Color getColorRGB() {
		return colorRGB;
	}
	/**
	 * Builds a new Color; java.awt.Color throws an IllegalArgumentException for components outside
	 * 0 to 255.
	 */
	public void setColorRGB(int red, int green, int blue) {
		this.colorRGB = new Color(red, green, blue);
	}
	
}

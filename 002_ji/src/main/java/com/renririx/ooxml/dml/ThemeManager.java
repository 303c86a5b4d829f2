/*
 * Holds theme fonts, named colours and three indexed style lists for lookup. This class only reads
 * the fields; it never fills them. Fonts are looked up by string key, colours by name, and line,
 * fill and background-fill styles by 1-based reference numbers.
 */
package com.renririx.ooxml.dml;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeManager 
{
	protected String majorAsciiFont;
	protected String minorAsciiFont;

	protected String majorHAnsiFont;
	protected String minorHAnsiFont;
	
	protected String majorBidiFont;
	protected String minorBidiFont;
	
	protected String majorEastAsianFont;
	protected String minorEastAsianFont;
	

	/**
	 * Colours are keyed by name. getColor returns null for a name that is not present.
	 */
	protected final HashMap<String, Color> colors = new HashMap<String, Color>();
	
	protected final ArrayList<LineStyle> lineStyles = new ArrayList<LineStyle>(3);
	
	protected final  ArrayList<FillStyle> fillStyles = new ArrayList<FillStyle>(3);
	
	protected final ArrayList<FillStyle> bgFillStyles = new ArrayList<FillStyle>(3);

	public Color getColor(String colorName)
	{
		return colors.get(colorName);
	}

	/**
	 * Matches eight keys case-insensitively, using "East" for the East Asian fonts. Any other key
	 * gives null, and a null key throws.
	 */
	public String getFont(String key)
	{
		if(key.equalsIgnoreCase("majorAscii"))
			return majorAsciiFont;
		if(key.equalsIgnoreCase("majorHAnsi"))
			return majorHAnsiFont;
		if(key.equalsIgnoreCase("majorBidi"))
			return majorBidiFont;
		if(key.equalsIgnoreCase("majorEast"))
			return majorEastAsianFont;
		
		if(key.equalsIgnoreCase("minorAscii"))
			return minorAsciiFont;
		if(key.equalsIgnoreCase("minorHAnsi"))
			return minorHAnsiFont;
		if(key.equalsIgnoreCase("minorBidi"))
			return minorBidiFont;
		if(key.equalsIgnoreCase("minorEast"))
			return minorEastAsianFont;
		
		return null;
	}

	/**
	 * References are 1-based: 2 gives index 1. Out-of-range values give null.
	 */
	public LineStyle getLineStyle(int ref)
	{
		if(ref <= 0)
		{
			return null;
		}
		else if (ref > lineStyles.size())
		{
			return null;
		}
		else 
			return lineStyles.get(ref - 1);
	}
	
	/**
	 * References 1 to 999 select fill styles from 1-based indexes, and 0 and 1000 give null.
	 * Values above 1000 select background fills, with 1001 giving index 0 and 1003 giving index 2.
	 */
	public FillStyle getFillStyle(int ref)
	{
		if(ref <= 0 || ref == 1000)
		{
			return null;
		}
		else if(ref >= 1 && ref <= 999)
		{
			if(ref > fillStyles.size())
				return null;
			
			return fillStyles.get(ref - 1);
		}
		else if(ref > 1000)
		{
			if(ref - 1001 < bgFillStyles.size()) 
				return bgFillStyles.get(ref - 1001);
			else
				return null;
		}
		
		return null;
		
	}

}

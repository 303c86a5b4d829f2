package com.ibm.dv.filter.html.common;

import com.ibm.dv.filter.html.color.ColorManager;
import com.ibm.dv.filter.html.model.style.Length;

import java.awt.Color;
import java.text.Bidi;

public class Utility{

	public void finalize() throws Throwable
	{
	}

	/**
	 * Return the float value of the argument in percentage.
	 * 
	 * @param value argument to be converted to percent.
	 * @return float value.
	 */
	public static float convertEmToPercent(float value) {
		return value * 100;
	}
		
	/**
	 * Return the float value of the argument in points.
	 * 
	 * @param value argument to be converted to points.
	 * @return float value.
	 */
	public static float convertPxToPt(float value) {
		// Treats a pixel as 1/96 inch, so 96px gives 72pt and 16px gives 12pt.
		return value * 72f / 96f;
	}
	
	/**
	 * Return the float value of the argument in points.
	 * 
	 * @param value argument to be converted to points.
	 * @return float value.
	 */
	public static float convertCmToPt(float value) {
		// 2.54cm gives 72pt (one inch).
		return value * (72f/ 2.54f);
	}
	
	/**
	 * Return the float value of the argument in points.
	 * 
	 * @param value argument to be converted to points.
	 * @return float value.
	 */
	public static float convertInToPt(float value) {
		return value * 72f;
	}
	
	/**
	 * Return the Color value of the String argument.
	 * 
	 * @param str to be converted to Color.
	 * @return Color value
	 */
	public static Color convertToColor(String str) throws Exception{
		Color color = Color.black;
		
		int r, g, b;
		String s;		
		if (str.startsWith("#")) {
			// Strings longer than 4 characters are passed to Color.decode as they are; shorter
			// ones are treated as #RGB.
			if (str.length() > 4) {
				color = Color.decode(str);
			} else {
				String colorStr = "";
				char[] c = str.toCharArray();
				for(int j = 0; j < c.length; j++){
					// Character 35 is '#'; it is kept once while every other character is doubled,
					// so "#f0a" becomes "#ff00aa".
					if(c[j] != 35){
						colorStr = colorStr + c[j];			// Duplicate the character
						colorStr = colorStr + c[j];
					}else{
						colorStr = colorStr + c[j];
					}
				}				
				color = Color.decode(colorStr);
			}
			
		} else if(str.startsWith("rgb")){
			str = str.replaceAll("\\s+", "");
			
			// Drops "rgb(" and the closing ")": "rgb(1, 2, 3)" becomes "1,2,3" once whitespace is
			// removed.
			s = str.substring(4, str.length() - 1);
			String[] rgb = s.split(String.valueOf(','));  
			r = Integer.parseInt(rgb[0]);
			g = Integer.parseInt(rgb[1]);
			b = Integer.parseInt(rgb[2]);
			
			// Percent values or a missing component throw, and the exception goes to the caller
			// instead of falling back to black.
			color = new Color(r, g, b);

		} else{ 
			//converts "transparent" to "white".
			if(str.equalsIgnoreCase("transparent")){
				// There is no transparency, so a transparent colour is drawn as white.
				str = "white";
			}
			color = ColorManager.convertFromString(str);
		}
		
		return color;
	}
	
	/**
	 * Return a Length instance for a String argument.
	 * e.g: "small" is passed in string, return a Length instance that 
	 * could hold 10pt.
	 * Unit 1 holds points, unit 2 holds a percentage.
	 * 
	 * @param str to be converted to Length instance.
	 * @return Length value, or null if the keyword is not recognized.
	 */
	public static Length convertFontSizeToLength(String str){
		
		Length length = new Length();
	

		if (str.equalsIgnoreCase("xx-small")) {
			length.setUnit(1);
			length.setValue(6.75f);
			return length;
		} else if (str.equalsIgnoreCase("x-small")) {
			length.setUnit(1);
			length.setValue(7.5f);
			return length;
		} else if (str.equalsIgnoreCase("small")){
			length.setUnit(1);
			length.setValue(10f);
			return length;
		} else if (str.equalsIgnoreCase("medium")) {
			length.setUnit(1);
			length.setValue(12f);
			return length;
		} else if (str.equalsIgnoreCase("large")) {
			length.setUnit(1);
			length.setValue(13.5f);
			return length;
		} else if (str.equalsIgnoreCase("x-large")) {
			length.setUnit(1);
			length.setValue(18f);
			return length;
		} else if (str.equalsIgnoreCase("xx-large")) {
			length.setUnit(1);
			length.setValue(24f);
			return length;
		} else if (str.equalsIgnoreCase("smaller")) {
			// Unit 2 is a percentage of the parent size: smaller is 89%, larger is 120%.
			length.setUnit(2);
			length.setValue(89f);
			return length;
		} else if (str.equalsIgnoreCase("larger")) {
			length.setUnit(2);
			length.setValue(120f);
			return length;
		}
		
		return null;
	}
	
	/**
	 * Return a Length value of a string argument.
	 * Unit 1 holds points, unit 2 a percentage, unit 3 em.
	 * 
	 * @param str to be converted to Length instance.
	 * @return Length value for em, px, cm, in, pt or %, otherwise null.
	 */
	public static Length convertSizeToLength(String str){
		Length length = new Length();
		
		// Suffixes are tested in order; a number with no unit matches none of them and gives null.
		// Bad numbers throw NumberFormatException.
		if(str.endsWith("em")){
			length.setUnit(3);
			length.setValue(Float.parseFloat(str.substring(0, str.length() - 2)));
			return length;
		}else if(str.endsWith("px")){
			length.setUnit(1);
			length.setValue(Utility.convertPxToPt(Float.parseFloat(str.substring(0, str.length() - 2))));
			return length;
		}else if(str.endsWith("cm")){
			length.setUnit(1);
			length.setValue(Utility.convertCmToPt(Float.parseFloat(str.substring(0, str.length() - 2))));
			return length;
		}else if(str.endsWith("in")){
			length.setUnit(1);
			length.setValue(Utility.convertInToPt(Float.parseFloat(str.substring(0, str.length() - 2))));
			return length;
		}else if(str.endsWith("pt")){
			length.setUnit(1);
			length.setValue(Float.parseFloat(str.substring(0, str.length() - 2)));
			return length;
		}else if(str.endsWith("%")){
			length.setUnit(2);
			length.setValue(Float.parseFloat(str.substring(0, str.length() - 1)));
			return length;
		}
		
		return null;
	}
	
	/* 
	 * This converts the datastring to RTL format. 
	 */
	public static String bidiRTL(String outputString)
	{
			
			String stringVal = "";
			Bidi bidi = new Bidi(outputString, Bidi.DIRECTION_LEFT_TO_RIGHT);
			
			for(int count = 0; count < bidi.getRunCount(); count++)
			{
				String tempString = "";
				String  subString = outputString.substring(bidi.getRunStart(count), bidi.getRunLimit(count));
				
				// Reverses the characters of each level-0 (left-to-right) run and pads it with
				// spaces; right-to-left runs are copied unchanged.
				if (bidi.getRunLevel(count) == 0)
				{
					for(int count1 = subString.toCharArray().length-1; count1 >= 0; count1--)
					{
						tempString += (subString.toCharArray()[count1]);
					}
					
					subString = " " + tempString + " ";
				}
				
				stringVal +=subString;
		
			}
			return stringVal;
	}
	
	/* 
	 * This converts the datastring to LTR format. 
	 */
	public static String bidiLTR(String outputString)
	{
			
			String stringVal = "";
			Bidi bidi = new Bidi(outputString, Bidi.DIRECTION_LEFT_TO_RIGHT);
			
			for(int count = 0; count < bidi.getRunCount(); count++)
			{
				String tempString = "";
				String  subString = outputString.substring(bidi.getRunStart(count), bidi.getRunLimit(count));
				
				// Reverses only the characters of level-1 runs; runs at other levels, including
				// level 2, are left unchanged.
				if (bidi.getRunLevel(count) == 1)
				{
					for(int count1 = subString.toCharArray().length-1; count1 >= 0; count1--)
					{
						tempString += (subString.toCharArray()[count1]);
					}
					
					subString = tempString;
				}
				
				stringVal +=subString;
		
			}
			
			return stringVal;
	}

}

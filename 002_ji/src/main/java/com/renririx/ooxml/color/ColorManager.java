/*
 * Turns color strings into java.awt.Color values and derives related colors. convertFromString
 * handles "auto", then three- or six-digit hex, then names, and falls back to black on null, a bad
 * length or any failure. The other methods derive colors by clamped channel arithmetic, tint and
 * shade, linear gradients and percentage mixing. They also decide whether a color counts as dark,
 * which getAutoTextColor uses to pick white or black text.
 */
package com.renririx.ooxml.color;

import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ColorManager {

	public static Color convertFromString(String colorVal) {
		// Null and "auto" both map to black.
		if (colorVal == null) {
			return new Color(0, 0, 0);
		}
		try {
			Color color = null;
			// Hex is tested before names, so any three- or six-character string made only of hex
			// digits is read as a color value and never looked up by name. A hex string of any
			// other length, such as four digits, gives black.
			if (colorVal.equals("auto")) {
				return new Color(0, 0, 0);
			} else if (isHexString(colorVal)) {
				// hex e.g: aabbcc (r:aa g:bb b:cc)
				if (colorVal.length() == 6) {
					color = convertFromRRGGBB(colorVal);
				} else if (colorVal.length() == 3) {
					// Color Shortcut
					// hex e.g: cde (c:cc d:dd e:ee => fine grained color )
					color = convertFromRGB(colorVal);
				} else {
					return new Color(0, 0, 0);
				}
			} else {
				color = convertFromColorName(colorVal);
			}
			return color;
		} catch (Exception e) {
			return new Color(0, 0, 0);
		}
	}

	/**
	 * Accepts digits and a to f in either case, since the string is lowercased first.
	 */
	private static boolean isHexString(String hex) {
		hex = hex.toLowerCase();
		for (int j = 0; j < hex.length(); j++) {
			char c = hex.charAt(j);
			if ((('0' <= c) && (c <= '9'))
					|| (('a' <= c) && (c <= 'f'))) {

			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each two-character slice is parsed in base 16, e.g. "ff8000" gives (255, 128, 0).
	 */
	private static Color convertFromRRGGBB(String colorVal) {
		String strRed = null;
		String strGreen = null;
		String strBlue = null;
		Color color;
		try {
			strRed = colorVal.substring(0, 2);
			strGreen = colorVal.substring(2, 4);
			strBlue = colorVal.substring(4, 6);
			color = new Color(Integer.valueOf(strRed, 16).intValue(),
					Integer.valueOf(strGreen, 16).intValue(), Integer.valueOf(strBlue, 16)
							.intValue());
		} catch (Exception ex) {
			return new Color(0, 0, 0);
		}
		return color;
	}

	private static Color convertFromRGB(String colorVal) {
		String strRed = null;
		String strGreen = null;
		String strBlue = null;
		Color color;
		try {
			strRed = colorVal.substring(0, 1);
			strGreen = colorVal.substring(1, 2);
			strBlue = colorVal.substring(2, 3);
			// Each digit is multiplied by 17, so "cde" gives (204, 221, 238).
			int red = Integer.valueOf(strRed, 16).intValue() * 17;
			int green = Integer.valueOf(strGreen, 16).intValue() * 17;
			int blue = Integer.valueOf(strBlue, 16).intValue() * 17;
			color = new Color(red, green, blue);
		} catch (Exception ex) {
			return new Color(0, 0, 0);
		}
		return color;
	}

	/**
	 * The name is first looked up, lowercased, in Colors.COLORS. If it is not there, a public
	 * static field of java.awt.Color with exactly that spelling is read by reflection, so "RED" or
	 * "red" match but "Red" does not. Any failure gives black.
	 */
	private static Color convertFromColorName(String colorVal) {
		try {
			Color color = Colors.COLORS.get(colorVal.toLowerCase());
			if(color != null) {
				return color;
			}
			Class<?> c = Class.forName("java.awt.Color");
			Field f = c.getField(colorVal);
			return(Color) f.get(null);
		} catch (NoSuchFieldException nsfe) {
		} catch (Exception e) {
		}
		return new Color(0, 0, 0);
	}

	/**
	 * Adding 0x100 forces three hex digits, so dropping the first one keeps a leading zero: red 10
	 * becomes "10a" and then "0a". Output is lowercase, and null gives "000000".
	 */
	public static String convertToRRGGBB(Color color) {
		if (color == null) {
			return "000000";
		}
		String colorVal = "";
		colorVal += Integer.toHexString(0x100 + color.getRed()).substring(1);
		colorVal += Integer.toHexString(0x100 + color.getGreen()).substring(1);
		colorVal += Integer.toHexString(0x100 + color.getBlue()).substring(1);
		return colorVal;
	}

	/**
	 * The int's bytes are written as a hex string and parsed by convertFromString, so the result
	 * follows its rules and is black unless that string is three or six hex digits.
	 */
	public static Color convertInteger2RRGGBB(int colorVal) {
		Color color = null;
		byte[] colorArr = ByteUtils.GetBytes(colorVal);
		try {
			color = ColorManager.convertFromString(ByteUtils.getHexString(colorArr));
		} catch (Exception e) {
		}
		return color;

	}

	/**
	 * Only the lower bound is clamped, so diff is expected to be non-negative; (10, 100, 200) with
	 * diff 50 gives (0, 50, 150).
	 */
	public static Color getDarker(Color color, int diff) {
		int r = color.getRed() - diff;
		if (r < 0) {
			r = 0;
		}
		int g = color.getGreen() - diff;
		if (g < 0) {
			g = 0;
		}
		int b = color.getBlue() - diff;
		if (b < 0) {
			b = 0;
		}
		return new Color(r, g, b);
	}

	/**
	 * Only the upper bound is clamped, so diff is expected to be non-negative; (250, 100, 0) with
	 * diff 20 gives (255, 120, 20).
	 */
	public static Color getLighter(Color color, int diff) {
		int r = color.getRed() + diff;
		if (r > 255) {
			r = 255;
		}
		int g = color.getGreen() + diff;
		if (g > 255) {
			g = 255;
		}
		int b = color.getBlue() + diff;
		if (b > 255) {
			b = 255;
		}
		return new Color(r, g, b);
	}


	 /**
	  * Channels are on a 0 to 1 scale here. The color is dark when its Euclidean distance to white
	  * exceeds its distance to black: (0.2, 0.2, 0.2) is about 1.39 from white and 0.35 from
	  * black, so true. A tie returns false.
	  */
	 public static boolean isDark(double red, double green, double blue) {
		
		if (colorDistance(red, green, blue, 1, 1, 1) > colorDistance(red, green,
				blue, 0, 0, 0)) {
			return true;
		}
		return false;
	}

	public static double colorDistance(double r1, double g1, double b1,
			double r2, double g2, double b2) {
		double a = r2 - r1;
		double b = g2 - g1;
		double c = b2 - b1;
		return Math.sqrt(a * a + b * b + c * c);
	}

	/**
	 * Expects six hex digits and tests whether the integer average of the channels is below 127.
	 * "808080" averages 128 and is not darker, any other length returns false, and non-hex
	 * characters make Integer.valueOf throw.
	 */
	public static boolean isDarker(String color) {
		int sumOfRGB = 0;
		int avarageOfRGB = 0;
		int midLevel = 127;
		if (color.length() == 6) {
			sumOfRGB += Integer.valueOf(color.substring(0, 2), 16).intValue();
			sumOfRGB += Integer.valueOf(color.substring(2, 4), 16).intValue();
			sumOfRGB += Integer.valueOf(color.substring(4, 6), 16).intValue();
			avarageOfRGB = sumOfRGB / 3;
			if (avarageOfRGB < midLevel) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blends toward white by tintVal in the range 0 to 1, and values outside it return the color
	 * unchanged. A channel of 100 at 0.5 becomes 177 after truncation.
	 */
	public static Color getTint(Color color, float tintVal) {
		if (tintVal < 0 || 1 < tintVal)
			return color;
		int red = (int) (color.getRed() * (1 - tintVal) + 255 * tintVal);
		int green = (int) (color.getGreen() * (1 - tintVal) + 255 * tintVal);
		int blue = (int) (color.getBlue() * (1 - tintVal) + 255 * tintVal);
		return new Color(red, green, blue);
	}

	/**
	 * Scales toward black by shadeVal in the range 0 to 1, and values outside it return the color
	 * unchanged. A channel of 200 at 0.25 becomes 150.
	 */
	public static Color getShade(Color color, float shadeVal) {
		if (shadeVal < 0 || 1 < shadeVal)
			return color;
		int red = (int) (color.getRed() * (1 - shadeVal));
		int green = (int) (color.getGreen() * (1 - shadeVal));
		int blue = (int) (color.getBlue() * (1 - shadeVal));
		return new Color(red, green, blue);
	}
	
	/**Method to create color gradients between two colors
	 * 
	 * @param color1 beginning color (e.g. pure blue)
	 * @param color2 ending color (e.g. pure red)
	 * @param totalColors total number of colors including the two specified ones (e.g. 4)
	 * @return colors of the gradient in order starting from the beginning color and ending in the end color (e.g. blue, purple, violet, red)
	 */
	public static ArrayList<Color> getColorGradient(Color color1, Color color2,int totalColors)
	{
		ArrayList<Color> result = new ArrayList<Color>();
		// A count below two, including zero or negative counts, yields a one-element list holding
		// color1.
		if (totalColors<2)
		{
			result.add(color1);
			return result;
		}
		// Steps are spread over totalColors-1 gaps so that the last entry lands on color2; a
		// channel going from 0 to 255 in four colors gives 0, 85, 170, 255.
		float deltaR = (float)(color2.getRed()-color1.getRed()) / (float)(totalColors-1);
		float deltaG = (float)(color2.getGreen()-color1.getGreen()) / (float)(totalColors-1);
		float deltaB = (float)(color2.getBlue()-color1.getBlue()) / (float)(totalColors-1);
		
		for (int i=0;i<totalColors;i++)
		{
			float r = (float)color1.getRed() + ((float)i *deltaR); 
			float g = (float)color1.getGreen() + ((float)i * deltaG);
			float b = (float)color1.getBlue() + ((float)i * deltaB);
			// Channels are truncated, not rounded, so an intermediate value can sit one below the
			// exact step.
			Color temp = new Color((int)r,(int)g,(int)b);
			result.add(temp);
		}
		return result;
	}
	
	/**Method to create new colors from the mixing of two colors
	 * 
	 * @param color1 the initial color
	 * @param color2 the color to be mixed in
	 * @param share the percentage of the second color in the final color
	 * @return the result color
	 */
	public static Color mixColors(Color color1, Color color2,float share)
	{
		// share is a percentage, so a value outside 0 to 100 can push a channel outside the 0 to
		// 255 range Color accepts. Each part is truncated before adding: red 200 mixed with red
		// 100 at 25 gives 25 + 150 = 175.
		float limit = share/100;
		float invertedLimit = 1-limit;
		Color result = null;
		int r = (int)((float)color2.getRed()*limit) + (int)((float)color1.getRed()*invertedLimit);
		int g = (int)((float)color2.getGreen()*limit) + (int)((float)color1.getGreen()*invertedLimit);
		int b = (int)((float)color2.getBlue()*limit) + (int)((float)color1.getBlue()*invertedLimit);
		result = new Color(r,g,b);
		return result;
	}

	  /**
	     * Method to create opposite color from a color.
	     * @param color Color base color.
	     * @return color opposite color.
	     */
		public static Color getOppositeColor(Color color) {
	        // Each channel flips to the far end, with 128 or above becoming 0 and anything lower
	        // becoming 255, so (200, 50, 128) gives (0, 255, 0).
	        int red   = 128 <= color.getRed() ?   0 : 255;
	        int green = 128 <= color.getGreen() ? 0 : 255;
	        int blue  = 128 <= color.getBlue() ?  0 : 255;
	        return new Color(red, green, blue);
	    }
		
		/**
		 * 
		 * @param firstColor
		 * @param secondColor
		 * @return The normalized distance between two colors.
		 */
		public static float getColorDistance(Color firstColor,Color secondColor)
		{
			// Sums the absolute channel differences and divides by 765, giving 0 for equal colors
			// and 1 for black against white.
			float distance = Math.abs(firstColor.getRed() - secondColor.getRed()) + Math.abs(firstColor.getGreen() - secondColor.getGreen()) +Math.abs(firstColor.getBlue() - secondColor.getBlue());
			distance /= 3*255;
			return distance;
		}

		/**
		 * For a channel sum s, the two distances are s/765 and (765-s)/765, so a color is dark
		 * exactly when s is at most 382; (128, 128, 127) sums to 383 and is not dark.
		 */
		public static boolean isDark(Color color)
		{
			double distanceFromWhite = getColorDistance(color,new Color(255,255,255));
			double distanceFromBlack = getColorDistance(color,new Color(0,0,0));
			return distanceFromBlack < distanceFromWhite;
		}
		
		/**
		 * Picks white text for a background that isDark accepts and black otherwise.
		 */
		public static Color getAutoTextColor(Color bkgColor)
		{
            if (ColorManager.isDark(bkgColor)) {
                return new Color(255,255,255);
            }
            else {
                return new Color(0,0,0);
            }

		}
}

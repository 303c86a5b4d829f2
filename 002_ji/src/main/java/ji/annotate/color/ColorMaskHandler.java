/*
 * Converts between java.awt.Color and integer strings laid out by a ColorMask, so colors stored in
 * blue-green-red byte order can be read and written. calculateColorMaskValues turns the mask
 * letters into per-channel bit masks and shifts. strToColor unpacks a number with them through
 * calculateColorMask, and colorToMaskedString packs one. The mask is fixed at construction and
 * defaults to ARGB.
 */
package ji.annotate.color;

import java.awt.Color;
import java.text.ParseException;

import ji.util.jiUtilSimple;

public class ColorMaskHandler
{
	private final ColorMask colorMask;

	public ColorMaskHandler(ColorMask colorMask)
	{
		this.colorMask = colorMask;
	}

	public ColorMaskHandler()
	{
		colorMask = ColorMask.ARGB;
	}

	/**
	 * Method to convert string to Color, applying the color mask when one other than ARGB is set
	 * and the string is numeric.
	 * @param colorStr string indicating the RGB of a color.
	 * @return java.awt.Color
	 * @throws ParseException
	 */
	public Color strToColor(String colorStr) throws ParseException
	{
		// Null or empty input fails with a ParseException at offset -1, before any mask handling.
		if (colorStr == null || jiUtilSimple.isEmpty(colorStr))
			throw new ParseException("Invalid parameter - color required", -1);

		// Non-numeric strings, a null mask and ARGB all go straight to jiUtilSimple.getColor; only
		// a numeric string under another mask is unpacked here.
		if (colorMask == null || colorMask.equals(ColorMask.ARGB) || !jiUtilSimple.isNumber(colorStr))
		{
			return jiUtilSimple.getColor(colorStr);
		}
		else
		{
			return getColorParamWithColorMask(colorStr, colorMask.toString());
		}
	}

	/**
	 * Method to change color to String representation (using the color mask if necessary
	 * basically changing ARGB to 0BGR).
	 *
	 * @param color java.awt.Color
	 * @return a String representing the color.
	 */
	public String colorToMaskedString(Color color)
	{
		// Worked example with FILENET_0bgr: opaque red has rgb 0xFFFF0000, red 255 is shifted by 0
		// and blue 0 by 16, so the result is "255".
		int rgb = color.getRGB();
		int inAlpha = rgb >> 24;
		int inRed = (rgb >> 16) & 0x000000FF;
		int inGreen = (rgb >> 8) & 0x000000FF;
		int inBlue = rgb & 0x000000FF;
		int[] maskValues = calculateColorMaskValues(colorMask.toString());
		int outRed = inRed << maskValues[5];
		int outGreen = inGreen << maskValues[6];
		int outBlue = inBlue << maskValues[7];
		// rgb >> 24 sign-extends, so opaque alpha is -1; the & with the alpha mask drops the extra
		// bits, giving 0 under 0bgr and 0xFF000000 under ARGB.
		int outAlpha = inAlpha << maskValues[4] & maskValues[0];
		return Integer.toString(outRed | outGreen | outBlue | outAlpha);
	}

	private Color getColorParamWithColorMask(String colorStr, String mask)
	{
		final int[] colorArray = calculateColorMask(Integer.parseInt(colorStr), mask);
		int outAlpha = colorArray[0];
		int outRed = colorArray[1];
		int outGreen = colorArray[2];
		int outBlue = colorArray[3];

		//Transform Masked Int Parsed string to ARGB value
		final int ARGB = (outAlpha << 24) + (outRed << 16) + (outGreen << 8) + outBlue;
		// Example under 0bgr: "16711680" is 0xFF0000, which unpacks to blue 255 with alpha 255,
		// giving opaque blue; Color(int) always builds an opaque color from the low 24 bits.
		return new Color(ARGB);
	}

	private final int[] calculateColorMask(int colorVal, String colorMask)
	{
		int[] outArray = new int[4];
		int[] colorMaskArray = calculateColorMaskValues(colorMask);

		int inAlpha = colorMaskArray[0];
		int inRed = colorMaskArray[1];
		int inGreen = colorMaskArray[2];
		int inBlue = colorMaskArray[3];

		int alphaShift = colorMaskArray[4];
		int redShift = colorMaskArray[5];
		int greenShift = colorMaskArray[6];
		int blueShift = colorMaskArray[7];

		// Each channel is isolated by its mask, then shifted down by the mask's lowest set bit to
		// a 0-255 value.
		int outAlpha = (colorVal & inAlpha) >> alphaShift;
		int outRed = (colorVal & inRed) >> redShift;
		int outGreen = (colorVal & inGreen) >> greenShift;
		int outBlue = (colorVal & inBlue) >> blueShift;

		//No alpha in the mask means fully opaque; a missing color component is zero
		if (inAlpha == 0)
			outAlpha = 255;

		if (inRed == 0)
			outRed = 0;

		if (inGreen == 0)
			outGreen = 0;

		if (inBlue == 0)
			outBlue = 0;

		outArray[0] = outAlpha;
		outArray[1] = outRed;
		outArray[2] = outGreen;
		outArray[3] = outBlue;

		return outArray;
	}

	private final int[] calculateColorMaskValues(String colorMaskStr)
	{
		if (colorMaskStr == null)
			return null;

		int[] outArray = new int[8];

		final String type = jiUtilSimple.strTrim(colorMaskStr.toLowerCase());
		// Padding with zeros and keeping the last four characters right-aligns shorter masks, so
		// "rgb" becomes "0rgb"; position 0 is the top byte, so the a in "argb" gives 0xFF000000.
		final String typeNew = "0000" + type;
		final String argbType = typeNew.substring(typeNew.length() - 4);
		final int aIndex = argbType.indexOf("a");
		final int rIndex = argbType.indexOf("r");
		final int gIndex = argbType.indexOf("g");
		final int bIndex = argbType.indexOf("b");
		final int alpha;
		final int blue;
		final int red;
		final int green;

		if (aIndex >= 0)
			alpha = 255 << (8 * (3 - aIndex));
		else
			alpha = 0;

		if (rIndex >= 0)
			red = 255 << (8 * (3 - rIndex));
		else
			red = 0;

		if (gIndex >= 0)
			green = 255 << (8 * (3 - gIndex));
		else
			green = 0;

		if (bIndex >= 0)
			blue = 255 << (8 * (3 - bIndex));
		else
			blue = 0;

		int inAlpha = alpha;
		int inRed = red;
		int inGreen = green;
		int inBlue = blue;

		int alphaShift = 0;
		int redShift = 0;
		int greenShift = 0;
		int blueShift = 0;

		int outAlpha = inAlpha;
		int outRed = inRed;
		int outGreen = inGreen;
		int outBlue = inBlue;

		// Alpha is tested with != because a top-byte mask is negative; each loop counts trailing
		// zero bits to find the shift, so 0xFF00 gives 8.
		if (inAlpha != 0)
		{
			while (((inAlpha >> alphaShift) & 1) <= 0)
				alphaShift++;
		}

		if (inRed > 0)
		{
			while (((inRed >> redShift) & 1) <= 0)
				redShift++;
		}

		if (inGreen > 0)
		{
			while (((inGreen >> greenShift) & 1) <= 0)
				greenShift++;
		}

		if (inBlue > 0)
		{
			while (((inBlue >> blueShift) & 1) <= 0)
				blueShift++;
		}

		// Indexes 0-3 hold the alpha, red, green and blue masks and 4-7 their shifts; "0bgr"
		// yields masks 0, 0xFF, 0xFF00, 0xFF0000 and shifts 0, 0, 8, 16.
		outArray[0] = outAlpha;
		outArray[1] = outRed;
		outArray[2] = outGreen;
		outArray[3] = outBlue;
		outArray[4] = alphaShift;
		outArray[5] = redShift;
		outArray[6] = greenShift;
		outArray[7] = blueShift;

		return outArray;
	}
}

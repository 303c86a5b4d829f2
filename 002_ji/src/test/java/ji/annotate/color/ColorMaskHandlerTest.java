package ji.annotate.color;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * Colours written as masked integer strings.
 */
public class ColorMaskHandlerTest
{
	@Test
	public void argbKeepsThePartialAlpha()
	{
		ColorMaskHandler handler = new ColorMaskHandler();
		for (int alpha : new int[] { 0x40, 0x80, 0xFF })
		{
			Color c = new Color(10, 20, 30, alpha);
			assertEquals(Integer.toString(c.getRGB()), handler.colorToMaskedString(c));
		}
	}
}

package com.renririx.font.api;

import java.awt.Font;

/**
 * Maps font names and styles to font files and Java2D Font objects, and back from a Font to the
 * file it came from.
 */
public interface FontFinder
{
    /**
     * Family codes; FONT_FAMILY_NONE marks an unknown family.
     */
    public static final int FONT_FAMILY_NONE   =  -1;
    public static final int FONT_FAMILY_ROMAN  =   1;   /* serif; proportionally spaced */
    public static final int FONT_FAMILY_SWISS  =   2;   /* sans-serif; proportionally spaced */
    public static final int FONT_FAMILY_MODERN =   3;   /* constant spacing; serif or sans serif; e.g. Courier */
    public static final int FONT_FAMILY_SCRIPT =   4;   /* Simulates hand-formed letters */
    public static final int FONT_FAMILY_DECOR  =   5;   /* Representative of no known family */
    public static final int FONT_FAMILY_TECH   =   6;   /* Symbol or mathematical fonts; e.g. Symbol */
    public static final int FONT_FAMILY_BIDI   =   7;   /* Bi-directional (right-left &amp; left-right) */

    /** 
     * Gets the Java2D's Font object corresponding to a font path.
     * 
     * @param path Fully qualified path of the font.
     * @param size Font nominal size
     * 
     * @return Font object or null if the font path is invalid.
     */
    public Font getFont(String path, int size);

    /** 
     * Gets a fontname and returns the fully qualified path (including root path) of the font.
     * 
     * @param fontName The name of the font whose path is requested.
     * @param family Font's family name
     * @param size Font's nominal size
     * 
     * @return Fully qualified path of the font, or of a substitute font if the font is not found.
     */
    public String getFontPath(String fontName, String family, int size);

    /** 
     * Gets a fontname, bold and italic parameters and fully qualified path of the font.
     * 
     * @param fontName Name of the font
     * @param bold Bold
     * @param italic Italic
     * @param family Font's family name
     * 
     * @return Fully qualified path of the font or null if the font is not found.
     */
	public String getExactFontPath(String fontName, boolean bold, boolean italic, String family);

    /** 
     * Gets the font path corresponding to a Java2D Font object.
     * 
     * @param f Java2D Font object
     * 
     * @return Font path, or null if none is known for the font.
     */
	public String getFontPathForJ2DFont(Font f);
    
    /** 
     * Gets a Java2D Font object derived from the nominal font,
     * but with the specified style, baseline and scaling.
     * 
     * @param f Nominal font
     * @param style The requested style. The possible values are:
     * 			Font.PLAIN Font.BOLD Font.ITALIC 
     * @param baseline The requested baseline. The possible values are:
     * 			TextAttribute.SUPERSCRIPT_SUB , TextAttribute.SUPERSCRIPT_SUPER 
     * @param pitch The requested horizontal pitch:
     * 			1.0f normal pitch, 2.0f twice as wide
     * 
     * @return non-null Font object.
     */
    public Font getDerivedFont(Font f, int style, int baseline, float pitch);
}

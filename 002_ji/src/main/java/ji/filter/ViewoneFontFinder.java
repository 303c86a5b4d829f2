/*
 * Font lookup handed to decoders. It returns fonts or font file paths by URI, id, or family plus
 * style, derives adjusted variants of a given font, and lists the font directories. Lookups that
 * cannot supply a font throw ViewoneInvalidFontException.
 */
package ji.filter;

import java.awt.Font;
import java.util.List;

/*
 * Supplies fonts and font paths to decoders.
 */
public interface ViewoneFontFinder {
    Font getFont(String uri, int fontType) throws ViewoneInvalidFontException;

    String getFontPath(String fontID, int fontType) throws ViewoneInvalidFontException;

    String getExactFontPath(String familyName, boolean isBold, boolean isItalic, String fontType) throws ViewoneInvalidFontException;

    String getFontPathForJ2DFont(Font font);

    Font getDerivedFont(Font font, int sizeAdjust, int boldAdjust, float skewX);

    List<String> getFontDirs();
}

/*
 * Adapts a ViewoneFontFinder to the FontFinder interface of the external font API. Each lookup is
 * forwarded to the wrapped finder. The three path and font lookups that can fail rethrow
 * ViewoneInvalidFontException as InvalidFontException, keeping the original as the cause.
 */
package ji.filter.office;

import com.renririx.font.api.FontFinder;
import com.renririx.font.api.InvalidFontException;

import java.awt.Font;

import ji.filter.ViewoneFontFinder;
import ji.filter.ViewoneInvalidFontException;

public class RenririxOfficeFontFinderImpl implements FontFinder {

    /**
     * Set once by the constructor with no null check, so a null finder fails only on the first
     * lookup.
     */
    private final ViewoneFontFinder finder;

    public RenririxOfficeFontFinderImpl(ViewoneFontFinder finder) {
        this.finder = finder;
    }

    public Font getFont(String fontName, int fontFace) {
        try {
            return finder.getFont(fontName, fontFace);
        } catch (ViewoneInvalidFontException vife) {
            throw new InvalidFontException(vife);
        }
    }

    /**
     * The xmlLang argument is not passed on; the lookup uses only the name and the face.
     */
    public String getFontPath(String fontName, String xmlLang, int fontFace)
            throws com.renririx.font.api.InvalidFontException {
        try {
            return finder.getFontPath(fontName, fontFace);
        } catch (ViewoneInvalidFontException vife) {
            throw new InvalidFontException(vife);
        }
    }

    public String getExactFontPath(String name, boolean bold, boolean italic, String mappingDir)
            throws com.renririx.font.api.InvalidFontException {
        try {
            return finder.getExactFontPath(name, bold, italic, mappingDir);
        } catch (ViewoneInvalidFontException vife) {
            throw new InvalidFontException(vife);
        }
    }

    /**
     * These last two calls forward directly, with no exception translation.
     */
    public String getFontPathForJ2DFont(Font font) {
        return finder.getFontPathForJ2DFont(font);
    }

    public Font getDerivedFont(Font font, int style, int weight, float pointSize) {
        return finder.getDerivedFont(font, style, weight, pointSize);
    }
}

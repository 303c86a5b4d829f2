/*
 * Adapts the viewer's font finder to the renderer's FontFinder interface. Each call is passed
 * straight through, and the viewer's invalid-font exception is turned into the renderer's own.
 */
package com.ibm.dv.extension.html;

import com.renririx.font.api.FontFinder;
import com.renririx.font.api.InvalidFontException;

import java.awt.Font;

import ji.filter.ViewoneFontFinder;
import ji.filter.ViewoneInvalidFontException;

public class RenririxHTMLFontFinderImpl implements FontFinder
{
  private final ViewoneFontFinder finder;

  public RenririxHTMLFontFinderImpl(ViewoneFontFinder finder)
  {
    this.finder = finder;
  }

  public Font getFont(String fontName, int style)
  {
    try
    {
      return this.finder.getFont(fontName, style);
    }
    catch (ViewoneInvalidFontException e)
    {
    	// The new exception does not carry the original as its cause.
    	throw new com.renririx.font.api.InvalidFontException();
    }
  }

  public String getFontPath(String fontName, String altFontName, int style) throws InvalidFontException
  {
    try
    {
      // Only fontName and style are passed on; altFontName is not used.
      return this.finder.getFontPath(fontName, style);
    }
    catch (ViewoneInvalidFontException e)
    {
    	throw new com.renririx.font.api.InvalidFontException();
    }
  }

  public String getExactFontPath(String fontName, boolean bold, boolean italic, String styleName)
    throws InvalidFontException
  {
    try
    {
      return this.finder.getExactFontPath(fontName, bold, italic, styleName);
    }
    catch (ViewoneInvalidFontException e)
    {
      throw new com.renririx.font.api.InvalidFontException();
    }
  }

  /**
   * These two calls throw no checked exception, so they pass through with no wrapping.
   */
  public String getFontPathForJ2DFont(Font font)
  {
    return this.finder.getFontPathForJ2DFont(font);
  }

  public Font getDerivedFont(Font font, int style, int weight, float size)
  {
    return this.finder.getDerivedFont(font, style, weight, size);
  }
}

/*
 * Holds one fonts.xml entry: a font name and its face file names.
 */
package com.renririx.font;

public class FontInfo
{
	protected String fontName;
	protected String normal;
	protected String bold;
	protected String italic;
	protected String boldItalic;
	protected String substitute;
	
	public FontInfo() {
	}
}

/*
 * Resolves a font list item to its map filename through the base factory's shared tables, and
 * remembers the matched index so callers can read it afterwards.
 */
package ji.font;

/*******************************************************************************
 * <b>Description</b>: Extending jiFontFactoryBase to getFontFilename for 
 * Java based font resources.
 * 
 *******************************************************************************/

public class FontFactoryJavaInternal extends jiFontFactoryBase
{
	/**
	 * Index from the most recent getFontFilename call; 0 before any call.
	 */
	public int lastFontIndex = 0;
	
	@Override
	public String getFontFilename(jiFontListItem a_font)
	{
		lastFontIndex = super.getFontIndex(a_font);
		return super.getFont(lastFontIndex);
	}
	
	public int getLastFontIndex()
	{
		return lastFontIndex;
	}
}

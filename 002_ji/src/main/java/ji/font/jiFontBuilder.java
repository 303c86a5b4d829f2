/*
 * Receives the settings of a font being built: its name, its sizes per style and its in/out font
 * item mappings.
 */
package ji.font;

public interface jiFontBuilder
{
	public void setName(String fontName);

    public void setFontSize(int style, int fontSize);

	public void setUnscaledFontSize(int style, int fontSize);
	
	public void putFontItem(String in, String out, jiFontItem fontItem);
}

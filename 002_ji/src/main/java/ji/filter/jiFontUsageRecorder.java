package ji.filter;

import java.util.Map;

/**
 * Provides information about any font substitution made by a filter plugin.
 */
public interface jiFontUsageRecorder {
	/**
	 * These are the values passed as the reason argument to addFontSubstitute. They distinguish a
	 * substitution from a font that is incompatible with the JRE.
	 */
	public static final int REASON_SUBSTITUTION = 0;
	public static final int REASON_JRE_INCOMPATIBLE = 1;
	
		
	/**
	 * Adds the specified font to the list of fonts used by the current document.
	 * @param name font name
	 * @param style font style
	 */
	public void addFontUsed(String name, String style);	
	
	/**
	 * Adds the font specified to the list of fonts substituted.
	 * @param requestedFont font originally requested
	 * @param substituteFont font substituted for requested font
	 * @param style font style
	 * @param reason substitution reason
	 * @return true if the substitution was added
	 */
	public boolean addFontSubstitute(String requestedFont, String substituteFont, String style, int reason);
	
	/**
	 * @return map containing all substitutions made. Key is the requested
	 * name. Value is the name of the font actually used.
	 */
	public Map<String, String> getFontSubstitutes();
	
	/**
	 * Returns the unsupported fonts as a single string, unlike getUnsupportedFonts, which returns
	 * a map.
	 */
	public String getUnsupportedFontsList();
	
	/**
	 * @return map of fonts used by the document
	 */
	public Map<String, String> getFontsUsed();

	/**
	 * @return map of fonts used by the document that can not be displayed.
	 * Key is the face name, value is the substitute font.
	 */
	public Map<String, String> getUnsupportedFonts();
}

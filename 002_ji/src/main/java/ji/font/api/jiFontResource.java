/*
 * Contract for a loaded font that callers query for its AWT font, size, metrics and style flags,
 * use to measure words, and turn into font items, passing a parse helper and status listener.
 */
package ji.font.api;

import java.awt.Font;

import ji.annotate.jiAnnotationParseHelper;
import ji.font.jiFontItem;
import ji.v1event.jiStatusListener;

public interface jiFontResource {
	/**
	 * The values 1, 2 and 3 make the combined mode equal to the bitwise OR of the two single
	 * modes.
	 */
	public final static int ALLOW_MACHINE_FONTS_ONLY = 1;
	public final static int ALLOW_VIEWONE_FONTS_ONLY = 2;
	public final static int ALLOW_MACHINE_AND_VIEWONE_FONTS = 3;
	public final static String FONT_LOCAL = "local:";
	public final static String FONT_REMOTE = "remote:";
	public final static String VIEWONE_FONT_INTERNAL_NAME = "v1bitmap";

	void clearCache(boolean force);
	Font getFont();
	String getFontName();
	int getActualFontSize();
	boolean isNewFont();
	int getFontHeight();
	boolean isDynamic();
	boolean isBold();
	boolean isItalic();
	int getFontWidth();
	int getImageOffset(char c);
	int getWidths(jiAnnotationParseHelper annotParseHelper, String word, boolean createCharInline, jiStatusListener listener);
	/**
	 * Same as the shorter overload, with an extra createGap flag.
	 */
	int getWidths(jiAnnotationParseHelper annotParseHelper, String word, boolean createCharInline, boolean createGap, jiStatusListener listener);
	jiFontItem getItem(jiAnnotationParseHelper annotParseHelper, String text, boolean createCharInline, boolean strike, boolean under, boolean createGap, jiStatusListener listener);
	void updateIndex();
	boolean isReleased();
	void setSelection(int rgbSelectionMask, int selStart, int selEnd);
	String getId();
	int hashCode();
	boolean equals(Object o);

}

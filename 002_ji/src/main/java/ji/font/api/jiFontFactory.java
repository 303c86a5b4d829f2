/*
 * Declares what a font provider offers: creating AWT fonts by name or from a font source,
 * resolving font list items to font resources, matching font names by language, and classifying
 * font locations.
 */
package ji.font.api;

import java.awt.Font;
import java.util.Locale;

import ji.annotate.jiAnnotationParseHelper;
import ji.font.jiFontListItem;
import ji.v1event.jiStatusListener;

public interface jiFontFactory {
	Font createFont(String fontName, int style, int size);
	Font createFontFromFontSource(String fontPath, int fontStyle, int fontSize, jiStatusListener listener, Object parentX, String fontRes, boolean inline);
	jiFontListItem getStandardHiResFont(jiStatusListener listener, String font, String style, boolean isLowRes);
	String matchFont(String originalName, String language);
	jiFontResource getFontResource(jiFontListItem fontItem, boolean display, jiStatusListener listener, jiAnnotationParseHelper annotParseHelper);
	boolean isRemoteFont(String location);
	boolean isLocalFont(String location);
	String getFontFamily(Font font, Locale locale);
	/**
	 * Declared to throw Exception, so callers must handle a checked failure when asking for a
	 * height.
	 */
	int getFontHeight(jiFontListItem fontItem) throws Exception;
	boolean isTextFont(jiFontListItem fontItem, String text);
	
}

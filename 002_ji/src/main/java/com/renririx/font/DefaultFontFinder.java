/*
 * Resolves font names to font file paths under the system font directory, loads them as Java2D
 * fonts and derives styled or scaled variants, remembering the file path behind each Font. A
 * static initializer detects the OS, picks the font directory and a default font file, collects
 * the JVM's Serif, SansSerif and Monospaced fonts, and reads the bundled fonts.xml into FontInfo
 * records for the current OS. The public synchronized methods cache results in static maps, and
 * the do* methods do the uncached work. A caller usually gets a path from getFontPath or
 * getExactFontPath, turns it into a Font with getFont, varies it with getDerivedFont, and maps a
 * Font back to its file with getFontPathForJ2DFont.
 */
package com.renririx.font;

import com.renririx.font.api.FontFinder;
import com.renririx.xml.XmlElement;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DefaultFontFinder implements FontFinder {

	private static final int OS_WINDOWS = 1;
	private static final int OS_MAC_OSX = 2;
	private static final int OS_LINUX = 3;

	/**
	 * Stays -1 when os.name matches none of the three prefixes; then the switch picks no case and
	 * fontDir and defaultFont stay null.
	 */
	private static int os = -1;
	private static String osTag;
	private static String fontDir;

	private static String defaultFont;

	/**
	 * Maps JVM font names beginning with Serif, SansSerif or Monospaced to their Font objects;
	 * filled once by init.
	 */
	private static final HashMap<String, Font> familyFonts = new HashMap();
	/**
	 * Keyed by the lower-cased font name taken from fonts.xml.
	 */
	private static final Map<String, FontInfo> fontInfos = new HashMap<String, FontInfo>();
	private static final Map<String, Font> derivedFont = new HashMap<String, Font>();
	/**
	 * Maps each Font handed out to the file it came from; derived fonts take the path of the font
	 * they were derived from.
	 */
	private static final Map<Font, String> pathByJ2DFont = new HashMap<Font, String>();

	/**
	 * getFontPath cache, keyed by the font name exactly as passed, so "Arial" and "arial" are
	 * separate entries.
	 */
	private static HashMap pathByFontName = new HashMap();
	private static HashMap exactPath = new HashMap();
	/**
	 * getFont cache keyed by lower-cased "path:size"; a null result from a failed load is stored
	 * and returned like any other.
	 */
	private static HashMap fontByPathAndSize = new HashMap();

	static {
		// Any exception from init is dropped, so the class still loads with whatever state init
		// had reached.
		try {
			init();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets fontDir, defaultFont and fontInfos, which every path lookup reads.
	 */
	private static void init() throws Exception {
		// get operating system name
		String osName = System.getProperty("os.name").toLowerCase();

		// determine root font path and tag to retrieve OS-dependent
		// information
		if (osName.startsWith("windows") || osName.startsWith("nt")) {
			os = OS_WINDOWS;
			osTag = "win";
		} else if (osName.startsWith("mac os x")) {
			os = OS_MAC_OSX;
			osTag = "mac";
		} else if (osName.startsWith("linux")) {
			os = OS_LINUX;
			osTag = "linux";
		}

		// A "/" is appended to each directory so that file names can be joined directly, e.g.
		// "c:/windows/fonts/" + "arial.ttf".
		switch (os) {
		case OS_WINDOWS:
			fontDir = getWinFontsDir();
			fontDir = fontDir + "/";
			// arialu.ttf is preferred over arialuni.ttf when it exists; arial.ttf is chosen
			// without an existence check.
			if (new File(fontDir + "arialu.ttf").exists()) {
				defaultFont = "arialu.ttf";
			} else if (new File(fontDir + "arialuni.ttf").exists()) {
				defaultFont = "arialuni.ttf";
			} else {
				defaultFont = "arial.ttf";
			}
			break;

		case OS_MAC_OSX:
			fontDir = getMacFontsDir();
			fontDir = fontDir + "/";
			defaultFont = "arial.ttf";
			break;

		case OS_LINUX:
			fontDir = getLinuxFontsDir();
			fontDir = fontDir + "/";
			defaultFont = "arial.ttf";
			break;
		}

		// Load Java default fonts
		Font[] fonts = null;
		fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (Font f : fonts) {
			if (f.getFontName().startsWith("Serif") || f.getFontName().startsWith("SansSerif")
					|| f.getFontName().startsWith("Monospaced")) {
				familyFonts.put(f.getFontName(), f);
			}
		}

		// fonts.xml is read from the classpath beside this class; each font element needs a name
		// and a child element named after osTag that holds the face file names.
		InputStream in = DefaultFontFinder.class.getResourceAsStream("fonts.xml");
		XmlElement eRoot = XmlElement.getRootElement(in);
		XmlElement[] fonts2 = eRoot.getChildren(null, "font");
		for (int i = 0; i < fonts2.length; i++) {
			FontInfo fi = new FontInfo();
			// Names and file names are lower-cased so that later lookups ignore case.
			fi.fontName = fonts2[i].getAttribute(null, "name", true).toLowerCase();
			XmlElement eFontFaces = fonts2[i].getChild(null, osTag);
			fi.normal = eFontFaces.getAttribute(null, "normal", true).toLowerCase();
			fi.bold = eFontFaces.getAttribute(null, "bold", true).toLowerCase();
			fi.italic = eFontFaces.getAttribute(null, "italic", true).toLowerCase();
			fi.boldItalic = eFontFaces.getAttribute(null, "bold-italic", true).toLowerCase();
			fi.substitute = eFontFaces.getAttribute(null, "substitute", true).toLowerCase();
			fontInfos.put(fi.fontName, fi);
		}
	}

	@Override
	public synchronized String getFontPath(String font, String defaultFamily, int size) {
		String path;
		if (pathByFontName.containsKey(font)) {
			path = (String) pathByFontName.get(font);
		} else {
			path = doGetFontPath(font, defaultFamily, size);
			pathByFontName.put(font, path);
		}
		return path;
	}

	/**
	 * Falls back in order: a null or unlisted name gives the default file; then the normal face if
	 * its file exists and lays out text; then each listed substitute; then the default, which is
	 * not itself checked.
	 */
	public String doGetFontPath(String font, String defaultFamily, int size) {
		if (font == null) {
			return (fontDir + defaultFont);
		}
		font = font.toLowerCase();

		if (!fontInfos.containsKey(font.toLowerCase())) {
			System.out.println("Font:" + font + " substituted with:" + defaultFont);
			return (fontDir + defaultFont);
		}

		FontInfo fi = fontInfos.get(font.toLowerCase());
		String path;
		if (fi.normal != null && 0 < fi.normal.length()) {
			path = fi.normal;
			if (new File(fontDir + path).exists() && isSupportedFontFile(fontDir + path)) {
				return (fontDir + path);
			}
		}

		if (fi.substitute != null) {
			// Substitutes are tried in list order, and entries are not trimmed. Example:
			// "a.ttf,b.ttf" with only b.ttf present returns fontDir + "b.ttf".
			String[] substitutes = fi.substitute.split(",");
			for (int i1 = 0; i1 < substitutes.length; i1++) {
				path = substitutes[i1];
				if (new File(fontDir + path).exists() && isSupportedFontFile(fontDir + path)) {
					System.out.println("Font:" + font + " substituted with:" + path);
					return (fontDir + path);
				}
			}
		}

		System.out.println("Font:" + font + " substituted with:" + defaultFont);
		return (fontDir + defaultFont);
	}

	@Override
	public synchronized String getExactFontPath(String font, boolean bold, boolean italic, String defaultFont) {
		String path;
		// Lower-casing the key lets "Arial" and "arial" share one entry.
		String key = (font + ":" + bold + ":" + italic).toLowerCase();
		if (exactPath.containsKey(key)) {
			path = (String) exactPath.get(key);
		} else {
			path = doGetExactFontPath(font, bold, italic, defaultFont);
			exactPath.put(key, path);
		}
		return path;
	}

	/**
	 * Unlike doGetFontPath this never substitutes: it returns null when the requested face is
	 * missing or unusable.
	 */
	public String doGetExactFontPath(String font, boolean bold, boolean italic, String defaultFont) {
		if (font == null) {
			return null;
		}
		// Names not in fonts.xml may be generic CSS-style families, which map to JVM logical face
		// names rather than file paths. Example: ("sans-serif", true, true) gives
		// "SansSerif.bolditalic", and ("monospace", false, false) gives "Monospaced.plain".
		if (!fontInfos.containsKey(font.toLowerCase())) {
			String tmp = font.toLowerCase(Locale.ENGLISH);
			String fontName = "";
			if ("serif".equals(tmp)) {
				fontName = "Serif";
			} else if ("sans serif".equals(tmp)) {
				fontName = "SansSerif";
			} else if ("sans-serif".equals(tmp)) {
				fontName = "SansSerif";
			} else if ("sansserif".equals(tmp)) {
				fontName = "SansSerif";
			} else if ("monospace".equals(tmp)) {
				fontName = "Monospaced";
			} else if ("monospaced".equals(tmp)) {
				fontName = "Monospaced";
			}
			if (fontName.length() > 0) {
				fontName += ".";
				fontName += ((bold) ? "bold" : "");
				fontName += ((italic) ? "italic" : "");
				fontName += ((bold || italic) ? "" : "plain");
				return fontName;
			} else {
				return null;
			}
		}
		String path = null;
		FontInfo fi = fontInfos.get(font.toLowerCase());
		// Exactly one branch matches the four bold and italic combinations; an empty face
		// attribute leads to null.
		if (!bold && !italic) {
			path = fi.normal;
		} else if (bold && !italic) {
			path = fi.bold;
		} else if (!bold && italic) {
			path = fi.italic;
		} else if (bold && italic) {
			path = fi.boldItalic;
		}
		if (path == null || path.length() == 0) {
			return null;
		}
		// The returned path is absolute only when the file exists and passes isSupportedFontFile.
		if (new File(fontDir + path).exists() && isSupportedFontFile(fontDir + path)) {
			path = fontDir + path;
		} else {
			path = null;
		}
		return path;
	}

	@Override
	public synchronized Font getFont(String path, int size) {
		Font f;
		String key = (path + ":" + size).toLowerCase();
		if (fontByPathAndSize.containsKey(key)) {
			f = (Font) fontByPathAndSize.get(key);
		} else {
			f = doGetFont(path, size);
			fontByPathAndSize.put(key, f);
		}
		// The path is recorded on cache hits too, so the Font maps back to a path even after a
		// restart of pathByJ2DFont use.
		if (!pathByJ2DFont.containsKey(f)) {
			pathByJ2DFont.put(f, path);
		}
		return f;
	}

	/**
	 * Reads the file as TrueType and derives a plain face at the given point size; any load or
	 * parse failure returns null.
	 */
	public Font doGetFont(String path, int size) {
		Font f = null;
		try {
			f = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(new File(path)));
		} catch (Exception ex) {
			return null;
		}
		f = f.deriveFont(Font.PLAIN, size);
		if (!pathByJ2DFont.containsKey(f)) {
			pathByJ2DFont.put(f, path);
		}
		return f;
	}

	/**
	 * Returns the first existing directory from a fixed list of candidates, or null if none
	 * exists.
	 */
	private static String getWinFontsDir() {
		String path = "c:/windows/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "c:/winnt/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "d:/windows/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "d:/winnt/fonts";
		if (dirExists(path)) {
			return path;
		}
		return null;
	}

	private static String getMacFontsDir() {
		String path = "/Library/Fonts/";
		if (dirExists(path)) {
			return path;
		}
		path = "/System/Library/Fonts";
		if (dirExists(path)) {
			return path;
		}
		return null;
	}

	private static String getLinuxFontsDir() {
		String path = "/usr/share/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "/usr/share/X11/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "/usr/X/lib/X11/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "/usr/X11R6/lib/X11/fonts";
		if (dirExists(path)) {
			return path;
		}
		path = "";
		if (dirExists(path)) {
			return path;
		}
		path = "";
		if (dirExists(path)) {
			return path;
		}
		return null;
	}

	private static boolean dirExists(String path) {
		File f = new File(path);
		if (f.exists() && f.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Changes the static default for every instance; paths already cached in pathByFontName keep
	 * the old default.
	 */
	public void setDefaultFontFileName(String defaultFontFileName) {
		DefaultFontFinder.defaultFont = defaultFontFileName;
	}

	/**
	 * Accepts a file only if it loads as TrueType, lays out the string "test" with a non-zero
	 * advance, and survives one line-break layout at width 100; any exception counts as
	 * unsupported.
	 */
	private static boolean isSupportedFontFile(String path) {
		try {
			// create the font:
			Font font = Font.createFont(Font.TRUETYPE_FONT, new FileInputStream(new File(path)));

			AttributedString s = new AttributedString("test");
			s.addAttribute(TextAttribute.FONT, font);

			// A null transform means identity; antialiasing and fractional metrics are both on.
			FontRenderContext frc = new FontRenderContext(null, true, true);
			TextLayout layout = new TextLayout(s.getIterator(), frc);

			if (layout.getAdvance() == 0) {
				return false;
			}

			LineBreakMeasurer measure = new LineBreakMeasurer(s.getIterator(), frc);

			measure.nextLayout(100f);
		} catch (Exception ex) {
			return false;
		}
		return true;

	}

	/**
	 * Delegates with baseline 0 and ratio 1.0, so only style changes the result.
	 */
	public Font getDerivedFont(Font original, int style, int baseline) {
		return getDerivedFont(original, style, 0, 1.0f);
	}

	@Override
	public Font getDerivedFont(Font original, int style, int baseline, float ratio) {
		// The plain case returns the same Font object without caching it.
		if (style == Font.PLAIN && baseline == 0 && ratio == 1.0f) {
			return original;
		}

		Font derive;
		String key = null;

		// Apply baseline trasform
		key = original.getName() + ":" + original.getAttributes() + ":" + style + ":" + baseline + ":" + ratio;
		if (derivedFont.containsKey(key)) {
			derive = derivedFont.get(key);
		} else {
			// Steps are applied in order: superscript baseline, then style, then horizontal scale.
			if (baseline != 0) {
				Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>(original.getAttributes());
				map.put(TextAttribute.SUPERSCRIPT, new Integer(baseline));
				derive = original.deriveFont(map);
			} else {
				derive = original;
			}

			if (style != Font.PLAIN) {
				derive = derive.deriveFont(style);
			}

			// Scales only x: a ratio of 2.0 makes glyphs twice as wide at the same height.
			if (ratio != 1.0f) {
				AffineTransform af = new AffineTransform();
				af.scale(ratio, 1);
				derive = derive.deriveFont(af);
			}

			derivedFont.put(key, derive);
		}

		if (!pathByJ2DFont.containsKey(derive)) {
			// Null if the original Font was never recorded.
			String path1 = pathByJ2DFont.get(original);
			pathByJ2DFont.put(derive, path1);
		}
		
		return derive;
	}

	@Override
	public String getFontPathForJ2DFont(Font font) {
		// Returns null for any Font that did not come from getFont, doGetFont or getDerivedFont.
		return pathByJ2DFont.get(font);
	}
}

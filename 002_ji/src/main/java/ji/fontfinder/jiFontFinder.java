package ji.fontfinder;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.filter.ViewoneFontFinder;
import ji.filter.ViewoneInvalidFontException;
import ji.filter.jiFontUsageRecorder;
import ji.logging.jiLogger;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Resolves font names to font file paths and Java2D fonts, caching every lookup per instance and
 * reporting used and substituted fonts to the recorder.
 */
public class jiFontFinder implements ViewoneFontFinder {

	private static final boolean DEBUG = false;

	//substitute output path with this text
	private static final String SUBSTITUTE_PREFIX = "~subst~";
	/**
	 * Shared by all instances; keyed by the base font's file path, name and attributes, so fonts
	 * of the same name and size from different files get their own derived fonts.
	 */
	private static final Map<String, Font> derivedFont = new HashMap<String, Font>();

	private final String         parentId;
	private final jiLogger               logger;
	private final Map<String, String>    pathByFontName;
	private final Map<String, String>    exactPathByFontName;
	private final Map<String, Font>      fontByPathAndSize;
	private final Map<Font, String>      pathByJ2DFont;
	private final jiFontUsageRecorder    recorder;

	private FontFinderFontsInfo fontInfo;

	public jiFontFinder(String parentId, jiFontUsageRecorder recorder, FontFinderFontsInfo fontInfo, 
			jiStatusListener listener, jiLogger   logger) {
		this.pathByFontName = 		  new HashMap<String, String>();
		this.exactPathByFontName =    new HashMap<String, String>();
		this.fontByPathAndSize =      new HashMap<String, Font>();
		this.pathByJ2DFont = 		  new HashMap<Font, String>();
		this.parentId = parentId;
		this.recorder = recorder;
		this.fontInfo = fontInfo;
		this.logger = logger;
	}

	@Override
	public String getFontPath(String fontName, int size) throws ViewoneInvalidFontException {
		//has this been requested before?
		if (pathByFontName.containsKey(fontName))
			return pathByFontName.get(fontName);

		//null fontname - substitute font replaces as if not found font was requested
		String path = null;
		if (fontName == null)
			path = getSubstituteFontPath("name", fontInfo.getArialFont(), " not supplied");
		if (path == null) {
			jiFontInfo fontInfoSet = fontInfo.getFontInfo(fontName);
			if (fontInfoSet != null) {
				if (fontInfoSet.normal != null && 0 < fontInfoSet.normal.length()) {	//normal font from path
					path = getFontPath(fontName, fontInfoSet.normal, null, null, 
							fontInfo.getFontLocation(fontInfoSet.normalLocation), fontInfoSet.familyFont);
				}
				if (path == null) { //use any substitutes?
					path = getFontPathFromSubstitute(fontName, fontInfoSet.substitute, 
							" cannot be found", fontInfo.getFontLocation(fontInfoSet.normalLocation));
				}
			} else {
				//unknown font - use the Arial substitute
				path = getSubstituteFontPath(fontName, fontInfo.getArialFont(), " cannot be found");
			}

		}
		if (path != null) {
			// Substitute paths carry the prefix and so skip the directory check; a plain path that
			// names a directory is treated as not found.
			if (!path.startsWith(SUBSTITUTE_PREFIX))
				if (new File(path).isDirectory())
					path =  null;
		}

		// Null paths are cached too, so a failed lookup is not retried; a null fontName is also a
		// valid HashMap key.
		pathByFontName.put(fontName, path);
		return path;
	}


	@Override
	public String getExactFontPath(String fontName, boolean bold, boolean italic, String ignoredTitle) throws ViewoneInvalidFontException {

		if (fontName == null)  {
			getSubstituteFontPath("None", fontInfo.getArialFont(), "not supplied");
			return null;
		}
		String name = fontName.toLowerCase();

		//a style suffix in the name overrides the style flags
		if (name.endsWith("bold italic")) {
			// Cuts the suffix and the separator before it, e.g. "Arial Bold" becomes "Arial". A
			// name that is exactly "bold" gives index 0 and substring(0,-1) throws
			// StringIndexOutOfBoundsException.
			fontName = fontName.substring(0, name.indexOf("bold italic")-1);
			bold = true; italic = true;
		} else if (name.endsWith("bold")) {
			fontName = fontName.substring(0, name.indexOf("bold")-1);
			bold = true;
		} else if (name.endsWith("italic")) {
			fontName = fontName.substring(0, name.indexOf("italic")-1);
			italic = true;
		}
		// The key uses the lowercased full name including any suffix, e.g. "arial
		// bold:true:false".
		String key = name + ":" + bold + ":" + italic;

		String cachedPath = exactPathByFontName.get(key);
		// Cached paths still pass through validateForProcess so a substitution is recorded again
		// on every request.
		if (cachedPath != null)
			return validateForProcess(cachedPath, fontName);

		String path = null;

		// The lookup uses the full lowercased name, suffix included, not the trimmed fontName.
		jiFontInfo fontSet = fontInfo.getFontInfo(name);
		if (fontSet == null)
			return null;

		String fileName;
		String location;
		String fontLabel;
		if (bold && italic) {
			fontLabel = fontName + " bold italic"; fileName = fontSet.boldItalic; location = fontInfo.getFontLocation(fontSet.boldItalicLocation);
		} else if (bold) {
			fontLabel = fontName + " bold"; fileName = fontSet.bold; location = fontInfo.getFontLocation(fontSet.boldLocation);
		} else if (italic) {
			fontLabel = fontName + " italic"; fileName = fontSet.italic; location = fontInfo.getFontLocation(fontSet.italicLocation);
		} else {
			fontLabel = fontName; fileName = fontSet.normal; location = fontInfo.getFontLocation(fontSet.normalLocation);
		}

		// An empty style entry with a non-empty normal entry means the style is absent, so null is
		// returned without caching; if normal is also empty, null is cached.
		if (fileName != null && !fileName.isEmpty()) {
			path = getFontPath(fontLabel, fileName, null, null, location, fontSet.familyFont);
		} else if (fontSet.normal != null && !fontSet.normal.isEmpty()) {
			//requested style is missing although the normal style exists
			return null;
		}

		if (path != null) {
			if (new File(path).isDirectory()) {
				path = null;
			}
		}

		exactPathByFontName.put(key, path);
		return validateForProcess(path, fontName);
	}



	/**
	 * Look up the first defined substitute font, falling back to the Arial font
	 * @param fontName
	 * @param substitutes - comma separated list of system dependent font names
	 * @return path of the substitute font (prefixed as substitute)
	 */
	private String getFontPathFromSubstitute(String fontName, String substitutes, String substituteReason, String fontDir) throws ViewoneInvalidFontException {
		String description = " and no substitute fonts defined";
		String path = null;
		if (substitutes != null && 0 < substitutes.length()) {
			description  = " and defined substitute font(s) (" + substitutes + ") not found";			
			String[] substs = substitutes.split(",");
			for (int i = 0; i < substs.length; i++) {
				String substId = substs[i];
				if ("".equals(substId))
					continue;
				// Each substitute is tried in list order with itself as substituteId; the first
				// one whose directory resolves wins. Empty entries from ",," are skipped.
				path = getFontPath(fontName, substId, substId, substituteReason + " but defined substitute font found", fontDir, false);
				if (path != null) {
					break;
				}
			}
		}
		if (path == null) {
			String reason = substituteReason + description;
			path = getSubstituteFontPath(fontName, fontInfo.getArialFont(), reason);
			if (path == null) {
				if (recorder != null) {
					// If the recorder refuses even the Arial fallback, the request fails with an
					// exception instead of returning null.
					if (!recorder.addFontSubstitute(fontName, fontInfo.getArialFont().normal, reason, jiFontUsageRecorder.REASON_SUBSTITUTION)) {
						throw new ViewoneInvalidFontException();
					}
				}
			}
		}
		return path;
	}

	/**
	 * Replace the requested font with the given substitute font (normal style)
	 * @param fontName
	 * @param fontSet
	 * @param reason
	 * @return path of the substitute font (prefixed as substitute)
	 */
	private String getSubstituteFontPath(String fontName, jiFontInfo fontSet, String reason) throws ViewoneInvalidFontException {
		return getFontPath(fontName, fontSet.normal, fontSet.fontName, reason, 
				fontInfo.getFontLocation(fontSet.normalLocation), false);
	}

	/**
	 * A font = fontName has been requested. The actual path has been determined.
	 * @param fontName fontname required
	 * @param filename font file name inside fontDir
	 * @param substituteId name of the substitute font
	 * @param substituteReason reason for a substitution (null otherwise) - initiates a substitute font
	 * @param fontDir font directory (null if unavailable)
	 * @param isFontFamily font is addressed by family name
	 * @return full path to font
	 */
	private String getFontPath(String fontName, String filename, String substituteId, String substituteReason, String fontDir, boolean isFontFamily) throws ViewoneInvalidFontException {
		// A null fontDir means the font location is unavailable, so no path is produced and
		// nothing is recorded.
		if (fontDir != null) {
			// A family-addressed font is recorded as a substitution with the file name as its id,
			// and its path gets the substitute prefix.
			if (substituteReason != null || isFontFamily) {
				if (isFontFamily) {
					substituteReason = "Font Family Name";
					substituteId = filename;
				}
				//else leave the substituteReason
				if (recorder != null) {
					if (!recorder.addFontSubstitute(fontName, substituteId, substituteReason, jiFontUsageRecorder.REASON_SUBSTITUTION)) {
						throw new ViewoneInvalidFontException();						
					}
				}
				//substitute required
				return SUBSTITUTE_PREFIX + fontDir + filename;
			} else {
				if (recorder != null)
					recorder.addFontUsed(fontName, fontDir + filename);
				return fontDir + filename;
			}
		}
		return null;
	}


	@Override
	public Font getFont(String fontName, int size) throws ViewoneInvalidFontException {
		if (fontName == null)
			return null;

		// The locale is fixed so the cache key does not change with the default locale.
		String key = fontName.toLowerCase(Locale.ENGLISH) + ":" + size;
		if (fontByPathAndSize.containsKey(key))
			return fontByPathAndSize.get(key);

		String fontPath = removeSubst(fontName);
		if (fontPath.isEmpty())
			return null;

		try {
			Font font = fontInfo.getFontFamily(fontPath);
			if (font == null) {
				File file = new File(fontPath);
				//final check to avoid excessive font creation
				font = fontInfo.getFontFamily(file.getAbsolutePath());
				if (font == null) {
					font = Font.createFont(Font.TRUETYPE_FONT, file);
				}
			}
			// Every cached font is plain style; bold and italic are applied later through
			// getDerivedFont.
			font = font.deriveFont(Font.PLAIN, size);
			fontByPathAndSize.put(key, font);
			if (!pathByJ2DFont.containsKey(font)) {
				pathByJ2DFont.put(font, fontPath);
			}
			return font;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			// A failed load is cached as null so the same file is not read again; containsKey
			// still matches it.
			fontByPathAndSize.put(key, null);
			return null;
		}
	}

	@Override
	public String getFontPathForJ2DFont(Font font) {
		return pathByJ2DFont.get(font);
	}

	/**
	 * Records substituted (or missing) exact fonts and strips the substitute prefix
	 * @param path
	 * @param name
	 * @return path without substitute prefix
	 * @throws ViewoneInvalidFontException: if the recorder rejects the substitution
	 */
	private String validateForProcess(String path, String name) throws ViewoneInvalidFontException {
		String origPath = removeSubst(path);
		// True when the path was prefixed or is null; both count as a substitution and are
		// reported against the Arial normal file.
		if (origPath == null || origPath.length() < path.length()) {
			if (recorder != null) {
				String reason = "cached font substitution " + (path == null ? "(null)" : path);
				String origPath1 = fontInfo.getArialFont() == null ? null : fontInfo.getArialFont().normal;
				if (!recorder.addFontSubstitute(name, origPath1, reason, jiFontUsageRecorder.REASON_SUBSTITUTION)) 
					throw new ViewoneInvalidFontException();
			}
		}
		return origPath;
	}

	private static String removeSubst(String path) {
		if (path != null && path.startsWith(SUBSTITUTE_PREFIX))
			path = path.substring(SUBSTITUTE_PREFIX.length());
		return path;
	}

	private void log(String msg) {
		if (logger != null)
			logger.log(msg);
	}	

	@Override
	public Font getDerivedFont(Font font, int style, int superscriptValue, float fontSize) {
		// Plain style with no superscript needs no derived font, so the font itself is returned.
		if (style == Font.PLAIN && superscriptValue == 0)
			return font;
		Font derived = font;
		String key = pathByJ2DFont.get(font) + ":" + font.getName() + ":" + font.getAttributes() + ":" + style + ":" + superscriptValue;
		if (derivedFont.containsKey(key)) {
			derived = derivedFont.get(key);
		} else {
			if (superscriptValue != 0) {
				// The attributes are copied so the original font's map is not changed.
				Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>(font.getAttributes());
				attrs.put(TextAttribute.SUPERSCRIPT, superscriptValue);
				derived = derived.deriveFont(attrs);
			}
			if (style != Font.PLAIN)
				derived = derived.deriveFont(style);
			derivedFont.put(key, derived);
		}
		// A derived font maps to the same file path as its base font, so it can be resolved back
		// to its file.
		if (!pathByJ2DFont.containsKey(derived)) {
			String path = pathByJ2DFont.get(font);
			pathByJ2DFont.put(derived, path);
		}
		return derived;
	}

	@Override
	public List<String> getFontDirs() {
		return fontInfo.getFontDirs(parentId);
	}
}

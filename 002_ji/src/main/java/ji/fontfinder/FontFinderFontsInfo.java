package ji.fontfinder;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.font.jiFontUtils;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiUtil2;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;

/**
 * Table of font families found on disk, keyed by lower-case family name, with each style's file
 * name and an index into fontLocations for its directory.
 */
public class FontFinderFontsInfo {

	private static final int OS_WINDOWS = 1;
	private static final int OS_MAC_OSX = 2;
	private static final int OS_LINUX = 3;
	private static final int MAX_SEARCH_DEPTH = 5;
	
	private static final String FONT_TYPE_TTC = "ttc";
	private static final String FONT_TYPE_TTF = "ttf";
	private static final String FONT_TYPE_OTF = "otf";
	
	//common font names
	private static final String FONT_ARIAL = "arial";
	private static final String FONT_ARIAL_UNICODE = "arial unicode ms";
	private static final String TIMES_NEW_ROMAN = "times new roman";
	private static final String COURIER = "courier";
	
	//family fonts
	private static final String SERIF = "serif";
	private static final String SANS_SERIF = "sans-serif";
	private static final String MONOSPACE = "monospace";

	/**
	 * Fallback returned when no Arial font is found; its -1 offsets mean no location.
	 */
	private static final jiFontInfo NO_FONT = new jiFontInfo("Java default", -1, null, -1, null, -1, null, -1, null, null);

	/**
	 * Slot 0 holds Arial Unicode MS and slot 1 plain Arial; getArialFont returns the first
	 * non-null slot.
	 */
	private final jiFontInfo[] arialFonts = new jiFontInfo[2];
	private final List<String> fontLocations = new ArrayList<String>();
	private final Map<String, jiFontInfo> fontInfos = new HashMap<String, jiFontInfo>();
	private final Map<String, Font> familyFont = new HashMap<String, Font>();
	/**
	 * Counts table entries created, not files read, so styles merged into an existing family are
	 * not counted.
	 */
	private int fontsloaded = 0;
	protected boolean allowOTF;

	private final jiLogger logger;
	private final jiLogger errorLogger;
	private final String exclusiveFontDirectory;

	protected FontFinderFontsInfo(final String parentId, jiLogger logger, jiLogger errorLogger, jiStatusListener listener, String exclusiveFontDirectory) {
		this.logger = logger;
		this.errorLogger = errorLogger;
		this.exclusiveFontDirectory = exclusiveFontDirectory;
		
		allowOTF = jiConfig.isSet(parentId, jiDocumentConfig.ALLOW_OTF_FONTS);

		try {
			// Search the system for the font files
			List<String> dirs = getFontDirs(parentId);
			
			
			// Build the tables from the list of font files
			for (String dir : dirs) {
				File parent = new File(dir);
				if (parent.exists() && parent.isDirectory()) {
					recurseTruetype(parent, MAX_SEARCH_DEPTH, parentId);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		
		if (jiConfig.isSet(jiConfig.OFFICE_ADDITIONAL_FONTS_SUPPLIED, parentId)) {
			String[] aFonts = getAdditionalFonts(parentId, listener);
			// Add the discovered fonts to the font table
			String fontDir = jiUtil2.getResourcePath();
			try {
				if (aFonts != null) {
					addFontsOrCollectionsToTable(aFonts, fontDir + "/", parentId, true);
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			
		}
		
		// Load alias mapping before the family fonts are set up
		loadFontAliases(parentId);
		
		boolean haveLogging = isLogging();
		
		if (haveLogging) {
			log(parentId, "Font locations:");
			for (String s : fontLocations) {
				log(parentId, s);
			}

			log(parentId, "Available fonts:");
			for (Map.Entry<String, jiFontInfo> entry : fontInfos.entrySet()) {
				jiFontInfo info = entry.getValue();
				log(parentId, info.fontName + ", "
						+ info.normalLocation + ", " + info.normal + ", "
						+ info.boldLocation + ", " + info.bold + ", "
						+ info.italicLocation + ", " + info.italic + ", "
						+ info.boldItalicLocation + ", " + info.boldItalic + ", "
						+ info.substitute);
			}
			log(parentId, "Fonts loaded: " + fontsloaded);

		}
		// Only one slot is ever filled, preferring Arial Unicode MS when both are present.
		if(this.fontInfos.containsKey(FONT_ARIAL_UNICODE)) {
			arialFonts[0] = this.fontInfos.get(FONT_ARIAL_UNICODE);
		} else if(this.fontInfos.containsKey(FONT_ARIAL)) {
			arialFonts[1] = this.fontInfos.get(FONT_ARIAL);
		}
		
		// Use the Arial font found, if any, as the default font
		jiFontInfo arialFont = getArialFont();
		if(arialFont != NO_FONT) {
			// Sans-serif is mapped to Arial only in exclusive mode; otherwise loadFamilyFonts may
			// add the Java logical SansSerif entry instead.
			if (exclusiveFontDirectory != null){
				//if in exclusive mode we set default font to sans-serife
				fontInfos.put("sans-serif", arialFont);
			}
			if(haveLogging){
				log(parentId, "Default font: " + arialFont.fontName + ", file: " + arialFont.normal);
			}
		} else {
			logError(parentId, "No default font found");
		}
		//set the times times new roman as serif so if choose serif it uses this
		if(this.fontInfos.containsKey(TIMES_NEW_ROMAN)) {
			fontInfos.put(SERIF, this.fontInfos.get(TIMES_NEW_ROMAN));
		}
		//set the courier as monospace so if choose monospace it uses this
		if(this.fontInfos.containsKey(COURIER)) {
			fontInfos.put(MONOSPACE, this.fontInfos.get(COURIER));
		}

		loadFamilyFonts();
	}

	private boolean isLogging() {
		return logger != null;
	}

	private void log(final String parentId, String logMessge) {
		if (logger != null) {
			logger.log(logMessge);
		}
	}

	private void logError(final String parentId, String logMessge) {
		if (errorLogger != null) {
			errorLogger.log(logMessge);
		}
	}

	protected jiFontInfo getArialFont() {
		for (jiFontInfo info : arialFonts) {
			if (info != null) {
				return info;
			}
		}
		return NO_FONT;
	}

	protected jiFontInfo getFontInfo(String fontName) {
		return fontInfos.get(fontName.toLowerCase());
	}

	/**
	 * Adds logical Java family entries only for names not already mapped to real files; offset -2
	 * makes getFontLocation return an empty directory.
	 */
	private void loadFamilyFonts() {
		if (!fontInfos.containsKey(SERIF)) {
			jiFontInfo seriff = new jiFontInfo(SERIF, -2, "Serif.plain", -2, "Serif.bold", -2, "Serif.italic", -2, "Serif.bolditalic", null);
			seriff.familyFont = true;
			fontInfos.put(seriff.fontName, seriff);
		}

		if (!fontInfos.containsKey(SANS_SERIF)) {
			jiFontInfo sans = new jiFontInfo(SANS_SERIF, -2, "SansSerif.plain", -2, "SansSerif.bold", -2, "SansSerif.italic", -2, "SansSerif.bolditalic", null);
			sans.familyFont = true;
			fontInfos.put(sans.fontName, sans);
		}

		if (!fontInfos.containsKey(MONOSPACE)) {
			jiFontInfo monospace = new jiFontInfo(MONOSPACE, -2, "Monospaced.plain", -2, "Monospaced.bold", -2, "Monospaced.italic", -2, "Monospaced.bolditalic", null);
			monospace.familyFont = true;
			fontInfos.put(monospace.fontName, monospace);
		}

		// Keeps the JRE logical fonts keyed by their English name, such as Serif.plain, matching
		// the names stored in the family entries above.
		Font[] all = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (Font f : all) {
			String name = f.getFontName(Locale.ENGLISH);
			if (name.startsWith("Serif.")) {
				familyFont.put(name, f);
			} else if (name.startsWith("SansSerif.")) {
				familyFont.put(name, f);
			} else if (name.startsWith("Monospaced.")) {
				familyFont.put(name, f);
			}
		}
	}
	
	protected Font getFontFamily(String name){
		return familyFont.get(name);
	}

	/**
	 * Method to return a list of optional fonts directories to be used by findfonts. The fonts directories
	 * explicitly specified (e.g. by com.ibm.dv.test.fontdir system property or using ~/dev/fonts directory if unspecified)
	 * overrides all other locations. If not overriden, the platform specific font directories are returned as list of fonts
	 * dirs. If platform specific directories cannot be determined internally, a default list including the common paths
	 * for all platforms is returned.
	 * @param parentId the string id
	 * @return List of string fonts directories
	 */
	public List<String> getFontDirs(final String parentId) {
		// Stays empty if os.name lookup throws, so no directories are scanned.
		List<String> fontDirs = Collections.emptyList();
		try {
			String osname = System.getProperty("os.name").toLowerCase();
			int os = -1;
			String prefix = null;
			if (osname.startsWith("windows") || osname.startsWith("nt")) {
				os = OS_WINDOWS;
				prefix = "win";
			} else if (osname.startsWith("mac os x")) {
				os = OS_MAC_OSX;
				prefix = "mac";
			} else if (osname.startsWith("linux") || osname.startsWith("aix") || osname.startsWith("sunos") || osname.startsWith("solaris") || osname.startsWith("freebsd")) {
				os = OS_LINUX;
				prefix = "linux";
			}
			 
			// An exclusive directory replaces every platform path; if it is missing the list is
			// empty and only additional fonts can load.
			if (exclusiveFontDirectory != null) {
				// Exclusive font directory defined, using it  
				if ("use_developer_font_dir".equals(exclusiveFontDirectory)) {
					// Traditional way of developers to use exclusive font directories
					String defaultFontDir = (os == OS_LINUX || os == OS_MAC_OSX) ? System.getenv("HOME")+"/dev" : "c:/dev"; 
					String devLocation = System.getProperty("DEV_LOC", defaultFontDir);
					File fontDir = new File(System.getProperty("com.ibm.dv.test.fontdir", devLocation+"/fonts"));
					if (fontDir.isDirectory()) {
						fontDirs = Collections.singletonList(fontDir.getAbsolutePath());
					} else {
						jiLogManager.handleException(parentId, new FileNotFoundException("Could not find developer exclusiveFontDirectory: " + fontDir));
						fontDirs = Collections.emptyList();
					}
				} else {
					// Get directory from properties file
					try {
						File fontDirectory = new File(exclusiveFontDirectory);
						if (fontDirectory.exists() && fontDirectory.isDirectory()) {
							fontDirs = Collections.singletonList(fontDirectory.getAbsolutePath());
						} else {
							jiLogManager.handleException(parentId, new FileNotFoundException("Could not find exclusiveFontDirectory: " + exclusiveFontDirectory));
							fontDirs = Collections.emptyList();
						}
					} catch (Throwable t) {
						jiLogManager.handleException(parentId, new java.io.IOException("Could not find exclusiveFontDirectory: " + exclusiveFontDirectory, t));
						fontDirs = Collections.emptyList();
					}
				}
			} else {
				switch (os) {
					case OS_WINDOWS:
						fontDirs = getWinFontsDirs();
						break;
					case OS_MAC_OSX:
						fontDirs = getMacFontsDirs();
						break;
					case OS_LINUX:
						fontDirs = getLinuxFontsDirs();
						break;
					default:
						// Unknown platform: all known paths are tried; nonexistent ones are
						// skipped by the caller.
						fontDirs = new ArrayList<String>();
						fontDirs.addAll(getWinFontsDirs());
						fontDirs.addAll( getMacFontsDirs());
						fontDirs.addAll(getLinuxFontsDirs());
						break;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return fontDirs;
	}

	private final FilenameFilter FONT_FILENAME_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String ext = jiExtensionUtil.getExtension(name);
			if (ext == null) {
				return false;
			}
			ext = ext.toLowerCase(Locale.ENGLISH);
			// OTF files pass only when ALLOW_OTF_FONTS is set; TTF and TTC always pass.
			return (allowOTF && FONT_TYPE_OTF.equals(ext)) || FONT_TYPE_TTF.equals(ext) || FONT_TYPE_TTC.equals(ext);
		}
	};

	private final FileFilter DIR_FILE_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	private List<String> getWinFontsDirs() throws FontFormatException, IOException {
		String[] n = new String[] { "c:/windows/fonts", "c:/winnt/fonts", "d:/windows/fonts", "d:/winnt/fonts" };
		return Arrays.asList(n);
	}

	private List<String> getMacFontsDirs() {
		String[] n = new String[] { "/Library/Fonts", "/System/Library/Fonts" };
		return Arrays.asList(n);
	}

	private List<String> getLinuxFontsDirs() {
		String[] n = new String[] { "/usr/share/fonts/dejavu", "/usr/lib/X11/fonts/TrueType", "/usr/share/X11/fonts", "/usr/X/lib/X11/fonts", "/usr/X11R6/lib/X11/fonts", "/usr/share/fonts/truetype", "/usr/share/fonts", "/usr/lib/X11/fonts" };
		return Arrays.asList(n);
	}

	/**
	 * Recursively scan a directory and its subdirectories, up to the given depth,
	 * and add the font files found to the font table
	 * @param currentFileAndDir
	 * @param currentDepth
	 * @param parentId
	 * @throws FontFormatException
	 * @throws IOException
	 */
	private void recurseTruetype(File currentFileAndDir, int currentDepth, final String parentId) throws FontFormatException, IOException {
		if (currentFileAndDir != null) {
			// Subdirectories are entered while depth is at least 0, so from MAX_SEARCH_DEPTH 5 six
			// levels below the root are scanned, but files are read at every level reached.
			if (currentDepth >= 0) {
				// Get all directories
				File[] subDirs = currentFileAndDir.listFiles(DIR_FILE_FILTER);

				if (subDirs != null) {
					for (File d : subDirs) {
						recurseTruetype(d, currentDepth - 1, parentId);
					}
				}
			}
			// Get all font files in the current file directory
			File[] fonts = currentFileAndDir.listFiles(FONT_FILENAME_FILTER);
			if (fonts != null) {
				for (File f : fonts) {
					// Gives NO_FONT the first directory holding fonts; NO_FONT is static, so this
					// is shared by every instance.
					if(NO_FONT.normalLocation == -1) {
						NO_FONT.normalLocation = getFontOffset(currentFileAndDir.getAbsolutePath() + "/");
					}
					addFontOrCollectionToTable(f.getAbsolutePath(), parentId, false);
				}
			}
		}

	}
	
	private String[] getAdditionalFonts(String str, jiStatusListener listener) {
		String[] list = null;
		String fontDir = jiDocumentConfig.getDocumentConfig(str).getStr(jiDocumentConfig.FONT_REPOSITORY);
		if (isLogging()) {
			this.log(str, "Loading additional font(s) from location: " + fontDir);
		}
		
		// Download any fonts if required from the users repository
		jiFontUtils.downloadAdditionalOfficeFontsIntoRepository(listener, str, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));

		list = jiFontUtils.getOfficeAdditionalFonts(str);

		// Never returns null, so callers can loop over the result directly.
		if (list == null) {
			list = new String[0];
		}
		return list;

	}

	private void addFontsOrCollectionsToTable(String[] aFonts, String fontDir, String str, boolean runInAdvanceMode) throws FontFormatException, IOException {
		for(String font: aFonts) {
			addFontOrCollectionToTable(fontDir+font, str, runInAdvanceMode);
		}
		
	}
	
	private void addFontOrCollectionToTable(String fontDir, String str, boolean runInAdvanceMode) throws FontFormatException, IOException {
		// The extension decides the route: single font files go straight to the table, while TTC
		// collections are first split into separate files.
		boolean hasCollections = jiExtensionUtil.getExtension(fontDir).toLowerCase().equals(FONT_TYPE_TTC);
		boolean supported = jiExtensionUtil.getExtension(fontDir).toLowerCase().equals(FONT_TYPE_TTF);
		if (allowOTF) {
			supported = supported || jiExtensionUtil.getExtension(fontDir).toLowerCase().equals(FONT_TYPE_OTF);
		}
		
		if(supported) {
			addFontToTable(new File(fontDir), str, runInAdvanceMode);
		} else if(hasCollections) {
			try {
				boolean haveLogging = isLogging();
				String[] collections = jiFontUtils.extractTTC(fontDir, str, logger);
				
				if(collections != null) {
					if (haveLogging) {
						this.log(str, "Finished processing TTC: " + fontDir);
					}
					for(String c: collections) {
						if (haveLogging) {
							this.log(str, "Found font file: " + c);
						}
						addFontToTable(new File(c), str, runInAdvanceMode);
					}
				} else {
					if (haveLogging) {
						this.log(str, "No fonts found in " + fontDir);
					}
				}
			} catch(Exception e) {
				jiLogManager.handleException(str, e);
			}
		}
	}
 
	/**
	 * Determine if the argument font is a font that is supported by the current environment.
	 * 
	 * @param font
	 * @return
	 */
	private boolean isSupportedFontFile(Font font){
		try {
			if (font != null){
				AttributedString as = new AttributedString("test");
				as.addAttribute(TextAttribute.FONT, font);
	
				FontRenderContext frc = new FontRenderContext(null, true, true);				
				TextLayout tl = new TextLayout(as.getIterator(), frc);
				// A zero advance for "test" means the font cannot lay out text here, so it is
				// rejected; layout exceptions are rejected too.
				if (tl.getAdvance() != 0){
					LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), frc);
					lbm.nextLayout(100.00f);
				}else{
					return false;
				}
			}
			return true;
		} catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Style is guessed from English, French, German and Italian words in the lower-case font name.
	 */
	private boolean isBold(String value){
		return value.contains("bold") || value.contains("gras") || value.contains("fett") || value.contains("grassetto");
	}
	
	private boolean isItalic(String value){
		return value.contains("italic") || value.contains("italique") || value.contains("kursiv") || value.contains("corsivo");
	}
	
	private boolean specialCaseFont(String name, jiFontInfo info, String file){
		boolean isSpecialFont = false;
		// Times Roman is put into the normal slot of its family entry
		if (name.equals("times roman")) {
			info.normal = file;
			isSpecialFont = true;
		}
		return isSpecialFont;
	}

	private void addFontToTable(File fontDir, final String str, boolean runInAdvanceMode) throws IOException {
		boolean haveLogging = isLogging();
			
		Font font = null;
		// Each file's directory is registered in fontLocations even if the font is later rejected.
		int fontLocation = getFontOffset(fontDir.getParentFile().getAbsolutePath() + "/");
		
		try {
			font = Font.createFont(Font.TRUETYPE_FONT, fontDir);
		} catch(FontFormatException e) {
			if(haveLogging) {
				log(str, "*** Cannot generate a font from: " + fontDir+" "+e.getMessage()+" ***");
			}
			return;
		} catch(IOException e) {
			if(haveLogging) {
				log(str, "*** Cannot read font file: " + fontDir+" "+e.getMessage()+" ***");
			}
			return;
		}
		
		if(!isSupportedFontFile(font)){
			// If the font file family is not supported in this env, return.  This is the check in
			// der FontManager and is what the JRE checks to omit font files that are not supported.
			if(haveLogging) {
				log(str, "*** Font: " + font.getName() + " is not supported in the current environment ***");
			}
			return;
		}

		// Retain the java font in map so we can easily map to those on request
		familyFont.put(fontDir.getAbsolutePath(), font);

		final String family = font.getFamily();
		final String key = family.toLowerCase();
		final String fontName = font.getName();
		final String lowerCaseName = fontName.toLowerCase();
		final String nameToAdd = fontDir.getName();
		
		boolean fontInfoExists = fontInfos.containsKey(key);

		// Additional fonts never override a family already found on the system.
		if (runInAdvanceMode && fontInfoExists) {
			if (haveLogging) {
				this.log(str, "Font " + fontName + " is already available");
			}
			return;
		}

		if (!fontInfoExists) {
			jiFontInfo info = new jiFontInfo(family, getFontOffset(fontDir.getParentFile().getAbsolutePath() + "/"), null, -1, null, -1, null, -1, null, null);
			// Put some default in the normal position JUST IN CASE the
			// file name was not decoded correctly
			if (!isBold(lowerCaseName) && !isItalic(lowerCaseName) || info.normal == null) {
				info.normal = nameToAdd;
			}
			fontInfos.put(key, info);
			fontsloaded++;
		}

		jiFontInfo fontInfo = fontInfos.get(key);

		if(!specialCaseFont(lowerCaseName, fontInfo, nameToAdd)){
			// A face whose name equals the family, or contains "regular", becomes normal and
			// overwrites any earlier default.
			if (lowerCaseName.equals(key) || lowerCaseName.contains("regular")) {
				// Put the base file name in NORMAL
				fontInfo.normal = nameToAdd;
				fontInfo.normalLocation = fontLocation;
			} else {
				/*
				 * A few fonts have different names for the plain and
				 * normal. For example, Helvetica family for the plain
				 * font is Helvetica, and for the bold font it is
				 * Helvetica-Black. We put both names pointing to the
				 * plain
				 */
				if (fontInfo.boldItalic == null && isBold(lowerCaseName) && isItalic(lowerCaseName)) {
					fontInfo.boldItalic = nameToAdd;
					fontInfo.boldItalicLocation = fontLocation;
				} else if (fontInfo.bold == null && isBold(lowerCaseName)) {
					// Put the names into BBOLD
					fontInfo.bold = nameToAdd;
					fontInfo.boldLocation = fontLocation;
				} else if (fontInfo.italic == null && isItalic(lowerCaseName)) {
					fontInfo.italic = nameToAdd;
					fontInfo.italicLocation = fontLocation;
				} else {
					// A face matching no free slot is stored under its own name, unless that name
					// is already a key.
					if(fontInfos.containsKey(lowerCaseName)) {
						if (haveLogging) {
							log(str, "Could not add font as it already exists: " + fontName);
						}
						return;
					}
					
					// Put the name as it appears in the table too as it might be something we are looking for
					fontInfo = new jiFontInfo(fontName, fontLocation, null, -1, null, -1, null, -1, null, null);
					fontInfos.put(lowerCaseName, fontInfo);
					fontsloaded++;
				}
			}
		}
	}
	
	/**
	 * Returns the directory's index in fontLocations, appending it if new; entries are never
	 * removed, so indexes stay valid.
	 */
	private int getFontOffset(String path) {
		int position = fontLocations.indexOf(path);
		if(position == -1) {
			fontLocations.add(path);
			position = fontLocations.indexOf(path);
		}
		
		return position;
	}
	
	/**
	 * -2 means a logical Java font with an empty location; unknown offsets return null.
	 */
	protected String getFontLocation(int offset) {
		String s = null;
		if(offset == -2) {
			s = "";
		} else if(offset > -1 && offset < fontLocations.size()) {
			s = fontLocations.get(offset);
		} 
		
		return s;
	}
	
	protected String[] getFontDirs() {
		String[] fonts = new String[fontLocations.size()];
		fontLocations.toArray(fonts);
		return fonts;
	}
	

	private void loadFontAliases(final String str) {
		
		boolean haveLogging = isLogging();
		
		if(haveLogging) {
			this.log(str, "Loading aliases");
		}
		//load any alias fonts used for font mapping
		List<String> aliases = jiFontUtils.getOfficeFontAliases(str);

		if (!aliases.isEmpty()) {

			for (String alias : aliases) {
				if (alias.length() > 0) {
					// Each entry has the form alias=font; entries without "=" are skipped, and
					// extra "=" parts are ignored.
					String[] aliasSet = alias.split("=");
					String fontAlias = null, fontName = null;
					if (aliasSet.length > 1 && aliasSet[0] != null && aliasSet[1]!=null) {
						fontAlias = aliasSet[0];
						fontName = aliasSet[1];

						jiFontInfo info = null;

						// An alias never replaces a real font or an earlier alias of the same
						// name.
						if (this.fontInfos.containsKey(fontAlias.toLowerCase())) {
							if(haveLogging) {
								this.log(str, "Font " + fontAlias + " already exists in this environment");
							}
							continue;
						} else if (this.fontInfos.containsKey(fontName.toLowerCase())) {
							info = this.fontInfos.get(fontName.toLowerCase());

							if (info != null) {
								// The alias gets a copy of the target's entry under its own name,
								// sharing the same files and locations.
								jiFontInfo aliasFont = new jiFontInfo(
										fontAlias, info.normalLocation, info.normal,
										info.boldLocation, info.bold,info.italicLocation, info.italic,
										info.boldItalicLocation, info.boldItalic,
										info.substitute);
								this.fontInfos.put(fontAlias.toLowerCase(), aliasFont);
								if(haveLogging) {
									this.log(str, "Font " + fontName + " set as alias for " + fontAlias);
								}
							}

						} else {
							if(haveLogging) {
								this.log(str, "Couldn't find " + fontName + " to use as an alias for " + fontAlias);
							}
						}

					}
				}
			}
		}
	}
}

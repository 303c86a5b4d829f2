/*
 * Holds the viewer's default text, annotation and printing font settings, and loads, caches,
 * locates and renders fonts for documents. Loading runs from loadTextFont or getFontResource
 * through loadFont and the private loadFontResource. That method first checks a cache: one shared
 * map on a server, otherwise one map per document keyed by its actual parent id. On a miss it
 * builds a jiFontResource, either dynamically or from repository data, and stores it. Font sources
 * are resolved from server list files, local font families or the internal bitmap font, and
 * TrueType collections are split into per-font files in the repository directory. Drawing and
 * metrics go through a lazily created jiJava2FontUtils, and the static actualFont fields are
 * overwritten by every load.
 */
package ji.font;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.annotate.jiAnnotationItemDefaults;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.jiRamLineBytes;
import ji.io.jiFileUtils;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.util.CommonUtil;
import ji.util.jiResourceLocationUtils;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiBaseIOUtil;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiExtensionUtil;
import valritor.util.jiResponse;
import valritor.res.jiMsgConstants;

public final class jiFontUtils {
	/**
	 * Supplies file names, list items, heights and the last font index for the fixed font set; it
	 * is shared by every load in this class.
	 */
	private static FontFactoryJavaInternal fontFactory = new FontFactoryJavaInternal();
	private static FontNameMatcher fontMatcher = new FontNameMatcher();

	public static final String DYNAMIC_PREFIX = "Dynamic";

	/**
	 * Joins a TTC name and a sub-font number when naming extracted fonts, for example "a.ttc" and
	 * 2 give "a.ttc__2.ttf"; isFontFile uses the same text to reject such extracted files.
	 */
	static final String ttfSubTtcSeparator = "__";

	/**
	 * Stays null until setDefaultAnnFont or setAnnFont is given a name that jiUtil.isEmpty does
	 * not reject.
	 */
	protected static String defaultAnnotationFontName = null;
	/**
	 * The opaque white ARGB value that getStringBytesFromInts compares each pixel against.
	 */
	private static int rgbWhite = Color.white.getRGB();
	/**
	 * Created on first use by initJava2Utils and set back to null by releaseJava2Utils, so the
	 * next Java2D call builds a fresh helper.
	 */
	private static jiJava2FontUtils java2Utils = null;


	/**
	 * Changed at run time by setTextFont and setAnnFont, which always store it lower-cased;
	 * getTextFontType reads its current value on each call.
	 */
	public static String textDefaultFontType = "courier";
	/**
	 * These fixed style flags (bold, not italic, not plain) are used by getAnnotFontTypeOnText and
	 * the getFilenetColdFont methods.
	 */
	private static final boolean textFNColdDefaultFontBold = true;
	private static final boolean textFNColdDefaultFontItalic = false;
	private static final boolean textFNColdDefaultFontPlain = false;
	public static final boolean textDefaultFontBold = true;
	public static final boolean textDefaultFontItalic = false;
	private static final boolean textDefaultFontPlain = false;

	/**
	 * Both sizes are public and mutable; defaultFontSize48 starts at 48 but setTextFontSize
	 * replaces it, so the number in its name is only the starting value.
	 */
	public static int defaultPrintFontSize84 = 84;
	public static int defaultFontSize48 = 48;

	/**
	 * Describe the resource resolved by the most recent load. Each load resets them to null and -1
	 * before it starts, so after a failed load they read null and -1; they are shared across all
	 * documents and threads.
	 */
	private static String actualFontName = null;
	private static String actualFontFile = null;
	private static int actualFontSize = -1;

	// Map keyed by parent id, resolving each id to its actual parent id first
	@SuppressWarnings("serial")
	private static class ParentIdHashtable<T> extends HashMap<String, T> {
		/**
		 * get and containsKey take a String, so they overload HashMap's Object versions; every
		 * call in this class passes a String and so reaches the resolving version. An id without
		 * an actual parent is used as its own key.
		 */
		public synchronized T get(String pid) {
			String actPid = jiDocument.getActualParentId(pid);
			if (actPid == null)
				actPid = pid;
			return super.get(actPid);
		}
		@Override
		public synchronized T put(String pid, T value) {
			String actPid = jiDocument.getActualParentId(pid);
			if (actPid == null)
				actPid = pid;
			return super.put(actPid, value);
		}
		public synchronized boolean containsKey(String pid) {
			String actPid = jiDocument.getActualParentId(pid);
			if (actPid == null)
				actPid = pid;
			return super.containsKey(actPid);
		}

	}

	/**
	 * Per-document resource caches used when CommonUtil.isServer() is false; each inner map is
	 * keyed by the cache key built in loadFontResource.
	 */
	static ParentIdHashtable<Map<String, jiFontResource>> fontResourceTable = new ParentIdHashtable<Map<String, jiFontResource>>();

	/**
	 * The single resource cache used when CommonUtil.isServer() is true, shared by all documents
	 * and guarded by synchronizing on the map itself.
	 */
	static final Map<String, jiFontResource> fontResources = new HashMap<String, jiFontResource>();

	/**
	 * These hold the same values as BufferedImage.TYPE_INT_RGB and TYPE_INT_ARGB.
	 */
	public static final int TYPE_INT_RGB = 1;
	public static final int TYPE_INT_ARGB = 2;

	private static String comparedAltName = null;
	private static String printingHeaderFontName = jiFontUtilsBase.annotDefaultFontTypeArial;
	private static boolean printingHeaderFontBold = false;
	private static int printingHeaderFontSize = 10;
	private static String printingNoteFontName = jiFontUtilsBase.annotDefaultFontTypeArial;
	private static int printingNoteFontSize = 10;
	/**
	 * Stays at -1 until setPrintingNoteTitleFontSize is called; this class gives -1 no further
	 * meaning.
	 */
	private static int printingNoteTitleFontSize = -1;

	/**
	 * Set by loadCachedList after any failed list load; nothing in this class clears it, so every
	 * later list load for any file is skipped.
	 */
	private static boolean fontsError = false;

	/**
	 * These byte caches are filled only when a load returns data; a null result is not stored, but
	 * fontsError then stops further attempts.
	 */
	private static byte[] cachedFontsInfo = null;
	
	public final static String fontsFilenameBase = "fonts";
	public final static String fontsFilename = fontsFilenameBase + ".txt";
	public final static String officeAdditionalFontsFilename = "officeadditionalfonts.txt";
	public final static String officeFontsAliasesFilename = "officefontaliases.txt";
	public final static String PDFFontsAliasesFilename = "pdffontaliases.txt";
	private static byte[] cachedOfficeAdditionalFonts = null;
	private static byte[] cachedOfficeFontAliases = null;

	/**
	 * Private constructor, so the class is only used through its static members.
	 */
	private jiFontUtils() {

	}

	public static jiFontListItem getAnnotFontType() {
		return jiAnnotationItemDefaults.getAnnotFontType();
	}

	/**
	 * Uses textDefaultFontType as it stands at call time, with useFont forced to true.
	 */
	public static jiFontListItem getTextFontType(Font fontIn, String docId_PrnType) {
		return getTextFontType(fontIn, textDefaultFontType, true, docId_PrnType);
	}

	public static String getViewONEFontVisibleName(String parentId) {
		return jiMsg.strRes(jiMsgConstants.internalBitmapFont, parentId);
	}

	/**
	 * Builds an item from the override name, the current default size and the default style flags.
	 * An AWT Font is attached only when the document sets USE_FONTS and useFont is true. In that
	 * case a supplied fontIn is used as it is, otherwise a new Font is made with style PLAIN|BOLD
	 * (0|1 = 1), because textDefaultFontBold is true and textDefaultFontItalic is false.
	 */
	public static jiFontListItem getTextFontType(Font fontIn, String override, boolean useFont, String docId_PrnType) {
		jiFontListItem font = new jiFontListItem(override, defaultFontSize48,  textDefaultFontBold, textDefaultFontItalic, textDefaultFontPlain);
		if ((jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS) && useFont)) {
			int style = Font.PLAIN;
			if (textDefaultFontBold) style |= Font.BOLD;
			if (textDefaultFontItalic) style |= Font.ITALIC;

			if (fontIn != null) {
				font.fontIn = fontIn;
			} else {
				font.fontIn = new Font(override, style, defaultFontSize48);
			}
		}
		return font;
	}
	/**
	 * Returns a new item on each call, using the current text font name and default size with the
	 * fixed bold style.
	 */
	public static jiFontListItem getAnnotFontTypeOnText() {
		return new jiFontListItem(textDefaultFontType, defaultFontSize48, textFNColdDefaultFontBold, textFNColdDefaultFontItalic,  textFNColdDefaultFontPlain);
	}

	/**
	 * Takes the name, size and style from jiFontUtilsBase's annotation defaults, so it follows
	 * setTextFont and setAnnFont, which overwrite that name.
	 */
	public static jiFontListItem getAnnotFontTypeFileNET() {
		return new jiFontListItem(jiFontUtilsBase.annotDefaultFontTypeArial, jiFontUtilsBase.defaultFontSize84, jiFontUtilsBase.annotDefaultFontBold, jiFontUtilsBase.annotDefaultFontItalic,  jiFontUtilsBase.annotDefaultFontPlain);
	}

	/**
	 * Changes the annotation default name as well as the text font, both lower-cased; input that
	 * jiUtil.isEmpty rejects leaves both unchanged.
	 */
	public final static void setTextFont(String textFont) {
		if (!jiUtil.isEmpty(textFont)) {
			textDefaultFontType = textFont.toLowerCase();
			jiFontUtilsBase.annotDefaultFontTypeArial = textFont.toLowerCase();		}
	}

	public final static String getDefaultAnnotationTextFontName() {
		return defaultAnnotationFontName;
	}

	/**
	 * Also passes the size to jiFontUtilsBase.setAnnFontSize, so text and annotation defaults move
	 * together.
	 */
	public final static void setTextFontSize(int defaultFontSize) {
		defaultFontSize48 = defaultFontSize;
		jiFontUtilsBase.setAnnFontSize(defaultFontSize);
	}

	/**
	 * Unlike setAnnFont, this keeps the name's case and leaves the text and jiFontUtilsBase
	 * annotation defaults as they were.
	 */
	public final static void setDefaultAnnFont(String annFont) {
		if (!jiUtil.isEmpty(annFont)) {
			defaultAnnotationFontName = annFont;
		}
	}

	public final static void setAnnFont(String annFont) {
		if (!jiUtil.isEmpty(annFont)) {
			defaultAnnotationFontName = annFont;
			textDefaultFontType = annFont.toLowerCase();
			jiFontUtilsBase.annotDefaultFontTypeArial = annFont.toLowerCase();
		}
	}

	public final static jiFontListItem getAnnFont() {
		return getAnnotFontType();
	}

	public final static jiFontListItem getTextFont(String docId_PrnType) {
		return getTextFontType(null, docId_PrnType);
	}

	public final static jiFontListItem getTextFont(Font fontIn, String docId_PrnType) {
		return getTextFontType(fontIn,docId_PrnType);
	}

	public final static String getPrintingHeaderFont() {
		return printingHeaderFontName;
	}

	public final static boolean getPrintingHeaderFontBold() {
		return printingHeaderFontBold;
	}

	public final static int getPrintingHeaderFontSize() {
		return printingHeaderFontSize;
	}

	public final static int getPrintingNoteFontSize() {
		return printingNoteFontSize;
	}

	public final static void setPrintingNoteTitleFontSize(int size) {
		printingNoteTitleFontSize = size;
	}

	public final static int getPrintingNoteTitleFontSize() {
		return printingNoteTitleFontSize;
	}

	public final static String getPrintingNoteFont() {
		return printingNoteFontName;
	}

	/**
	 * The printing setters store their argument as given, null included; the getters return it
	 * unchanged.
	 */
	public final static void setPrintingHeaderFont(String custom) {
		printingHeaderFontName = custom;
	}

	public final static void setPrintingHeaderFontBold(boolean bold) {
		printingHeaderFontBold = bold;
	}

	public final static void setPrintingHeaderFontSize(int fontSize) {
		printingHeaderFontSize = fontSize;
	}

	public final static void setPrintingNoteFont(String custom) {
		printingNoteFontName = custom;
	}

	public final static void setPrintingNoteFontSize(int fontSize) {
		printingNoteFontSize = fontSize;
	}

	/**
	 * Valid only after a load; a cache hit copies it from the cached resource, and a dynamic load
	 * takes it from the new resource.
	 */
	public final static String getActualFontFile() {
		return actualFontFile;
	}

	public final static String getActualFontName() {
		return actualFontName;
	}

	public final static int getActualFontSize() {
	return actualFontSize;
	}

	/**
	 * Passes useV1Font as true, so loadFont asks the factory for a file name only when the
	 * document does not set USE_FONTS.
	 */
	public final static jiFontResource loadTextFont(Component parentWnd, jiStatusListener sl, String docId_PrnType, jiFontListItem textFont, double yScale) throws Exception {
		boolean useDoc = jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS);
		return loadFont(parentWnd, textFont, sl, useDoc, docId_PrnType, yScale, true);
	}


	/**
	 * handleStatus is true only when the document sets USE_FONTS and useV1Font is true; loadFont
	 * then skips the file name lookup and loads dynamically.
	 */
	public final static jiFontResource loadTextFont(Component parentWnd, jiStatusListener sl, String docId_PrnType, jiFontListItem textFont, double yScale, boolean useV1Font) throws Exception {
		boolean handleStatus = jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS) && useV1Font;

		return loadFont(parentWnd, textFont, sl, handleStatus, docId_PrnType, yScale, useV1Font);
	}

	/**
	 * Locked on the class, so only one load runs at a time. Each call either takes a cached
	 * resource and raises its cache count, or creates one, raises its count once and stores it
	 * under a key scoped as getFontData and putFontData define. The static actualFont fields are
	 * set from the result. It returns null if no name is available or if creating from repository
	 * data fails.
	 */
	private final static synchronized jiFontResource loadFontResource(Component parentWnd, String filename, String resNamePrefix, jiStatusListener sl, boolean isDynamic, String docId_PrnType, jiFontListItem textFont, double yScale, int fonttype, boolean handleStatus) throws Exception {
		jiFontResource font = null;

		String statusMsg = null;
		// The reset comes first so that an early return or an exception leaves the fields at null
		// and -1, not at the values of an older load.
		actualFontFile = null;
		actualFontName = null;
		actualFontSize = -1;

		// Custom fonts are always created dynamically, whatever the caller passed.
		if (textFont.isCustomFont()) {
			isDynamic = true;
		}
		// Dynamic resources get the "Dynamic" prefix, so a dynamic and a repository resource for
		// the same file never share a cache key. With filename null, string concatenation gives
		// "Dynamicnull".
		String actualFname = filename;
		if (isDynamic)
			actualFname = DYNAMIC_PREFIX + actualFname;

		// The key joins the resolved file name with textFont's string form, for example "Dynamic"
		// + "f1" + the item's text, so the same file with a different item gets its own entry.
		String actualCache = actualFname + textFont;
		font = getFontData(docId_PrnType, actualCache);
		if (font == null) {
			//Retrieve the binary data for this Font

			try {
				// Shows the loading message only with both a window and a listener, and only when
				// USE_FONTS is unset or handleStatus is false. The finally block repeats this test
				// and also needs statusMsg, so it clears only a message that was shown.
				if (parentWnd != null && sl != null) {
					if (!jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS) || !handleStatus) {
						String view1String = jiMsg.strRes(jiMsgConstants.ACMLoading1, docId_PrnType);
						String fontString = jiMsg.strRes(jiMsgConstants.piFontModule, docId_PrnType);
						statusMsg = view1String + " " + fontString + "\n" + jiMsg.strRes(jiMsgConstants.piLoadingModule2, docId_PrnType) + "...";
					sl.statusChanged(new jiStatusEvent(parentWnd, jiStatusEvent.STATUS_TEXT, statusMsg));
					}
				}

				// Paired with the call in the finally block, so the installing state is switched
				// off on every exit, including the early return and any thrown exception.
				jiUtil2.setInstallingModule(true, 756, sl, parentWnd);

				byte[] fontData = null;
				String dataLoadError = null;
				// Only reachable for non-dynamic loads with no file name, because the dynamic
				// prefix makes actualFname non-null.
				if (actualFname == null && filename == null) {
					return null;
				}

				//NOW We set the yscale based on the pixel size we are looking for
				jiFontListItem fli = null;
				// The scale becomes the requested size over the factory font's size; for example,
				// asking for 24 from a 12-pixel font gives 2.0. For custom fonts, or when the
				// factory finds no item, the caller's yScale is kept.
				if (!textFont.isCustomFont())
					fli = fontFactory.getFontFromFilename(filename);

				if (fli != null)
					yScale = ((double) textFont.fontSize) / ((double) fli.fontSize);

				//Dynamic fonts are created without loading resource data
				if (isDynamic) {
					// A dynamic resource gets null data; its actual file, name and size come from
					// the resource itself, not from the factory.
					font = new jiFontResource(parentWnd, actualFname, "UTF8", null, textFont.fontSize, yScale, textFont.fontName, textFont.fontSize, docId_PrnType, textFont);

					actualFontFile = font.getActualFile();
					actualFontName = font.getActualFontName();
					actualFontSize = font.getActualFontSize();

					//Increment count because this object was not already in the cache
					font.addCacheCount();

					//Place the font in the cache
					putFontData(docId_PrnType, actualCache, font);
				} else {

					// dataLoadError is read straight after the load, so it describes this call's
					// failure when fontData is null.
					fontData = jiRepository.loadDataFile(5, parentWnd, actualFname, resNamePrefix, sl, null, docId_PrnType, new jiResponse());
					dataLoadError = jiUtil.getDataLoadError();

					// The try/catch below is the entire body of this if, and the later else
					// belongs to it. Missing data goes to processResFileError. A constructor
					// failure is only logged, which leaves font null and uncached.
					if (fontData != null)
					try {
						font = new jiFontResource(parentWnd, actualFname, "UTF8", fontData, textFont.fontSize, yScale, textFont.fontName, textFont.fontSize, docId_PrnType, textFont);

						actualFontFile = actualFname;

						// The reported name and size come from the factory item at fonttype, not
						// from the requested textFont.
						jiFontListItem fontListItem = fontFactory.getFontItem(fonttype);
						actualFontName = fontListItem.fontName;
						actualFontSize = fontListItem.fontSize;

						font.setActualFontName(fontListItem.fontName);
						font.setActualFontSize(fontListItem.fontSize);

						//Increment count because this object was not already in the cache
						font.addCacheCount();

						//Place the font in the cache
						putFontData(docId_PrnType, actualCache, font);
					} catch (Exception e) {
						jiLogManager.handleException(docId_PrnType, e);
					}
					else {
						jiUtil.processResFileError(resNamePrefix, actualFname, dataLoadError, docId_PrnType);
					}
				}

			} finally {
				//Set the status bar back to it's neutral state
				if (parentWnd != null && statusMsg != null && sl != null) {
					if (!jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS) || !handleStatus) {
						sl.statusChanged(new jiStatusEvent(parentWnd, jiStatusEvent.STATUS_TEXT, ""));
					}
				}

				jiUtil2.setInstallingModule(false, 0, sl, parentWnd);
			}

		} else {
			// A cache hit also raises the count, so each successful call adds one use of the
			// shared resource.
			font.addCacheCount();

			actualFontFile = font.getActualFile();

			actualFontName = font.getActualFontName();
			actualFontSize = font.getActualFontSize();
		}

		return font;
	}

	/**
	 * Logs one "name, height" line per factory font and returns them joined, each preceded by a
	 * newline; with no fonts it returns "".
	 */
	public final static synchronized String showAllFontProps(jiStatusListener sl, String docId_PrnType) throws Exception {
		String show = "";
		String s = null;

		for (int x=0;x< fontFactory.getNumFonts();x++){
			jiFontListItem fitem = fontFactory.getFontItem(x);
			s = fitem.fontName + ", " + fitem.fontHeight;

			jiLogManager.logText(docId_PrnType, s);

			show += "\n" + s;
		}
		return show;
	}

	/**
	 * The resource-name prefix is filename with the extension text from
	 * jiExtensionUtil.getExtension replaced by "v1" through jiUtil.strReplace.
	 */
	public final static jiFontResource loadFontResource(Component parentWnd, String filename, jiStatusListener sl, boolean isDynamic, String docId_PrnType, jiFontListItem jiFLItem, double yScale, int fonttype, boolean handleStatus) throws Exception {
		String filenameVersion1 = jiExtensionUtil.getExtension(filename);
		filenameVersion1 = jiUtil.strReplace(filename, filenameVersion1, "v1");
		return loadFontResource(parentWnd, filename, filenameVersion1, sl, isDynamic, docId_PrnType, jiFLItem, yScale, fonttype, handleStatus);
	}

	/**
	 * Passing true means clearing happens only when the document does not set USE_FONTS and
	 * dynamic text creation is on.
	 */
	public final static void clearDynamicFontCaches(String docId_PrnType) {
		clearDynamicFontCaches(docId_PrnType, true);
	}

	// Clears the dynamic font caches when dynamic text creation is on, unless document fonts are in use
	private final static void clearDynamicFontCaches(String docId_PrnType, boolean useDocFonts) {
		// Clears only dynamic entries, through clearCacheIfDynamic. On a server every document's
		// resources in the shared map are affected; otherwise only this document's map, found
		// through its actual parent id.
		if ((!jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS) || !useDocFonts) && jiMsg.isUseDynamicTextCreation(docId_PrnType)) {
			if (CommonUtil.isServer()) {
				synchronized (fontResources) {
					for (jiFontResource fdata : fontResources.values()) {
						fdata.clearCacheIfDynamic();
					}
				}
			} else {
				synchronized (fontResourceTable) {
					Map<String, jiFontResource> docFontResources = fontResourceTable.get(docId_PrnType);
					if (docFontResources != null) {
						for (jiFontResource fdata : docFontResources.values()) {
							fdata.clearCacheIfDynamic();
						}
					}
				}
			}
		}
	}

	public final static synchronized int getFontHeight(jiFontListItem fItem) throws Exception {
		return fontFactory.getFontHeight(fItem);
	}

	/**
	 * Fills in the default text font when none or an unnamed one is given. The handleStatus flag
	 * reaches loadFontResource in its isDynamic position, while that method's own handleStatus is
	 * always true. So with USE_FONTS set and useV1Font true the resource is made dynamically from
	 * no file name; otherwise the factory's file for textFont is loaded from the repository.
	 */
	private final static synchronized jiFontResource loadFont(Component parentWnd, jiFontListItem textFont, jiStatusListener sl, boolean handleStatus, String docId_PrnType, double yscale, boolean useV1Font) throws Exception {

		jiFontResource font = null;

		if (textFont == null) {
			textFont = getTextFont(docId_PrnType);
		} else {
			if (jiUtil.isEmpty(textFont.fontName))
				textFont = getTextFont(docId_PrnType);
		}

		actualFontFile = null;
		actualFontName = null;
		actualFontSize = -1;

		try {
			String filename = null;

			if (!jiDocumentConfig.isSet(docId_PrnType, jiDocumentConfig.USE_FONTS) || !useV1Font) {
				filename = fontFactory.getFontFilename(textFont);
			}
			font = loadFontResource(parentWnd, filename, sl, handleStatus, docId_PrnType, textFont, yscale, fontFactory.getLastFontIndex(), true);

		} catch (Exception e) {

			// Errors are printed and null is returned, leaving the actualFont fields at their
			// reset values.
			e.printStackTrace();
		}

		return font;
	}

	/**
	 * Both variants use the fixed bold style; the second also attaches the given AWT Font.
	 */
	public final static jiFontListItem getFilenetColdFont(String fontName, int fontSize) {
		return new jiFontListItem(fontName, fontSize, textFNColdDefaultFontBold, textFNColdDefaultFontItalic, textFNColdDefaultFontPlain);
	}

	public final static jiFontListItem getFilenetColdFont2(String fontName, int fontSize, Font fontIn) {
		return new jiFontListItem(fontName, fontSize, textFNColdDefaultFontBold, textFNColdDefaultFontItalic, textFNColdDefaultFontPlain, fontIn);
	}

	/**
	 * The resource is dynamic when the document uses dynamic text creation or the item is a custom
	 * font. The yScale of 1 applies only when the factory has no item to scale from, and forText
	 * becomes loadFontResource's handleStatus, which controls the status message.
	 */
	public final static jiFontResource getFontResource(Component parentWnd, String docId_PrnType, jiFontListItem fItem, boolean forText, jiStatusListener sl) throws Exception {
		jiFontResource fontRes = null;
		String filename = null;
		if (!fItem.isCustomFont()) {
			filename = fontFactory.getFontFilename(fItem);
		}
		boolean isDynamic = jiMsg.isUseDynamicTextCreation(docId_PrnType) || fItem.isCustomFont();
		fontRes = loadFontResource(parentWnd, filename, sl, isDynamic, docId_PrnType, fItem, 1, fontFactory.getLastFontIndex(), forText);
		return fontRes;
	}

	/**
	 * Compares against a freshly built default item, so the result depends on the current text
	 * font name and size and on jiFontListItem.equals.
	 */
	public final static boolean isTextFont(jiFontListItem font, String docId_PrnType) {
		return font.equals(getTextFontType(null, docId_PrnType));
	}


	public final static jiFontListItem getStandardHiResFont(jiStatusListener sl, String filename, String docId_PrnType, boolean forImage) {
		return fontFactory.getStandardHiResFont(sl, filename, docId_PrnType, forImage);
	}

	/**
	 * With useImageFontStart set, forText is ignored and the annotation default item is returned.
	 */
	public final static jiFontListItem getStartFont(boolean forText, boolean useImageFontStart) {
		jiFontListItem f = null;
		if ((!useImageFontStart)) {
			if (forText) {
				f = getAnnotFontTypeOnText();
			} else {
				f = jiFontUtilsBase.getAnnotFontTypeImage();
			}
		} else {
			f = getAnnotFontTypeFileNET();
		}
		return f;
	}



	/**
	 * Draws text into the caller's pixel buffer or scan-line bytes through the Java2D helper;
	 * failures are only logged.
	 */
	public static final void drawString(String docId_PrnType, Component pnlToPassBoundsBackAt, String text, int locx, int baseliny, int maxBaseliny, Font fontIn, boolean istransp, boolean imageConversion, int[] pixels, int xOffset, int yOffset, int scanOffset, jiRamLineBytes scanBytesArray, int maxx, jiStatusListener sl) {
		drawJava2String(docId_PrnType, pnlToPassBoundsBackAt, text, locx, baseliny, maxBaseliny, fontIn, istransp, imageConversion, pixels, xOffset, yOffset,scanOffset, scanBytesArray, maxx, sl);
	}

	/**
	 * Drops the Java2D helper after releasing its temporary memory; the next drawing or metric
	 * call creates a new one.
	 */
	public final static void releaseTempMemory() {
		releaseJava2Utils();
	}

	/**
	 * With clearResources false only temporary memory is released and entries stay cached. With it
	 * true, resources are released and the server map is emptied, or on a client this document's
	 * entry is removed. The Java2D helper is released at the end either way, even after a logged
	 * exception.
	 */
	public final static void releaseTempMemory(String docId_PrnType, boolean clearResources) {
		if (CommonUtil.isServer()) {
			synchronized (fontResources) {
				Iterator<jiFontResource> it;
				try {
					it = fontResources.values().iterator();
					while (it.hasNext()) {
						jiFontResource resource = it.next();
						resource.releaseTempMemory();
						if (clearResources) {
							resource.releaseResources();
						}
					}
					if (clearResources) {
						fontResources.clear();
					}
				} catch (Exception e) {
					jiLogManager.handleException(docId_PrnType, e);
				}
			}
		} else {
			try {
				if (fontResourceTable != null)
					synchronized (fontResourceTable) {
						Map<String, jiFontResource> docFontResources = fontResourceTable.get(docId_PrnType);
						if (docFontResources != null) {

							for (jiFontResource resource : docFontResources.values()) {
								resource.releaseTempMemory();
								if (clearResources) {
									resource.releaseResources();
								}
							}
							if (clearResources) {
								// On a client this also empties the shared fontResources map, not
								// only this document's entries.
								fontResources.clear();
							}
							if (clearResources) {
								// remove is not overridden by ParentIdHashtable, so the actual
								// parent id is resolved here as get and put do; otherwise the
								// entry stored under the parent id would stay.
								String actPid = jiDocument.getActualParentId(docId_PrnType);
								fontResourceTable.remove(actPid != null ? actPid : docId_PrnType);
							}
						}
					}
			} catch (Exception e1) {
				jiLogManager.handleException(docId_PrnType, e1);
			}
		}
		releaseTempMemory();
	}

	/**
	 * Not synchronized itself; it creates the helper only when none exists.
	 */
	private final static void initJava2Utils() throws Exception {
		if (java2Utils == null) {
			java2Utils = new jiJava2FontUtils();
		}
	}

	private final static void releaseJava2Utils() {
		try {
			if (java2Utils != null) {
				java2Utils.releaseTempMemory();
				java2Utils = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the helper if needed; any exception is logged with the document id and nothing is
	 * drawn.
	 */
	private final static void drawJava2String(String docId_PrnType, Component c, String text, int locx, int baseliny, int maxBaseliny, Font fontIn, boolean istransp, boolean imageConversion, int[] pixels, int xOffset, int yOffset, int scanOffset, jiRamLineBytes scanBytesArray, int maxx, jiStatusListener sl) {
		try {
			initJava2Utils();
			java2Utils.drawString(docId_PrnType, c, text, locx, baseliny, maxBaseliny, fontIn, istransp, imageConversion, pixels, xOffset, yOffset, scanOffset, scanBytesArray, maxx, sl);
		} catch (Exception e) {
			jiLogManager.handleException(docId_PrnType, e);
		}
	}

	/**
	 * Returns null when the helper or the image cannot be created, and prints the error.
	 */
	private static Image getJava2BufferedImage(int width, int height, int imageType) {
		try {
			initJava2Utils();
			return jiJava2FontUtils.getBufferedImage(width, height, imageType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null on failure, and prints the error.
	 */
	private static String getFontFamilyJava2(Font f, Locale l) {
		try {
			initJava2Utils();
			return java2Utils.getFontFamily(f, l);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * May return null when the helper fails; getViewONEDefaultFontSource checks for that before
	 * scanning.
	 */
	public static String[] getFontFamilyNames(Locale l) {
		return getJava2FontFamilyNames(l);
	}

	private static String[] getJava2FontFamilyNames(Locale l) {
		try {
			initJava2Utils();
			return java2Utils.getFontFamilyNames(l);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final static String matchFont(String fontFamilyName, String attrName) {
		return fontMatcher.matchFont(fontFamilyName, attrName);
	}

	/**
	 * Falls back to 2 through getJava2ActualFontWidth when the helper throws.
	 */
	public static int getActualFontWidth(Font fontIn, String officeFontname) {
	return getJava2ActualFontWidth(fontIn, officeFontname);
	}

	/**
	 * A 1×1 image is made only to obtain a Graphics2D for FontMetrics. getHeight gives ascent plus
	 * descent plus leading, and any exception returns 0.
	 */
	public static int getActualFontHeight(Font fontIn) {

		try {
		// Get metrics from the graphics
		BufferedImage bi = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = (Graphics2D)bi.getGraphics();
		g2d.setFont(fontIn);
		 FontMetrics fontMetrics = g2d.getFontMetrics();
		 int height = fontMetrics.getHeight();
		 bi.flush();
		return height;
		} catch (Exception ex) {}
		return 0;
	}


	private final static int getJava2ActualFontWidth(Font fontIn, String officeFontname) {
		try {
			initJava2Utils();
			return java2Utils.getActualFontWidth(fontIn, officeFontname);
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
	}

	// Returns the TTC file name from a path of the form name#index, or null if there is no index
	private static String extractTTCName(String subTTCestPath) {
		// Works on the last path segment and the last '#'. For "dir/abc.ttc#2" it returns
		// "abc.ttc"; "a#b#1" gives "a#b". The text after '#' is not checked here, so "abc.ttc#x"
		// still returns "abc.ttc".
		File ef = new File(subTTCestPath);
		File parent = ef.getParentFile();

		int sepLoc = ef.getName().lastIndexOf('#');
		if (sepLoc > -1) {

			String subIndex = ef.getName().substring(sepLoc + 1, ef.getName().length());


			String ttcPootentParent = ef.getName().substring(0, sepLoc);

			File ttcLocCandidate = new File(parent, ttcPootentParent);

			return ttcLocCandidate.getName();
		}
		return null;
	}

	// Returns the sub font index from a path of the form name#index, or -1
	private static int extractTTFSubIndex(String subTTCestPath) {
		// "abc.ttc#2" gives 2. A name without '#' gives -1, and non-numeric text after '#' prints
		// the parse error and also gives -1.
		File ef = new File(subTTCestPath);
		File parent = ef.getParentFile();

		int sepLoc = ef.getName().lastIndexOf('#');
		if (sepLoc > -1) {

			String subIndex = ef.getName().substring(sepLoc + 1, ef.getName().length());

			try {
				return Integer.parseInt(subIndex);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
		return -1;
	}

	/**
	 * For example ("repdir/a.ttc", 3) gives "repdir/a.ttc__3.ttf"; extractTTC builds the same
	 * names, so both methods agree on where sub fonts live.
	 */
	private static String createTTFSubFilename(String t, int fontIndex) {
		return t + ttfSubTtcSeparator + fontIndex + "." + "ttf";
	}

	/**
	 * Creates a font from a TTF file. A name of the form name#index refers to a sub font of a TTC,
	 * which is extracted first if it is not yet present.
	 */
	public static Font createFontFromTTF(String ttfFilename, int type, int size, Object observer, String docId_PrnType, boolean ttcExtractIfNeeded) {
		// location stays the parent of the given path even when the sub-font file in the
		// repository directory is used. For "dir/abc.ttc#2" the TTC is dir/abc.ttc and the file
		// loaded is repository/abc.ttc__2.ttf, numbered from 1 as in extractTTC. When the index is
		// -1 the original "name#x" path is passed on unchanged.
		String testttc = ttfFilename;
		File location = new File(testttc).getParentFile();

		//is filename part of a ttc
		String ttcName = extractTTCName(testttc);

		if (ttcName != null) {
			File ttfLoc = new File(location, ttcName);

			int findex = extractTTFSubIndex(testttc);
			if (findex > -1) {
				// The sub font is looked up as an extracted file in the repository directory and
				// extracted only when it is missing; extraction failures are logged and loading is
				// still attempted.
				File ttfSubLoc = new File(jiRepository.getRepDir(docId_PrnType), createTTFSubFilename(ttcName, findex));

				testttc = ttfSubLoc.getAbsolutePath();
				if (!ttfSubLoc.exists()) {
					try {
						extractTTC(ttfLoc.getAbsolutePath(), docId_PrnType, ttcExtractIfNeeded);
					} catch (Exception e) {
						jiLogManager.handleException(docId_PrnType, e);
					}
				}
			}
		}

		// Errors from the helper are printed and give null; callers such as
		// getViewONEDefaultFontSource skip null fonts.
		try {
			initJava2Utils();
			return java2Utils.createFontFromTTF(testttc, type, size, location, docId_PrnType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Called only after a miss in getFontData, under the loadFontResource lock. On a client the
	 * document's inner map is created on first use and registered under the actual parent id.
	 */
	private final static void putFontData(String docId_PrnType, String actualCache, jiFontResource font) {
		if (CommonUtil.isServer()) {
			synchronized (fontResources) {
				fontResources.put(actualCache, font);
			}
		} else {
			// Locks the same monitor that the ParentIdHashtable methods synchronize on, so
			// containsKey, get and put run as one unit here.
			synchronized (fontResourceTable) {
				Map<String, jiFontResource> docFontResources = null;
				if (fontResourceTable.containsKey(docId_PrnType))
					docFontResources = fontResourceTable.get(docId_PrnType);
				if (docFontResources == null) {
					docFontResources = new HashMap<String, jiFontResource>();
					fontResourceTable.put(docId_PrnType, docFontResources);
				}
				docFontResources.put(actualCache, font);
			}
		}
	}

	/**
	 * Returns null on a miss in either mode, including when the document has no map yet.
	 */
	private final static jiFontResource getFontData(String docId_PrnType, String actualCache) {
		if (CommonUtil.isServer()) {
			synchronized (fontResources) {
				return fontResources.get(actualCache);
			}
		} else {
			synchronized (fontResourceTable) {
				if (fontResourceTable.containsKey(docId_PrnType)) {
					Map<String, jiFontResource> docFontResources = fontResourceTable.get(docId_PrnType);
					if (docFontResources != null) {
						return docFontResources.get(actualCache);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns one of three source strings: "v1bitmap", "remote:" plus a repository path, or
	 * "local:" plus a family name; createFontFromFontSource reverses the two prefixed forms. A
	 * font mode other than 1, 2 or 3 searches nothing and ends at "v1bitmap".
	 */
	public static final String getViewONEDefaultFontSource(String docId_PrnType, String preferredFont, Component parent, jiStatusListener sl, boolean retrieveIfNotPresent) {
		String source = null;
		// Without a preferred font no search is made; the message is logged only when
		// retrieveIfNotPresent is set.
		if (preferredFont == null) {
			if (retrieveIfNotPresent)
				jiLogManager.logText(docId_PrnType, "No preferred font specified, reverting to internal font");
			source = "v1bitmap";
		}
		else {
			int useFontMode = jiDocumentConfig.getDocumentConfig(docId_PrnType).getInt(jiDocumentConfig.USE_FONT_MODE);
			String remoteSource = null;
			// Modes 2 and 3 search the fonts listed on the server
			if (useFontMode == 3 || useFontMode == 2) {

				List<String> remoteFontNames = getFontListNames(docId_PrnType, jiFontUtils.fontsFilename);
				if (remoteFontNames.size() != 0) {
					// Server files are fetched one by one and each font in them is created at
					// plain 12 just to read its English name. The first exact match ends both
					// loops through the label, so later files are not downloaded.
					checkout: for (Iterator<String> it = remoteFontNames.iterator(); it.hasNext(); ) {
						String remoteFontFilename = it.next();
						if (remoteFontFilename == null) {
							continue;
						}

						String[] downloadedFonts = downloadFontIntoRepository(remoteFontFilename, sl, parent, docId_PrnType, retrieveIfNotPresent);
						if (downloadedFonts != null) {
							for (int i = 0; i < downloadedFonts.length; i++) {
								String fontLoc = downloadedFonts[i];
								if (fontLoc != null) {
									Font detectedFont = createFontFromTTF(fontLoc, Font.PLAIN, 12, parent, docId_PrnType, retrieveIfNotPresent);
									// detectedFont is null if creation failed; such a font is
									// skipped.
									if (detectedFont == null)
										continue;
									if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
										jiLogManager.logText(docId_PrnType, "Successfully retrieved font " + detectedFont.getFontName(Locale.ENGLISH));
									if (detectedFont.getFontName(Locale.ENGLISH).equals(preferredFont)) {
										remoteSource = fontLoc;
										break checkout;
									}
								}
							}
						}
					}

					// The empty status event is sent after the server search whether or not a
					// match was found.
					if (sl != null)
						sl.statusChanged(new jiStatusEvent(parent, 10, ""));
					if (remoteSource != null) {
						if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
							jiLogManager.logText(docId_PrnType, "Successfully retrieved font with source " + remoteSource);
						source = "remote:" + remoteSource;
					}
				} else {
					jiLogManager.logText(docId_PrnType, "FontDialog: #1 Viewer is configured to use ViewONE server fonts, but there are no ViewONE Fonts available (they need to be correctly added to the ViewONE Install path)");
				}
			}
			// Modes 1 and 3 search the fonts installed on the local machine
			if (useFontMode == 1 || (useFontMode == 3 && remoteSource == null)) {
				// The match is exact and case-sensitive against English family names. In mode 3
				// the local search runs only when the server search found nothing, and a local
				// match replaces nothing already set.
				String[] local = getFontFamilyNames(Locale.ENGLISH);
				if (local != null) {
					for (int i = 0; i < local.length; i++) {
						String localFont = local[i];
						if (localFont != null && localFont.equals(preferredFont)) {
							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
								jiLogManager.logText(docId_PrnType, "Found local machine font: " + localFont);
							source = "local:" + localFont;
							break;
						}
					}
				}
			}

			if (source == null) {
				if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(docId_PrnType, "Unable to retrieve font with name " + preferredFont + ", reverting to internal font");
				source = "v1bitmap";
			}
		}
		return source;
	}

	/**
	 * The tests run in order: "remote:" prefix, names ending in "ttf", then "local:" prefix. Any
	 * other source, including "v1bitmap" or an empty one, returns null.
	 */
	public static final Font createFontFromFontSource(String fontSource, int type, int size, jiStatusListener sl, Component parent, String docId_PrnType, boolean retrieveIfNotPresent) {
		Font f = null;
		if (!jiUtil.isEmpty(fontSource)) {
			// The "remote:" prefix is stripped, and a "#n" suffix survives into
			// getFontFilenameFromRepository, so "remote:abc.ttc#2" resolves to that sub font.
			if (jiFontUtilsBase.isRemoteFont(fontSource)) {
				try {
					String filenameFontLoc = getFontFilenameFromRepository(parent, fontSource.substring("remote:".length()), sl, docId_PrnType, retrieveIfNotPresent);
					if (filenameFontLoc != null) {
						f  = createFontFromTTF(filenameFontLoc, type, size, parent, docId_PrnType, retrieveIfNotPresent);
					}
				} catch (Exception e) {
					jiLogManager.handleException(docId_PrnType, e);
				}
			} else
			if (fontSource.endsWith("ttf")) {

				try {
					String filenameFontLoc = getFontFilenameFromRepository(parent, fontSource, sl, docId_PrnType, retrieveIfNotPresent);

					if (filenameFontLoc != null) {
						f = createFontFromTTF(filenameFontLoc, type, size, parent, docId_PrnType, retrieveIfNotPresent);
					}
				} catch (Exception e) {
					jiLogManager.handleException(docId_PrnType, e);
				}

			} else
			if (jiFontUtilsBase.isLocalFont(fontSource)) {
				// Local fonts are built directly from the family name, with no file lookup.
				f = new Font(fontSource.substring("local:".length()), type, size);
			}
		}
		return f;
	}
	
	public final static String[] getViewONEInstalledFonts(String docId_PrnType) {
		return getViewONEInstalledFonts(docId_PrnType, null, fontsFilename);
	}

	public final static String[] getOfficeAdditionalFonts(String docId_PrnType) {
		return getViewONEInstalledFonts(docId_PrnType, null, officeAdditionalFontsFilename);
	}


	/**
	 * Scans the resource directory. A .ttf or .otf file is kept only if its name is in the list,
	 * and a TTC is kept when its source file name is listed. A TTC expands to "name#1" up to
	 * "name#n", matching extractTTC's numbering. An entry that throws is logged and skipped; an
	 * unlistable directory or no matches gives null.
	 */
	public final static String[] getViewONEInstalledFonts(String docId_PrnType, List<String> aliasList /*null to read the list file*/, String neededListFilename) {
		// Passing null reads the named list file; a failed read gives an empty list, so no files
		// match.
		if (aliasList == null) {
			aliasList = getFontListNames(docId_PrnType, neededListFilename);
		}
		
		String rdir = jiUtil2.getResourcePath();
		String[] rdList = jiBaseIOUtil.list(rdir);
		if (rdList == null)
			return null;

		String abstractPath = null;
		List<String> discoveredFonts = new ArrayList<String>(rdList.length);

		for (int i = 0; i < rdList.length; i++) {
			abstractPath = rdir + File.separator + rdList[i];

			try {
				if (jiFontUtils.isFontFile(rdList[i])) {
					if (aliasList.contains(rdList[i]))
						discoveredFonts.add(rdList[i]);
				} else if (jiTTCParser.isTTC(abstractPath, docId_PrnType)) {
					jiTTCParser ttc = null;
					try {
						ttc = new jiTTCParser(abstractPath, docId_PrnType);
						if (aliasList.contains(ttc.getSourceFontFileName())) {
							for (int f=0;f<ttc.getFontCount();f++) {
								discoveredFonts.add(rdList[i] + "#" + (f+1));
							}
						}
					} finally {
						if (ttc != null)
							ttc.close();
					}
				}
			} catch (Exception e) {
				jiLogManager.handleException(docId_PrnType, e);
			}
		}
		if (discoveredFonts.isEmpty())
			return null;
		return discoveredFonts.toArray(new String[discoveredFonts.size()]);
	}

	/**
	 * "Font.TTF" is accepted because the extension is lower-cased. A name without an extension, or
	 * with another one, is rejected, and so is a name whose body contains ".ttc__", the form
	 * createTTFSubFilename gives extracted sub fonts.
	 */
	public final static boolean isFontFile(String filename) {
		String ext = jiExtensionUtil.getExtension(filename);
		if (ext == null)
			return false;
		ext = ext.toLowerCase(Locale.ENGLISH);
		if (!(ext.equals("ttf") || ext.equals("otf")))
			return false;
		String baseless = jiResourceLocationUtils.getFileNameBodyOnly(filename);
		if (!jiUtil.isEmpty(baseless)) {
			// sub fonts extracted from a TTC are not listed separately
			if (baseless.indexOf(".ttc" + ttfSubTtcSeparator) > -1)
				return false;
		}
		return true;
	}



	/**
	 * Loaded once and then served from memory; after a failure it stays null and later calls go
	 * through loadCachedList, which returns null while fontsError is set.
	 */
	public static byte[] loadFontsList(String docId_PrnType) {
		if (cachedFontsInfo == null) {
			cachedFontsInfo = loadCachedList(docId_PrnType, fontsFilename);
		}
		return cachedFontsInfo;
	}

	public static byte[] loadOfficeAdditionalFontsIndex(String docId_PrnType) {
		if (cachedOfficeAdditionalFonts == null) {
			cachedOfficeAdditionalFonts = loadCachedList(docId_PrnType, officeAdditionalFontsFilename);
		}
		return cachedOfficeAdditionalFonts;
	}

	public static byte[] loadOfficeFontAliases(String docId_PrnType) {
		if (cachedOfficeFontAliases == null) {
			cachedOfficeFontAliases = loadCachedList(docId_PrnType, officeFontsAliasesFilename);
		}
		return cachedOfficeFontAliases;
	}

	/**
	 * Once fontsError is set, by a null result or an exception, every later call for any list file
	 * returns null without loading. So one missing list file also blocks the others for the rest
	 * of the run.
	 */
	private static byte[] loadCachedList(String docId_PrnType, String listFile) {
		byte[] cachedInfo = null;
		try {
			if (!fontsError) {
				jiResponse resp = new jiResponse();
				if (cachedInfo == null) {
					cachedInfo = jiRepository.loadDataFile(6, listFile, jiUtil2.getResourcePath(), 3, null, null, docId_PrnType, resp, true);
				}
				if (cachedInfo == null) {

					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
						jiLogManager.logText(docId_PrnType, "Failure downloading " + listFile);
					fontsError = true;
				}
			} else {

				if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					jiLogManager.logText(docId_PrnType, "Unable to download " + listFile + " due to a previous error");
			}

		} catch (Exception e) {
			fontsError = true;
			jiLogManager.handleException(docId_PrnType, e);
			return null;
		}
		return cachedInfo;
	}

	/**
	 * Looks in the repository first and downloads only when the file is missing there. A TTC
	 * result is split into its sub-font paths. Otherwise a one-element array holding the location
	 * is returned, which holds null when the download failed, and callers skip null entries.
	 * Exceptions are logged and give null.
	 */
	public static final String[] downloadFontIntoRepository(String remoteFontFilename, jiStatusListener sl, Component parent, String docId_PrnType, boolean retrieveIfNotPresent) {
		try {

			String loc = jiRepository.loadDataFileFromRepository(remoteFontFilename, null, docId_PrnType);
			
			if (loc == null) {
				if (retrieveIfNotPresent)
					jiLogManager.logText(docId_PrnType, "FontDialog: '" + remoteFontFilename + "' not in repository so downloading...");

				String msg = jiMsg.strRes(jiMsgConstants.helpDownloadingFonts, docId_PrnType) + "...";
				jiUtil2.setRetrievalText(msg);
				if (sl != null)
					sl.statusChanged(new jiStatusEvent(parent, 9, msg));
				// The source address comes from getFontDownloadURL, which prefers the configured
				// font repository over the code base.
				loc = jiRepository.downloadFileIntoRepository(getFontDownloadURL(remoteFontFilename, docId_PrnType), remoteFontFilename, parent, docId_PrnType, sl, retrieveIfNotPresent);

				if (loc == null) {
					jiLogManager.logText(docId_PrnType, "FontDialog: Unable to download font '" + remoteFontFilename + "'");
				} else {
					if (retrieveIfNotPresent)
						jiLogManager.logText(docId_PrnType, "FontDialog: Downloaded '" + remoteFontFilename + "'.");
				}
			}

			String[] paths = null;
			if (loc != null)
				paths = extractTTC(loc, docId_PrnType, retrieveIfNotPresent);

			if (paths != null)
				return paths;
			else
				return new String[] {loc};
		} catch (Exception e1) {
			jiLogManager.handleException(docId_PrnType, e1);
		}
		return null;
	}

	public static final void downloadAdditionalOfficeFontsIntoRepository(jiStatusListener sl, String docId, boolean retrieveIfNotPresent) {
		downloadAllFontsIntoRepository(sl, jiUtil.getParentDocument(docId), docId, retrieveIfNotPresent, officeAdditionalFontsFilename);
	}

	public static final void downloadAllFontsIntoRepository(jiStatusListener sl, Component view, String docId, boolean retrieveIfNotPresent) {
		downloadAllFontsIntoRepository(sl, view, docId, retrieveIfNotPresent, fontsFilename);
	}
	public static final void downloadAllFontsIntoRepository(jiStatusListener sl, Component view, String docId, boolean retrieveIfNotPresent, String listFilename) {
	}

	/**
	 * Alias files are read as UTF-8 with lines left untrimmed, whereas font lists use the platform
	 * charset and trimmed lines.
	 */
	public static List<String> getOfficeFontAliases(String docId_PrnType) {
		return getFontListNames(docId_PrnType, officeFontsAliasesFilename, false, true);
	}

	public static List<String> getPDFFontAliases(String docId_PrnType) {
		return getFontListNames(docId_PrnType, PDFFontsAliasesFilename, false, true);
	}

	public static List<String> getFontListNames(String docId_PrnType, String fontsFilename) {
		return getFontListNames(docId_PrnType, fontsFilename, true, false);
	}

	/**
	 * Each non-empty line becomes one entry. When oneTTFPerLine is false, whitespace-only lines
	 * are kept because they are not trimmed. Any failure is logged and returns
	 * Collections.emptyList(), which cannot be modified, while an unreadable or empty list file
	 * returns a new empty ArrayList.
	 */
	private static List<String> getFontListNames(String docId_PrnType, String fontsFilename2, boolean oneTTFPerLine, boolean utf8) {
		List<String> fontnames = new ArrayList<String>();
		try {
			byte[] fontsInfo = loadCachedList(docId_PrnType, fontsFilename2);
			if (fontsInfo != null && fontsInfo.length > 0) {
				ByteArrayInputStream ba = new ByteArrayInputStream(fontsInfo);

				InputStreamReader tr = null;
				if (utf8)
					tr = new InputStreamReader(ba, "UTF-8");
				else
					tr = new InputStreamReader(ba);

				BufferedReader baReader = new BufferedReader(tr);

				String line = null;


				while ((line = baReader.readLine()) != null) {
					if (oneTTFPerLine) {
						line = jiUtil.strTrim(line, true);
					}
					if (line.length() > 0) {
						fontnames.add(line);
					}
				}
				baReader.close();
				tr.close();
				ba.close();
			}
		} catch (Exception e) {
			jiLogManager.handleException(docId_PrnType, e);
			return Collections.emptyList();
		}

		return fontnames;
	}



	/**
	 * The logger exists only when verbose is set; it sends text to the document log and passes any
	 * Throwable to handleException.
	 */
	public static String[] extractTTC(String ttcLocation, String docId_PrnType, final boolean verbose) throws Exception {
		jiLogger logger = null;
		if (verbose) {
			logger = new jiLogger() {
				@Override
				public void log(String text, Throwable err) {
					jiLogManager.logText(docId_PrnType, text);
					jiLogManager.handleException(docId_PrnType, err);
				}
				@Override
				public void log(String text) {
					jiLogManager.logText(docId_PrnType, text);
				}
			};
		}
		return extractTTC(ttcLocation, docId_PrnType, logger);
	}
	
	/**
	 * Returns null for a file that is not a TTC. For a TTC with n fonts it returns n paths in the
	 * repository directory, named with indexes 1 to n. For example "/x/a.ttc" with three fonts
	 * gives repository paths a.ttc__1.ttf to a.ttc__3.ttf, wherever the TTC itself sits.
	 */
	public static String[] extractTTC(String ttcLocation, String docId_PrnType, jiLogger logger) throws Exception {
		String[] fontPaths = null;
		if (logger != null)
			logger.log("Checking for TTC: " + ttcLocation);
		if (jiTTCParser.isTTC(ttcLocation, docId_PrnType)) {
			if (logger != null)
				logger.log("Found a TTC, extracting individual fonts");
			String ttcName = jiResourceLocationUtils.getFilename(ttcLocation);
			String repDir = jiRepository.getRepDir(docId_PrnType);
			String ttcLoc = repDir + File.separator + ttcName;
			jiTTCParser ttc = null;
			try {
				ttc = new jiTTCParser(ttcLocation, docId_PrnType);

				int fontCount = ttc.getFontCount();
				fontPaths = new String[fontCount];
				if (logger != null)
					logger.log("Found " + fontCount + " included fonts");
				for (int i=0;i<fontCount;i++) {
					String subTTFLoc = createTTFSubFilename(ttcLoc, i + 1);

					// Existing sub-font files are reused, so repeated calls do no extraction; the
					// path is recorded either way.
					if (!jiFileUtils.exists(subTTFLoc)) {
						ttc.extractFont(i, subTTFLoc, docId_PrnType);
						if (logger != null)
							logger.log("Extracted TTC sub font " + createTTFSubFilename(ttcName, i));
					} else {
						if (logger != null)
							logger.log("Already in rep dir TTC sub font " + createTTFSubFilename(ttcName, i));
					}
					fontPaths[i] = subTTFLoc;
				}

			} finally {
				if (ttc != null) {
					// The parser is closed even if extracting a font throws, and that exception
					// then propagates to the caller.
					ttc.close();
				}
			}
		} else {
			if (logger != null)
				logger.log("Not a TTC File");
		}
		return fontPaths;
	}

	/**
	 * For "abc.ttc#2" it looks up "abc.ttc" and appends "#2" to the found path. If the repository
	 * lacks the file, the resource path plus "/" plus the name is used, so the result is never
	 * null. A name without '#' is looked up as is.
	 */
	public static String getFontFilenameFromRepository(Component view, String remoteFontFilename, jiStatusListener sl, String docId_PrnType, boolean retrieveIfNotPresent) throws Exception {
		String getFromRepository = remoteFontFilename;
		int extractedIndex = -1;
		String potentialTTF = jiFontUtils.extractTTCName(remoteFontFilename);
		if (potentialTTF != null) {
			extractedIndex = jiFontUtils.extractTTFSubIndex(remoteFontFilename);
			getFromRepository = potentialTTF;
		}
		
		String subPath = jiRepository.loadDataFileFromRepository(getFromRepository, null, docId_PrnType);
		if (subPath == null) {
			subPath = jiUtil2.getResourcePath() + "/" + getFromRepository;
		}
		if (potentialTTF != null && extractedIndex > -1) {
			if (subPath != null)
				subPath += "#" + extractedIndex;
		}
		
		return subPath;
	}


	/**
	 * Uses the document's FONT_REPOSITORY setting when present, otherwise the code base. The file
	 * name is resolved with java.net.URL's relative rules, so a base not ending in "/" has its
	 * last path segment replaced.
	 */
	private static URL getFontDownloadURL(String ttfFilename, String docId_PrnType) throws MalformedURLException {
		String fontRepository = jiDocumentConfig.getDocumentConfig(docId_PrnType).getStr(jiDocumentConfig.FONT_REPOSITORY);
		URL url = null;
		if (jiUtil.isEmpty(fontRepository))
			url = jiUtil2.getCodeBase(docId_PrnType);
		else
			url = new URL(fontRepository);
		url = new URL(url, ttfFilename);
		return url;
	}

	/**
	 * Produces one byte per pixel in row-major order, for example column 1 of row 1 at width 3 is
	 * index 4. pixels must hold at least width*height entries, or the array access throws.
	 */
	public static byte[] getStringBytesFromInts(int width, int height, int[] pixels, int annotWhite) {
		byte[] imagearray = new byte[width * height];
		int col = 0;
		int row = 0;

		for (row = 0; row < height; row++) {
			int offset = (row * width);
			for (col = 0; col < width; col++) {
				//White pixels map to zero

				if (pixels[col + offset] == rgbWhite) {
					// White is tested first, so if annotWhite equals white those pixels become 0.
					imagearray[col + offset] = (byte) 0;
				} else {
					if (pixels[col + offset] == annotWhite) {
						// Pixels of the given annotWhite colour get -56 and every other colour
						// gets 1.
						imagearray[col + offset] = (byte) -56;
					} else {
						imagearray[col + offset] = (byte) (1);
					}
				}
			}
		}
		return imagearray;
	}
	

}

/*
 * Supplies glyph bitmaps and pixel widths for text, either by decoding a packed one-bit-per-pixel
 * font byte stream or by drawing a system font into a pixel buffer. The constructor picks the
 * path. With font bytes and no custom font, parse registers one jiFontItem per character code
 * through putFontItem, and getCharMap later unpacks and optionally scales each glyph on demand.
 * Otherwise createFontItem renders text through the shared charInts buffer under charIntLock.
 * Items live in fontItems under fontItemsLock; for custom fonts, jiFontItemCache also writes their
 * bytes to a temp file so releaseTempMemory can drop them and getFontItem can reload them. A
 * client count decides when clearCache really frees items.
 */
package ji.font;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiAWTUtils;
import ji.image.jiRamLineBytes;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiFontResource implements ji.font.api.jiFontResource, jiFontBuilder {
	static final boolean useFileCache = true;

	boolean showLog = false;

	boolean loaded = false;

	/**
	 * Static, so it is one running byte total for every instance: it grows whenever glyph bytes
	 * are decoded, rendered or read back from the file cache, and shrinks when they are released.
	 */
	private static long fontMemory = 0L;

	public String strName = null;

	private int fontHeight = 0;

	private int fontWidth = 0;

	/**
	 * Default only; the constructor overwrites it with the requested size times the scale.
	 */
	private int fontSize = 84;

	private int fontSizeRead = 0;

	private int unscaledFontHeight = 0;

	private int unscaledFontWidth = 0;

	private int unscaledFontSize = 84;

	private String actualFontName = null;

	private int actualFontSize = -1;

	/**
	 * Value reported by getFontHeight: on the dynamic path it is the measured height before the
	 * minimum of 2 is applied, and on the bitmap path it is the parsed, scaled height.
	 */
	private int graphicsFontHeight = 0;

	private boolean strike = false;

	private boolean under = false;

	private boolean italic = false;

	private boolean bold = false;

	/**
	 * Mask and character range for a selection; a selStart below zero means no selection, which is
	 * also the condition for writing items to the file cache and reloading bytes from it.
	 */
	private int rgbSelectionMask = 0;

	private int selStart = -1;

	private int selEnd = -1;

	/**
	 * Pixels added to every rendered item width, so glyphs drawn at x 0 keep some room on the
	 * right.
	 */
	private static final int borderOnChar = 4;

	/**
	 * Maps one-character text plus a "0" or "1" gap flag to an Integer width, e.g. key "A0" for
	 * "A" without a gap.
	 */
	private Hashtable widthCache = new Hashtable();

	/**
	 * Number of clients sharing this font; clearCache(boolean) frees items only once it drops to
	 * zero or below.
	 */
	private int clientCount = 0;

	/**
	 * True when glyphs are drawn from a system font instead of being decoded from font bytes.
	 */
	private boolean dynamic = false;

	String fontFile = null;

	String encoding = null;

	Font font = null;

	jiFontListItem ft = null;

	int rgbWhite = Color.white.getRGB();

	/**
	 * Copied from ft.isCustomFont(); selects composite item ids, the temp-file cache and rendering
	 * through jiFontUtils.drawString.
	 */
	private boolean newFont;

	private static final int AUTO_FILE_TRIGGER = 0;

	private static final int AUTO_MEM_DRAW_LIMIT = 2097152;

	/**
	 * 500 * 1024 = 512000 bytes, passed to each jiRamLineBytes that a custom-font item creates.
	 */
	public static final int FONT_MEM_ALLOWANCE = 500 * 1024;

	boolean useRamLineBytes = true;

	String parentId = null;

	boolean released = false;

	double scale = 1.0;

	/**
	 * Item map; bitmap fonts key it by the character code as a string, and rendered items by the
	 * id from getFontItemId.
	 */
	Hashtable fontItems = null;

	jiFontItemCache fontCache = null;

	/**
	 * Style handed to BitmapFont for custom fonts; 0 equals Font.PLAIN.
	 */
	int newFontBold = 0;

	/**
	 * Copy of the whole font byte stream; each parsed item's pointer and dataLength address a
	 * slice of it.
	 */
	byte[] charData = null;

	/**
	 * Guards charInts and the whole of createFontItem; releaseTempMemory takes this lock before
	 * fontItemsLock, and createFontItem can call it while already holding this lock, so the order
	 * stays the same.
	 */
	Object charIntLock = new Object();

	Object fontItemsLock = new Object();

	/**
	 * Reused ARGB scratch buffer for rendering; charInstSize holds its current length and is 0
	 * when the buffer is released.
	 */
	int[] charInts = null;

	int charInstSize = 0;

	/**
	 * When set, single characters without a gap are rendered again instead of reusing a cached
	 * item that has no bytes.
	 */
	boolean textFileProcessing = false;

	public final void setTextFileProcessing(boolean textFileProcessing) {
		this.textFileProcessing = textFileProcessing;
	}

	public boolean isDynamic() {
		return dynamic;
	}
	public String toString(){
		return strName+"("+actualFontSize+", "+fontWidth+", "+fontFile+")";
	}

	/**
	 * Builds the font in one of two ways: it draws from a system font when no bytes are given or
	 * ft is a custom font, and otherwise it decodes the given bitmap font bytes.
	 */
	public jiFontResource(Component parent, String fontFile, String encoding, byte[] fontBytes, int fontSize, double scale,
			String actualFontName, int actualFontSize, String parentId, jiFontListItem ft) {
		// The bitmap branch below sets fontFile back to the original case, so only dynamic fonts
		// keep a lowercase id for getId and toString.
		this.fontFile = fontFile.toLowerCase();
		this.encoding = encoding;
		this.fontSize = fontSize;
		this.fontSizeRead = actualFontSize;
		this.scale = scale;
		this.parentId = parentId;

		if (ft != null) {
			newFont = ft.isCustomFont();
		}

		// Must run after newFont is set, because the file cache is created only for custom fonts.
		initFontItems(ft);

		this.unscaledFontSize = fontSize;
		// Example: fontSize 84 with scale 1.5 gives 126, while unscaledFontSize keeps 84.
		if (scale != 1.0) {
			this.fontSize = (int) (fontSize * this.scale);
		}

		if (ft != null) {
			this.strike = ft.strikethrough;
			this.under = ft.underline;
			this.italic = ft.italic;
			this.bold = ft.bold;
		}

		if (fontBytes == null || (ft != null && ft.isCustomFont())) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
				jiLogManager.logText(parentId, "Create font " + fontFile);
			}

			dynamic = true;

			// Uses the unscaled parameter, reduced to 80 percent: 84 becomes (int) 67.2 = 67.
			int size = (int)(((float)fontSize)/100f*80f);

			if (ft.isCustomFont()) {
				font = ft.fontIn;
			}
			else {
				font = getPlainFont(parent, size);
			}

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
				jiLogManager.logText(parentId, "Created font " + font);
			}

			this.ft = ft;

			this.actualFontName = font.getFamily();
			this.actualFontSize = font.getSize();

			// Measured from the Font through jiFontUtils; the parent argument plays no part in the
			// measurement.
			this.graphicsFontHeight = getActualFontHeight(parent);
			this.fontHeight = this.graphicsFontHeight;

			// Custom fonts report the Font's own point size as their size.
			if (newFont) {
				double ratio=((double)font.getSize())/((double)this.fontHeight);
				this.fontSize = font.getSize();
			}

			// A floor of 2 rows keeps the width times height glyph buffers from being empty;
			// graphicsFontHeight keeps the unclamped value.
			this.fontHeight = Math.max(this.fontHeight, 2);

			// The width of "W" is the nominal character width, which createFontItem also adds as
			// the gap.
			this.fontWidth = getActualFontWidth();

			// Dynamic fonts are measured at their final size, so their unscaled metrics equal the
			// scaled ones.
			this.unscaledFontHeight = this.fontHeight;
			this.unscaledFontWidth = this.fontWidth;
		}
		else {
			this.fontFile = fontFile;

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
				jiLogManager.logText(parentId, "Load font " + fontFile);
			}

			// A system Font is still built for getFont and for item ids, here at the requested
			// size without the 80 percent reduction.
			font = getPlainFont(parent, fontSize);

			// parse calls setFontSize, so graphicsFontHeight can only be copied from fontHeight
			// after this call.
			loadFont(fontBytes);

			this.actualFontName = actualFontName;
			this.actualFontSize = actualFontSize;

			this.graphicsFontHeight = this.fontHeight;
		}
	}

	public String getFontName() {
		return strName;
	}

	public final void setStrikeUnder(boolean strike, boolean under) {
		this.strike = strike;
		this.under = under;
	}

	public final void setSelection(int rgbSelectionMask, int selStart, int selEnd) {
		this.rgbSelectionMask = rgbSelectionMask;
		this.selStart = selStart;
		this.selEnd = selEnd;
	}

	public final long getFontMemory() {
		return fontMemory;
	}

	public final boolean isNewFont() {
		return this.newFont;
	}

	public final int getNewFontBold() {
		return this.newFontBold;
	}

	public final void setActualFontName(String actualFontName) {
		this.actualFontName = actualFontName;
	}

	public final void setActualFontSize(int actualFontSize) {
		this.actualFontSize = actualFontSize;
	}

	public final String getActualFile() {
		return fontFile;
	}

	public final String getActualFontName() {
		return actualFontName;
	}

	public final int getActualFontSize() {
		return actualFontSize;
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final double getScale() {
		return scale;
	}

	public final Font getFont() {
		return font;
	}

	public void setFontSize(int fontWidth, int fontHeight) {
		this.fontWidth = fontWidth;
		this.fontHeight = fontHeight;
	}

	public void setUnscaledFontSize(int unscaledFontWidth, int unscaledFontHeight) {
		this.unscaledFontWidth = unscaledFontWidth;
		this.unscaledFontHeight = unscaledFontHeight;
	}

	private final void loadFont(byte[] fontBytes) {
		if (isNewFont() && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, "** Inconsistency. New font system loading old font.");
		}

		if (!loaded) {
			try {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
					jiLogManager.logText(parentId, "Loading font " + fontFile);
				}

				// Keeps a private copy, because getCharMap extracts glyph slices from it long
				// after construction; any parse failure is printed and leaves only the items
				// registered before it.
				charData = new byte[fontBytes.length];
				System.arraycopy(fontBytes, 0, charData, 0, fontBytes.length);

				ByteArrayInputStream bis = new ByteArrayInputStream(charData);

				parse(bis, this, isNewFont(), this.scale);

				bis.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, "Loaded font " + fontFile);
		}
	}

	public void setName(String name) {
		this.strName = name;
	}

	/**
	 * Reads, in order: an int-prefixed header (skipped), an int-prefixed UTF-8 name, int width and
	 * height, an int count N, then four arrays of N ints each (widths, character codes, offsets
	 * into the stream, data lengths). Every code becomes an item whose bytes stay null until
	 * getCharMap decodes them.
	 */
	public final static void parse(InputStream inStream, jiFontBuilder font, boolean newFont, double scale) throws IOException {
		DataInputStream dis = new DataInputStream(inStream);
		int headLen = readLength(dis, inStream, 1);
		byte[] fHeader = new byte[headLen];
		dis.read(fHeader);

		int fontNameLen = readLength(dis, inStream, 1);
		byte[] fontBytes = new byte[fontNameLen];
		dis.read(fontBytes);
		String fontNameIn = new String(fontBytes, "UTF8");

		font.setName(fontNameIn);

		int widthIn = dis.readInt();
		int heightIn = dis.readInt();

		int unscaledHeightIn = heightIn;
		int unscaledWidthIn = widthIn;

		// Both branches scale the same way; e.g. width 20 and height 30 at scale 1.5 become 30 and
		// 45.
		if (scale != 1.0) {
			if (newFont == false) {
				widthIn = (int) (widthIn * scale);
				heightIn = (int) (heightIn * scale);
			}
			else {
				widthIn = (int) (widthIn * scale);
				heightIn = (int) (heightIn * scale);
			}
		}

		font.setFontSize(widthIn, heightIn);
		font.setUnscaledFontSize(unscaledWidthIn, unscaledHeightIn);

		// Each entry takes four ints, so every count costs 16 bytes; 100 entries need 1600 bytes
		// left in the stream.
		int charDataLength = readLength(dis, inStream, 16);

		int[] unscaledWidths = new int[charDataLength];
		int[] charCodes = new int[charDataLength];
		int[] pointers = new int[charDataLength];
		int[] dataLengths = new int[charDataLength];

		for (int t = 0; t < charDataLength; t++) {
			unscaledWidths[t] = dis.readInt();
		}

		for (int t = 0; t < charDataLength; t++) {
			charCodes[t] = dis.readInt();
		}

		for (int t = 0; t < charDataLength; t++) {
			pointers[t] = dis.readInt();
		}

		for (int t = 0; t < charDataLength; t++) {
			dataLengths[t] = dis.readInt();
		}

		// Every item gets the font's scaled height, and is stored under its code string as both
		// text and index, which matches the String.valueOf(charValue) lookup that getCharMap uses
		// for these fonts.
		for (int t = 0; t < charDataLength; t++) {
			int code = charCodes[t];
			jiFontItem charStruct = new jiFontItem();
			charStruct.pointer = pointers[t];
			charStruct.dataLength = dataLengths[t];
			charStruct.charCode = charCodes[t];
			charStruct.unscaledWidth = unscaledWidths[t];
			if (scale != 1.0) {
				charStruct.width = (int) (unscaledWidths[t] * scale);
			}
			else {
				charStruct.width = unscaledWidths[t];
			}
			charStruct.height = heightIn;
			charStruct.unscaledHeight = unscaledHeightIn;
			font.putFontItem(String.valueOf(charCodes[t]), String.valueOf(code), charStruct);
		}

		dis.close();
	}

	/**
	 * Rejects negative lengths and, for in-memory streams only, lengths whose len * itemSize
	 * exceeds the bytes still available; the long multiply avoids int overflow for large counts.
	 */
	private static int readLength(DataInputStream dis, InputStream source, int itemSize) throws IOException {
		int len = dis.readInt();
		if (len < 0 || (source instanceof ByteArrayInputStream && (long) len * itemSize > source.available())) {
			throw new IOException("Invalid length " + len);
		}
		return len;
	}

	private final jiFontItem loadFontChar(String text) {
		return null;
	}

	/**
	 * True only for fonts built by getPlainFont, which always creates the BitmapFont subclass.
	 */
	public static final boolean isBitmapFont(Font font) {
		if (font instanceof BitmapFont) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the first toolkit font whose lowercase name contains "mono"; failing that, the first
	 * containing "courier"; failing both, the parent's font, which is null when there is no
	 * parent. Custom fonts use newFontBold as the style, and the rest use Font.BOLD.
	 */
	private final Font getPlainFont(Component parent, int size) {
		Font useFont = parent == null ? null : parent.getFont();

		BitmapFont courierFont = null;

		boolean gotTarget = false;

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
			jiLogManager.logText(parentId, "Start font " + useFont);
		}

		String fullNames_[] = Toolkit.getDefaultToolkit().getFontList();

		if (fullNames_ != null) {
			for (int t = 0; t < fullNames_.length; t++) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
					jiLogManager.logText(parentId, "Checking font " + useFont);
				}

				if (fullNames_[t].toLowerCase().indexOf("mono") >= 0) {
					if (isNewFont()) {
						useFont = new BitmapFont(fullNames_[t], getNewFontBold(), size);
					} else {
						useFont = new BitmapFont(fullNames_[t], Font.BOLD, size);
					}

					gotTarget = true;

					break;
				}
				else if (courierFont == null && fullNames_[t].toLowerCase().indexOf("courier") >= 0) {
					if (isNewFont()) {
						courierFont = new BitmapFont(fullNames_[t], getNewFontBold(), size);
					} else {
						courierFont = new BitmapFont(fullNames_[t], Font.BOLD, size);
					}
				}
			}
		} else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
				jiLogManager.logText(parentId, "No fonts available in toolkit");
			}
		}

		if (!gotTarget && courierFont != null) {
			return courierFont;
		}

		return useFont;
	}

	public final int getFontWidth() {
		return fontWidth;
	}

	/**
	 * Returns graphicsFontHeight, not the clamped or parsed fontHeight field.
	 */
	public final int getFontHeight() {
		return graphicsFontHeight;
	}

	public final int getWidths(Component parent, String text, boolean createCharInline, jiStatusListener listener) {
		return getWidths(parent, text, createCharInline, false, listener);
	}

	/**
	 * Returns the item width for the text; any exception, including a missing item, yields the
	 * fallback width 32.
	 */
	public final int getWidths(Component parent, String text, boolean createCharInline, boolean createGap, jiStatusListener listener) {
		try {
			boolean gotCached = true;
			boolean setIntoCache = false;

			// Only one-character texts are cached here, keyed by the text and the gap flag, so
			// strike, underline and selection do not change a cached width.
			if (gotCached && !jiUtil.isEmpty(text) && text.length() == 1) {
				Object cachedWidth = widthCache.get(text + getBooleanValue(createGap));

				if (cachedWidth instanceof Integer) {
					return ((Integer) cachedWidth).intValue();
				}

				setIntoCache = true;
			}

			jiFontItem wi = null;

			// Inline creation renders the whole text, while the char map path looks up or decodes
			// a single glyph from the text's first code point.
			if (!createCharInline) {
				wi = getCharMap(parent, text, this.strike, this.under, createGap, listener);
			}
			else {
				wi = createFontItemNow(text, parent, this.strike, this.under, createGap, listener);
			}

			if (gotCached && setIntoCache) {
				widthCache.put(text + getBooleanValue(createGap), new Integer(wi.width));
			}

			return wi.width;
		}
		catch (Exception e) {
			return 32;
		}
	}

	/**
	 * Performs the same lookup as getWidths without the width cache; it logs a failure and returns
	 * null.
	 */
	public final jiFontItem getItemForWidths(Component parent, String text, boolean createCharInline, boolean createGap, jiStatusListener listener) {
		try {
			jiFontItem wi = null;

			if (!createCharInline) {
				wi = getCharMap(parent, text, this.strike, this.under, createGap, listener);
			}
			else {
				wi = createFontItemNow(text, parent, this.strike, this.under, createGap, listener);
			}

			return wi;
		}
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);

			return null;
		}
	}

	/**
	 * Builds a key from text, family, size, style, strike, underline, gap and selection, so each
	 * variant is stored apart; e.g. "ab" in a size 67 bold family "Mono" without a selection gives
	 * "ab-Mono-67-10000-1-1".
	 */
	private final String getFontItemId(String text, boolean strike, boolean under, boolean createGap) {
		if (this.font != null) {
			return text + "-" + font.getFamily() + "-" + font.getSize() + "-" + getBooleanValue(this.font.isBold()) + getBooleanValue(this.font.isItalic()) + getBooleanValue(strike) + getBooleanValue(under) + getBooleanValue(createGap) + this.selStart + this.selEnd;
		}
		// Without a font, for example after releaseResources, the key is the text alone.
		return text;
	}

	private final String getBooleanValue(boolean b) {
		if (b) {
			return "1";
		}
		return "0";
	}

	/**
	 * Looks the item up by composite id, reloading bytes from the file cache if possible, and
	 * creates it when it is missing. An existing item that still has no bytes is rebuilt when
	 * there is no selection, unless the text is a single character without a gap; failures are
	 * printed and give null.
	 */
	private final jiFontItem createFontItemNow(String text, Component parent, boolean strike, boolean under, boolean createGapBetween, jiStatusListener listener)
			throws Exception {
		try {
			String index = getFontItemId(text, strike, under, createGapBetween);

			jiFontItem ri = getFontItem(index, true);

			if (ri == null) {
				ri = createFontItem(index, text, parent, false, strike, under, createGapBetween, listener);
				// alreadyGotData means the bytes came from the file cache, and put is skipped so
				// they are not appended to the cache file again.
				if (!ri.alreadyGotData) {
					putFontItem(text, index, ri);
				}
			}
			else {
				if (ri.bytes == null && selStart < 0) {
					// Single characters without a gap keep their cached item unless a text file is processed.
					if (text.length() != 1 || createGapBetween || this.textFileProcessing) {
						removeFontItem(index);

						ri = createFontItem(index, text, parent, false, strike, under, createGapBetween, listener);

						if (!ri.alreadyGotData) {
							putFontItem(text, index, ri);
						}
					}
				}
			}

			return ri;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final jiFontItem getItem(jiAnnotationParseHelper env, String text, boolean createCharInline, boolean strike, boolean under, boolean createGap, jiStatusListener listener) {
		return getItem(env == null ? null : env.getComponent(), text, createCharInline, strike, under, createGap, listener);
	}

	/**
	 * Dispatches like getWidths, but uses the strike and underline arguments instead of the
	 * fields; inline failures give null.
	 */
	public final jiFontItem getItem(Component parent, String text, boolean createCharInline, boolean strike, boolean under, boolean createGap, jiStatusListener listener) {
		if (!createCharInline) {
			return getCharMap(parent, text, strike, under, createGap, listener);
		}
		else {
			try {
				return createFontItemNow(text, parent, strike, under, createGap, listener);
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	private final boolean isUseRamLineBytes() {
		return useRamLineBytes;
	}

	public final void setUseRamLineBytes(boolean ramLineBytes) {
		this.useRamLineBytes = ramLineBytes;
	}

	/**
	 * Renders text into a new item while holding charIntLock, because charInts is shared. Width is
	 * the string width plus 4, plus fontWidth for a gap on custom fonts. Custom fonts use the full
	 * height as ascent; the others use 80 percent, e.g. height 30 gives 24.
	 */
	private jiFontItem createFontItem(String index, String text, Component parent, boolean dryRun, boolean strike, boolean under, boolean createGapBetween, jiStatusListener listener)
			throws Exception {
		synchronized (charIntLock) {
			jiFontItem item = new jiFontItem();

			int yGappy = 0;

			int xGappy = 0;

			int absAscent = 0;
			int useHeight = 0;
			if (isNewFont()) {
				item.width = getStringWidth(text) + borderOnChar;

				if (createGapBetween) {
					item.width += fontWidth;
				}

				item.height = this.fontHeight;

				absAscent = this.fontHeight;
				useHeight = absAscent;
			}
			else {
				item.width = getStringWidth(text) + borderOnChar;
				item.height = this.fontHeight;

				absAscent = this.fontHeight * 80 / 100;

				yGappy = 2;

				useHeight = this.fontHeight;
			}

			// Example: a 24-pixel-wide item 30 rows high needs 720 ints.
			int requiredSize = item.width * useHeight;

			boolean newCharInts = false;

			if (charInts == null) {
				newCharInts = true;
			}
			else if (charInstSize < requiredSize) {
				newCharInts = true;
			}

			boolean calcBytes = true;

			// For multi-character or gapped custom-font text, a hit in the file cache replaces
			// rendering; single characters without a gap are rendered only during text file
			// processing.
			if (isNewFont()) {
				if (text.length() != 1 || createGapBetween) {
					calcBytes = !getFontItemBytes(index, item);
					if (!calcBytes) {
						item.alreadyGotData = true;
					}
				}
				else if (!textFileProcessing) {
					calcBytes = false;
				}
			}

			if (isNewFont() && isUseRamLineBytes()) {
				item.memBytes = new jiRamLineBytes(useHeight, item.width, FONT_MEM_ALLOWANCE, parentId, false, 1, false);
			}

			if (calcBytes) {
				// A larger buffer is allocated only after releaseTempMemory, which also drops
				// file-cached item bytes. With ram line bytes one row of item.width ints is
				// allocated; otherwise width times height.
				if (newCharInts) {
					releaseTempMemory();

					if (isUseRamLineBytes() && isNewFont()) {
						charInstSize = item.width;
					}
					else {
						charInstSize = requiredSize;
					}

					charInts = new int[charInstSize];
				}

				// getCharMap asks for a dry run for the space character, so the buffer is just
				// filled white instead of drawn.
				if (!dryRun) {
					if (isNewFont()) {
						jiFontUtils.drawString(parentId, parent, text, item.width, useHeight, absAscent, this.font, strike, under, charInts, rgbSelectionMask, selStart, selEnd, (jiRamLineBytes) item.memBytes, rgbSelectionMask, listener);
					}
					else {
						// Fallback path: the text is drawn black on white with AWT at the computed
						// baseline, and PixelGrabber copies the pixels into charInts with a scan
						// width of item.width.
						Image image = parent != null ? parent.createImage(item.width, useHeight) : null;

						if (image == null) {
							image = new BufferedImage(item.width, useHeight, BufferedImage.TYPE_INT_RGB);
						}

						Graphics g2d = image.getGraphics();
						g2d.setColor(Color.white);
						g2d.fillRect(0, 0, item.width, useHeight);
						g2d.setColor(Color.black);
						g2d.setFont(this.font);

						FontMetrics fm = g2d.getFontMetrics();
						int ascent = fm.getMaxAscent();

						// Alternative baseline: 80 percent of ascent plus half the descent, minus
						// 2; ascent 20 and descent 6 give 80 * 23 / 100 - 2 = 16.
						if (jiConfig.isSet(jiConfig.ANNOTATION_DYNAMICFONT_OLDLOCATION, parentId)) {
							ascent = 80 * (fm.getAscent() + fm.getDescent() / 2) / 100 - 2;
						}

						g2d.drawString(text, 0, ascent);

						if (parent != null) {
							jiAWTUtils.waitForImage(parent, image);
						}

						PixelGrabber pgRi = new PixelGrabber(image, 0, 0, item.width, useHeight, charInts, 0, item.width);

						pgRi.grabPixels();

						image.flush();

						image = null;
					}
				}
				else {
					for (int t = 0; t < requiredSize && t < charInts.length; t++) {
						charInts[t] = Color.white.getRGB();
					}
				}

				// The pixels live in memBytes, so bytes becomes a one-byte placeholder that keeps
				// bytes non-null for the null checks elsewhere, and bytesLength reports the real
				// size.
				if (item.memBytes != null) {
					item.bytesLength = ((jiRamLineBytes) item.memBytes).getLineWidth() * ((jiRamLineBytes) item.memBytes).getNumLines();

					item.bytes = new byte[1];
				}
				else {
					item.bytes = jiFontUtils.getStringBytesFromInts(item.width, useHeight, charInts, rgbSelectionMask);
					item.bytesLength = item.bytes.length;
				}
			}

			if (item.bytes != null) {
				fontMemory += item.bytes.length;
			}

			return item;
		}
	}

	/**
	 * Returns the glyph for the text's first code point. Bitmap fonts look it up by code and
	 * decode bits on first use; custom fonts look it up by composite id. A miss is rendered with
	 * createFontItem. Errors are logged and return whatever item was reached, possibly null.
	 */
	private final jiFontItem getCharMap(Component parent, String text, boolean strike, boolean under, boolean createGapBetween, jiStatusListener listener) {
		jiFontItem ri = null;

		try {
			int charValue = text.codePointAt(0);

			String index = getFontItemId(text, strike, under, createGapBetween);

			try {
				// Codes below 0x10 are looked up as a space, e.g. a tab (0x09) maps to 0x20; the
				// composite index still uses the original text.
				if (charValue < 0x10) {
					charValue = 0x20;
				}

				if (isNewFont()) {
					ri = getFontItem(index, false);
				}
				else {
					ri = getFontItem(String.valueOf(charValue), false);
				}
			}
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

			if (ri == null) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
					jiLogManager.logText(parentId, "Create character " + text + "/" + charValue);
				}

				ri = createFontItem(index, text, parent, charValue == 32, strike, under, false, listener);
				if (!ri.alreadyGotData) {
					putFontItem(text, index, ri);
				}
			}
			else {
				// Null bytes mean a parsed glyph that has not been decoded yet, or whose bytes
				// were released.
				if (ri.bytes == null) {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || showLog) {
						jiLogManager.logText(parentId, "Extract data for " + text + "/" + charValue + " from " + fontFile);
					}

					// The slice must lie inside charData, and width times height bits must fit in
					// dataLength bytes; a 10 by 12 glyph needs 120 bits, so at least 15 bytes.
					if (charData == null || ri.pointer < 0 || ri.dataLength < 0 || (long) ri.pointer + ri.dataLength > charData.length
							|| ri.unscaledWidth < 0 || ri.unscaledHeight < 0 || (long) ri.unscaledWidth * ri.unscaledHeight > (long) ri.dataLength * 8) {
						throw new IOException("Invalid character data for " + charValue);
					}

					byte[] extractBytes = new byte[ri.dataLength];

					System.arraycopy(charData, ri.pointer, extractBytes, 0, ri.dataLength);

					int unscaledWidth = ri.unscaledWidth;
					int unscaledHeight = ri.unscaledHeight;

					ri.bytes = new byte[unscaledWidth * unscaledHeight];
					ri.bytesLength = ri.bytes.length;

					fontMemory += ri.bytesLength;

					int bitMask = 0;
					int byteCount = 0;

					int bitsUsed = 0;

					// Underscore (95) ignores the stored bits and fills the bottom 7 percent of
					// rows, 9 percent when bold; at height 30 that starts at row 30 - 2 = 28.
					if (charValue == 95) {
						float xFract = 0.07f;

						if (this.bold) {
							xFract = 0.09f;
						}

						for (int t = unscaledHeight - (int) ((float) unscaledHeight * xFract); t < unscaledHeight; t++) {
							int offset = t * unscaledWidth;
							for (int xt = 0; xt < unscaledWidth; xt++) {
								ri.bytes[xt + offset] = 1;
							}
						}
					}
					else {
						// Bits are read most significant first and continue across row ends
						// without byte alignment, so with width 10 the second row starts at bit 2
						// of the second byte.
						for (int t = 0; t < unscaledHeight; t++) {
							int offset = t * unscaledWidth;

							for (int xt = 0; xt < unscaledWidth; xt++) {
								byte b = extractBytes[byteCount];

								int vals = (b >>> (7 - bitMask)) & 1;
								bitsUsed++;
								bitMask++;
								if (bitMask > 7) {
									bitMask = 0;
									byteCount++;
								}
								ri.bytes[xt + offset] = (byte) (vals & 0xff);
							}
						}
					}

					// Nearest-neighbour scaling maps each source column and row to floor(t *
					// scale), with columns clamped to width - 1, and ORs the pixels so merged ones
					// keep their ink. At scale 1.5, columns 0, 1 and 2 land on 0, 1 and 3.
					// fontMemory is adjusted for the swapped array.
					if (scale != 1.0) {
						int newWidth = ri.width;

						byte[] newBytes = new byte[newWidth * ri.height];

						try {
							int[] xWidths = new int[unscaledWidth];

							int maxWidth = newWidth - 1;

							for (int t = 0; t < unscaledWidth; t++) {
								xWidths[t] = Math.min((int) ((float) t * scale), maxWidth);
							}

							for (int t = 0; t < unscaledHeight; t++) {
								int yOffset = (int) ((float) t * scale) * newWidth;

								int srcOffset = t * unscaledWidth;

								for (int xt = 0; xt < unscaledWidth; xt++) {
									newBytes[xWidths[xt] + yOffset] |= ri.bytes[xt + srcOffset];
								}
							}
						}
						catch (Exception e) {
						}

						fontMemory -= ri.bytesLength;

						ri.bytes = newBytes;
						ri.bytesLength = ri.bytes.length;

						fontMemory += ri.bytesLength;
					}
				}
			}
		}
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		return ri;
	}

	private final int getStringWidth(String text) {
		return jiFontUtils.getActualFontWidth(this.font, text);
	}

	private final int getActualFontHeight(Component parent) {
		return jiFontUtils.getActualFontHeight(this.font);
	}

	private final int getActualFontWidth() {
		return jiFontUtils.getActualFontWidth(this.font, "W");
	}

	public boolean isReleased() {
		return this.released;
	}

	/**
	 * Drops the in-memory bytes of items that have a copy in the file cache, so getFontItem can
	 * reload them later, and frees the scratch buffer. For bitmap fonts isCached is always false,
	 * so only charInts is freed.
	 */
	final void releaseTempMemory() {
		synchronized (charIntLock) {
			synchronized (fontItemsLock) {
				try {
					if (fontItems != null) {
						Enumeration en = fontItems.keys();
						while (en.hasMoreElements()) {
							Object key = en.nextElement();

							jiFontItem rInst_ = (jiFontItem) fontItems.get(key);

							if (rInst_.cached && rInst_.bytes != null && isCached(rInst_.index)) {
								rInst_.bytes = null;
								fontMemory -= rInst_.bytesLength;
							}
						}
					}

					if (this.charInts != null) {
						this.charInts = null;
						this.charInstSize = 0;
					}
				}
				catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}
			}
		}
	}

	/**
	 * Subtracts the item's bytes from the memory total before letting the item free its own
	 * resources.
	 */
	private final void releaseFontItem(jiFontItem rInst_) {
		if (rInst_ != null) {
			if (rInst_.bytes != null) {
				fontMemory -= rInst_.bytes.length;
			}
			rInst_.releaseResources();
		}
	}

	/**
	 * Ignores the client count; for these fonts clearCache frees only temp memory, because items
	 * are cleared only for custom fonts and there is no file cache.
	 */
	public final void clearCacheIfDynamic() {
		if (this.dynamic && !isNewFont()) {
			if (fontItems != null) {
				clearCache(false, true);
			}
		}
	}

	private final void initFontItems(jiFontListItem ft) {
		synchronized (fontItemsLock) {
			if (isNewFont() && this.fontCache == null) {
				this.fontCache = new jiFontItemCache(parentId, ft);
			}

			if (this.fontItems == null) {
				this.fontItems = new Hashtable();
			}
		}
	}

	/**
	 * Custom-font items with bytes and no selection are appended to the file cache. The map keeps
	 * the first item for each index, and text and index are set only on that item.
	 */
	public final void putFontItem(String text, String index, jiFontItem rInst_) {
		if (isNewFont()) {
			if (rInst_.bytes != null && selStart < 0) {
				this.fontCache.put(text, index, rInst_);
			}
		}

		synchronized (fontItemsLock) {
			jiFontItem existingItem = (jiFontItem) this.fontItems.get(index);

			if (existingItem == null) {
				rInst_.text = text;
				rInst_.index = index;

				this.fontItems.put(index, rInst_);
			}
		}
	}

	private final boolean isCached(String index) {
		if (isNewFont()) {
			return isFontItemCache(index);
		}
		return false;
	}

	/**
	 * With getBytes and no selection, fills a bytes-less item from the file cache; get leaves
	 * items that already have bytes untouched.
	 */
	private final jiFontItem getFontItem(String index, boolean getBytes) {
		jiFontItem inst = null;
		synchronized (fontItemsLock) {
			inst = (jiFontItem) this.fontItems.get(index);
			if (inst != null && getBytes) {
				if (selStart < 0) {
					getFontItemBytes(index, inst);
				}
			}
		}
		return inst;
	}

	/**
	 * The bytes stay in the cache file; only the index entry is dropped, so they can no longer be
	 * reached.
	 */
	private final void removeFontItem(String index) {
		synchronized (fontItemsLock) {
			this.fontItems.remove(index);

			removeFontItemBytes(index);
		}
	}

	/**
	 * True only when a custom font's cache loaded bytes into the item.
	 */
	private final boolean getFontItemBytes(String index, jiFontItem rInst_) {
		if (rInst_ != null) {
			if (isNewFont()) {
				return this.fontCache.get(index, rInst_);
			}
		}
		return false;
	}

	private final void removeFontItemBytes(String index) {
		if (index != null) {
			if (isNewFont()) {
				this.fontCache.remove(index);
			}
		}
	}

	private final boolean isFontItemCache(String index) {
		if (index != null) {
			if (isNewFont()) {
				return this.fontCache.isCached(index);
			}
		}
		return false;
	}

	/**
	 * Writes the cache index to disk and closes the data file for custom fonts.
	 */
	public final void updateIndex() {
		if (isNewFont()) {
			fontCache.updateIndex();
		}
	}

	/**
	 * One client leaves: with two clients registered, the first call brings the count to 1 and
	 * frees only temp memory, and the second brings it to 0 and frees the items.
	 */
	public final void clearCache(boolean forceAll) {
		minusCacheCount();

		clearCache(forceAll, false);
	}

	/**
	 * Temp memory is freed whatever the count. forceAll discards the file cache object; otherwise
	 * only its files are deleted, and the next write recreates them.
	 */
	private final void clearCache(boolean forceAll, boolean overrideCacheCount) {
		releaseTempMemory();

		if (overrideCacheCount || getCacheCount() <= 0) {
			try {
				if (isNewFont()) {
					synchronized (this.fontItemsLock) {
						if (this.fontItems != null) {
							Enumeration en = this.fontItems.elements();

							while (en.hasMoreElements()) {
								Object inst = en.nextElement();

								if (inst != null) {
									if (inst instanceof jiFontItem) {
										releaseFontItem((jiFontItem) inst);
									}
								}
							}

							this.fontItems.clear();
						}
					}
				}
			}
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

			try {
				if (this.fontCache != null) {
					if (forceAll) {
						this.fontCache.releaseResources();
						this.fontCache = null;
					}
					else {
						this.fontCache.clearTempFiles();
					}
				}
			}
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}

	/**
	 * Marks the font released and clears everything regardless of the client count; with font
	 * null, item ids fall back to the plain text.
	 */
	public final void releaseResources() {
		this.released = true;

		font = null;
		charData = null;

		widthCache.clear();

		clearCache(true, true);
	}

	/**
	 * These three synchronize on the instance itself, separately from charIntLock and
	 * fontItemsLock.
	 */
	public synchronized void addCacheCount() {
		clientCount++;
	}

	public synchronized void minusCacheCount() {
		clientCount--;
	}

	public synchronized int getCacheCount() {
		return clientCount;
	}

	/**
	 * Temp-file store for item bytes: a data file of records, each an int length followed by the
	 * bytes, appended in turn, plus an in-memory map from item id to the record's offset as a
	 * string. updateIndex saves that map to a second file. File access goes through
	 * FONT_FILE_LOCK.
	 */
	class jiFontItemCache {
		String parentId = null;

		String filename = null;

		String indexFilename = null;

		jiCacheFile fileCache = null;

		Hashtable cacheIndex = null;

		jiFontListItem fontType;

		jiFile fontFile = null;

		Object FONT_FILE_LOCK = new Object();

		Component parent = null;

		boolean indexNeedsUpdating = false;

		String fontPath = null;

		/**
		 * Both file names come from jiCacheFile temp names; a failure is printed and leaves the
		 * fields null.
		 */
		public jiFontItemCache(String parentId, jiFontListItem fontType) {
			try {
				this.parentId = parentId;
				this.fontType = fontType;

				this.cacheIndex = new Hashtable(100);

				this.fileCache = jiCacheFile.getCacheFile(parentId);

				this.fontPath = fileCache.getPath();

				this.filename = fileCache.getTempFilename();

				this.indexFilename = fileCache.getTempFilename();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * An open file is reused. If both files exist, the data file is reopened and the index
		 * reread. In read mode (temp), missing files give false so reads never create files; in
		 * write mode, leftovers are deleted, the index cleared and a fresh data file created.
		 */
		private final boolean openCacheFile(boolean temp) {
			try {
				if (this.fontFile != null) {
					return true;
				}

				if (jiFileUtils.exists(this.filename) && jiFileUtils.exists(this.indexFilename)) {
					this.fontFile = jiFileFactory.get().createInstance(this.filename, true, false, 0, false, true, parentId, false, false, true);
					// readIndex reads only while this flag is set, so it must be raised first.
					this.indexNeedsUpdating = true;
					readIndex();

					return true;
				}

				if (temp) {
					return false;
				}

				if (this.indexFilename != null) {
					jiFileUtils.delete(this.indexFilename, parentId);
				}

				jiFileUtils.delete(this.filename, parentId);

				if (this.cacheIndex != null) {
					this.cacheIndex.clear();
				}

				this.indexNeedsUpdating = true;

				this.fontFile = jiFileFactory.get().createInstance(this.filename, true, false, 0, false, parentId);

				return true;
			}
			catch (Exception e) {
				e.printStackTrace();

				return false;
			}
		}

		private final void closeCacheFile() {
			try {
				synchronized (this.FONT_FILE_LOCK) {
					if (this.fontFile != null) {
						this.fontFile.close();
						this.fontFile = null;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		private final String getBooleanValue(boolean b) {
			if (b) {
				return "1";
			}
			return "0";
		}

		public final void put(String text, String index, jiFontItem rInst_) {
			try {
				synchronized (this.FONT_FILE_LOCK) {
					if (openCacheFile(false)) {
						this.fontFile.seekEnd();

						// Offset taken after seekEnd equals the current length, so it points at
						// this record's length prefix.
						this.cacheIndex.put(index, "" + this.fontFile.length());

						this.fontFile.writeInt(rInst_.bytes.length);
						this.fontFile.write(rInst_.bytes);

						rInst_.cached = true;
						rInst_.bytesLength = rInst_.bytes.length;

						this.indexNeedsUpdating = true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public final boolean isCached(String index) {
			try {
				String offsetS = (String) cacheIndex.get(index);

				return offsetS != null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Fills the item only when its bytes are null and its offset lies inside the file, reading
		 * the length prefix and then the payload; the bytes are added to fontMemory.
		 */
		public final boolean get(String index, jiFontItem rInst_) {
			try {
				synchronized (this.FONT_FILE_LOCK) {
					if (openCacheFile(true)) {
						if (rInst_.bytes == null) {
							String offsetS = (String) cacheIndex.get(index);

							if (offsetS != null) {
								long offset = jiUtil.parseLong(offsetS, 0L);

								if (this.fontFile.length() > offset) {
									this.fontFile.seek(offset);

									rInst_.bytesLength = this.fontFile.readInt();

									rInst_.bytes = new byte[rInst_.bytesLength];

									this.fontFile.read(rInst_.bytes);

									fontMemory += rInst_.bytesLength;

									return true;
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public final void remove(String index) {
			try {
				if (index != null) {
					String existingOffset = (String) cacheIndex.get(index);

					if (existingOffset != null) {
						cacheIndex.remove(index);

						this.indexNeedsUpdating = true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rewrites the whole index as a count followed by pairs of int-prefixed UTF-8 key and
		 * offset, then closes the data file so the next access reopens it and rereads the index;
		 * the flag is cleared even if writing fails.
		 */
		public final void updateIndex() {
			if (this.indexNeedsUpdating) {
				try {
					jiFile indexFile = jiFileFactory.get().createInstance(this.indexFilename, true, false, 0, false, parentId);

					indexFile.writeInt(this.cacheIndex.size());

					Enumeration index = this.cacheIndex.keys();

					while (index.hasMoreElements()) {
						String key = (String) index.nextElement();

						String offset = (String) this.cacheIndex.get(key);

						byte[] bytes = key.getBytes("UTF8");

						indexFile.writeInt(bytes.length);
						indexFile.write(bytes);

						bytes = offset.getBytes("UTF8");

						indexFile.writeInt(bytes.length);
						indexFile.write(bytes);
					}

					indexFile.close();

					closeCacheFile();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.indexNeedsUpdating = false;
		}

		/**
		 * Reads the format written by updateIndex, replacing the map contents.
		 */
		public final void readIndex() {
			if (this.indexNeedsUpdating) {
				try {
					this.cacheIndex.clear();

					jiFile indexFile = jiFileFactory.get().createInstance(this.indexFilename, false, false, 0, false, parentId);

					int len = indexFile.readInt();

					for (int t = 0; t < len; t++) {
						int keyLen = indexFile.readInt();

						byte[] keyBytes = new byte[keyLen];

						indexFile.read(keyBytes);

						int offsetLen = indexFile.readInt();

						byte[] offsetBytes = new byte[offsetLen];

						indexFile.read(offsetBytes);

						this.cacheIndex.put(new String(keyBytes, "UTF8"), new String(offsetBytes, "UTF8"));
					}

					indexFile.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.indexNeedsUpdating = false;
		}

		/**
		 * Deletes both files but leaves the index map; with the files gone, read-mode opens return
		 * false until a write-mode open clears the map.
		 */
		public final void clearTempFiles() {
			try {
				if (this.filename != null) {
					closeCacheFile();
					jiFileUtils.delete(this.filename, parentId);
					jiFileUtils.delete(indexFilename, parentId);
				}
			}
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			this.parent = null;
		}

		/**
		 * Nulling filename makes repeated calls skip the cleanup.
		 */
		public final void releaseResources() {
			try {
				if (this.filename != null) {
					clearTempFiles();

					this.filename = null;
					this.fileCache = null;
					this.cacheIndex.clear();
					this.cacheIndex = null;
					this.parentId = null;
				}
			}
			catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			this.parent = null;
		}
	}

	@Override
	public int getWidths(jiAnnotationParseHelper env, String text, boolean createCharInline, jiStatusListener listener) {
		// These two overloads only extract the component from the parse helper, passing null when
		// there is none.
		return getWidths(env == null ? null : env.getComponent(), text, createCharInline, listener);
	}

	@Override
	public int getWidths(jiAnnotationParseHelper env, String text, boolean createCharInline, boolean createGap, jiStatusListener listener) {
		return getWidths(env == null ? null : env.getComponent(), text, createCharInline, createGap, listener);
	}

	@Override
	public int getImageOffset(char c) {
		// This class keeps no image offsets, so the answer is always -1.
		return -1;
	}

	@Override
	public String getId() {
		return fontFile;
	}

	@Override
	public boolean isBold() {
		return bold;
	}

	@Override
	public boolean isItalic() {
		return italic;
	}

	/**
	 * Uses the same fields as equals (actual name and size, bold, italic, strike), so equal fonts
	 * hash alike; underline and scale play no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((actualFontName == null) ? 0 : actualFontName.hashCode());
		result = prime * result + actualFontSize;
		result = prime * result + (bold ? 1231 : 1237);
		result = prime * result + (italic ? 1231 : 1237);
		result = prime * result + (strike ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		jiFontResource other = (jiFontResource) obj;
		if (actualFontName == null) {
			if (other.actualFontName != null)
				return false;
		} else if (!actualFontName.equals(other.actualFontName))
			return false;
		if (actualFontSize != other.actualFontSize)
			return false;
		if (bold != other.bold)
			return false;
		if (italic != other.italic)
			return false;
		if (strike != other.strike)
			return false;
		return true;
	}

	/**
	 * Plain Font subclass that marks fonts built by getPlainFont for isBitmapFont.
	 */
	public static class BitmapFont extends Font {
		public BitmapFont(String name, int style, int size) {
			super(name, style, size);
		}

	}

}

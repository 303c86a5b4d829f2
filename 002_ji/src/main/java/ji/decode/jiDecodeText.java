/*
 * Renders a plain text file into a monochrome or 24-bit bitmap through a jiDIBWrite, one text line
 * at a time. A caller first measures with getWidthHeight or getFixedWidthHeight. These load the
 * font, scan the raw bytes block by block, and leave the unscaled text size, the longest line, and
 * the line and page counts in fields. fillDibInternal relies on that state: it decodes the text as
 * characters, draws each line's glyphs into a byte row buffer, scales the buffer and passes its
 * rows to compressLines, which run-length encodes and writes them. Borders, line spacing,
 * positioned lines, right justification and text substitutions are applied along the way, and
 * abort can stop rendering between lines.
 */
package ji.decode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.font.jiFontItem;
import ji.font.jiFontListItem;
import ji.font.jiFontResource;
import ji.font.jiFontUtils;
import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiBOMInputStream;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiInputStreamWrapper;
import ji.res.jiMsg;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Only the abort flag is atomic; every other field is a plain field that the measuring and
 * rendering methods read and write without locking.
 */
public class jiDecodeText {

  /**
   * Each character constant and its _VALUE twin hold the same code; code below compares both forms
   * against raw bytes and decoded chars.
   */
  private static final char CHAR_CR = '\r';
  private static final char CHAR_CR_VALUE = 13;
  private static final char CHAR_LF = '\n';
  private static final char CHAR_LF_VALUE = 10;
  private static final char CHAR_TAB = '\t';
  private static final char CHAR_FF = 12;
  private static final char CHAR_FF_VALUE = 12;

  /**
   * Polled by the render loop and by getLine. Because it is an AtomicBoolean, a set from any
   * thread is seen by those loops. fillDibInternal clears it on entry, so an abort issued before
   * rendering starts has no effect.
   */
  private AtomicBoolean aborted = new AtomicBoolean(false);

  /**
   * True when the output is taller than highMemTrigger rows. compressLines then widens runs into
   * int arrays and calls writeByteStreamLine instead of writeLine. For mono output the writer's
   * own isHighMem decides the final value.
   */
  private boolean highMem = false;
  /**
   * Run buffers for compressLines, reused across calls. They are allocated on first use, grown in
   * steps of twice the row's run length, and released by close.
   */
  private short[] shorts = null;
  private int ints[] = null;
  private int[] imageInts = null;
  /**
   * Block size for the measuring reads. The buffer is three bytes longer so that sentinel bytes
   * can be written just past the last byte read.
   */
  private int bufferLength = 5 * 1024;
  private byte buffer[] = new byte[bufferLength + 3];
  private static final int topLines = 3;
  /**
   * Output height in rows above which the high-memory writing path is requested.
   */
  private static final int highMemTrigger = 5000;
  private static final int upperTrigger = 196, lowerTrigger = 164;
  private jiFontResource textFileFont = null;
  private String parentId = null;
  private String testText = null;
  /**
   * unixFormat is set by isText when the sampled text lacks CR or lacks LF. In that case getLine
   * uses readLine, and getWH counts each extra CR as a separate line. unixFormatTested lets
   * getWidthHeight skip its own sampling.
   */
  private boolean unixFormat = false, unixFormatTested = false;
  private boolean addBackgroundImage = false;
  private boolean rightJustify = false;
  /**
   * Longest line in characters seen while measuring, with a tab counted as 8. Right-justified
   * rendering pads lines to this width.
   */
  private int maxWidth = 0;
  /**
   * Measured text size in font pixels before xScale and yScale are applied. unscaledWidth is also
   * the row stride of the glyph buffers filled during rendering.
   */
  private int unscaledWidth = 0;
  private int unscaledHeight = 0;
  /**
   * Start as the constructor's values. getMyFont later multiplies them by 0.6 in font mode and by
   * the lineHeight ratio.
   */
  private double xScale = 1.0, yScale = 1.0;
  private boolean gotWH = false;
  private int leftBorder = 0;
  private int rightBorder = 0;
  private int topBorder = 0;
  private int bottomBorder = 0;
  /**
   * Background image size. When backWidth is nonzero it becomes the header size. backImagePadding
   * is the extra width needed when the scaled text overruns it, and compressLines passes it to the
   * writer.
   */
  private int backWidth = 0;
  private int backHeight = 0;
  private int backImagePadding = 0;
  private jiFontListItem fontType = null;
  private int textColor;
  private String actualFontName = null;
  private String actualFontFile = null;
  private int actualFontSize = -1;
  /**
   * lineSpacing is the requested line pitch. lineSpaces is the number of blank rows per line
   * derived from it during measuring, after the font height is subtracted.
   */
  private int lineSpacing = 0;
  private int lineSpaces = 0;
  /**
   * Its sign selects the pattern used by addAdditionalLineSpace; zero adds nothing.
   */
  private int smallAdditionLineSpacingModulus = 0;
  private int totalNumLines = 0;
  private int totalNumPages = 1;
  /**
   * These running values are carried from one getWH call to the next, since each call sees only
   * one block of the file.
   */
  private int numCharsInLine = 0;
  private int widthwh = 0;
  private int heightwh = 0;
  private double lineHeightModifier = 0.0;
  private int lineHeight = 0;
  private int pixelDepth = 1;
  /**
   * Starts as the cache file's length and is lowered by getLine for each character read. The
   * render loop stops when it reaches zero or when readIsEOF is set.
   */
  private long sourceUnreadLength = 0;
  private boolean readIsEOF = false;
  private boolean newFontSystem = true;
  /**
   * Keyed by zero-based line index. A locator's X and Y, multiplied by lineLocatorMultiplier, give
   * pixel positions that replace normal line flow.
   */
  private Map<Integer, jiLineLocator> lineLocators;
  private double lineLocatorMultiplier = 1.0;
  /**
   * When true, getLine prepends one space to every line, including empty ones.
   */
  private boolean addFrontSpace = true;
  /**
   * How fillDibInternal treats the first line: as normal text, always discarded, discarded only
   * when blank, or drawn inside the top border rows in place of blank rows.
   */
  public static final int
          FIRSTLINE_TREAT_AS_NORMAL_TEXT = 0,
          FIRSTLINE_ALWAYS_REMOVE = 1,
          FIRSTLINE_REMOVE_NEWLINE_ONLY = 2,
          FIRSTLINE_DISPLAY_IN_TOPBORDER = 3;
  private int firstLineProcess = FIRSTLINE_TREAT_AS_NORMAL_TEXT;
  /**
   * In CR/LF mode, makes an LF that ends an empty line produce an empty line instead of being
   * skipped.
   */
  private boolean useAllCRLFChars = false;
  /**
   * Glyph cache keyed by a one-character string, filled in font mode by getWH, getLineData and
   * fillDibInternal. Before drawing, entries with neither memBytes nor bytes are removed and
   * fetched again with getItem.
   */
  Hashtable tempFontItems = new Hashtable();
  /**
   * Pixel width drawn so far by getLineData. It is a field so a caller can still read the partial
   * width when getLineData throws.
   */
  private int widthProcessedLineBytes = 0;

  /**
   * A null textColor falls back to the configured default decoded-text color for parentId. A
   * positive lineHeight later sets yScale in getMyFont.
   */
  public jiDecodeText(String parentId,
          double xScale,
          double yScale,
          int lineHeight,
          double lineHeightModifier,
          int pixelDepth,
          Color textColor,
          boolean addFrontSpace,
          int firstLineProcess,
          boolean useAllCRLFChars) {
    this.parentId = parentId;
    this.xScale = xScale;
    this.yScale = yScale;
    this.lineHeight = lineHeight;
    this.lineHeightModifier = lineHeightModifier;
    this.pixelDepth = pixelDepth;
    this.addFrontSpace = addFrontSpace;
    this.firstLineProcess = firstLineProcess;
    this.useAllCRLFChars = useAllCRLFChars;
    if (textColor != null) {
      this.textColor = textColor.getRGB();
    } else {
      this.textColor = jiUtil2.getColors(parentId).getDefaultDecodedText().getRGB();
    }
  }

  /**
   * Takes effect only while TEXT_FILTER_USE_FONTS is set. When true, glyph items are cached and a
   * repository font may be loaded; when false, the getWidths/getItem path is used for every
   * character.
   */
  public void setNewFontSystem(boolean newFontSystem) {
    this.newFontSystem = newFontSystem;
  }

  /**
   * A null argument leaves the current type in place, and the copy returned by getCopy is stored.
   * If no type has been set, getMyFont picks a default.
   */
  public void setFontType(jiFontListItem fontType) {
    if (fontType != null) {
      this.fontType = fontType.getCopy();
    }
  }

  public String getActualFontName() {
    return actualFontName;
  }

  public String getActualFontFile() {
    return actualFontFile;
  }

  public int getActualFontSize() {
    return actualFontSize;
  }

  /**
   * Returns 0 until getMyFont has loaded the font.
   */
  public int getFontSize() {
    if (textFileFont != null) {
      return textFileFont.getFontHeight();
    }
    return 0;
  }

  public void setRightJustify(boolean rightJustifyValue) {
    rightJustify = rightJustifyValue;
  }

  public void setBackImageSize(int width, int height) {
    backWidth = width;
    backHeight = height;
  }

  /**
   * Negative values are clamped to zero. Left and right become background runs in every row
   * written by compressLines; top and bottom become blank rows.
   */
  public void setBorders(int left, int right, int top, int bottom) {
    leftBorder = Math.max(left, 0);
    rightBorder = Math.max(right, 0);
    topBorder = Math.max(top, 0);
    bottomBorder = Math.max(bottom, 0);
  }

  /**
   * Only the spacing is clamped; the modulus is kept as given because its sign is meaningful.
   */
  public void setLineSpacing(int lineSpacing, int smallAdditionLineSpacingModulus) {
    this.lineSpacing = Math.max(lineSpacing, 0);
    this.smallAdditionLineSpacingModulus = smallAdditionLineSpacingModulus;
  }

  /**
   * The map is stored as given. While it is set, rendering skips line spacing, the bottom border
   * and right justification.
   */
  public void setLineLocations(Map<Integer, jiLineLocator> lineLocators, double multiplier) {
    this.lineLocators = lineLocators;
    lineLocatorMultiplier = multiplier;
  }

  /**
   * Only the first 20 KB are sampled. A file counts as text unless more than a third of the
   * sampled characters are control characters other than CR, LF and NUL; an empty file is not
   * text.
   */
  public final boolean isText(jiFileRead raf) {
    int count = 1;
    testText = "";
    try {
      raf.seek(0L);
      // The sample length is the file length capped at 20 KB. new String decodes it with the
      // platform default charset, so multibyte text is tested as decoded characters.
      byte test[] = new byte[(Math.min(20 * 1024, (int) raf.getLengthExcludingExtension()))];
      raf.read(test);
      testText = new String(test);
      // A read failure also ends here or below with false. In that case testText may stay as the
      // empty string set above.
      return test.length > 0 && isText(testText.toCharArray(), testText.length());
    } catch (Exception ioe) {
    }
    return false;
  }

  /**
   * Returns the sample decoded by the last isText(jiFileRead) call.
   */
  public final String getText() {
    return testText;
  }

  /**
   * Example: 300 characters with 101 control characters other than CR, LF and NUL gives 101 > 300
   * / 3 = 100, so the result is false; with 100 such characters it is still text. Any exception,
   * for example a length beyond the array, also gives false.
   */
  public final boolean isText(char input[], int length) {
    boolean ok = true;
    try {
      int badCharacters = 0;
      int cr = 0, lf = 0;
      for (int i = 0; i < length; i++) {
        if (input[i] < 32 && input[i] != CHAR_LF_VALUE && input[i] != CHAR_CR_VALUE && input[i] != 0) {
          badCharacters++;
        }
        if (input[i] == CHAR_CR_VALUE) {
          cr = 1;
        }
        if (input[i] == CHAR_LF_VALUE) {
          lf = 1;
        }
      }
      // A sample missing either CR or LF sets unixFormat; one containing both leaves it unchanged.
      // Nothing here sets the flag back to false.
      if (cr == 0) {
        unixFormat = true;
      } else if (lf == 0) {
        unixFormat = true;
      }

      // Records that the line-ending format has been decided, so getWidthHeight does not sample
      // again.
      unixFormatTested = true;
      if (badCharacters > length / 3) {
        ok = false;
      }
    } catch (Exception ee) {
      ok = false;
    }
    return ok;
  }

  private final Graphics getGraphics(jiFilterContext context) {
    return getGraphics(context == null ? null : context.getComponent());
  }

  /**
   * Returns a copy from Graphics.create so the caller can dispose it separately. The result is
   * null when there is no component or the component provides no graphics. Callers only test it
   * for null and dispose it; nothing is drawn with it.
   */
  private final Graphics getGraphics(Component comp) {
    Graphics g = null;
    if (comp != null) {
      g = comp.getGraphics();
    }
    if (g != null) {
      return g.create();
    }
    return g;
  }

  /**
   * Measures the whole file by feeding each block to getWH, keeping the widest width and the
   * latest cumulative height, then sizes the header from the result. The header can only be sized
   * after the measurement, because it depends on unscaledWidth, unscaledHeight and the scales set
   * by getMyFont.
   */
  public final void getWidthHeight(jiImageHeader ih, jiFileRead blockFile, Component c, jiStatusListener statusListener, boolean justMeasure, int pageNumber, boolean doPageBounds, boolean isJPEG) {
    Graphics g = null;
    try {
      blockFile.seek(0L);
      if (!unixFormatTested) {
        isText(blockFile);
      }

      g = getGraphics(c);
      // With no graphics context, measuring runs only on a server. Otherwise the header sizing
      // below uses whatever sizes the fields already hold.
      if (g != null || CommonUtil.isServer()) {
        getMyFont(c, statusListener);
        Dimension size = null;
        int numBytesHandled = 0;
        blockFile.seek(0L);
        int numberBytes = (int) blockFile.getLengthExcludingExtension();
        int nr = 0, count = 0;
        unscaledWidth = 0;
        // Starting at one font height means even an empty file reports one line's height.
        unscaledHeight = textFileFont.getFontHeight();
        size = null;
        maxWidth = 0;
        // Example: lineSpacing 1400 with a 20-pixel font gives 1380. That is over 200, so it
        // becomes 1380 / 600 = 2 extra rows. A result between 101 and 200 is reset to 0.
        if (lineSpacing > 0) {
          lineSpaces = Math.max(lineSpacing - textFileFont.getFontHeight(), 0);
        } else {
          lineSpaces = 0;
        }
        if (lineSpaces > 200) {
          lineSpaces /= 600;
        }
        if (lineSpaces > 100) {
          lineSpaces = 0;
        }
        numCharsInLine = 0;
        widthwh = 0;
        heightwh = 0;
        totalNumLines = 0;
        totalNumPages = 1;
        // unscaledHeight takes the latest height, which already includes every earlier block,
        // while the width keeps the maximum seen so far.
        while (numBytesHandled < numberBytes) {
          try {
            nr = blockFile.read(buffer, 0, bufferLength);
            // nr is at most bufferLength, so this holds for every successful read. The three 'A'
            // bytes end getWH's scan over trailing CRs at the edge of the data read.
            if (nr < buffer.length) {
              buffer[nr] = 'A';
              buffer[nr + 1] = 'A';
              buffer[nr + 2] = 'A';
            }
            size = getWH(c, nr, textFileFont.getFontWidth(), textFileFont.getFontHeight(), pageNumber, doPageBounds);
            unscaledWidth = Math.max(unscaledWidth, size.width);
            unscaledHeight = size.height;
            numBytesHandled += nr;
          } catch (Exception ioe) {
            jiLogManager.handleException(parentId, ioe);
          }
        }
        // A last line without a line break is not counted in heightwh, so one more font height is
        // added when that line holds more than one character.
        if (numCharsInLine > 1) {
          unscaledHeight += textFileFont.getFontHeight();
        }
        // The width is kept to at least two font widths, for example 20 pixels with a 10-pixel
        // font.
        unscaledWidth = Math.max(unscaledWidth, (2 * textFileFont.getFontWidth()) + 0);

        gotWH = true;
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    } finally {
      if (g != null) {
        g.dispose();
      }
    }
    if (ih != null) {
      if (backWidth != 0) {
        if (!isJPEG) {
          // Example: leftBorder 10, unscaledWidth 800 and xScale 0.5 need 410 pixels. With
          // backWidth 400 the padding is 10 and the header width becomes 410. JPEG backgrounds get
          // no padding here.
          backImagePadding = Math.max(leftBorder + (int) (Math.ceil(unscaledWidth * xScale)) - backWidth, 0);
        }
        ih.setWidth(backWidth + backImagePadding);
        ih.setHeight(backHeight);
      } else {
        // Example: borders of 10 and 10, unscaledWidth 500 and xScale 0.5 give a minimum width of
        // 270.
        int minWidth = leftBorder + rightBorder + (int) (unscaledWidth * xScale);
        int minHeight = topBorder + bottomBorder + (int) (unscaledHeight * yScale);
        double scale = 1.0;
        if (justMeasure || ih.getWidth() < minWidth) {
          ih.setWidth(minWidth);
        }
        // scale is fixed at 1.0, so fillHeight equals the current header height. The height ends
        // as the larger of that value and minHeight, and it is only changed when justMeasure is
        // set or the header is too short.
        if (justMeasure || ih.getHeight() < minHeight || scale != 1.0) {
          int fillHeight = (int) (ih.getHeight() * scale);
          if (fillHeight < minHeight) {
            ih.setHeight(minHeight);
          } else {
            ih.setHeight(fillHeight);
          }
        }
      }
    }
  }

  /**
   * Sizes the output for a fixed grid. When both counts are positive, the file is not read.
   * Otherwise the file is measured and the fixed count replaces the measured size only for the
   * positive dimension. Unlike getWidthHeight, this needs a graphics context even on a server,
   * does not sample the line-ending format, and sets the header to exactly the computed size.
   */
  public final void getFixedWidthHeight(jiImageHeader ih, jiFileRead blockFile, Component c, jiStatusListener statusListener, int numFixedLines, int numFixedColumns) {
    try {
      Graphics g = getGraphics(c);
      if (g != null) {
        getMyFont(c, statusListener);
        Dimension size = null;
        unscaledWidth = 0;
        unscaledHeight = textFileFont.getFontHeight();
        size = null;
        if (lineSpacing > 0) {
          lineSpaces = Math.max(lineSpacing - textFileFont.getFontHeight(), 0);
        } else {
          lineSpaces = 0;
        }
        if (lineSpaces > 200) {
          lineSpaces /= 600;
        }
        if (lineSpaces > 100) {
          lineSpaces = 0;
        }
        int lineHeight = Math.max(1, lineSpaces);
        int fixedHeight = numFixedLines * (textFileFont.getFontHeight() + lineHeight);
        int fixedWidth = 0;
        numCharsInLine = 0;
        widthwh = 0;
        heightwh = 0;
        totalNumLines = 0;
        totalNumPages = 1;
        // With both counts given, the size comes from the font metrics alone, for example 80
        // columns by 60 lines.
        if (numFixedColumns > 0 && numFixedLines > 0) {
          size = getFixedWH(c, textFileFont.getFontWidth(), textFileFont.getFontHeight(), numFixedLines, numFixedColumns, 0, 0);
        } else {
          int numBytesHandled = 0;
          blockFile.seek(0L);
          int numberBytes = (int) blockFile.getLengthExcludingExtension();
          int nr = 0, count = 0, linesFound = 0, colsFound = 0;
          unscaledWidth = 0;
          unscaledHeight = textFileFont.getFontHeight();
          maxWidth = 0;
          if (lineSpacing > 0) {
            lineSpaces = Math.max(lineSpacing - textFileFont.getFontHeight(), 0);
          } else {
            lineSpaces = 0;
          }
          if (lineSpaces > 200) {
            lineSpaces /= 600;
          }
          if (lineSpaces > 100) {
            lineSpaces = 0;
          }
          numCharsInLine = 0;
          widthwh = 0;
          heightwh = 0;
          totalNumLines = 0;
          totalNumPages = 1;
          while (numBytesHandled < numberBytes) {
            try {
              nr = blockFile.read(buffer, 0, bufferLength);
              if (nr < buffer.length) {
                buffer[nr] = 'A';
                buffer[nr + 1] = 'A';
                buffer[nr + 2] = 'A';
              }
              size = getWH(c, nr, textFileFont.getFontWidth(), textFileFont.getFontHeight(), 0, false);
              unscaledWidth = Math.max(unscaledWidth, size.width);
              unscaledHeight = size.height;
              numBytesHandled += nr;
            } catch (Exception ioe) {
              jiLogManager.handleException(parentId, ioe);
            }
          }
          // The measured width and height are passed in, so getFixedWH keeps them for any
          // dimension whose count is zero or negative.
          size = getFixedWH(c, textFileFont.getFontWidth(), textFileFont.getFontHeight(), numFixedLines, numFixedColumns, unscaledHeight, unscaledWidth);
        }
        unscaledWidth = Math.max(unscaledWidth, size.width);
        unscaledHeight = size.height;

        if (numCharsInLine > 1) {
          unscaledHeight += textFileFont.getFontHeight();
        }
        gotWH = true;
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    }
    if (ih != null) {
      // A background image size is used as is; no padding is computed on this path.
      if (backWidth != 0) {
        ih.setWidth(backWidth);
        ih.setHeight(backHeight);
      } else {
        int minWidth = leftBorder + rightBorder + (int) (unscaledWidth * xScale);
        int minHeight = topBorder + bottomBorder + (int) (unscaledHeight * yScale);

        ih.setWidth(minWidth);
        ih.setHeight(minHeight);
      }
    }
  }

  /**
   * These counts come from the last measuring call; getNumPages(jiFileRead) overwrites the page
   * count.
   */
  public final int getNumLines() {
    return totalNumLines;
  }

  public final int getNumPages() {
    return totalNumPages;
  }

  /**
   * Counts pages as the number of form feed bytes plus one, so two form feeds give 3 pages. A
   * trailing form feed also counts, adding an empty last page.
   */
  public final int getNumPages(jiFileRead raf) throws Exception {
    raf.seek(0L);
    int nr = 0, count = 0, numBytesHandled = 0;
    numBytesHandled = 0;
    int numberBytes = (int) raf.getLengthExcludingExtension();
    totalNumPages = 1;
    while (numBytesHandled < numberBytes) {
      try {
        nr = raf.read(buffer, 0, bufferLength);
        for (int i = 0; i < nr; i++) {
          if (buffer[i] == CHAR_FF) {
            totalNumPages++;
          }
        }
        numBytesHandled += nr;
      } catch (Exception ioe) {
        jiLogManager.handleException(parentId, ioe);
      }
    }
    return totalNumPages;
  }

  /**
   * Measures the nr bytes now in buffer and returns the running maximum line width and the running
   * height in unscaled pixels. Because it updates the shared counters, its result depends on all
   * earlier blocks from the same measuring pass.
   */
  private final Dimension getWH(Component c, int nr, int fontWidth, int fontHeight, int pageNumber, boolean doPageBounds) {
    int countThisBlock = 0;
    try {
      int widthCounter = 0;
      // Five pixels are added per character column for tabs, for the columns derived from a
      // locator, and for the two-column margin added to each line's width.
      int borderWidth = 5;
      int vertLineSpacing = Math.max(1, lineSpaces);

      // A locator for the current line replaces its start position. Example: X 150 with multiplier
      // 1 and a 10-pixel font sets widthCounter to 150 and the column count to 150 / 15 = 10.
      if (lineLocators != null) {
        jiLineLocator lineLocator = lineLocators.get(totalNumLines);
        if (lineLocator != null) {
          widthCounter = (int) (lineLocator.getX() * lineLocatorMultiplier);
          numCharsInLine = widthCounter / (fontWidth + borderWidth);
          heightwh = (int) (lineLocator.getY() * lineLocatorMultiplier);
        }
      }

      // restrict the measured range to the requested form-feed separated page
      int firstCharInPage = 0;
      int lastCharInPage = nr;
      // Example: for a block holding "ab", FF, "cd", FF, "ef" and pageNumber 2, the page counter
      // reaches 2 at the first form feed. firstCharInPage becomes 3, lastCharInPage becomes 4, and
      // the scan stops at the second form feed. If the page is not in this block, the whole block
      // is scanned.
      if (doPageBounds) {
        int page = 1;
        boolean firstCharFound = false;
        for (int i = 0; i < nr; i++) {
          if (!firstCharFound && page == pageNumber && buffer[i] != CHAR_FF_VALUE) {
            firstCharInPage = i;
            firstCharFound = true;
          }
          if (page == pageNumber && buffer[i] != CHAR_FF_VALUE) {
            lastCharInPage = i;
          }
          if (buffer[i] == CHAR_FF_VALUE) {
            if (firstCharFound) {
              break;
            } else {
              page++;
            }
          }
        }
      }

      // Stays true until a byte above space appears. When TEXT_IGNORE_BLANK_LINES is set, blank
      // lines add no width but still add height.
      boolean blankLine = true;

      for (int i = firstCharInPage; i < lastCharInPage; i++) {
        try {
          if (doPageBounds && buffer[i] == CHAR_FF_VALUE) {
            totalNumPages++;
          }
          // A line's width is widthCounter plus two columns; for example, 300 pixels with a
          // 10-pixel font gives 330.
          if (buffer[i] == CHAR_LF_VALUE || buffer[i] == CHAR_CR_VALUE) {
            if (!blankLine || !jiConfig.isSet(jiConfig.TEXT_IGNORE_BLANK_LINES, parentId)) {
              maxWidth = Math.max(maxWidth, numCharsInLine);
              widthwh = Math.max(widthwh, widthCounter + (2 * (fontWidth + borderWidth)));
            }
            numCharsInLine = 0;
            widthCounter = 0;
            // Each break adds one font height plus at least one row of spacing, because
            // vertLineSpacing is never below 1.
            heightwh += (fontHeight + vertLineSpacing);
            countThisBlock++;
            totalNumLines++;
            if (lineLocators != null) {
              jiLineLocator lineLocator = lineLocators.get(totalNumLines);
              if (lineLocator != null) {
                widthCounter = (int) (lineLocator.getX() * lineLocatorMultiplier);
                numCharsInLine = widthCounter / (fontWidth + borderWidth);
                heightwh = (int) (lineLocator.getY() * lineLocatorMultiplier);
              }
            }
            // The lookahead may reach buffer[nr], where the 'A' sentinel written by the caller is
            // not a CR, so the loop below ends there.
            if (i < nr - 1) {
              // Runs of CR are consumed together. In CR/LF mode "a", CR, CR, LF counts as one
              // break; in Unix mode each extra CR adds another line and its height.
              while (buffer[i + 1] == CHAR_CR_VALUE) {
                i++;
                if (unixFormat) {
                  totalNumLines++;
                  heightwh += (fontHeight + vertLineSpacing);
                }
              }

              // In CR/LF mode an LF right after the CRs is consumed, so CRLF counts as one line
              // break.
              if (!unixFormat && buffer[i + 1] == CHAR_LF_VALUE) {
                i++;
              }
            }
            blankLine = true;
          } else {
            // Example: with a 10-pixel font a tab adds 8 * 15 = 120 pixels and 8 columns.
            if (buffer[i] == CHAR_TAB) {
              widthCounter += (8 * (fontWidth + borderWidth));
              numCharsInLine += 8;
            } else if ((0xff & buffer[i]) >= 32) {
              if ((0xff & buffer[i]) > 32) {
                blankLine = false;
              }
              // In font mode, glyph widths come from cached items. Spaces are never looked up, so
              // a space, or a character with no item, adds a fixed 28 pixels.
              if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem) {
                jiFontItem itemBuffer = null;
                if ((0xff & buffer[i]) != 32) {
                  String key = "" + (char) (0xff & buffer[i]);
                  itemBuffer = (jiFontItem) tempFontItems.get(key);
                  if (itemBuffer == null) {
                    itemBuffer = textFileFont.getItemForWidths(c, key, false, false, null);
                    if (itemBuffer != null) {
                      tempFontItems.put(key, itemBuffer);
                    }
                  }
                }
                if (itemBuffer != null) {
                  widthCounter += (itemBuffer.width - 4);
                } else {
                  widthCounter += 28;
                }
              } else {
                // Without font mode, the glyph width less the 4 pixels reserved around each glyph
                // is added.
                widthCounter += (textFileFont.getWidths(c, "" + (char) (0xff & buffer[i]), false, null) - 4);
              }
              numCharsInLine++;
            }
            maxWidth = Math.max(maxWidth, numCharsInLine);
          }
        } catch (Exception ex) {
          jiLogManager.handleException(parentId, ex);
        }
      }
      // Accounts for the width of the line still open at the end of the block.
      if (!blankLine || !jiConfig.isSet(jiConfig.TEXT_IGNORE_BLANK_LINES, parentId)) {
        widthwh = Math.max(widthwh, widthCounter + (2 * (fontWidth + borderWidth)));
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    }
    // Each call adds one line on top of the one counted per line break.
    totalNumLines++;
    return new Dimension(widthwh, Math.max(heightwh, fontHeight));
  }

  /**
   * Example: 80 columns with a 10-pixel font give (80 - 1) * 15 = 1185 pixels wide; 60 lines with
   * a 20-pixel font and lineSpaces 2 give 60 * 22 = 1320 pixels high. Unlike getWH, the spacing
   * here can be zero.
   */
  private final Dimension getFixedWH(Component c,
          int fontWidth,
          int fontHeight,
          int numFixedLines,
          int numFixedColumns,
          int unscaledHeightA,
          int unscaledWidthA) {
    Dimension size = null;
    int countThisBlock = 0;
    try {
      int widthCounter = 0;
      int borderWidth = 5;
      widthCounter = fontWidth + borderWidth;
      int vertLineSpacing = lineSpaces;

      if (numFixedLines > 0) {
        heightwh = numFixedLines * (fontHeight + vertLineSpacing);
      } else {
        heightwh = unscaledHeightA;
      }

      if (numFixedColumns > 0) {
        widthwh = numFixedColumns * (fontWidth + borderWidth);
        widthwh -= fontWidth + borderWidth;
      } else {
        widthwh = unscaledWidthA;
      }

    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    }
    size = new Dimension(widthwh, heightwh);
    return size;
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  /**
   * A failing listener is logged and does not stop the caller.
   */
  private void showStatus(jiStatusListener statusListener, String status) {
    try {
      if (statusListener != null) {
        statusListener.statusChanged(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, status));
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  private final void getMyFont(jiFilterContext context, jiStatusListener statusListener) {
    getMyFont(context == null ? null : context.getComponent(), statusListener);
  }

  /**
   * Loads the text font once and keeps it until close. Later calls return at once, so scales
   * adjusted here are adjusted only once.
   */
  private final void getMyFont(Component c, jiStatusListener statusListener) {
    try {
      if (textFileFont == null) {
        String fontFile = null;
        Font javaFont = null;
        boolean antialias = true;
        // In font mode, when the default text font type names a font file, that file is taken from
        // the repository and built at size 48, and its name becomes the reported font name.
        if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem
                && jiFontUtils.isFontFile(jiFontUtils.textDefaultFontType)) {
          fontFile = jiFontUtils.getFontFilenameFromRepository(c, jiFontUtils.textDefaultFontType, statusListener, parentId, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));
          // antialias is true, so the style passed is Font.PLAIN | Font.BOLD, which equals
          // Font.BOLD.
          javaFont = jiFontUtils.createFontFromTTF(fontFile, antialias ? Font.PLAIN | Font.BOLD : Font.PLAIN, jiFontUtils.defaultFontSize48, c, parentId, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));
          if (javaFont != null) {
            actualFontName = javaFont.getName();
          }
        }
        if (fontType == null) {
          if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem) {
            String defaultFontFilename = jiFontUtils.matchFont(parentId, jiFontUtils.textDefaultFontType);
            fontType = jiFontUtils.getTextFontType(javaFont, defaultFontFilename, newFontSystem, parentId);
            // The font-mode default type shrinks the horizontal scale to 0.6 of its value.
            xScale *= 0.6;
          } else {
            fontType = jiFontUtils.getTextFontType(javaFont, jiFontUtils.textDefaultFontType, false, parentId);
          }
        }
        textFileFont = jiFontUtils.loadTextFont(c, statusListener, parentId, fontType, 1.0, jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem);
        actualFontFile = jiFontUtils.getActualFontFile();
        if (javaFont == null) {
          actualFontName = jiFontUtils.getActualFontName();
        }
        actualFontSize = jiFontUtils.getActualFontSize();
        if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem) {
          textFileFont.setUseRamLineBytes(false);
          textFileFont.setTextFileProcessing(true);
        }
        // Example: lineHeight 12 with a 48-pixel font gives yScale 0.25. In font mode, xScale 1.0
        // becomes 0.6 * 0.25 = 0.15. A lineHeightModifier of 2 then makes yScale 0.5 but leaves
        // xScale unchanged.
        if (lineHeight > 0) {
          yScale = (double) this.lineHeight / textFileFont.getFontHeight();
          xScale *= yScale;
          if (lineHeightModifier > 0.0) {
            yScale *= lineHeightModifier;
          }
        }
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    }
  }

  /**
   * Draws the glyphs of one line into lineData, which is laid out as font-height rows with a
   * stride of unscaledWidth. It returns the pixel width drawn. On failure it returns -1, or
   * rethrows when getActualWidth is set, leaving the partial width in widthProcessedLineBytes.
   */
  private int getLineData(byte lineData[], char[] line, Component c, jiStatusListener statusListener, boolean getActualWidth)
          throws Exception {
    try {

      widthProcessedLineBytes = 0;
      int h = textFileFont.getFontHeight();
      int lineLength = line.length;
      for (int lp = 0; lp < lineLength; lp++) {
        int count = 0;
        char value = 32;
        if (lp >= lineLength) {
          value = 32;
        } else {
          value = line[lp];
        }
        // Characters below space draw nothing and do not advance the position.
        if (value >= 32) {
          int w = textFileFont.getWidths(c, "" + value, false, statusListener);
          int valueInt = 0;
          jiFontItem itemBuffer = null;
          if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem) {
            String key = "" + value;
            itemBuffer = (jiFontItem) tempFontItems.get(key);
            if (itemBuffer != null && itemBuffer.memBytes == null && itemBuffer.bytes == null) {
              tempFontItems.remove(key);
              itemBuffer = null;
            }
            if (itemBuffer == null) {

              itemBuffer = textFileFont.getItem(c,
                      key,
                      jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem,
                      false,
                      false,
                      false, statusListener);
              if (itemBuffer != null) {
                tempFontItems.put(key, itemBuffer);
              }
            }
          } else {
            itemBuffer = textFileFont.getItem(c, "" + value, jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem, false, false, false, statusListener);
          }

          // memBytes supplies each glyph row separately. Only the first w - 4 columns are copied,
          // and they are clipped to the row's length.
          if (itemBuffer.memBytes != null) {
            int extraWidth = 0;
            try {
              for (int row = 0; row < h; row++) {
                byte[] indivLineData = itemBuffer.memBytes.getLineBytes(row);
                int widthRow = row * unscaledWidth;
                for (int cp = 0; cp < w - 4; cp++) {
                  if (cp < indivLineData.length) {
                    lineData[widthProcessedLineBytes + cp + widthRow] = indivLineData[cp];
                  }
                }
              }
            } catch (Exception indexException) {
              indexException.printStackTrace();
            }
          } else {
            // Flat glyph bytes have a row stride equal to the full glyph width w, of which w - 4
            // columns are copied.
            try {
              byte[] glyphBytes = itemBuffer.bytes;
              for (int row = 0; row < h; row++) {
                int widthRow = row * unscaledWidth;
                int colorWidth = row * w;
                for (int cp = 0; cp < w - 4; cp++) {
                  lineData[widthProcessedLineBytes + cp + widthRow] = glyphBytes[colorWidth + cp];
                }
              }
            } catch (Exception indexException) {
              indexException.printStackTrace();
            }
          }
          // Each glyph advances w - 4 pixels, which matches the widths summed while measuring.
          widthProcessedLineBytes += w - 4;
        }
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
      if (getActualWidth) {
        throw ex;
      }
      return -1;
    }
    return widthProcessedLineBytes;
  }

  /**
   * Builds index tables once per ScalingArrays, since the scales are fixed by then. Shrinking uses
   * a forward map from each source row and column to a destination, so several source pixels merge
   * into one. Enlarging uses a backward map from each destination to floor(destination / scale).
   * Example: yScale 0.5 and a 4-row font give yDest offsets 0, 0, back_width, back_width.
   */
  private void initScalingArrays(ScalingArrays sa, int back_width, int back_height) {
    int h = textFileFont.getFontHeight();
    if (xScale != 1.0 || yScale != 1.0) {
      try {
        if (yScale < 1.0) {
          if (sa.yDest == null) {
            sa.yDest = new int[h];
            sa.ySource = new int[h];
            int lastImageLinePlus = h - 1;

            for (int i = 0; i < h; i++) {
              sa.yDest[i] = ((int) (i * yScale)) * back_width;
              sa.ySource[i] = (i) * (unscaledWidth);
            }
          }

          if (xScale < 1.0) {
            if (sa.xDest == null) {
              sa.xDest = new int[unscaledWidth];
              int lastXDest = back_width - 1;

              for (int i = 0; i < unscaledWidth; i++) {
                sa.xDest[i] = (Math.min(((int) (i * xScale)),
                        lastXDest));
              }
            }
          } else if (sa.xSource == null) {
            sa.xSource = new int[back_width];
            int lastXSource = back_width - 1;

            for (int i = 0; i < back_width; i++) {
              sa.xSource[i] = (int) (i / xScale);
            }
          }
        } else {
          if (sa.yDest == null) {
            sa.yDest = new int[back_height];
            sa.ySource = new int[back_height];
            int lastImageLinePlus = back_height - 1;

            for (int i = 0; i < back_height; i++) {
              sa.yDest[i] = i * (back_width);
              sa.ySource[i] = (int) (i / yScale) * unscaledWidth;
            }
          }
          if (xScale < 1.0) {
            if (sa.xDest == null) {
              sa.xDest = new int[unscaledWidth];
              int lastXDest = back_width - 1;

              for (int i = 0; i < unscaledWidth; i++) {
                sa.xDest[i] = (Math.min(((int) (i * xScale)),
                        lastXDest));
              }
            }
          } else if (sa.xSource == null) {
            sa.xSource = new int[back_width];
            int lastXSource = back_width - 1;

            for (int i = 0; i < back_width; i++) {
              sa.xSource[i] = (int) (i / xScale);
            }
          }
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * With no scaling, source is returned as is and dest is untouched. Otherwise source pixels are
   * ORed into dest, so a shrunk pixel is set if any merged source pixel was set. dest must
   * therefore be cleared between lines. Index errors are swallowed and leave dest partly filled.
   */
  private byte[] getScaledLineData(byte dest[], byte source[], int back_width, int back_height, ScalingArrays sa) {
    int h = textFileFont.getFontHeight();
    initScalingArrays(sa, back_width, back_height);
    if (xScale == 1.0 && yScale == 1.0) {
      return source;
    }

    if (dest == null) {
      dest = new byte[back_width * back_height];
    }

    try {
      if (yScale < 1.0) {
        if (xScale < 1.0) {
          for (int y = 0; y < h; y++) {
            for (int x = 0; x < unscaledWidth; x++) {
              dest[sa.xDest[x] + sa.yDest[y]] |= source[x + sa.ySource[y]];
            }
          }
        } else {
          for (int y = 0; y < h; y++) {
            for (int x = 0; x < back_width; x++) {
              dest[x + sa.yDest[y]] |= source[sa.xSource[x] + sa.ySource[y]];
            }
          }
        }
      } else if (xScale < 1.0) {
        for (int y = 0; y < back_height; y++) {
          for (int x = 0; x < unscaledWidth; x++) {
            dest[sa.xDest[x] + sa.yDest[y]] |= source[x + sa.ySource[y]];
          }
        }
      } else {
        for (int y = 0; y < back_height; y++) {
          for (int x = 0; x < back_width; x++) {
            dest[x + sa.yDest[y]] |= source[sa.xSource[x] + sa.ySource[y]];
          }
        }
      }
    } catch (Exception ex) {
    }
    return dest;
  }

  /**
   * Renders the measured text into dibWrite. It copies the source into a temporary cache file,
   * decodes it with the configured encoding or the one from its byte order mark, and then writes
   * the top border, each line and its spacing, the bottom border and any padding in row order.
   * lineCountOutput tracks the next output row. The measuring call must run first, because the row
   * stride, the scales and maxWidth come from it.
   */
  public final void fillDibInternal(jiFileRead blockFile, jiDIBWrite dibWrite, jiImageHeader ih, jiStatusListener statusListener, jiFilterContext context) throws Exception {
    aborted.set(false);
    int lastPercentageSent = -1, lastLinePercentageShown = -1;
    int lineIncrementPercentage = 5;
    ScalingArrays sa = new ScalingArrays();
    byte[] scaledData = null;
    byte[] templateScaledData = null;
    try {
      jiStatusEvent strs;
      jiStatusEvent lineStatus;
      lineStatus = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "");
      strs = new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, jiMsg.strRes(jiMsgConstants.genWorking, parentId) + "...");
      Graphics g = getGraphics(context);
      if (g != null || CommonUtil.isServer()) {
        getMyFont(context, statusListener);
        int h = textFileFont.getFontHeight();
        int bufferLinesCount = 10;
        int maxHeight = ih.getHeight();
        int lineNumber = 0;
        int imageWidth = ih.getWidth();
        int bufferIncrement = Math.min(bufferLinesCount * h, maxHeight);

        // Example: unscaledHeight 1000 with a 20-pixel font gives 50 bands, used as the progress
        // denominator. bandCount starts at that count times yScale and is raised for each extra
        // row written, so the final padding fills up to backHeight.
        int totalNumBands = unscaledHeight / h;
        int bandCount = (int) (totalNumBands * yScale);

        highMem = maxHeight > highMemTrigger;

        // One-bit output is run-length encoded as mono. Any other depth disables high-memory mode
        // and writes 24-bit rows.
        if (pixelDepth == 1) {
          dibWrite.setCompression(Compression.C_MONO, true, highMem);
          highMem = dibWrite.isHighMem();
        } else {
          highMem = false;
          dibWrite.setCompression(Compression.C_24BIT,
                  false, highMem);
        }

        // Number of output rows that one scaled text line takes, truncated; for example, 20 * 0.5
        // = 10.
        int hy = (int) (h * yScale);
        blockFile.seek(0L);
        // Room for two full-height rows at the unscaled stride plus ten glyph widths of slack.
        // templateInputData is never drawn into, so it stays all zero and is used both for blank
        // rows and to clear inputData.
        byte[] inputData = new byte[(10 * textFileFont.getFontWidth()) + (2 * unscaledWidth * textFileFont.getFontHeight())];
        byte templateInputData[] = new byte[inputData.length];
        int lineCountOutput = 0;
        int maxTextWidth = 1 + (unscaledWidth / textFileFont.getFontWidth());
        int widthProcessed = 0;
        int bytesRemaining = (int) blockFile.getLengthExcludingExtension();

        // copy the source into a temporary cache file so it can be read as a character stream
        String tempCacheFilename = jiCacheFile.getCacheFile(parentId).getTempFilename();
        jiFile outputCacheFile = jiFileFactory.get().createInstance(tempCacheFilename, true, false, 0, false, parentId);
        int modulus = 2048;
        byte copyBuffer[] = new byte[modulus];
        // Copies in 2048-byte chunks, trimming the last chunk to the bytes remaining. A read that
        // returns nothing ends the copy early.
        while (bytesRemaining > 0) {
          if (bytesRemaining < modulus) {
            modulus = bytesRemaining;
          }
          int len2 = blockFile.read(copyBuffer, 0, modulus);
          if (len2 > 0) {
            outputCacheFile.write(copyBuffer, 0, len2);
            bytesRemaining -= len2;
          } else
            break;
        }
        outputCacheFile.close();
        // The reader buffer is the file length capped at 100 KB.
        int bufferSizeFile = (int) Math.min(100 * 1024L, jiBaseIOUtil.fileLength(tempCacheFilename));
        jiFile newFile = jiFileFactory.get().createInstance(tempCacheFilename, false, true, bufferSizeFile, false, parentId);
        String encoding = jiConfig.getStr(parentId, jiDocumentConfig.TEXTFILTER_ENCODING);
        if (encoding == null) {
          encoding = jiUtil.getDefaultEncoding(parentId);
        }
        jiInputStreamWrapper inputStreamWrapper = new jiInputStreamWrapper(newFile);
        jiBOMInputStream bomInputStream = new jiBOMInputStream(inputStreamWrapper);
        // A detected byte order mark is skipped and its encoding replaces the configured one.
        if (bomInputStream.getBOM() != jiBOMInputStream.BOM.NONE) {
          bomInputStream.skipBOM();
          encoding = bomInputStream.getBOM().encoding();
        }
        InputStreamReader inputStreamReader = new InputStreamReader(bomInputStream,
                encoding);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader,
                bufferSizeFile);
        try {

        boolean useLineLocators = lineLocators != null;
        // When the first line is drawn in the top border, that step writes the border rows itself,
        // so no blank top rows are written here.
        if (firstLineProcess != FIRSTLINE_DISPLAY_IN_TOPBORDER) {
          try {
            for (int i = 0; i < topBorder; i++) {
              lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
              bandCount++;
            }
          } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
          }
        }

        bandCount++;

        // The loop below runs until getLine reports end of file, the count reaches zero, or an
        // abort is seen.
        sourceUnreadLength = (int) newFile.length();
        readIsEOF = false;

        boolean doFirstLine = true;
        // The discarded line still counts, so line locators for later lines keep their indices.
        if (firstLineProcess == FIRSTLINE_ALWAYS_REMOVE) {
          getLine(bufferedReader, lineNumber);
          lineNumber++;
          doFirstLine = false;
        }

        while (!readIsEOF && sourceUnreadLength > 0 && !hasAborted()) {
          char[] newCharBytes = getLine(bufferedReader, lineNumber);
          // getLine returns null when aborted, so this check comes before the line is used.
          if (hasAborted()) {
            return;
          }

          // The trailing CR is ignored here. A line of just one space counts as empty because
          // getLine adds a front space even to empty lines.
          if (doFirstLine) {
            int visibleLength = newCharBytes == null ? 0 : newCharBytes.length;
            if (visibleLength > 0 && newCharBytes[visibleLength - 1] == CHAR_CR) {
              visibleLength--;
            }
            boolean hasZeroWidth = visibleLength == 0 || (visibleLength == 1 && newCharBytes[0] == ' ');
            if (firstLineProcess == FIRSTLINE_REMOVE_NEWLINE_ONLY) {
              if (hasZeroWidth) {
                lineNumber++;
                doFirstLine = false;
                continue;
              }
            } else if (firstLineProcess == FIRSTLINE_DISPLAY_IN_TOPBORDER) {
              if (!hasZeroWidth) {
                try {
                  widthProcessed = getLineData(inputData, newCharBytes, context == null ? null : context.getComponent(), statusListener, false);
                } catch (Exception ex) {
                  widthProcessed = widthProcessedLineBytes;
                }
              }
              byte[] targetBytes = null;
              boolean scaleRequired = false;
              // Unscaled data keeps the unscaledWidth stride, so that stride is used when no
              // scaling applies.
              int targetWidth = (xScale == 1.0 && yScale == 1.0) ? unscaledWidth : imageWidth;
              if (widthProcessed > 0) {
                targetBytes = getScaledLineData(scaledData, inputData, imageWidth, hy, sa);
                scaleRequired = true;
              }
              if (hy > topBorder && scaleRequired) {
                // the line is taller than the border: write only its middle rows
                if (topBorder > 0) {
                  // Example: hy 20 and topBorder 10 copy rows 5 to 14, the middle of the line.
                  byte[] roundedBytes = new byte[topBorder * targetWidth];
                  System.arraycopy(targetBytes, ((hy - topBorder) / 2) * targetWidth, roundedBytes, 0, topBorder * targetWidth);
                  lineCountOutput += compressLines(ih, dibWrite, roundedBytes, (int) (widthProcessed * xScale), topBorder, lineCountOutput, targetWidth, context);
                }
              } else {
                // Example: topBorder 30 and hy 20 write 10 blank rows, then the 20 text rows, so
                // the border stays 30 rows tall. A blank first line leaves the full border blank.
                int sectionHeight = topBorder;
                if (scaleRequired) {
                  sectionHeight -= hy;
                }
                for (int i = 0; i < sectionHeight; i++) {
                  lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
                  bandCount++;
                }
                if (scaleRequired) {
                  lineCountOutput += compressLines(ih, dibWrite, targetBytes, (int) (widthProcessed * xScale), hy, lineCountOutput, targetWidth, context);
                  bandCount++;
                }
              }
              lineNumber++;
              doFirstLine = false;
              continue;
            }
          }
          doFirstLine = false;

          if (useLineLocators) {
            jiLineLocator lineLocator = lineLocators.get(lineNumber);
            if (lineLocator != null) {
              // Example: locator Y 200 with 150 rows written adds 50 blank rows; a negative
              // difference adds none.
              int blankLinesNeeded = (int) (lineLocator.getY() * lineLocatorMultiplier - lineCountOutput);
              for (int i = 0; i < blankLinesNeeded; i++) {
                lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
                bandCount++;
                totalNumBands++;
              }
              // Example: X 100, multiplier 1, a 10-pixel font and xScale 0.5 give 100 / 5 = 20
              // leading spaces.
              int horizontalSpaces = (int) (lineLocator.getX() * lineLocatorMultiplier / (textFileFont.getFontWidth() * xScale));
              char[] tempLine = new char[horizontalSpaces + newCharBytes.length];
              for (int i = 0; i < horizontalSpaces; i++) {
                tempLine[i] = ' ';
              }
              System.arraycopy(newCharBytes, 0, tempLine, horizontalSpaces, newCharBytes.length);
              newCharBytes = tempLine;
            }
          }

          if ((rightJustify || jiMsg.isRightToLeft(parentId)) && !useLineLocators) {
            // Right-justified or right-to-left lines are padded to maxWidth plus one characters, not
            // counting a line's closing CR. A line longer than that gets no padding.
            int lineLength = newCharBytes.length;
            if (lineLength > 0 && newCharBytes[lineLength - 1] == CHAR_CR) {
              lineLength--;
            }
            // Example: maxWidth 40 and a 30-character line give 11 leading spaces.
            int spacesCount = Math.max(0, 1 + maxWidth - lineLength);
            char temp[] = new char[spacesCount + newCharBytes.length];
            for (int i = 0; i < spacesCount; i++) {
              temp[i] = ' ';
            }
            System.arraycopy(newCharBytes, 0, temp, spacesCount, newCharBytes.length);
            newCharBytes = temp;
          }

          // Each token is replaced by its header value, then any occurrence still present is
          // replaced by "-". The result is cut to ih.maxTextWidth characters.
          if (ih.useTextSubstitutions) {
            String textSubstitute = new String(newCharBytes);
            textSubstitute = jiUtil.strReplace(textSubstitute, "<user>", ih.userId);
            textSubstitute = jiUtil.strReplace(textSubstitute, "<user>", "-");
            textSubstitute = jiUtil.strReplace(textSubstitute, "<description>", ih.description);
            textSubstitute = jiUtil.strReplace(textSubstitute, "<description>", "-");
            textSubstitute = jiUtil.strReplace(textSubstitute, "<page>", "" + ih.pageNumber);
            textSubstitute = jiUtil.strReplace(textSubstitute, "<page>", "-");
            if (ih.printedFilename != null) {
              textSubstitute = jiUtil.strReplace(textSubstitute, "< file>", "" + ih.printedFilename);
            } else if (ih.filename != null) {
              textSubstitute = jiUtil.strReplace(textSubstitute, "< file>", "" + ih.filename);
            }
            textSubstitute = jiUtil.strReplace(textSubstitute, "< file>", "-");

            if (context instanceof jiDocument) {
              textSubstitute = jiUtil2.addDocumentReference(textSubstitute, ((jiDocument) context).getDocN());
            }
            if (textSubstitute.length() > ih.maxTextWidth) {
              textSubstitute = textSubstitute.substring(0, ih.maxTextWidth);
            }
            newCharBytes = textSubstitute.toCharArray();
          }

          // The line number advances before drawing. addAdditionalLineSpace therefore sees 1 for
          // the first rendered line, and drawing errors compare against the updated count.
          lineNumber++;
          int newCharBytesLength = newCharBytes.length;
          widthProcessed = 0;
          try {
            try {
              for (int cp = 0; cp < newCharBytesLength; cp++) {
                char elementLineChar;
                if (cp >= newCharBytesLength) {
                  elementLineChar = 32;
                } else {
                  elementLineChar = newCharBytes[cp];
                }

                if (elementLineChar >= 32) {
                  int lineWidth = textFileFont.getWidths(context == null ? null : context.getComponent(), "" + elementLineChar, false, statusListener);

                  jiFontItem itemBuffer = null;
                  if (jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem) {
                    String key = "" + elementLineChar;
                    itemBuffer = (jiFontItem) tempFontItems.get(key);
                    // Entries with no bitmap data are removed and fetched again with getItem.
                    if (itemBuffer != null && itemBuffer.memBytes == null && itemBuffer.bytes == null) {
                      tempFontItems.remove(key);
                      itemBuffer = null;
                    }
                    if (itemBuffer == null) {
                      itemBuffer = textFileFont.getItem(context == null ? null : context.getComponent(),
                              key,
                              jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem,
                              false,
                              false,
                              false, statusListener);
                      if (itemBuffer != null) {
                        tempFontItems.put(key, itemBuffer);
                      }
                    }
                  } else {
                    itemBuffer = textFileFont.getItem(context == null ? null : context.getComponent(), "" + elementLineChar, jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.TEXT_FILTER_USE_FONTS) && newFontSystem, false, false, false, statusListener);
                  }

                  // Same glyph copy as getLineData: rows from memBytes are clipped to their
                  // length, while flat bytes use the full glyph width as their row stride.
                  if (itemBuffer.memBytes != null) {
                    try {
                      for (int l = 0; l < h; l++) {
                        byte[] indivLineData = itemBuffer.memBytes.getLineBytes(l);
                        int add = l * unscaledWidth;

                        for (int cpp = 0; cpp < lineWidth - 4; cpp++) {
                          if (cpp < indivLineData.length) {
                            inputData[widthProcessed + cpp + add] = indivLineData[cpp];
                          }
                        }
                      }
                    } catch (Exception indexException) {
                      indexException.printStackTrace();
                    }
                  } else {
                    try {
                      byte[] glyphBytes = itemBuffer.bytes;
                      for (int l = 0; l < h; l++) {
                        int speedBy = l * unscaledWidth;
                        int linesBy = l * lineWidth;
                        for (int cpp = 0; cpp < lineWidth - 4; cpp++) {
                          inputData[widthProcessed + cpp + speedBy] = glyphBytes[linesBy + cpp];
                        }
                      }
                    } catch (Exception indexException) {
                      indexException.printStackTrace();
                    }
                  }

                  // Each glyph advances w - 4 pixels, matching measurement.
                  widthProcessed += lineWidth - 4;
                }
              }
            } catch (Exception ex) {
              // A drawing error is only logged for the first 100 lines, and the line is written
              // with whatever was drawn. After that it is rethrown and ends rendering through the
              // catch below.
              jiLogManager.handleException(parentId, ex);
              if (lineNumber > 100) {
                throw ex;
              }
            }

            if (xScale == 1.0 && yScale == 1.0) {
              // The h text rows are written with runs limited to the drawn width; the rest of each
              // row is padded as background.
              lineCountOutput += compressLines(ih, dibWrite, inputData, widthProcessed, h, lineCountOutput, unscaledWidth, context);
              // Clears the drawn glyphs so the next line starts from blank rows.
              System.arraycopy(templateInputData, 0, inputData, 0, templateInputData.length);

              try {
                if (lineSpaces > 0 && !useLineLocators) {
                  for (int i = 0; i < lineSpaces; i++) {
                    lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
                    bandCount++;
                  }
                }
              } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
              }

            } else {
              // Allocated once for hy rows at the output width and reused for every line.
              if (scaledData == null) {
                scaledData = new byte[imageWidth * hy];
              }

              try {
                scaledData = getScaledLineData(scaledData,
                        inputData,
                        imageWidth,
                        hy,
                        sa);

              } catch (Exception ex) {
              }

              // compressLines writes nothing when the run length is zero, so an empty line needs
              // explicit blank rows to keep the output rows advancing.
              if (widthProcessed == 0) {
                try {
                  for (int i = 0; i < hy; i++) {
                    lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
                    bandCount++;
                  }
                } catch (Exception ex) {
                  jiLogManager.handleException(parentId, ex);
                }

              } else {
                lineCountOutput += compressLines(ih, dibWrite, scaledData, (int) (widthProcessed * xScale), hy, lineCountOutput, imageWidth, context);
              }

              // An all-zero copy used to clear scaledData, because getScaledLineData ORs into it.
              if (templateScaledData == null) {
                templateScaledData = new byte[scaledData.length];
                for (int i = 0; i < templateScaledData.length; i++) {
                  templateScaledData[i] = 0x0;
                }
              }

              System.arraycopy(templateScaledData, 0, scaledData, 0, templateScaledData.length);

              try {
                if (!useLineLocators) {
                  if (lineSpaces > 0) {
                    for (int i = 0; i < lineSpaces; i++) {
                      lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
                      bandCount++;
                    }
                  }
                  // Besides the fixed spacing, the modulus pattern may add one more blank row
                  // after this line.
                  if (addAdditionalLineSpace(lineNumber)) {
                    lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
                    bandCount++;
                  }
                }
              } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
              }
            }

            if (statusListener != null) {
              int percentComplete = 100 * lineNumber / totalNumBands;
              if (percentComplete != lastPercentageSent && percentComplete >= lastPercentageSent + lineIncrementPercentage) {
                statusListener.statusChanged(strs);
                lastPercentageSent = percentComplete;
                lineStatus.setText("" + percentComplete);
                statusListener.statusChanged(lineStatus);
              }
            }
          } catch (Exception exception) {
            // Any error not handled inside the line ends the loop; the bottom border and padding
            // below are still written.
            break;
          }
        }

        try {
          /* write the bottom border */
          if (!useLineLocators) {
            // The bottom border is skipped when line locators place the lines.
            for (int i = 0; i < bottomBorder; i++) {
              lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
              bandCount++;
            }
          }
        } catch (Exception ex) {
          jiLogManager.handleException(parentId, ex);
        }

        /* pad out to the full height if necessary */
        if (backHeight > 0) {
          // Blank rows are added until bandCount reaches the background height.
          for (; bandCount < backHeight; bandCount++) {
            lineCountOutput += compressLines(ih, dibWrite, templateInputData, imageWidth, 1, lineCountOutput, imageWidth, context);
          }
        }

        if (statusListener != null) {
          lineStatus.setText("100");
          statusListener.statusChanged(lineStatus);
        }
        } finally {

        // Closes the reader chain, deletes the temporary copy of the source, and disposes the
        // graphics, even when rendering stopped early.
        try {
          if (inputStreamWrapper != null) {
            inputStreamWrapper.close();
          }
          if (bufferedReader != null) {
            bufferedReader.close();
          }
          if (inputStreamReader != null) {
            inputStreamReader.close();
          }
          if (newFile != null) {
            newFile.close();
          }
          if (tempCacheFilename != null) {
            jiFileUtils.delete(tempCacheFilename, parentId);
          }
        } catch (Exception ex) {
          jiLogManager.handleException(parentId, ex);
        } finally {
          if (g != null) {
            g.dispose();
          }
        }
        }
      }

      // Finally the status text is cleared and progress is reset to 0.
      if (statusListener != null) {
        strs.setText("");
        statusListener.statusChanged(strs);

        lineStatus.setText("0");
        statusListener.statusChanged(lineStatus);
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    }
  }

  private boolean addAdditionalLineSpace(int lineCountOutput) {
    if (smallAdditionLineSpacingModulus > 0) {
      return lineCountOutput % smallAdditionLineSpacingModulus == 0;
    } else if (smallAdditionLineSpacingModulus < 0) {
      return lineCountOutput % (-smallAdditionLineSpacingModulus) != 0;
    } else {
      return false;
    }
  }

  /**
   * Sets the cache to null after clearing it, so measuring or drawing in font mode afterwards has
   * no cache to use.
   */
  private final void releaseFontItems() {
    try {
      if (tempFontItems != null) {
        tempFontItems.clear();
        tempFontItems = null;
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Reads one line as characters. In CR/LF mode it reads until LF: CRs stay in the text, and an LF
   * ending an empty line is skipped unless useAllCRLFChars is set. In Unix mode readLine strips
   * the terminators, and their characters are not subtracted from sourceUnreadLength. Tabs become
   * eight spaces.
   */
  private final char[] getLine(BufferedReader bis, int cima) {
    int intValue = 0;
    String lineRead = "";

    try {
      boolean lineDone = false;
      lineRead = "";
      if (!unixFormat) {
        while (!lineDone && !hasAborted()) {
          intValue = bis.read();
          if (intValue == CHAR_LF_VALUE) {
            sourceUnreadLength--;
            if (lineRead.length() != 0 || useAllCRLFChars) {
              lineDone = true;
              break;
            }
          } else if (intValue < 0) {
            // EOF
            readIsEOF = true;
            lineDone = true;
            break;
          } else {
            sourceUnreadLength--;
            lineRead += (char) intValue;
          }
        }
      } else {
        lineRead = bis.readLine();
        if (lineRead != null) {
          sourceUnreadLength -= lineRead.length();
        }
      }
      if (lineRead != null) {
        int length = lineRead.length();
        char ca[] = lineRead.toCharArray();
        lineRead = "";
        for (int i = 0; i < length && !hasAborted(); i++) {
          if (ca[i] == CHAR_TAB) {
            lineRead += "        ";
          } else {
            lineRead += ca[i];
          }
        }

      } else {
        readIsEOF = true;
      }
      // Returns null when aborted, which the render loop checks before using the line.
      if (hasAborted()) {
        return null;
      }
    } catch (Exception ex) {
      jiLogManager.handleException(parentId, ex);
    }

    // At end of file the result is a single space, or an empty array when no front space is added.
    if (addFrontSpace) {
      if (lineRead == null) {
        return (" ").toCharArray();
      } else {
        return (" " + lineRead).toCharArray();
      }
    } else if (lineRead == null) {
      return new char[0];
    } else {
      return (lineRead).toCharArray();
    }
  }

  /**
   * Run-length encodes num rows from lineBytes, each width bytes apart, and writes them from row
   * startLine. Runs alternate background and foreground and always begin with background. A zero
   * lineEnd writes nothing yet still returns num, so callers advance their row count.
   */
  private final int compressLines(jiImageHeader ih, jiDIBWrite dibWrite,
          byte lineBytes[], int lineEnd, int num, int startLine, int width, Object source)
          throws Exception {
    int lineCount = startLine;

    int shortLen = lineEnd * 2;
    if (shortLen == 0) {
      return num;
    }

    if (shorts == null) {
      shorts = new short[shortLen];
    }
    if (highMem && ints == null) {
      ints = new int[shortLen];
    }

    int shortsCount = 0;
    short count = 1;

    // run-length encode each row as alternating background/foreground run lengths
    for (int i = 0; i < num; i++) {
      int width2 = i * width;
      int total = 0;
      int ch = lineBytes[width2];
      int colours = 0;
      // The left border is a background run followed by an empty foreground run.
      if (leftBorder != 0) {
        int first = shortsCount + 2;
        while (first > shorts.length - 1) {
          short[] tempShorts = new short[shorts.length + shortLen];
          System.arraycopy(shorts, 0, tempShorts, 0, shorts.length);
          shorts = tempShorts;
        }
        shorts[shortsCount++] = (short) leftBorder;
        shorts[shortsCount++] = 0;
      }
      // A row that starts with ink gets an empty background run first, so the alternation still
      // starts with background.
      if (ch != 0) {
        shorts[shortsCount++] = 0;
        colours = 1;
      }
      for (int j = 1; j < lineEnd; j++) {
        try {
          if (width2 + j < lineBytes.length) {
            int nxtCh = lineBytes[width2 + j] & 0xFF;

            if (nxtCh != ch) {
              total += count;
              while (shortsCount > shorts.length - 1) {
                short[] tempShorts = new short[shorts.length + shortLen];
                System.arraycopy(shorts, 0, tempShorts, 0, shorts.length);
                shorts = tempShorts;
              }
              shorts[shortsCount++] = count;
              ch = nxtCh;
              count = 1;
              colours = 1 - colours;
            } else {
              count++;
            }
          }
        } catch (Exception ex) {
          jiLogManager.handleException(parentId, ex);
        }
      }

      if (count > 0) {
        try {
          while (shortsCount > shorts.length - 1) {
            short[] tempShorts = new short[shorts.length + shortLen];
            System.arraycopy(shorts, 0, tempShorts, 0, shorts.length);
            shorts = tempShorts;
          }
          shorts[shortsCount++] = count;
          total += count;
          colours = 1 - colours;
        } catch (Exception ex) {
          jiLogManager.handleException(parentId, ex);
        }
      }
      // The right border is written as a background run. An empty background run is emitted first
      // when one is due, then an empty foreground run.
      if (rightBorder != 0) {
        try {
          int first = shortsCount + 4;
          while (first > shorts.length - 1) {
            short[] tempShorts = new short[shorts.length + shortLen];
            System.arraycopy(shorts, 0, tempShorts, 0, shorts.length);
            shorts = tempShorts;
          }
          if (colours == 0) {
            shorts[shortsCount++] = 0;
            colours = 1 - colours;
          }
          shorts[shortsCount++] = 0;
          shorts[shortsCount++] = (short) rightBorder;
        } catch (Exception ex) {
          jiLogManager.handleException(parentId, ex);
        }
      }
      try {
        // Example: width 100 after a 10-pixel background run and a 5-pixel foreground run gives
        // total 15. Background is next, so one run of 85 is added. Border runs are not part of
        // total.
        if (total < width) {
          while (shortsCount > shorts.length - 1) {
            short[] tempShorts = new short[shorts.length + shortLen];
            System.arraycopy(shorts, 0, tempShorts, 0, shorts.length);
            shorts = tempShorts;
          }
          if (colours == 1) {
            shorts[shortsCount++] = 0;
            shorts[shortsCount++] = (short) (width - total);
          } else {
            shorts[shortsCount++] = (short) (width - total);
          }
        }

        if (pixelDepth == 1) {
          // With a merging writer, rows are merged with the background image at startLine. The
          // padding tells the writer how far the image was widened.
          if (dibWrite.isMerge()) {
            dibWrite.setMergePadding(backImagePadding);
          }

          if (highMem) {
            if (dibWrite.isMerge()) {
              short mergedShorts[] = dibWrite.mergeShortByteStream(shorts, shortsCount, lineCount);

              int mergedLength = mergedShorts.length;
              while (mergedLength > ints.length - 1) {
                ints = new int[mergedLength + shortLen];
              }

              for (int s = 0; s < mergedLength; s++) {
                ints[s] = mergedShorts[s];
              }
              dibWrite.writeByteStreamLine(ints, mergedLength, lineCount, false, true);
            } else {
              while (shortsCount > ints.length - 1) {
                ints = new int[shortsCount + shortLen];
              }

              for (int s = 0; s < shortsCount; s++) {
                ints[s] = shorts[s];
              }

              dibWrite.writeByteStreamLine(ints, shortsCount, lineCount, false, true);
            }
          } else {
            dibWrite.writeLine(shorts, shortsCount);
          }
        } else {
          // For 24-bit output the runs are expanded back to one byte per pixel; set pixels take
          // textColor and the rest are white.
          byte[] outputData = jiUtil.decompressMonoLine(shorts, ih.getWidth(), -1, backImagePadding);

          int[] pixels = new int[outputData.length];
          int min = Math.min(outputData.length, pixels.length);

          for (int j = 0; j < min; j++) {
            if (outputData[j] != 0) {
              pixels[j] = textColor;
            } else {
              pixels[j] = (0xFFFFFFFF);
            }
          }

          dibWrite.writeBlock(pixels, 1 * ih.getWidth(), lineCount, lineCount, true);
        }
      } catch (Exception ex) {
        jiLogManager.handleException(parentId, ex);
      }

      // Each row is written separately, so the run count resets while startLine advances.
      lineCount++;

      shortsCount = 0;
      count = 1;
    }

    return num;
  }

  /**
   * Only sets the flag; rendering stops at the next check in the render loop or getLine.
   */
  public final void abort() {
    try {
      aborted.set(true);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Drops the glyph cache, the run buffers and the font, so the next getMyFont call loads the font
   * again. ih is not used.
   */
  public final void close(jiImageHeader ih) {
    releaseFontItems();
    shorts = null;
    ints = null;
    textFileFont = null;
  }

  /**
   * Index tables built by initScalingArrays. fillDibInternal creates one per render, so the tables
   * are built on the first scaled line and reused for the rest.
   */
  private class ScalingArrays {

    int xSource[] = null;
    int xDest[] = null;
    int ySource[] = null;
    int yDest[] = null;
  }

  private boolean hasAborted() {
    return aborted.get();
  }

}

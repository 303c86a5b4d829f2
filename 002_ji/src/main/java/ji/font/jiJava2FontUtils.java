package ji.font;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ji.image.jiRamLineBytes;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Text drawing and font lookup through Java 2D, for the viewer's dynamic annotation fonts. Text
 * is drawn black on white into a work image kept between calls; the selected characters get the
 * selection colour as background.
 */
public class jiJava2FontUtils {

    /**
     * Opaque white as getRGB returns it, with alpha 0xff, the form the byte conversion compares
     * against.
     */
    private static final int WHITE = Color.white.getRGB();

    private BufferedImage work;

    /**
     * Draws text into a width by height cell with the baseline at ascent. The pixels go either
     * into pixels (width * height values) or, when lineBytes is given, line by line into it as
     * bytes: 0 for background, -56 for selection background, 1 for ink.
     *
     * @param parentId the viewer id, for logging
     * @param c a component for the font metrics, may be null
     * @param text the text
     * @param width cell width
     * @param height cell height
     * @param ascent baseline position from the top
     * @param font the font
     * @param strike draw a line through the text
     * @param under underline the text
     * @param pixels receives the pixels; one line long when lineBytes is given
     * @param selectionColor RGB of the selection background
     * @param selStart first selected character
     * @param selEnd character after the last selected one
     * @param lineBytes receives the lines as bytes, or null
     * @param selectionMask RGB that marks selection background in the bytes
     * @param sl status listener, may be null
     */
    public void drawString(String parentId, Component c, String text, int width, int height, int ascent, Font font,
            boolean strike, boolean under, int[] pixels, int selectionColor, int selStart, int selEnd,
            jiRamLineBytes lineBytes, int selectionMask, jiStatusListener sl) {
        if (width <= 0 || height <= 0 || text == null) {
            return;
        }
        // The work image only grows. A smaller cell reuses it, and only its top-left width by
        // height part is cleared, drawn and read.
        if (work == null || work.getWidth() < width || work.getHeight() < height) {
            work = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = work.createGraphics();
        try {
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);
            Font f = font;
            // Strike and underline are font attributes, so the derived font draws them with the
            // glyphs.
            if (strike || under) {
                Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
                if (strike) attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                if (under) attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                f = font.deriveFont(attrs);
            }
            g.setFont(f);
            // Antialiasing is off so pixels are plain white, black or the selection colour, which
            // the byte mapping below depends on.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            FontMetrics fm = g.getFontMetrics();
            int len = text.length();
            // Selection is drawn only when it starts inside the text, and selEnd past the end is
            // cut to the text length. The fill runs from the width of the text before selStart to
            // the width before selEnd. For example, selStart 2 and selEnd 5 fill from the width of
            // two characters to that of five.
            if (selStart >= 0 && selEnd > selStart && selStart < len) {
                int from = fm.stringWidth(text.substring(0, selStart));
                int to = fm.stringWidth(text.substring(0, Math.min(selEnd, len)));
                g.setColor(new Color(selectionColor));
                g.fillRect(from, 0, to - from, height);
            }
            g.setColor(Color.black);
            g.drawString(text, 0, ascent);
        } finally {
            g.dispose();
        }
        try {
            if (lineBytes != null) {
                // pixels is reused as the one-line buffer when it is at least width long.
                int[] line = pixels != null && pixels.length >= width ? pixels : new int[width];
                byte[] bytes = new byte[width];
                for (int y = 0; y < height; y++) {
                    work.getRGB(0, y, width, 1, line, 0, width);
                    for (int x = 0; x < width; x++) {
                        // Alpha is forced on both sides, so only the RGB parts are compared.
                        int p = line[x] | 0xff000000;
                        bytes[x] = p == WHITE ? 0 : (p == (selectionMask | 0xff000000) ? (byte) -56 : (byte) 1);
                    }
                    lineBytes.setLineBytes(y, bytes);
                }
            } else if (pixels != null) {
                // Without lineBytes, pixels must hold width * height values, filled row by row
                // with a scan size of width.
                work.getRGB(0, 0, width, height, pixels, 0, width);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public static Image getBufferedImage(int width, int height, int imageType) {
        return new BufferedImage(width, height, imageType);
    }

    public String getFontFamily(Font f, Locale l) {
        return l == null ? f.getFamily() : f.getFamily(l);
    }

    public String[] getFontFamilyNames(Locale l) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return l == null ? ge.getAvailableFontFamilyNames() : ge.getAvailableFontFamilyNames(l);
    }

    /**
     * The average character width of the font, measured on the office font's name when one is
     * given and on the alphabet otherwise; at least 1.
     */
    public int getActualFontWidth(Font fontIn, String officeFontname) {
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        try {
            FontMetrics fm = g.getFontMetrics(fontIn);
            String sample = officeFontname != null && officeFontname.length() > 0 ? officeFontname
                    : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            // Rounded average, e.g. a width of 130 over 52 letters gives 3, since 2.5 rounds up.
            // It is never below 1, even for a font that measures 0.
            return Math.max(1, Math.round((float) fm.stringWidth(sample) / sample.length()));
        } finally {
            g.dispose();
        }
    }

    /** Loads a TrueType font file at the given style and size; null when it cannot be read. */
    public Font createFontFromTTF(String ttfFilename, int type, int size, File location, String parentId) {
        try {
            File f = new File(ttfFilename);
            // A relative name is looked up under location when one is given, and otherwise against
            // the working directory.
            if (!f.isAbsolute() && location != null) {
                f = new File(location, ttfFilename);
            }
            // A font created from a file has size 1, so deriveFont sets both style and size.
            return Font.createFont(Font.TRUETYPE_FONT, f).deriveFont(type, (float) size);
        } catch (Exception e) {
            // Any failure to read or parse the file is logged, and the method gives null.
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }

    /** Drops the work image. */
    public void releaseTempMemory() {
        if (work != null) {
            work.flush();
            work = null;
        }
    }
}

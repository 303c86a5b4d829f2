package ji.render;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.zip.Adler32;

import ji.document.jiDocumentConfig;
import ji.image.ColorInfo;
import ji.image.jiDIBRead;
import ji.image.jiTransformation;
import valritor.logging.jiLogManager;

/**
 * Renders a page image (a DIB) at the size, rotation and flip of a render context into a pixel
 * buffer, one area (tile or band) at a time. Images of 8 bits or less are rendered as palette
 * indices into bytes, to be read through getColorModel, or as RGB into ints; deeper images as
 * RGB ints. Brightness, contrast, luminance, grey and inversion are applied to the colours: to
 * the palette for index output, to each pixel for RGB output. Scaling takes the nearest source
 * pixel.
 */
public class jiRender {

    private final String parentId;
    private final jiRenderContext context;
    private final jiDocumentConfig config;
    private jiRenderSettings settings;
    /**
     * Volatile so that abort() called on another thread is seen by the render loop, which checks
     * this flag once per line.
     */
    private volatile boolean aborted = false;
    private volatile boolean working = false;
    /**
     * -1 means no area has finished rendering since the last reset.
     */
    private long checksum = -1;
    private ColorModel colorModel;
    private int[] colorModelPalette;
    private boolean colorModelInvert;

    /**
     * Line buffers are reused across areas and only grow, when a wider DIB arrives.
     */
    private byte[] rowBytes;
    private int[] rowInts;

    public jiRender(String parentId, jiRenderContext context, jiRenderSettings settings) {
        this(parentId, context, settings, null);
    }

    public jiRender(String parentId, jiRenderContext context, jiRenderSettings settings, jiDocumentConfig config) {
        this.parentId = parentId;
        this.context = context;
        this.settings = settings != null ? settings : new jiRenderSettings();
        this.config = config;
    }

    public void setRenderSettings(jiRenderSettings newSettings) {
        if (newSettings != null) {
            // The cached colour model is kept unless the colours actually differ.
            if (newSettings.areColoursChanged(settings)) {
                colorModel = null;
            }
            settings = newSettings;
        }
    }

    /** Makes the next getColorModel build the colour model afresh. */
    public void useNewColorModel() {
        colorModel = null;
    }

    /** Asks a render in progress to stop; true when one was in progress. */
    public boolean abort() {
        aborted = true;
        return working;
    }

    public void clearAbort() {
        aborted = false;
    }

    public boolean isAborted() {
        return aborted;
    }

    /** True while an area is being rendered. */
    public boolean isWorking() {
        return working;
    }

    public void resetChecksum() {
        checksum = -1;
    }

    /** A checksum of the pixels last rendered, or -1 when nothing has been rendered since reset. */
    public long getChecksum() {
        return checksum;
    }

    public int getWidth() {
        return context.width;
    }

    public int getHeight() {
        return context.height;
    }

    public int getRenderWidth() {
        return context.renderWidth;
    }

    public int getRenderHeight() {
        return context.renderHeight;
    }

    public int getScaleWidth() {
        return context.scaleWidth;
    }

    public int getScaleHeight() {
        return context.scaleHeight;
    }

    /** True when the bytes rendered hold a two-colour image. */
    public boolean isRenderedByteDataMono() {
        return context.pixelDepth == 1;
    }

    /** The grey level that the colour adjustments turn into mid grey (128). */
    public int getImageMidpoint() {
        // For example, a brightness offset of +20 gives a midpoint of 108; the result is clamped
        // to 0..255.
        int mid = 128 - brightnessOffset();
        return Math.max(0, Math.min(255, mid));
    }

    // ---------------------------------------------------------------- colours

    private boolean inverted(boolean invert) {
        return invert || context.inverted || settings.invert;
    }

    /**
     * Brightness runs from 0 to 512 with 256 (the default transformation's level) as no change;
     * each step away from it moves the channels by half a level. 0 or less means not set.
     */
    private int brightnessOffset() {
        int b = context.brightness;
        if (b <= 0) {
            return 0;
        }
        // For example, a level 44 above the default gives an offset of 22; a level below the
        // default gives a negative offset.
        return (b - jiTransformation.DEFAULT_TRANSFORMATION.brightness) / 2;
    }

    /** One colour channel after brightness, contrast and luminance. */
    private int adjustChannel(int v) {
        double d = v;
        // Contrast stretches around 128 first, so the brightness shift added after it is not
        // scaled by contrast; luminance then scales the shifted value.
        if (!context.isDefaultContrast()) {
            d = (d - 128) * context.contrastValue / jiTransformation.DEFAULT_TRANSFORMATION.contrast + 128;
        }
        d += brightnessOffset();
        if (!context.isDefaultLuminance()) {
            d = d * context.luminance / jiTransformation.DEFAULT_TRANSFORMATION.luminance;
        }
        int r = (int) Math.round(d);
        // Clamped so that extreme settings saturate instead of wrapping into other colours.
        return r < 0 ? 0 : (r > 255 ? 255 : r);
    }

    /** An RGB colour after the adjustments, grey and inversion; the alpha is kept. */
    private int adjust(int argb, boolean invert) {
        int a = argb & 0xff000000;
        int r = adjustChannel((argb >> 16) & 0xff);
        int g = adjustChannel((argb >> 8) & 0xff);
        int b = adjustChannel(argb & 0xff);
        if (settings.grayscale) {
            // Integer weights 30/59/11; for example, pure red (255, 0, 0) becomes grey level 76.
            int y = (r * 30 + g * 59 + b * 11) / 100;
            r = g = b = y;
        }
        // Inversion comes after grey, so an inverted grey stays grey.
        if (invert) {
            r = 255 - r;
            g = 255 - g;
            b = 255 - b;
        }
        return a | (r << 16) | (g << 8) | b;
    }

    /** The palette of an image of 8 bits or less; a two-colour image without one uses back and fore colours. */
    private int[] palette(int[] palette) {
        if (palette != null && palette.length > 0) {
            return palette;
        }
        if (context.pixelDepth <= 8) {
            Color back = settings.backColor != null ? settings.backColor : Color.white;
            Color fore = settings.foreColor != null ? settings.foreColor : Color.black;
            if (context.pixelDepth == 1) {
                return new int[] { back.getRGB(), fore.getRGB() };
            }
            // A depth of 4 gives 16 levels in steps of 17 (i * 255 / 15); any other depth up to 8
            // gives 256.
            int levels = context.pixelDepth == 4 ? 16 : 256;
            int[] grey = new int[levels];
            for (int i = 0; i < levels; i++) {
                int v = i * 255 / (levels - 1);
                grey[i] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
            return grey;
        }
        return null;
    }

    /**
     * The colour model of the rendered pixels: an index model over the adjusted palette for
     * images of 8 bits or less, RGB (with alpha when the settings want it) otherwise.
     */
    public ColorModel getColorModel(boolean invert, int[] palette) {
        boolean inv = inverted(invert);
        // The palette is compared by reference, so a palette changed in place keeps the old model
        // until useNewColorModel or a colour change.
        if (colorModel != null && colorModelPalette == palette && colorModelInvert == inv) {
            return colorModel;
        }
        int[] pal = palette(palette);
        ColorModel cm;
        if (pal != null && context.pixelDepth <= 8) {
            int n = Math.min(256, pal.length);
            byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
            boolean alpha = false;
            for (int i = 0; i < n; i++) {
                // Generated palettes are forced opaque; entries of a supplied palette keep their
                // own alpha.
                int c = adjust(pal[i] | (palette == null ? 0xff000000 : 0), inv);
                r[i] = (byte) (c >> 16);
                g[i] = (byte) (c >> 8);
                b[i] = (byte) c;
                a[i] = (byte) (c >>> 24);
                // A supplied alpha of 0 counts as unset, so a palette whose entries are all 0 or
                // 0xff gives an opaque model.
                alpha |= (c >>> 24) != 0xff && palette != null && (pal[i] >>> 24) != 0;
            }
            // At most 256 entries, since the indices are 8 bits.
            cm = alpha ? new IndexColorModel(8, n, r, g, b, a) : new IndexColorModel(8, n, r, g, b);
        } else {
            // The 24-bit model ignores the top byte of each pixel.
            cm = settings.useAlpha ? ColorModel.getRGBdefault() : new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
        }
        colorModel = cm;
        colorModelPalette = palette;
        colorModelInvert = inv;
        return cm;
    }

    // ---------------------------------------------------------------- rendering

    /** Renders the area as palette indices, one byte for each pixel, tile.width to a row. */
    public void renderImage(jiDIBRead dib, Rectangle tile, byte[] out, ColorInfo colorInfo) {
        render(dib, tile, out, null, colorInfo);
    }

    /** Renders the area as RGB values, tile.width to a row. */
    public void renderImage(jiDIBRead dib, Rectangle tile, int[] out, ColorInfo colorInfo) {
        render(dib, tile, null, out, colorInfo);
    }

    private void render(jiDIBRead dib, Rectangle tile, byte[] outBytes, int[] outInts, ColorInfo colorInfo) {
        working = true;
        try {
            int dibW = dib.getWidth();
            int dibH = dib.getHeight();
            // An empty image or area renders nothing and leaves the checksum as it was.
            if (dibW <= 0 || dibH <= 0 || tile.width <= 0 || tile.height <= 0) {
                return;
            }
            int sw = context.scaleWidth > 0 ? context.scaleWidth : dibW;
            int sh = context.scaleHeight > 0 ? context.scaleHeight : dibH;
            // Normalises negative and large angles; for example, -90 becomes 270.
            int rot = ((context.rotation % 360) + 360) % 360;
            boolean sideways = rot == 90 || rot == 270;
            int outW = sideways ? sh : sw;
            int outH = sideways ? sw : sh;
            boolean bytesIn = dib.getPixelDepth() <= 8;
            int[] pal = bytesIn ? palette(dib.getPalette()) : null;
            boolean inv = inverted(false);
            int[] lut = null;
            // Built once per area so that each pixel of index-to-RGB output costs one lookup.
            if (bytesIn && outInts != null && pal != null) {
                lut = new int[pal.length];
                for (int i = 0; i < pal.length; i++) {
                    lut[i] = adjust(pal[i] | 0xff000000, inv);
                }
            }
            if (rowBytes == null || rowBytes.length < dibW) rowBytes = new byte[dibW];
            if (rowInts == null || rowInts.length < dibW) rowInts = new int[dibW];
            int x0 = tile.x, y0 = tile.y;
            // The area is clipped to the output size, but rows are still tile.width apart in the
            // output array.
            int x1 = Math.min(tile.x + tile.width, outW);
            int y1 = Math.min(tile.y + tile.height, outH);
            // Every target row (or column, when turned) maps to one source row.
            int outer0 = sideways ? x0 : y0, outer1 = sideways ? x1 : y1;
            int inner0 = sideways ? y0 : x0, inner1 = sideways ? y1 : x1;
            // Once aborted, the buffer is left partly filled and finish is skipped, so the
            // checksum is not updated.
            for (int o = outer0; o < outer1 && !aborted; o++) {
                int uy = unrotatedY(o, rot, sw, sh);
                if ((context.flip & 2) != 0) uy = sh - 1 - uy;
                // Long arithmetic avoids overflow on large images; for example, uy 5 with dibH
                // 1000 and sh 500 gives sy 10.
                int sy = (int) ((long) uy * dibH / sh);
                if (sy < 0 || sy >= dibH) continue;
                if (bytesIn && dib.getPixelDepth() == 4 && dib.getByteImageData() != null) {
                    // packed nibbles, high one first, (width + 1) / 2 bytes to a row
                    byte[] packed = dib.getByteImageData();
                    // Rows are padded to whole bytes; for example, a width of 5 takes 3 bytes to a
                    // row.
                    int rowStart = sy * ((dibW + 1) / 2);
                    // Stops at the end of the data if the last row is short.
                    for (int x = 0; x < dibW && rowStart + x / 2 < packed.length; x++) {
                        int v = packed[rowStart + x / 2] & 0xff;
                        rowBytes[x] = (byte) ((x & 1) == 0 ? v >> 4 : v & 0x0f);
                    }
                } else if (bytesIn) {
                    dib.readbyteLine(sy, rowBytes);
                } else {
                    dib.blockSeekIntLine(sy);
                    dib.blockReadLine(rowInts, dibW);
                }
                for (int i = inner0; i < inner1; i++) {
                    int tx = sideways ? o : i;
                    int ty = sideways ? i : o;
                    int ux = unrotatedX(tx, ty, rot, sw, sh);
                    if ((context.flip & 1) != 0) ux = sw - 1 - ux;
                    int sx = (int) ((long) ux * dibW / sw);
                    // Clamped so that rounding at the edge never indexes outside the line.
                    if (sx < 0) sx = 0;
                    if (sx >= dibW) sx = dibW - 1;
                    int pos = (ty - y0) * tile.width + (tx - x0);
                    if (outBytes != null) {
                        // Deep images rendered to bytes are stored as their grey level.
                        outBytes[pos] = bytesIn ? rowBytes[sx] : (byte) grey(rowInts[sx]);
                    } else if (bytesIn) {
                        int idx = rowBytes[sx] & 0xff;
                        // An index past the end of the palette falls back to the grey of that
                        // index.
                        outInts[pos] = lut != null && idx < lut.length ? lut[idx] : adjust(0xff000000 | idx * 0x010101, inv);
                    } else {
                        int c = rowInts[sx];
                        // Without useAlpha the pixel is forced opaque.
                        outInts[pos] = adjust(settings.useAlpha ? c : (c | 0xff000000), inv);
                    }
                }
            }
            if (!aborted) {
                finish(tile, outBytes, outInts, pal, colorInfo);
            }
        } catch (Exception e) {
            // Setting aborted stops later renders as well, until clearAbort is called.
            aborted = true;
            jiLogManager.handleException(parentId, e);
        } finally {
            // Cleared on every exit, so that abort() reports false once the render has ended.
            working = false;
        }
    }

    /** The row of the unturned image that a target position (row, or column when turned) falls in. */
    private static int unrotatedY(int o, int rot, int sw, int sh) {
        switch (rot) {
        case 90: return sh - 1 - o;
        case 180: return sh - 1 - o;
        case 270: return o;
        default: return o;
        }
    }

    private static int unrotatedX(int tx, int ty, int rot, int sw, int sh) {
        switch (rot) {
        case 90: return ty;
        case 180: return sw - 1 - tx;
        case 270: return sw - 1 - ty;
        default: return tx;
        }
    }

    private static int grey(int rgb) {
        return (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
    }

    private void finish(Rectangle tile, byte[] outBytes, int[] outInts, int[] pal, ColorInfo colorInfo) {
        int n = tile.width * tile.height;
        Adler32 sum = new Adler32();
        if (outBytes != null) {
            int len = Math.min(n, outBytes.length);
            sum.update(outBytes, 0, len);
            if (colorInfo != null) colorInfo.addColors(outBytes, 0, len, pal);
        } else {
            int len = Math.min(n, outInts.length);
            for (int i = 0; i < len; i++) {
                int v = outInts[i];
                // update(int) takes only the low byte, so these four calls feed the pixel's bytes
                // from high to low.
                sum.update(v >>> 24);
                sum.update(v >>> 16);
                sum.update(v >>> 8);
                sum.update(v);
            }
            if (colorInfo != null) colorInfo.addColors(outInts, 0, len);
        }
        checksum = sum.getValue();
    }

    /** Drops the line buffers. */
    public void close() {
        rowBytes = null;
        rowInts = null;
        colorModel = null;
    }

    public String getParentId() {
        return parentId;
    }

    public jiDocumentConfig getConfig() {
        return config;
    }
}

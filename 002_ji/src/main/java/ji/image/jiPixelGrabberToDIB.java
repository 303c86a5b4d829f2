package ji.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import ji.util.jiGrabContext;
import valritor.logging.jiLogManager;

/**
 * Copies the pixels of an AWT image into a DIB line by line, or into a byte array with one byte
 * for each pixel (0 for white, 1 for ink). A filter that draws a page in bands grabs each band
 * and then moves the grabber down with translate, so the bands land one below the other.
 */
public class jiPixelGrabberToDIB {

    /** Writes 24-bit lines into a jiDIBWrite. */
    public static final int MODE_DIB = 1;
    /** Writes one byte per pixel into a byte array. */
    public static final int MODE_BYTES = 4;

    /**
     * Only the low 24 bits are compared with this, so alpha never decides whether a pixel counts
     * as white.
     */
    private static final int WHITE = 0xffffff;

    private final String parentId;
    private final jiImageHeader header;
    private final Image image;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int offset;
    private final Object target;
    private final int mode;
    /**
     * Offsets from translate add up over calls; resetGrabbing leaves them as they are.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * 0 until a grab has run, and again after resetGrabbing.
     */
    private int status = 0;
    /**
     * Once set it stays set for the life of the grabber, across grabs and resets.
     */
    private boolean colour = false;

    /**
     * @param parentId the viewer id
     * @param header the header of the page, or null
     * @param observer observer of the image, or null; the image is read whole, so it is not called
     * @param image the image to read
     * @param x left of the area to read
     * @param y top of the area to read
     * @param width width of the area
     * @param height height of the area
     * @param offset where the first byte goes in a byte array target
     * @param target a jiDIBWrite (mode 1) or a byte[] (mode 4)
     * @param mode MODE_DIB or MODE_BYTES
     */
    public jiPixelGrabberToDIB(String parentId, jiImageHeader header, Object observer, Image image, int x, int y,
            int width, int height, int offset, Object target, int mode) {
        this.parentId = parentId;
        this.header = header;
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.target = target;
        this.mode = mode;
    }

    /** As the full constructor, without observer. */
    public jiPixelGrabberToDIB(String parentId, jiImageHeader header, Image image, int x, int y, int width,
            int height, int offset, Object target, int mode) {
        this(parentId, header, null, image, x, y, width, height, offset, target, mode);
    }

    /** Moves where the next grab is written by the given number of columns and rows. */
    public void translate(int tx, int ty) {
        dx += tx;
        dy += ty;
    }

    /** Makes the grabber ready for another grab of the same image. */
    public void resetGrabbing() {
        status = 0;
    }

    /** The ImageObserver flags of the last grab: ALLBITS when it worked, ABORT or ERROR when not. */
    public int getStatus() {
        return status;
    }

    /** True when a grab met a pixel that is not grey, so the page needs 24 bits. */
    public boolean is24Bit() {
        return colour;
    }

    public boolean grabPixels() {
        // No time limit and no yielding.
        return grabPixels(0L, false);
    }

    public boolean grabPixels(int ms, boolean yield) {
        return grabPixels((long) ms, yield);
    }

    /**
     * Reads the area and writes it to the target. With yield the thread gives way after every
     * band of lines. The time limit applies to images that are not yet fully loaded; 0 waits.
     */
    public boolean grabPixels(long ms, boolean yield) {
        try {
            int[] line = new int[width];
            int[] all = null;
            // A BufferedImage is read one row at a time with getRGB. Any other image is grabbed
            // whole first, which needs width * height ints at once.
            if (!(image instanceof BufferedImage)) {
                all = new int[width * height];
                PixelGrabber pg = new PixelGrabber(image, x, y, width, height, all, 0, width);
                if (!pg.grabPixels(ms)) {
                    // ABORT is added so a failed or timed-out grab always reports it, whatever
                    // flags the PixelGrabber gave.
                    status = pg.getStatus() | ImageObserver.ABORT;
                    return false;
                }
            }
            for (int row = 0; row < height; row++) {
                if (all != null) {
                    System.arraycopy(all, row * width, line, 0, width);
                } else {
                    ((BufferedImage) image).getRGB(x, y + row, width, 1, line, 0, width);
                }
                writeLine(line, row);
                // Gives way after rows 63, 127, 191 and so on, once every 64 rows.
                if (yield && (row & 63) == 63) {
                    Thread.yield();
                }
            }
            status = ImageObserver.ALLBITS;
            return true;
        } catch (InterruptedException e) {
            status = ImageObserver.ABORT;
            // The interrupt flag is set again so callers further up still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            status = ImageObserver.ERROR;
            jiLogManager.handleException(parentId, e);
            return false;
        }
    }

    private void writeLine(int[] line, int row) throws Exception {
        // The test stops for good once a coloured pixel is seen, so only grey pages pay for it on
        // every row.
        if (!colour) {
            for (int p : line) {
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // A pixel is grey only when red, green and blue are equal.
                if (r != g || g != b) {
                    colour = true;
                    break;
                }
            }
        }
        int destRow = row + dy;
        if (mode == MODE_BYTES && target instanceof byte[]) {
            byte[] bytes = (byte[]) target;
            // Example: offset 0, width 100, dy 50, dx 3 and row 2 start at 0 + 52 * 100 + 3 =
            // 5203.
            int start = offset + destRow * width + dx;
            // Pixels that would fall past the end of the array are dropped.
            for (int i = 0; i < width && start + i < bytes.length; i++) {
                bytes[start + i] = (byte) ((line[i] & WHITE) == WHITE ? 0 : 1);
            }
        } else if (target instanceof jiDIBWrite) {
            jiDIBWrite dib = (jiDIBWrite) target;
            // Rows from the DIB's height on are dropped.
            if (destRow < dib.getHeight()) {
                int[] out = line;
                // The shift goes into a new array, because moving pixels inside line would
                // overwrite ones not yet moved. Example: dx 2 on a row of 5 puts line[0..2] at
                // out[2..4] and leaves out[0..1] at 0. Pixels pushed past either end are lost.
                if (dx != 0) {
                    out = new int[line.length];
                    for (int i = 0; i < line.length; i++) {
                        int to = i + dx;
                        if (to >= 0 && to < out.length) out[to] = line[i];
                    }
                }
                if (dib.getCompression() == Compression.C_MONO) {
                    // a 1 bit bitmap takes the row as runs of unset and set (not white) pixels
                    short[] runs = jiDIB.runsOf(out, out.length);
                    // Copied into ints because writeByteStreamLine takes an int array.
                    out = new int[runs.length];
                    for (int i = 0; i < runs.length; i++) out[i] = runs[i];
                }
                // The depth flag is false when there is no header.
                dib.writeByteStreamLine(out, out.length, destRow, header != null && header.pixelDepth > 8, true);
            }
        }
    }

    /** Starts grabbing from an image: works out its size and colour model. */
    public static jiGrabContext startGrab(Image image, String parentId, boolean forceRGB) {
        // For an image not yet loaded, AWT reports -1 for both sizes, and the context is made with
        // those.
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        jiGrabContext ctx = new jiGrabContext(w, h, parentId, null);
        if (image instanceof BufferedImage && !forceRGB) {
            ctx.colorModel = ((BufferedImage) image).getColorModel();
        } else {
            // The default ARGB model matches what getRGB and PixelGrabber deliver.
            ctx.colorModel = ColorModel.getRGBdefault();
        }
        return ctx;
    }

    /** Copies an area of the image into data as RGB values, scan values to a row. */
    public static void grabPixels(String parentId, Image image, jiGrabContext ctx, int x, int y, int w, int h,
            int scan, int[] data) throws InterruptedException {
        // data must hold at least (h - 1) * scan + w values, which is w * h when scan equals w.
        if (image instanceof BufferedImage) {
            ((BufferedImage) image).getRGB(x, y, w, h, data, 0, scan);
        } else {
            PixelGrabber pg = new PixelGrabber(image, x, y, w, h, data, 0, scan);
            // Waits without a time limit. An incomplete grab is only logged, so data may be partly
            // filled and no exception reaches the caller.
            if (!pg.grabPixels()) {
                jiLogManager.logText(parentId, "Pixel grab incomplete: " + ctx);
            }
        }
    }

    /** Ends grabbing from an image. */
    public static void endGrab(Image image, jiGrabContext ctx) {
        // A null context is accepted; only the colour model reference is dropped.
        if (ctx != null) {
            ctx.colorModel = null;
        }
    }
}

package ji.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImageOp;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.util.Map;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ji.graphic.jiGraphicTransparencyPattern;
import ji.image.jiDIBRead;
import ji.image.jiImageHandler;
import ji.image.jiRamLineBytes;
import ji.image.jiRamLineInts;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.util.HasResources;
import valritor.logging.jiLogManager;

/**
 * A Graphics2D that draws into the pixel lines of a rendered page area, so that annotations can be
 * burned into tiles, prints and copies. The pixels are held in one of three forms: an int band
 * (RGB, width to a row), int lines (jiRamLineInts, in memory or in a file) or byte lines
 * (jiRamLineBytes, palette indices over a colour model). Byte lines are turned into int lines
 * the first time something is drawn. Each drawing call is rasterised into a small ARGB buffer
 * over its clipped bounds, and the covered pixels are then combined with the lines: painted,
 * XORed, ANDed (merge), only over white (underlay), inverted (fade to black), blended through a
 * transparency pattern, or dithered to black and white for 1 bit printing. Copies made by create
 * share the pixels and keep their own colour, font, clip and origin.
 */
public class jiImage extends Graphics2D {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int[][] BAYER = { { 0, 8, 2, 10 }, { 12, 4, 14, 6 }, { 3, 11, 1, 9 }, { 15, 7, 13, 5 } };

	/** What a created image holds on to; released once the image has been drawn. */
	public static class Resources {
		private final String pluginName;
		private final List<HasResources> held = new ArrayList<HasResources>();

		public Resources(String pluginName) {
			this.pluginName = pluginName;
		}

		public String getPluginName() {
			return pluginName;
		}

		public void add(HasResources r) {
			if (r != null) {
				held.add(r);
			}
		}

		public void releaseResources() {
			for (HasResources r : held) {
				try {
					r.releaseResources();
				} catch (Exception e) {
					jiLogManager.handleException(pluginName, e);
				}
			}
			held.clear();
		}
	}

	/** The file that holds the pixels of a rendered image, and their depth. */
	public static class SaveData {
		public final String filename;
		public final int pixelDepth;

		public SaveData(String filename, int pixelDepth) {
			this.filename = filename;
			this.pixelDepth = pixelDepth;
		}
	}

	/** The pixels and drawing modes, shared by an image and the copies made by create. */
	private static final class Surface {
		ColorModel colorModel;
		boolean invert;
		int[] ints;
		byte[] byteBand;
		jiRamLineInts intLines;
		/** Int lines made here from byte lines; released with the pixels. */
		jiRamLineInts ownLines;
		/** The file buffers that images made by createImage read from; released with the pixels. */
		Resources created;
		jiRamLineBytes byteLines;
		int x;
		int y;
		int width;
		int height;
		jiImageHandler handler;
		boolean printing;
		boolean clipCopy;
		boolean tempWorker;
		boolean dithered;
		int printBitLevel = 24;
		int pixelDepth = 24;
		boolean merge;
		boolean underlay;
		boolean fadeToBlack;
		jiGraphicTransparencyPattern transparency;
		boolean forceFileCaching;
		boolean allowConvertToColor = true;
		boolean drawDone;
		boolean testMode;
		boolean overlayAnnotsOnly;
		boolean contains24Bit;
		SaveData saveData;
		String renderFile;
	}

	private final String parentId;
	private final boolean embeddedImageDoc;
	private Surface s;
	private Color color = Color.black;
	private Paint paint = Color.black;
	private Color xorColor;
	private Color background = Color.white;
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private Stroke stroke = new BasicStroke(1f);
	private Composite composite = AlphaComposite.SrcOver;
	private final RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	/** The user to device transform. */
	private AffineTransform tx = new AffineTransform();
	/** The clip in device space, or null for none. */
	private Shape clip;

	public jiImage(String parentId, boolean embeddedImageDoc) {
		this.parentId = parentId;
		this.embeddedImageDoc = embeddedImageDoc;
		this.s = new Surface();
		this.s.created = new Resources(parentId);
	}

	private jiImage(jiImage from) {
		this.parentId = from.parentId;
		this.embeddedImageDoc = from.embeddedImageDoc;
		this.s = from.s;
		this.color = from.color;
		this.paint = from.paint;
		this.xorColor = from.xorColor;
		this.background = from.background;
		this.font = from.font;
		this.stroke = from.stroke;
		this.composite = from.composite;
		this.hints.putAll(from.hints);
		this.tx = new AffineTransform(from.tx);
		this.clip = from.clip;
	}

	// ------------------------------------------------------------------ parameters

	/** Sets the pixels to int lines covering width x height, placed at x, y. */
	public void setParameters(ColorModel cm, boolean invert, jiRamLineInts lines, int x, int y, int width, int height,
			jiImageHandler handler, boolean printing, boolean clipCopy, boolean tempWorker, boolean dithered,
			int printBitLevel, int pixelDepth) {
		reset();
		s.intLines = lines;
		s.contains24Bit = pixelDepth > 8;
		common(cm, invert, x, y, width, height, handler, dithered, printBitLevel, pixelDepth);
		s.printing = printing;
		s.clipCopy = clipCopy;
		s.tempWorker = tempWorker;
	}

	/** Sets the pixels to byte lines (indices over cm) covering width x height, placed at x, y. */
	public void setParameters(ColorModel cm, boolean invert, jiRamLineBytes lines, int x, int y, int width, int height,
			jiImageHandler handler, boolean printing, boolean clipCopy, boolean tempWorker, boolean dithered,
			int printBitLevel, int pixelDepth) {
		reset();
		s.byteLines = lines;
		s.contains24Bit = false;
		common(cm, invert, x, y, width, height, handler, dithered, printBitLevel, pixelDepth);
		s.printing = printing;
		s.clipCopy = clipCopy;
		s.tempWorker = tempWorker;
	}

	/**
	 * Sets the pixels to a byte band of width x height palette indices over cm, placed at x, y;
	 * convertTo24bit turns it into an int band before drawing.
	 */
	public void setParameters(ColorModel cm, boolean invert, byte[] pixels, int x, int y, int width, int height,
			jiImageHandler handler, boolean dithered, int printBitLevel, int pixelDepth) {
		reset();
		s.byteBand = pixels;
		s.contains24Bit = false;
		common(cm, invert, x, y, width, height, handler, dithered, printBitLevel, pixelDepth);
	}

	/** Sets the pixels to an int band of width x height RGB values, placed at x, y. */
	public void setParameters(ColorModel cm, boolean invert, int[] pixels, int x, int y, int width, int height,
			jiImageHandler handler, boolean dithered, int printBitLevel, int pixelDepth) {
		reset();
		s.ints = pixels;
		s.contains24Bit = pixelDepth > 8;
		common(cm, invert, x, y, width, height, handler, dithered, printBitLevel, pixelDepth);
	}

	private void common(ColorModel cm, boolean invert, int x, int y, int width, int height, jiImageHandler handler,
			boolean dithered, int printBitLevel, int pixelDepth) {
		s.colorModel = cm;
		s.invert = invert;
		s.x = x;
		s.y = y;
		s.width = Math.max(width, 0);
		s.height = Math.max(height, 0);
		s.handler = handler;
		s.dithered = dithered;
		s.printBitLevel = printBitLevel;
		s.pixelDepth = pixelDepth;
		s.drawDone = false;
		clip = null;
		tx = new AffineTransform();
	}

	private void reset() {
		if (s.ownLines != null) {
			s.ownLines.releaseResources();
			s.ownLines = null;
		}
		s.created.releaseResources();
		s.ints = null;
		s.byteBand = null;
		s.intLines = null;
		s.byteLines = null;
		s.saveData = null;
	}

	/** Forgets the pixels but keeps the image for reuse. */
	public void clearParameters() {
		reset();
		s.colorModel = null;
		s.handler = null;
		s.width = 0;
		s.height = 0;
		s.transparency = null;
		s.renderFile = null;
		clip = null;
	}

	public void releaseResources() {
		clearParameters();
	}

	// ------------------------------------------------------------------ state

	public int[] getInts() {
		return s.ints;
	}

	public jiRamLineInts getIntLines() {
		return s.intLines;
	}

	public jiRamLineBytes getByteLines() {
		return s.byteLines;
	}

	/** The int band that is drawn into, after convertTo24bit for a byte band. */
	public int[] getIntData() {
		return s.ints;
	}

	/** The palette indices of a byte band or of byte lines. */
	public byte[] getBytes() {
		if (s.byteBand != null) {
			return s.byteBand;
		}
		return s.byteLines != null ? s.byteLines.getBytes() : null;
	}

	/** Where the pixels are placed and their size. */
	public Rectangle getRect() {
		return new Rectangle(s.x, s.y, s.width, s.height);
	}

	/** The depth of the image createImage makes: 8 for indices, 24 for RGB. */
	public int createdImagePixelDepth() {
		return s.ints != null || s.intLines != null ? 24 : 8;
	}

	/**
	 * In test mode nothing is drawn: drawing calls only record, for isDrawDone, whether they
	 * would have changed any pixel.
	 */
	public void setTestMode(boolean test) {
		s.testMode = test;
	}

	public boolean isTestMode() {
		return s.testMode;
	}

	/**
	 * With only the annotations wanted, the page pixels are not meaningful: createImage then
	 * leaves every white pixel transparent, so only what was drawn shows.
	 */
	public void setOverlayAnnotsOnly(boolean overlayOnly) {
		s.overlayAnnotsOnly = overlayOnly;
	}

	public boolean isOverlayAnnotsOnly() {
		return s.overlayAnnotsOnly;
	}

	public int getX() {
		return s.x;
	}

	public int getY() {
		return s.y;
	}

	public int getWidth() {
		return s.width;
	}

	public int getHeight() {
		return s.height;
	}

	public ColorModel getColorModel() {
		return s.colorModel;
	}

	public boolean isInvert() {
		return s.invert;
	}

	public int getPixelDepth() {
		return s.pixelDepth;
	}

	public void setMerge(boolean merge) {
		s.merge = merge;
	}

	public boolean isMerge() {
		return s.merge;
	}

	public void setUnderlay(boolean underlay) {
		s.underlay = underlay;
	}

	public boolean isUnderlay() {
		return s.underlay;
	}

	public void setDithered(boolean dithered) {
		s.dithered = dithered;
	}

	public boolean isDithered() {
		return s.dithered;
	}

	public void setFadeToBlack(boolean fade) {
		s.fadeToBlack = fade;
	}

	public boolean isFadeToBlack() {
		return s.fadeToBlack;
	}

	/** The pattern that sets the opacity of each pixel drawn, or null for solid drawing. */
	public void setTransparency(jiGraphicTransparencyPattern pattern) {
		s.transparency = pattern;
	}

	public int getPrintingBitLevel() {
		return s.printBitLevel;
	}

	public void setForceFileCaching(boolean force) {
		s.forceFileCaching = force;
	}

	public boolean isForceFileCaching() {
		return s.forceFileCaching;
	}

	public boolean isAllowConvertToColor() {
		return s.allowConvertToColor;
	}

	public void setAllowConvertToColor(boolean allow) {
		s.allowConvertToColor = allow;
	}

	/** True when the pixels hold colour (more than 8 bits) or colour has been drawn into them. */
	public boolean contains24BitImage() {
		return s.contains24Bit;
	}

	/** True once something has been drawn (or, in test mode, would have been) since the pixels were set. */
	public boolean isDrawDone() {
		return s.drawDone;
	}

	/** The file that holds the pixels, with their depth, once an image has been created from file lines. */
	public SaveData getFilename() {
		return s.saveData;
	}

	/** The render file is left to the cache that took it; this image no longer deletes it. */
	public void detachRenderFile() {
		s.renderFile = null;
	}

	/**
	 * Turns byte lines into int lines of RGB values through the colour model, so that colour can
	 * be drawn. Int pixels are left as they are.
	 */
	public void convertTo24bit() {
		if (s.byteBand != null && s.ints == null) {
			convertTo24bit(new int[s.width * s.height]);
			return;
		}
		if (s.byteLines == null || s.intLines != null) {
			return;
		}
		try {
			jiRamLineBytes b = s.byteLines;
			int w = b.getLineWidth();
			int h = b.getNumLines();
			ColorModel cm = s.colorModel != null ? s.colorModel : b.getColorModel();
			jiRamLineInts lines = new jiRamLineInts(h, w, b.getActualTrigger(), parentId, s.printing, 24,
					s.forceFileCaching);
			int[] row = new int[w];
			for (int yy = 0; yy < h; yy++) {
				byte[] src = b.getLineBytes(yy);
				for (int xx = 0; xx < w; xx++) {
					int v = src != null && xx < src.length ? src[xx] & 0xFF : 0;
					row[xx] = cm != null ? cm.getRGB(v) : (v != 0 ? 0xFF000000 : WHITE);
				}
				lines.setLineInts(yy, row);
			}
			s.intLines = lines;
			s.ownLines = lines;
			s.pixelDepth = 24;
			s.colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Turns a byte band into RGB values in buffer (at least width x height long), which then
	 * becomes the int band drawn into.
	 */
	public void convertTo24bit(int[] buffer) {
		if (s.byteBand == null) {
			convertTo24bit();
			return;
		}
		ColorModel cm = s.colorModel;
		int n = Math.min(s.width * s.height, Math.min(buffer.length, s.byteBand.length));
		for (int i = 0; i < n; i++) {
			int v = s.byteBand[i] & 0xFF;
			buffer[i] = cm != null ? cm.getRGB(v) : (v != 0 ? 0xFF000000 : WHITE);
		}
		s.ints = buffer;
		s.pixelDepth = 24;
	}

	// ------------------------------------------------------------------ pixel rows

	private int canvasWidth() {
		if (s.ints != null) {
			return s.width;
		}
		if (s.intLines != null) {
			return Math.min(s.width > 0 ? s.width : s.intLines.getLineWidth(), s.intLines.getLineWidth());
		}
		return s.width;
	}

	private int canvasHeight() {
		if (s.ints != null) {
			return Math.min(s.height, s.width > 0 ? s.ints.length / s.width : 0);
		}
		if (s.intLines != null) {
			return Math.min(s.height > 0 ? s.height : s.intLines.getNumLines(), s.intLines.getNumLines());
		}
		return s.height;
	}

	private boolean ensureIntCanvas() {
		if (s.ints == null && s.byteBand != null) {
			convertTo24bit();
		}
		if (s.ints == null && s.intLines == null && s.byteLines != null) {
			convertTo24bit();
		}
		return s.ints != null || s.intLines != null;
	}

	/** The int array behind in-memory int lines, or null when they are held in a file. */
	private int[] lineArray() {
		return s.intLines != null && !s.intLines.isUsingFile() ? s.intLines.getInts() : null;
	}

	private int[] readRow(int yy, int x0, int n) throws Exception {
		int[] row = new int[n];
		int[] all = lineArray();
		if (s.ints != null) {
			System.arraycopy(s.ints, yy * s.width + x0, row, 0, n);
		} else if (all != null) {
			System.arraycopy(all, yy * s.intLines.getLineWidth() + x0, row, 0, n);
		} else {
			int[] src = s.intLines.getLineInts(yy, x0, x0 + n - 1);
			System.arraycopy(src, 0, row, 0, Math.min(n, src.length));
		}
		return row;
	}

	private void writeRow(int yy, int x0, int[] row, int n) throws Exception {
		int[] all = lineArray();
		if (s.ints != null) {
			System.arraycopy(row, 0, s.ints, yy * s.width + x0, n);
		} else if (all != null) {
			System.arraycopy(row, 0, all, yy * s.intLines.getLineWidth() + x0, n);
		} else {
			s.intLines.setLineInts(yy, row, x0, n);
		}
	}

	// ------------------------------------------------------------------ compositing

	/**
	 * Rasterises one drawing call over its device bounds and combines the covered pixels with the
	 * lines, following the drawing modes.
	 */
	private void paint(Rectangle2D userBounds, Consumer<Graphics2D> op) {
		paint(userBounds, true, op);
	}

	/**
	 * userBounds is in user space; with stroked set it is widened by the stroke, which a filled
	 * shape does not need.
	 */
	private void paint(Rectangle2D userBounds, boolean stroked, Consumer<Graphics2D> op) {
		if (userBounds == null) {
			return;
		}
		boolean hasPixels = s.ints != null || s.intLines != null || s.byteLines != null || s.byteBand != null;
		if (!hasPixels || !s.testMode && !ensureIntCanvas()) {
			return;
		}
		Rectangle r = tx.createTransformedShape(userBounds).getBounds();
		int grow = 1;
		if (stroked && stroke instanceof BasicStroke) {
			double scale = Math.max(Math.abs(tx.getScaleX()) + Math.abs(tx.getShearX()), Math.abs(tx.getScaleY()) + Math.abs(tx.getShearY()));
			grow += (int) Math.ceil(((BasicStroke) stroke).getLineWidth() * Math.max(scale, 1.0) * ((BasicStroke) stroke).getMiterLimit());
		}
		r.grow(grow, grow);
		if (clip != null) {
			r = r.intersection(clip.getBounds());
		}
		r = r.intersection(new Rectangle(0, 0, canvasWidth(), canvasHeight()));
		if (r.isEmpty()) {
			return;
		}
		BufferedImage tmp = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tmp.createGraphics();
		try {
			g.setRenderingHints(hints);
			g.translate(-r.x, -r.y);
			if (clip != null) {
				g.clip(clip);
			}
			g.transform(tx);
			g.setColor(color);
			g.setPaint(paint);
			g.setFont(font);
			g.setStroke(stroke);
			g.setComposite(composite);
			op.accept(g);
		} finally {
			g.dispose();
		}
		int[] src = tmp.getRGB(0, 0, r.width, r.height, null, 0, r.width);
		boolean any = false;
		for (int i = 0; i < src.length && !any; i++) {
			any = (src[i] >>> 24) != 0;
		}
		if (!any) {
			return;
		}
		s.drawDone = true;
		if (s.testMode) {
			return;
		}
		try {
			boolean colour = false;
			for (int row = 0; row < r.height; row++) {
				int yy = r.y + row;
				int[] dst = readRow(yy, r.x, r.width);
				if (s.transparency != null) {
					s.transparency.setTransparencyLinePattern(yy);
				}
				boolean changed = false;
				for (int col = 0; col < r.width; col++) {
					int a = src[row * r.width + col];
					if ((a >>> 24) == 0) {
						continue;
					}
					int v = combine(dst[col], a, r.x + col, yy);
					if (v != dst[col]) {
						dst[col] = v;
						changed = true;
						colour |= ((v >> 16) & 0xFF) != ((v >> 8) & 0xFF) || ((v >> 8) & 0xFF) != (v & 0xFF);
					}
				}
				if (changed) {
					writeRow(yy, r.x, dst, r.width);
				}
			}
			if (colour && !s.dithered) {
				s.contains24Bit = true;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/** One drawn pixel (ARGB) over one line pixel. */
	private int combine(int dst, int src, int px, int py) {
		double alpha = (src >>> 24) / 255.0;
		if (s.underlay && (dst & 0xFFFFFF) != 0xFFFFFF) {
			return dst;
		}
		int v;
		if (s.fadeToBlack) {
			v = dst ^ 0xFFFFFF;
		} else if (xorColor != null) {
			v = dst ^ ((src ^ xorColor.getRGB()) & 0xFFFFFF);
		} else if (s.merge) {
			v = dst & (src | 0xFF000000);
		} else {
			v = src;
		}
		if (s.transparency != null) {
			alpha *= s.transparency.getOpacity(px);
		}
		if (alpha < 1.0) {
			v = blend(dst, v, alpha);
		}
		if (s.dithered || s.printBitLevel == 1) {
			int grey = (((v >> 16) & 0xFF) * 30 + ((v >> 8) & 0xFF) * 59 + (v & 0xFF) * 11) / 100;
			int threshold = (BAYER[py & 3][px & 3] * 255 + 128) / 16;
			v = grey > threshold ? WHITE : 0xFF000000;
		}
		return 0xFF000000 | (v & 0xFFFFFF);
	}

	private static int blend(int dst, int src, double a) {
		int r = (int) Math.round(((src >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * (1 - a));
		int g = (int) Math.round(((src >> 8) & 0xFF) * a + ((dst >> 8) & 0xFF) * (1 - a));
		int b = (int) Math.round((src & 0xFF) * a + (dst & 0xFF) * (1 - a));
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static Rectangle box(int x, int y, int w, int h, int pad) {
		if (w < 0) {
			x += w;
			w = -w;
		}
		if (h < 0) {
			y += h;
			h = -h;
		}
		return new Rectangle(x - pad, y - pad, w + 2 * pad + 1, h + 2 * pad + 1);
	}

	// ------------------------------------------------------------------ drawing of lines

	/** Draws int lines at x, y, at their scaled size. */
	public void drawImage(jiRamLineInts lines, int x, int y) {
		if (lines == null) {
			return;
		}
		final int w = lines.getScaledLineWidth();
		final int h = lines.getScaledNumLines();
		try {
			BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
			for (int yy = 0; yy < h; yy++) {
				int[] row = lines.getLineInts(yy, 0, w - 1);
				img.setRGB(0, yy, w, 1, row, 0, w);
			}
			drawImage(img, x, y, null);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Draws width x height of int lines at x, y, with the merge, underlay and fade to black modes
	 * given for this call only.
	 */
	public void drawImage(jiRamLineInts lines, int x, int y, int width, int height, boolean merge, boolean underlay,
			boolean fadeToBlack) {
		if (lines == null || width <= 0 || height <= 0) {
			return;
		}
		boolean m = s.merge, u = s.underlay, f = s.fadeToBlack;
		try {
			s.merge = merge;
			s.underlay = underlay;
			s.fadeToBlack = fadeToBlack;
			int w = Math.min(width, lines.getScaledLineWidth());
			int h = Math.min(height, lines.getScaledNumLines());
			BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
			for (int yy = 0; yy < h; yy++) {
				int[] row = lines.getLineInts(yy, 0, w - 1);
				img.setRGB(0, yy, Math.min(w, row.length), 1, row, 0, w);
			}
			drawImage(img, x, y, null);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		} finally {
			s.merge = m;
			s.underlay = u;
			s.fadeToBlack = f;
		}
	}

	/** Draws byte lines at x, y, at their scaled size, through their colour model. */
	public void drawImage(jiRamLineBytes lines, int x, int y) {
		if (lines == null) {
			return;
		}
		final int w = lines.getScaledLineWidth();
		final int h = lines.getScaledNumLines();
		try {
			BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
			ColorModel cm = lines.getColorModel();
			int[] row = new int[w];
			for (int yy = 0; yy < h; yy++) {
				byte[] b = lines.getScaledLineBytes(yy, 0, w, false);
				for (int xx = 0; xx < w; xx++) {
					int v = b != null && xx < b.length ? b[xx] & 0xFF : 0;
					row[xx] = cm != null ? cm.getRGB(v) : (v != 0 ? 0xFF000000 : WHITE);
				}
				img.setRGB(0, yy, w, 1, row, 0, w);
			}
			drawImage(img, x, y, null);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	// ------------------------------------------------------------------ images

	/**
	 * Makes an AWT image of the pixels. Byte lines keep their colour model; int pixels are RGB.
	 * With forceFile, pixels held in a file are read from there rather than copied into memory.
	 */
	public Image createImage(boolean forceFile) {
		try {
			Image img = null;
			if (s.ints != null) {
				img = intImage(s.ints, s.width, canvasHeight());
			} else if (s.byteBand != null) {
				img = createImage(parentId, s.colorModel, null, null, null, s.width, s.height, null, true, null, s.byteBand);
			} else if (s.intLines != null) {
				jiRamLineInts l = s.intLines;
				if (l.isUsingFile()) {
					s.saveData = new SaveData(l.getFilename(false), 24);
				}
				img = createImage(parentId, null, l, null, null, l.getLineWidth(), l.getNumLines(), null,
						!forceFile || !l.isUsingFile(), s.created, null);
			} else if (s.byteLines != null) {
				jiRamLineBytes b = s.byteLines;
				if (b.isUsingFile()) {
					s.saveData = new SaveData(b.getFilename(false), 8);
				}
				img = createImage(parentId, s.colorModel, null, b, null, b.getLineWidth(), b.getNumLines(), null,
						!forceFile || !b.isUsingFile(), s.created, null);
			}
			if (img != null && s.overlayAnnotsOnly) {
				img = overlay(img);
			}
			return img;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return null;
		}
	}

	/** A copy of the image in which every white pixel is transparent. */
	private static BufferedImage overlay(Image img) {
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		BufferedImage out = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		try {
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}
		int[] row = new int[w];
		for (int yy = 0; yy < h; yy++) {
			out.getRGB(0, yy, w, 1, row, 0, w);
			for (int xx = 0; xx < w; xx++) {
				if ((row[xx] & 0xFFFFFF) == 0xFFFFFF) {
					row[xx] = 0;
				}
			}
			out.setRGB(0, yy, w, 1, row, 0, w);
		}
		return out;
	}

	private static BufferedImage intImage(int[] data, int w, int h) {
		DirectColorModel cm = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
		SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, cm.getMasks());
		WritableRaster raster = java.awt.image.Raster.createWritableRaster(sm, new DataBufferInt(data, w * h), new Point(0, 0));
		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Makes an image from int lines (RGB) or byte lines (indices over cm, or the lines' own
	 * colour model), unscaled, width x height. In memory the pixels are copied; otherwise the
	 * image reads them from the lines' file, and the file buffer is added to resources for
	 * release.
	 */
	public static Image createImage(String parentId, ColorModel cm, jiRamLineInts ints, jiRamLineBytes bytes,
			String pluginName, int width, int height, int[] intData, boolean inMemory, Resources resources,
			byte[] byteData) {
		if (parentId == null) {
			parentId = pluginName;
		}
		try {
			if (intData != null) {
				return intImage(intData, width, height);
			}
			if (ints != null) {
				int w = Math.min(width, ints.getLineWidth());
				int h = Math.min(height, ints.getNumLines());
				if (w <= 0 || h <= 0) {
					return null;
				}
				if (!inMemory && ints.isUsingFile()) {
					jiFile f = jiFileFactory.get().createInstance(ints.getFilename(), false, false, 0, false, parentId);
					DataBufferIntFile buf = new DataBufferIntFile(f, w, h, 4, false, parentId);
					if (resources != null) {
						resources.add(buf);
					}
					DirectColorModel dcm = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
					SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, dcm.getMasks());
					return new BufferedImage(dcm, new CustomRaster(sm, buf, new Point(0, 0)), false, null);
				}
				int[] all = ints.getInts();
				if (all != null && w == ints.getLineWidth() && all.length >= w * h) {
					return intImage(all, w, h);
				}
				int[] data = new int[w * h];
				for (int yy = 0; yy < h; yy++) {
					int[] row = ints.getLineInts(yy, 0, w - 1);
					System.arraycopy(row, 0, data, yy * w, Math.min(w, row.length));
				}
				return intImage(data, w, h);
			}
			if (bytes != null || byteData != null) {
				ColorModel model = cm != null ? cm : (bytes != null ? bytes.getColorModel() : null);
				if (!(model instanceof IndexColorModel)) {
					model = new IndexColorModel(1, 2, new byte[] { -1, 0 }, new byte[] { -1, 0 }, new byte[] { -1, 0 });
				}
				int w = bytes != null ? Math.min(width, bytes.getLineWidth()) : width;
				int h = bytes != null ? Math.min(height, bytes.getNumLines()) : height;
				if (w <= 0 || h <= 0) {
					return null;
				}
				SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, w, new int[] { 0 });
				DataBuffer buf;
				if (byteData != null) {
					buf = new DataBufferByte(byteData, w * h);
				} else if (!inMemory && bytes.isUsingFile()) {
					jiFile f = jiFileFactory.get().createInstance(bytes.getFilename(), false, false, 0, false, parentId);
					DataBufferByteFile fb = new DataBufferByteFile(f, w, h, false, parentId);
					if (resources != null) {
						resources.add(fb);
					}
					buf = fb;
				} else {
					byte[] data = new byte[w * h];
					for (int yy = 0; yy < h; yy++) {
						byte[] row = bytes.getLineBytes(yy);
						if (row != null) {
							System.arraycopy(row, 0, data, yy * w, Math.min(w, row.length));
						}
					}
					buf = new DataBufferByte(data, w * h);
				}
				WritableRaster raster = buf instanceof DataBufferByteFile ? new CustomRaster(sm, buf, new Point(0, 0))
						: java.awt.image.Raster.createWritableRaster(sm, buf, new Point(0, 0));
				return new BufferedImage(model, raster, false, null);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return null;
	}

	/**
	 * An image that reads its pixels straight from a DIB: RGB ints for deep images, one byte per
	 * pixel over the colour model for images of 8 bits or less (but not 4).
	 */
	public static BufferedImage createImage(String parentId, jiDIBRead dib, ColorModel model) {
		int w = dib.getWidth();
		int h = dib.getHeight();
		if (dib.getPixelDepth() <= 8 && model instanceof IndexColorModel) {
			SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, w, new int[] { 0 });
			return new BufferedImage(model, new CustomRaster(sm, new DataBufferByteDIB(dib, parentId), new Point(0, 0)), false, null);
		}
		DirectColorModel dcm = model instanceof DirectColorModel && model.getPixelSize() <= 32 ? (DirectColorModel) model
				: new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
		SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, w, h, dcm.getMasks());
		return new BufferedImage(dcm, new CustomRaster(sm, new DataBufferIntDIB(dib, parentId), new Point(0, 0)), false, null);
	}

	// ------------------------------------------------------------------ Graphics2D state

	@Override
	public Graphics create() {
		return new jiImage(this);
	}

	@Override
	public void translate(int x, int y) {
		tx.translate(x, y);
	}

	@Override
	public void translate(double x, double y) {
		tx.translate(x, y);
	}

	@Override
	public void rotate(double theta) {
		tx.rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		tx.rotate(theta, x, y);
	}

	@Override
	public void scale(double sx, double sy) {
		tx.scale(sx, sy);
	}

	@Override
	public void shear(double shx, double shy) {
		tx.shear(shx, shy);
	}

	@Override
	public void transform(AffineTransform t) {
		tx.concatenate(t);
	}

	@Override
	public void setTransform(AffineTransform t) {
		tx = new AffineTransform(t);
	}

	@Override
	public AffineTransform getTransform() {
		return new AffineTransform(tx);
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		if (c != null) {
			color = c;
			paint = c;
		}
	}

	@Override
	public Paint getPaint() {
		return paint;
	}

	@Override
	public void setPaint(Paint p) {
		if (p instanceof Color) {
			setColor((Color) p);
		} else if (p != null) {
			paint = p;
		}
	}

	@Override
	public void setPaintMode() {
		xorColor = null;
	}

	@Override
	public void setXORMode(Color c1) {
		xorColor = c1;
	}

	@Override
	public Composite getComposite() {
		return composite;
	}

	@Override
	public void setComposite(Composite comp) {
		if (comp != null) {
			composite = comp;
		}
	}

	@Override
	public Stroke getStroke() {
		return stroke;
	}

	@Override
	public void setStroke(Stroke s) {
		if (s != null) {
			stroke = s;
		}
	}

	@Override
	public void setBackground(Color color) {
		if (color != null) {
			background = color;
		}
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	@Override
	public void setRenderingHints(Map<?, ?> h) {
		hints.clear();
		hints.putAll(h);
	}

	@Override
	public void addRenderingHints(Map<?, ?> h) {
		hints.putAll(h);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	@Override
	public Font getFont() {
		return font;
	}

	@Override
	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
		}
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		return new FontRenderContext(new AffineTransform(tx),
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
				RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
	}

	@Override
	public FontMetrics getFontMetrics(Font f) {
		BufferedImage one = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = one.createGraphics();
		try {
			g.setRenderingHints(hints);
			return g.getFontMetrics(f);
		} finally {
			g.dispose();
		}
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		BufferedImage one = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = one.createGraphics();
		try {
			return g.getDeviceConfiguration();
		} finally {
			g.dispose();
		}
	}

	// ------------------------------------------------------------------ clip

	/** A device shape in user space. */
	private Shape toUser(Shape device) {
		try {
			return tx.createInverse().createTransformedShape(device);
		} catch (NoninvertibleTransformException e) {
			return device;
		}
	}

	@Override
	public Rectangle getClipBounds() {
		Shape c = clip != null ? clip : new Rectangle(0, 0, s.width, s.height);
		return toUser(c).getBounds();
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	@Override
	public void clip(Shape sh) {
		if (sh == null) {
			return;
		}
		Shape dev = tx.createTransformedShape(sh);
		if (clip == null) {
			clip = dev;
		} else {
			Area a = new Area(clip);
			a.intersect(new Area(dev));
			clip = a.isRectangular() ? a.getBounds() : a;
		}
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	@Override
	public Shape getClip() {
		return clip != null ? toUser(clip) : null;
	}

	@Override
	public void setClip(Shape sh) {
		clip = sh != null ? tx.createTransformedShape(sh) : null;
	}

	// ------------------------------------------------------------------ drawing

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		if (width <= 0 || height <= 0 || !ensureIntCanvas()) {
			return;
		}
		try {
			// device area, for a transform that only translates
			int ox = x + (int) tx.getTranslateX();
			int oy = y + (int) tx.getTranslateY();
			BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			int cw = canvasWidth();
			int ch = canvasHeight();
			for (int row = 0; row < height; row++) {
				int yy = oy + row;
				if (yy < 0 || yy >= ch) {
					continue;
				}
				int x0 = Math.max(0, ox);
				int x1 = Math.min(cw, ox + width);
				if (x1 > x0) {
					copy.setRGB(x0 - ox, row, x1 - x0, 1, readRow(yy, x0, x1 - x0), 0, x1 - x0);
				}
			}
			Color keepXor = xorColor;
			xorColor = null;
			try {
				paint(new Rectangle(x + dx, y + dy, width, height), false, g -> g.drawImage(copy, x + dx, y + dy, null));
			} finally {
				xorColor = keepXor;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	@Override
	public void draw(Shape sh) {
		if (sh != null) {
			paint(sh.getBounds2D(), g -> g.draw(sh));
		}
	}

	@Override
	public void fill(Shape sh) {
		if (sh != null) {
			paint(sh.getBounds2D(), false, g -> g.fill(sh));
		}
	}

	@Override
	public boolean hit(Rectangle rect, Shape sh, boolean onStroke) {
		Shape shape = onStroke ? stroke.createStrokedShape(sh) : sh;
		return tx.createTransformedShape(shape).intersects(rect);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		paint(new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1),
				g -> g.drawLine(x1, y1, x2, y2));
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		paint(new Rectangle(x, y, width, height), false, g -> g.fillRect(x, y, width, height));
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		if (width < 0 || height < 0) {
			return;
		}
		paint(new Rectangle(x, y, width + 1, height + 1), g -> g.drawRect(x, y, width, height));
	}

	/** Fills with the background colour (white unless set), whatever the drawing modes. */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		Color keep = color;
		Paint keepPaint = paint;
		Color keepXor = xorColor;
		Composite keepComposite = composite;
		boolean m = s.merge, u = s.underlay, f = s.fadeToBlack;
		jiGraphicTransparencyPattern t = s.transparency;
		try {
			setColor(background);
			xorColor = null;
			composite = AlphaComposite.Src;
			s.merge = s.underlay = s.fadeToBlack = false;
			s.transparency = null;
			fillRect(x, y, width, height);
		} finally {
			color = keep;
			paint = keepPaint;
			xorColor = keepXor;
			composite = keepComposite;
			s.merge = m;
			s.underlay = u;
			s.fadeToBlack = f;
			s.transparency = t;
		}
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		paint(new Rectangle(x, y, width + 1, height + 1), g -> g.drawRoundRect(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		paint(new Rectangle(x, y, width, height), false, g -> g.fillRoundRect(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		paint(new Rectangle(x, y, width + 1, height + 1), g -> g.drawOval(x, y, width, height));
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		paint(new Rectangle(x, y, width, height), false, g -> g.fillOval(x, y, width, height));
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		paint(new Rectangle(x, y, width + 1, height + 1), g -> g.drawArc(x, y, width, height, startAngle, arcAngle));
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		paint(new Rectangle(x, y, width, height), false, g -> g.fillArc(x, y, width, height, startAngle, arcAngle));
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		if (nPoints <= 0) {
			return;
		}
		paint(polyBounds(xPoints, yPoints, nPoints), g -> g.drawPolyline(xPoints, yPoints, nPoints));
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		if (nPoints <= 0) {
			return;
		}
		paint(polyBounds(xPoints, yPoints, nPoints), g -> g.drawPolygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		if (nPoints <= 0) {
			return;
		}
		paint(polyBounds(xPoints, yPoints, nPoints), false, g -> g.fillPolygon(xPoints, yPoints, nPoints));
	}

	private static Rectangle polyBounds(int[] xPoints, int[] yPoints, int nPoints) {
		Rectangle b = new Polygon(xPoints, yPoints, nPoints).getBounds();
		b.width++;
		b.height++;
		return b;
	}

	/** The bounds of text drawn at x, y, with room for overhanging glyphs. */
	private Rectangle2D textBounds(Rectangle2D logical, float x, float y) {
		double pad = Math.max(2, font.getSize2D() / 2);
		return new Rectangle2D.Double(x + logical.getX() - pad, y + logical.getY() - pad, logical.getWidth() + 2 * pad,
				logical.getHeight() + 2 * pad);
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		if (str == null || str.isEmpty()) {
			return;
		}
		Rectangle2D b = font.getStringBounds(str, getFontRenderContext());
		paint(textBounds(b, x, y), false, g -> g.drawString(str, x, y));
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (iterator == null || iterator.getEndIndex() <= iterator.getBeginIndex()) {
			return;
		}
		TextLayout layout = new TextLayout(iterator, getFontRenderContext());
		paint(textBounds(layout.getBounds(), x, y), false, g -> g.drawString(iterator, x, y));
	}

	@Override
	public void drawGlyphVector(GlyphVector gv, float x, float y) {
		if (gv != null) {
			paint(textBounds(gv.getVisualBounds(), x, y), false, g -> g.drawGlyphVector(gv, x, y));
		}
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		if (img == null) {
			return true;
		}
		int w = img.getWidth(observer);
		int h = img.getHeight(observer);
		if (w <= 0 || h <= 0) {
			return false;
		}
		paint(new Rectangle(x, y, w, h), false, g -> g.drawImage(img, x, y, observer));
		return true;
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		if (img == null || width == 0 || height == 0) {
			return true;
		}
		paint(new Rectangle(Math.min(x, x + width), Math.min(y, y + height), Math.abs(width), Math.abs(height)), false,
				g -> g.drawImage(img, x, y, width, height, observer));
		return true;
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		if (img == null) {
			return true;
		}
		int w = img.getWidth(observer);
		int h = img.getHeight(observer);
		if (w <= 0 || h <= 0) {
			return false;
		}
		paint(new Rectangle(x, y, w, h), false, g -> g.drawImage(img, x, y, bgcolor, observer));
		return true;
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		if (img == null || width == 0 || height == 0) {
			return true;
		}
		paint(new Rectangle(Math.min(x, x + width), Math.min(y, y + height), Math.abs(width), Math.abs(height)), false,
				g -> g.drawImage(img, x, y, width, height, bgcolor, observer));
		return true;
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		if (img == null) {
			return true;
		}
		paint(new Rectangle(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)), false,
				g -> g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer));
		return true;
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer) {
		if (img == null) {
			return true;
		}
		paint(new Rectangle(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)), false,
				g -> g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer));
		return true;
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		if (img == null) {
			return true;
		}
		int w = img.getWidth(obs);
		int h = img.getHeight(obs);
		if (w <= 0 || h <= 0) {
			return false;
		}
		AffineTransform t = xform != null ? xform : new AffineTransform();
		paint(t.createTransformedShape(new Rectangle(0, 0, w, h)).getBounds2D(), false, g -> g.drawImage(img, t, obs));
		return true;
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		if (img == null) {
			return;
		}
		Rectangle2D b = op != null ? op.getBounds2D(img) : new Rectangle(0, 0, img.getWidth(), img.getHeight());
		paint(new Rectangle2D.Double(x + b.getX(), y + b.getY(), b.getWidth(), b.getHeight()), false,
				g -> g.drawImage(img, op, x, y));
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		if (img == null) {
			return;
		}
		AffineTransform t = xform != null ? xform : new AffineTransform();
		paint(t.createTransformedShape(new Rectangle(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight())).getBounds2D(),
				false, g -> g.drawRenderedImage(img, t));
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		if (img == null) {
			return;
		}
		AffineTransform t = xform != null ? xform : new AffineTransform();
		paint(t.createTransformedShape(new Rectangle2D.Float(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight())).getBounds2D(),
				false, g -> g.drawRenderableImage(img, t));
	}

	/** A copy made by create is dropped; the pixels stay with the image. */
	@Override
	public void dispose() {
	}

	@Override
	public String toString() {
		return "jiImage [" + s.width + " x " + s.height + " at " + s.x + "," + s.y + ", depth " + s.pixelDepth
				+ (s.ints != null ? ", ints" : s.intLines != null ? ", int lines" : s.byteLines != null ? ", byte lines" : "")
				+ "]";
	}
}

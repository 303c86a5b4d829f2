package com.lowagie.text.pdf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

/**
 * Opens PdfGraphics2D to the project's subclasses: its constructor, the content byte it draws
 * into, the matrix that maps user space onto the PDF page, and image drawing through
 * drawImage(Image, Image, AffineTransform, Color, ImageObserver). PdfGraphics2D keeps its state
 * private, so the state the subclasses read (font, paint, stroke, page size, image options) is
 * followed here through the public mutators, the way PdfGraphics2D sets its own.
 */
public class ZPdfGraphics2DBase extends PdfGraphics2D
{
	protected PdfContentByte cb;
	protected float width;
	protected float height;
	protected boolean onlyShapes;
	protected boolean convertImagesToJPEG;
	protected float jpegQuality;

	/** The current font; fontSize and baseFont are only followed when text is not drawn as shapes. */
	protected Font font;
	protected float fontSize;
	protected BaseFont baseFont;

	/** The paint drawn with: a Color carries the alpha of an SRC_OVER composite. */
	protected Paint paint;
	/** The paint last given to setPaint, before any composite alpha. */
	protected Paint realPaint;
	/** The stroke last given to setStroke, before the transform scales it. */
	protected Stroke originalStroke;

	private FontMapper fontMapper;
	private HashMap baseFonts;
	private boolean ready;

	protected ZPdfGraphics2DBase(PdfContentByte cb, float width, float height,
			FontMapper fontMapper, boolean onlyShapes,
			boolean convertImagesToJPEG, float quality)
	{
		// An overridden setter reached from inside the superclass constructor finds ready still
		// false, so followFont skips it until the fields below are set.
		super(cb, width, height, fontMapper, onlyShapes, convertImagesToJPEG, quality);
		this.cb = cb;
		this.width = width;
		this.height = height;
		this.onlyShapes = onlyShapes;
		this.convertImagesToJPEG = convertImagesToJPEG;
		this.jpegQuality = quality;
		// With onlyShapes no mapper is made, and followFont then never looks one up.
		if (!onlyShapes)
			this.fontMapper = fontMapper != null ? fontMapper : new DefaultFontMapper();
		// This map is handed on to every child from create(), which is why followFont locks it.
		this.baseFonts = new HashMap();
		// realPaint stays null until setPaint, so setComposite leaves this paint alone until then.
		this.paint = Color.black;
		this.originalStroke = getStroke();
		this.ready = true;
		// This must come after ready is set, or the initial font would not be followed.
		followFont(getFont());
	}

	/**
	 * An empty instance for createInternal(); create() gives it the state of the new child
	 * graphics before it is used.
	 */
	protected ZPdfGraphics2DBase()
	{
		// The content byte has no writer, the size is zero and onlyShapes is true so no font
		// mapper is made; create() overwrites all of these.
		this(new PdfContentByte(null), 0, 0, null, true, false, 0.95f);
	}

	public void setFont(Font f)
	{
		super.setFont(f);
		followFont(f);
	}

	private void followFont(Font f)
	{
		if (!ready || f == null)
			return;
		if (onlyShapes)
		{
			font = f;
			return;
		}
		// This is an identity check, so an equal but distinct Font is looked up again.
		if (f == font)
			return;
		font = f;
		fontSize = f.getSize2D();
		synchronized (baseFonts)
		{
			// The key is the font name only, because a BaseFont does not depend on size; the size
			// is kept in fontSize.
			BaseFont bf = (BaseFont)baseFonts.get(f.getFontName());
			if (bf == null)
			{
				bf = fontMapper.awtToPdf(f);
				baseFonts.put(f.getFontName(), bf);
			}
			baseFont = bf;
		}
	}

	public void setPaint(Paint p)
	{
		super.setPaint(p);
		// A null paint leaves the followed paint as it was.
		if (p == null)
			return;
		realPaint = p;
		// For example, a Color with alpha 200 under SRC_OVER with alpha 0.5 is followed as alpha
		// 100.
		paint = withCompositeAlpha(p, getComposite());
	}

	public void setComposite(Composite comp)
	{
		super.setComposite(comp);
		// Other composites leave paint as last derived.
		if (comp instanceof AlphaComposite && ((AlphaComposite)comp).getRule() == AlphaComposite.SRC_OVER
				&& realPaint instanceof Color)
			paint = withCompositeAlpha(realPaint, comp);
	}

	/** A Color under an SRC_OVER alpha composite gets its alpha scaled by the composite's. */
	private static Paint withCompositeAlpha(Paint p, Composite comp)
	{
		if (!(p instanceof Color) || !(comp instanceof AlphaComposite)
				|| ((AlphaComposite)comp).getRule() != AlphaComposite.SRC_OVER)
			return p;
		Color c = (Color)p;
		// The cast truncates: alpha 255 at 0.5 gives 127.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(c.getAlpha() * ((AlphaComposite)comp).getAlpha()));
	}

	public void setStroke(Stroke s)
	{
		super.setStroke(s);
		originalStroke = s;
	}

	/**
	 * Makes the current paint the fill paint of the content. PdfGraphics2D does this itself
	 * before every fill, only when the paint changed; filling an empty path runs exactly that
	 * step and draws nothing.
	 */
	protected void setFillPaint()
	{
		super.fill(new GeneralPath());
	}

	/** Turns a user space y (down from the top) into a PDF y (up from the bottom of the page). */
	protected float normalizeY(float y)
	{
		// For example, on a page of height 842, user y 100 becomes PDF y 742.
		return height - y;
	}

	/**
	 * The current transform preceded by the flip from user space (y down) to PDF page space
	 * (y up from the bottom of the page).
	 */
	protected AffineTransform normalizeMatrix()
	{
		// This matrix maps (x, y) to (x, height - y); concatenating puts the user transform first
		// and the flip last.
		AffineTransform result = new AffineTransform(1, 0, 0, -1, 0, height);
		result.concatenate(getTransform());
		return result;
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
	{
		return drawImage(img, null, xform, null, obs);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
	{
		// A toolkit image still loading reports a size of -1, which would spoil the scale.
		waitForImage(img);
		AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
		// For example, a 200 x 100 image drawn into 100 x 100 is scaled by 0.5 and 1.
		tx.scale(width / (double)img.getWidth(observer), height / (double)img.getHeight(observer));
		return drawImage(img, null, tx, bgcolor, observer);
	}

	/** Draws the source rectangle into the destination one, masking off the rest of the image. */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
	{
		waitForImage(img);
		double dw = (double)dx2 - dx1;
		double dh = (double)dy2 - dy1;
		double sw = (double)sx2 - sx1;
		double sh = (double)sy2 - sy1;
		// An empty source or destination draws nothing but still reports the image as done.
		if (dw == 0 || dh == 0 || sw == 0 || sh == 0)
			return true;
		double scalex = dw / sw;
		double scaley = dh / sh;
		// For example, source x 10..30 into destination x 100..140 scales by 2 and shifts by 100 -
		// 20 = 80, so source x 10 lands on 100.
		AffineTransform tx = AffineTransform.getTranslateInstance(dx1 - sx1 * scalex, dy1 - sy1 * scaley);
		tx.scale(scalex, scaley);
		// The mask covers the whole image; a reversed source rectangle has a negative size and
		// fills nothing.
		BufferedImage mask = new BufferedImage(img.getWidth(observer), img.getHeight(observer), BufferedImage.TYPE_BYTE_BINARY);
		Graphics g = mask.getGraphics();
		g.fillRect(sx1, sy1, (int)sw, (int)sh);
		drawImage(img, mask, tx, null, observer);
		g.dispose();
		return true;
	}

	protected boolean drawImage(Image img, Image mask, AffineTransform xform, Color bgColor, ImageObserver obs)
	{
		// Here the mask and background are not used; a subclass overriding this receives them.
		return super.drawImage(img, xform, obs);
	}

	/** Waits until a toolkit image is loaded, so that its size is known. */
	private static void waitForImage(Image img)
	{
		if (img instanceof BufferedImage)
			return;
		// MediaTracker needs a component; an empty one is enough.
		MediaTracker tracker = new MediaTracker(new Component() {});
		tracker.addImage(img, 0);
		try
		{
			tracker.waitForID(0);
		}
		catch (InterruptedException e)
		{
			// This keeps the interrupt for the caller; the image may then still be loading.
			Thread.currentThread().interrupt();
		}
		tracker.removeImage(img);
	}

	/**
	 * The instance create() returns in place of a plain PdfGraphics2D, made with the no-argument
	 * constructor; null keeps the plain one.
	 */
	protected PdfGraphics2D createInternal()
	{
		return null;
	}

	/**
	 * PdfGraphics2D.create() makes a plain child that shares this content and is listed among its
	 * children. When createInternal() gives an instance of this class, it takes the child's state
	 * and its place in that list, so the child draws with the subclass's behaviour.
	 */
	public Graphics create()
	{
		// The child shares this content and has already been added to the kids list.
		PdfGraphics2D child = (PdfGraphics2D)super.create();
		PdfGraphics2D made = createInternal();
		if (!(made instanceof ZPdfGraphics2DBase))
			return child;
		ZPdfGraphics2DBase copy = (ZPdfGraphics2DBase)made;
		try
		{
			// Only the fields PdfGraphics2D declares, private ones included, are copied; the
			// fields of this class are set after the loop.
			for (Field f : PdfGraphics2D.class.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				f.set(copy, f.get(child));
			}
			Field kidsField = PdfGraphics2D.class.getDeclaredField("kids");
			kidsField.setAccessible(true);
			List kids = (List)kidsField.get(this);
			// The child was added last, so its last position is the one to replace.
			kids.set(kids.lastIndexOf(child), copy);
		}
		catch (ReflectiveOperationException e)
		{
			// The plain child is already listed as a kid, so returning it keeps the list
			// consistent.
			return child;
		}
		copy.cb = child.getContent();
		copy.width = width;
		copy.height = height;
		copy.onlyShapes = onlyShapes;
		copy.convertImagesToJPEG = convertImagesToJPEG;
		copy.jpegQuality = jpegQuality;
		copy.fontMapper = fontMapper;
		// The font cache is shared, not copied, so parent and children fill one map.
		copy.baseFonts = baseFonts;
		copy.font = font;
		copy.fontSize = fontSize;
		copy.baseFont = baseFont;
		copy.paint = paint;
		// PdfGraphics2D.create() does not hand on the paint given before composite alpha
		copy.realPaint = null;
		copy.originalStroke = originalStroke;
		return copy;
	}
}

package ji.awt;

import java.awt.Rectangle;

/**
 * Holds a rectangle with long coordinates.<br>
 */
public class jiRectangle {

	public long x;

	public long y;

	public long width;

	public long height;

	/**
	 * Create an empty rectangle at 0,0.
	 */
	public jiRectangle() {
	}

	public jiRectangle(long newX, long newY, long newWidth, long newHeight) {
		x = newX;
		y = newY;
		width = newWidth;
		height = newHeight;
	}

	/**
	 * Create an exact copy of the given rectangle.
	 */
	public jiRectangle(jiRectangle r) {
		// The copy keeps no link to its source.
		this(r.x, r.y, r.width, r.height);
	}

	public jiRectangle(Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	public final long getX() {
		return x;
	}

	public final long getY() {
		return y;
	}

	public final long getWidth() {
		return width;
	}

	public final long getHeight() {
		return height;
	}

	/** The bounds of the rectangle: a copy of it. */
	public final jiRectangle getBounds() {
		return getCopy();
	}

	public final jiRectangle getCopy() {
		return new jiRectangle(this);
	}

	/**
	 * Produce a Rectangle representing this (values outside the int range are truncated).
	 */
	public final Rectangle getRect() {
		// The int cast keeps the low 32 bits: an x of 4294967301 becomes 5.
		return new Rectangle((int) x, (int) y, (int) width, (int) height);
	}

	public final boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public final boolean contains(long px, long py) {
		// Half-open: with x 0 and width 10, 9 is inside and 10 is not. An empty rectangle contains
		// no point.
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * The overlap of the two rectangles, or null when they do not overlap.
	 */
	public final jiRectangle intersection(jiRectangle r) {
		long x1 = Math.max(x, r.x);
		long y1 = Math.max(y, r.y);
		long x2 = Math.min(x + width, r.x + r.width);
		long y2 = Math.min(y + height, r.y + r.height);
		// Rectangles that only touch, like x 0 width 10 and x 10, give null.
		if (x2 <= x1 || y2 <= y1) {
			return null;
		}
		return new jiRectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * The smallest rectangle holding both; a null argument gives a copy of this.
	 */
	public final jiRectangle combine(jiRectangle r) {
		if (r == null) {
			return getCopy();
		}
		// Empty rectangles are not skipped: a zero-size rectangle at 100,100 still stretches the
		// result to that point.
		long x1 = Math.min(x, r.x);
		long y1 = Math.min(y, r.y);
		long x2 = Math.max(x + width, r.x + r.width);
		long y2 = Math.max(y + height, r.y + r.height);
		return new jiRectangle(x1, y1, x2 - x1, y2 - y1);
	}

	@Override
	public String toString() {
		return "jiRectangle [x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
	}
}

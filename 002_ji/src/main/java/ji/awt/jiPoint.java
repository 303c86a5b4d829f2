package ji.awt;

import java.awt.Point;

/**
 * Holds an xy location.<br>
 */
public class jiPoint {

	public long x;

	public long y;


	/**
	 * Create a zero point.
	 */
	public jiPoint() {
		x = 0;
		y = 0;
	}

	/**
	 * Create a point with fixed x and y parameters (in long).
	 */
	public jiPoint(long newX, long newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Create an exact copy of the given point.
	 */
	public jiPoint(jiPoint p) {
		// A null argument throws NullPointerException.
		this.x = p.x;
		this.y = p.y;
	}

	/**
	 * Create a point closely based on the given ints.
	 */
	public jiPoint(Point p) {
		this.x = p.x;
		this.y = p.y;
	}

	/**
	 * Produce a Point representing this.
	 */
	public final Point getPoint() {
		// Values outside the int range are truncated by the cast.
		return new Point((int) x, (int) y);
	}

	@Override
	public String toString() {
		return "jiPoint [x=" + x + ",y=" + y + "]";
	}

    /**
    * Overrides the Object method: compares arguments, and returns a boolean.
    * @param obj The object that will be compared with the argument 'this' and return a boolean based on their equality.
    * @return For a jiPoint or Point, true if the x and y values are equal; false for any other object.
    */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof jiPoint) {
			final jiPoint p = (jiPoint) obj;
			return p.x == this.x && p.y == this.y;
		} else if (obj instanceof Point) {
			final Point p = (Point) obj;
			return p.x == this.x && p.y == this.y;
		} else {
			// Any other object, including null, compares as not equal.
			return false;
		}
	}

}

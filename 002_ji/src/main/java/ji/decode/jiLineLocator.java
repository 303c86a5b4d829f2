package ji.decode;

/**
 * Where a text line starts on the page, in the units of the text layout.
 */
public class jiLineLocator {

	/**
	 * Immutable: both coordinates are fixed at construction.
	 */
	private final double x;
	private final double y;

	public jiLineLocator(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}

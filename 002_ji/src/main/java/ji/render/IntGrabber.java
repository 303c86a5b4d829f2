/*
 * Reads a rectangle of pixels as ints into a caller's array, returning success.
 */
package ji.render;

public interface IntGrabber {

	public abstract boolean isIntSupported();

	public abstract boolean grabInts(
			final int x,
			final int y,
			final int w,
			final int h,
			final int readStride,
			final int[] r);

}

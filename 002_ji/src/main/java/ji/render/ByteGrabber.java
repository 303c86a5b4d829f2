/*
 * Reads a rectangle of pixels as bytes into a caller's array, returning success.
 */
package ji.render;

public interface ByteGrabber {

	public abstract boolean isByteSupported();

	public abstract boolean grabBytes(
			final int x,
			final int y,
			final int w,
			final int h,
			final int readStride,
			final byte[] r);

}

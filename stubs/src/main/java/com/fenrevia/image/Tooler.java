// Stand-in for the outside image library's (JDeli) pixel tools: an image of a fixed pixel form
// filled pixel by pixel or from raw sample bytes.
package com.fenrevia.image;

import java.awt.image.BufferedImage;

public abstract class Tooler {

	protected final int width;
	protected final int height;
	protected final BufferedImage image;

	protected Tooler(int width, int height, int type) {
		this.width = width;
		this.height = height;
		this.image = new BufferedImage(width, height, type);
	}

	/** Sets pixel (x, y) to a value in the tool's pixel form. */
	public abstract void set(int x, int y, int value);

	/** Fills the image from raw samples, row by row. */
	public abstract void setData(byte[] data);

	public BufferedImage getBufferedImage() {
		return image;
	}
}

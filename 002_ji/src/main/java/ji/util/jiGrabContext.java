/*
 * Bundles the image size, parentId and pixel grabber for one grab; only colorModel can change, and
 * it stays null until set.
 */
package ji.util;

import java.awt.image.ColorModel;

import ji.image.jiPixelGrabberToDIB;

public class jiGrabContext {
	public final String parentId;

	public final int imageWidth;

	public final int imageHeight;

	public ColorModel colorModel = null;

	public final jiPixelGrabberToDIB grabber;

	public jiGrabContext(int width, int height, String parentId,
			jiPixelGrabberToDIB grabber) {
		this.imageWidth = width;
		this.imageHeight = height;
		this.parentId = parentId;
		this.grabber = grabber;
	}

	public String toString() {
		// Prints the size as width * height, e.g. "jiGrabContext - 640 * 480".
		return "jiGrabContext - " + imageWidth + " * " + imageHeight;
	}
}

// Stand-in for the outside image library's (JDeli) RGB pixel tool: values are 0xRRGGBB, raw data
// is R,G,B bytes.
package com.fenrevia.image;

import java.awt.image.BufferedImage;

public class ToolRGB extends Tooler {

	public ToolRGB(int width, int height) {
		super(width, height, BufferedImage.TYPE_INT_RGB);
	}

	@Override
	public void set(int x, int y, int value) {
		image.setRGB(x, y, value & 0xffffff);
	}

	@Override
	public void setData(byte[] data) {
		int p = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width && p + 2 < data.length; x++, p += 3) {
				set(x, y, ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff));
			}
		}
	}
}

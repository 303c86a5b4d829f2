// Stand-in for the outside image library's (JDeli) ARGB pixel tool: values are 0xAARRGGBB, raw data
// is R,G,B,A bytes.
package com.fenrevia.image;

import java.awt.image.BufferedImage;

public class ToolARGB extends Tooler {

	public ToolARGB(int width, int height) {
		super(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public void set(int x, int y, int value) {
		image.setRGB(x, y, value);
	}

	@Override
	public void setData(byte[] data) {
		int p = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width && p + 3 < data.length; x++, p += 4) {
				set(x, y, ((data[p + 3] & 0xff) << 24) | ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8)
						| (data[p + 2] & 0xff));
			}
		}
	}
}

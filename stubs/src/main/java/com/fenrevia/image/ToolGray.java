// Stand-in for the outside image library's (JDeli) 8 bit grey pixel tool.
package com.fenrevia.image;

import java.awt.image.BufferedImage;

public class ToolGray extends Tooler {

	public ToolGray(int width, int height) {
		super(width, height, BufferedImage.TYPE_BYTE_GRAY);
	}

	@Override
	public void set(int x, int y, int value) {
		image.getRaster().setSample(x, y, 0, value & 0xff);
	}

	@Override
	public void setData(byte[] data) {
		int p = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width && p < data.length; x++) {
				set(x, y, data[p++]);
			}
		}
	}
}

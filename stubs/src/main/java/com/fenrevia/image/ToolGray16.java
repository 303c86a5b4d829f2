// Stand-in for the outside image library's (JDeli) 16 bit grey pixel tool; raw data is little
// endian sample pairs.
package com.fenrevia.image;

import java.awt.image.BufferedImage;

public class ToolGray16 extends Tooler {

	public ToolGray16(int width, int height) {
		super(width, height, BufferedImage.TYPE_USHORT_GRAY);
	}

	@Override
	public void set(int x, int y, int value) {
		image.getRaster().setSample(x, y, 0, value & 0xffff);
	}

	@Override
	public void setData(byte[] data) {
		int p = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width && p + 1 < data.length; x++, p += 2) {
				set(x, y, (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8));
			}
		}
	}
}

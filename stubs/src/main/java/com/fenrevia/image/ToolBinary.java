// Stand-in for the outside image library's (JDeli) tool for grey samples of fewer than 8 bits,
// packed from the least significant bit of each byte; samples are spread over 0..255.
package com.fenrevia.image;

import java.awt.image.BufferedImage;

public class ToolBinary extends Tooler {

	private final int bits;

	public ToolBinary(int width, int height, int bits) {
		super(width, height, BufferedImage.TYPE_BYTE_GRAY);
		this.bits = Math.max(1, Math.min(8, bits));
	}

	/** Sets a sample of the tool's bit depth. */
	@Override
	public void set(int x, int y, int value) {
		int max = (1 << bits) - 1;
		image.getRaster().setSample(x, y, 0, (value & max) * 255 / max);
	}

	@Override
	public void setData(byte[] data) {
		long bit = 0;
		int mask = (1 << bits) - 1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, bit += bits) {
				int index = (int) (bit >> 3);
				if (index >= data.length) {
					return;
				}
				set(x, y, ((data[index] & 0xff) >> (int) (bit & 7)) & mask);
			}
		}
	}
}

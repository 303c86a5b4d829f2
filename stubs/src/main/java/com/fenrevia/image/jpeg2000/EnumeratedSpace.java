// Stand-in for the outside image library's (JDeli) CMYK colour conversion: naive conversion of
// C, M, Y, K (0 is no ink) to RGB.
package com.fenrevia.image.jpeg2000;

public class EnumeratedSpace {

	public byte[] getRGB(byte c, byte m, byte y, byte k) {
		int key = 255 - (k & 0xff);
		return new byte[] {
			(byte) ((255 - (c & 0xff)) * key / 255),
			(byte) ((255 - (m & 0xff)) * key / 255),
			(byte) ((255 - (y & 0xff)) * key / 255)
		};
	}
}

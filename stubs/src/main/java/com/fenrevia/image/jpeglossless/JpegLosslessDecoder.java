// Stand-in for the outside image library's (JDeli) lossless JPEG decoder: hands on to ImageIO, where
// the TwelveMonkeys JPEG reader reads lossless (SOF3) JPEG.
package com.fenrevia.image.jpeglossless;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.fenrevia.image.JDeliImage;

public class JpegLosslessDecoder extends JDeliImage {

	@Override
	public BufferedImage read(byte[] data) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			throw new IOException("No reader could read the lossless JPEG data");
		}
		return image;
	}
}

// Stand-in for the outside image library's (JDeli) JPEG decoder: hands on to ImageIO, where the
// TwelveMonkeys JPEG reader also reads CMYK and YCCK images.
package com.fenrevia.image.jpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.fenrevia.image.JDeliImage;

public class JpegDecoder extends JDeliImage {

	@Override
	public BufferedImage read(byte[] data) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			throw new IOException("No JPEG reader could read the data");
		}
		return image;
	}
}

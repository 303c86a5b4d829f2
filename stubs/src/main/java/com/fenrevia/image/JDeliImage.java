// Stand-in for the base class of the outside image library's (JDeli) decoders: a decoder reads an
// image from bytes, or from a file by reading its bytes.
package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

public abstract class JDeliImage {

	public abstract BufferedImage read(byte[] data) throws Exception;

	public BufferedImage read(File file) throws Exception {
		return read(Files.readAllBytes(file.toPath()));
	}
}

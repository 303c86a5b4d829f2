package com.bridalix.image;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Writes images as PNG. The colour mode is the PNG colour type written: 0 grey, 2 true colour,
 * 3 indexed, 4 grey with alpha, 5 indexed with alpha (palette plus tRNS), 6 true colour with
 * alpha.
 */
public class PngEncoder {

	private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
	/**
	 * A zero length, the type "IEND" and that chunk's fixed CRC, so no CRC is computed at the end.
	 */
	private static final byte[] IEND = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

	private final Encoder encoder;

	/** True colour with alpha at the default compression. */
	public PngEncoder() {
		// Mode 6 is true colour with alpha.
		this(6);
	}

	public PngEncoder(int colorMode) {
		this(colorMode, Deflater.DEFAULT_COMPRESSION);
	}

	public PngEncoder(int colorMode, int compressionLevel) {
		// Mode 2 and any unknown mode take the default branch, true colour.
		switch (colorMode) {
		case 0:
			encoder = new GrayScaleEncoder(compressionLevel);
			break;
		case 3:
			encoder = new IndexedEncoder(compressionLevel);
			break;
		case 4:
			encoder = new GrayScaleAlphaEncoder(compressionLevel);
			break;
		case 5:
			encoder = new IndexedAlphaEncoder(compressionLevel);
			break;
		case 6:
			encoder = new TrueColorAlphaEncoder(compressionLevel);
			break;
		default:
			encoder = new TrueColorEncoder(compressionLevel);
			break;
		}
	}

	public void setTransparentColor(Color color) {
		encoder.setTransparentColor(color);
	}

	/**
	 * For the indexed modes: 0 adaptive, 1 fixed palette, 2 palette of the image's own colours.
	 */
	public void setIndexedColorMode(int mode) {
		// Modes that are not indexed ignore this call.
		if (encoder instanceof IndexedEncoder) {
			((IndexedEncoder) encoder).setIndexedColorMode(mode);
		}
	}

	public void encode(Image image, OutputStream out) throws IOException {
		// The order is signature, then the encoder's chunks, then IEND. The stream is flushed but
		// not closed.
		DataOutputStream output = new DataOutputStream(out);
		output.write(SIGNATURE);
		encoder.encode(image, output);
		output.write(IEND);
		output.flush();
	}

	/**
	 * Writes palette pixels (one byte per pixel, rows of w bytes) directly, without going through
	 * an image producer.
	 */
	public static void encode(IndexColorModel model, byte[] pixels, int w, int h, OutputStream out,
			int compressionLevel) throws IOException {
		// A palette with alpha needs the tRNS chunk, which only IndexedAlphaEncoder writes.
		IndexedEncoder indexed = model.hasAlpha() ? new IndexedAlphaEncoder(compressionLevel)
				: new IndexedEncoder(compressionLevel);
		DataOutputStream output = new DataOutputStream(out);
		output.write(SIGNATURE);
		indexed.encode(model, pixels, w, h, output);
		output.write(IEND);
		output.flush();
	}
}

/*
 * Decodes an SGI image, from bytes or from a file, into a BufferedImage. decodeData reads a
 * 512-byte header, then fills one buffer that holds each channel as a full plane of rows. It fills
 * the buffer either by reading it directly or by decoding run-length rows located through offset
 * and length tables. The planes are then combined into grey, RGB or ARGB pixels through a Tooler.
 * Rows are flipped, so the first stored row becomes the bottom of the image. Only colour map id 0
 * is accepted.
 */
package com.fenrevia.image.sgi;

import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.ToolARGB;
import com.fenrevia.image.ToolGray;
import com.fenrevia.image.ToolRGB;
import com.fenrevia.image.Tooler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * 
 * Reads SGI files
 *
 */
public class SgiDecoder extends JDeliImage {
	private DataReader reader;

	/**
	 * Closes the reader after decoding; the file variant below does the same.
	 */
	public BufferedImage read(final byte[] rawBytes) throws IOException {
		reader = new DataByteBig(rawBytes);

		final BufferedImage img = decodeData(reader);
		reader.close();

		return img;

	}

	public BufferedImage read(final File file) throws IOException {
		reader = new DataFileBig(file);

		final BufferedImage img = decodeData(reader);
		reader.close();

		return img;
	}

	/**
	 * The header reads add up to 512 bytes: 12 for the magic value, format, sizes and channel
	 * count, 8 for the pixel range, 84 skipped, 4 for the colour map id and 404 skipped.
	 */
	private static BufferedImage decodeData(final DataReader reader) throws IOException {
		if (reader.getU16() != 474) {
			throw new IOException("Invalid SGI Image");
		}
		final int format = reader.getU8();
		final int bpc = reader.getU8();
		reader.getU16(); // dimension
		final int width = reader.getU16();
		final int height = reader.getU16();
		final int	nComp = reader.getU16();

		reader.getU32(); // min pixel
		reader.getU32(); // max pixel

		reader.skip(84); // dummy
		final int colorMapID = reader.getU32();
		reader.skip(404); // dummy

		// The buffer holds bpc*nComp*width*height bytes. The size is computed as a long, so an
		// oversized header is rejected before allocation.
		final long dataLen = (long) bpc * nComp * width * height;
		if (dataLen > Integer.MAX_VALUE) {
			throw new IOException("Invalid SGI dimensions");
		}
		final byte[] data = new byte[(int) dataLen];

		final int scanLen = bpc * width;

		// Format 1 is run-length coded; any other value is read as uncompressed planes.
		if (format == 1) {
			// Both tables are read whole, all offsets and then all lengths, before any row is
			// fetched, because each row is then reached by absolute position with moveTo.
			final int[][] offsets = new int[nComp][height];
			final int[][] lengths = new int[nComp][height];

			for (int i = 0; i < nComp; i++) {
				for (int j = 0; j < height; j++) {
					offsets[i][j] = reader.getU32();
				}
			}
			for (int i = 0; i < nComp; i++) {
				for (int j = 0; j < height; j++) {
					lengths[i][j] = reader.getU32();
				}
			}

			int p = 0;
			for (int n = 0; n < nComp; n++) {
				for (int h = 0; h < height; h++) {
					final int off = offsets[n][h];
					final int len = lengths[n][h];

					byte[] temp = new byte[len];

					reader.moveTo(off);
					reader.read(temp);

					// Each row decodes into scanLen bytes and is appended in order, all rows of
					// channel 0 first, then channel 1, matching the uncompressed layout.
					final byte[] t2 = new byte[scanLen];
					decodeRLE(temp, t2);

					System.arraycopy(t2, 0, data, p, scanLen);
					p += scanLen;
				}
			}

		} else {
			reader.read(data);
		}

		// cLen is the size of one channel plane, so channel k starts at k*cLen.
		final int cLen = scanLen * height;
		final int cLen2 = scanLen * height * 2;
		final int cLen3 = scanLen * height * 3;

		Tooler tool;
		int r, g, b, a;
		int t;

		if (colorMapID == CMAP_NORMAL) {

			switch (nComp) {
			case 1:
				tool = new ToolGray(width, height);

				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						// Stored rows run bottom to top: with height 4, image row 0 reads stored
						// row 3.
						t = ((height - i - 1) * scanLen) + j;
						r = data[t] & 0xff;
						tool.set(j, i, r);
					}
				}

				return tool.getBufferedImage();

			case 3:
				tool = new ToolRGB(width, height);

				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						t = ((height - i - 1) * scanLen) + j;
						r = data[t] & 0xff;
						g = data[cLen + t] & 0xff;
						b = data[cLen2 + t] & 0xff;

						tool.set(j, i, (r << 16) | (g << 8) | b);
					}
				}

				return tool.getBufferedImage();

			case 4:
				tool = new ToolARGB(width, height);

				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						t = ((height - i - 1) * scanLen) + j;
						r = data[t] & 0xff;
						g = data[cLen + t] & 0xff;
						b = data[cLen2 + t] & 0xff;
						a = data[cLen3 + t] & 0xff;

						tool.set(j, i, (a << 24) | (r << 16) | (g << 8) | b);
					}
				}

				return tool.getBufferedImage();

			// Channel counts other than 1, 3 and 4 return null.
			default:
				return null;
			}
		}

		throw new IOException("SGI colormap " + colorMapID + " support is not added yet");
	}

	private static final int CMAP_NORMAL = 0;

	/**
	 * Each control byte holds a count in its low seven bits, and a count of zero ends the row. If
	 * the high bit is set, that many following bytes are copied; otherwise the next byte is
	 * repeated count times. For example 0x83 copies three bytes, and 0x05 0x20 writes five 0x20
	 * bytes.
	 */
	private static void decodeRLE(final byte[] input, final byte[] output) {
		int p = 0, q = 0;
		int c, pix;

		try {
			while (true) {
				pix = input[p++] & 0xff;
				c = pix & 0x7f;

				if (c == 0) {
					break;
				}

				if ((pix & 0x80) != 0) {
					while (c-- != 0) {
						output[q++] = input[p++];
					}
				} else {
					pix = input[p++] & 0xff;

					while (c-- > 0) {
						output[q++] = (byte) pix;
					}
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
			// Reading or writing past either array stops decoding; output keeps what was written,
			// and the rest stays zero from allocation.
			System.err.println("invalid run length encoding in SGI stream" + e.getMessage());
		}
	}

}

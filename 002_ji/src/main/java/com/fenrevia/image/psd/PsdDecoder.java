/*
 * Decodes a PSD file, from a byte array or from a file, into a BufferedImage. Both read methods
 * walk the sections in file order through one DataReader: header, colour mode data, image
 * resources, layer and mask block, then the merged image data. Each step must leave the reader at
 * the start of the next section. Layer data is skipped by its length, not decoded. The image data
 * is stored one channel after another; it is unpacked, raw or run-length coded, into one byte per
 * sample, interleaved per pixel, and then turned into a grey, indexed, RGB or CMYK based image by
 * the colour mode.
 */
package com.fenrevia.image.psd;

import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * PSD Reader
 */
public class PsdDecoder extends JDeliImage {

	private DataReader reader;

	/**
	 * Returns null when the colour mode is none of 1, 2, 3 or 4.
	 */
	public BufferedImage read(final byte[] psdRawData) throws Exception {
		this.reader = new DataByteBig(psdRawData);

		final Info info = new Info();

		readHeader(info, reader);
		readColorModeData(info, reader);
		readImageResources(info, reader);
		readLayersAndMask(reader);

		return readChannelImageData(info, reader);
	}

	/**
	 * Runs the same section sequence as the byte array version, and closes the file reader once
	 * the image is built.
	 */
	public BufferedImage read(final File file) throws Exception {
		this.reader = new DataFileBig(file);

		final Info info = new Info();

		readHeader(info, reader);
		readColorModeData(info, reader);
		readImageResources(info, reader);
		readLayersAndMask(reader);

		final BufferedImage img = readChannelImageData(info, reader);

		reader.close();
		return img;
	}

	/**
	 * Reads the fixed header in this order: a signature and a version that must match, six bytes
	 * that are skipped, then channel count, height, width, bits per sample and colour mode.
	 */
	private static void readHeader(final Info info, final DataReader reader) throws IOException {
		int signature = reader.getU32();
		if (signature != 0x38425053) {
			throw new IOException("Not a valid PSD File");
		}

		final int version = reader.getU16();
		if (version != 1) {
			throw new IOException("Invalid PSD version found");
		}

		reader.getU32();
		reader.getU16();

		info.nComp = reader.getU16();
		info.height = reader.getU32();
		info.width = reader.getU32();
		info.bps = reader.getU16();
		info.colorMode = reader.getU16();

		// Decoding allocates width*height*nComp bytes in one array, so the product is checked as a
		// long; for example 40000 x 40000 x 3 = 4,800,000,000 exceeds Integer.MAX_VALUE and is
		// rejected.
		if (info.width < 0 || info.height < 0
				|| (long) info.width * info.height * info.nComp > Integer.MAX_VALUE) {
			throw new IOException("Invalid PSD dimensions");
		}
	}

	/**
	 * The block is kept whole; for indexed images readIndex uses it as the palette.
	 */
	private static void readColorModeData(final Info info, final DataReader reader) throws IOException {
		final int length = reader.getU32();
		if (length < 0) {
			throw new IOException("Invalid PSD color mode data length");
		}
		info.colorData = new byte[length];
		reader.read(info.colorData);
	}

	/**
	 * Records the id, name and data position of each resource entry without reading its data, then
	 * jumps to the end of the section.
	 */
	private static void readImageResources(final Info info, final DataReader reader) throws IOException {
		final int length = reader.getU32();
		final int resourceEnd = reader.getPosition() + length;

		while (reader.getPosition() < resourceEnd) {
			final ImageResource ir = new ImageResource();

			reader.getU32(); // signature
			ir.id = reader.getU16();

			final byte[] ss = new byte[2];
			reader.read(ss);
			ir.name = new String(ss);

			final int len = reader.getU32();
			// The data length is padded to an even count, so 5 becomes 6, and the padded size is
			// what gets skipped.
			ir.len = (len % 2) == 0 ? len : len + 1;

			ir.offset = reader.getPosition();
			reader.moveTo(ir.offset + ir.len);

			info.imageResources.add(ir);
		}

		// skip any resource data not understood
		reader.moveTo(resourceEnd);

	}

	/**
	 * The section length is read first, so the reader can jump to the section end whatever
	 * readLayerInfo consumed.
	 */
	private static void readLayersAndMask(final DataReader reader) throws IOException {
		// TODO : We are skipping for flat images, for layer images we would have to read them
		final int length = reader.getU32();
		final int resourceEnd = reader.getPosition() + length;

		readLayerInfo(reader);

		reader.moveTo(resourceEnd);
	}

	/**
	 * Skips the nested layer info block by its own length field.
	 */
	private static void readLayerInfo(final DataReader reader) throws IOException {
		// TODO : We are skipping for flat images, for layer images we would have to read them
		final int length = reader.getU32();
		final int resourceEnd = reader.getPosition() + length;

		reader.moveTo(resourceEnd);
	}

	/**
	 * Compression 0 is raw channel data and 1 is run-length coded rows; either path yields
	 * width*height*nComp interleaved bytes for the colour mode step.
	 */
	private static BufferedImage readChannelImageData(final Info info, final DataReader reader) throws IOException {
		final int compression = reader.getU16();
		byte[] rawData = null;

		switch (compression) {
		case 0:
			rawData = decompressNormal(reader, info);
			break;

		case 1:
			rawData = decompressRunLength(reader, info);
			break;
		}

		BufferedImage img = null;

		switch (info.colorMode) {
		case 1:
			img = readGrayScale(info, rawData);
			break;
		case 2:
			img = readIndex(info, rawData);
			break;
		case 3:
			img = readRGB(info, rawData);
			break;
		case 4:
			img = readCMYK(info, rawData);
			break;
		}

		return img;
	}

	/**
	 * Each channel is stored as width*height bytes, one channel after another, and channel i is
	 * spread to output[i], output[i+nComp] and so on. With nComp 3 and 2 pixels, channel 0 lands
	 * at 0 and 3, channel 1 at 1 and 4, and channel 2 at 2 and 5.
	 */
	private static byte[] decompressNormal(final DataReader reader, final Info info) throws IOException {
		final int dim = info.width * info.height;
		final int nDim = dim * info.nComp;
		final byte[] output = new byte[nDim];

		for (int i = 0; i < info.nComp; i++) {
			int p = 0;

			byte[] temp = new byte[dim];

			reader.read(temp);

			for (int z = i; z < nDim; z += info.nComp) {
				output[z] = temp[p++];
			}
		}

		return output;
	}

	/**
	 * A table of compressed row byte counts, nComp*height entries ordered channel by channel,
	 * comes before all row data. Each row is then read by its count, decoded and appended to its
	 * channel, and the finished channel is interleaved as in decompressNormal.
	 */
	private static byte[] decompressRunLength(final DataReader reader, final Info info) throws IOException {
		final int[][] lineLengths = new int[info.nComp][info.height];

		for (int i = 0; i < info.nComp; i++) {
			for (int j = 0; j < info.height; j++) {
				lineLengths[i][j] = reader.getU16();
			}
		}

		final int dim = info.width * info.height;
		final int nDim = dim * info.nComp;
		final byte[] output = new byte[nDim];

		for (int i = 0; i < info.nComp; i++) {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(dim);

			for (int j = 0; j < info.height; j++) {
				byte[] temp = new byte[lineLengths[i][j]];
				reader.read(temp);

				temp = runLengthDecode(temp);

				bos.write(temp);
			}

			bos.close();
			byte[] temp = bos.toByteArray();

			int p = 0;

			// The decoded channel must hold at least width*height bytes, or temp[p++] runs past
			// its end.
			for (int z = i; z < nDim; z += info.nComp) {
				output[z] = temp[p++];
			}
		}

		return output;
	}

	/**
	 * Each signed header byte n repeats the following byte 1-n times when negative, so -3 gives 4
	 * copies. Otherwise it copies the next n+1 bytes as they are, so 2 gives 3 literal bytes.
	 */
	private static byte[] runLengthDecode(final byte[] input) {
		final int len = input.length;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(len);

		int pos = 0;
		while (pos < len) {
			int runLength = input[pos++];

			if (runLength < 0) {
				runLength = (1 - runLength);
				final int copyValue = input[pos++] & 0xff;

				while (runLength-- > 0) {
					bos.write(copyValue);
				}
			} else {
				runLength = (1 + runLength);

				while (runLength-- > 0) {
					bos.write(input[pos++] & 0xff);
				}
			}
		}

		return bos.toByteArray();
	}

	/**
	 * Copies the first width*height bytes straight into the grey raster, one byte per pixel.
	 */
	private static BufferedImage readGrayScale(final Info info, final byte[] rawData) {
		final BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_GRAY);
		final byte[] bPixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		System.arraycopy(rawData, 0, bPixels, 0, bPixels.length);

		return img;
	}

	private static BufferedImage readIndex(final Info info, final byte[] rawData) {
		// The palette is three blocks: all reds, then all greens, then all blues. For example 768
		// bytes give 256 entries, with reds starting at 0, greens at 256 and blues at 512.
		final int tColors = info.colorData.length / 3;

		final byte[] r = new byte[tColors];
		final byte[] g = new byte[tColors];
		final byte[] b = new byte[tColors];

		System.arraycopy(info.colorData, 0, r, 0, tColors);
		System.arraycopy(info.colorData, tColors, g, 0, tColors);
		System.arraycopy(info.colorData, tColors * 2, b, 0, tColors);

		final IndexColorModel cm = new IndexColorModel(info.bps, tColors, r, g, b);
		final BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_INDEXED, cm);
		final byte[] bPixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		System.arraycopy(rawData, 0, bPixels, 0, bPixels.length);

		return img;
	}

	private static BufferedImage readRGB(final Info info, final byte[] rawData) {
		int p = 0;
		final BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
		final int[] iPixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		int r, g, b, a;

		// With four channels the fourth is alpha. With five the fourth is alpha and the fifth is
		// skipped. Any other count reads three bytes per pixel and sets alpha to 255.
		switch (info.nComp) {
		case 4:
			for (int i = 0; i < iPixels.length; i++) {
				r = rawData[p++] & 0xff;
				g = rawData[p++] & 0xff;
				b = rawData[p++] & 0xff;
				a = rawData[p++] & 0xff;
				iPixels[i] = a << 24 | r << 16 | g << 8 | b;
			}
			break;
		case 5:
			for (int i = 0; i < iPixels.length; i++) {
				r = rawData[p++] & 0xff;
				g = rawData[p++] & 0xff;
				b = rawData[p++] & 0xff;
				a = rawData[p++] & 0xff;
				p++;
				iPixels[i] = a << 24 | r << 16 | g << 8 | b;
			}
			break;
		default:
			for (int i = 0; i < iPixels.length; i++) {
				r = rawData[p++] & 0xff;
				g = rawData[p++] & 0xff;
				b = rawData[p++] & 0xff;
				iPixels[i] = 0xff << 24 | r << 16 | g << 8 | b;
			}
			break;
		}
		return img;
	}

	/**
	 * Each stored CMYK byte is inverted before conversion, so a stored 0 becomes 255;
	 * EnumeratedSpace.getRGB returns red, green and blue in its first three bytes.
	 */
	private static BufferedImage readCMYK(final Info info, final byte[] rawData) {
		int p = 0;
		final BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
		final int[] cPixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		int r, g, b, a, c, m, y, k;
		byte[] bb;
		final EnumeratedSpace es = new EnumeratedSpace();

		// Only a count of five takes the fifth byte as alpha; any other count reads four bytes per
		// pixel and makes the pixels opaque.
		if (info.nComp == 5) {
			for (int i = 0; i < cPixels.length; i++) {
				c = 255 - (rawData[p++] & 0xff);
				m = 255 - (rawData[p++] & 0xff);
				y = 255 - (rawData[p++] & 0xff);
				k = 255 - (rawData[p++] & 0xff);
				a = rawData[p++] & 0xff;

				bb = es.getRGB((byte) c, (byte) m, (byte) y, (byte) k);

				r = bb[0] & 0xff;
				g = bb[1] & 0xff;
				b = bb[2] & 0xff;
				cPixels[i] = a << 24 | r << 16 | g << 8 | b;
			}
		} else {
			for (int i = 0; i < cPixels.length; i++) {
				c = 255 - (rawData[p++] & 0xff);
				m = 255 - (rawData[p++] & 0xff);
				y = 255 - (rawData[p++] & 0xff);
				k = 255 - (rawData[p++] & 0xff);

				bb = es.getRGB((byte) c, (byte) m, (byte) y, (byte) k);

				r = bb[0] & 0xff;
				g = bb[1] & 0xff;
				b = bb[2] & 0xff;
				cPixels[i] = 0xff << 24 | r << 16 | g << 8 | b;
			}
		}

		return img;
	}

}

package com.bridalix.image;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Used internally. Base of the PNG encoders for each colour type: it receives the image's pixels
 * as an ImageConsumer, lets the subclass filter and deflate them row by row into the IDAT chunk,
 * and writes the chunks with their lengths and CRCs.
 */
public abstract class Encoder implements ImageConsumer {

	/** PNG colour type written in IHDR. */
	protected int colorType;
	/** Row buffer: a filter byte followed by the samples of one scanline. */
	protected byte[] pngPixels;
	/**
	 * Holds "IHDR" and its data. The type comes first because the chunk CRC covers type and data.
	 */
	protected ByteArrayOutputStream headerChunk = new ByteArrayOutputStream();
	/**
	 * Holds "IDAT" followed by the deflated rows.
	 */
	protected ByteArrayOutputStream idatChunk = new ByteArrayOutputStream();
	protected Deflater deflater;
	protected DeflaterOutputStream deflaterOut;

	private final CRC32 crc = new CRC32();
	private boolean complete;
	private int completeStatus;

	/**
	 * @param compressionLevel deflate level 0 to 9, or -1 for the default
	 */
	Encoder(int compressionLevel) {
		// A level outside -1 to 9 falls back to the default compression.
		int level = compressionLevel < -1 || compressionLevel > 9 ? Deflater.DEFAULT_COMPRESSION : compressionLevel;
		deflater = new Deflater(level);
	}

	/**
	 * Pulls the image's pixels through this consumer and writes IHDR, the subclass chunks and
	 * IDAT to output. The PNG signature and IEND are the caller's.
	 */
	synchronized void encode(Image image, DataOutputStream output) throws IOException {
		// Buffers and deflater are reset on each call, so one encoder can write several images.
		// The reset is needed after the previous finish.
		headerChunk.reset();
		idatChunk.reset();
		idatChunk.write("IDAT".getBytes());
		deflater.reset();
		deflaterOut = new DeflaterOutputStream(idatChunk, deflater);

		// Cleared before production starts, because imageComplete may come back on this thread
		// before wait is reached.
		complete = false;
		ImageProducer producer = image.getSource();
		producer.startProduction(this);
		try {
			// Looping on the flag covers spurious wakeups.
			while (!complete) {
				wait();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers before failing.
			Thread.currentThread().interrupt();
			throw new IOException("PNG encoding interrupted");
		} finally {
			// Done in finally so the producer stops delivering to this consumer even on error.
			producer.removeConsumer(this);
		}
		// Only error and abort fail. STATICIMAGEDONE and SINGLEFRAMEDONE go on to write the image.
		if (completeStatus == IMAGEERROR || completeStatus == IMAGEABORTED) {
			throw new IOException("The image could not be read for PNG encoding");
		}
		deflatePixels();
		writeChunks(output);
	}

	/**
	 * Flushes the compressed pixels into the IDAT chunk.
	 */
	protected void deflatePixels() {
		try {
			deflaterOut.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void writeChunks(DataOutputStream output) throws IOException {
		writeChunk(headerChunk, output);
		writeChunk(idatChunk, output);
	}

	/**
	 * Writes a chunk whose buffer holds its 4 byte type followed by its data.
	 */
	protected void writeChunk(ByteArrayOutputStream chunk, DataOutputStream output) throws IOException {
		byte[] data = chunk.toByteArray();
		// The length excludes the 4-byte type. The CRC covers type and data, and its low 32 bits
		// are written.
		output.writeInt(data.length - 4);
		output.write(data);
		crc.reset();
		crc.update(data, 0, data.length);
		output.writeInt((int) crc.getValue());
	}

	/**
	 * Keeps the given colour transparent; encoders without alpha keep every colour opaque.
	 */
	public void setTransparentColor(Color color) {
	}

	public void setDimensions(int width, int height) {
		headerChunk.reset();
		try {
			DataOutputStream out = new DataOutputStream(headerChunk);
			out.write("IHDR".getBytes());
			out.writeInt(width);
			out.writeInt(height);
			// IHDR data is 13 bytes: width 4, height 4, then 5 single bytes.
			out.write(8); // bit depth
			out.write(colorType);
			out.write(0); // compression=deflate
			out.write(0); // filter
			out.write(0); // no interlace
		} catch (IOException e) {
		}
	}

	public void setProperties(Hashtable<?, ?> props) {
	}

	public void setColorModel(ColorModel model) {
	}

	public void setHints(int hintflags) {
	}

	public abstract void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize);

	public abstract void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize);

	public synchronized void imageComplete(int status) {
		// A further SINGLEFRAMEDONE after completion does not overwrite the status already
		// recorded.
		if (status == SINGLEFRAMEDONE && complete) {
			return;
		}
		completeStatus = status;
		complete = true;
		notifyAll();
	}
}

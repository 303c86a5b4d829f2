/*
 * Provides a DataBuffer that caches a single image row in byteBuf, packing each pixel into 1, 3 or
 * 4 bytes. getElem and setElem map a flat index to a column in that row, calling the subclass's
 * getCorrectBand whenever the index falls outside the cached row. Subclasses fill and position the
 * row, and can use writtenToByteBuf to know whether it must be written back.
 */
package ji.render;

import java.awt.image.DataBuffer;

public abstract class AbstractDataBuffer extends DataBuffer {

	/**
	 * One row, bytesPerSample bytes per pixel, allocated and positioned by getCorrectBand.
	 */
	protected byte[] byteBuf;
	protected int currentBufferedLineStart = -1; // so forces a buffer read
	protected int currentBufferedLineEnd = -1;
	protected final int width;
	protected final int height;
	protected boolean writtenToByteBuf = false;
	protected boolean writeOnly = false;
	protected final int bytesPerSample;

	public AbstractDataBuffer(
			final int dataType,
			final int width,
			final int height,
			final int bytesPerSample) {
		super(dataType, width * height);
		this.width = width;
		this.height = height;
		this.bytesPerSample = bytesPerSample;
		if ((bytesPerSample != 1) && (bytesPerSample != 3) && (bytesPerSample != 4)) {
			throw new IllegalStateException("Invalid bytesPerSample setting "
					+ bytesPerSample);
		}
	}

	@Override
	public int getElem(final int bank, final int i) {
		if (writeOnly) {
			// don't read anything if it is write only
			// and especially don't latch on to any value
			return 0;
		}
		int offset;
		// Index i is y*width+x; a hit in the cached row's range skips getCorrectBand, otherwise
		// the row is loaded and the offset is the column i%width.
		if ((i >= currentBufferedLineStart)
				&& (i < currentBufferedLineEnd)) {
			offset = i - currentBufferedLineStart;
		} else {
			getCorrectBand(i, true);
			offset = i % width;
		}
		int bnum = offset * bytesPerSample;
		int z = 0;
		// Bytes unpack big-endian: with 3 bytes, 0x12 0x34 0x56 give 0x123456; with 4, the first
		// byte fills the top 8 bits.
		if (bytesPerSample == 4) {
			z += (byteBuf[bnum] & 0xff) << 24;
			bnum++;
		}
		if (bytesPerSample >= 3) {
			z += (byteBuf[bnum] & 0xff) << 16;
			bnum++;
			z += (byteBuf[bnum] & 0xff) << 8;
			bnum++;
		}
		z += (byteBuf[bnum] & 0xff);
		return z;
	}

	@Override
	public void setElem(final int bank, final int i, final int val) {
		int offset;
		if ((i >= currentBufferedLineStart)
				&& (i < currentBufferedLineEnd)) {
			offset = i - currentBufferedLineStart;
		} else {
			// Writes ask for the row without requiring a load; the subclass decides whether to
			// read it first.
			getCorrectBand(i, false);
			offset = i % width;
		}
		int bnum = offset * bytesPerSample;
		if (bytesPerSample == 4) {
			// With 3 bytes per sample the top 8 bits of val are dropped; with 1, only the low byte
			// is kept.
			byteBuf[bnum] = (byte) (val >> 24);
			bnum++;
		}
		if (bytesPerSample >= 3) {
			byteBuf[bnum] = (byte) ((val >> 16) & 0xFF);
			bnum++;
			byteBuf[bnum] = (byte) ((val >> 8) & 0xFF);
			bnum++;
		}
		byteBuf[bnum] = (byte) (val & 0xFF);
		writtenToByteBuf = true;
	}

	protected abstract void getCorrectBand(
			final int i, final boolean loadBytes);
}

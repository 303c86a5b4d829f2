package ji.render;

import java.io.IOException;
import java.nio.IntBuffer;

import ji.image.jiDIBRead;
import ji.io.jiFileUtils;
import ji.util.jiUncheckedException;

import valritor.logging.jiLogManager;

/**
 * <p>
 * Class Description: Provides a way to gain access to the underlying pixel
 * buffer which may be stored in a file saved on disc.
 * </p>
 */

public class DataBufferIntDIB extends AbstractDataBufferDIB implements IntGrabber, ChecksumProvider {

	protected int[] intBuf;

	protected DataBufferIntDIB(
			final jiDIBRead dib,
			final String parentId) {
				super(TYPE_INT, dib,
						4, parentId);
	}

	@Override
	protected boolean grabBytes(
			final int x, final int y, final int w, final int h,
			final int readStride, final byte[] r) {
		// Ints only; byte access is not supported for this buffer.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean grabInts(
			final int x, final int y, final int w, final int h,
			final int readStride, final int[] r) {
		int readOffset = 0;
		// Rows past the image height are skipped; each row seeks first, then reads w ints at
		// readOffset.
		for (int f = y; (f < y + h)
				&& (f < height); f++) {
			try {
				dib.blockSeekIntLine(f);
				dib.blockReadLine(r, readOffset, x, w);
			} catch (Exception ex1) {
				jiLogManager.handleException(parentId, ex1);
				return false;
			}
			readOffset += readStride;
		}
		return true;
	}

	@Override
	public int getElem(
			final int bank,
			final int i) {
		if (writeOnly) {
			// don't read anything if it is write only
			// and especially don't latch on to any value
			return 0;
		}
		int offset;
		if ((i >= currentBufferedLineStart)
				&& (i < currentBufferedLineEnd)) {
			offset = i - currentBufferedLineStart;
		} else {
			getCorrectBand(i, true);
			offset = i % width;
		}
		// One int per pixel, returned as read, with no byte unpacking.
		return intBuf[offset];
	}

	@Override
	protected void getCorrectBand(
			final int i,
			final boolean loadBytes) {
		final int findLine = i / width;
		if (intBuf == null) {
			// One row of width ints, allocated once and reused.
			intBuf = jiFileUtils.allocateIntBuffer(
					width,
					width,
					1);
		}
		if (loadBytes) {
			if (!grabInts(0, findLine, width, 1, width, intBuf)) {
				throw new jiUncheckedException(new IOException(
						"Unable to retrieve image data on line " + findLine));
			}
		}
		currentBufferedLineStart = findLine * width;
		currentBufferedLineEnd = currentBufferedLineStart + width;
	}

	/**
	 * This interface always returns true. In other words it is always possible
	 * to retriever pixels as java int primitives.
	 * 
	 * @return Always returns true since a DataBufferIntDIB can always retrieve
	 *         its underlying pixel buffer as java int primitives
	 */
	@Override
	public boolean isIntSupported() {
		return true;
	}

	@Override
	public Long getChecksum() {
		// Row hashes are combined as 31*sum+hash, starting from 1. Any failed row makes the whole
		// checksum null, unlike the byte version.
		long sum = 1;
		final int[] buffer = new int[dib.getWidth()];
		for (int f = 0; f < dib.getHeight(); f++) {
			if (!grabInts(0,
					f,
					dib.getWidth(),
					1,
					dib.getWidth(),
					buffer)) {
				return null;
			}
			sum = 31 * sum + IntBuffer.wrap(buffer).hashCode();
		}
		return sum;
	}

}

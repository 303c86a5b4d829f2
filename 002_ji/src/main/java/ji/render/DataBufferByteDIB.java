package ji.render;

import java.util.zip.CRC32;

import ji.image.jiDIBRead;

import valritor.logging.jiLogManager;

/**
 * <p>
 * Class Description: Provides a way to gain access to the underlying pixel
 * buffer which may be stored in a file on disc.
 * </p>
 */
public class DataBufferByteDIB extends AbstractDataBufferDIB implements ByteGrabber, ChecksumProvider {

	/**
	 * One byte per sample, read from the DIB.
	 */
	protected DataBufferByteDIB(
			final jiDIBRead dib,
			final String parentId) {
				super(TYPE_BYTE,
						dib,
						1,
						parentId);
	}

	@Override
	public boolean grabBytes(
			final int x, final int y, final int w, final int h,
			final int readStride, final byte[] r) {
		int readOffset = 0;
		// Stops at the image height, so rows past the bottom are skipped and not treated as
		// failure.
		for (int f = y; (f < y + h)
				&& (f < height); f++) {
			try {
				dib.readbyteLine(f, r, x, w, readOffset);
			} catch (Exception ex1) {
				// Read errors are logged and reported as false, not thrown.
				jiLogManager.handleException(parentId, ex1);

				return false;
			}
			readOffset += readStride;
		}

		return true;
	}

	/**
	 * This interface always returns true. In other words it is always possible
	 * to retriever pixels as java byte primitives.
	 * 
	 * @return Always returns true since a DataBufferByteDIB can always retrieve
	 *         its underlying pixel buffer as java byte primitives
	 */
	@Override
	public boolean isByteSupported() {
		return true;
	}

	@Override
	public Long getChecksum() {
		final CRC32 c32 = new CRC32();
		final byte[] buffer = new byte[dib.getWidth()];
		for (int f = 0; f < dib.getHeight(); f++) {
			grabBytes(0,
					f,
					dib.getWidth(),
					1,
					dib.getWidth(),
					buffer);
			c32.update(buffer);
		}
		return c32.getValue();
	}
}

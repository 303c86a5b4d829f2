/*
 * Provides a writable raster that gives a full-size, untranslated child its own copy of a
 * file-backed buffer, and passes checksums through from its buffer.
 */
package ji.render;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class CustomRaster extends WritableRaster implements ChecksumProvider {
	public CustomRaster(
			final SampleModel sampleModel,
			final DataBuffer dataBuffer,
			final Point origin) {
		super(sampleModel, dataBuffer, origin);
	}

	@Override
	public WritableRaster createWritableChild(
			final int pw, final int ph,
			final int cw, final int ch,
			final int tx, final int ty,
			final int[] b) {
		// Only a child covering the whole raster at (0,0) with no translation gets a copied
		// buffer, which carries the cached row but shares the same file. Every other case,
		// including other buffer types, goes to WritableRaster's usual child.
		if ((tx == 0) && (ty == 0)
				&& (cw == width) && (ch == height)
				&& (pw == 0) && (ph == 0)) {
			if (dataBuffer instanceof DataBufferIntFile) {
				return new CustomRaster(sampleModel,
						new DataBufferIntFile((DataBufferIntFile) dataBuffer),
						new Point(0, 0));
			} else if (dataBuffer instanceof DataBufferByteFile) {
				return new CustomRaster(sampleModel,
						new DataBufferByteFile((DataBufferByteFile) dataBuffer),
						new Point(0, 0));
			}
		}
		return super.createWritableChild(pw, ph, cw, ch, tx, ty, b);
	}

	@Override
	public Long getChecksum() {
		// Returns null when the buffer offers no checksum.
		if (dataBuffer instanceof ChecksumProvider) {
			return ((ChecksumProvider) dataBuffer).getChecksum();
		}
		return null;
	}
}

/*
 * Exposes a DIB image as a read-only, row-cached buffer. getCorrectBand reads the whole row
 * containing an index through the subclass's grabBytes into the inherited byte row, which the
 * inherited getElem then unpacks. Writes are rejected, and releaseResources closes the DIB.
 */
package ji.render;

import java.io.IOException;

import ji.image.jiDIBRead;
import ji.io.jiFileUtils;
import ji.util.HasResources;
import ji.util.jiUncheckedException;

public abstract class AbstractDataBufferDIB extends AbstractDataBuffer implements HasResources {
	protected final jiDIBRead dib;
	protected final String parentId;

	protected AbstractDataBufferDIB(
			final int dataType,
			final jiDIBRead dib,
			final int bytesPerSample,
			final String parentId) {
		super(dataType,
				dib.getWidth(),
				dib.getHeight(),
				bytesPerSample);
		this.parentId = parentId;
		this.dib = dib;
	}

	protected abstract boolean grabBytes(
			final int x, final int y, final int w, final int h,
			final int readStride, final byte[] r);

	@Override
	protected void getCorrectBand(
			final int i,
			final boolean loadBytes) {
		final int findLine = i / width;
		if (writtenToByteBuf) {
		}
		// Allocated lazily on first access and reused for every later row.
		if (byteBuf == null) {
			byteBuf = jiFileUtils.allocateByteBuffer(
					width * bytesPerSample,
					bytesPerSample,
					bytesPerSample,
					parentId);
		}
		if (loadBytes) {
			// A failed read becomes an unchecked exception naming the line, so getElem never
			// returns stale data for the wrong row.
			if (!grabBytes(0, findLine, width, 1, width, byteBuf)) {
				throw new jiUncheckedException(new IOException(
						"Unable to retrieve image data on line " + findLine));
			}
		}
		currentBufferedLineStart = findLine * width;
		currentBufferedLineEnd = currentBufferedLineStart + width;
	}

	@Override
	public void setElem(
			final int bank,
			final int i,
			final int val) {
		throw new UnsupportedOperationException(
				"DataBufferDIB cannot write data into the DIB");
	}

	@Override
	public void releaseResources() {
		dib.close();
	}

}

/*
 * Provides an int-typed image buffer backed either by a jiFile holding bytesPerSample big-endian
 * bytes per pixel, or by a jiRenderFile. Only one row is held in memory: getCorrectBand writes the
 * dirty row back, then loads the row for the requested index. The inherited getElem and setElem
 * drive that path, while grabInts reads blocks directly. File usage is counted up in the
 * constructor and down in releaseResources, which also flushes the last dirty row before closing.
 */
package ji.render;

import java.io.IOException;
import java.util.Arrays;

import ji.io.jiFile;
import ji.io.jiFileUtils;
import ji.util.HasResources;
import ji.util.jiUncheckedException;
import ji.util.jiUtil2;

import valritor.logging.jiLogManager;

public class DataBufferIntFile extends AbstractDataBuffer implements HasResources, IntGrabber {
	private final jiRenderFile renderFile;
	private final jiFile file;
	private final String parentId;

	/**
	 * The copy shares the same file and render file but gets its own row bytes and window;
	 * writeOnly and the dirty flag keep their defaults, so the copy starts readable and clean.
	 */
	DataBufferIntFile(final DataBufferIntFile t) {
		super(TYPE_INT,
				t.width,
				t.height,
				t.bytesPerSample);
		this.parentId = t.parentId;
		this.renderFile = t.renderFile;
		this.file = t.file;
		if (t.byteBuf != null) {
			this.byteBuf = Arrays.copyOf(t.byteBuf, t.byteBuf.length);
		} else {
			this.byteBuf = null;
		}
		this.currentBufferedLineEnd = t.currentBufferedLineEnd;
		this.currentBufferedLineStart = t.currentBufferedLineStart;
	}

	/**
	 * Render-file mode always uses 4 bytes per sample and starts a grab here, which
	 * releaseResources ends.
	 */
	protected DataBufferIntFile(
			final jiRenderFile renderFile,
			final String parentId) {
		super(TYPE_INT,
				renderFile.getWidth(),
				renderFile.getHeight(), 4);
		this.parentId = parentId;
		this.renderFile = renderFile;
		renderFile.startGrab();
		this.file = null;
	}

	/**
	 * The usage count raised here is lowered in releaseResources, which may then delete the file.
	 */
	public DataBufferIntFile(
			final jiFile f,
			final int width,
			final int height,
			final int bytesPerSample,
			final boolean writeOnly,
			final String parentId) {
		super(TYPE_INT, width, height, bytesPerSample);
		this.parentId = parentId;
		this.renderFile = null;
		this.file = f;
		if (f != null) {
			jiUtil2.increaseFileUsage(file, parentId);
		}
		this.writeOnly = writeOnly;
	}

	public void setWriteOnly(final boolean writeOnly) {
		this.writeOnly = writeOnly;
	}

	@Override
	public boolean grabInts(
			final int x, final int y, final int w, final int h,
			final int readStride, final int[] r) {
		// Write-only buffers refuse bulk reads rather than return unwritten data.
		if (writeOnly) {
			return false;
		}
		if (renderFile != null) {
			return renderFile.grabInts(x, y, w, h, r);
		} else if (file != null) {
			try {
				// Byte offset of pixel (x,y+j), e.g. y 2, x 5, width 100, 4 bytes gives
				// 2*400+20=820. Each row of w pixels is placed in r at j*readStride, each pixel
				// unpacked big-endian from its bytesPerSample bytes as getElem does.
				final byte[] row = new byte[w * bytesPerSample];
				for (int j = 0; j < h; j++) {
					file.seek(((y + j) * width + x) * bytesPerSample);
					file.read(row);
					for (int k = 0, b = 0; k < w; k++) {
						int z = 0;
						for (int n = 0; n < bytesPerSample; n++) {
							z = (z << 8) | (row[b++] & 0xff);
						}
						r[j * readStride + k] = z;
					}
				}
				return true;
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
		}
		return false;
	}

	@Override
	protected void getCorrectBand(
			final int i,
			final boolean loadBytes) {
		final int findLine = i / width;
		// Flushes the dirty row back to the line that was cached. This
		// has the same limits as in DataBufferByteFile.
		flushBufferedLine();
		// Allocated lazily on first access and reused for every later row.
		if (byteBuf == null) {
			byteBuf = jiFileUtils.allocateByteBuffer(
					width * bytesPerSample,
					bytesPerSample,
					bytesPerSample,
					parentId);
		}
		// Writes load the row first too, unless write only, so untouched pixels keep their own
		// row's bytes.
		if (loadBytes || !writeOnly) {
			if (renderFile != null) {
				if (!renderFile.grabBytes(0, findLine, width, 1, byteBuf)) {
					throw new jiUncheckedException(new IOException(
							"Unable to retrieve image data on line " + findLine));
				}
			} else {
				try {
					file.seek(findLine
							* width * bytesPerSample);
					file.read(byteBuf);
				} catch (final IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		// The window is set even when nothing was read, so later hits in this row write into the
		// cached bytes.
		currentBufferedLineStart = findLine * width;
		currentBufferedLineEnd = currentBufferedLineStart + width;
	}

	/**
	 * Writes the row back at its own byte offset, e.g. row start 300 with 3 bytes per sample gives
	 * offset 900.
	 */
	private void flushBufferedLine() {
		if (writtenToByteBuf && (byteBuf != null)) {
			try {
				file.seek(currentBufferedLineStart
						* bytesPerSample);
				file.write(byteBuf);
				// The flag is cleared only after a successful write, so a failed write leaves the
				// row dirty.
				writtenToByteBuf = false;
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Flush must precede close so the last edited row reaches the file; any failure is logged, not
	 * thrown.
	 */
	@Override
	public void releaseResources() {
		if (renderFile != null) {
			renderFile.releaseResources();
		}
		if (file != null) {
			try {
				flushBufferedLine();
				file.close();
				jiUtil2.decreaseFileUsageAndDeleteIfUnused(file, parentId);
			} catch (final Throwable t) {
				jiLogManager.handleException(parentId, t);
			}
		}
	}

	/**
	 * Always true: this buffer can always hand out pixels as ints.
	 */
	@Override
	public boolean isIntSupported() {
		return true;
	}

	public jiRenderFile getRenderFile() {
		return renderFile;
	}
}

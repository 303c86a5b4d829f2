package ji.render;

import java.awt.image.DataBuffer;
import java.io.IOException;
import java.util.Arrays;

import ji.io.jiFile;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.util.HasResources;
import ji.util.jiUncheckedException;

/**
 * <p>
 * Class Description: Provides a way to gain access to the underlying pixel
 * buffer which may be stored in a file on disc.
 * </p>
 */
public class DataBufferByteFile extends DataBuffer implements HasResources, ByteGrabber {
	private byte[] byteBuf;
	private int currentBufferedLineStart = -1; // so forces a buffer read
	private int currentBufferedLineEnd = -1;
	private boolean writtenToByteBuf = false;
	private boolean writeOnly = false;
	private final int width;
	private final jiRenderFile renderFile;
	private final jiFile file;
	private final String parentId;

	/**
	 * Copy constructor: shares the file and render file but copies the cached row, so writes to
	 * the copy's row stay apart until flushed. The dirty flag and writeOnly are not copied.
	 */
	DataBufferByteFile(final DataBufferByteFile t) {
		super(TYPE_BYTE, t.size);
		this.parentId = t.parentId;
		this.file = t.file;
		this.renderFile = t.renderFile;
		this.width = t.width;
		if (t.byteBuf != null) {
			this.byteBuf = Arrays.copyOf(t.byteBuf, t.byteBuf.length);
		}
		this.currentBufferedLineEnd = t.currentBufferedLineEnd;
		this.currentBufferedLineStart = t.currentBufferedLineStart;
	}

	protected DataBufferByteFile(
			final jiRenderFile renderFile,
			final String parentId) {
		super(TYPE_BYTE, renderFile.getWidth() * renderFile.getHeight());
		this.parentId = parentId;
		this.renderFile = renderFile;
		// Starts the render file's grab before any row is read.
		renderFile.startGrab();
		this.width = renderFile.getWidth();
		this.file = null;
	}

	public DataBufferByteFile(
			final jiFile f,
			final int width,
			final int height,
			final boolean writeOnly,
			final String parentId) {
		super(TYPE_BYTE, width * height);
		this.parentId = parentId;
		this.renderFile = null;
		this.file = f;
		this.width = width;
		this.writeOnly = writeOnly;
	}

	public void setWriteOnly(final boolean writeOnly) {
		this.writeOnly = writeOnly;
	}

	@Override
	public boolean grabBytes(
			final int x, final int y, final int w, final int h,
			final int readStride, final byte[] r) {
		if (writeOnly) {
			return false;
		}
		if (renderFile != null) {
			return renderFile.grabBytes(x, y, w, h, r);
		} else if (file != null) {
			try {
				// One byte per pixel, so the file offset of each row is (y+j)*width+x. Each row of
				// w bytes is placed in r at j*readStride.
				final byte[] row = new byte[w];
				for (int j = 0; j < h; j++) {
					file.seek((y + j) * width + x);
					file.read(row);
					System.arraycopy(row, 0, r, j * readStride, w);
				}
				return true;
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
		}
		return false;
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
		// Returns the byte as an unsigned value 0-255.
		return byteBuf[offset] & 0xFF;
	}

	private void getCorrectBand(
			final int i,
			final boolean loadBytes) {
		final int findLine = i / width;
		if (renderFile != null) {
			// Rows are read at this buffer's width, so a render file of any other width is
			// refused.
			if (width != renderFile.getWidth()) {
				throw new IllegalStateException(
						"jiRenderFile has a different width to DataBufferByteFile");
			}
		}
		// Writes the dirty row back at the line it was cached from. With no file set, this path
		// throws NullPointerException.
		flushBufferedLine();
		if (byteBuf == null) {
			byteBuf = jiFileUtils.allocateByteBuffer(
					width,
					1,
					1,
					parentId);
		}
		if (loadBytes) {
			if (renderFile != null) {
				if (!renderFile.grabBytes(0, findLine, width, 1, byteBuf)) {
					throw new jiUncheckedException(new IOException(
							"Unable to retrieve image data on line " + findLine));
				}
			} else {
				// When there is no render file, file must be non-null here.
				try {
					file.seek(findLine * width);
					file.read(byteBuf);
				} catch (final IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		currentBufferedLineStart = findLine * width;
		currentBufferedLineEnd = currentBufferedLineStart + width;
	}

	private void flushBufferedLine() {
		if (writtenToByteBuf && (byteBuf != null) && (currentBufferedLineStart >= 0)) {
			try {
				file.seek(currentBufferedLineStart);
				file.write(byteBuf);
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
			writtenToByteBuf = false;
		}
	}

	@Override
	public void setElem(
			final int bank,
			final int i,
			final int val) {
		int offset;
		if ((i >= currentBufferedLineStart)
				&& (i < currentBufferedLineEnd)) {
			offset = i - currentBufferedLineStart;
		} else {
			// Writes load the row first unless write only, in which case the row starts cleared.
			getCorrectBand(i, !writeOnly);
			if (writeOnly) {
				Arrays.fill(byteBuf, (byte) 0);
			}
			offset = i % width;
		}
		byteBuf[offset] = (byte) val;
		writtenToByteBuf = true;
	}

	@Override
	public void releaseResources() {
		if (renderFile != null) {
			renderFile.releaseResources();
		}
		if (file != null) {
			flushBufferedLine();
		}
		// Closes the file quietly; file may be null when a render file was used.
		jiIOUtil.closeQuietly(file);
	}

	/**
	 * This interface always returns true. In other words it is always possible
	 * to retriever pixels as java byte primitives.
	 * 
	 * @return Always returns true since a DataBufferByteFile can always retrieve
	 *         its underlying pixel buffer as java byte primitives
	 */
	@Override
	public boolean isByteSupported() {
		return true;
	}

	public jiRenderFile getRenderFile() {
		return renderFile;
	}
}

/*
 * Serves rows of a read-only image from one of several stores: run-length rows of shorts in
 * memory, run-length rows of bytes in a block file when highMem is set, raw big-endian ints in the
 * block file, per-row colour lines (raw or colour/length pairs) indexed by blockIndex, or a flat
 * byte array. All run-length decoding goes through the private decompressLine, which packs pixels
 * as bits in bytes, bits in ints, or one byte per pixel. The file readers keep a buffered window
 * in shared fields, so blockSeekIntLine must run before blockReadLine, and readOnlyCopy starts
 * with an empty window. Every read refreshes the last-access time.
 */
package ji.image;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import ji.io.jiFileRead;
import ji.util.jiUtil2;

import valritor.logging.jiLogManager;

public class jiReadableDIB implements jiDIBRead {

	/**
	 * Size of intColorsFound; getSingleColor answers only when numColorsFound equals one less than
	 * this.
	 */
	protected static final int NUM_MAX_COLORS = 2;
	protected static final int TOO_MANY_COLORS = 3;
	protected final String parentId;

	/**
	 * Per-row run lengths as shorts, used when highMem is false; a null list makes the mono-line
	 * and in-memory decode paths return nothing.
	 */
	protected List<short[]> compressedLines;
	protected boolean highMem;

	protected int width;
	protected int height;
	protected int[] intPalette;
	protected byte[] byteImageData;
	protected boolean rotated180;
	protected int compressMode;
	/**
	 * Three longs per row: the row's file offset, the count of ints stored, and the row mode (0
	 * raw colours, 1 colour/length pairs).
	 */
	protected long[] blockIndex;
	/**
	 * Row offsets used in place of blockIndex's first entry once doneIndexPointers is set.
	 */
	protected long[] blockIndexPointers;
	protected boolean colorFileCaching;
	protected boolean doColorInRAM;
	protected boolean doneIndexPointers;
	/**
	 * Per-row colour ints kept in memory; read only when doColorInRAM is set and colorFileCaching
	 * is not.
	 */
	protected int[][] colorLines;
	protected boolean disabledColorCompression = true;
	protected boolean fillNeeded = true;
	protected boolean dibFailed;
	protected Compression compression = Compression.C_NONE;
	protected int maxWidthBytes;
	/**
	 * Byte count of each row's stored runs in the block file, paired with numLinePointers, which
	 * holds the row's offset relative to fileOffset.
	 */
	protected int[] numLineBytes;
	protected int[] numLinePointers;
	protected long fileOffset;
	/**
	 * Capacity of byteBuffer as allocated by readblockLine; readIntArrayWithWidth allocates at
	 * least 102400 bytes instead.
	 */
	protected int byteBufferSize = 1024 * 256;
	protected boolean blockWrite = true;
	protected String dibKey;
	protected int imageMemory;
	protected int pixelDepth;
	protected int numColorsFound;
	/**
	 * Element 0 holds the single colour found, read as a palette index when a palette exists and
	 * as an RGB value otherwise.
	 */
	protected final long[] intColorsFound;
	protected final AtomicBoolean generated;
	protected final AtomicBoolean cached;
	protected final AtomicLong timeLastAccessed;

	public jiFileRead getBlockDataFile() throws Exception {
		return blockDataFile;
	}

	/**
	 * Resets the window markers to -1 and drops both buffers so a later read refills from scratch;
	 * the file reference is cleared in finally even when closing fails.
	 */
	public void closeBlockFile() {
		try {
			readBufferStart = -1;
			readBufferPointer = -1;

			readBuffer = null;
			byteBuffer = null;

			if (blockDataFile != null) {
				blockDataFile.close();
				// Balances the usage count raised when a copy opened this file.
				jiUtil2.decreaseFileUsageAndDeleteIfUnused(blockDataFile, parentId);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		} finally {
			blockDataFile = null;
		}
	}

	/**
	 * The copy shares the same array and list references as this object, gets its own block file
	 * from that file's readOnlyCopy, and starts with no read buffers and window markers at -1.
	 */
	@Override
	public jiDIBRead readOnlyCopy() throws Exception {
		return new jiReadableDIB(parentId, compressedLines, highMem, width, height, intPalette, byteImageData, rotated180,
				compressMode, blockIndex, blockIndexPointers, colorFileCaching, doColorInRAM, doneIndexPointers, colorLines,
				disabledColorCompression, fillNeeded, dibFailed, compression, maxWidthBytes, numLineBytes, numLinePointers,
				fileOffset, byteBufferSize, blockWrite, dibKey, imageMemory, pixelDepth, blockDataFile, generated.get(),
				cached.get(), timeLastAccessed.get(), numColorsFound, intColorsFound);
	}

	/**
	 * Leaves every other field at its default, so colour compression is disabled and compression
	 * is C_NONE until a subclass or copy sets them.
	 */
	public jiReadableDIB(String parentId, String dibKey) {
		this.parentId = parentId;
		this.dibKey = dibKey;
		generated = new AtomicBoolean();
		cached = new AtomicBoolean();
		timeLastAccessed = new AtomicLong(System.currentTimeMillis());
		intColorsFound = new long[NUM_MAX_COLORS];
	}

	public jiReadableDIB(String parentId, List<short[]> compressedLines2, boolean highMem, int width, int height,
			int[] intPalette, byte[] byteImageData, boolean rotated180, int compressMode, long[] blockIndex,
			long[] blockIndexPointers, boolean colorFileCaching, boolean doColorInRAM, boolean doneIndexPointers,
			int[][] colorLines, boolean disabledColorCompression, boolean fillNeeded, boolean dibFailed,
			Compression compression, int maxWidthBytes, int[] numLineBytes, int[] numLinePointers, long fileOffset,
			int byteBufferSize, boolean blockWrite, String dibKey, int imageMemory, int pixelDepth, jiFileRead blockFile,
			boolean isGenerated, boolean isCached, long lastAccessedMillis, int numColorsFound, long[] intColorsFound)
			throws IOException {
		this.parentId = parentId;
		// Wraps the caller's list in a read-only view; the rows themselves are still shared.
		this.compressedLines = compressedLines2 == null ? null : Collections.unmodifiableList(compressedLines2);
		this.highMem = highMem;
		this.width = width;
		this.height = height;
		this.intPalette = intPalette;
		this.byteImageData = byteImageData;
		this.rotated180 = rotated180;
		this.compressMode = compressMode;
		this.blockIndex = blockIndex;
		this.blockIndexPointers = blockIndexPointers;
		this.colorFileCaching = colorFileCaching;
		this.doColorInRAM = doColorInRAM;
		this.doneIndexPointers = doneIndexPointers;
		this.colorLines = colorLines;
		this.disabledColorCompression = disabledColorCompression;
		this.fillNeeded = fillNeeded;
		this.dibFailed = dibFailed;
		this.compression = compression;
		this.maxWidthBytes = maxWidthBytes;
		this.numLineBytes = numLineBytes;
		this.numLinePointers = numLinePointers;
		this.fileOffset = fileOffset;
		this.byteBufferSize = byteBufferSize;
		this.blockWrite = blockWrite;
		this.dibKey = dibKey;
		this.imageMemory = imageMemory;
		this.pixelDepth = pixelDepth;
		// Each copy holds its own handle and raises the file's usage count, which closeBlockFile
		// lowers again.
		if (blockFile != null) {
			this.blockDataFile = blockFile.readOnlyCopy();
			jiUtil2.increaseFileUsage(blockDataFile, parentId);
		}
		this.generated = new AtomicBoolean(isGenerated);
		this.cached = new AtomicBoolean(isCached);
		this.timeLastAccessed = new AtomicLong(lastAccessedMillis);
		this.numColorsFound = numColorsFound;
		this.intColorsFound = intColorsFound;
	}

	/**
	 * Returns one row packed eight pixels per byte, high bit first, or null when there is no
	 * compressed list, the row is out of range, the row is null or a read fails. Example: width 50
	 * gives 7 bytes, padded to 8 when wordAlign is set.
	 */
	@Override
	public final byte[] getMonoLineAsBitPackedStream(int row, boolean wordAlign) {
		updateAccessTime();
		try {
			byte[] result = null;
			// Checked even on the highMem path, which reads the file instead of this list.
			if (compressedLines == null) {
				return null;
			}
			if (highMem) {
				int lineBytes = getMaxWidthBytes();

				// Bytes past the row's stored runs stay zero, and zero-length runs set no pixels
				// when decoded.
				byte[] blockBuffer = new byte[lineBytes];
				readblockLine(row, blockBuffer, 0);
				short[] buf = new short[lineBytes];
				// widen each unsigned run byte to a short
				for (int k = 0; k < lineBytes; k++) {
					buf[k] = (short) (blockBuffer[k] & 0xFF);
				}
				result = decompressMonoLineToBitStream(buf, width);
			} else {
				if (row >= compressedLines.size()) {
					return null;
				}
				short[] buf = compressedLines.get(row);
				if (buf == null) {
					return null;
				}
				result = decompressMonoLineToBitStream(buf, width);
			}
			if (!wordAlign) {
				return result;
			}
			int paddedWidth = result.length;
			// Rounds up to a multiple of four bytes: 7 bytes gives 7 % 4 = 3, so 1 is added to
			// reach 8.
			if (paddedWidth % 4 > 0) {
				paddedWidth += 4 - paddedWidth % 4;
			}
			if (paddedWidth == result.length) {
				return result;
			}
			byte[] newResult = new byte[paddedWidth];
			System.arraycopy(result, 0, newResult, 0, result.length);
			return newResult;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return null;
	}

	private final byte[] decompressMonoLineToBitStream(short[] buf, int width2) {
		byte[] result;
		// Addition binds tighter than &, so this rounds width2 up to a multiple of 8, for example
		// 13 becomes 16 and the result is 2 bytes.
		int paddedWidth = width2 + 7 & ~7;
		result = new byte[paddedWidth / 8];
		decompressLine(result, 0, DataFormat.BIT8RAW, 0, paddedWidth, buf, 4, buf.length);
		updateAccessTime();
		return result;

	}

	protected final void updateAccessTime() {
		timeLastAccessed.set(System.currentTimeMillis());
	}

	@Override
	public final int[] getPalette() {
		return intPalette;
	}

	@Override
	public final byte[] getByteImageData() {
		updateAccessTime();
		return byteImageData;
	}

	@Override
	public final void blockSeekIntLine(int line) throws Exception {
		if (rotated180) {
			line = height - line - 1;
		}

		rleLineCounterRead = line;
		readBufferStart = line * width;

		updateAccessTime();
	}

	/**
	 * Passes its second argument as the pixel count, with destination offset and source position
	 * both 0.
	 */
	@Override
	public boolean blockReadLine(int[] buf, int start) throws Exception {
		return blockReadLine(buf, 0, 0, start);
	}

	/**
	 * Fills width pixels into buf starting at start, taken from source column pos of the row
	 * chosen by blockSeekIntLine. With compressed colour storage the row's mode selects raw ints
	 * or colour/length pairs from the file or from colorLines; otherwise the raw int file is read
	 * through blockRead.
	 */
	@Override
	public boolean blockReadLine(int[] buf, int start, int pos, int width) throws Exception {
		boolean success = false;
		if (store24BitColorInCompressedFormat()) {
			int numColors = 0;
			int compressLineMode = 0;
			numColors = (int) blockIndex[1 + rleLineCounterRead * 3];
			compressLineMode = (int) blockIndex[2 + rleLineCounterRead * 3];
			// The file is used whenever colours are not held only in memory, and it is positioned
			// at the row's stored offset first.
			if (colorFileCaching || !doColorInRAM) {
				if (doneIndexPointers) {
					getBlockDataFile().seek(blockIndexPointers[rleLineCounterRead * 3]);
				} else {
					getBlockDataFile().seek(blockIndex[rleLineCounterRead * 3]);
				}
			}
			if (compressLineMode == 0) {
				if (colorFileCaching || !doColorInRAM) {
					if (readIntArrayWithWidth(getBlockDataFile(), buf, start, pos, width) > 0) {
						success = true;
					}
				} else if (colorLines[rleLineCounterRead] != null && colorLines[rleLineCounterRead].length > 0) {
					System.arraycopy(colorLines[rleLineCounterRead], pos, buf, start, width);
					success = true;
				}
			} else if (compressLineMode == 1) {
				// Scratch array sized for width pairs; only numColors entries are filled and
				// decoded.
				int[] rlebuf = getTemporaryRleInts(this.width * 2);

				if (colorFileCaching || !doColorInRAM) {
					if (readIntArray(getBlockDataFile(), rlebuf, 0, 0, numColors) > 0) {
						success = true;
					}
				} else if (colorLines[rleLineCounterRead] != null && colorLines[rleLineCounterRead].length > 0) {
					System.arraycopy(colorLines[rleLineCounterRead], 0, rlebuf, 0, numColors);
					success = true;
				}

				int currentColor = 0;
				int numThisColor = 0;
				int lastPos = 0;
				// Counts pixels still owed to buf. Example: pos 3, width 4, pairs (A,2),(B,5): the
				// first run ends at 2 before pos and is skipped, the second ends at 7, so 4 pixels
				// of B are written.
				int carryover = width;

				// rlebuf holds (color, run length) pairs
				for (int i = 0; i < numColors; i++) {
					currentColor = rlebuf[i];
					i++;
					numThisColor = rlebuf[i];
					int endPos = lastPos + numThisColor;
					if (lastPos >= pos) {
						if (numThisColor > carryover) {
							Arrays.fill(buf, start, start + carryover, currentColor);
							break;
						}
						Arrays.fill(buf, start, start + numThisColor, currentColor);
						carryover -= numThisColor;
						start += numThisColor;
					} else if (endPos >= pos) {
						// run starts before the requested position; only its tail is visible
						int visible = endPos - pos;
						if (visible > carryover) {
							Arrays.fill(buf, start, start + carryover, currentColor);
							break;
						}
						Arrays.fill(buf, start, start + visible, currentColor);
						carryover -= visible;
						start += visible;
					}
					lastPos = endPos;
				}

			}

			// Mirrors the first width entries of buf, reading from a clone so entries are not
			// overwritten before they are moved.
			if (rotated180 && success) {
				int[] bu3 = buf.clone();
				for (int i = 0; i < width; i++) {
					buf[i] = bu3[width - i - 1];
				}
			}
		} else if (blockRead(buf, start, pos, width) > 0) {
			success = true;
		}
		updateAccessTime();
		return success;
	}

	/**
	 * Returns a scratch array of at least i ints, reused across calls until it is collected or too
	 * short; it may be longer than asked for and hold old contents. The two methods that follow
	 * work the same way for byte and int lines.
	 */
	protected int[] getTemporaryRleInts(int i) {
		int[] rlebuf = null;
		if (rleIntRef == null || (rlebuf = rleIntRef.get()) == null || rlebuf.length < i) {
			rlebuf = new int[i];
			rleIntRef = new WeakReference<int[]>(rlebuf);
		}
		return rlebuf;
	}

	protected byte[] getTemporaryByteLine(int i) {
		byte[] rlebuf = null;
		if (tempByteLine == null || (rlebuf = tempByteLine.get()) == null || rlebuf.length < i) {
			rlebuf = new byte[i];
			tempByteLine = new WeakReference<byte[]>(rlebuf);
		}
		return rlebuf;
	}

	protected int[] getTemporaryIntLine(int i) {
		int[] rlebuf = null;
		if (tempIntLine == null || (rlebuf = tempIntLine.get()) == null || rlebuf.length < i) {
			rlebuf = new int[i];
			tempIntLine = new WeakReference<int[]>(rlebuf);
		}
		return rlebuf;
	}

	/**
	 * Colour lines are compressed only when compressMode is 1 and compression has been enabled;
	 * disabledColorCompression starts true.
	 */
	protected final boolean store24BitColorInCompressedFormat() {
		return compressMode == 1 && !disabledColorCompression;

	}

	/**
	 * Reads length minus pos ints after skipping pos ints.
	 */
	protected final int readIntArray(jiFileRead dataFile, int[] buf, int start, int pos, int length) throws Exception {
		return readIntArrayWithWidth(dataFile, buf, start, pos, length - pos);
	}

	/**
	 * Reads width ints, high byte first, after skipping pos ints from the file's current position.
	 * Returns the count of bytes read, not ints, so callers only test it for a positive value.
	 * Reading stops at the first read that returns nothing.
	 */
	private final int readIntArrayWithWidth(jiFileRead dataFile, int[] buf, int start, int pos, int width)
			throws Exception {
		int lengthTempRead = 0;
		if (buf == null) {
			return 0;
		}
		int length = width * 4;
		int numRead = 0;
		int pos2 = start;
		if (byteBuffer == null || byteBuffer.length < 4) {
			byteBuffer = new byte[Math.max(byteBufferSize, 102400)];
		}
		byte[] tbuffer = byteBuffer;

		if (pos > 0) {
			dataFile.seek(dataFile.getFilePointer() + pos * 4);
		}

		while (length > 0) {
			int len = Math.min(tbuffer.length, length);
			// Each chunk is trimmed to a multiple of four so no int is split across chunks.
			int align = len % 4;
			if (align != 0) {
				len -= align;
			}
			// A zero-length chunk would never reduce length, so the loop would never end.
			if (len == 0) {
				throw new RuntimeException("Reading ints but not on a 4-byte boundary.");
			}
			numRead = dataFile.read(tbuffer, 0, len);

			if (numRead > 0) {
				lengthTempRead += numRead;
				int x = 0;
				while (x < numRead) {
					buf[pos2] = (tbuffer[x] & 0x000000FF) << 24;
					buf[pos2] = buf[pos2] | (tbuffer[x + 1] & 0x000000FF) << 16;
					buf[pos2] = buf[pos2] | (tbuffer[x + 2] & 0x000000FF) << 8;
					buf[pos2] = buf[pos2] | (tbuffer[x + 3] & 0x000000FF);

					x += 4;
					pos2++;
				}
				length -= numRead;
			} else {
				break;
			}
		}
		return lengthTempRead;
	}

	/**
	 * Here pos is the destination offset and start the column within the row, the reverse of the
	 * caller's naming. readBuffer holds a window of ints starting at int index readBufferPointer;
	 * a request inside it is copied without file access. Example: width 1000, row 5, column 10
	 * gives index 5010, a hit when the window starts at 5000. Returns length on a hit and the
	 * refill's byte count otherwise.
	 */
	private final int blockRead(int[] arr, int pos, int start, int length) throws Exception {
		int numReadNew = 0;
		long readBufferStartTemp = readBufferStart + start;

		if (getBlockDataFile() != null) {
			// The window is capped at 102400 ints and at the file's length value.
			int bufferSize = Math.min(102400, (int) getBlockDataFile().length());
			if (readBuffer == null) {
				readBuffer = new int[bufferSize];
			}
			if (readBufferStartTemp + length <= readBufferPointer + bufferSize && readBufferStartTemp >= readBufferPointer
					&& readBufferPointer >= 0) {
				numReadNew = length;
			} else {
				if (rotated180) {
					// Both branches refill from index times four bytes; only this one clamps the
					// offset at 0.
					long p = Math.max(readBufferStartTemp * 4, 0);
					getBlockDataFile().seek(p);
					numReadNew = readIntArray(getBlockDataFile(), readBuffer, 0, 0, bufferSize);
					readBufferPointer = readBufferStartTemp;
				} else {
					getBlockDataFile().seek(readBufferStartTemp * 4);
					numReadNew = readIntArray(getBlockDataFile(), readBuffer, 0, 0, bufferSize);
					readBufferPointer = readBufferStartTemp;
				}
			}
			int x = pos;

			int a = (int) (readBufferStartTemp - readBufferPointer);
			int b = a + length;

			// Rotated rows are copied right to left.
			if (rotated180) {
				for (int z = b - 1; z >= a; z--) {
					arr[x++] = readBuffer[z];
				}
			} else {
				for (int z = a; z < b; z++) {
					arr[x++] = readBuffer[z];
				}

			}
		}
		updateAccessTime();
		return numReadNew;
	}

	protected byte[] byteBuffer;
	/**
	 * Shared by both file paths with different meanings: blockRead stores the int index where its
	 * window starts, while readblockLine stores the byte file position just past its window.
	 */
	protected long readBufferPointer = -1;
	protected int[] readBuffer;
	protected jiFileRead blockDataFile;
	protected int rleLineCounterRead;
	/**
	 * blockSeekIntLine sets this to a row's first int index, readblockLine to the byte offset
	 * where its window starts.
	 */
	protected long readBufferStart = -1;
	private WeakReference<int[]> rleIntsRef = null;
	private WeakReference<int[]> rleIntRef;
	private WeakReference<int[]> tempIntLine;
	private WeakReference<byte[]> tempByteLine;

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final boolean isFillNeeded() {
		return fillNeeded;
	}

	@Override
	public boolean isFailed() {
		return dibFailed;
	}

	@Override
	public final Compression getCompression() {
		return compression;
	}

	@Override
	public final int getMaxWidthBytes() {
		return maxWidthBytes;
	}

	/**
	 * Copies the stored run bytes of one row into buffer at offset, through a byte window that is
	 * refilled when the row lies before or after it, runs past the buffer, or nothing has been
	 * read yet.
	 */
	@Override
	public final void readblockLine(int line, byte[] buffer, int offset) throws Exception {
		if (getBlockDataFile() != null) {
			long pos = numLinePointers[line] + fileOffset;
			int pos2 = (int) (pos - readBufferStart) + numLineBytes[line];
			if (byteBuffer == null) {
				byteBuffer = new byte[byteBufferSize];
			}
			if (pos > readBufferPointer || pos < readBufferStart || readBufferPointer < 0 || pos2 > byteBuffer.length) {
				if (rotated180) {
					// When rotated the window is placed to end at the row's last byte, so rows are
					// usually read from the bottom up.
					long p = Math.max(pos + numLineBytes[line] - byteBufferSize, 0);

					getBlockDataFile().seek(p);
					readBufferStart = p;
				} else {
					getBlockDataFile().seek(pos);
					readBufferStart = pos;
				}
				getBlockDataFile().read(byteBuffer, 0, byteBufferSize);
				readBufferPointer = getBlockDataFile().getFilePointer();
			}
			int x = offset;

			int a = (int) (pos - readBufferStart);
			int b = a + numLineBytes[line];

			// Reversing the run bytes mirrors the row. With an even count the reversed list would
			// begin with a set run, so a zero-length skip run is written first; for example runs
			// [2,3] on a 5-pixel row become [0,3,2], setting pixels 0 to 2 instead of 2 to 4.
			if (rotated180) {
				if (numLineBytes[line] % 2 > 0) {
					for (int z = b - 1; z >= a; z--) {
						buffer[x++] = byteBuffer[z];
					}
				} else {
					buffer[x++] = (byte) 0;
					for (int z = b - 1; z >= a; z--) {
						buffer[x++] = byteBuffer[z];
					}
				}
			} else {
				for (int z = a; z < b; z++) {
					buffer[x++] = byteBuffer[z];
				}

			}
		}
		updateAccessTime();
	}

	@Override
	public final boolean isHighMem() {
		return highMem;
	}

	@Override
	public final List<short[]> getImageLists() {
		return compressedLines;
	}

	@Override
	public final boolean isBlockWrite() {
		return blockWrite;
	}

	@Override
	public final void readbyteLine(int line, byte[] buffer2) throws Exception {
		readbyteLine(line, buffer2, 0, width, 0);
	}

	/**
	 * Here width is the pixel count and this.width the image width. With a block file, pixelDepth
	 * 1 decodes runs to one byte per pixel (1 set, 0 clear), other depths read one byte per pixel
	 * at line * this.width + start; without a file the flat array or the compressed list is used.
	 */
	@Override
	public final void readbyteLine(int line, byte[] buffer, int start, int width, int offset) throws Exception {
		if (getBlockDataFile() != null) {
			if (pixelDepth == 1) {
				decompressToBytes(this, line, 0, buffer, offset, DataFormat.BIT32OVER4BYTES, offset, width, start,
						start + width);
			} else {
				getBlockDataFile().seek(line * this.width + start);
				getBlockDataFile().read(buffer, offset, width);
			}
		} else if (blockWrite && byteImageData != null) {
			if (pixelDepth == 4) {

			} else {
				int lineIndex = line * this.width;
				System.arraycopy(byteImageData, lineIndex + start, buffer, offset, width);
			}
		} else if (compressedLines != null) {
			decompressToBytes(this, line, 0, buffer, offset, DataFormat.BIT32OVER4BYTES, offset, width, start,
					start + width);
		}
		updateAccessTime();
	}

	/**
	 * Setting or reading the cached flag also counts as an access.
	 */
	@Override
	public final void setCached(boolean isCached) {
		updateAccessTime();
		cached.set(isCached);
	}

	@Override
	public final long getTimeLastAccessed() {
		return timeLastAccessed.get();
	}

	@Override
	public String getKey() {
		return dibKey;
	}

	@Override
	public final boolean isCached() {
		updateAccessTime();
		return cached.get();
	}

	@Override
	public final long getImageMemory() {
		return imageMemory;
	}

	@Override
	public final int getPixelDepth() {
		return pixelDepth;
	}

	@Override
	public boolean isGenerated() {
		return generated.get();
	}

	@Override
	public void close() {
		closeBlockFile();
	}

	/**
	 * Returns a colour only when exactly one colour was found, and null otherwise.
	 */
	@Override
	public Color getSingleColor() {
		if (numColorsFound == NUM_MAX_COLORS - 1) {
			if (intPalette != null) {
				return new Color(intPalette[(int) intColorsFound[0]]);
			} else {
				return new Color((int) intColorsFound[0]);
			}
		}
		return null;
	}

	/**
	 * BIT8RAW packs eight pixels per byte and BIT32RAW 32 per int, high bit first at absolute
	 * pixel positions; BIT32OVER4BYTES writes byte value 1 per set pixel, counted from
	 * imageStartX.
	 */
	private static enum DataFormat {
		BIT8RAW, BIT32RAW, BIT32OVER4BYTES;
	}

	/**
	 * The highMem path: clears dest from p for len entries, reads the row's run bytes into a
	 * scratch line and decodes them as bits in ints. Logs and returns false if any step throws.
	 */
	private final boolean decompressLineOfBytes(jiDIBRead monoDIB, int line, int j, int[][] intSrcArray, int p, int len,
			int imageStartX, int imageEndX) {
		try {
			int[] dest = intSrcArray[j];
			int numWords = getMaxWidthBytes();
			Arrays.fill(dest, p, p + len, 0);
			byte[] temp = getTemporaryByteLine(numWords);
			readblockLine(line, temp, 0);

			decompressLine(dest, 0, DataFormat.BIT32RAW, imageStartX, imageEndX, temp, 8, temp.length);
			return true;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return false;
	}

	/**
	 * Decodes one row into intSrcArray[j]; returns false without writing when the row or j is out
	 * of range, or after logging a failure.
	 */
	@Override
	public final boolean decompressLine(jiDIBRead monoDIB, int line, int j, int[][] intSrcArray, int p, int len,
			int imageStartX, int imageEndX) {
		if (highMem) {
			return decompressLineOfBytes(monoDIB, line, j, intSrcArray, p, len, imageStartX, imageEndX);
		}

		try {
			List<short[]> temp2 = compressedLines;
			if (line < temp2.size() && j < intSrcArray.length) {
				int[] dest = intSrcArray[j];
				Arrays.fill(dest, p, p + len, 0);
				short[] temp = temp2.get(line);
				decompressLine(dest, 0, DataFormat.BIT32RAW, imageStartX, imageEndX, temp, 4, temp.length);
				return true;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return false;
	}

	@Override
	public final void decompressToBytes(jiDIBRead imageDIB, int yArg, int start, byte[] outputLine, int p, int len,
			int imageStartX, int imageEndX) {
		decompressToBytes(imageDIB, yArg, start, outputLine, 0, DataFormat.BIT8RAW, p, len, imageStartX, imageEndX);
	}

	/**
	 * Clears the output range first, so a row beyond the list or a failed read leaves zeros.
	 */
	private final void decompressToBytes(jiDIBRead imageDIB, int yArg, int start, byte[] outputLine, int offset,
			DataFormat format, int p, int len, int imageStartX, int imageEndX) {
		Arrays.fill(outputLine, p, p + len, (byte) 0);
		if (highMem) {
			try {
				byte[] temp = getTemporaryByteLine(getMaxWidthBytes());
				readblockLine(yArg, temp, 0);
				decompressLine(outputLine, offset, format, imageStartX, imageEndX, temp, 8, temp.length);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			return;
		}
		try {
			List<short[]> temp2 = compressedLines;
			if (yArg < temp2.size()) {
				short[] temp = temp2.get(yArg);
				decompressLine(outputLine, offset, format, imageStartX, imageEndX, temp, 4, temp.length);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Decodes run values from outputLineTemp (bytes when intSize is 8, shorts when 4) into
	 * bufferOutput. Set runs are cut at the image width and ignored if they end before
	 * imageStartX; decoding stops once pos passes imageEndX. Example: runs [3,2,1,4] on width 10
	 * with BIT8RAW set pixels 3, 4 and 6 to 9, giving bytes 0x1B and 0xC0.
	 */
	private void decompressLine(Object bufferOutput, int offset, DataFormat format, int imageStartX, int imageEndX,
			Object outputLineTemp, int intSize, int runBufferSize) {
		int mode = 0;
		int pos = 0;
		int value = 0;
		int i = 0;
		// Limits how many run values are read.
		if (runBufferSize > 999999) {
			runBufferSize = 999999;
		}

		// runs alternate between skipped and set pixels, starting with a skipped run
		while (pos <= imageEndX && i < runBufferSize) {
			if (intSize == 8) {
				value = ((byte[]) outputLineTemp)[i] & 0xFF;
			} else if (intSize == 4) {
				value = ((short[]) outputLineTemp)[i];
			} else {
				throw new IllegalArgumentException("Unexpected primitive array size");
			}

			if (mode == 0) {
				pos += value;
			} else {
				int endingPos = pos + value;
				if (endingPos > width) {
					endingPos = width;
				}
				if (endingPos >= imageStartX) {

					if (format == DataFormat.BIT8RAW) {
						for (int v = pos; v < endingPos; v++) {
							int intposArg = v / 8;
							int bitSetArg = 7 - (v & 7);
							((byte[]) bufferOutput)[offset + intposArg] |= 1 << bitSetArg;
						}
					} else if (format == DataFormat.BIT32OVER4BYTES) {
						// Clamps the run's start to imageStartX; pixel 4 in a run covering 3 and 4
						// with imageStartX 4 lands at offset.
						int startPosition = offset + Math.max(pos, imageStartX) - imageStartX;
						int endPosition = offset + endingPos - imageStartX;
						if (startPosition <= endPosition) {
							Arrays.fill(((byte[]) bufferOutput), startPosition, endPosition, (byte) 1);
						}
					} else if (format == DataFormat.BIT32RAW) {

						for (int v = pos; v < endingPos; v++) {
							int intposArg = v / 32;
							int bitSetArg = 31 - (v & 31);
							((int[]) bufferOutput)[offset + intposArg] |= 1 << bitSetArg;
						}
					} else {
						throw new IllegalArgumentException("Unexpected data format");
					}
				}
				pos = endingPos;
			}

			mode = 1 - mode;
			i++;
		}
	}

}

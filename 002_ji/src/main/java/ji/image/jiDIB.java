package ji.image;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valritor.logging.jiLogManager;

/**
 * The writable device-independent bitmap that the filters fill. Pixels are held in memory in the
 * layout that jiReadableDIB reads:
 * <ul>
 * <li>1 bit: one run-length line of shorts per row, alternating unset and set runs, starting with
 * an unset run;</li>
 * <li>4 bits: packed nibbles, (width + 1) / 2 bytes to a row, in the byte image data;</li>
 * <li>8 bits: one byte (palette index or grey) per pixel, width bytes to a row;</li>
 * <li>24 bits: one int line per row, either raw RGB (mode 0) or (colour, run) pairs (mode 1),
 * with blockIndex holding offset, int count and mode for each row.</li>
 * </ul>
 * Depths of 2, 3, 5, 6 and 7 bits are held as 8 bits and deeper ones as 24 bits; the DIB then
 * reports the converted depth. Block writes append pixels in order; line writes go to a row.
 */
public class jiDIB extends jiReadableDIB implements jiDIBWrite {

	/**
	 * Opaque white, the colour every empty row and unwritten pixel holds. Alpha is part of the
	 * value where 24 bit rows compare pixels.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	/**
	 * Length 0, so one instance is shared by every empty 1 bit row, which holds no set pixel.
	 */
	private static final short[] EMPTY_LINE = new short[0];

	private jiDIBWrite mergeDIB;
	private MergeScale mergeScale = MergeScale.SCALE_DEFAULT;
	private int mergePadding;
	private int mergePaddingInternal;
	private Color monoColor;
	private boolean allowColorToMono;
	private boolean convertedToMono;
	private int requestedDepth;
	private int photometric;
	private boolean colorRle = true;
	private boolean open;

	/** The next row of a sequential line write. */
	private int lineCounter;
	/** The next pixel (nibble of the byte padded rows for 4 bits) of a sequential block write. */
	private long blockPos;
	/** The row being assembled by block writes of a 1 or 24 bit image. */
	private int[] pendingLine;

	public jiDIB(String parentId, String dibKey) {
		super(parentId, dibKey);
		compressedLines = new ArrayList<short[]>();
		highMem = false;
	}

	/** Sizes the bitmap and makes it ready for filling at the given pixel depth. */
	public void openForWrite(int width, int height, int pixelDepth) {
		this.requestedDepth = pixelDepth;
		// Negative sizes become 0, which gives an empty bitmap that every write then skips.
		this.width = Math.max(width, 0);
		this.height = Math.max(height, 0);
		this.open = true;
		// For example, depth 5 is held as 8 bits and depth 32 as 24 bits.
		allocate(compressionFor(pixelDepth));
	}

	/** The background bitmap that is merged into every line written, or null for none. */
	public void setMergeDIB(jiDIBWrite merge, MergeScale scale) {
		this.mergeDIB = merge;
		if (scale != null) {
			this.mergeScale = scale;
		}
	}

	/**
	 * Ends a merged fill once the background has been detached: the merge padding is dropped and
	 * a row still being assembled is kept as written.
	 */
	public void finishMergeDIB() {
		mergePadding = 0;
		mergePaddingInternal = 0;
		pendingLine = null;
	}

	/** True until close is called. */
	public boolean isOpen() {
		return open;
	}

	private static Compression compressionFor(int depth) {
		// A depth of 0 or less is held as 1 bit too.
		if (depth <= 1) {
			return Compression.C_MONO;
		}
		if (depth == 4) {
			return Compression.C_4BIT;
		}
		if (depth <= 8) {
			return Compression.C_8BIT;
		}
		return Compression.C_24BIT;
	}

	private static int depthOf(Compression c) {
		switch (c) {
		case C_MONO:
			return 1;
		case C_4BIT:
			return 4;
		case C_8BIT:
			return 8;
		default:
			return 24;
		}
	}

	/** Drops any pixels held and lays out empty (white) storage for the compression. */
	private void allocate(Compression comp) {
		compression = comp;
		pixelDepth = depthOf(comp);
		// With no depth requested, the store's depth counts as requested, so isConvertedPixelDepth
		// reports no conversion.
		if (requestedDepth <= 0) {
			requestedDepth = pixelDepth;
		}
		compressedLines = new ArrayList<short[]>();
		byteImageData = null;
		colorLines = null;
		blockIndex = null;
		compressMode = 0;
		blockWrite = false;
		pendingLine = null;
		numColorsFound = 0;
		lineCounter = 0;
		blockPos = 0;
		// A fresh layout holds no pixels, so a fill is needed again.
		fillNeeded = true;
		dibFailed = false;
		switch (comp) {
		case C_MONO:
			for (int i = 0; i < height; i++) {
				compressedLines.add(EMPTY_LINE);
			}
			// Packed width, e.g. 10 pixels take 2 bytes.
			maxWidthBytes = (width + 7) / 8;
			imageMemory = height * 4;
			break;
		case C_4BIT:
			// For example, 5 pixels take 3 bytes, with the low nibble of the last byte unused.
			maxWidthBytes = (width + 1) / 2;
			byteImageData = new byte[maxWidthBytes * height];
			blockWrite = true;
			imageMemory = byteImageData.length;
			break;
		case C_8BIT:
			maxWidthBytes = width;
			byteImageData = new byte[width * height];
			blockWrite = true;
			imageMemory = byteImageData.length;
			break;
		default:
			maxWidthBytes = width * 4;
			compressMode = 1;
			disabledColorCompression = false;
			doColorInRAM = true;
			colorFileCaching = false;
			// Three longs per row: offset, int count and mode. The offset is never set here and
			// stays 0.
			blockIndex = new long[height * 3];
			colorLines = new int[height][];
			// All rows share one pair: white for a run of width pixels, with count 2 and mode 1.
			// Rows are only ever replaced here, never changed in place.
			int[] white = new int[] { WHITE, width };
			for (int i = 0; i < height; i++) {
				colorLines[i] = white;
				blockIndex[i * 3 + 1] = 2;
				blockIndex[i * 3 + 2] = 1;
			}
			imageMemory = height * 8;
			break;
		}
	}

	// ------------------------------------------------------------------ settings

	@Override
	public void setPalette(int[] colorTable, jiImageHeader inh) {
		// Indices for 4 and 8 bits are matched against this table. It is kept as given, not
		// copied.
		intPalette = colorTable;
	}

	@Override
	public void setPhotometric(final int photometric) {
		this.photometric = photometric;
	}

	public int getPhotometric() {
		return photometric;
	}

	@Override
	public void setGenerated(boolean generated) throws Exception {
		this.generated.set(generated);
		// A generated image needs no fill.
		if (generated) {
			fillNeeded = false;
		}
	}

	@Override
	public Color getMonoColor() {
		return monoColor;
	}

	@Override
	public void setMonoColor(Color mono) {
		this.monoColor = mono;
	}

	@Override
	public boolean isConvertedToMono() {
		return convertedToMono;
	}

	/**
	 * True when the store's depth differs from the one asked for, e.g. 5 held as 8 bits. A mono
	 * conversion is reported by isConvertedToMono instead.
	 */
	@Override
	public boolean isConvertedPixelDepth() {
		// deeper images (32 bit with alpha) keep their depth in the 24 bit store's ints
		return !convertedToMono && requestedDepth > 0 && requestedDepth != pixelDepth
				&& !(requestedDepth > 24 && pixelDepth == 24);
	}

	@Override
	public int getConvertedPixelDepth() {
		return pixelDepth;
	}

	@Override
	public void setAllowColorToMonoConversion(boolean allow) {
		this.allowColorToMono = allow;
	}

	@Override
	public void setEnableColorCompression(boolean enable) {
		this.colorRle = enable;
	}

	@Override
	public void setSize(int width, int height) {
		this.width = Math.max(width, 0);
		this.height = Math.max(height, 0);
		this.open = true;
		// Keeps the compression already set, or picks one from the requested depth. Either way the
		// pixels are dropped.
		allocate(compression == null || compression == Compression.C_NONE ? compressionFor(requestedDepth) : compression);
	}

	@Override
	public void setCompression(Compression comp, boolean reverseCompression) throws Exception {
		setCompression(comp, false, false);
	}

	/**
	 * Lays the storage out afresh for the compression; the pixels written so far are dropped.
	 * Storage is always held in memory, so a request for high memory is not taken up.
	 */
	@Override
	public void setCompression(Compression newComp, boolean fromPixelGrabber, boolean toMono) throws Exception {
		if (newComp == null || newComp == Compression.C_NONE) {
			// No compression means 24 bits, the layout that takes any colour.
			newComp = Compression.C_24BIT;
		}
		allocate(newComp);
	}

	@Override
	public void setCompressionFromPixelGrabber(Compression test, boolean toMono) throws Exception {
		setCompression(test, true, toMono);
	}

	@Override
	public boolean is24Bit() {
		return compression == Compression.C_24BIT;
	}

	@Override
	public int getImageIntWidth() {
		return width;
	}

	// ------------------------------------------------------------------ merge

	@Override
	public boolean isMerge() {
		return mergeDIB != null;
	}

	@Override
	public void setMergePadding(int diff) {
		this.mergePadding = diff;
	}

	@Override
	public int getMergePadding() {
		// Both paddings add up, and finishMergeDIB clears both.
		return mergePadding + mergePaddingInternal;
	}

	@Override
	public void setMergePaddingInternal(final int internalMergePadding) {
		this.mergePaddingInternal = internalMergePadding;
	}

	/** Merges the background into a run-length line; the result has exactly the runs it holds. */
	@Override
	public short[] mergeShortByteStream(short[] stream, int y, int height) throws Exception {
		// y is the number of runs and height the row, as the decoders pass them
		short[] line = normalizeRuns(stream, y);
		// Without a background the normalised copy is returned, never the array passed in.
		if (mergeDIB == null) {
			return line;
		}
		short[] merged = jiDIBMerge.mergeDIBtoMono(this, mergeDIB, line, line.length, height, mergeScale);
		// When the merge yields nothing, the unmerged line is kept.
		return merged != null ? merged : line;
	}

	// ------------------------------------------------------------------ fill lifecycle

	@Override
	public void fillDibStart() {
		dibFailed = false;
		fillNeeded = true;
		// Sequential writes restart at row 0. Pixels already written stay until overwritten.
		restartLineFill();
	}

	@Override
	public void fillDibFailed(jiImageHeader inh, boolean highMemoryReq) {
		// Pixels written so far are kept; only the state says a fill is still needed.
		dibFailed = true;
		fillNeeded = true;
	}

	/**
	 * Ends a fill. Where allowed, a colour image that holds only white and black becomes a 1 bit
	 * image, and the header then reports 1 bit.
	 */
	@Override
	public void fillDibCompleted(jiImageHeader inh, boolean highMemoryReq) {
		fillNeeded = false;
		dibFailed = false;
		// Only a 24 bit image is converted, and only when white and black, alpha ignored, were the
		// only colours seen.
		if (allowColorToMono && compression == Compression.C_24BIT && onlyBlackAndWhite()) {
			convertToMono();
		}
		if (inh != null) {
			// Reports the stored depth: 1 after a mono conversion, and otherwise the store's
			// depth, e.g. 8 for a 5 bit request.
			inh.pixelDepth = pixelDepth;
		}
	}

	@Override
	public void restartLineFill() {
		lineCounter = 0;
		blockPos = 0;
		pendingLine = null;
	}

	@Override
	public void resetCompression(int startY) throws Exception {
		// Rows from startY on are cleared and sequential writes resume there. Rows above it stay.
		int from = Math.max(0, startY);
		for (int row = from; row < height; row++) {
			clearRow(row);
		}
		lineCounter = from;
		// For 4 bits blockPos counts nibbles of padded rows, so a row is 2 * maxWidthBytes
		// positions. For example, width 5 gives 6 per row, and row 3 starts at 18. Other depths
		// use width pixels to a row.
		blockPos = (long) from * (compression == Compression.C_4BIT ? 2 * maxWidthBytes : width);
		pendingLine = null;
	}

	@Override
	public void prepareRewrite(int chunkWidth, int rowPos) throws Exception {
		lineCounter = Math.max(0, rowPos);
		// Same as resetCompression, except that nothing is cleared, so later writes overwrite from
		// rowPos.
		blockPos = (long) lineCounter * (compression == Compression.C_4BIT ? 2 * maxWidthBytes : width);
		pendingLine = null;
	}

	@Override
	public void closeBlockFile() {
		super.closeBlockFile();
	}

	@Override
	public void close() {
		super.close();
		open = false;
		// The background is only let go here, not closed.
		mergeDIB = null;
		pendingLine = null;
	}

	// ------------------------------------------------------------------ line writes

	/** Writes the next 1 bit row from its runs, merging the background when one is set. */
	@Override
	public void writeLine(short[] record, int row) throws Exception {
		// row is the number of runs in record; the row written is the next one
		int y = lineCounter++;
		short[] line = normalizeRuns(record, row);
		if (mergeDIB != null) {
			// Arguments go in the order mergeShortByteStream takes them: run count, then row.
			line = mergeShortByteStream(line, line.length, y);
		}
		putRuns(y, line);
	}

	/** Writes a 1 bit row from noOfColors runs. */
	@Override
	public void writeLine(int row, short[] inputcolors, int noOfColors) throws Exception {
		putRuns(row, normalizeRuns(inputcolors, noOfColors));
		// Sequential writes continue after this row.
		lineCounter = row + 1;
	}

	/**
	 * Writes one row: for a 1 bit image src holds length runs, otherwise length RGB pixels (put
	 * to the nearest palette entry, or grey level, for 4 and 8 bits).
	 */
	@Override
	public void writeByteStreamLine(int[] src, int length, int row, boolean highMemoryReq, boolean noSleepRequired) throws Exception {
		// Rows outside the bitmap are skipped without moving the sequential position.
		if (row < 0 || row >= height) {
			return;
		}
		int n = Math.max(0, Math.min(length, src.length));
		if (compression == Compression.C_MONO) {
			short[] runs = new short[n];
			int k = 0;
			for (int i = 0; i < n; i++) {
				// decoders pass runs of 32768 to 65535 as negative shorts widened to int
				int run = src[i] < 0 ? src[i] & 0xFFFF : src[i];
				// a run longer than a short is split, with empty runs keeping the colours in turn
				while (run > Short.MAX_VALUE) {
					// For example, a run of 40000 gives 32767 and 0 here, then 7233 after the
					// loop.
					runs = ensure(runs, k + 2);
					runs[k++] = Short.MAX_VALUE;
					runs[k++] = 0;
					run -= Short.MAX_VALUE;
				}
				runs = ensure(runs, k + 1);
				runs[k++] = (short) Math.max(run, 0);
			}
			putRuns(row, Arrays.copyOf(runs, k));
		} else {
			int[] line = new int[width];
			// Pixels past the ones given stay white, and extra ones past width are dropped.
			Arrays.fill(line, WHITE);
			System.arraycopy(src, 0, line, 0, Math.min(n, width));
			putPixelRow(row, line, true);
		}
		lineCounter = row + 1;
	}

	/**
	 * The first count runs, read as unsigned 16 bit values as the decoders store them; runs over
	 * Short.MAX_VALUE are split with empty runs between the pieces so the colours keep their turn.
	 */
	private static short[] normalizeRuns(short[] runs, int count) {
		int n = Math.max(0, Math.min(count, runs.length));
		boolean wide = false;
		// Without a negative, that is wide, run, the first count runs are copied as they are.
		for (int i = 0; i < n && !wide; i++) {
			wide = runs[i] < 0;
		}
		if (!wide) {
			return Arrays.copyOf(runs, n);
		}
		// Eight spare slots cover a few splits, and ensure grows the array for more.
		short[] out = new short[n + 8];
		int k = 0;
		for (int i = 0; i < n; i++) {
			// & 0xFFFF reads the short as unsigned, e.g. -25536 is 40000.
			int run = runs[i] & 0xFFFF;
			while (run > Short.MAX_VALUE) {
				out = ensure(out, k + 2);
				out[k++] = Short.MAX_VALUE;
				out[k++] = 0;
				run -= Short.MAX_VALUE;
			}
			out = ensure(out, k + 1);
			out[k++] = (short) run;
		}
		return Arrays.copyOf(out, k);
	}

	private static short[] ensure(short[] a, int size) {
		// Grows to at least size, doubling plus 4, e.g. from 16 to 36.
		return a.length >= size ? a : Arrays.copyOf(a, Math.max(size, a.length * 2 + 4));
	}

	// ------------------------------------------------------------------ block writes

	/** Appends length pixels (RGB values) after the last ones written. */
	@Override
	public void writeBlock(int[] input, int length, int ssadj, int chunkHeight, boolean slowNetwork) throws Exception {
		int n = Math.max(0, Math.min(length, input.length));
		if (width <= 0 || n == 0) {
			return;
		}
		// 4 and 8 bit images store indices or grey levels, so each RGB value is mapped first.
		if (compression == Compression.C_8BIT || compression == Compression.C_4BIT) {
			boolean nibbles = compression == Compression.C_4BIT;
			// for 4 bits blockPos counts nibbles of the padded rows; the pixels go by pixel position
			long pos = nibbles ? (blockPos / (2 * maxWidthBytes)) * width + blockPos % (2 * maxWidthBytes) : blockPos;
			for (int i = 0; i < n; i++) {
				putIndex(pos++, toIndex(input[i]));
			}
			blockPos = nibbles ? (pos / width) * (2 * maxWidthBytes) + pos % width : pos;
			return;
		}
		// 1 and 24 bit images build their rows from RGB values.
		appendPixels(input, null, n);
	}

	/**
	 * Appends length bytes after the last ones written: pixels of one byte for 8 bits, packed
	 * nibbles for 4 bits, palette indices (or grey levels) for 24 bits, and set (non zero) or
	 * unset pixels for 1 bit.
	 */
	@Override
	public void writeBlock(byte[] input, int length, int ssadj, int chunkHeight, boolean slowNetwork) throws Exception {
		int n = Math.max(0, Math.min(length, input.length));
		if (width <= 0 || n == 0) {
			return;
		}
		if (compression == Compression.C_8BIT || compression == Compression.C_4BIT) {
			boolean nibbles = compression == Compression.C_4BIT;
			// Bytes are copied as they are. For 4 bits they are packed nibbles, so blockPos / 2 is
			// the byte offset. Bytes past the end are cut off.
			int start = (int) Math.min(nibbles ? blockPos / 2 : blockPos, byteImageData.length);
			int count = Math.min(n, byteImageData.length - start);
			System.arraycopy(input, 0, byteImageData, start, count);
			noteBytes(input, 0, count);
			// Advances by the n requested, 2 nibbles per byte for 4 bits, even when the copy was
			// cut short.
			blockPos += nibbles ? 2L * n : n;
			return;
		}
		appendPixels(null, input, n);
	}

	/** Sequential pixel writes of a 1 or 24 bit image, one row assembled at a time. */
	private void appendPixels(int[] ints, byte[] bytes, int n) throws Exception {
		int i = 0;
		while (i < n) {
			// For example, width 100 and blockPos 250 give row 2, x 50.
			int row = (int) (blockPos / width);
			int x = (int) (blockPos % width);
			// Pixels past the last row are dropped.
			if (row >= height) {
				break;
			}
			// A row begun at x 0, or with nothing assembled, starts white. A row continued from an
			// earlier call keeps its pixels.
			if (pendingLine == null || x == 0) {
				pendingLine = new int[width];
				Arrays.fill(pendingLine, WHITE);
			}
			int count = Math.min(width - x, n - i);
			if (ints != null) {
				System.arraycopy(ints, i, pendingLine, x, count);
			} else {
				for (int k = 0; k < count; k++) {
					pendingLine[x + k] = fromByte(bytes[i + k]);
				}
			}
			i += count;
			blockPos += count;
			// the row is stored at once, and again when later pixels complete it
			putPixelRow(row, pendingLine, true);
			if (x + count == width) {
				pendingLine = null;
			}
		}
	}

	/** An RGB value for a byte written to a 1 or 24 bit image. */
	private int fromByte(byte b) {
		int v = b & 0xFF;
		if (compression == Compression.C_MONO) {
			// Any non-zero byte is ink for 1 bit.
			return v != 0 ? foreRGB() : WHITE;
		}
		if (intPalette != null && v < intPalette.length) {
			return intPalette[v] | 0xFF000000;
		}
		// Without a palette entry the byte is a grey level, e.g. 0x80 gives 0xFF808080.
		return 0xFF000000 | (v << 16) | (v << 8) | v;
	}

	/** A palette index (or grey level when there is no palette) for an RGB value. */
	private int toIndex(int rgb) {
		if (intPalette == null) {
			// Weights of 30, 59 and 11 percent. For example, pure red gives 255 * 30 / 100 = 76,
			// and 4 bits keep the top nibble, 4.
			int g = (((rgb >> 16) & 0xFF) * 30 + ((rgb >> 8) & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
			return compression == Compression.C_4BIT ? g >> 4 : g;
		}
		// Picks the nearest entry by squared RGB distance, alpha ignored. On a tie the lower index
		// wins.
		int best = 0;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < intPalette.length; i++) {
			int p = intPalette[i];
			long dr = ((p >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
			long dg = ((p >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
			long db = (p & 0xFF) - (rgb & 0xFF);
			long d = dr * dr + dg * dg + db * db;
			if (d < bestDist) {
				bestDist = d;
				best = i;
			}
		}
		return best;
	}

	private int foreRGB() {
		// Set pixels take the mono colour, black when none is set.
		return monoColor != null ? monoColor.getRGB() : 0xFF000000;
	}

	/** Writes a pixel index at a pixel position of a 4 or 8 bit image. */
	private void putIndex(long pos, int index) {
		if (compression == Compression.C_8BIT) {
			// Positions past the data are ignored.
			if (pos < byteImageData.length) {
				byteImageData[(int) pos] = (byte) index;
				// With a palette the index itself is noted, otherwise the grey it stands for.
				noteColor(intPalette != null ? index & 0xFF : grey(index));
			}
		} else {
			long row = pos / width;
			long x = pos % width;
			// For example, at width 5 pixel 7 is row 1, x 2, byte 3 + 1 = 4.
			long at = row * maxWidthBytes + x / 2;
			if (at < byteImageData.length) {
				int b = byteImageData[(int) at] & 0xFF;
				// Even x goes in the high nibble and odd x in the low one; the other nibble is
				// kept.
				b = (x & 1) == 0 ? (b & 0x0F) | ((index & 0x0F) << 4) : (b & 0xF0) | (index & 0x0F);
				byteImageData[(int) at] = (byte) b;
				noteColor(index & 0x0F);
			}
		}
	}

	private static int grey(int v) {
		v &= 0xFF;
		return 0xFF000000 | (v << 16) | (v << 8) | v;
	}

	private void noteBytes(byte[] b, int off, int len) {
		// Once TOO_MANY_COLORS is reached, further bytes cannot change the result.
		if (numColorsFound >= TOO_MANY_COLORS) {
			return;
		}
		for (int i = off; i < off + len && numColorsFound < TOO_MANY_COLORS; i++) {
			if (compression == Compression.C_4BIT) {
				// Each 4 bit byte holds two pixels, and both are counted.
				noteColor((b[i] >> 4) & 0x0F);
				noteColor(b[i] & 0x0F);
			} else {
				noteColor(intPalette != null ? b[i] & 0xFF : grey(b[i]));
			}
		}
	}

	/**
	 * Writes a full row of a 4, 8 or 24 bit image from RGB values (24 bits) or indices (4 and 8
	 * bits), merging the background into a 24 bit row when one is set.
	 */
	private void putPixelRow(int row, int[] line, boolean rgbForIndexed) throws Exception {
		if (row < 0 || row >= height) {
			return;
		}
		switch (compression) {
		case C_MONO: {
			byte[] set = new byte[width];
			for (int x = 0; x < width; x++) {
				// Any pixel that is not white, alpha ignored, is set.
				set[x] = (byte) ((line[x] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0);
			}
			short[] runs = runsOf(set, width);
			if (mergeDIB != null) {
				runs = mergeShortByteStream(runs, runs.length, row);
			}
			putRuns(row, runs);
			break;
		}
		case C_4BIT:
		case C_8BIT:
			for (int x = 0; x < width; x++) {
				// With rgbForIndexed false the line already holds indices, as readRow gives them.
				putIndex((long) row * width + x, rgbForIndexed ? toIndex(line[x]) : line[x]);
			}
			break;
		default: {
			int[] px = line;
			if (mergeDIB != null) {
				// The merge gets a copy so line stays unmerged. line may be the pending row, which
				// is stored again by later writes.
				int[] merged = jiDIBMerge.mergeDIBto24Bit(this, mergeDIB, Arrays.copyOf(line, width), width, row, row, mergeScale);
				if (merged != null) {
					px = merged;
				}
			}
			putColorLine(row, px);
			break;
		}
		}
	}

	/** Stores a 24 bit row, as (colour, run) pairs when that is shorter and allowed. */
	private void putColorLine(int row, int[] px) {
		// Counts colour changes. Pairs are used only when shorter than raw pixels, e.g. width 100
		// with 3 runs takes 6 ints instead of 100.
		int runs = 1;
		for (int x = 1; x < width; x++) {
			if (px[x] != px[x - 1]) {
				runs++;
			}
		}
		int[] old = colorLines[row];
		if (colorRle && runs * 2 < width) {
			int[] pairs = new int[runs * 2];
			int k = 0;
			int start = 0;
			for (int x = 1; x <= width; x++) {
				if (x == width || px[x] != px[start]) {
					pairs[k++] = px[start];
					pairs[k++] = x - start;
					// One note per run is enough to find every colour.
					noteColor(px[start]);
					start = x;
				}
			}
			colorLines[row] = pairs;
			blockIndex[row * 3 + 1] = pairs.length;
			blockIndex[row * 3 + 2] = 1;
		} else {
			// Copied, since px may be the pending row that later writes keep changing.
			colorLines[row] = Arrays.copyOf(px, width);
			blockIndex[row * 3 + 1] = width;
			blockIndex[row * 3 + 2] = 0;
			for (int x = 0; x < width && numColorsFound < TOO_MANY_COLORS; x++) {
				noteColor(px[x]);
			}
		}
		// imageMemory counts 4 bytes per int, and the replaced row's size is taken off.
		imageMemory += (colorLines[row].length - (old != null ? old.length : 0)) * 4;
	}

	/** Stores a 1 bit row as runs. */
	private void putRuns(int row, short[] runs) {
		if (row < 0 || row >= height) {
			return;
		}
		// Pads with empty rows when the list is shorter than row.
		while (compressedLines.size() <= row) {
			compressedLines.add(EMPTY_LINE);
		}
		short[] old = compressedLines.set(row, runs);
		imageMemory += (runs.length - (old != null ? old.length : 0)) * 2;
		if (numColorsFound < TOO_MANY_COLORS) {
			boolean anySet = false;
			// Odd indices are set runs, since rows begin with an unset run.
			for (int i = 1; i < runs.length; i += 2) {
				if (runs[i] > 0) {
					anySet = true;
				}
			}
			// White, index 0, is noted for every row. The ink colour, index 1, is noted only when
			// a set run is not empty.
			noteColor(intPalette != null ? 0 : WHITE);
			if (anySet) {
				noteColor(intPalette != null ? 1 : foreRGB());
			}
		}
	}

	private void clearRow(int row) {
		switch (compression) {
		case C_MONO:
			if (row < compressedLines.size()) {
				compressedLines.set(row, EMPTY_LINE);
			}
			break;
		case C_4BIT:
		case C_8BIT:
			// The whole padded row becomes index 0.
			Arrays.fill(byteImageData, row * maxWidthBytes, (row + 1) * maxWidthBytes, (byte) 0);
			break;
		default:
			// Each cleared row gets its own white pair.
			colorLines[row] = new int[] { WHITE, width };
			blockIndex[row * 3 + 1] = 2;
			blockIndex[row * 3 + 2] = 1;
			break;
		}
	}

	/**
	 * Run lengths of a row given as one byte per pixel (non zero is set): unset and set runs in
	 * turn, starting with an unset run, each at most Short.MAX_VALUE long.
	 */
	public static short[] runsOf(byte[] pixels, int width) {
		short[] runs = new short[16];
		int k = 0;
		int current = 0;
		int count = 0;
		// x goes one past the end with v -1. That differs from both colours and flushes the last
		// run.
		for (int x = 0; x <= width; x++) {
			int v = x < width ? (pixels[x] != 0 ? 1 : 0) : -1;
			if (v != current || count == Short.MAX_VALUE) {
				runs = ensure(runs, k + 2);
				// For example, pixels 0 0 1 1 1 give 2, 3, and a row that starts set gives 0
				// first.
				runs[k++] = (short) count;
				if (v == current) {
					// an over-long run: an empty run of the other colour keeps the order
					runs[k++] = 0;
				} else {
					current = v;
				}
				count = 0;
				if (v < 0) {
					break;
				}
			}
			count++;
		}
		return Arrays.copyOf(runs, k);
	}

	/** Run lengths of a row of RGB values, where every pixel that is not white is set. */
	public static short[] runsOf(int[] rgb, int width) {
		byte[] set = new byte[width];
		// Pixels past rgb.length stay unset.
		for (int x = 0; x < width && x < rgb.length; x++) {
			set[x] = (byte) ((rgb[x] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0);
		}
		return runsOf(set, width);
	}

	// ------------------------------------------------------------------ int blocks

	/**
	 * Writes an area given as 3 bytes (red, green, blue) per pixel for a 24 bit image, or one byte
	 * per pixel otherwise, starting at startX, startY. A restartY of 0 or more makes the next
	 * sequential write start at that row.
	 */
	@Override
	public void writeIntBlock(byte[] outArray, int startX, int startY, int width, int height, boolean footers, int restartY) throws Exception {
		// 3 bytes per pixel only for 24 bits. Here width and height are the area's, while
		// this.width and this.height are the bitmap's.
		int bpp = compression == Compression.C_24BIT ? 3 : 1;
		for (int r = 0; r < height; r++) {
			int y = startY + r;
			if (y < 0 || y >= this.height) {
				continue;
			}
			// The row is read whole, patched and written back, so pixels outside the area keep
			// their values.
			int[] line = readRow(y);
			for (int c = 0; c < width; c++) {
				int x = startX + c;
				// Byte offset within the area, e.g. width 10, bpp 3, r 2, c 4 gives (2 * 10 + 4) *
				// 3 = 72.
				int at = (r * width + c) * bpp;
				if (x < 0 || x >= this.width || at + bpp > outArray.length) {
					continue;
				}
				line[x] = bpp == 3
						? 0xFF000000 | ((outArray[at] & 0xFF) << 16) | ((outArray[at + 1] & 0xFF) << 8) | (outArray[at + 2] & 0xFF)
						: fromByteForRow(outArray[at]);
			}
			// false, because 4 and 8 bit rows hold indices that must not be mapped again.
			putPixelRow(y, line, false);
		}
		if (restartY >= 0) {
			prepareRewrite(width, restartY);
		}
	}

	@Override
	public void writeIntBlock(byte[] outArray, int startX, int startY, int DIBWidth, boolean footers) throws Exception {
		int bpp = compression == Compression.C_24BIT ? 3 : 1;
		// Rows are as many as outArray holds, e.g. 3000 bytes at width 100 and 3 bytes per pixel
		// give 10. No restart follows.
		int rows = DIBWidth > 0 ? outArray.length / (DIBWidth * bpp) : 0;
		writeIntBlock(outArray, startX, startY, DIBWidth, rows, footers, -1);
	}

	/** A byte of an int block in the form putPixelRow takes for this compression. */
	private int fromByteForRow(byte b) {
		if (compression == Compression.C_8BIT || compression == Compression.C_4BIT) {
			// 4 and 8 bit rows take raw indices.
			return b & 0xFF;
		}
		return fromByte(b);
	}

	/** A row as putPixelRow takes it: RGB for 1 and 24 bits, indices for 4 and 8 bits. */
	private int[] readRow(int y) throws Exception {
		int[] line = new int[width];
		switch (compression) {
		case C_MONO: {
			byte[] b = new byte[width];
			readbyteLine(y, b);
			for (int x = 0; x < width; x++) {
				line[x] = b[x] != 0 ? foreRGB() : WHITE;
			}
			break;
		}
		case C_4BIT:
			for (int x = 0; x < width; x++) {
				int v = byteImageData[y * maxWidthBytes + x / 2] & 0xFF;
				// High nibble first, matching putIndex.
				line[x] = (x & 1) == 0 ? v >> 4 : v & 0x0F;
			}
			break;
		case C_8BIT:
			for (int x = 0; x < width; x++) {
				line[x] = byteImageData[y * width + x] & 0xFF;
			}
			break;
		default:
			blockSeekIntLine(y);
			blockReadLine(line, width);
			break;
		}
		return line;
	}

	// ------------------------------------------------------------------ colours found

	/** Counts the distinct colours written, up to more than two. */
	private void noteColor(long v) {
		if (numColorsFound >= TOO_MANY_COLORS) {
			return;
		}
		// Duplicates are found by a scan of the stored values.
		for (int i = 0; i < numColorsFound && i < intColorsFound.length; i++) {
			if (intColorsFound[i] == v) {
				return;
			}
		}
		// Values past the table's length are counted but not stored.
		if (numColorsFound < intColorsFound.length) {
			intColorsFound[numColorsFound] = v;
		}
		numColorsFound++;
	}

	private boolean onlyBlackAndWhite() {
		// Nothing noted, or more than NUM_MAX_COLORS colours, rules the conversion out.
		if (numColorsFound < 1 || numColorsFound > NUM_MAX_COLORS) {
			return false;
		}
		for (int i = 0; i < numColorsFound; i++) {
			// Alpha is masked off, so any alpha counts as the same black or white.
			int c = (int) intColorsFound[i] & 0xFFFFFF;
			if (c != 0xFFFFFF && c != 0) {
				return false;
			}
		}
		return true;
	}

	/** Turns a white and black 24 bit image into a 1 bit one. */
	private void convertToMono() {
		try {
			// Every row's runs are read out before allocate drops the 24 bit store.
			List<short[]> lines = new ArrayList<short[]>(height);
			int[] line = new int[width];
			for (int y = 0; y < height; y++) {
				blockSeekIntLine(y);
				blockReadLine(line, width);
				lines.add(runsOf(line, width));
			}
			// allocate resets the colour count and the requested depth, so both are saved and put
			// back.
			int found = numColorsFound;
			long[] colours = intColorsFound.clone();
			int keepRequested = requestedDepth;
			allocate(Compression.C_MONO);
			requestedDepth = keepRequested;
			for (int y = 0; y < height; y++) {
				putRuns(y, lines.get(y));
			}
			numColorsFound = found;
			System.arraycopy(colours, 0, intColorsFound, 0, colours.length);
			// The 1 bit image draws its set pixels in black.
			monoColor = Color.black;
			convertedToMono = true;
			fillNeeded = false;
		} catch (Exception e) {
			// A failure is logged, and the fill still ends as completed.
			jiLogManager.handleException(parentId, e);
		}
	}
}

/*
 * Stores a grid of 32-bit pixel ints, numLines rows of lineWidth each, either in one in-memory
 * array or in a temp file, and serves rows back, optionally rescaled. The constructor picks the
 * mode once. In file mode every setter and reader goes through the same dataFile handle, whose
 * byte position is mirrored in currentFilePointer so that sequential access skips seeks. Moving
 * from writing to reading reopens the handle in read mode. setParameters must build the
 * unscaledX/unscaledY lookup tables before any scaled read, and releaseResources closes the file
 * and removes the temp files.
 */
package ji.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.util.jiCommonUtil;
import ji.util.jiResourceLocationUtils;
import ji.util.jiUtil;
import ji.util.jiUtil2;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiRamLineInts {

	private int[] ints;
	private final int numLines;
	private final int lineWidth;
	private int rotation;
	private int flip;
	private final int id;
	/**
	 * Shared counter that gives each instance the id shown by toString.
	 */
	private static int ids = 0;
	private double scale = 1.0d;
	private double xScale = 1.0d;
	private double yScale = 1.0d;
	private final String filename;
	private jiCacheFile fileCache;
	private jiFile dataFile;
	private boolean isOpenForWrite;
	private boolean memOk = true;
	/**
	 * Single reusable row buffer returned by getLocalLineInts, so each read overwrites what the
	 * previous read returned.
	 */
	private int[] lineIntsRead;
	private int[] lineIntsScaled;
	private final long triggerMaxMemory;
	private final long bufferSize;
	private final long triggerToFile;
	/**
	 * Byte offset the dataFile handle is assumed to be at. Writers and readers compare against it
	 * and seek only on a mismatch.
	 */
	private long currentFilePointer;
	private boolean runFromFile;
	private int scaledLineWidth;
	private int scaledNumLines;
	/**
	 * Maps each scaled column to its source column. Built by setParameters with one spare slot
	 * past the scaled width.
	 */
	private int[] unscaledX;
	private int[] unscaledY;
	private int[] sourceLine;
	/**
	 * Source row currently held in sourceLine, or -1 when the cached row must be reread.
	 */
	private int oldY = -1;
	private boolean fileClosed = true;
	private final List<String> tempFiles = new ArrayList<String>();
	private final String parentId;
	private int pixelDepth;
	private long actualTrigger;

	public static long getTrigger(long trigger) {
		// Turns the caller's budget into the byte threshold used by isUseFile. For example,
		// 400,000,000 gives 100,000,000, so a 5000 by 5000 grid (100,000,000 bytes) still fits in
		// RAM.
		return trigger / 4;
	}

	public int getPixelDepth() {
		return pixelDepth;
	}

	public static boolean isUseFile(long trigger, int numLines, int lineWidth, boolean ramRendering, String parentId) {
		// Uses a file only when the grid's byte size (4 bytes per int) is strictly above the
		// trigger and jiUtil.getRamRendering returns false for this parent.
		return (numLines * lineWidth) * 4 > ((trigger)) && !jiUtil.getRamRendering(ramRendering, parentId);
	}

	public jiRamLineInts(int numLines, int lineWidth, long actualTrigger, String parentId, boolean ramRendering, int pixelDepth, boolean forceFile) {
		id = ids++;
		this.parentId = parentId;
		this.numLines = numLines;
		this.lineWidth = lineWidth;
		this.pixelDepth = pixelDepth;
		this.actualTrigger = actualTrigger;
		triggerMaxMemory = getTrigger(actualTrigger);
		triggerToFile = triggerMaxMemory;
		bufferSize = triggerMaxMemory / 2;
		String tempName = null;
		try {
			// A grid with fewer than two cells gets no storage at all and reports isMemoryOK
			// false.
			if (numLines * lineWidth < 2) {
				memOk = false;
			} else {
				final int size;
				if (!forceFile && !isUseFile(triggerToFile, numLines, lineWidth, ramRendering, parentId)) {
					size = numLines * lineWidth;
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
						jiLogManager.logText(parentId, "Creating int array size=" + size + " (" + size * 4 + " bytes)");
					}

					try {
						// Heap dumps are turned off around the allocation so that an
						// OutOfMemoryError can fall back to file storage. The finally block
						// restores the dump options on both paths.
						jiCommonUtil.disableHeapDumps();
						ints = new int[size];
					} catch (OutOfMemoryError oome) {
						runFromFile = true;
					} finally {
						jiCommonUtil.resetDumpOptions();
					}

				} else {
					runFromFile = true;
				}
				// Reached after a planned file choice or a failed allocation. The temp name is
				// registered in tempFiles and its usage count is raised, so releaseResources can
				// delete it later.
				if (runFromFile) {
					fileCache = jiCacheFile.getCacheFile(parentId);
					tempName = fileCache.getTempFilenameUncrypted("rli");
					tempFiles.add(tempName);
					openForWrite(tempName);
					jiUtil2.increaseFileUsage(tempName, parentId);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		// Stays null if an exception occurred before a temp name was obtained.
		filename = tempName;
	}

	public final long getActualTrigger() {
		return actualTrigger;
	}

	public final boolean isUsingFile() {
		return runFromFile;
	}

	public final boolean isMemoryOK() {
		return memOk;
	}

	private final void openForWrite(String path) throws IOException {
		// Reopens only when the handle is not already writing or has been closed. The fresh handle
		// starts at offset 0, so the tracked pointer is reset to match.
		if (!isOpenForWrite || fileClosed) {

			if (dataFile != null) {
				dataFile.close();
			}
			dataFile = jiFileFactory.get().createInstance(path, true, false, 0, false, parentId);
			fileClosed = false;
			isOpenForWrite = true;

			currentFilePointer = 0;
		}
	}

	private final void openForRead() throws Exception {
		if (isOpenForWrite || fileClosed) {

			if (dataFile != null) {
				dataFile.close();
			}
			// Read handles get a buffer of half the memory trigger, cast to int.
			dataFile = jiFileFactory.get().createInstance(filename, false, true, (int) bufferSize, false, parentId);
			fileClosed = false;
			isOpenForWrite = false;

			currentFilePointer = 0;
		}
	}

	public final boolean hasData() {
		// File mode checks that the temp file still exists. RAM mode only checks that the grid has
		// cells.
		if (runFromFile) {
			return jiFileUtils.exists(filename);
		} else {
			return numLines * lineWidth > 0;
		}
	}

	public final int getLineWidth() {
		return lineWidth;
	}

	public final int getScaledLineWidth() {
		// The scaled width counts only when a positive scale other than 1 is set, otherwise the
		// raw width applies. getScaledNumLines also accepts an active yScale.
		if (scale > 0.0d && scale != 1.0d) {
			return scaledLineWidth;
		}
		return lineWidth;
	}

	public final int getNumLines() {
		return numLines;
	}

	public final int getScaledNumLines() {
		if (yScale > 0.0d && yScale != 1.0d) {
			return scaledNumLines;
		}
		if (scale > 0.0d && scale != 1.0d) {
			return scaledNumLines;
		}
		return numLines;
	}

	public final byte[] getEmptyLine() {
		return new byte[lineWidth];
	}

	public final void setLineInts(int lineIndex, int[] values, int offset, int count) throws Exception {
		final int start = lineIndex * lineWidth;
		if (runFromFile) {
			if (!isOpenForWrite) {
				openForWrite(filename);
			}

			final long position = start * 4 + (offset * 4);

			if (currentFilePointer != position) {
				dataFile.seek(position);
				currentFilePointer = position;
			}
			dataFile.write(values, 0, count);
			currentFilePointer += count * 4;
		} else {
			System.arraycopy(values, 0, ints, start + offset, count);
		}
	}

	public final void setLineInts(int lineIndex, int[] values) throws IOException {
		final int start = lineIndex * lineWidth;
		if (runFromFile) {
			if (!isOpenForWrite) {
				openForWrite(filename);
			}
			if (currentFilePointer != start * 4) {
				dataFile.seek(start * 4);
				currentFilePointer = start * 4;
			}
			// The file path writes the whole array, while the RAM path copies exactly lineWidth
			// ints.
			dataFile.write(values);
			currentFilePointer += values.length * 4;
		} else {
			System.arraycopy(values, 0, ints, start, lineWidth);
		}
	}

	/**
	 * Writes count ints starting at lineIndex, so one call can fill several consecutive lines.
	 */
	public final void setLinesInts(int lineIndex, int[] values, int count) throws Exception {
		final int start = lineIndex * lineWidth;
		if (runFromFile) {
			if (!isOpenForWrite) {
				openForWrite(filename);
			}
			if (currentFilePointer != start * 4) {
				dataFile.seek(start * 4);
				currentFilePointer = start * 4;
			}
			dataFile.write(values, 0, count);
			currentFilePointer += count * 4;
		} else {
			System.arraycopy(values, 0, ints, start, Math.min(values.length, count));
		}
	}

	public final void setLinesIntsRotated(int lineIndex, int[] values, int count) throws Exception {
		final int start = lineIndex * numLines;
		if (runFromFile) {
			if (!isOpenForWrite) {
				openForWrite(filename);
			}
			if (currentFilePointer != start * 4) {
				dataFile.seek(start * 4);
				currentFilePointer = start * 4;
			}
			dataFile.write(values, 0, count);
			currentFilePointer += count * 4;
		} else {
			System.arraycopy(values, 0, ints, start, Math.min(values.length, count));
		}
	}

	public final void setLinesInts(int lineIndex, int[] values, int w, int lc) throws Exception {
		final int start = lineIndex * lineWidth;
		int[] values1 = values;
		// Rejects blocks whose width differs from the stored width, and logs both widths before
		// throwing.
		if (w != lineWidth) {
			jiLogManager.logText(parentId, "Render line int problem w=" + w + ", lw = " + lineWidth);
			throw new IllegalArgumentException("Invalid jiImage arguments");
		} else if (runFromFile) {
			if (!isOpenForWrite) {
				openForWrite(filename);
			}
			if (currentFilePointer != start * 4) {
				dataFile.seek(start * 4);
				currentFilePointer = start * 4;
			}
			dataFile.write(values1, 0, Math.min(values1.length, lineWidth * lc));
			// The pointer advances by the number of ints actually written, which is fewer when
			// the array is shorter.
			currentFilePointer += Math.min(values1.length, lineWidth * lc) * 4;
		} else {
			System.arraycopy(values1, 0, ints, start, Math.min(values1.length, w * lc));
		}
	}

	private final int[] getLocalLineInts(int lineIndex, int startX, int endX) throws Exception {
		// endX is exclusive, and the width is clamped to 0..lineWidth. Lines at or past numLines
		// leave the reused buffer untouched, so it may still hold an earlier row.
		int ew = Math.max(0, Math.min(endX - startX, lineWidth));
		if (lineIntsRead == null) {
			lineIntsRead = new int[ew];
		} else if (lineIntsRead.length != ew) {
			lineIntsRead = new int[ew];
		}
		if (lineIndex < numLines) {
			if (runFromFile) {
				int offset = lineIndex * lineWidth;
				// A read right after writes switches the handle to read mode, which resets the
				// pointer to 0 and usually forces the seek below.
				if (isOpenForWrite) {
					openForRead();
				}
				int pos = (startX + offset) * 4;
				if (currentFilePointer != pos) {
					dataFile.seek(pos);
				}
				dataFile.read(lineIntsRead, 0, ew);
				// The pointer is resynchronised from the handle, because the read may return fewer
				// ints than requested.
				currentFilePointer = dataFile.getFilePointer();
			} else {
				int i = startX + lineIndex * lineWidth;
				int l = ew;
				// In RAM the copy is cut at the end of the array, and any tail of the buffer keeps
				// older data.
				if (l > ints.length - i) {
					l = ints.length - i;
				}
				if (l > 0) {
					System.arraycopy(ints, i, lineIntsRead, 0, l);
				}
			}
		}
		return lineIntsRead;
	}

	public final int[] getLineInts(int lineIndex) throws Exception {
		// Passes an inclusive end column covering the full scaled width.
		return getLineInts(lineIndex, 0, Math.max(getScaledLineWidth() - 1, 0));
	}

	public final int[] getLineInts(int lineIndex, int startX, int endX) throws Exception {
		final int[] retval;
		// Scaling is used when scale differs from 1 or a positive yScale other than 1 is set. The
		// unscaled path converts the inclusive endX into the exclusive end that getLocalLineInts
		// expects.
		if (scale != 1.0d || (yScale > 0.0d && yScale != 1.0d)) {
			retval = getScaledLineInts(lineIndex, startX, endX);
		} else {
			retval = getLocalLineInts(lineIndex, startX, endX + 1);
		}
		return retval;
	}

	private final int[] getScaledLineInts(int lineIndex1, int startX, int endX) throws Exception {
		// Requested coordinates are clamped into the scaled grid and then mapped through the
		// lookup tables to the source row y and source columns x..ex.
		int startX1 = Math.min(startX, Math.max(0, scaledLineWidth - 1));
		final int endX1 = Math.min(endX, Math.max(0, scaledLineWidth - 1));
		final int lineIndex = Math.min(lineIndex1, Math.max(0, scaledNumLines - 1));
		int y = unscaledY[lineIndex];
		int x = unscaledX[startX1];
		int ex = unscaledX[endX1];
		int ew = Math.max(Math.min(ex - x + 1, lineWidth), 0);
		int ew2 = Math.max(Math.min(endX1 - startX1 + 1, scaledLineWidth), 0);
		int endX2 = Math.max(ew2 - 1, 0);
		if (lineIntsScaled == null) {
			lineIntsScaled = new int[ew2];
		} else if (lineIntsScaled.length != ew2) {
			lineIntsScaled = new int[ew2];
		}
		try {
			if (scale != 0.0d) {
				if (scale < 1.0d) {
					// downscaling: average the source pixels around each target pixel
					oldY = -1;
					int line = y;
					int kernelRadius = ((int) Math.round(1.0d / (2.0d * scale)));
					int maxx = lineWidth - 1;
					int maxy = numLines - 1;
					int ys = Math.max(line - kernelRadius, 0);
					int ye = Math.min(line + kernelRadius, maxy);
					int yn = ye - ys;
					int[][] steps = new int[yn][0];
					for (int j = ys; j < ye; j++) {
						// getLocalLineInts reuses one buffer, so each row is copied before the
						// next read.
						steps[j - ys] = getLocalLineInts(j, x, ex + 1).clone();
					}
					final int stepl = Math.max(steps[0].length, 0);
					for (int j = 0; j < ew2; j++) {
						try {
							int lx = unscaledX[j + startX1] - x;
							int count = 0;

							int xs = Math.max(lx - kernelRadius, 0);
							// The column window is relative to x and is capped by the copied row
							// length, because steps only hold columns x..ex.
							int xe = Math.min(Math.min(lx + kernelRadius, maxx), stepl);
							int avA = 0;
							int avR = 0;
							int avG = 0;
							int avB = 0;
							for (int ax = xs; ax < xe; ax++) {
								for (int i = 0; i < yn; i++) {
									avA += (steps[i][ax] & 0xFF000000) >> 24;
									avR += (steps[i][ax] & 0x00FF0000) >> 16;
									avG += (steps[i][ax] & 0x0000FF00) >> 8;
									avB += (steps[i][ax] & 0x000000FF);
									count++;
								}
							}
							// The alpha sum is only tested against zero, so any nonzero alpha in
							// the window gives fully opaque 255, while the colour channels are
							// true averages.
							if (avA != 0) {
								avA = 255;
							}
							lineIntsScaled[j] = avA << 24 | avR / count << 16 | avG / count << 8 | avB / count;
						} catch (Exception e) {
							jiLogManager.handleException(parentId, e);
						}
					}
				} else {
					if (scale == 1.0d && (yScale <= 0.0d || yScale == 1.0d)) {
						y = lineIndex1;
						x = startX;
						ex = endX;
					}
					try {
						// Nearest-neighbour path. The source row is reread only when it changes,
						// because consecutive scaled lines often map to the same source row.
						if (oldY != y) {
							sourceLine = getLocalLineInts(y, x, ex + 1);
							oldY = y;
						}
						try {
							for (int i = 0; i < ew2; i++) {
								// The lookup table gives the absolute source column, so x is
								// subtracted to index into the row read from x onward.
								lineIntsScaled[i] = sourceLine[unscaledX[i + startX1] - x];
							}
						} catch (Exception e) {
							jiLogManager.handleException(parentId, e);
						}
					} catch (Exception e) {
						jiLogManager.handleException(parentId, e);
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return lineIntsScaled;
	}

	public final String getFilename() {
		String tempName = null;
		try {
			if (runFromFile) {
				tempName = filename;
			} else {
				// In RAM mode every call dumps the whole array to a new temp file and records it
				// for deletion in releaseResources. null is returned on failure.
				if (fileCache == null) {
					fileCache = jiCacheFile.getCacheFile(parentId);
				}
				tempName = fileCache.getTempFilenameUncrypted("rli");
				tempFiles.add(tempName);
				jiFile file = jiFileFactory.get().createInstance(tempName, true, false, 0, false, parentId);
				file.write(ints);
				file.close();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return tempName;
	}

	public final String getFilename(boolean copyToTemp) {
		String retval = null;
		if (copyToTemp) {
			retval = getFilename();
		} else if (runFromFile) {
			retval = filename;
		} else {
			// "none" tells the caller that no backing file exists and that no copy was requested.
			retval = "none";
		}
		return retval;
	}

	public final int[] getInts() {
		int[] retval1;
		if (runFromFile) {
			try {
				if (isOpenForWrite) {
					// An already-open read handle is rewound instead of reopened.
					openForRead();
				} else {
					currentFilePointer = 0;
					dataFile.seek(currentFilePointer);
				}
				int size = numLines * lineWidth;
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
					jiLogManager.logText(parentId, "Creating int array from file, size=" + size + " (" + size * 4 + " bytes)");
				}

				int[] retval = new int[size];
				// Reads the whole grid into a new array and rewinds afterwards, so the next line
				// read starts from a known position.
				currentFilePointer = dataFile.read(retval) * 4;
				dataFile.seek(0);
				currentFilePointer = 0;

				retval1 = retval;
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
				retval1 = null;
			}
		} else {
			// RAM mode hands out the internal array itself, so changes made by the caller alter
			// the stored pixels.
			retval1 = ints;
		}
		return retval1;
	}

	public final int getRotation() {
		return rotation;
	}

	public final int getFlip() {
		return flip;
	}

	public final double getScale() {
		return scale;
	}

	public final double getxScale() {
		return xScale;
	}

	public final double getyScale() {
		return yScale;
	}

	public final void resetCache() {
		oldY = -1;
	}

	public final void setParameters(int rotation, int flip, double scale, double yScale, int scaledLineWidth, int scaledNumLines) {
		// New parameters invalidate the cached source row.
		oldY = -1;
		this.rotation = rotation;
		this.flip = flip;
		// New scales are taken only while the stored scale is positive, and it starts at 1.0.
		if (this.scale > 0.0d) {
			this.scale = scale;
			xScale = scale;
			this.yScale = yScale;
			if (lineWidth > 0 && numLines > 0) {
				try {
					// Scaled sizes are the rounded products. For example, width 100 at scale 0.5
					// gives 50. For rotation 90 or 270, yScale sizes the width and scale sizes the
					// line count.
					this.scaledLineWidth = Math.max((int) Math.round(lineWidth * scale), 0);
					if (yScale > 0.0d) {
						if (rotation == 90 || rotation == 270) {
							this.scaledLineWidth = Math.max((int) Math.round(lineWidth * yScale), 0);
							this.scaledNumLines = Math.max((int) Math.round(numLines * scale), 0);
						} else {
							this.scaledNumLines = Math.max((int) Math.round(numLines * yScale), 0);
						}
					} else {
						this.scaledNumLines = Math.max((int) Math.round(numLines * scale), 0);
					}

					// Explicit positive sizes from the caller override the computed ones, and the
					// lookup tables follow the final values.
					if (scaledLineWidth > 0) {
						this.scaledLineWidth = scaledLineWidth;
					}
					if (scaledNumLines > 0) {
						this.scaledNumLines = scaledNumLines;
					}
					// The extra slot keeps index scaledLineWidth valid. The values are clamped to
					// the last source column and row.
					unscaledX = new int[this.scaledLineWidth+1];
					unscaledY = new int[this.scaledNumLines+1];
					int maxiw = Math.max(this.scaledLineWidth - 1,0);
					int maxix = Math.max(lineWidth - 1,0);
					int maxiy = Math.max(numLines - 1,0);
					int n = unscaledX.length;
					int n1 = unscaledY.length;
					if (yScale > 0.0d) {
						if (rotation == 90 || rotation == 270) {
							for (int i = 0; i < n; i++) {
								// Each scaled column maps back to round(i / scale) in the source,
								// e.g. scale 2.0 gives 0,0,1,2,2,... Here and in the no-yScale
								// branch the upper clamp is lineWidth - 1.
								unscaledX[i] = Math.min(Math.max((int) Math.round((double) i / yScale), 0), maxix);
							}
							for (int i = 0; i < n1; i++) {
								unscaledY[i] = Math.min(Math.max((int) Math.round((double) i / scale), 0), maxiy);
							}
						} else {
							for (int i = 0; i < n; i++) {
								unscaledX[i] = Math.min(Math.max((int) Math.round((double) i / scale), 0), maxix);
							}
							for (int i = 0; i < n1; i++) {
								unscaledY[i] = Math.min(Math.max((int) Math.round((double) i / yScale), 0), maxiy);
							}
						}
					} else {
						for (int i = 0; i < n; i++) {
							unscaledX[i] = Math.min(Math.max((int) Math.round((double) i / scale), 0), maxix);
						}
						for (int i = 0; i < n1; i++) {
							unscaledY[i] = Math.min(Math.max((int) Math.round((double) i / scale), 0), maxiy);
						}
					}
				} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}
			}
		}

	}

	@Override
	public final String toString() {
		String mode = "RAM";
		if (runFromFile) {
			mode = "FILE/" + jiResourceLocationUtils.getFilename(filename);
		}
		return "jiRamLineInts [" + id + ", " + lineWidth + " * " + numLines + ", rotation=" + rotation + ", flip=" + flip + ", xScale=" + xScale + ", yScale=" + yScale + ", mode=" + mode + "]";
	}

	public final void releaseResources() {
		try {
			if (dataFile != null) {
				dataFile.close();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		dataFile = null;

		try {
			if (filename != null) {
				// Lowers the usage count of the main temp file, which is deleted once unused.
				jiUtil2.decreaseFileUsageAndDeleteIfUnused(filename, parentId);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		try {
			if (tempFiles != null && fileCache != null) {
				boolean again = true;
				// Each deletion shifts the list, so the scan restarts after every removal and ends
				// only when a full pass removes nothing. This runs only when a cache was ever
				// obtained.
				while (again) {
					again = false;
					for (int j = 0; j < tempFiles.size(); j++) {
						if (jiUtil2.deleteFileIfUnused(tempFiles.get(j), parentId)) {
							tempFiles.remove(j);
							again = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		lineIntsScaled = null;
		lineIntsRead = null;
		ints = null;
		fileCache = null;
		// Afterwards the instance reports RAM mode with no array, so getInts returns null.
		runFromFile = false;
		sourceLine = null;

	}

	public void setPixelDepth(int pixelDepth) {
		this.pixelDepth = pixelDepth;
	}

}

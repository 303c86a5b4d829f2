/*
 * Rotates images stored as rows of pixel bytes or pixel ints, either by any angle or by exact
 * right angles. For any angle, getRotatedDimensions sizes the target, and then each non-zero
 * source pixel is mapped forward at half-pixel steps into a buffer filled with background. That
 * buffer is an array, or a temporary cache file when the source is file-backed or the array cannot
 * be allocated. The 90/270 and 180 paths write turned or reversed lines one after another to a
 * temporary file and read them back line by line into a new image. All methods share one static
 * abort flag and id: each rotation clears the flag on entry, and cancelRotation sets it for an id.
 * Status and progress events go to an optional listener while a retrieval text is shown.
 */
package ji.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Objects;

import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.util.jiCommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * Holds only static members, so the abort flag and id below are shared by every rotation running
 * in the process.
 */
public class jiRotate {

	/**
	 * Opaque white as a packed ARGB int, used to fill the in-memory int destination in
	 * rotateLineInts.
	 */
	static final int RGBWhite = Color.white.getRGB();
	public static final String IMAGE_ADJUSTMENT_ID = "ImageAdjust";
	public static final String ANNOTATION_ID = "ImageAdjust";

	/**
	 * Set by cancelRotation and cleared at the start of every rotate method. A rotation stops only
	 * when it sees this flag together with its own id.
	 */
	private static boolean abortRotation = false;
	/**
	 * Compared with Objects.equals against the id of the running rotation, so a null id matches
	 * only another null id.
	 */
	private static String abortRotationId = "";

	private static final double toRadians(double angdeg) {
		return (angdeg / 180.0) * Math.PI;
	}

	/**
	 * Returns the size of the rotated image and writes into offset where the rotated content
	 * starts, so callers can shift pixels into a grid that starts at zero. offset is an in/out
	 * parameter: the right-angle branches overwrite it, while the general branch only lowers it by
	 * taking minimums, which is why callers pass a fresh Point(0,0). Angles are compared exactly,
	 * so only values of exactly 90, 180 or 270 take the fast branches.
	 */
	public static final Dimension getRotatedDimensions(double angle, Dimension orgdim, Point center_of_rotation, Point offset, int xMove, int yMove) {
		// A zero angle returns a copy of the size and leaves offset as it was passed.
		if (angle == 0) {
			return new Dimension(orgdim.width, orgdim.height);
		}
		else if (angle == 180.0) {
			// For 180 the size is kept; e.g. a 200x100 image turned around (100,50) gives offset
			// (-200+200, -100+100) = (0,0), plus any move.
			offset.x = -orgdim.width + 2 * center_of_rotation.x + xMove;
			offset.y = -orgdim.height + 2 * center_of_rotation.y + yMove;
			return new Dimension(orgdim.width, orgdim.height);
		}
		else if (angle == 270.0) {
			// For 270 width and height swap; e.g. 200x100 around (50,50) gives offset.x 50-50 = 0
			// and offset.y -200+50+50 = -100, plus any move.
			offset.x = center_of_rotation.x - center_of_rotation.y + xMove;
			offset.y = -orgdim.width + center_of_rotation.x + center_of_rotation.y + yMove;
			return new Dimension(orgdim.height, orgdim.width);
		}
		else if (angle == 90.0) {
			// For 90 the same 200x100 image around (50,50) gives offset.x -100+50+50 = 0 and
			// offset.y 50-50 = 0, and the returned size is 100x200.
			offset.x = -orgdim.height + center_of_rotation.x + center_of_rotation.y + xMove;
			offset.y = center_of_rotation.y - center_of_rotation.x + yMove;
			return new Dimension(orgdim.height, orgdim.width);
		}
		double angrad = toRadians(angle);
		double s = Math.sin(angrad);
		double c = Math.cos(angrad);
		int newWidth = 0;
		int newHeight = 0;
		int minposx = 0;
		int minposy = 0;
		int maxposx = 0;
		int maxposy = 0;
		int rx = 0;
		int ry = 0;

		// Steps of height-1 and width-1 make the loops visit only the four corners, e.g. x 0 and
		// 99 for width 100. A one-pixel side steps by 1, so its single coordinate is still
		// visited. Corners are enough because a rotated rectangle takes its extremes at its
		// corners.
		int y_step = Math.max(orgdim.height - 1, 1);
		for (int y = 0; y < orgdim.height; y += y_step) {
			int x_step = Math.max(orgdim.width - 1, 1);
			for (int x = 0; x < orgdim.width; x += x_step) {
				rx = (int) Math.round((x - center_of_rotation.x) * c - (y - center_of_rotation.y) * s) + center_of_rotation.x + xMove;
				ry = (int) Math.round((x - center_of_rotation.x) * s + (y - center_of_rotation.y) * c) + center_of_rotation.y + yMove;
				// offset keeps the lowest rotated coordinate and maxpos the highest, both seeded
				// at 0, so the box always includes the origin.
				offset.y = Math.min(offset.y, ry);
				offset.x = Math.min(offset.x, rx);
				maxposy = Math.max(maxposy, ry);
				maxposx = Math.max(maxposx, rx);
			}
		}

		// A negative minimum widens the extent by its size. Example: 100x100 at 45 degrees around
		// (0,0) maps the corners to (0,0), (70,70), (-70,70) and (0,140). That gives offset
		// (-70,0), maxposx 70+70 = 140 and maxposy 140, so the result is 140x140.
		if (offset.x < 0) {
			maxposx -= offset.x;
		}
		if (offset.y < 0) {
			maxposy -= offset.y;
		}

		newHeight = Math.abs(maxposy);
		newWidth = Math.abs(maxposx);

		return new Dimension(newWidth, newHeight);
	}

	/**
	 * Asks the rotation running under this id to stop. Because every rotate method clears the flag
	 * on entry, a cancel made before a rotation starts is discarded.
	 */
	public static void cancelRotation(String id) {
		abortRotation = true;
		abortRotationId = id;
	}

	/**
	 * Allocates a strip of whole destination lines for the int right-angle rotation: lineWidth is
	 * the length of one line and lineHeight is the most lines worth holding. The budget is the
	 * configured megabytes for the document, counted in 4-byte ints; e.g. 4 MB and lineWidth 1000
	 * give min(1048576/1000, lineHeight), at most 1048 lines. On OutOfMemoryError the budget is
	 * halved and the allocation retried. When not even one line fits, the error is rethrown.
	 */
	private static final int[] getIntStripBuffer(int lineWidth, int lineHeight, String documentId) {
		int bufferSize = jiConfig.getInt(jiConfig.DIB_ROTATION_MB_BUFFERSIZE, documentId) * 1024 * 1024;
		int[] buffer = null;

		try {

			// In case of Out Of Memory we don't need to generate a dump since we catch it here
			// and handle the situation gracefully by allocating a smaller buffer.
			jiCommonUtil.disableHeapDumps();

			while (buffer == null) {
				// Only whole lines are taken, so the buffer length is always a multiple of
				// lineWidth.
				int numLines = Math.min((bufferSize / 4) / lineWidth, lineHeight);
				int curLineWidth = numLines * lineWidth;
				try {
					buffer = new int[curLineWidth];
				} catch (OutOfMemoryError ex) {
					if (numLines < 1) {
						throw ex;
					} else {
						bufferSize = bufferSize / 2;
					}
				}
			}
		} finally {

			// Reset the JVM back to its original heap dump options.
			jiCommonUtil.resetDumpOptions();
		}
		return buffer;
	}
	
	/**
	 * Byte version of getIntStripBuffer: one byte per pixel, so the budget is divided by the line
	 * length with no factor of 4.
	 */
	private static final byte[] getByteStripBuffer(int lineWidth, int lineHeight, String documentId) {
		int bufferSize = jiConfig.getInt(jiConfig.DIB_ROTATION_MB_BUFFERSIZE, documentId) * 1024 * 1024;
		byte[] buffer = null;

		try {

			// In case of Out Of Memory we don't need to generate a dump since we catch it here
			// and handle the situation gracefully by allocating a smaller buffer.
			jiCommonUtil.disableHeapDumps();

			while (buffer == null) {
				int numLines = Math.min((bufferSize) / lineWidth, lineHeight);
				int curLineWidth = numLines * lineWidth;
				try {
					buffer = new byte[curLineWidth];
				} catch (OutOfMemoryError ex) {
					if (numLines < 1) {
						throw ex;
					} else {
						bufferSize = bufferSize / 2;
					}
				}
			}
		} finally {

			// Reset the JVM back to its original heap dump options.
			jiCommonUtil.resetDumpOptions();
		}
		return buffer;
	}

	/*
	 * These methods require using a file to rotate the image
	 */

	public static jiRamLineBytes rotate_90_270_LineBytes_InFile(double angle, jiRamLineBytes linebytes, Component comp, String documentId, jiStatusListener listener, String id, String title, boolean inMemory) {

		// Clearing the shared flag here discards earlier cancels. Since abort copies the cleared
		// value, killRotation below becomes true only if cancelRotation with this id runs in
		// between.
		abortRotation = false;
		boolean abort = abortRotation;
		int xStart;

		try {

			int newWidth = 0;
			int newHeight = 0;
			int numLines = linebytes.getNumLines();
			int lineWidth = linebytes.getLineWidth();
			jiStatusEvent event = null;

			// Status event 9 is sent before the work starts. The finally block sends event 10
			// whenever a listener was given, including after a failure or abort.
			if ((listener != null) && (listener != null)) {

				// enable retrieval text
				if (title != null) {
					jiUtil2.setRetrievalText(true, title);
				}
				else {
					jiUtil2.setRetrievalText(true, "1050");
				}

				listener.statusChanged(new jiStatusEvent(comp, 9, ""));
			}

			int orgNumLines = numLines;
			int orgLineWidth = lineWidth;
			Object ras = null;

			// These keep the source values; the read-back loop at the end uses them swapped, as
			// line count and line length.
			newWidth = orgLineWidth;
			newHeight = orgNumLines;

			event = new jiStatusEvent(comp, jiStatusEvent.PROGRESS, 0);

			int maxSizeTocalc = (int) (orgLineWidth / 10.0);

			// The temporary file takes the rotated image in order, one destination line (one
			// source column) after another, starting at position 0.
			String tmpfile = jiCacheFile.getCacheFile(documentId).getTempFilenameUncrypted();
			jiFile preRotatedFile = jiFileFactory.get().createInstance(tmpfile, true, false, 0, false, documentId);
			preRotatedFile.seek(0);
			int oldLine = -1;

			// turning on a progress monitor
			event.setPercent(1);
			if (listener != null) {
				listener.statusChanged(event);
			}

			int percentComplete = 0;

			boolean killRotation = abort;
			// The abort state is read only once, here. The strip loops below never reread it, so a
			// cancel that arrives later does not stop them.
			if (abortRotation && Objects.equals(abortRotationId, id)) {
				killRotation = true;
			}

			// use a smaller buffer and write over hard disk
			int maxStripLineHeight = 1;
			// Each destination line is one source column of orgNumLines pixels, and there are
			// orgLineWidth of them. So the buffer holds as many whole destination lines as the
			// memory budget allows.
			byte[] stripBuff = getByteStripBuffer(maxStripLineHeight * orgNumLines, orgLineWidth, documentId);

			// Gives the number of source columns turned per strip; e.g. a 50000-byte buffer with
			// 1000 source lines gives 50 columns per strip.
			maxStripLineHeight = stripBuff.length / orgNumLines;
			int stripHeight = maxStripLineHeight;
			// numStrips rounds down, so the last partial strip reports 100 percent. Width 10 with
			// 4 columns per strip gives numStrips 2, and the third strip reports 2*100/2 = 100.
			int numStrips = orgLineWidth / maxStripLineHeight;
			int stripCount = 0;

			ras = null;
			// For 270, strips run left to right over source columns. Width 10 with strips of 4
			// reads columns 0-3 and 4-7, then 8-9 after the trim below.
			if (angle == 270.0) {
				int orgLineNumsToRead = maxStripLineHeight;
				xStart = 0;
				while ((xStart < orgLineWidth) && (killRotation == false)) {

					if (xStart + orgLineNumsToRead > orgLineWidth) {
						orgLineNumsToRead = orgLineWidth - xStart;
					}

					int xEnd = xStart + orgLineNumsToRead;
					stripHeight = orgLineNumsToRead;

					// read the lines
					for (int i = 0; i < orgNumLines; i++) {

						// Fetches the columns of source line i that this strip covers; j indexes
						// into that slice from 0.
						byte[] origScanLine = linebytes.getLineBytes(i, xStart, xEnd);
						// Column j becomes strip line j, and source row i lands at position
						// orgNumLines-1-i, so each destination line begins with the bottom source
						// row. E.g. with 3 source lines, row 0 of column 1 goes to index 3*1+2 =
						// 5.
						for (int j = 0; (j < orgLineNumsToRead) && (killRotation == false); j++) {

							// read 270 rotated this happens when reading left
							// to right by this method
							int index = (orgNumLines * j) + (orgNumLines - 1 - i);
							if (stripBuff.length > index) {
								stripBuff[index] = origScanLine[j];
							}
						}
					}
					// write the whole strip at the current file pointer
					preRotatedFile.write(stripBuff, 0, (orgLineNumsToRead * orgNumLines));

					percentComplete = 0;
					if (stripCount > 0) {
						percentComplete = ((stripCount * 100) / numStrips);
					}

					event.setPercent(percentComplete);
					if (listener != null) {
						listener.statusChanged(event);
					}

					// Stepping by the full strip height ends the loop once xStart passes the
					// width, right after the trimmed last strip.
					xStart += maxStripLineHeight;
					stripCount++;
				}
			} // end 270 degrees
			else if (angle == 90.0) {

				// For 90, strips run right to left, starting with the last maxStripLineHeight
				// columns. When xStart goes negative, the count shrinks by that amount and xStart
				// is clamped to 0. Width 10 with strips of 4 reads 6-9, then 2-5, then 0-1; after
				// that, xStart -4 plus count 2 is not positive and the loop ends.
				int orgLineNumsToRead = maxStripLineHeight;
				xStart = orgLineWidth - orgLineNumsToRead;

				while (((xStart + orgLineNumsToRead) > 0) && (killRotation == false)) {

					orgLineNumsToRead = maxStripLineHeight;
					if (xStart < 0) {
						orgLineNumsToRead = xStart + maxStripLineHeight;
						xStart = 0;
					}
					int xEnd = xStart + orgLineNumsToRead;
					stripHeight = orgLineNumsToRead;

					for (int i = 0; (i < orgNumLines) && (killRotation == false); i++) {

						byte[] origScanLine = linebytes.getLineBytes(i, xStart, xEnd);
						for (int j = (orgLineNumsToRead - 1); (j >= 0) && (killRotation == false); j--) {

							// read 90 rotated this happens when reading right to left by this method
							int index = ((orgLineNumsToRead - j - 1) * orgNumLines) + i;
							try {
								if (stripBuff.length > index) {
									stripBuff[index] = origScanLine[j];
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
					// write the whole strip at the current file pointer
					preRotatedFile.write(stripBuff, 0, (orgLineNumsToRead * orgNumLines));

					percentComplete = 0;
					if (stripCount > 0) {
						percentComplete = ((stripCount * 100) / numStrips);
					}

					event.setPercent(percentComplete);
					if (listener != null) {
						listener.statusChanged(event);
					}

					xStart -= maxStripLineHeight;
					stripCount++;
				}
			} // end 90 degrees

			// Only a run that was not aborted turns the file into an image; otherwise null is
			// returned.
			if (killRotation == false) {

				preRotatedFile.close();
				// The file is reopened in read mode, so the strips written above are read back
				// from the start.
				preRotatedFile = jiFileFactory.get().createInstance(tmpfile, false, true, 102400, false, documentId);

				jiRamLineBytes rotatedImage = new jiRamLineBytes(newWidth, newHeight, linebytes.getActualTrigger(), documentId, false, linebytes.getPixelDepth(), inMemory);
				rotatedImage.setParameters(linebytes.getRotation(), linebytes.getFlip(), linebytes.getScale());

				// Each read fills one destination line of newHeight bytes, and newWidth lines are
				// read. The result is the source with line count and line length swapped.
				byte[] line = new byte[newHeight];
				for (int i = 0; i < newWidth; i++) {
					preRotatedFile.read(line);
					rotatedImage.setLineBytes(i, line);
				}

				preRotatedFile.close();

				if (jiFileUtils.exists(tmpfile)) {
					jiFileUtils.delete(tmpfile, documentId);
				}

				return rotatedImage;
			} // end of if kill rotation

			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {

			if (listener != null) {
				jiUtil2.setRetrievalText(false, "");
				listener.statusChanged(new jiStatusEvent(comp, 10, ""));
			}
		}
	}

	/**
	 * Int-pixel version of rotate_90_270_LineBytes_InFile with the same strip order and index
	 * layout. It also pre-fills the file to full size and reads strips with an end column of
	 * xStart+count-1.
	 */
	public static final jiRamLineInts rotate_90_270_LineInts_InFile(double angle, jiRamLineInts lineints, Component comp, String documentId, jiStatusListener listener, String id, String title, boolean inMemory) {

		abortRotation = false;
		boolean abort = abortRotation;
		int xStart;

		try {

			int newWidth = 0;
			int newHeight = 0;
			int numLines = lineints.getNumLines();
			int lineWidth = lineints.getLineWidth();
			jiStatusEvent event = null;

			if ((listener != null) && (listener != null)) {

				// enable retrieval text
				if (title != null) {
					jiUtil2.setRetrievalText(true, title);
				}
				else {
					jiUtil2.setRetrievalText(true, "1050");
				}

				listener.statusChanged(new jiStatusEvent(comp, 9, ""));
			}

			int orgNumLines = numLines;
			int orgLineWidth = lineWidth;
			Object ras = null;

			newWidth = orgLineWidth;
			newHeight = orgNumLines;

			event = new jiStatusEvent(comp, jiStatusEvent.PROGRESS, 0);

			int maxSizeTocalc = (int) (orgLineWidth / 10.0);

			String tmpfile = jiCacheFile.getCacheFile(documentId).getTempFilenameUncrypted();
			jiFile preRotatedFile = jiFileFactory.get().createInstance(tmpfile, true, false, 0, false, documentId);

			// Before the strips are written, the file is filled with orgLineWidth zero lines of
			// orgNumLines ints, the full rotated size, then rewound so the strips overwrite it in
			// order.
			int[] line = new int[orgNumLines];
			for (int i = 0; i < orgNumLines; i++) {
				line[i] = 0;
			}
			for (int i = 0; i < orgLineWidth; i++) {
				preRotatedFile.write(line);
			}

			preRotatedFile.seek(0);
			int oldLine = -1;

			// turning on a progress monitor
			event.setPercent(1);
			if (listener != null) {
				listener.statusChanged(event);
			}

			int percentComplete = 0;

			boolean killRotation = abort;
			if (abortRotation && Objects.equals(abortRotationId, id)) {
				killRotation = true;
			}

			// use a smaller buffer and write over hard disk
			int maxStripLineHeight = 1;
			// Here the budget counts ints, so a strip holds a quarter as many pixels as the byte
			// version gets from the same setting.
			int[] stripBuff = getIntStripBuffer(maxStripLineHeight * orgNumLines, orgLineWidth, documentId);

			maxStripLineHeight = stripBuff.length / orgNumLines;
			int stripHeight = maxStripLineHeight;
			int numStrips = orgLineWidth / maxStripLineHeight;
			int stripCount = 0;

			ras = null;
			if (angle == 270.0) {
				int orgLineNumsToRead = maxStripLineHeight;
				xStart = 0;
				while ((xStart < orgLineWidth) && (killRotation == false)) {

					if (xStart + orgLineNumsToRead > orgLineWidth) {
						orgLineNumsToRead = orgLineWidth - xStart;
					}

					// The range given to getLineInts ends at xStart+count-1; origScanLine is then
					// read from index 0 to count-1.
					int xEnd = xStart + orgLineNumsToRead - 1;
					stripHeight = orgLineNumsToRead;

					// read the lines
					for (int i = 0; i < orgNumLines; i++) {

						int[] origScanLine = lineints.getLineInts(i, xStart, xEnd);
						for (int j = 0; (j < orgLineNumsToRead) && (killRotation == false); j++) {

							// read 270 rotated this happens when reading left to right by this method
							int index = (orgNumLines * j) + (orgNumLines - 1 - i);
							if (stripBuff.length > index) {
								stripBuff[index] = origScanLine[j];
							}
						}
					}
					// write the whole strip at the current file pointer
					preRotatedFile.write(stripBuff, 0, (orgLineNumsToRead * orgNumLines));

					percentComplete = 0;
					if (stripCount > 0) {
						percentComplete = ((stripCount * 100) / numStrips);
					}

					event.setPercent(percentComplete);
					if (listener != null) {
						listener.statusChanged(event);
					}

					xStart += maxStripLineHeight;
					stripCount++;
				}
			} // end 270 degrees
			else if (angle == 90.0) {

				int orgLineNumsToRead = maxStripLineHeight;
				xStart = orgLineWidth - orgLineNumsToRead;

				while (((xStart + orgLineNumsToRead) > 0) && (killRotation == false)) {

					orgLineNumsToRead = maxStripLineHeight;
					if (xStart < 0) {
						orgLineNumsToRead = xStart + maxStripLineHeight;
						xStart = 0;
					}
					int xEnd = xStart + orgLineNumsToRead - 1;
					stripHeight = orgLineNumsToRead;

					for (int i = 0; (i < orgNumLines) && (killRotation == false); i++) {

						int[] origScanLine = lineints.getLineInts(i, xStart, xEnd);
						for (int j = (orgLineNumsToRead - 1); (j >= 0) && (killRotation == false); j--) {

							// read 90 rotated this happens when reading right to left by this method
							int index = ((orgLineNumsToRead - j - 1) * orgNumLines) + i;
							try {
								if (stripBuff.length > index) {
									stripBuff[index] = origScanLine[j];
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
					// write the whole strip at the current file pointer
					preRotatedFile.write(stripBuff, 0, (orgLineNumsToRead * orgNumLines));

					percentComplete = 0;
					if (stripCount > 0) {
						percentComplete = ((stripCount * 100) / numStrips);
					}

					event.setPercent(percentComplete);
					if (listener != null) {
						listener.statusChanged(event);
					}

					xStart -= maxStripLineHeight;
					stripCount++;
				}
			} // end 90 degrees

			if (killRotation == false) {

				preRotatedFile.close();
				preRotatedFile = jiFileFactory.get().createInstance(tmpfile, false, true, 102400, false, documentId);

				jiRamLineInts rotatedImage = new jiRamLineInts(newWidth, newHeight, lineints.getActualTrigger(), documentId, false, lineints.getPixelDepth(), inMemory);
				rotatedImage.setParameters(lineints.getRotation(), lineints.getFlip(), lineints.getxScale(), lineints.getyScale(), 0, 0);

				// Reads newWidth lines of newHeight ints each, so the result has the source's
				// width and height swapped.
				int[] rotateds = new int[newHeight];
				for (int i = 0; i < newWidth; i++) {
					preRotatedFile.read(rotateds);
					rotatedImage.setLineInts(i, rotateds);
				}

				preRotatedFile.close();

				if (jiFileUtils.exists(tmpfile)) {
					jiFileUtils.delete(tmpfile, documentId);
				}

				return rotatedImage;
			} // end of if kill rotation

			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {

			if (listener != null) {
				jiUtil2.setRetrievalText(false, "");
				listener.statusChanged(new jiStatusEvent(comp, 10, ""));
			}
		}
	}

	/**
	 * Calls the full overload with title "1050", the same value the full method uses when title is
	 * null.
	 */
	public static final jiRamLineInts rotateLineInts(double angle, jiRamLineInts lineints, Component comp, String documentId, Point center_of_rotation, boolean autoSizeImage, int xMove, int yMove, jiStatusListener listener, Dimension newsize, String id, boolean inMemory) {
		return rotateLineInts(angle, lineints, comp, documentId, center_of_rotation, autoSizeImage, xMove, yMove, listener, newsize, id, "1050", inMemory);
	}

	/**
	 * Rotates an int image by any angle around center_of_rotation and shifts it by xMove/yMove.
	 * The output size is the scaled source size, unless autoSizeImage asks for the rotated
	 * bounding box or newsize changes the height. Returns the source object for a zero angle with
	 * no move, null on abort or exception, and otherwise a new image.
	 */
	public static final jiRamLineInts rotateLineInts(double angle, jiRamLineInts lineints, Component comp, String documentId, Point center_of_rotation, boolean autoSizeImage, int xMove, int yMove, jiStatusListener listener, Dimension newsize, String id, String title, boolean inMemory) {

		abortRotation = false;
		boolean abort = abortRotation;

		try {

			// Brings the angle into [0,360); e.g. -90 becomes 270 and 450 becomes 90, so
			// getRotatedDimensions can match its right-angle branches.
			while (angle >= 360.0) {
				angle -= 360.0;
			}
			while (angle < 0.0) {
				angle += 360.0;
			}

			// The same object is returned, not a copy.
			if ((angle == 0.0) && (xMove == 0) && (yMove == 0)) {
				return lineints;
			}
			else {
				int numLines = lineints.getNumLines();
				int lineWidth = lineints.getLineWidth();

				int scaledNumLines = lineints.getScaledNumLines();
				int scaledLineWidth = lineints.getScaledLineWidth();

				double angrad = toRadians(angle);
				double s = Math.sin(angrad);
				double c = Math.cos(angrad);
				int xd = 0;
				int yd = 0;
				int orgWidth = scaledLineWidth;
				int orgHeight = scaledNumLines;
				Point toffset = new Point(0, 0);
				jiStatusEvent event = null;

				if ((listener != null) && (listener != null)) {

					// enable retrieval text
					if (title != null) {
						jiUtil2.setRetrievalText(true, title);
					}
					else {
						jiUtil2.setRetrievalText(true, "1050");
					}

					listener.statusChanged(new jiStatusEvent(comp, 9, ""));
				}

				// Auto-sizing takes the rotated bounding box of the unscaled image and keeps in
				// toffset the lowest rotated corner. The mapping below subtracts it so pixels land
				// at non-negative coordinates.
				if (autoSizeImage) {
					Dimension tmp = getRotatedDimensions(angle, new Dimension(lineWidth, numLines), center_of_rotation, toffset, xMove, yMove);
					orgWidth = tmp.width;
					orgHeight = tmp.height;
				}
				else if (newsize != null) {
					/*-- keep the min x and y to be able to add a position offset
					later --*/
					Point minpos = new Point(0, 0);
					// With newsize, the width stays and the height grows by how far the rotated
					// corners fall below y 0. E.g. numLines 100 and minpos.y -30 give height 130,
					// and toffset.y -30 raises every pixel by 30.
					Dimension tmp = getRotatedDimensions(angle, new Dimension(lineWidth, numLines), center_of_rotation, minpos, xMove, yMove);

					double scale = (double) newsize.width / ((double) tmp.width + (double) minpos.x);

					orgHeight = numLines - minpos.y;
					/*-- add the offset that was caused by the rotation --*/
					toffset.y = minpos.y;
				}

				int[] dest = null;

				Object ras = null;
				int[] scanLine = null;
				boolean useFile = false;

				int bufferSize = orgWidth * orgHeight;

				/*-- need to use a file?? --*/
				if (lineints.isUsingFile()) {
					// A file-backed source always gets a file-backed destination.
					useFile = true;
				}
				else {
					// Otherwise the whole destination is tried in memory and filled white. Heap
					// dumps are turned off around the allocation, and an OutOfMemoryError is
					// logged and sends the work to the temporary file.
					try {
						jiCommonUtil.disableHeapDumps();
						dest = new int[bufferSize];
						for (int i = 0; i < dest.length; i++) {
							dest[i] = RGBWhite;
						}
					} catch (OutOfMemoryError outex) {
						jiLogManager.handleException(documentId, outex);
						useFile = true;
					} finally {
						jiCommonUtil.resetDumpOptions();
					}
				}

				int percentComplete = 0;
				jiFile preRotatedFile = null;
				String tmpfile = null;

				event = new jiStatusEvent(comp, jiStatusEvent.PROGRESS, 0);

				// Progress rises by 10 every maxSizeTocalc source lines, a tenth of the output
				// height. When the output is under 10 lines this is 0 and the guard below skips
				// the updates.
				int maxSizeTocalc = (int) ((double) orgHeight / 10.0);

				if (useFile) {

					// The file is written full size up front, orgHeight lines of orgWidth zero
					// ints, so any pixel can later be written after a seek.
					tmpfile = jiCacheFile.getCacheFile(documentId).getTempFilenameUncrypted();
					preRotatedFile = jiFileFactory.get().createInstance(tmpfile, true, false, 0, false, documentId);
					int[] line = new int[orgWidth];
					for (int i = 0; i < orgWidth; i++) {
						line[i] = RGBWhite;
					}
					for (int i = 0; i < orgWidth; i++) {
						line[i] = 0;
					}
					for (int i = 0; i < orgHeight; i++) {
						preRotatedFile.write(line);
					}
				}

				// One-element array so a single pixel can go through the file's array write.
				int[] scanline = new int[1];
				// Holds the last target index, so consecutive half-steps that land on the same
				// pixel write it only once.
				int oldtmpxx = -1;

				// turning on a progress monitor
				event.setPercent(10);
				if (listener != null) {
					listener.statusChanged(event);
				}

				boolean killRotation = abort;
				if (abortRotation && Objects.equals(abortRotationId, id)) {
					killRotation = true;
				}

				// single pixels dot at center rotated
				for (int i = 0; (i < numLines) && (killRotation == false); i++) {
					// Source lines are taken bottom-up, so y_orig = i counts upward like the
					// rotation's y axis; the index below flips it back.
					scanLine = lineints.getLineInts(numLines - i - 1);
					int x_orig_center_coord = (center_of_rotation.x);
					int y_orig_center_coord = (center_of_rotation.y);

					// h advances in half pixels, so each source pixel is mapped twice, which fills
					// gaps that rounding leaves between neighbours. The update clause rereads the
					// abort flag and id at every step, so a cancel stops this loop quickly.
					for (double h = 0; (h < lineWidth) && (killRotation == false); killRotation = (abortRotation && Objects.equals(abortRotationId, id)), h += 0.5) {
						int x_orig2 = (int) h;

						scanline[0] = scanLine[x_orig2];

						// Pixels of value 0 are not mapped and leave the background in place.
						if (scanline[0] != 0) {
							double x_orig = h;
							int y_orig = i;

							// Rotates about the center, subtracts the lowest rotated corner kept
							// in toffset, and adds the move.
							int x_rot = (int) Math.round(((x_orig - x_orig_center_coord) * c - (y_orig - y_orig_center_coord) * s) + (x_orig_center_coord - toffset.x) + xMove);
							int y_rot = (int) Math.round(((x_orig - x_orig_center_coord) * s + (y_orig - y_orig_center_coord) * c) + (y_orig_center_coord - toffset.y) + yMove);

							// Without auto-sizing, points outside the target are dropped; with it,
							// only the index check below limits writes.
							if (autoSizeImage || ((x_rot >= 0) && (y_rot >= 0) && (x_rot < orgWidth && y_rot < orgHeight))) {
								int tmpxx = ((orgHeight - y_rot) * orgWidth) + x_rot;

								if (tmpxx != oldtmpxx) {
									oldtmpxx = tmpxx;

									if ((tmpxx > -1) && (tmpxx < bufferSize)) {
										if (useFile) {
											// Each int takes 4 bytes in the file, so the byte
											// position is the index times 4.
											preRotatedFile.seek(tmpxx * 4);
											preRotatedFile.write(scanline, 0, 1);
										}
										else {
											dest[tmpxx] = scanline[0];
										}
									}
								}
							}
						}
					}

					if (maxSizeTocalc > 0 && i % maxSizeTocalc == 0) {
						percentComplete += 10;
						event.setPercent(percentComplete);
						if (listener != null) {
							listener.statusChanged(event);
						}
					}
				}

				// The result, orgHeight lines of orgWidth pixels, is built only if no cancel was
				// seen during the mapping.
				if (killRotation == false) {

					if (useFile) {

						preRotatedFile.close();
						preRotatedFile = jiFileFactory.get().createInstance(tmpfile, false, true, 102400, false, documentId);
					}

					jiRamLineInts rotatedImage = new jiRamLineInts(orgHeight, orgWidth, lineints.getActualTrigger(), documentId, false, lineints.getPixelDepth(), inMemory);
					rotatedImage.setParameters(lineints.getRotation(), lineints.getFlip(), lineints.getxScale(), lineints.getyScale(), 0, 0);

					if (useFile) {

						int[] line = new int[orgWidth];
						for (int i = 0; i < orgHeight; i++) {
							preRotatedFile.read(line);
							rotatedImage.setLineInts(i, line);
						}

						preRotatedFile.close();

						if (jiFileUtils.exists(tmpfile)) {
							jiFileUtils.delete(tmpfile, documentId);
						}
					}
					else {
						// The array is already in line order, so it is copied as orgHeight lines
						// of orgWidth pixels.
						rotatedImage.setLinesInts(0, dest, orgWidth, orgHeight);
					}

					return rotatedImage;
				}

				return null;
			}
		} catch (Exception ex) {
			// Exceptions are printed and returned as null. Errors such as OutOfMemoryError outside
			// the guarded allocation are not caught, though the finally block still runs.
			ex.printStackTrace();
			return null;
		} finally {

			if (listener != null) {
				jiUtil2.setRetrievalText(false, "");
				listener.statusChanged(new jiStatusEvent(comp, 10, ""));
			}
		}
	}

	/**
	 * Passes no polygons and no crop, with fit-to-canvas off.
	 */
	public static final jiRamLineBytes rotateLineBytes(double angle, jiRamLineBytes linebytes, Component comp, String documentId, Point center_of_rotation, boolean autoSizeImage, int xMove, int yMove, byte backColor, jiStatusListener listener, Dimension newsize, String id) {
		return rotateLineBytes(angle, linebytes, null, null, comp, documentId, false, center_of_rotation, autoSizeImage, xMove, yMove, backColor, listener, newsize, id);
	}

	public static final jiRamLineBytes rotateLineBytes(double angle, jiRamLineBytes linebytes, Component comp, String documentId, Point center_of_rotation, boolean autoSizeImage, int xMove, int yMove, byte backColor, jiStatusListener listener, Dimension newsize, String id, String title) {
		return rotateLineBytes(angle, linebytes, null, null, comp, documentId, false, center_of_rotation, autoSizeImage, xMove, yMove, backColor, listener, newsize, id, title);
	}

	/**
	 * Passes src and crop through, with auto-sizing on, no move, background 0, and no listener or
	 * target size.
	 */
	public static final jiRamLineBytes rotateLineBytes(double angle, jiRamLineBytes linebytes, jiPolygon src[], Rectangle crop, Component comp, String documentId, boolean fittocanvas, Point center_of_rotation, String id) {
		return rotateLineBytes(angle, linebytes, src, crop, comp, documentId, fittocanvas, center_of_rotation, true, 0, 0, (byte) 0, null, null, id);
	}

	public static final jiRamLineBytes rotateLineBytes(double angle, jiRamLineBytes linebytes, jiPolygon src[], Rectangle crop, Component comp, String documentId, boolean fittocanvas, Point centerofrotation, boolean autoSizeImage, int xMove, int yMove, byte backColor, jiStatusListener listener, Dimension newsize, String id) {
		return rotateLineBytes(angle, linebytes, src, crop, comp, documentId, fittocanvas, centerofrotation, autoSizeImage, xMove, yMove, backColor, listener, newsize, id, "1050");
	}

	/**
	 * Byte-pixel version of the any-angle rotation. It also rotates optional polygons in src and,
	 * in one configured case, hands 90/270 rotations to the strip method. The background is
	 * backColor rather than white, and the result takes the source's color model, parameters and
	 * border settings.
	 */
	public static final jiRamLineBytes rotateLineBytes(double angle, jiRamLineBytes linebytes, jiPolygon src[], Rectangle crop, Component comp, String documentId, boolean fittocanvas, Point centerofrotation, boolean autoSizeImage, int xMove, int yMove, byte backColor, jiStatusListener listener, Dimension newsize, String id, String title) {

		abortRotation = false;
		boolean abort = abortRotation;
		Dimension dim = null;

		try {

			while (angle >= 360.0) {
				angle -= 360.0;
			}
			while (angle < 0.0) {
				angle += 360.0;
			}

			if ((angle == 0.0) && (xMove == 0) && (yMove == 0)) {
				return linebytes;
			}
			else {

				int numLines = linebytes.getNumLines();
				int lineWidth = linebytes.getLineWidth();
				int scaledNumLines = linebytes.getScaledNumLines();
				int scaledLineWidth = linebytes.getScaledLineWidth();
				jiStatusEvent event = null;

				if (listener != null) {

					// enable retrieval text
					if (title != null) {
						jiUtil2.setRetrievalText(true, title);
					}
					else {
						jiUtil2.setRetrievalText(true, "1050");
					}

					listener.statusChanged(new jiStatusEvent(comp, 9, ""));
				}

				double angrad = toRadians(angle);
				double s = Math.sin(angrad);
				double c = Math.cos(angrad);
				int xd = 0;
				int yd = 0;
				Point offset = new Point(0, 0);
				Point offsetC = new Point(0, 0);

				Dimension tmp = new Dimension(lineWidth, numLines);
				if (autoSizeImage) {

					tmp = getRotatedDimensions(angle, new Dimension(lineWidth, numLines), centerofrotation, offset, xMove, yMove);

					// With a crop, offsetC is the lowest rotated corner of the area from the
					// origin to the crop's far corner, made relative to the crop origin. It is
					// used only to place polygon points.
					if (crop != null) {
						Point rCenter = new Point(crop.x, numLines - (crop.y + crop.height));

						int maxX = (int) (crop.x * linebytes.getScale());
						int maxY = (int) (crop.y * linebytes.getScale());
						getRotatedDimensions(angle, new Dimension(crop.x + crop.width, crop.y + crop.height), centerofrotation, offsetC, xMove, yMove);
						offsetC.x -= crop.x;
						offsetC.y -= crop.y;
					}

				}
				else if (newsize != null) {
					/*-- keep the min x and y to be able to add a position offset
					later --*/
					Point minpos = new Point(0, 0);

					Dimension tmpc = getRotatedDimensions(angle, new Dimension(lineWidth, numLines), centerofrotation, minpos, xMove, yMove);

					double scale = (double) newsize.width / ((double) tmpc.width + (double) minpos.x);

					// Same height change as in rotateLineInts: the height grows by how far the
					// rotated corners fall below zero, and offset.y carries that shift.
					tmp.height -= minpos.y;
					/*-- add the offset that was caused by the rotation --*/
					offset.y = minpos.y;
				}

				int newwidth = tmp.width;
				int newheight = tmp.height;

				int bufferSize = newwidth * newheight;

				Object ras = null;
				byte[] scanLine = null;

				jiFile preRotatedFile = null;
				String tmpfile = null;

				int numComplete = 10;

				event = new jiStatusEvent(comp, jiStatusEvent.PROGRESS, 0);

				// A ninth of the height, so steps of 10 after the first 10 reach about 100. The
				// loop counter is a double, so i % 0 is NaN when the height is under 9, and
				// progress is then simply not updated.
				int maxSizeTocalc = (int) (newheight / 9.0);

				byte[] dest2 = null;
				boolean useFile = false;

				/*-- need to use a file?? --*/
				if (linebytes.isUsingFile()) {
					useFile = true;
				}
				else {
					try {
						jiCommonUtil.disableHeapDumps();
						dest2 = new byte[bufferSize];
						// The in-memory target starts filled with backColor, so unmapped and zero
						// pixels show the background.
						Arrays.fill(dest2, backColor);
					} catch (OutOfMemoryError outex) {
						jiLogManager.handleException(documentId, outex);
						useFile = true;
					} finally {
						jiCommonUtil.resetDumpOptions();
					}
				}

				boolean StuffingMode = false;
				// When the document allows resizing rotated annotations and the angle is exactly
				// 90 or 270, the pixel loop is skipped and the strip method makes the result.
				// useFile is cleared so no temporary file is opened here.
				if (jiDocumentConfig.isSet(documentId, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION) && (angle == 90.0 || angle == 270.0)) {
					useFile = false;
					StuffingMode = true;
				}

				if (useFile) {
					tmpfile = jiCacheFile.getCacheFile(documentId).getTempFilenameUncrypted();
					preRotatedFile = jiFileFactory.get().createInstance(tmpfile, true, false, 0, false, documentId);
					// File pixels are one byte each, so newheight lines of newwidth backColor
					// bytes give the full target.
					byte[] line = new byte[newwidth];
					for (int i = 0; i < newwidth; i++) {
						line[i] = backColor;
					}
					for (int i = 0; i < newheight; i++) {
						preRotatedFile.write(line);
					}
				}

				byte[] scanline = new byte[1];

				if (src != null) {
					int yOffset = 0;
					// Every point is shifted left by half the x of the first point of the first
					// polygon. Its y is then flipped against scaledNumLines into the bottom-up
					// system the rotation uses.
					int maxOffset = (int) src[0].getPoint(0).x / 2;

					for (int i = 0; i < src.length; i++) {
						jiPolygon points = src[i];
						if (points != null) {
							// Each polygon is replaced in src by a new one, so the caller's array
							// gets the rotated shapes. Points outside the target are left out
							// unless auto-sizing.
							jiPolygon t = new jiPolygon();
							Rectangle bound = t.getBounds();

							int count = points.getNumPoints();
							for (int h = 0; h < count; h++) {
								jiPoint p = points.getPoint(h);
								p.x -= maxOffset;
								p.y = scaledNumLines - p.y - yOffset;

								// Same rotation as for pixels, but shifted by offsetC from the
								// crop rather than by the image offset.
								int newx = (int) Math.round(((p.x - centerofrotation.x) * c - (p.y - centerofrotation.y) * s)) + centerofrotation.x - offsetC.x + xMove;
								int newy = (int) Math.round(((p.x - centerofrotation.x) * s + (p.y - centerofrotation.y) * c)) + centerofrotation.y - offsetC.y + yMove;

								if (autoSizeImage || ((newx >= 0) && (newy >= 0) && (newx < newwidth) && (newy < newheight))) {
									t.addPoint(newx, newy);
								}
							}
							src[i] = t;
						}
					}
				}

				int oldtmpxx = -1;

				// turning on a progress monitor

				event.setPercent(numComplete);
				if (listener != null) {
					listener.statusChanged(event);
				}

				boolean killRotation = abort;
				if (abortRotation && Objects.equals(abortRotationId, id)) {
					killRotation = true;
				}

				if (StuffingMode == false) {

					// Same bottom-up, half-step forward mapping as rotateLineInts. The abort flag
					// and id are reread at every step.
					for (double i = 0; (i < numLines) && (killRotation == false); i++) {
						int x_orig_center_coord = (centerofrotation.x);
						int y_orig_center_coord = (centerofrotation.y);
						scanLine = linebytes.getLineBytes(numLines - (int) i - 1);
						for (double h = 0; (h < lineWidth) && (killRotation == false); killRotation = (abortRotation && Objects.equals(abortRotationId, id)), h += 0.5) {
							int x_orig2 = (int) h;

							scanline[0] = scanLine[x_orig2];

							if (scanline[0] != 0) {

								double x_orig = h;
								int y_orig = (int) i;

								int x_rot = (int) Math.round(((x_orig - x_orig_center_coord) * c - (y_orig - y_orig_center_coord) * s)) + (x_orig_center_coord - offset.x) + xMove;
								int y_rot = (int) Math.round(((x_orig - x_orig_center_coord) * s + (y_orig - y_orig_center_coord) * c) + (y_orig_center_coord - offset.y) + yMove);

								if (autoSizeImage || ((x_rot >= 0) && (y_rot >= 0) && (x_rot < newwidth) && (y_rot < newheight))) {
									int tmpxx = ((newheight - y_rot) * newwidth) + x_rot;
									if (tmpxx != oldtmpxx) {
										oldtmpxx = tmpxx;
										if ((tmpxx > -1) && (tmpxx < bufferSize)) {
											if (useFile) {
												// One byte per pixel, so the file position equals
												// the index.
												preRotatedFile.seek(tmpxx);
												preRotatedFile.write(scanline, 0, 1);
											}
											else {
												dest2[tmpxx] = scanline[0];
											}
										}
									}
								}
							}
						}

						if (i % maxSizeTocalc == 0) {
							numComplete += 10;
							event.setPercent(numComplete);
							if (listener != null) {
								listener.statusChanged(event);
							}
						}
					}
				}

				if (killRotation) {
					return null;
				}
				else {

					if (useFile) {
						preRotatedFile.close();
						preRotatedFile = jiFileFactory.get().createInstance(tmpfile, false, true, 102400, false, documentId);
					}

					jiRamLineBytes rotatedImage = null;
					if (StuffingMode == false) {
						rotatedImage = new jiRamLineBytes(newheight, newwidth, linebytes.getActualTrigger(), documentId, fittocanvas, linebytes.getPixelDepth(), false);
					}
					else {
						// The strip method clears the shared abort flag on entry and runs with no
						// listener and id "0". Its image becomes the result, and the array copy
						// below is skipped for it.
						rotatedImage = rotate_90_270_LineBytes_InFile(angle, linebytes, comp, documentId, null, "0", null, false);
					}

					// Colour model, rotation, flip, scale and border settings are copied from the
					// source in both modes.
					rotatedImage.setColorModel(linebytes.getColorModel());

					rotatedImage.setParameters(linebytes.getRotation(), linebytes.getFlip(), linebytes.getScale());

					rotatedImage.setBorderColor(linebytes.getBorderColor());
					rotatedImage.setBorderWidth(linebytes.getBorderWidth());
					rotatedImage.setBorder(linebytes.isBorder());

					if (useFile) {

						byte[] line = new byte[newwidth];

						for (int i = 0; i < newheight; i++) {
							preRotatedFile.read(line);
							rotatedImage.setLineBytes(i, line);
						}
						preRotatedFile.close();

						if (jiFileUtils.exists(tmpfile)) {
							jiFileUtils.delete(tmpfile, documentId);
						}
					}
					else {
						if (StuffingMode == false) {
							rotatedImage.setLinesBytes(0, dest2, newwidth, newheight);
						}
					}

					return rotatedImage;
				}
			}
		} catch (Exception ex) {

			// Exceptions are logged against the document and returned as null.
			jiLogManager.handleException(documentId, ex);

			return null;
		} finally {
			// Here the retrieval text is turned off even when no listener was given.
			jiUtil2.setRetrievalText(false, "");
			if (listener != null) {
				listener.statusChanged(new jiStatusEvent(comp, 10, ""));
			}
		}
	}

	/**
	 * Writes the source lines into a temporary file in reverse order, each with its pixels reversed.
	 * Reading them back in order gives the image rotated by 180 degrees, of the same size.
	 */
	public static final jiRamLineInts rotate_180_LineInts_InFile(double angle, jiRamLineInts lineints, Component comp, String documentId, jiStatusListener listener, String id, String title, boolean inMemory) {

		// Clearing the shared flag discards earlier cancels. The check below runs once, and the
		// line loop does not look at it again.
		abortRotation = false;
		boolean abort = abortRotation;

		try {

			int newWidth = 0;
			int newHeight = 0;
			int numLines = lineints.getNumLines();
			int lineWidth = lineints.getLineWidth();
			jiStatusEvent event = null;

			if ((listener != null) && (listener != null)) {

				// enable retrieval text
				if (title != null) {
					jiUtil2.setRetrievalText(true, title);
				}
				else {
					jiUtil2.setRetrievalText(true, "1050");
				}

				listener.statusChanged(new jiStatusEvent(comp, 9, ""));
			}

			int orgNumLines = numLines;
			int orgLineWidth = lineWidth;
			Object ras = null;

			newWidth = orgLineWidth;
			newHeight = orgNumLines;

			event = new jiStatusEvent(comp, jiStatusEvent.PROGRESS, 0);

			int maxSizeTocalc = (int) (orgNumLines / 10.0);

			String tmpfile = jiCacheFile.getCacheFile(documentId).getTempFilenameUncrypted();
			jiFile preRotatedFile = jiFileFactory.get().createInstance(tmpfile, true, false, 0, false, documentId);

			int[] line = new int[orgLineWidth];
			for (int i = 0; i < orgLineWidth; i++) {
				line[i] = 0;
			}
			for (int i = 0; i < orgLineWidth; i++) {
				preRotatedFile.write(line);
			}

			preRotatedFile.seek(0);
			int oldLine = -1;

			// turning on a progress monitor
			event.setPercent(1);
			if (listener != null) {
				listener.statusChanged(event);
			}

			int percentComplete = 0;

			boolean killRotation = abort;
			if (abortRotation && Objects.equals(abortRotationId, id)) {
				killRotation = true;
			}

			ras = null;
			int i = 0;
			int j = orgNumLines - 1;
			while ((i < orgNumLines)) {

				int[] origScanLine = lineints.getLineInts(j, 0, orgLineWidth);
				int[] revScanLine = new int[orgLineWidth];
				for (int k = 0; k < orgLineWidth; k++) {
					revScanLine[k] = origScanLine[orgLineWidth - 1 - k];
				}
				// write the line at the current file pointer
				preRotatedFile.write(revScanLine, 0, orgLineWidth);

				percentComplete = 0;
				if (i > 0) {
					// i*100/orgNumLines, so the last line reports just under 100, e.g. 99 for 100
					// lines.
					percentComplete = ((i * 100) / orgNumLines);
				}

				event.setPercent(percentComplete);
				if (listener != null) {
					listener.statusChanged(event);
				}

				i++;
				j--;
			}

			if (killRotation == false) {

				preRotatedFile.close();
				preRotatedFile = jiFileFactory.get().createInstance(tmpfile, false, true, 102400, false, documentId);

				// A half turn does not swap dimensions, so the result keeps the source's line
				// count and width.
				jiRamLineInts rotatedImage = new jiRamLineInts(newHeight, newWidth, lineints.getActualTrigger(), documentId, false, lineints.getPixelDepth(), inMemory);
				rotatedImage.setParameters(lineints.getRotation(), lineints.getFlip(), lineints.getxScale(), lineints.getyScale(), 0, 0);

				int[] rotateds = new int[orgLineWidth];
				for (i = 0; i < orgNumLines; i++) {
					preRotatedFile.read(rotateds);
					rotatedImage.setLineInts(i, rotateds);
				}

				preRotatedFile.close();

				if (jiFileUtils.exists(tmpfile)) {
					jiFileUtils.delete(tmpfile, documentId);
				}

				return rotatedImage;
			} // end of if kill rotation

			return null;
		} catch (Throwable t) {
			// Any failure, including errors, is logged against the document and returned as null.
			jiLogManager.handleException(documentId, t);
			return null;
		} finally {

			if (listener != null) {
				jiUtil2.setRetrievalText(false, "");
				listener.statusChanged(new jiStatusEvent(comp, 10, ""));
			}
		}
	}

	/**
	 * Byte version of rotate_180_LineInts_InFile. The file is not pre-filled, and failures are
	 * printed rather than logged.
	 */
	public static jiRamLineBytes rotate_180_LineBytes_InFile(double angle, jiRamLineBytes linebytes, Component comp, String documentId, jiStatusListener listener, String id, String title, boolean inMemory) {

		abortRotation = false;
		boolean abort = abortRotation;

		try {

			int newWidth = 0;
			int newHeight = 0;
			int numLines = linebytes.getNumLines();
			int lineWidth = linebytes.getLineWidth();

			jiStatusEvent event = null;

			if ((listener != null) && (listener != null)) {

				// enable retrieval text
				if (title != null) {
					jiUtil2.setRetrievalText(true, title);
				}
				else {
					jiUtil2.setRetrievalText(true, "1050");
				}

				listener.statusChanged(new jiStatusEvent(comp, 9, ""));
			}

			int orgNumLines = numLines;
			int orgLineWidth = lineWidth;

			newWidth = orgLineWidth;
			newHeight = orgNumLines;

			event = new jiStatusEvent(comp, jiStatusEvent.PROGRESS, 0);

			String tmpfile = jiCacheFile.getCacheFile(documentId).getTempFilenameUncrypted();
			jiFile preRotatedFile = jiFileFactory.get().createInstance(tmpfile, true, false, 0, false, documentId);

			preRotatedFile.seek(0);
			int oldLine = -1;

			// turning on a progress monitor
			event.setPercent(1);
			if (listener != null) {
				listener.statusChanged(event);
			}

			int percentComplete = 0;

			boolean killRotation = abort;
			if (abortRotation && Objects.equals(abortRotationId, id)) {
				killRotation = true;
			}

			int i = 0;
			int j = orgNumLines - 1;
			// Walks the source from its last line to its first, writing each line with its pixels
			// reversed. The abort state is not checked inside this loop.
			while ((i < orgNumLines)) {

				byte[] origScanLine = linebytes.getLineBytes(j, 0, orgLineWidth);
				byte[] revScanLine = new byte[orgLineWidth];
				for (int k = 0; k < orgLineWidth; k++) {
					revScanLine[k] = origScanLine[orgLineWidth - 1 - k];
				}
				// write the line at the current file pointer
				preRotatedFile.write(revScanLine, 0, orgLineWidth);

				percentComplete = 0;
				if (i > 0) {
					percentComplete = ((i * 100) / orgNumLines);
				}

				event.setPercent(percentComplete);
				if (listener != null) {
					listener.statusChanged(event);
				}

				i++;
				j--;
			}

			if (killRotation == false) {

				preRotatedFile.close();
				preRotatedFile = jiFileFactory.get().createInstance(tmpfile, false, true, 102400, false, documentId);

				// Rebuilt with the source's line count and line length, filled in file order.
				jiRamLineBytes rotatedImage = new jiRamLineBytes(newHeight, newWidth, linebytes.getActualTrigger(), documentId, false, linebytes.getPixelDepth(), inMemory);
				rotatedImage.setParameters(linebytes.getRotation(), linebytes.getFlip(), linebytes.getScale());

				byte[] rotateds = new byte[orgLineWidth];
				for (i = 0; i < orgNumLines; i++) {
					preRotatedFile.read(rotateds);
					rotatedImage.setLineBytes(i, rotateds);
				}

				preRotatedFile.close();

				if (jiFileUtils.exists(tmpfile)) {
					jiFileUtils.delete(tmpfile, documentId);
				}

				return rotatedImage;
			} // end of if kill rotation

			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {

			if (listener != null) {
				jiUtil2.setRetrievalText(false, "");
				listener.statusChanged(new jiStatusEvent(comp, 10, ""));
			}
		}
	}

}

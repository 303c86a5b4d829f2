/*
 * Streams a raw pixel file to AWT image consumers and lets callers read pixel rows from it
 * directly. Above a depth of 8 the file holds four bytes per pixel, alpha first; at 8 or below it
 * holds one colour-model index byte per pixel. When the target size differs from the source size,
 * rescaleImage first writes a scaled copy to a temporary cache file, and startProduction and
 * startGrab both read that copy; it stays in scaledDataFilename until removeWorkingFiles deletes
 * it. startProduction hands the chosen file to sendFileData, which reads it in chunks of rows,
 * applies any clip rectangle and reports progress to the status listener. The grab methods need
 * startGrab to open fileGrab first and endGrab to close it, and releaseResources undoes the usage
 * count taken by the constructor.
 */
package ji.render;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.List;

import ji.image.jiImageHandler;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.res.jiMsg;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * 
 * Instances of this class provide a means of processing a disk file.
 * This disk file will typically contain raw uncompressed 32bit pixel data. 
 * Input from the disk file will be resized according to the size information supplied at construction.
 * The data retrieved will then be supplied to ImageConsumer objects. 
 * 
 **/

public class jiRenderFile implements ImageProducer {

	//============================================================================
	// Constants
	//============================================================================

	private final static int scaleBufferSize = 100240;

	//============================================================================
	// Members
	//============================================================================
	private final List<ImageConsumer> consumers = new ArrayList<>();
	/**
	 * Above 8 the pixels are read as four bytes each and packed into ints; at 8 or below each
	 * pixel is one byte, interpreted through getColorModel.
	 */
	private int pixelDepth = 24;
	private final String  filename;
	private final int originalWidth;
	private final int originalHeight;
	/**
	 * Target size; getWidth and getHeight fall back to the original size when these are zero or
	 * less, but the size comparisons in startProduction and startGrab use the raw fields.
	 */
	private final int newW;
	private final int newH;
	private final Color   transparentColor;
				
	/**
	 * Fetched lazily for parentId; it supplies the temporary filename that rescaleImage writes to.
	 */
	private jiCacheFile fileCache;
	/**
	 * Temporary file holding the rescaled pixels; null until rescaleImage runs, and null again
	 * after removeWorkingFiles deletes it.
	 */
	private String scaledDataFilename;
	private final jiStatusListener listener;
	private String scaleMessage;
	/**
	 * While true, rescaleImage reports progress without waiting for its 100 ms start delay.
	 */
	private boolean copyingImage;
	/**
	 * Clip rectangle in output pixels; sendFileData applies it only when both clipW and clipH are
	 * positive, so zero sizes mean the whole image.
	 */
	private int clipX, clipY, clipW, clipH;
	/**
	 * Open only between startGrab and endGrab; the grab methods read nothing while it is null.
	 */
	private jiFile fileGrab;

	/**
	 * Working buffers are kept between calls and reallocated only when the needed length changes;
	 * releaseResources drops them.
	 */
	private int intScaleBuffer[];
	private byte byteScaleBuffer[];
	private byte bufferedBytes[];
	private byte scaleBuffer[];
	private byte grabBytesBuffer[];
	private final String parentId;
	/**
	 * True while sendFileData or rescaleImage is running; isBusy reports it.
	 */
	private boolean busy;

	private ColorModel overrideCM;

	@Override
	public String toString() {
		return ("jiRenderFile(" + filename + ", " + originalWidth + "*" + originalHeight + "/"
				+ pixelDepth + ")");
	}

	//============================================================================
	// METHOD
	//============================================================================
	public jiRenderFile(String filename, int originalWidth, int originalHeight, int newWidth,
			int newHeight,
			int pixelDepth,
			Color transparentRGB,
			jiStatusListener listener,
			String parentId) {
		
		this.parentId = parentId;
		
		this.filename = filename;
		this.pixelDepth = pixelDepth;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
		this.newW = newWidth;
		this.newH = newHeight;

		this.transparentColor = transparentRGB;

		this.listener = listener;
		
		// Counts this producer as a user of the source file; the matching decrease in
		// releaseResources may delete the file once no user is left.
		jiUtil2.increaseFileUsage(this.filename, parentId);
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final int getWidth() {
		if (newW > 0) {
			return newW;
		} else {
			return originalWidth;
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final int getHeight() {
		if (newH > 0) {
			return newH;
		} else {
			return originalHeight;
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final int getPixelDepth() {
		return (pixelDepth);
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final String getFilename() {
		return (filename);
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final void setCopying(boolean copying) {
		// Only read by rescaleImage, where it lets progress events start immediately.
		this.copyingImage = copying;
	}

	//============================================================================
	// METHOD
	//============================================================================
	@Override
	public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
		// not used
	}

	//============================================================================
	// METHOD
	//============================================================================
	@Override
	public final void addConsumer(ImageConsumer consumer) {
		// Duplicates are ignored, so a consumer added twice still receives each callback once per
		// production.
		if (!consumers.contains(consumer)) {
			consumers.add(consumer);
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	@Override
	public final void removeConsumer(ImageConsumer consumer) {
		consumers.remove(consumer);
	}

	//============================================================================
	// METHOD
	//============================================================================
	@Override
	public final boolean isConsumer(ImageConsumer consumer) {
		return (consumers.contains(consumer));
	}

	//============================================================================
	// METHOD
	//============================================================================
	@Override
	public final void startProduction(ImageConsumer consumer) {
		// A rescaled copy is made once and reused; later calls with different sizes send from
		// scaledDataFilename, calls with the same sizes from the original file.
		boolean areDifferentSizes = (originalWidth != newW) || (originalHeight != newH);
		String pFilename;
		// When sizes differ but a scaled file already exists, pFilename reuses that scaled file.
		if ((scaledDataFilename == null) && (areDifferentSizes)) {
			scaledDataFilename = rescaleImage();
			pFilename = scaledDataFilename;
		} else {
			pFilename = areDifferentSizes ? scaledDataFilename : this.filename;
		}
		// A null consumer is allowed; the data then goes only to consumers already registered.
		if (consumer != null) {
			addConsumer(consumer);
		}
		// Sending runs synchronously on the calling thread with newW and newH as the image size,
		// so every consumer has its pixels and imageComplete before this returns.
		sendFileData(pFilename, newW, newH);
	}

	//============================================================================
	// METHOD
	//============================================================================
	private final void removeWorkingFiles() {
		// Exceptions here are ignored; on success scaledDataFilename is cleared, so the next
		// production or grab with different sizes rescales again.
		try {
			if (scaledDataFilename != null) {
				if (fileCache == null) {
					fileCache = jiCacheFile.getCacheFile(parentId);
				}
				if (jiFileUtils.exists(scaledDataFilename)) {
					jiFileUtils.delete(scaledDataFilename, parentId);
				}

				scaledDataFilename = null;
			}
		} catch (Exception e) {
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	/**
		* clipping affects set pixels
		*
		*/

	public final void setClip(int x, int y, int w, int h) {
		// A negative origin is moved to zero and the size shrunk by the same amount; e.g. x = -10,
		// w = 50 gives clipX = 0, clipW = 40.
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		if (clipX < 0) {
			clipW += clipX;
			clipX = 0;
		}
		if (clipY < 0) {
			clipH += clipY;
			clipY = 0;
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final void clearClip() {
		// Zero sizes fail the positive test in sendFileData, so the whole image is sent again.
		clipX = 0;
		clipY = 0;
		clipW = 0;
		clipH = 0;
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final void setColorModel(ColorModel cm) {
		overrideCM = cm;

	}

	//============================================================================
	// METHOD
	//============================================================================
	public final ColorModel getColorModel() {
		ColorModel cm;

		// Without an override the default ARGB model is used, which reads a packed int's top byte
		// as alpha.
		if (overrideCM != null) {
			cm = overrideCM;
		} else {
			cm = ColorModel.getRGBdefault();
		}
		return (cm);
	}

	//============================================================================
	// METHOD ONE GRAB ONE
	//============================================================================
	public final int[] grabPixelsAsInts(int x, int y, int w, int h) {
		int[] results = null;

		// Returns null unless startGrab has opened fileGrab. It reads h full rows of newW pixels
		// from row y and writes one int per byte, reordering each pixel's bytes from file order
		// (alpha first) to red, green, blue, alpha; e.g. h = 2, newW = 10 gives 80 ints.
		if (fileGrab != null) {
			try {
				int byteCount = h * newW * 4; // rgba
				// The buffer only grows, so a smaller grab reuses a larger earlier buffer.
				if (grabBytesBuffer == null) {
					grabBytesBuffer = new byte[byteCount];
				} else {
					if (grabBytesBuffer.length < byteCount) {
						grabBytesBuffer = new byte[byteCount];
					}
				}

				results = new int[byteCount];
				fileGrab.seek((y * newW * 4));
				fileGrab.read(grabBytesBuffer, 0, byteCount);

				for (int xx = 0; xx < byteCount; xx += 4) {
					results[xx] = grabBytesBuffer[xx + 1];
					results[xx + 1] = grabBytesBuffer[xx + 2];
					results[xx + 2] = grabBytesBuffer[xx + 3];
					results[xx + 3] = grabBytesBuffer[xx];
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
		return (results);
	}

	//============================================================================
	// METHOD
	/**
		* pixels are read from file and encoded as rgb
		*/
	//============================================================================
	public final boolean grabInts(int x, int y, int width, int height, int[] data) {
		boolean ok = false;
		if (fileGrab != null) {
			try {
				int bytesNeeded, bytesGot;
				// With four bytes per pixel the read starts at byte ((y * newW) + x) * 4 and fills
				// at most data.length ints, up to height * newW.
				if (pixelDepth > 8) {

					bytesNeeded = height * newW;
					bytesGot = Math.min(data.length, bytesNeeded);
					fileGrab.seek(((y * newW) + x) * 4);
					fileGrab.read(data, 0, bytesGot);
				} else {
					// requires colour model
					int bytesPixels = height * newW;
					// At one byte per pixel, height full rows are read from row y, then width
					// indexes from column x of each row are mapped through the colour model into
					// data with a row stride of width; e.g. x = 3, width = 4 copies columns 3 to
					// 6.
					if (grabBytesBuffer == null) {
						grabBytesBuffer = new byte[bytesPixels];
					} else {
						if (grabBytesBuffer.length < bytesPixels) {
							grabBytesBuffer = new byte[bytesPixels];
						}
					}
					fileGrab.seek((y * newW));
					fileGrab.read(grabBytesBuffer, 0, bytesPixels);
					int pixelCnt;
					ColorModel cm = getColorModel();

					for (int yy = 0; yy < height; yy++) {
						pixelCnt = (yy * width);
						bytesGot = (yy * newW) + x;
						for (int xx = 0; xx < width; xx++) {
							data[pixelCnt++] = cm.getRGB(grabBytesBuffer[bytesGot++]);
						}
					}
				}
				// ok becomes true only if no exception was thrown; failures are logged and false
				// is returned.
				ok = true;
			} catch (Exception av) {
				jiLogManager.handleException(parentId, av);
			}
		}
		return (ok);
	}

	//============================================================================
	// METHOD
	//============================================================================
	/**
		* if pixel depth is > 8 uses 4 bytes per pixel else 1
		*/
	public final boolean grabBytes(int x, int y, int width, int height, byte[] data) {
		boolean ok = false;
		if (fileGrab != null) {
			try {
				int factor;
				// Reads whole rows starting at row y, height * newW pixels at 4 or 1 bytes each,
				// truncated to data.length.
				if (pixelDepth > 8) {
					factor = 4;
				} else {
					factor = 1;
				}
				int bytesNeeded = height * newW * factor;
				int bytesGot = Math.min(bytesNeeded, data.length);
				fileGrab.seek((y * newW * factor));
				fileGrab.read(data, 0, bytesGot);
				ok = true;
			} catch (Exception av) {
				jiLogManager.handleException(parentId, av);
			}
		}
		return (ok);
	}

	//============================================================================
	// METHOD
	//============================================================================
	/** 
		* packs lines into a 1 bit per pixel bitmap;
		* format 1 sets bits for dark pixels, any other format for light pixels
		*/
	public final void grabCompactedMonoLines(int x, int y, int width, int height, byte[] bitmap,
			int format) {
		// Bytes per line round up; e.g. width 20 gives 2 full bytes plus one partial, so 3.
		int bytesPerLine = width / 8;
		if (bytesPerLine * 8 != width) {
			bytesPerLine++;
		}

		int ps[] = new int[width];

		// Format 1 marks dark pixels; every other value marks light pixels.
		boolean qd = false;
		if (format == 1) {
			qd = true;
		}

		int bOffset;
		int pix;
		int mask;
		int mskCnt;
		// Each row lands at yy * bytesPerLine in bitmap, and bits are only ever set, so clear bits
		// rely on bitmap starting at zero.
		for (int yy = y; yy < height; yy++) {
			bOffset = (yy * bytesPerLine);
			mskCnt = 0;
			pix = 0;
			mask = 0x80;
			// Rows come through grabInts, so startGrab must have opened the file first.
			grabInts(0, yy, width, 1, ps);
			for (int xx = x; xx < width; xx++) {
				int argb = ps[xx];
				int rr = (argb & 0x00ff0000) >> 16;
				int gg = (argb & 0x0000ff00) >> 8;
				int bb = (argb & 0x000000ff);

				if (qd) {
					// Brightness is the red plus green plus blue sum, 0 to 765, against 384; e.g.
					// 0xFF808080 sums to 384 and counts as dark, 0xFF818080 sums to 385 and counts
					// as light.
					if (rr + gg + bb <= 384) {
						bitmap[bOffset + pix] |= mask;
					}
				} else {
					if (rr + gg + bb > 384) {
						bitmap[bOffset + pix] |= mask;
					}
				}
				// Bits fill from 0x80 downward; after 8 pixels the next byte starts.
				mask = mask >> 1;
				mskCnt++;
				if (mskCnt >= 8) {
					mskCnt = 0;
					mask = 0x80;
					pix++;
				}
			}
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final void endGrab() {
		// Nulling fileGrab lets a later startGrab open the file again; close failures are logged.
		try {
			if (fileGrab != null) {
				fileGrab.close();
				fileGrab = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final boolean startGrab() {
		boolean ok = false;

		String pFilename = null;
		try {
			boolean areDifferentSizes;

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
				jiLogManager.logText(parentId, "startGrab ow= " + originalWidth + ", newW=" + newW + ", oh=" + originalHeight + ", nh=" + newH);
			}

			// The file is chosen as in startProduction: the rescaled copy when sizes differ, made
			// here if none exists yet, otherwise the source file.
			areDifferentSizes = (originalWidth != newW) || (originalHeight != newH);
			if ((scaledDataFilename == null) && (areDifferentSizes)) {
				scaledDataFilename = rescaleImage();
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
					jiLogManager.logText(parentId, "rescaled to " + scaledDataFilename);
				}
				pFilename = scaledDataFilename;
			} else {
				pFilename = areDifferentSizes ? scaledDataFilename : this.filename;
			}
			// A file is opened only when none is open, so a second call before endGrab opens
			// nothing and returns false.
			if ((pFilename != null) && (fileGrab == null)) {
				fileGrab = jiFileFactory.get().createInstance(pFilename, false, false, 0, false, parentId);
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
					jiLogManager.logText(parentId, "startGrab file=" + pFilename);
				}
				ok = true;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return (ok);
	}

	//============================================================================
	// METHOD
	//
	//============================================================================
	private final void sendFileData(final String fileData, final int width, final int height) {
		jiFile fileIn;
		final List<ImageConsumer> consumerList;
		int cT;
		boolean printto;

		// Iterating a copy lets consumers call removeConsumer from inside their callbacks, such as
		// imageComplete, and keeps the set of receivers fixed for the whole send.
		consumerList = new ArrayList<>(consumers);
		// Stays IMAGEERROR unless the whole try block completes.
		cT = ImageConsumer.IMAGEERROR;
		fileIn = null;
		printto = false;
		try {
			busy = true;
			if (filename != null) {
				fileIn = jiFileFactory.get().createInstance(fileData, false, false, 0, false, parentId);
				// An empty file sends no dimensions or pixels, yet consumers still get
				// STATICIMAGEDONE.
				if (fileIn.getLengthExcludingExtension() > 0) { // in case of empty files!
					boolean rgbMode;
					ColorModel cm = getColorModel();

					for (ImageConsumer consumer : consumerList) {
						consumer.setColorModel(cm);
						consumer.setDimensions(width, height);
						// The hints promise complete rows in top-down order in one pass, which
						// matches the chunked loop below.
						consumer.setHints(
								ImageConsumer.TOPDOWNLEFTRIGHT
										| ImageConsumer.COMPLETESCANLINES
										| ImageConsumer.SINGLEFRAME
										| ImageConsumer.SINGLEPASS);
					}

					int bytesNeeded;
					rgbMode = (pixelDepth > 8);

					// Each chunk holds about scaleBufferSize pixels, with a floor of five rows;
					// e.g. width 1000 gives 100 rows, width 40000 gives 2, raised to 5.
					int sampleRows = scaleBufferSize / width;
					if (sampleRows < 5) {
						sampleRows = 5;
					}
					int sampleLines;
					if ((clipH > 0) && (clipW > 0)) {
						// possible clipped version
						sampleLines = Math.min(Math.min(sampleRows, height), clipH);
					} else {
						sampleLines = Math.min(sampleRows, height);
					}
					// Counted at full width, because each file row is read whole even when only
					// clipped columns are sent.
					int sampleSize = sampleLines * width;

					if ((rgbMode)) {
						bytesNeeded = sampleSize * 4; // 4bytes per pixel
					} else {
						bytesNeeded = sampleSize;
					}

					if (scaleBuffer == null) {
						scaleBuffer = new byte[bytesNeeded];
					}
					else {
						if (scaleBuffer.length != bytesNeeded) {
							scaleBuffer = new byte[bytesNeeded];
						}
					}

					int proRows = 0;
					int rowsLeft = height;
					int cnt;
					int ypos;
					int tpix;
					long now;
					long startTime = System.currentTimeMillis();
					// Counted in chunks rather than rows: the countdown falls by one per loop
					// pass.
					final int sBound = height / 20; // update display every 5%
					boolean sendingEvents = (listener != null);
					int nxtBound = sBound;

					int rowsToSend = height;
					int regionW = width;
					// With a clip, only min(height, clipH) rows are sent, starting at file row
					// clipY, and each chunk keeps columns clipX to clipX + clipW - 1.
					if ((clipH > 0) && (clipW > 0)) {
						// possible clipped version
						rowsToSend = Math.min(rowsToSend, clipH);
						rowsLeft = rowsToSend;
						if (rgbMode) {
							fileIn.seek(clipY * width * 4);
						} else {
							fileIn.seek(clipY * width);
						}
						regionW = clipW;
					}
					// Output buffers hold one chunk of region pixels and are passed to every
					// consumer with scansize regionW.
					int outputBufferSize = sampleLines * regionW;
					if (rgbMode) {
						if (intScaleBuffer == null) {
							intScaleBuffer = new int[outputBufferSize];
						} else if (intScaleBuffer.length != outputBufferSize) {
							intScaleBuffer = new int[outputBufferSize];
						}
					} else {
						if (byteScaleBuffer == null) {
							byteScaleBuffer = new byte[outputBufferSize];
						} else if (byteScaleBuffer.length != outputBufferSize) {
							byteScaleBuffer = new byte[outputBufferSize];
						}
					}

					int yy, xx;

					while (proRows < rowsToSend) {
						// prevent over updating of status
						if (sendingEvents) {
							now = System.currentTimeMillis();
							--nxtBound;
							// Progress is reported only after 250 ms and once the countdown runs
							// out; printto records that a report was made so finally can clear it.
							if (((now - startTime) > 250) && (nxtBound <= 0)) {
								setPercent(listener, (100 * proRows) / height);
								nxtBound = sBound;
								printto = true;
							}
						}

						if (rgbMode) {
							// Each pixel's four bytes are packed in file order, first byte
							// highest; e.g. bytes FF 10 20 30 become 0xFF102030, which the default
							// model reads as opaque alpha with red 0x10.
							fileIn.read(scaleBuffer, 0, sampleSize * 4);
							for (yy = 0; yy < sampleLines; yy++) {
								ypos = yy * width * 4;
								cnt = yy * regionW;
								for (xx = 0; xx < regionW; xx++) {
									tpix = ypos + ((xx + clipX) * 4);
									intScaleBuffer[cnt + xx] = ((scaleBuffer[tpix++] & 0xff) << 24)
											| ((scaleBuffer[tpix++] & 0xff) << 16)
											| ((scaleBuffer[tpix++] & 0xff) << 8)
											| (scaleBuffer[tpix] & 0xff);
								}
							}
							for (ImageConsumer consumer : consumerList) {
								// Pixels are placed at their position in the full image, offset by
								// the clip origin.
								consumer.setPixels(clipX, proRows + clipY,
										regionW, sampleLines, cm, intScaleBuffer,
										0, regionW);
							}
						} else {
							// Index bytes are copied unchanged; the colour model handed to the
							// consumer turns them into colours.
							fileIn.read(scaleBuffer, 0, sampleSize);
							for (yy = 0; yy < sampleLines; yy++) {
								ypos = yy * width;
								cnt = yy * regionW;
								for (xx = 0; xx < regionW; xx++) {
									tpix = ypos + (xx + clipX);
									byteScaleBuffer[cnt + xx] = scaleBuffer[tpix];
								}
							}

							for (ImageConsumer consumer : consumerList) {
								consumer.setPixels(clipX, proRows + clipY,
										regionW, sampleLines, cm, byteScaleBuffer,
										0, regionW);
							}
						}

						// E.g. height 250 with 100-row chunks sends 100, 100, then 50 rows; the
						// buffers keep their size and only the first sampleLines rows are used.
						proRows += sampleLines;
						rowsLeft -= sampleLines;

						// last chunk may be shorter
						if (rowsLeft < sampleLines) {
							sampleLines = rowsLeft;
							sampleSize = sampleLines * width;
						}
					}
				}
			}
			cT = ImageConsumer.STATICIMAGEDONE;
		} catch (Exception av) {
			jiLogManager.handleException(parentId, av);
		} finally {
			// Progress is reset to zero only if some percentage was shown.
			if (printto) {
				setPercent(listener, 0);
			}
			try {
				if (fileIn != null) {
					fileIn.close();
					fileIn = null;
				}
			} catch (Exception av) {
				jiLogManager.handleException(parentId, av);
			}
			// Every consumer in the copy gets imageComplete: STATICIMAGEDONE on success,
			// IMAGEERROR if any step above threw.
			for (ImageConsumer consumer : consumerList) {
				try {
					consumer.imageComplete(cT);
				} catch (Exception av) {
					// prevent error in one consumer killing entire output loop
					jiLogManager.handleException(parentId, av);
				}
			}
			busy = false;
		}
	}

	//============================================================================
	// METHOD
	//============================================================================
	public final String rescaleImage() {
		// Scales the source file to this producer's target size and reports to its listener.
		return (rescaleImage(filename, originalWidth, originalHeight, newW, newH, listener));
	}

	//============================================================================
	// METHOD
	//============================================================================
	private final void setPercent(jiStatusListener listener, int percent) {
		try {
			if (listener != null) {
				boolean check;
				check = true;
				// No events are sent while a jiImageHandler listener reports that it is printing.
				if (listener instanceof jiImageHandler) {
					check = (!((jiImageHandler) listener).isPrinting());
				}

				if (check) {
					// The scaling text is looked up once and reused.
					if (scaleMessage == null) {
						scaleMessage = jiMsg.strRes(jiMsgConstants.annScaling, this.parentId);
					}

					// The percent is sent as text; above zero the scaling message is also shown,
					// and zero clears the status text, which is how the finally blocks end a
					// report.
					listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "" + percent));
					if (percent > 0) {
						listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, scaleMessage));
					} else {
						listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.STATUS_TEXT, ""));
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	//============================================================================
	// METHOD
	/**
		* writes a copy of the raw 4 bytes per pixel input file, scaled to newW * newH,
		* into a temporary file and returns the name of that file.
		* When shrinking, neighbouring source pixels are averaged.
		* Pixels matching the transparent colour get a zero alpha byte.
		*/
	public final String rescaleImage(String inputFilename, int originalWidth, int originalHeight,
			int newW, int newH,
			jiStatusListener listener) {
		jiFile fileIn, fileOut;
		boolean printto;
		printto = false;

		// Deletes any earlier scaled file first, so each call writes a fresh temporary file.
		removeWorkingFiles();
		fileIn = null;
		fileOut = null;
		try {
			busy = true;
			if (inputFilename != null) {
				if (fileCache == null) {
					fileCache = jiCacheFile.getCacheFile(parentId);
				}
				// The name is stored before the files are opened, so an exception ends the copy
				// without logging and the name is still returned.
				scaledDataFilename = fileCache.getTempFilenameUncrypted();

				fileIn = jiFileFactory.get().createInstance(inputFilename, false, false, 0, false, parentId);
				fileOut = jiFileFactory.get().createInstance(scaledDataFilename, true, false, 0, false, parentId);

				// The scaled copy always uses four bytes per pixel, whatever pixelDepth is.
				final int factor = 4;

				// Holds one output row, newW pixels of four bytes.
				if (bufferedBytes == null) {
					bufferedBytes = new byte[newW * factor];
				}
				else {
					if (bufferedBytes.length != newW * factor) {
						bufferedBytes = new byte[newW * factor];
					}
				}

				// source column for each destination column
				int[] xContrib = new int[newW];

				// Horizontal and vertical factors are taken separately from the width and height
				// ratios.
				double xFactor = (double) newW / originalWidth;
				double yFactor = (double) newH / originalHeight;
				// Destination column x reads source column (int)(x / xFactor); e.g. 400 columns
				// scaled to 200 gives xFactor 0.5, so column 10 reads source column 20.
				if (xFactor == 1D) {
					for (int xx = 0; xx < newW; xx++) {
						xContrib[xx] = xx;
					}
				} else {
					for (int xx = 0; xx < newW; xx++) {
						xContrib[xx] = (int) ((xx / xFactor));
					}
				}
				// Holds one full source row.
				byte obuffer[] = new byte[originalWidth * factor];
				boolean transpaencyOn = false;
				int transriR_ = 0;
				int transriG_ = 0;
				int transriB_ = 0;

				// Without a transparent colour, alpha bytes pass through as averaged or copied.
				if (transparentColor != null) {
					transriR_ = transparentColor.getRed();
					transriG_ = transparentColor.getGreen();
					transriB_ = transparentColor.getBlue();
					transpaencyOn = true;
				}

				long now;
				long startTime = System.currentTimeMillis();
				boolean sendingEvents = (listener != null);
				// Counts rows; a newH below 20 gives 0, so every row may report once the time test
				// passes.
				int nxtBound = newH / 20;

				if (xFactor < 1D) {
					// shrinking: average the source pixels around each destination pixel
					int halfRange = (int) Math.round(1.0 / (2.0 * xFactor));
					int maxX = originalWidth - 1;
					int maxY = originalHeight - 1;
					for (int y = 0; y < newH; y++) {
						if (sendingEvents) {
							now = System.currentTimeMillis();
							nxtBound--;
							// The 100 ms delay is skipped while copyingImage is set.
							if (((now - startTime) > 100 || copyingImage) && (nxtBound <= 0)) {
								setPercent(listener, (100 * y) / newH);
								nxtBound = newH / 20;
								printto = true;
							}
						}
						// Source centre row, found the same way as xContrib but with yFactor.
						int sy = (int) (y / yFactor);
						for (int x = 0; x < newW; x++) {
							try {
								int count = 0;
								// The window runs from centre - halfRange inclusive to centre +
								// halfRange exclusive, clamped to the image; e.g. centre 20 with
								// halfRange 1 takes columns 19 and 20 of rows sy - 1 and sy.
								int xStart = Math.max(xContrib[x] - halfRange, 0);
								int xEnd = Math.min(xContrib[x] + halfRange, maxX);
								int yStart = Math.max(sy - halfRange, 0);
								int yEnd = Math.min(sy + halfRange, maxY);
								int a = 0;
								int r = 0;
								int g = 0;
								int b = 0;
								for (int yy = yStart; yy < yEnd; yy++) {
									// Each window row is read from the file again for every
									// destination pixel.
									fileIn.seek(originalWidth * yy * factor);
									fileIn.read(obuffer, 0, originalWidth * factor);
									for (int xx = xStart; xx < xEnd; xx++) {
										int idx = xx * factor;
										a += obuffer[idx] & 0xff;
										r += obuffer[idx + 1] & 0xff;
										g += obuffer[idx + 2] & 0xff;
										b += obuffer[idx + 3] & 0xff;
										count++;
									}
								}
								// Each channel is the integer mean of the window; e.g. red values
								// 100 and 101 give 100.
								int d = x * factor;
								bufferedBytes[d] = (byte) (a / count);
								bufferedBytes[d + 1] = (byte) (r / count);
								bufferedBytes[d + 2] = (byte) (g / count);
								bufferedBytes[d + 3] = (byte) (b / count);
							} catch (Exception av) {
								// An exception for one pixel is logged, and that pixel keeps
								// whatever bufferedBytes held before while the row continues.
								jiLogManager.handleException(parentId, av);
							}
						}
						// Compared after scaling, so only output pixels whose red, green and blue
						// exactly equal the transparent colour get alpha 0.
						if (transpaencyOn) {
							for (int x = 0; x < newW; x++) {
								int idx = x * factor;
								if ((bufferedBytes[idx + 1] & 0xff) == transriR_
										&& (bufferedBytes[idx + 2] & 0xff) == transriG_
										&& (bufferedBytes[idx + 3] & 0xff) == transriB_) {
									bufferedBytes[idx] = 0;
								}
							}
						}
						// Writes the full row, newW * 4 bytes, so output rows follow each other
						// with no padding.
						fileOut.write(bufferedBytes);
					}
				} else {
					// enlarging or same size: pick the nearest source pixel
					int[] yContrib = new int[newH];
					if (yFactor == 1D) {
						for (int y = 0; y < newH; y++) {
							// Entries hold the pixel offset of the source row start; e.g. 100 rows
							// scaled to 300 gives yFactor 3, so y = 7 reads row 2 at offset 2 *
							// originalWidth, times 4 in the seek.
							yContrib[y] = originalWidth * y;
						}
					} else {
						for (int y = 0; y < newH; y++) {
							yContrib[y] = originalWidth * (int) (y / yFactor);
						}
					}
					for (int y = 0; y < newH; y++) {
						if (sendingEvents) {
							now = System.currentTimeMillis();
							nxtBound--;
							if (((now - startTime) > 100 || copyingImage) && (nxtBound <= 0)) {
								setPercent(listener, (100 * y) / newH);
								nxtBound = newH / 20;
								printto = true;
							}
						}
						// One seek and one read per destination row; repeated source rows are
						// simply read again.
						fileIn.seek(yContrib[y] * factor);
						fileIn.read(obuffer, 0, originalWidth * factor);
						for (int x = 0; x < newW; x++) {
							int s = xContrib[x] * factor;
							int d = x * factor;
							// All four bytes of the chosen source pixel are copied as they are.
							bufferedBytes[d] = (byte) (obuffer[s] & 0xff);
							bufferedBytes[d + 1] = (byte) (obuffer[s + 1] & 0xff);
							bufferedBytes[d + 2] = (byte) (obuffer[s + 2] & 0xff);
							bufferedBytes[d + 3] = (byte) (obuffer[s + 3] & 0xff);
						}
						if (transpaencyOn) {
							for (int x = 0; x < newW; x++) {
								int idx = x * factor;
								if ((bufferedBytes[idx + 1] & 0xff) == transriR_
										&& (bufferedBytes[idx + 2] & 0xff) == transriG_
										&& (bufferedBytes[idx + 3] & 0xff) == transriB_) {
									bufferedBytes[idx] = 0;
								}
							}
						}
						fileOut.write(bufferedBytes);
					}
				}
			}
		} catch (Exception av) {
		} finally {
			// Progress is reset to zero only if some percentage was shown.
			if (printto) {
				setPercent(listener, 0);
			}
			try {
				if (fileIn != null) {
					fileIn.close();
					fileIn = null;
				}
			} catch (Exception av) {
				jiLogManager.handleException(parentId, av);
			}
			try {
				if (fileOut != null) {
					fileOut.close();
					fileOut = null;
				}
			} catch (Exception av) {
				jiLogManager.handleException(parentId, av);
			}
			busy = false;
		}
		// Null when inputFilename is null, because removeWorkingFiles cleared any earlier name.
		return (scaledDataFilename);
	}

	//===================================
	public final boolean isBusy() {
		return busy;
	}

	//===================================
	public final void releaseResources() {

		// Drops consumers, deletes the scaled temporary file, closes any grab file, then lowers
		// the source file's usage count taken in the constructor.
		consumers.clear();
		removeWorkingFiles();
		try {
			endGrab();
			jiUtil2.decreaseFileUsageAndDeleteIfUnused(this.filename, this.parentId);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		// The buffers and cache handle are nulled; the null checks elsewhere allocate or fetch
		// them again on later use.
		this.overrideCM = null;
		this.grabBytesBuffer = null;
		this.bufferedBytes = null;
		this.fileCache = null;
		this.intScaleBuffer = null;
		this.scaleBuffer = null;
		this.byteScaleBuffer = null;
	}
}

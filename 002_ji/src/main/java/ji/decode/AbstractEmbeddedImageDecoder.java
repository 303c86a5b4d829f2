package ji.decode;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.document.jiDocumentConfig;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiTIFFWriter;
import ji.filter.jiTIFFWriterImageData;
import ji.filter.png.jiPngWriter;
import ji.image.MaskedImageProvider;
import ji.image.jiImageUtils;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiTemporaryFileCreator;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.render.ByteGrabber;
import ji.render.IntGrabber;
import ji.util.PNGColorSpace;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

import valritor.logging.jiLogManager;

public abstract class AbstractEmbeddedImageDecoder implements jiEmbeddedImageDecoder {

	/**
	 * The parent used for tracing
	 */
	protected final String parentId;

	/**
	 * A tempfile creator
	 */
	protected final jiTemporaryFileCreator tempFileCreator;

	/**
	 * Each temporary file written by closeAndReturn is added here. Nothing in this class removes
	 * them.
	 */
	protected final Set<jiFile> filesToDelete = new HashSet<jiFile>();

	protected AtomicBoolean aborted = new AtomicBoolean();

	private final boolean optimizedPlotter;

	private final long maxMemoryPerBand;

	public AbstractEmbeddedImageDecoder(String parentId, jiDocumentConfig config) {
		this.parentId = parentId;

		// Initialise the temporary file creator
		// It is possible that the environment has no temp file creator so protect ourselves here
		jiTemporaryFileCreator tmpFileCreator = jiViewerEnvironment.getEnvironment(parentId).getTempFileCreator();

		if (tmpFileCreator == null) {
			// If the environment has no temp file creator, a null-config creator is used instead,
			// so tempFileCreator is never null.
			this.tempFileCreator = jiTemporaryFileCreatorImpl.getNullConfig();
		} else {
			this.tempFileCreator = tmpFileCreator;
		}

		// Flag to indicate whether we should use the optimized plotter (or delegate immediately to graphics)
		optimizedPlotter = config.isSet(jiDocumentConfig.OPTIMIZED_PLOTTER);

		// Max memory to use per band for optimized drawing
		maxMemoryPerBand = config.getInt(jiDocumentConfig.MAX_MEMORY_PER_BAND_OPTMIZED_DRAW);

	}

	@Override
	public jiFileRead saveDataAsPNG(byte[] data, int width, int height, int sampleSize, byte[] palette, Enum colorModel, int bpc) {
		try {
			jiFile fileOut = getFileOut("DataAsPng", data.length);
			jiPngWriter png = new jiPngWriter(fileOut);
			png.createPNG(width, height, sampleSize, palette, (PNGColorSpace) colorModel, data);
			return closeAndReturn(fileOut);
		} catch (Exception ex) {
			log("Error creating PNG data", ex);
			return null;
		}
	}

	@Override
	public jiFileRead saveDataAsTiff(byte[] data, int width, int height, int sampleSize, int sampleDepth, int rowSize, double scaleX, double scaleY, byte[] palette, boolean flip, int orientationValue, int planes, boolean inverse) {
		try {
			jiTIFFWriter writer = new jiTIFFWriter(parentId);
			jiTIFFWriterImageData dcmImageData[] = jiTIFFWriter.createRawTIFF(parentId, data, width, height, sampleSize, sampleDepth, rowSize, scaleX, scaleY, palette, flip, orientationValue, planes, inverse);
			writer.saveStart(1, new boolean[] { true });
			writer.saveAlternativeData(dcmImageData);
			jiFile fileOut;
			// The IOException is wrapped so the outer catch logs it and returns null, like every
			// other failure in this method.
			try {
				fileOut = getFileOut("DataAsTiff", data.length);
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
			writer.saveEnd(fileOut, null, parentId, new boolean[] { true });
			return closeAndReturn(fileOut);


		} catch (Exception ex) {
			log("Error creating TIFF data", ex);
			return null;
		}

	}
	private jiFile getFileOut(String type, int length) throws IOException {
		return tempFileCreator.getTemporaryFile(parentId, type, length, false);
	}

	/**
	 * The writable file is closed before the read-only copy is made. The copy is closed before it
	 * is returned.
	 */
	private jiFileRead closeAndReturn(jiFile out) throws IOException {
		out.close();
		filesToDelete.add(out);
		jiFileRead read = out.readOnlyCopy();
		read.close();
		return read;
	}

	@Override
	public BufferedImage getSMaskedImage(BufferedImage image, BufferedImage smask, float[] matte) {
		try {
			return MaskedImageProvider.getSMaskedImage(image, smask, matte, parentId);
		} catch (Throwable e) {
			jiLogManager.handleException(parentId,e);
			return null;
		}
	}

	@Override
	public BufferedImage getMaskedImage(BufferedImage image, BufferedImage mask, float[] transparency) {
		try {
			return MaskedImageProvider.getMaskedImage(image, mask, transparency, parentId);
		} catch (Throwable e) {
			jiLogManager.handleException(parentId,e);
			return null;
		}
	}

	@Override
	public BufferedImage getMaskedImage(BufferedImage image, int[] transparency) {
		return MaskedImageProvider.getMaskedImage(image, transparency,parentId);
	}

	/**
	 * These graphics are matched by simple class name. They get plain drawImage calls instead of
	 * the strip plotter.
	 */
	private boolean directPassThrough(Graphics2D g2d) {

		String cname = g2d.getClass().getSimpleName();

		if ("PdfGraphics2D".equals(cname)) {
			return true;
		}
		if ("jiPdfGraphics2D".equals(cname)) {
			return true;
		}
		if ("ZPdfGraphics2D".equals(cname)) {
			return true;
		}

		return false;
	}





	@Override
	public OptimizedPlotter getOptimizedPlotter(final Graphics2D g2d) {

		// Return the appropriate plotter based on the destination, the optimized plotter, and whether we should use the optimised plotter
		if (optimizedPlotter && !directPassThrough(g2d)) {
			// The aborted flag is shared with the decoder, so setting it stops a strip loop that
			// is in progress.
			return new ji.decode.AbstractEmbeddedImageDecoder.OptimizedPlotterImpl(parentId, maxMemoryPerBand, aborted);
		} else {
			return new OptimizedPlotter() {
				@Override
				public boolean drawImage(Graphics2D g2d, BufferedImage image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver imageObserver) {
					return g2d.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, imageObserver);
				}

				@Override
				public boolean drawImage(Graphics2D g2d, BufferedImage img, int x, int y, int width, int height, ImageObserver imageobserver) {
					return g2d.drawImage(img, x, y, width, height, imageobserver);
				}
			};
		}
	}


	@Override
	public BufferedImage getStencilMaskedImage(BufferedImage image, byte[] mask, float[] d) {
		return MaskedImageProvider.getStencilMaskedImage(image, mask, d,parentId);
	}

	public static class OptimizedPlotterImpl implements OptimizedPlotter {
		private BufferedImage buffer;

		final boolean TEST = false;

		private final AtomicBoolean aborted;

		// Max memory to use per band for optimized drawing
		private final long maxMemoryPerBand;

		private final String parentId;


		public OptimizedPlotterImpl(String parentId, long maxMemoryPerBand, AtomicBoolean aborted) {
			this.parentId = parentId;
			this.maxMemoryPerBand = maxMemoryPerBand;
			this.aborted = aborted;
		}

		@Override
		public boolean drawImage(Graphics2D g2d, BufferedImage image, int x, int y, int width, int height, ImageObserver imageObserver) {
			Graphics2D gcopy = null;
			try {
				// Drawing goes through a copy, so the translate and scale never change the
				// caller's graphics. For example, a 100-pixel-wide image drawn at width 200 gets
				// scalex 2.0.
				gcopy = (Graphics2D) g2d.create();
				gcopy.translate(x, y);
				double scalex = (double) (width) / image.getWidth();
				double scaley = (double) (height) / image.getHeight();
				gcopy.scale(scalex, scaley);

				// Only the destination box is used later; the source coordinates passed here are
				// ignored.
				return drawImage(gcopy, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 0, 0, imageObserver);

			} finally {
				if (gcopy != null) {
					gcopy.dispose();
				}
			}
		}

		/**
		 * Draw an image using optimized plotting, i.e. batching the image in strips.
		 *
		 * @param g2d The graphics to plot to
		 * @param imgSrc The image source
		 * @param dx1 One of the destination coordinates
		 * @param dy1 One of the destination coordinates
		 * @param dx2 One of the destination coordinates
		 * @param dy2 One of the destination coordinates
		 * @param sx1 One of the source coordinates
		 * @param sy1 One of the source coordinates
		 * @param sx2 One of the source coordinates
		 * @param sy2 One of the source coordinates
		 * @return true if image completely drawn, false otherwise
		 */
		@Override
		public boolean drawImage(Graphics2D g2d, BufferedImage imgSrc, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver imageObserver) {

			// Avoid any changes to the original image!
			Rectangle destinationBox = new Rectangle(dx1, dy1, dx2 - dx1, dy2 - dy1);

			// adjust
			if (destinationBox.height < 0) { // flip up-down
				// A negative height is normalised. For example, y 50 with height -20 becomes y 30
				// with height 20.
				destinationBox.translate(0, destinationBox.height);
				destinationBox.height = -destinationBox.height;
			}
			if (destinationBox.width < 0) { // flip left-right
				destinationBox.translate(destinationBox.width, 0);
				destinationBox.width = -destinationBox.width;
			}

			Rectangle sourceBox = new Rectangle(0, 0, imgSrc.getWidth(), imgSrc.getHeight());

			// If no overlap, no draw necessary!
			if (!destinationBox.intersects(sourceBox)) {
				return true;
			}

			// Shrink destination box to the overlap
			destinationBox = destinationBox.intersection(sourceBox);

			Graphics2D gcopy = null;
			try {
				gcopy = (Graphics2D) g2d.create();

				if (destinationBox.x < 0) {
					destinationBox.x = 0;
				}
				if (destinationBox.y < 0) {
					destinationBox.y = 0;
				}


				long timed1 = System.currentTimeMillis();

				// We need the source DataBuffer
				Raster raster = imgSrc.getRaster();
				DataBuffer srcDB = raster.getDataBuffer();

				// Source band
				int sourceBandNumber = 0;

				// Strip to plot
				Rectangle src = new Rectangle(destinationBox);

				// May have to break up into multiple buffered image sub-areas, so get number of strips..
				int pixels = Math.min(imgSrc.getHeight(), destinationBox.height);
				Math.min(imgSrc.getWidth(), destinationBox.width);

				// Default number of lines per strip
				int linesPerStrip = 600;

				// Create the strip buffer on first use, or anew for an image it does not fit
				if (buffer == null || buffer.getWidth() < imgSrc.getWidth() || !buffer.getColorModel().equals(imgSrc.getColorModel())) {
					// The strip buffer is reused across calls while later images fit its width
					// and share its colour model, and so its pixel layout.
					buffer = createFastImage(imgSrc);
				}

				// Use the buffer height if a buffer could be created
				if (buffer != null) {
					// The buffer height, taken from the per-band memory limit, decides how many
					// rows go in each strip.
					linesPerStrip = buffer.getHeight();
				}

				// Make sure linesPerStrip doesn't exceed pixels, since linesPerStrip will define loop
				linesPerStrip = Math.min(pixels, linesPerStrip);

				boolean valid = false;
				boolean useDrawImage = true;

				// Process in strips, in number of iterations of linesPerStrip
				for (int i = 0; i < pixels; i += linesPerStrip) {
					if (aborted.get()) {
						break;
					}

					// First strip is linesPerStrip height, unless pixels < linesPerStrip
					if (i + linesPerStrip > pixels) {
						src.height = pixels - i;
					}
					else {
						src.height = linesPerStrip;
					}

					useDrawImage = true;

					// The grabber paths read buffer's data directly. They assume buffer exists
					// with a matching int or byte layout, which createFastImage builds for the
					// same grabber type.
					if (srcDB instanceof IntGrabber && ((IntGrabber) srcDB).isIntSupported()) {
						// Direct copy from the source to the buffer
						int[] destination = ((DataBufferInt) (buffer.getRaster().getDataBuffer())).getData();
						// Sample model translation is subtracted so subimage rasters address their
						// parent data buffer correctly.
						int srcx = src.x + (-raster.getSampleModelTranslateX());
						int srcy = src.y + (-raster.getSampleModelTranslateY());

						((IntGrabber) srcDB).grabInts(srcx, srcy, src.width, src.height, buffer.getWidth(), destination);
						useDrawImage = false;

					} else if (srcDB instanceof ByteGrabber && ((ByteGrabber) srcDB).isByteSupported()) {
						// Direct copy from the source to the buffer
						byte[] destination = ((DataBufferByte) (buffer.getRaster().getDataBuffer())).getData();
						int srcx = src.x + (-raster.getSampleModelTranslateX());
						int srcy = src.y + (-raster.getSampleModelTranslateY());

						((ByteGrabber) srcDB).grabBytes(srcx, srcy, src.width, src.height, buffer.getWidth(), destination);
						useDrawImage = false;
					}

					if (useDrawImage) {
						valid = gcopy.drawImage(imgSrc, src.x, src.y, src.x + src.width, src.y + src.height, src.x, src.y, src.x + src.width, src.y + src.height, null);
					} else {
						// Grabbed rows start at row 0 of the buffer, so the source rectangle
						// starts at 0,0.
						valid = gcopy.drawImage(buffer, src.x, src.y, src.x + src.width, src.y + src.height, 0, sourceBandNumber, src.width, src.height, null);
					}

					// If drawImage reports the image is incomplete, the loop stops and false is
					// returned.
					if (valid == false) {
						break;
					}

					src.y += linesPerStrip;
				}

				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
					if (valid) {
						jiLogManager.logText(parentId, "Optimized plot took " + (System.currentTimeMillis() - timed1) + "ms");
					} else {
						jiLogManager.logText(parentId, "Optimized plot failed");
					}
				}

				return valid;

			} finally {
				if (gcopy != null) {
					gcopy.dispose();
				}
			}
		}

		private BufferedImage createFastImage(BufferedImage imgSrc) {
			// If necessary we have to draw in multiple strips.

			int w = imgSrc.getWidth();
			int h = imgSrc.getHeight();

			if (imgSrc.getRaster().getDataBuffer() instanceof ByteGrabber) {
				// first get number of bytes we're allowed to use
				byte[] bandBytes = jiImageUtils.getBandBytes(maxMemoryPerBand, w, h, 1L, parentId);
				int bandSize = bandBytes.length;

				// number of bands
				int numBands = 1;

				// all bands are identified as band 0-n
				int[] bandsEntries = new int[numBands];
				for (int i = 0; i < numBands; i++) {
					bandsEntries[i] = i;
				}

				// The buffer is full width, and its height is however many rows fit in the band
				// bytes. For example, 600000 bytes at w 1000 gives 600 rows.
				WritableRaster batchRaster = Raster.createInterleavedRaster(new DataBufferByte(bandBytes, bandBytes.length), w, bandSize / w, numBands * w, numBands, bandsEntries, null);

				return new BufferedImage(imgSrc.getColorModel(), batchRaster, false, null);
			}
			else if (imgSrc.getRaster().getDataBuffer() instanceof IntGrabber) {
				// first get number of ints we're allowed to use
				int[] bandInts = jiImageUtils.getBandInts(maxMemoryPerBand, w, h, 4L);
				int bandSize = bandInts.length;

				ColorModel colorModel = imgSrc.getColorModel();
				int[] pixelMasks = jiUtil.getBandMasks(parentId, colorModel);

				// This is a packed int raster using the source colour model's masks, so the
				// grabbed ints keep the source pixel format.
				WritableRaster batchRaster = Raster.createPackedRaster(new DataBufferInt(bandInts, bandInts.length), w, bandSize / w, w, pixelMasks, null);
				return new BufferedImage(colorModel, batchRaster, false, null);
			}
			// If null is returned, the default of 600 lines per strip is used and every strip is
			// drawn with drawImage.
			return null; // can't create an image
		}
	}

}

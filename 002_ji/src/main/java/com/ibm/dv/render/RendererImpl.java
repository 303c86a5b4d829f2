/*
 * Renders a rectangle of a DIB source into an image and writes tiles out as PNG or JPEG. doIt does
 * the work and returns one of three results: a single colour; a BufferedImage of packed ARGB ints
 * or palette bytes; or the raw palette bytes. When a tile exceeds the memory budget, rendering
 * runs in bands of whole rows written to a temporary file, and the raster reads from that file.
 * getBufferedImage and streamImageTile turn that result into a caller-facing image or encoded
 * stream. abort and clearAbort share the aborted flag and the current jiRender in reader with
 * doIt, which clears the flag each time it starts.
 */
package com.ibm.dv.render;

import com.bridalix.image.PngEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import ji.annotate.jiAnnotateUtils;
import ji.document.jiDocumentConfig;
import ji.graphic.jiGraphicsUtils;
import ji.image.ColorInfo;
import ji.image.ImageOutputStreamGetter;
import ji.image.jiDIBRead;
import ji.image.jiImageHeader;
import ji.image.jiImageUtils;
import ji.image.jiTransformation;
import ji.io.jiFile;
import ji.io.jiIOUtil;
import ji.io.jiTemporaryFileCreator;
import ji.render.CustomRaster;
import ji.render.DataBufferByteFile;
import ji.render.DataBufferIntFile;
import ji.render.ZeroDataBuffer;
import ji.render.jiImage;
import ji.render.jiRender;
import ji.render.jiRenderContext;
import ji.render.jiRenderSettings;
import ji.util.ColorUtil;
import ji.util.CoordinateUtils;
import ji.util.jiUtil;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class RendererImpl implements Renderer {

    /**
     * Budget given to getBandInts/getBandBytes; it decides whether a tile renders in one pass or
     * band by band through a temporary file.
     */
    private final long maxMemoryPerBand;
    private final String parentId;
    /**
     * Null turns JPEG output off in streamImageTile and gives raw renders a colour-tracking
     * capacity of 256 instead of 1024; values 1 to 100 become an explicit quality of x/100.
     */
    private final Integer jpegCompression;
    private final jiTemporaryFileCreator tempCreator;
    private final boolean directFromDib;
    private final AtomicBoolean aborted = new AtomicBoolean();
    /**
     * Renderer of the doIt call in progress, so abort() can reach it; null when no render is
     * running.
     */
    private final AtomicReference<jiRender> reader = new AtomicReference<jiRender>();

    public RendererImpl(String parentId, Integer jpegCompression, long maxMemoryPerBand, jiTemporaryFileCreator tempCreator) {
		this.parentId = parentId;
		this.jpegCompression = jpegCompression;
		this.maxMemoryPerBand = maxMemoryPerBand;
		this.tempCreator = tempCreator;
		directFromDib = jiDocumentConfig.isSet(parentId, jiDocumentConfig.DIRECT_FROM_DIB);
	}

	/**
	 * Returns null when the render was aborted; raw only changes the palette path, which then
	 * returns the index bytes instead of building a raster.
	 */
	private Result doIt(jiDIBRead dibReader, Rectangle tile, Dimension max, jiImageHeader header, int pageNumber, boolean invert, Color transp, boolean raw, boolean withAnnotations)
			throws Exception {
		aborted.set(false);
		boolean jpeg = jpegCompression != null;
		// streamImageTile, the only raw caller, later tests the colour count against 255 and 1024,
		// so raw calls get the larger capacity; non-raw calls use 2.
		final ColorInfo colorInfo = new ColorInfo(raw ? ((jpeg ? 1024 : 256) ) : 2);
		Color singleColor = dibReader.getSingleColor();
		// A uniform source short-circuits all rendering unless annotations will be drawn on it;
		// callers expand the colour themselves.
		if(singleColor != null && !withAnnotations) {
			colorInfo.addColor(singleColor.getRGB());
			return new Result(colorInfo, singleColor);
		}
		jiRenderSettings settings = new jiRenderSettings();
		jiRenderContext context;
		
		// Without a header there is no page, flip or invert in the context, and the alpha setting
		// is left at its default.
		if (header == null) {
			context = new jiRenderContext(dibReader.getWidth(), dibReader.getHeight(), 
				max.width, max.height, false, 0, 0, dibReader.getPixelDepth());
		} else {
			context = new jiRenderContext(jiTransformation.DEFAULT_TRANSFORMATION, 256, 256, 256,
				header, dibReader.getPixelDepth(), max.width, max.height, pageNumber != -1, pageNumber, invert,
				0, header.flip, null, false, false, false, true, false, false);
						
			// Alpha is used only above 24 bits per pixel or when the header marks the image
			// transparent.
			if (header.pixelDepth <= 24 && !header.imageIsTransparent) {
				settings.setUseAlpha(false);
			} else {
				settings.setUseAlpha(true);
			}
		}
		
		settings.setInvert(invert);
		jiRender dibRender = new jiRender(parentId, context, settings);
		// Shortcut for an unflipped full-source tile, not 4-bit, and with annotations only at 24
		// or 32 bits. Its Result carries no ColorInfo, so streamImageTile sees a null colour
		// count. If createImage gives null, normal rendering follows.
		if (context.getFlip() == 0 && directFromDib && tile.equals(new Rectangle(0, 0, dibReader.getWidth(), dibReader.getHeight()))
				&& dibReader.getPixelDepth() != 4 && (!withAnnotations || dibReader.getPixelDepth() == 24 || dibReader.getPixelDepth() == 32)) {
			ColorModel model = dibRender.getColorModel(invert, dibReader.getPalette());
			BufferedImage fromDib = jiImage.createImage(parentId, dibReader, model);
			if(fromDib != null) {
				return new Result(null, fromDib, fromDib.getColorModel());
			}
		}
		try {
			// Set only after the shortcut, so abort() reaches only renders started below; the
			// finally block clears it.
			reader.set(dibRender);
			String chksum = null;

			// Packed-int path, 4 bytes per pixel. Palette sources being annotated use the default
			// ARGB model, so drawn colours are not limited to the palette.
			if (dibReader.getPixelDepth() > 8 || withAnnotations) {
				ColorModel colorModel;
				if(dibReader.getPixelDepth() <= 8) {
					colorModel = ColorModel.getRGBdefault();
				} else {
		        	colorModel = dibRender.getColorModel(false, dibReader.getPalette());
		        }
				WritableRaster raster = null;	
				int bandCount = 1;
				int[] dataInt = jiImageUtils.getBandInts(maxMemoryPerBand, tile.width, tile.height, 4);
				// One pass only when the band holds the whole tile: a 1000x800 tile needs at least
				// 800000 ints.
				if (dataInt.length >= tile.width * tile.height && !aborted.get()) {
					// Renders sharing a dibReader take turns on it.
					synchronized (dibReader) {
						dibRender.renderImage(dibReader, tile, dataInt, colorInfo);
					}
					// -1 means no checksum; any other value is stored in the image properties as
					// "jiRender-<hash>".
					long hashcode = dibRender.getChecksum();
					if (hashcode != -1) {
						chksum = "jiRender-" + hashcode;
					}
					// An abort leaves raster null, which makes the method return null.
					if (!dibRender.isAborted() && !aborted.get()) {
						raster = Raster.createPackedRaster(new DataBufferInt(dataInt, bandCount), tile.width, tile.height,
							tile.width, jiUtil.getBandMasks(parentId, colorModel), new Point(0, 0));
					}
				} else {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
						jiLogManager.logText(parentId, "Embedded int image too large for memory (max is set to " + maxMemoryPerBand
								+ "), using disk for an image of " + (tile.width * tile.height * 4L));
					}
					// Image does not fit in memory: render it band by band into a temporary file
					jiFile tmpFile = getTemporaryFile(tile, 4);
					// Number of whole rows per band. getBandInts gives room for at least one row, so
					// a budget smaller than one row still gives bands of one row.
					int lines = (int) Math.floor(dataInt.length / (double) (tile.width));
					// top counts rows still to render and y is the next source row. With a height
					// of 1000 and 300 rows per band, bands are 300, 300, 300 and 100.
					int top = tile.height;
					int y = tile.y;
					while (top > 0 && !dibRender.isAborted() && !aborted.get()) {
						Rectangle subTile = new Rectangle(tile.x, y, tile.width, Math.min(lines, top));
						synchronized (dibReader) {
							dibRender.renderImage(dibReader, subTile, dataInt, colorInfo);
						}
						long hashcode = dibRender.getChecksum();
						if (hashcode != -1) {
							chksum = "jiRender-" + hashcode;
						}
						// After an abort nothing is written and the loop exits on its condition.
						if (!dibRender.isAborted() && !aborted.get()) {
							// Only the band's rows are written, so a short last band uses just the
							// start of the buffer.
							tmpFile.write(dataInt, 0, subTile.height * subTile.width);
							top -= subTile.height;
							y = subTile.y + subTile.height;
						}
					}
					if (!dibRender.isAborted() && !aborted.get()) {   
						// The raster gets its pixels from the temporary file instead of an int
						// array.
						DataBufferIntFile intBuffer = new DataBufferIntFile(tmpFile, tile.width, tile.height,
							4, false, parentId);
						int[] bandMasks = jiUtil.getBandMasks(parentId, colorModel);
						SinglePixelPackedSampleModel packedSampleModel = new SinglePixelPackedSampleModel(
							DataBuffer.TYPE_INT, tile.width, tile.height, bandMasks);
						raster = new CustomRaster(packedSampleModel, intBuffer, new Point(0, 0));
					}
				}
				if (raster != null) {
					// A render that produced exactly one colour collapses to a single-colour
					// Result unless annotations will be drawn; the true flag keeps that colour's
					// alpha.
					if(colorInfo.getColorCount() == 1 && !withAnnotations) {
						return new Result(colorInfo, new Color(colorInfo.getColor(), true));
					}
					
					return new Result(colorInfo, new BufferedImage(colorModel, raster, false, getProperties(null, chksum)), colorModel);
				}
				return null;
			}
			// Palette path: sources of 8 bits or fewer without annotations, one index byte per
			// pixel. hasTranspency stays null, not false, when no index is transparent, so the
			// property is left out.
			Boolean hasTranspency = null;
			IndexColorModel colorModel = (IndexColorModel)dibRender.getColorModel(invert, dibReader.getPalette());
			// The requested transparent colour is merged into the palette before the transparent
			// index is checked.
			if (transp != null) {
					colorModel = ColorUtil.applyTransparentColor(colorModel, transp);
			}
			if (colorModel.getTransparentPixel() >= 0) {
				hasTranspency = true;
			}
			byte[] image;
	
			WritableRaster raster = null;
			image = jiImageUtils.getBandBytes(maxMemoryPerBand, tile.width, tile.height, 1, parentId);
			if (image.length >= tile.width * tile.height && !aborted.get()) {
				synchronized (dibReader) {
					dibRender.renderImage(dibReader, tile, image, colorInfo);   
				}
				// Raw callers get the index bytes at once, with no checksum or raster.
				if (raw) {
					if (!dibRender.isAborted() && !aborted.get()) {
						return new Result(colorInfo, image, colorModel);
					} else {
						return null;
					}
				}
				long hashcode = dibRender.getChecksum();
				if (hashcode != -1) {
					chksum = "jiRender-" + hashcode;
				}
				if (!dibRender.isAborted() && !aborted.get()) {
					// One band, pixel stride 1 and scanline stride tile.width, so byte i*width+j
					// holds the index of row i, column j.
					raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, tile.width, tile.height,
						1, tile.width, new int[] { 0 }), new DataBufferByte(image, image.length), new Point(0, 0));
				}
			} else {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
					jiLogManager.logText(parentId, "Embedded byte image too large for memory (max is set to " + maxMemoryPerBand
							+ "), using disk for an image of " + tile.width * tile.height);
				}
				jiFile tmpFile = getTemporaryFile(tile, 1);
				try {
					// Same banding as the int path: lines counts rows left, top is the next row
					// and lh is rows per band.
					int lines = tile.height;
					int top = tile.y;
					int lh = (int) Math.floor((double) image.length / tile.width);
					while (lines > 0 && !dibRender.isAborted() && !aborted.get()) {
						Rectangle subTile = new Rectangle(tile.x, top, tile.width, Math.min(lh, lines));
						synchronized (dibReader) {
							dibRender.renderImage(dibReader, subTile, image, colorInfo);
						}
						long hashcode = dibRender.getChecksum();
						if (hashcode != -1) {
							chksum = "jiRender-" + hashcode;
						}
						if (!dibRender.isAborted() && !aborted.get()) {
							tmpFile.write(image, 0, subTile.height * subTile.width);
							lines -= subTile.height;
							top = subTile.y + subTile.height;
						}
					}
					if (!dibRender.isAborted() && !aborted.get()) {   
						DataBufferByteFile buffer = new DataBufferByteFile(tmpFile, tile.width, tile.height, false, parentId);
						PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, tile.width,
								tile.height, 1, tile.width, new int[] { 0 });
						raster = new CustomRaster(sampleModel, buffer, new Point(0, 0));
					}
				} catch (Exception e) {
					jiIOUtil.closeQuietly(tmpFile);
					throw e;
				}
			}
			if (raster == null) {
				return null;
			}
			return new Result(colorInfo, new BufferedImage(colorModel, raster, false, getProperties(hasTranspency, chksum)), colorModel);
		} finally {
			reader.set(null);
		}
	}
	
	/**
	 * Image properties: a generated marker always, transparency only when known, the checksum only
	 * when one exists.
	 */
	private static Hashtable<String, Object> getProperties(Boolean transparency, String chkSum) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("galranixGenerated", Boolean.TRUE);
		if (transparency != null) {
			properties.put("hasTransparency", transparency);
		}
		if (chkSum != null) {
			properties.put("galranixChecksum", chkSum);
		}
		return  properties;
	}

	/**
	 * The long cast keeps the product from overflowing int: 2000x1500 at 4 bytes per pixel
	 * requests 12,000,000 bytes.
	 */
	private jiFile getTemporaryFile(Rectangle tile, long bytesPerPixel) throws IOException {
		long fileSize = (long)tile.width * tile.height * bytesPerPixel;
		return tempCreator.getTemporaryFile(parentId, "rendertmp", fileSize, true);
	}

	@Override
	public BufferedImage getBufferedImage(jiDIBRead dibReader, Rectangle tile, Dimension max) throws Exception {
		return getBufferedImage(dibReader, tile, max, null, -1, false, false);
	}
	
	@Override
	public BufferedImage getBufferedImage(jiDIBRead dibReader, Rectangle tile, Dimension max, jiImageHeader header, int pageNumber, boolean invert, boolean withAnnotations)
			throws Exception {
		// A null max means the source size; a null tile then covers the whole max area.
		if(max == null) {
			max = new Dimension(dibReader.getWidth(), dibReader.getHeight());
		}
		if(tile == null) {
			tile = new Rectangle(0, 0, max.width, max.height);
		}
		
		Result result = doIt(dibReader, tile, max, header, pageNumber, invert, null, false, withAnnotations);
		if(result != null) {
			if(result.image != null) {
				return result.image;
			}
			if(result.getSingleColor() != null) {
				// A single-colour result is expanded to a full tile-sized image.
				return createSingleColorImage(parentId, tile.width, tile.height, result.getSingleColor());
			}
		}
		return null;
	}

	/**
	 * One-entry palette with every pixel stored as index 0; a ZeroDataBuffer of size 1 backs the
	 * width x height raster instead of a full array. Only RGB is copied, so the colour's alpha is
	 * dropped.
	 */
	public static BufferedImage createSingleColorImage(String parentId, int width, int height, Color color) {
		byte[] r = new byte[1];
		byte[] g = new byte[1];
		byte[] b = new byte[1];
		r[0] = (byte) color.getRed();
		g[0] = (byte) color.getGreen();
		b[0] = (byte) color.getBlue();
		
		IndexColorModel singlePixelColorModels;
		singlePixelColorModels = new IndexColorModel(1, 1, r, g, b);
		ZeroDataBuffer buffer = new ZeroDataBuffer(0, 1);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width, new int[] { 0 });
		CustomRaster ra = new CustomRaster(sampleModel, buffer, new Point(0, 0));
		return new BufferedImage(singlePixelColorModels, ra, false, getProperties(Boolean.FALSE, "SingleColor-" + color.getRGB()));
	}
	
	@Override
	public boolean streamImageTile(ImageOutputStreamGetter outputGetter, jiDIBRead dibReader, jiImageHeader header, Rectangle tile, Dimension size,
			Color transpColor, int pageNumber, boolean invert, ServerAnnotationHandler annotations) throws Exception {
		if(size == null) {
			size = new Dimension(dibReader.getWidth(), dibReader.getHeight());
		}
		if(tile == null) {
			tile = new Rectangle(0, 0, size.width, size.height);
		}
		Result result = doIt(dibReader, tile, size, header, pageNumber, invert, transpColor, true, annotations != null);
		if(result == null) {
			return false;
		}
		// A uniform tile without annotations is written as a small PNG through writeSmallImage
		// instead of a full encode.
		if(result.getSingleColor() != null && annotations == null) {
			OutputStream os = outputGetter.get(ImageOutputStreamGetter.Type.PNG);
			if(os != null) {
				jiUtil.writeSmallImage(1, 2, result.getSingleColor(), os);
		    	return true;
			}
			return false;
		}
		if(result.image != null) {
			ColorInfo colorInfo = result.colorInfo;
			if(annotations != null) {
				// Annotation coordinates are scaled to the output size, then shifted so the tile's
				// corner lands at the image origin.
				Graphics2D g2d = (Graphics2D)result.image.getGraphics();
				double zoomF = jiAnnotateUtils.getAnnotScale(header, 0, new Dimension(size.width, size.height), CoordinateUtils.getSizeInPixelsNormalizedByResolution(header));
				g2d.scale(zoomF, zoomF);
				g2d.translate(-tile.x, -tile.y);
				annotations.drawAnnotations(g2d, header, header.pageNumber, null, pageNumber, colorInfo);
				g2d.dispose();
			}
			Integer colorCount = colorInfo == null ? null : colorInfo.getColorCount();
			// After annotations, a count of one again gives the small PNG; new Color(int) makes
			// the colour opaque.
			if(colorCount != null && colorCount == 1) {
				OutputStream os = outputGetter.get(ImageOutputStreamGetter.Type.PNG);
				if(os != null) {
					jiUtil.writeSmallImage(1, 2, new Color(colorInfo.getColor()), os);
			    	return true;
				}
				return false;
			}
			// Opaque model with no transparent colour: 3 for up to 255 colours, else 2. Otherwise:
			// 5 for up to 255 colours, else 6. For example, 300 opaque colours give 2.
			int colorMode;
			if(result.colorModelResult != null && !result.colorModelResult.hasAlpha() && transpColor == null) {
				if(colorCount != null && colorCount <= 255) {
					colorMode = 3;
				} else {
					colorMode = 2;	
				}
			} else {
				if(colorCount != null && colorCount <= 255) {
					colorMode = 5;
				} else {
					colorMode = 6;
				}
			} 
			// JPEG only for mode 2 when the count is unknown or at least 1024 and compression is
			// set: 5000 colours with 80 gives quality 0.8. With no JPEG writer the PNG path below
			// is used.
			if(colorMode == 2 && (colorCount == null || colorCount.intValue() >= 1024) && jpegCompression != null) {
				Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
				if (writers != null && writers.hasNext()) {
					ImageWriter writer = writers.next();
					if(writer != null) {
						ImageWriteParam param = writer.getDefaultWriteParam();
						int x = jpegCompression;
						// Values outside 1 to 100 keep the writer's default quality.
						if(x >= 1 && x <= 100) {
							param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
							param.setCompressionQuality(x / 100.0f);
						}
						OutputStream os = outputGetter.get(ImageOutputStreamGetter.Type.JPEG);
						if(os != null) {
							File tmpDir = new File(jiCacheFile.getCacheFile(parentId).getCachePath());
							// The output stream uses the document's cache directory for temporary
							// storage.
							ImageOutputStream ios = jiImageUtils.createImageOutputStream(os, true, tmpDir);
							writer.setOutput(ios);
							writer.write(null, new IIOImage(result.image, null, null), param);
							writer.dispose();
							ios.close();
							releaseImage(result.image);
							return true;
						} else {
							return false;
						}
					}
				}
			} 
			PngEncoder encoder =  new PngEncoder(colorMode, 4);
			encoder.setTransparentColor(transpColor);
			// Up to 255 colours asks the encoder for indexed output.
			if(colorCount != null && colorCount <= 255) {
				encoder.setIndexedColorMode(2);
			}
			OutputStream os = outputGetter.get(ImageOutputStreamGetter.Type.PNG);
			try {
				if(os != null) {
					encoder.encode(result.image, os);
					return true;
				}
				return false;
			} finally {
				releaseImage(result.image);
			}
		}
		// Raw palette bytes are encoded with their palette model at the tile's size.
		if(result.bytes != null) {	
			OutputStream os = outputGetter.get(ImageOutputStreamGetter.Type.PNG);
			if(os != null) {
				PngEncoder.encode((IndexColorModel)result.colorModelResult, result.bytes, tile.width, tile.height, os, 4);
				return true;
			}
			return false;
		}		
		return false;
	}

	@Override
	public void releaseImage(Image image) {
		jiGraphicsUtils.releaseImage(image);
	}
    
	@Override
    public void abort() {
		jiRender dibRenderer = reader.get();
		if(dibRenderer != null) {
			dibRenderer.abort();
		}
		aborted.set(true);
    }

	@Override
	public void clearAbort() {
		jiRender dibRenderer = reader.get();
		if(dibRenderer != null) {
			dibRenderer.clearAbort();
		}
		aborted.set(false);
	}

	/**
	 * Holds an image, bytes, or neither; neither means single colour, read back from colorInfo.
	 */
	private static class Result {
		private final BufferedImage image;
		private final byte[] bytes;
		private final ColorModel colorModelResult;
		private final ColorInfo colorInfo;

		/**
		 * The colour argument is not stored; getSingleColor recovers it from colorInfo, to which
		 * doIt has added it.
		 */
		public Result(ColorInfo colorInfo, Color singleColor) {
			this.colorInfo = colorInfo;
			image = null;
			bytes = null;
			colorModelResult = null;
		}

		public Result(ColorInfo colorInfo, BufferedImage image, ColorModel colorModelResult) {
			this.colorInfo = colorInfo;
			this.image = image;
			bytes = null;
			this.colorModelResult = colorModelResult;
		}

		public Result(ColorInfo colorInfo, byte[] image, ColorModel colorModelResult) {
			this.colorInfo = colorInfo;
			this.image = null;
			bytes = image;
			this.colorModelResult = colorModelResult;
		}
		
		/**
		 * A colour only when exactly one was counted; the returned Color is opaque.
		 */
		public Color getSingleColor() {
			if(colorInfo != null && colorInfo.getColorCount() == 1) {
				return new Color(colorInfo.getColor());
			}
			return null;
			
		}
	}

}

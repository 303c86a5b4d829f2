package ji.filter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import ji.annotate.jiAnnotations;
import ji.document.jiDocument;
import ji.filter.output.jiAbstractImageIOWriter;
import ji.filter.tiff.jiTIFFConst;
import ji.filter.tiff.jiTIFFDir;
import ji.filter.tiff.jiTIFFStrip;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.v1event.jiStatusListener;

/**
 * Writes pages to a (multi-page) TIFF file. Rendered pages are encoded through the ImageIO TIFF
 * writer: monochrome pages with the "tiffMonoSaveFormat" compression (G4 by default), the others
 * with "tiffSaveFormat" (LZW by default). Pages already laid out as TIFF tags and strips
 * (createRawTIFF) are written as they are.
 */
public class jiTIFFWriter extends jiAbstractImageIOWriter {

	/** Documents whose saves are being stopped because the server shuts down. */
	private static final Set<String> abortingOnShutdown = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * TIFF field types: SHORT is 2 bytes, LONG 4, RATIONAL two LONGs.
	 */
	private static final int TYPE_SHORT = 3;
	private static final int TYPE_LONG = 4;
	private static final int TYPE_RATIONAL = 5;

	private ByteArrayOutputStream output;
	private ImageOutputStream imageStream;
	private ImageWriter writer;
	private int pagesWritten;
	private jiTIFFWriterImageData[] alternativeData;

	public jiTIFFWriter(String parentId) {
		super("tif");
		this.parentId = parentId;
	}

	/**
	 * True while saves of this document are being stopped for a shutdown.
	 */
	public static boolean isSaveAbortingOnShutdown(String parentId) {
		// A null id is never aborting.
		return parentId != null && abortingOnShutdown.contains(parentId);
	}

	/**
	 * Marks (or clears) the saves of a document as stopping for a shutdown.
	 */
	public static void setSaveAbortingOnShutdown(String parentId, boolean aborting) {
		if (aborting) {
			abortingOnShutdown.add(parentId);
		} else {
			abortingOnShutdown.remove(parentId);
		}
	}

	@Override
	protected String getSaveFormat() {
		return "tiff";
	}

	public String getSaveExtension() {
		return "tif";
	}

	public boolean supportsMultiPage() {
		return true;
	}

	public boolean isAlphaSupported() {
		return false;
	}

	@Override
	public boolean saveStart(int docPages, boolean[] pages) throws Exception {
		// Starts a new save from nothing, and also drops alternative data, so saveAlternativeData
		// must come after saveStart.
		releaseResources();
		output = new ByteArrayOutputStream();
		pagesWritten = 0;
		return true;
	}

	/**
	 * Pages prepared as TIFF tags and strips; saveEnd writes these instead of rendered pages.
	 */
	public void saveAlternativeData(jiTIFFWriterImageData[] data) {
		alternativeData = data;
	}

	@Override
	public boolean saveImage(jiFile outfile, jiFileRead ras, String retrieving, String retrievingMono,
			jiImageHeader imageHeader, jiImageHandler imageHandler, jiAnnotations annotations, int width,
			int height, jiDocument document, jiDocument parent, boolean burning, boolean docLocal,
			jiDocument context, boolean annotate, boolean thumbnailSave, int pageNumber,
			String retrievingColor, Rectangle area, int outputPage, int selected, boolean forceSaveType,
			int saved, int numPages, jiStatusListener statusListener, boolean zoomSet, Object currentPage,
			boolean printing, boolean multipleFiles, int rotation, int flip, boolean monochrome,
			boolean allowMultiPageColor) throws Exception {
		// Stops adding pages while the document's saves are being stopped for a shutdown.
		if (isSaveAbortingOnShutdown(parentId)) {
			return false;
		}
		if (output == null) {
			saveStart(numPages, null);
		}
		// A page is written as 1 bit only when monochrome is asked for and multi page colour is
		// not allowed.
		BufferedImage page = renderPage(imageHandler, area, monochrome && !allowMultiPageColor);
		if (page == null) {
			return false;
		}
		return writePage(page, monochrome && !allowMultiPageColor);
	}

	private boolean writePage(BufferedImage page, boolean monochrome) throws IOException {
		// One writer and one sequence for the whole save; every page is added to it as the next
		// image of the file.
		if (writer == null) {
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
			if (!writers.hasNext()) {
				return false;
			}
			writer = writers.next();
			imageStream = new MemoryCacheImageOutputStream(output);
			writer.setOutput(imageStream);
			writer.prepareWriteSequence(null);
		}
		// A fresh param per page, so monochrome and colour pages in one file each get their own
		// compression.
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(getCompressionType(param, monochrome));
		writer.writeToSequence(new IIOImage(page, null, null), param);
		// Counted so that saveEnd knows whether any page went into the sequence.
		pagesWritten++;
		return true;
	}

	/**
	 * The ImageIO compression name for the configured "g4", "g3", "lzw", "packbits", "jpeg",
	 * "deflate" or "none".
	 */
	private String getCompressionType(ImageWriteParam param, boolean monochrome) {
		String configured = params == null ? null
				: params.getProperty(monochrome ? "tiffMonoSaveFormat" : "tiffSaveFormat");
		if (configured == null) {
			configured = monochrome ? "g4" : "lzw";
		}
		configured = configured.toLowerCase();
		String type;
		// G3 and G4 apply only to bilevel pages; colour pages asked for either get LZW. JPEG asked
		// for a monochrome page gives G4.
		if ("g4".equals(configured)) {
			type = monochrome ? "CCITT T.6" : "LZW";
		} else if ("g3".equals(configured)) {
			type = monochrome ? "CCITT T.4" : "LZW";
		} else if ("packbits".equals(configured)) {
			type = "PackBits";
		} else if ("jpeg".equals(configured) || "jpg".equals(configured)) {
			type = monochrome ? "CCITT T.6" : "JPEG";
		} else if ("deflate".equals(configured) || "zip".equals(configured)) {
			type = "Deflate";
		} else if ("none".equals(configured)) {
			type = "Uncompressed";
		} else {
			// Unknown names fall back to LZW.
			type = "LZW";
		}
		// A type this ImageIO writer does not offer also falls back to LZW.
		return Arrays.asList(param.getCompressionTypes()).contains(type) ? type : "LZW";
	}

	/**
	 * The single-image entry of the ImageIO writers: a file of one page.
	 */
	@Override
	protected boolean saveImage(RenderedImage image, OutputStream outputStream) throws IOException {
		return ImageIO.write(image, "tiff", outputStream);
	}

	@Override
	public boolean saveEnd(jiFile outfile, jiStatusListener statusListener, String parentId, boolean[] pages)
			throws Exception {
		byte[] data;
		// Prepared pages replace any rendered pages.
		if (alternativeData != null) {
			data = writeRaw(alternativeData);
		} else {
			// Returns false when no page went into the sequence.
			if (writer == null || pagesWritten == 0) {
				return false;
			}
			// Ends the sequence first so the last page is complete, then flushes the cached bytes
			// into output.
			writer.endWriteSequence();
			imageStream.flush();
			data = output.toByteArray();
		}
		outfile.write(data, 0, data.length);
		outfile.flush();
		return true;
	}

	@Override
	public void releaseResources() {
		try {
			if (imageStream != null) {
				imageStream.close();
			}
		} catch (IOException e) {
			// the stream is in memory; nothing is left to release
		}
		if (writer != null) {
			writer.dispose();
		}
		writer = null;
		imageStream = null;
		output = null;
		if (alternativeData != null) {
			for (jiTIFFWriterImageData page : alternativeData) {
				page.releaseResources();
			}
			alternativeData = null;
		}
		super.releaseResources();
	}

	/**
	 * Lays raw uncompressed pixels out as one TIFF page: one strip holding the rows as given, with
	 * the size, sample layout, photometric interpretation, palette, orientation and resolution
	 * tags. The strip's bytes travel as the value of the StripOffsets tag until the page is
	 * written.
	 *
	 * @param sampleSize   samples per pixel
	 * @param sampleDepth  bits per sample
	 * @param rowSize      bytes per row in data
	 * @param scaleX       horizontal resolution in dots per inch (0 for none)
	 * @param palette      RGB triplets for a palette image, or null
	 * @param flip         rows are stored bottom up
	 * @param orientationValue TIFF orientation (0 for none)
	 * @param planes       number of sample planes (2 or more: planar layout)
	 * @param inverse      for grey and bilevel data, 0 is white
	 */
	public static jiTIFFWriterImageData[] createRawTIFF(String parentId, byte[] data, int width, int height,
			int sampleSize, int sampleDepth, int rowSize, double scaleX, double scaleY, byte[] palette,
			boolean flip, int orientationValue, int planes, boolean inverse) {
		jiTIFFWriterImageData page = new jiTIFFWriterImageData();
		// The strip never exceeds the data given. Example: rowSize 100, height 50, 4000 bytes of
		// data gives a 4000 byte strip.
		int stripBytes = Math.min(data.length, rowSize * height);
		page.height = height;
		page.size = stripBytes;
		page.numStrips = 1;
		page.isColor = sampleSize >= 3 || palette != null;

		jiTIFFStrip strip = new jiTIFFStrip();
		strip.size = stripBytes;
		strip.height = height;
		page.strips = new jiTIFFStrip[] {strip};

		// ImageWidth, ImageLength, BitsPerSample (one value per sample), Compression 1 (none).
		page.addDir(dir(256, TYPE_LONG, width));
		page.addDir(dir(257, TYPE_LONG, height));
		int[] bits = new int[Math.max(1, sampleSize)];
		Arrays.fill(bits, sampleDepth);
		page.addDir(bits.length == 1 ? dir(258, TYPE_SHORT, sampleDepth) : arrayDir(258, TYPE_SHORT, bits));
		page.addDir(dir(259, TYPE_SHORT, 1));
		int photometric;
		// PhotometricInterpretation: 3 palette, 2 RGB, 0 WhiteIsZero when inverse, else 1
		// BlackIsZero.
		if (palette != null) {
			photometric = 3;
		} else if (sampleSize >= 3) {
			photometric = 2;
		} else {
			photometric = inverse ? 0 : 1;
		}
		page.addDir(dir(262, TYPE_SHORT, photometric));

		// StripOffsets holds the strip bytes until writeRaw puts them in the file and sets the
		// real offset.
		jiTIFFDir offsets = dir(273, TYPE_LONG, 0);
		byte[] stripData = new byte[stripBytes];
		System.arraycopy(data, 0, stripData, 0, stripBytes);
		offsets.objectValue = stripData;
		if (planes > 1) {
			// With planes, one offset per plane, all within the single strip.
			offsets.count = planes;
		}
		page.addDir(offsets);

		// Orientation 4 (bottom left) marks rows stored bottom up and wins over orientationValue.
		int orientation = flip ? 4 : orientationValue;
		if (orientation > 0) {
			page.addDir(dir(274, TYPE_SHORT, orientation));
		}
		page.addDir(dir(277, TYPE_SHORT, Math.max(1, sampleSize)));
		// RowsPerStrip is the whole height, so one strip holds the page.
		page.addDir(dir(278, TYPE_LONG, height));
		if (planes > 1) {
			int[] planeCounts = new int[planes];
			// StripByteCounts split evenly over the planes, for example 9000 bytes in 3 planes
			// gives 3000 each.
			Arrays.fill(planeCounts, stripBytes / planes);
			page.addDir(arrayDir(279, TYPE_LONG, planeCounts));
		} else {
			page.addDir(dir(279, TYPE_LONG, stripBytes));
		}
		// ResolutionUnit 2 is inch; resolution tags are written only when both scales are given.
		if (scaleX > 0 && scaleY > 0) {
			page.addDir(rational(282, scaleX));
			page.addDir(rational(283, scaleY));
			page.addDir(dir(296, TYPE_SHORT, 2));
		}
		if (planes > 1) {
			// PlanarConfiguration 2 is planar.
			page.addDir(dir(284, TYPE_SHORT, 2));
		}
		if (palette != null) {
			// ColorMap holds all reds, then all greens, then all blues, 2^depth each (8 bits: 256
			// entries, 768 values). Entries the palette does not cover stay 0.
			int entries = 1 << Math.min(16, sampleDepth);
			int[] map = new int[entries * 3];
			for (int i = 0; i < entries && i * 3 + 2 < palette.length; i++) {
				// 8 bit palette values spread over the 16 bit TIFF range
				map[i] = (palette[i * 3] & 0xFF) * 257;
				map[entries + i] = (palette[i * 3 + 1] & 0xFF) * 257;
				map[2 * entries + i] = (palette[i * 3 + 2] & 0xFF) * 257;
			}
			page.addDir(arrayDir(320, TYPE_SHORT, map));
		}
		return new jiTIFFWriterImageData[] {page};
	}

	private static jiTIFFDir dir(int tag, int type, int value) {
		jiTIFFDir dir = new jiTIFFDir(tag);
		dir.type = type;
		dir.count = 1;
		dir.intValue = value;
		return dir;
	}

	private static jiTIFFDir arrayDir(int tag, int type, int[] values) {
		jiTIFFDir dir = new jiTIFFDir(tag);
		dir.type = type;
		dir.count = values.length;
		dir.objectValue = values;
		return dir;
	}

	private static jiTIFFDir rational(int tag, double value) {
		jiTIFFDir dir = new jiTIFFDir(tag);
		dir.type = TYPE_RATIONAL;
		dir.count = 1;
		dir.dblDenominator = 100;
		// Two decimals kept, for example 72.5 gives 7250/100.
		dir.dblNumerator = (int) Math.round(value * 100);
		return dir;
	}

	/**
	 * Writes prepared pages as a little-endian TIFF: per page the strip data, then the tag values
	 * that do not fit in an entry, then the IFD (tags in ascending order) chained to the next.
	 */
	private static byte[] writeRaw(jiTIFFWriterImageData[] pages) throws IOException {
		LittleEndianBuffer out = new LittleEndianBuffer();
		// The pointer to the first IFD follows the header and is filled in once that IFD's place
		// is known.
		out.writeBytes(new byte[] {'I', 'I', 42, 0});
		int nextIfdPointer = out.size();
		out.writeInt(0);
		for (jiTIFFWriterImageData page : pages) {
			List<jiTIFFDir> dirs = new ArrayList<jiTIFFDir>();
			for (Enumeration<?> e = page.getDirEnumeration(); e.hasMoreElements();) {
				dirs.add((jiTIFFDir) e.nextElement());
			}
			// TIFF requires the entries of an IFD in ascending tag order.
			dirs.sort((a, b) -> Integer.compare(a.tag, b.tag));

			// strip data first, so StripOffsets can point at it
			for (jiTIFFDir dir : dirs) {
				if (dir.tag == 273 && dir.objectValue instanceof byte[]) {
					// Strip and value offsets are kept even.
					out.align();
					dir.intValue = out.size();
					byte[] stripData = (byte[]) dir.objectValue;
					out.writeBytes(stripData);
					if (dir.count > 1) {
						// one offset per sample plane, the planes following each other in the strip
						int[] planeOffsets = new int[dir.count];
						for (int p = 0; p < dir.count; p++) {
							planeOffsets[p] = dir.intValue + p * (stripData.length / dir.count);
						}
						dir.objectValue = planeOffsets;
					}
				}
			}
			// values that need more than the 4 bytes of an entry
			int[] valueOffsets = new int[dirs.size()];
			for (int i = 0; i < dirs.size(); i++) {
				jiTIFFDir dir = dirs.get(i);
				// Values of count times the width of their type; up to 4 bytes they sit in the
				// entry itself, longer ones are written first and the entry holds their offset.
				// BitsPerSample for RGB, 3 SHORTs of 6 bytes, goes outside.
				int bytes = dir.count * jiTIFFConst.dataWidth[dir.type];
				if (bytes > 4) {
					out.align();
					valueOffsets[i] = out.size();
					writeValues(out, dir);
				}
			}
			out.align();
			int ifd = out.size();
			// Chains this IFD from the header or from the previous IFD.
			out.setInt(nextIfdPointer, ifd);
			out.writeShort(dirs.size());
			for (int i = 0; i < dirs.size(); i++) {
				jiTIFFDir dir = dirs.get(i);
				out.writeShort(dir.tag);
				out.writeShort(dir.type);
				out.writeInt(dir.count);
				int bytes = dir.count * jiTIFFConst.dataWidth[dir.type];
				if (bytes > 4) {
					// Each entry is 12 bytes: tag, type, count and a 4 byte value or offset.
					out.writeInt(valueOffsets[i]);
				} else {
					int start = out.size();
					writeValues(out, dir);
					// Inline values are left aligned and padded with zeros to 4 bytes.
					while (out.size() < start + 4) {
						out.writeByte(0);
					}
				}
			}
			nextIfdPointer = out.size();
			// The last IFD keeps 0 here, which ends the chain.
			out.writeInt(0);
		}
		return out.toByteArray();
	}

	private static void writeValues(LittleEndianBuffer out, jiTIFFDir dir) {
		if (dir.type == TYPE_RATIONAL) {
			// Numerator, then denominator.
			out.writeInt(dir.dblNumerator);
			out.writeInt(dir.dblDenominator);
			return;
		}
		// A single value is taken from intValue unless an int array is held.
		int[] values = dir.objectValue instanceof int[] ? (int[]) dir.objectValue : new int[] {dir.intValue};
		for (int value : values) {
			if (dir.type == TYPE_SHORT) {
				out.writeShort(value);
			} else if (dir.type == TYPE_LONG) {
				out.writeInt(value);
			} else {
				out.writeByte(value);
			}
		}
	}

	private static final class LittleEndianBuffer extends ByteArrayOutputStream {

		void writeShort(int v) {
			write(v & 0xFF);
			write((v >> 8) & 0xFF);
		}

		void writeInt(int v) {
			writeShort(v & 0xFFFF);
			writeShort((v >>> 16) & 0xFFFF);
		}

		void writeByte(int v) {
			write(v & 0xFF);
		}

		/** TIFF offsets fall on word boundaries. */
		void align() {
			// count is the number of bytes written so far.
			if ((count & 1) != 0) {
				write(0);
			}
		}

		/**
		 * Overwrites 4 bytes already written; pos + 3 must be below count.
		 */
		void setInt(int pos, int v) {
			buf[pos] = (byte) v;
			buf[pos + 1] = (byte) (v >> 8);
			buf[pos + 2] = (byte) (v >> 16);
			buf[pos + 3] = (byte) (v >>> 24);
		}
	}
}

package ji.filter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import ji.document.datasource.LocalDocumentSource;
import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiPixelGrabberToDIB;
import ji.io.jiFileRead;
import ji.io.jiFileReadImageInputStream;
import ji.util.MemoryChecker;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;
import valritor.res.jiMsgConstants;

/**
 * Base of the raster image filters decoded through ImageIO: recognises the format by its
 * signature, reads the page count, size, depth and resolution of a page and renders the page into
 * the DIB in bands of whole rows, sized to the memory that the memory checker reports.
 */
public abstract class jiImageIOFilter extends jiAbstractFilter {

	/** Band memory used when no memory checker is given. */
	private static final long DEFAULT_BAND_BYTES = 16L * 1024 * 1024;

	/**
	 * May be null; a fixed band size is used then.
	 */
	protected final MemoryChecker memoryChecker;

	protected jiImageIOFilter(String parentId, MemoryChecker memoryChecker) {
		this.parentId = parentId;
		this.memoryChecker = memoryChecker;
	}

	/** The ImageIO format name, also the short MIME type given to headers. */
	protected abstract String getFormatName();

	protected abstract String getFullMimeType();

	/** True when the first bytes of the file are this format's signature. */
	protected abstract boolean hasSignature(byte[] head, int length);

	@Override
	public boolean isDefinitelySupportedMimeType(String mimeType) {
		return getFullMimeType().equalsIgnoreCase(mimeType);
	}

	@Override
	public int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck) {
		try {
			byte[] head = new byte[16];
			// Rewound after reading so the next filter checks from the start.
			fileRead.seek(0);
			int len = fileRead.read(head);
			fileRead.seek(0);
			// Any read failure counts as not this format rather than an error.
			return len > 0 && hasSignature(head, len) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	protected ImageReader createReader(jiFileRead fileRead) throws Exception {
		fileRead.seek(0);
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(getFormatName());
		if (!readers.hasNext()) {
			// Raised when no ImageIO reader is installed for the format, reported as a file not
			// recognised.
			throw new ji.io.jiFileFormatException(jiMsgConstants.fhFileNotRec, getFormatName(), "No " + getFormatName() + " reader", null, true);
		}
		ImageReader reader = readers.next();
		// The reader reads the document's own file through a stream adapter; the file stays open
		// for the caller.
		reader.setInput(new jiFileReadImageInputStream(fileRead), false, false);
		return reader;
	}

	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		ImageReader reader = createReader(header.ras);
		try {
			// true lets the reader scan the whole file for the count.
			int numPages = reader.getNumImages(true);
			if (numPages < 1) {
				throw new ji.io.jiFileFormatException(jiMsgConstants.fhFileNotRec, header.filename, "No image in file", null, true);
			}
			// Page numbers are 1-based here and 0-based in ImageIO, hence the page - 1 below.
			int page = Math.max(1, header.pageNumber);
			if (page > numPages) {
				// no such page: the callers report it
				return null;
			}

			jiImageHeader imageHeader = new jiImageHeader();
			imageHeader.filename = header.filename;
			imageHeader.format = getFormatName().toUpperCase();
			imageHeader.mimeType = getFormatName();
			imageHeader.fullMimeType = getFullMimeType();
			imageHeader.filterMimeType = imageHeader.mimeType;
			imageHeader.filterFullMimeType = imageHeader.fullMimeType;
			imageHeader.fileLength = header.ras.length();
			imageHeader.setNumPages(numPages);
			imageHeader.pageNumber = page;
			imageHeader.setWidth(reader.getWidth(page - 1));
			imageHeader.setHeight(reader.getHeight(page - 1));

			// Without a raw type the page is described as 8 bit RGB, as it is rendered.
			ImageTypeSpecifier type = reader.getRawImageType(page - 1);
			if (type != null) {
				imageHeader.samplesPerPixel = type.getSampleModel().getNumBands();
				imageHeader.bitsPerSample = type.getSampleModel().getSampleSize(0);
				imageHeader.pixelDepth = type.getColorModel().getPixelSize();
			} else {
				imageHeader.samplesPerPixel = 3;
				imageHeader.bitsPerSample = 8;
				imageHeader.pixelDepth = 24;
			}

			int[] dpi = readResolution(reader, page - 1);
			imageHeader.setXResolution(dpi[0]);
			imageHeader.setYResolution(dpi[1]);
			imageHeader.xOrigResolution = dpi[0];
			imageHeader.yOrigResolution = dpi[1];
			return imageHeader;
		} catch (IIOException e) {
			// a damaged or cut short file
			throw new ji.io.jiFileFormatException(jiMsgConstants.fhFileNotRec, header.filename, e.getMessage(), e, true);
		} finally {
			// Disposed on every path, which is why close has nothing to release.
			reader.dispose();
		}
	}

	/**
	 * The resolution from the standard metadata (millimetres per pixel), or the default
	 * resolution when the file gives none.
	 */
	private static int[] readResolution(ImageReader reader, int index) {
		int[] dpi = {jiUtil.defaultResolution, jiUtil.defaultResolution};
		try {
			IIOMetadata metadata = reader.getImageMetadata(index);
			if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
				return dpi;
			}
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
			String[] names = {"HorizontalPixelSize", "VerticalPixelSize"};
			for (int i = 0; i < 2; i++) {
				if (root.getElementsByTagName(names[i]).getLength() > 0) {
					IIOMetadataNode node = (IIOMetadataNode) root.getElementsByTagName(names[i]).item(0);
					// mm per pixel turns into dots per inch as 25.4 / value, for example 0.0847
					// gives 300.
					float mmPerPixel = Float.parseFloat(node.getAttribute("value"));
					// A zero or negative size would divide to nothing usable and keeps the
					// default.
					if (mmPerPixel > 0) {
						dpi[i] = Math.round(25.4f / mmPerPixel);
					}
				}
			}
		} catch (Exception e) {
			// no usable resolution: keep the default
		}
		return dpi;
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		jiImageHeader imageHeader = header.imageHeader;
		ImageReader reader = createReader(header.ras);
		try {
			int index = Math.max(0, imageHeader.pageNumber - 1);
			int width = reader.getWidth(index);
			int height = reader.getHeight(index);

			long bandBytes = DEFAULT_BAND_BYTES;
			if (memoryChecker != null) {
				// A quarter of the available memory, but never less than one row of 4 byte pixels.
				bandBytes = Math.max(width * 4L, memoryChecker.getAvailableMemory(parentId) / 4);
			}
			// Rows per band, at least 1 and at most the page height. For width 2000 and 64 MB
			// available: 16777216 / 8000 = 2097 rows.
			int bandHeight = (int) Math.max(1, Math.min(height, bandBytes / (width * 4L)));

			dib.setSize(width, height);
			dib.setCompressionFromPixelGrabber(Compression.C_24BIT, false);

			ImageReadParam param = reader.getDefaultReadParam();
			// Abort is checked before each band and again after the read, which can take long, so
			// no band is copied once aborted.
			for (int y = 0; y < height && !isAborted(imageHeader, parentId); y += bandHeight) {
				int rows = Math.min(bandHeight, height - y);
				param.setSourceRegion(new Rectangle(0, y, width, rows));
				// Every band is converted to int RGB before it is handed to the grabber.
				BufferedImage band = toRGB(reader.read(index, param));
				if (isAborted(imageHeader, parentId)) {
					break;
				}
				jiPixelGrabberToDIB grabber = new jiPixelGrabberToDIB(parentId, imageHeader, null, band, 0, 0,
						width, rows, 0, dib, 1);
				// Places the band at its row in the full page.
				grabber.translate(0, y);
				grabber.grabPixels(0, true);
			}
		} finally {
			reader.dispose();
		}
		return dib;
	}

	protected static BufferedImage toRGB(BufferedImage image) {
		// Already in the target form, the image is returned as it is.
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = rgb.createGraphics();
		try {
			// White under the image, so transparent pixels come out white rather than black.
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return rgb;
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		// readers are disposed after each call; nothing stays open
	}

	@Override
	public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception {
		// pages are rendered as 24 bit colour
		return null;
	}
}

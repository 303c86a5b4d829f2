package ji.filter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import ji.document.datasource.LocalDocumentSource;
import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiPixelGrabberToDIB;
import ji.io.jiFileRead;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;
import valritor.res.jiMsgConstants;

/**
 * Shows an image handed over in memory (java.awt.Image) as a one-page document.
 */
public class jiFilterImport extends jiAbstractFilter {

	/**
	 * The image given to loadImageHeader. It is null before that and after close, and then headers
	 * and rendering give nothing.
	 */
	private Image image;

	@Override
	public String getFilterName() {
		return "jiFilterImport";
	}

	/**
	 * Builds the header of the in-memory image; the image is kept for rendering.
	 */
	public jiImageHeader loadImageHeader(Image image, String name, jiStatusListener statusListener,
			jiFilterContext context) throws Exception {
		this.image = image;
		// A parent id set earlier is kept; the context supplies one only when none is set.
		if (context != null && parentId == null) {
			parentId = context.getParentId();
		}
		// The image is converted here only to learn its size; rendering converts it again.
		BufferedImage loaded = toBufferedImage(image);
		jiImageHeader imageHeader = new jiImageHeader();
		imageHeader.filename = name;
		imageHeader.format = "IMAGE";
		imageHeader.mimeType = "image";
		imageHeader.fullMimeType = "image/x-java-awt-image";
		imageHeader.filterMimeType = imageHeader.mimeType;
		imageHeader.filterFullMimeType = imageHeader.fullMimeType;
		imageHeader.setNumPages(1);
		imageHeader.pageNumber = 1;
		imageHeader.setWidth(loaded.getWidth());
		imageHeader.setHeight(loaded.getHeight());
		imageHeader.setXResolution(jiUtil.defaultResolution);
		imageHeader.setYResolution(jiUtil.defaultResolution);
		imageHeader.pixelDepth = 24;
		imageHeader.samplesPerPixel = 3;
		imageHeader.bitsPerSample = 8;
		imageHeader.fileFilter = this;
		return imageHeader;
	}

	/**
	 * Waits for the image to be fully loaded and draws it as RGB on white.
	 */
	private static BufferedImage toBufferedImage(Image image) throws Exception {
		// An RGB BufferedImage is returned as it is, without a copy, so later changes to it show
		// when the page is rendered.
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_RGB) {
			return (BufferedImage) image;
		}
		// ImageIcon waits until the image has loaded, so the size read next is final. A width or
		// height of 0 or less means loading failed.
		javax.swing.ImageIcon loader = new javax.swing.ImageIcon(image);
		int width = loader.getIconWidth();
		int height = loader.getIconHeight();
		if (width <= 0 || height <= 0) {
			throw new ji.io.jiFileFormatException(jiMsgConstants.fhFileNotRec, String.valueOf(image), "Image could not be loaded", null, false);
		}
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		try {
			// Transparent pixels come out white rather than black.
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, width, height);
			g.drawImage(loader.getImage(), 0, 0, null);
		} finally {
			g.dispose();
		}
		return rgb;
	}

	/**
	 * Headers of an imported image are only made from the image itself.
	 */
	@Override
	protected jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		if (image == null) {
			return null;
		}
		return loadImageHeader(image, header.filename, header.statusListener, header.parent);
	}

	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader header) throws Exception {
		if (image == null) {
			return dib;
		}
		BufferedImage rgb = toBufferedImage(image);
		dib.setSize(rgb.getWidth(), rgb.getHeight());
		dib.setCompressionFromPixelGrabber(Compression.C_24BIT, false);
		jiPixelGrabberToDIB grabber = new jiPixelGrabberToDIB(parentId, header.imageHeader, null, rgb, 0, 0,
				rgb.getWidth(), rgb.getHeight(), 0, dib, 1);
		grabber.grabPixels(0, true);
		return dib;
	}

	/**
	 * This filter never claims a file, so detection uses it only as the preferred filter or
	 * through loadImageHeader(Image, ...).
	 */
	@Override
	public int isFileType(jiFileRead fileRead, String mimeType, String format, jiFilterContext context,
			boolean allowLoadImageHeaderCalls, String fileName, LocalDocumentSource localDocumentSource,
			jiStatusListener statusListener, boolean allowMetadataCheck) {
		// reads no files
		return 0;
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		image = null;
	}

	@Override
	public int[] getPalette(jiFileRead fileRead, jiImageHeader header, String forImageFormat) throws Exception {
		return null;
	}
}

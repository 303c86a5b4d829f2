package ji.filter.output;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import ji.annotate.jiAnnotations;
import ji.document.jiDocument;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.v1event.jiStatusListener;

/**
 * Base of the single-image writers that encode through ImageIO: each page is taken rendered from
 * the image handler, converted to the pixel form the format keeps and encoded into memory;
 * saveEnd writes the encoded image to the output file.
 */
public abstract class jiAbstractImageIOWriter implements jiImageOutputFilter {

	protected final String filterId;
	protected String parentId;
	/**
	 * May be replaced by null through setImageOutputParams.
	 */
	protected Properties params = new Properties();

	private ByteArrayOutputStream encoded;

	protected jiAbstractImageIOWriter(String filterId) {
		this.filterId = filterId;
	}

	/** The ImageIO format name written. */
	protected abstract String getSaveFormat();

	/** Encodes one image into the stream. */
	protected abstract boolean saveImage(RenderedImage image, OutputStream outputStream) throws IOException;

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setImageOutputParams(Properties params) {
		this.params = params;
	}

	public boolean saveStart(int docPages, boolean[] pages) throws Exception {
		encoded = new ByteArrayOutputStream();
		return true;
	}

	public boolean saveImage(jiFile outfile, jiFileRead ras, String retrieving, String retrievingMono,
			jiImageHeader imageHeader, jiImageHandler imageHandler, jiAnnotations annotations, int width,
			int height, jiDocument document, jiDocument parent, boolean burning, boolean docLocal,
			jiDocument context, boolean annotate, boolean thumbnailSave, int pageNumber,
			String retrievingColor, Rectangle area, int outputPage, int selected, boolean forceSaveType,
			int saved, int numPages, jiStatusListener statusListener, boolean zoomSet, Object currentPage,
			boolean printing, boolean multipleFiles, int rotation, int flip, boolean monochrome,
			boolean allowMultiPageColor) throws Exception {
		if (encoded == null) {
			saveStart(numPages, null);
		}
		// A writer that holds one page refuses any outputPage above 0.
		if (outputPage > 0 && !supportsMultiPage()) {
			throw new jiImageSaveFailedException("Only one page can be saved as " + getSaveExtension(),
					jiImageSaveFailedException.WRITER_NO_MULTI_PAGE_SUPPORT, null);
		}
		BufferedImage page = renderPage(imageHandler, area, monochrome && !allowMultiPageColor);
		if (page == null) {
			return false;
		}
		// Each page replaces the one encoded before, so only the last page reaches the file.
		encoded.reset();
		return saveImage(page, encoded);
	}

	/**
	 * The page as rendered by the handler, as RGB (ARGB when alpha is kept) or as 1 bit for a
	 * monochrome page.
	 */
	protected BufferedImage renderPage(jiImageHandler imageHandler, Rectangle area, boolean monochrome)
			throws Exception {
		// The handler must also be an ImageGetter; otherwise the cast throws.
		Image rendered = ((ImageGetter) imageHandler).getRenderedImage(area);
		if (rendered == null) {
			return null;
		}
		// ImageIcon waits until the image is loaded, so its size is known; a failed load gives no
		// size and null is returned.
		javax.swing.ImageIcon loader = new javax.swing.ImageIcon(rendered);
		int w = loader.getIconWidth();
		int h = loader.getIconHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		int type = monochrome ? BufferedImage.TYPE_BYTE_BINARY
				: isAlphaSupported() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage page = new BufferedImage(w, h, type);
		Graphics2D g = page.createGraphics();
		try {
			// ARGB pages get no background so transparency is kept; others are drawn on white.
			if (type != BufferedImage.TYPE_INT_ARGB) {
				g.setColor(Color.white);
				g.fillRect(0, 0, w, h);
			}
			g.drawImage(loader.getImage(), 0, 0, null);
		} finally {
			g.dispose();
		}
		return page;
	}

	public boolean saveEnd(jiFile outfile, jiStatusListener statusListener, String parentId, boolean[] pages)
			throws Exception {
		// Returns false when nothing was encoded and writes nothing.
		if (encoded == null || encoded.size() == 0) {
			return false;
		}
		byte[] data = encoded.toByteArray();
		outfile.write(data, 0, data.length);
		outfile.flush();
		return true;
	}

	public void releaseResources() {
		encoded = null;
	}
}

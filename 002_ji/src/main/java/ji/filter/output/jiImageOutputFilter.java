package ji.filter.output;

import java.awt.Rectangle;
import java.util.Properties;

import ji.annotate.jiAnnotations;
import ji.document.jiDocument;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.v1event.jiStatusListener;

/**
 * Writes document pages to an image file: saveStart opens a save of the selected pages, saveImage
 * renders and adds one page, saveEnd writes the result to the output file.
 */
public interface jiImageOutputFilter {

	/** The file extension of the format written. */
	String getSaveExtension();

	boolean supportsMultiPage();

	/** True when pages keep their alpha channel. */
	boolean isAlphaSupported();

	void setImageOutputParams(Properties params);

	/**
	 * Starts a save. pages marks, for each of the docPages pages, whether that page is written.
	 * Call it once before any saveImage call of the save.
	 */
	boolean saveStart(int docPages, boolean[] pages) throws Exception;

	/**
	 * Renders page pageNumber through the image handler and adds it to the output. Monochrome
	 * pages are written as 1 bit images, unless allowMultiPageColor keeps a colour page in a
	 * multi-page file.
	 */
	boolean saveImage(jiFile outfile, jiFileRead ras, String retrieving, String retrievingMono,
			jiImageHeader imageHeader, jiImageHandler imageHandler, jiAnnotations annotations, int width,
			int height, jiDocument document, jiDocument parent, boolean burning, boolean docLocal,
			jiDocument context, boolean annotate, boolean thumbnailSave, int pageNumber,
			String retrievingColor, Rectangle area, int outputPage, int selected, boolean forceSaveType,
			int saved, int numPages, jiStatusListener statusListener, boolean zoomSet, Object currentPage,
			boolean printing, boolean multipleFiles, int rotation, int flip, boolean monochrome,
			boolean allowMultiPageColor) throws Exception;

	/**
	 * Ends the save begun by saveStart and writes the result to outfile, so it comes after the
	 * last saveImage call.
	 */
	boolean saveEnd(jiFile outfile, jiStatusListener statusListener, String parentId, boolean[] pages)
			throws Exception;

	void releaseResources();
}

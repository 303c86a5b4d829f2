package ji.image;

import java.awt.Dimension;

import ji.util.Rotation;

/**
 * A base interface for retrieving information about the data in a jiImage or
 * other similar object.
 *
 *
 */
public interface jiImageHeaderInterface
{

	/**
	 * Interface fields are implicitly public, static and final, so every implementer and caller
	 * sees this same shared value.
	 */
	static final String   MIMETYPE_UNDEFINED = "Undefined";

	/**
	 * The horizontal resolution of the image (in dpi).
	 *
	 * @return the horizontal resolution of the image (in dpi).
	 *
	 */
	public double getXResolution();

	/**
	 * The vertical resolution of the image (in dpi).
	 *
	 * @return the vertical resolution of the image (in dpi).
	 *
	 */
	public double getYResolution();

	/**
	 * The width of the image in pixels
	 *
	 * @return the width of the image in pixels
	 *
	 */
	public int getWidth();

	/**
	 * The height of the image in pixels
	 *
	 * @return the height of the image in pixels
	 *
	 */
	public int getHeight();

	/**
	 * Returns the image type. The UNKNOWN type is used for any
	 * miscellaneous types.
	 *
	 * @return The image type of this image
	 *
	 */
	public ImageType getImageType();

	/**
	 * The page number of the image in a multi-page stream.
	 *
	 * @return the page number
	 *
	 */
	public int getPageNumber();

	/**
	 * Get the image dimensions.
	 *
	 * @return a Dimension object which contains the width and height of the image.
	 *
	 */
	public Dimension getImageDimensions();

	/**
	 * Get the image dimensions with the annotations.
	 *
	 * @return a Dimension object which contains the width and height of the annotation image.
	 *
	 */
	public Dimension getAnnotationImageDimensions();

	/**
	 * Returns true if document supports resolution change.
	 *
	 * @return true if document supports resolution change, otherwise
	 * false.
	 */
	public boolean getSupportsResolutionChange();

	/**
	 * Returns the (original) image width before any transformations were applied
	 *
	 * @return the image width before any transformations
	 */
	public int getOriginalWidth();

	/**
	 * Returns the (original) image height before any transformations were applied
	 *
	 * @return the image height before any transformations
	 */
	public int getOriginalHeight();

	/**
	 * Returns true if the contents of the image are text.
	 *
	 * @return true if the image contents are text false if they aren't.
	 *
	 */
	public boolean isText();

	/**
	 * Returns the page entity id if the image represents a native-annotatable document.
	 *
	 * @return the page entity id
	 *
	 */
	public int getPageEntity();

	/**
	 * Returns the current filter id
	 *
	 * @return the filter id
	 */
	public String getFilterId();

	/**
	 * Returns the current filter version
	 *
	 * @return the filter version
	 */
	public String getFilterVersion();

	/**
	 * Returns the user visible filter version
	 *
	 * @return the user visible filter version
	 */
	public String getFilterUserVisibleVersion();

	/**
	 * Returns the current rotation setting
	 *
	 * @return the current rotation setting
	 * @ji.PrecondLoad None
	 */
	public Rotation getRotation();

	/**
	 * @return true if the image's page has native annotations available
	 * @ji.PrecondLoad None
	 */
	public boolean hasNativeAnnotations();

	/**
	 * An enumeration of the different supported file types for images
	 */
	public enum ImageType
	{
		/**
		 * Constant order defines ordinal() and the order of values(), so insert new members at the
		 * end if ordinals are stored or compared anywhere.
		 */
		UNKNOWN,	// unknown image format
		TIFF,		// image/tiff
		JPEG,		// image/jpeg
		BMP,		// image/bmp
		WINDIB,		// image/dib
		PDF,		// application/pdf
		GIF,		// image/gif
		/**
		 * The OOXML MIME types are listed beside DOCX, PPTX and XLSX so a type can be matched to
		 * its full MIME string, which is longer than the short subtype used by the image formats.
		 */
		DOCX,		// application/vnd.openxmlformats-officedocument.wordprocessingml.document
		PPTX,		// application/vnd.openxmlformats-officedocument.presentationml.presentation
		XLSX,		// application/vnd.openxmlformats-officedocument.spreadsheetml.sheet
		/**
		 * PNG is last only because it was added after the office formats; its position carries no
		 * grouping meaning, and reordering would shift the ordinals of earlier types.
		 */
		PNG			// image/png
	}
}

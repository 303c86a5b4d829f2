package ji.filter.output;

import java.util.Locale;

import ji.filter.jiTIFFWriter;

/**
 * Creates the image writer for a file extension. Format numbers: 1 PNG, 2 JPEG, 3 TIFF.
 */
public final class jiImageOutputFilterFactory {

	/**
	 * Indexed by format number. Slot 0 is null so that numbers 1 to 3 index directly, e.g.
	 * getExtension(3) is "tif".
	 */
	private static final String[] EXTENSIONS = {null, "png", "jpg", "tif"};

	private jiImageOutputFilterFactory() {
	}

	/** The extension of a format number, or null for an unknown number. */
	public static String getExtension(int format) {
		return format > 0 && format < EXTENSIONS.length ? EXTENSIONS[format] : null;
	}

	/**
	 * True for png, jpg, jpeg, tif and tiff in any case, with or without a leading dot.
	 */
	public static boolean filterAvailable(String extension) {
		return normalise(extension) != null;
	}

	/**
	 * A new writer for the extension, or null when none writes it.
	 */
	public static jiImageOutputFilter createImageOutputFilter(String extension, String parentId) {
		String ext = normalise(extension);
		if (ext == null) {
			return null;
		}
		jiAbstractImageIOWriter writer;
		if ("png".equals(ext)) {
			writer = new jiPNGWriterCore(ext);
		} else if ("jpg".equals(ext)) {
			writer = new jiJPEGWriterCore(ext);
		} else {
			// normalise leaves only "tif" for this branch.
			writer = new jiTIFFWriter(parentId);
		}
		writer.setParentId(parentId);
		return writer;
	}

	private static String normalise(String extension) {
		if (extension == null) {
			return null;
		}
		// Locale.ENGLISH keeps the lower-casing the same under any default locale, such as the
		// Turkish dotless i.
		String ext = extension.toLowerCase(Locale.ENGLISH);
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		if ("png".equals(ext)) {
			return "png";
		}
		if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			return "jpg";
		}
		if ("tif".equals(ext) || "tiff".equals(ext)) {
			return "tif";
		}
		return null;
	}
}

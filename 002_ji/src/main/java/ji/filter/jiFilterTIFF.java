package ji.filter;

import ji.util.MemoryChecker;

/**
 * TIFF images, single and multi page, in either byte order.
 */
public class jiFilterTIFF extends jiImageIOFilter {

	public jiFilterTIFF(String parentId, MemoryChecker memoryChecker) {
		super(parentId, memoryChecker);
	}

	/**
	 * Also the name under which this filter is known, as a message provider gives it.
	 */
	@Override
	public String getFilterName() {
		return "jiFilterTIFF";
	}

	@Override
	protected String getFormatName() {
		return "tiff";
	}

	@Override
	protected String getFullMimeType() {
		return "image/tiff";
	}

	@Override
	public boolean isDefinitelySupportedMimeType(String mimeType) {
		// The short "tif" form is taken as well as the full MIME type.
		return super.isDefinitelySupportedMimeType(mimeType) || "image/tif".equalsIgnoreCase(mimeType);
	}

	/**
	 * "II" followed by 42 little-endian, or "MM" followed by 42 big-endian.
	 */
	@Override
	protected boolean hasSignature(byte[] head, int length) {
		// A shorter read cannot hold both the byte order mark and the 42.
		if (length < 4) {
			return false;
		}
		// The 42 is stored in the byte order the mark names: low byte first after "II", high byte
		// first after "MM".
		return (head[0] == 'I' && head[1] == 'I' && head[2] == 42 && head[3] == 0)
				|| (head[0] == 'M' && head[1] == 'M' && head[2] == 0 && head[3] == 42);
	}
}

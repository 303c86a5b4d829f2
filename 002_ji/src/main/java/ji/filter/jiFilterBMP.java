package ji.filter;

/**
 * Windows bitmaps, read through ImageIO.
 */
public class jiFilterBMP extends jiImageIOFilter {

	public jiFilterBMP(String parentId) {
		super(parentId, null);
	}

	@Override
	public String getFilterName() {
		return "jiFilterBMP";
	}

	@Override
	protected String getFormatName() {
		return "bmp";
	}

	@Override
	protected String getFullMimeType() {
		return "image/bmp";
	}

	/**
	 * A bitmap file header starts with "BM".
	 */
	@Override
	protected boolean hasSignature(byte[] head, int length) {
		// Two bytes are needed, so a shorter head never matches.
		return length >= 2 && head[0] == 'B' && head[1] == 'M';
	}
}

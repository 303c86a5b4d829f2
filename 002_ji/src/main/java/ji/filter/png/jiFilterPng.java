package ji.filter.png;

import ji.document.jiDocumentConfig;
import ji.filter.jiImageIOFilter;
import ji.util.jiUtil;

/**
 * PNG images.
 */
public class jiFilterPng extends jiImageIOFilter {

	/**
	 * The eight byte signature that every PNG file begins with, by the PNG standard.
	 */
	private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

	public jiFilterPng() {
		super(null, null);
	}

	@Override
	public String getFilterName() {
		return "jiFilterPng";
	}

	/**
	 * PNG is a licensed module of its own.
	 */
	@Override
	public boolean isLicensed(String parentId) {
		return jiUtil.isLicPng(parentId);
	}

	/**
	 * The "png" setting switches the PNG module on and off.
	 */
	@Override
	public boolean isEnabled(String parentId) {
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.PNG);
	}

	@Override
	protected String getFormatName() {
		return "png";
	}

	@Override
	protected String getFullMimeType() {
		return "image/png";
	}

	@Override
	protected boolean hasSignature(byte[] head, int length) {
		// A head shorter than the signature cannot be checked, so it is never taken for PNG.
		if (length < SIGNATURE.length) {
			return false;
		}
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (head[i] != SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}
}

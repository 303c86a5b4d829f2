/*
 * Holds the annotation-space page size together with the page's real height and width, and serves
 * as the key under which RatioCache stores computed ratios. Equality and hashing cover all three
 * values, so two infos match only when the Dimension and both floats match.
 */
package ji.printer.annotations.ratiocache;

import java.awt.Dimension;

public class PdfNativePageInfo {
	
	/**
	 * Held by reference, so changing this Dimension after the object is used as a map key changes
	 * its hash and breaks lookup.
	 */
	private final Dimension annotPageInfo;
	private final float realPageHeight;
	private final float realPageWidth;
	
	public PdfNativePageInfo(final Dimension pageInfo,
			final float pageHeight, final float pageWidth) {
		this.annotPageInfo = pageInfo;
		this.realPageHeight = pageHeight;
		this.realPageWidth = pageWidth;
	}
	
	public Dimension getAnnotPageInfo() {
		return annotPageInfo;
	}
	
	public float getRealPageHeight() {
		return realPageHeight;
	}
	
	public float getRealPageWidth() {
		return realPageWidth;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((annotPageInfo == null) ? 0 : annotPageInfo.hashCode());
		// Using floatToIntBits makes NaN equal NaN and tells 0.0 from -0.0, which keeps hashCode
		// consistent with equals.
		result = prime * result + Float.floatToIntBits(realPageHeight);
		result = prime * result + Float.floatToIntBits(realPageWidth);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		PdfNativePageInfo other = (PdfNativePageInfo) obj;
		if (annotPageInfo == null) {
			if (other.annotPageInfo != null)
				return false;
		} else if (!annotPageInfo.equals(other.annotPageInfo))
			return false;
		if (Float.floatToIntBits(realPageHeight) != Float
				.floatToIntBits(other.realPageHeight))
			return false;
		if (Float.floatToIntBits(realPageWidth) != Float
				.floatToIntBits(other.realPageWidth))
			return false;
		return true;
	}

}

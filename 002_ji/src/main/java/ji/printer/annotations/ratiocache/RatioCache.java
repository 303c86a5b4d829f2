/*
 * Memoises page ratios in a HashMap keyed by page info, so repeated requests with equal arguments
 * return the same ratio object.
 */
package ji.printer.annotations.ratiocache;

import java.awt.Dimension;
import java.util.HashMap;

public final class RatioCache extends HashMap<PdfNativePageInfo, PdfNativePageRatio> {
	private static final long serialVersionUID = 1L;
	
	public final PdfNativePageRatio getRatio(final Dimension pageInfo,
			final float pageHeight, final float pageWidth) {
		
		final PdfNativePageInfo npi = new PdfNativePageInfo(pageInfo, pageHeight, pageWidth);
		PdfNativePageRatio res = this.get(npi);
		// The first request for a key computes and stores the ratio; HashMap itself gives no
		// locking.
		if (res == null) {
			res = new PdfNativePageRatio(npi);
			put(npi, res);
		}
		return res;
	}
	
}

/*
 * Turns a page info into scale factors from annotation units to real page units.
 */
package ji.printer.annotations.ratiocache;

import java.awt.Dimension;

public class PdfNativePageRatio {

	private final float yRatio;
	private final float xRatio;
	
	public PdfNativePageRatio(final PdfNativePageInfo pageInfo) {
		
		final Dimension pDim = pageInfo.getAnnotPageInfo();
		
		// E.g. a real height of 792 over an annotation height of 1584 gives 0.5; a zero annotation
		// height gives infinity or NaN, not an exception.
		this.yRatio = (float) (pageInfo.getRealPageHeight() / pDim.getHeight());
		this.xRatio = (float) (pageInfo.getRealPageWidth() / pDim.getWidth()); 
		
	}
	
	/**
	 * Identity scale on both axes.
	 */
	public PdfNativePageRatio() {
		this.yRatio = 1f;
		this.xRatio = 1f;
	}
	
	public float getXRatio() {
		return xRatio;
	}
	
	public float getYRatio() {
		return yRatio;
	}
	
}

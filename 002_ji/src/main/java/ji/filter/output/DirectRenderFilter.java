/*
 * Declares what a filter must provide so pages can be drawn straight onto a Graphics2D: per-page
 * sizes, a render call, a provider that reports pages as they become available, a font finder and
 * a flag saying whether direct rendering is supported.
 */
package ji.filter.output;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import ji.filter.DelayedPageCountProvider;
import ji.filter.ViewoneFontFinder;

public interface DirectRenderFilter {
	float getPageWidth(int pageNum);
	
	float getPageHeight(int pageNum);
	
	int render(Graphics2D g, int pageNum, float zoomFactor, Rectangle visRect);
	
	DelayedPageCountProvider getDelayedPageCountProvider();
	
	boolean isDirectRenderSupported();
	
	ViewoneFontFinder getFontFinder();
}

// Stand-in for the PDF blend mode context of the outside PDF library, handing on to the one
// OpenViewerFX serves (com.idrsolutions.pdf.color.blends).
package com.fenrevia.pdf.color.blends;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class BlendContext implements CompositeContext {

	private final CompositeContext delegate;

	public BlendContext(int blendMode) {
		delegate = new com.idrsolutions.pdf.color.blends.BlendContext(blendMode);
	}

	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		delegate.compose(src, dstIn, dstOut);
	}

	public void dispose() {
		delegate.dispose();
	}
}

// Stand-in for the PDF blend composite of the outside PDF library, handing on to the one
// OpenViewerFX serves (com.idrsolutions.pdf.color.blends), reached through its blend mode.
package com.fenrevia.pdf.color.blends;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class BlendComposite implements CompositeContext {

	private final CompositeContext delegate;

	public BlendComposite(ColorModel srcColorModel, ColorModel dstColorModel, int blendMode, float alpha) {
		delegate = new com.idrsolutions.pdf.color.blends.BlendMode(blendMode, alpha)
				.createContext(srcColorModel, dstColorModel, null);
	}

	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		delegate.compose(src, dstIn, dstOut);
	}

	public void dispose() {
		delegate.dispose();
	}
}

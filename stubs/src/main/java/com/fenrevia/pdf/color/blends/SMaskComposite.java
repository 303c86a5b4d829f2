// Stand-in for the PDF soft mask composite of the outside PDF library, handing on to the one
// OpenViewerFX serves (com.idrsolutions.pdf.color.blends).
package com.fenrevia.pdf.color.blends;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class SMaskComposite implements CompositeContext {

	private final CompositeContext delegate;

	public SMaskComposite(ColorModel srcColorModel, ColorModel dstColorModel, float alpha) {
		delegate = new com.idrsolutions.pdf.color.blends.SMaskComposite(srcColorModel, dstColorModel, alpha);
	}

	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		delegate.compose(src, dstIn, dstOut);
	}

	public void dispose() {
		delegate.dispose();
	}
}

/*
 * The contract for turning a page DIB into output: a BufferedImage of a region at a given size,
 * optionally with rotation, font and library flags; a streamed image tile with find colour,
 * quality, autocrop and annotations; image release; and abort and clearAbort.
 */
package com.ibm.dv.render;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import ji.image.ImageOutputStreamGetter;
import ji.image.jiDIBRead;
import ji.image.jiImageHeader;

public interface Renderer {
	public BufferedImage getBufferedImage(jiDIBRead dibr, Rectangle r, Dimension outSize, jiImageHeader ih
			, int rot, boolean insightexUseVectorFonts, boolean usePdfLib)
	throws Exception;

	public BufferedImage getBufferedImage(jiDIBRead dibr,
			Rectangle r, Dimension currentSize) throws Exception;
	
	public boolean streamImageTile(ImageOutputStreamGetter out, jiDIBRead dib, jiImageHeader ih, Rectangle r, Dimension size,
			Color findColor, int quality, boolean autocrop, ServerAnnotationHandler annotHandler) throws Exception;
	
	public void releaseImage(Image image);
	public void abort();
	public void clearAbort();
}

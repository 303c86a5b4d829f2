package com.lowagie.text.pdf;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;

/**
 * Opens PdfGraphics2D to the project's subclasses outside this package: its constructor, the
 * content byte it draws into, the matrix that maps user space onto the PDF page, and image
 * drawing through drawImage(Image, Image, AffineTransform, Color, ImageObserver).
 */
public class ZPdfGraphics2DBase extends PdfGraphics2D
{
	protected final PdfContentByte cb;
	private final float height;

	protected ZPdfGraphics2DBase(PdfContentByte cb, float width, float height,
			FontMapper fontMapper, boolean onlyShapes,
			boolean convertImagesToJPEG, float quality)
	{
		super(cb, width, height, fontMapper, onlyShapes, convertImagesToJPEG, quality);
		this.cb = cb;
		this.height = height;
	}

	/**
	 * The current transform preceded by the flip from user space (y down) to PDF page space
	 * (y up from the bottom of the page).
	 */
	protected AffineTransform normalizeMatrix()
	{
		AffineTransform result = new AffineTransform(1, 0, 0, -1, 0, height);
		result.concatenate(getTransform());
		return result;
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
	{
		return drawImage(img, null, xform, null, obs);
	}

	protected boolean drawImage(Image img, Image mask, AffineTransform xform, Color bgColor, ImageObserver obs)
	{
		return super.drawImage(img, xform, obs);
	}
}

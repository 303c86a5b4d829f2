/*
 * Wraps a FreeHEP EMFRenderer for one metafile stream. The constructor reads the header bounds,
 * rewinds, builds the renderer and reads its size, and paint draws the metafile onto a Graphics2D.
 * Failures in either step are caught and recorded in status instead of thrown.
 */
package com.renririx.ooxml.dmlrenderer;

import com.renririx.util.Logger;
import com.renririx.util.api.MultiFormatImageDecoder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.InputStream;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;

public class EmfWriter
{	
	private Dimension size;
	private Rectangle bounds;
	private EMFRenderer emfRender;
	private int status=0;
	MultiFormatImageDecoder multiFormatImageDecoder;
	public EmfWriter(InputStream is,MultiFormatImageDecoder multiFormatImageDecoder, Logger logger)
	{
		this.multiFormatImageDecoder = multiFormatImageDecoder;	
		try
		{
			// the renderer keeps no header bounds, so the header is read once ahead of it
			java.io.BufferedInputStream bis = new java.io.BufferedInputStream(is);
			// The mark lets reset return to the stream start after the header read, provided no
			// more than 1 << 20 (1,048,576) bytes were read.
			bis.mark(1 << 20);
			bounds = new EMFInputStream(bis).readHeader().getBounds();
			bis.reset();
			EMFInputStream emfIn = new EMFInputStream(bis);
		    emfRender = new EMFRenderer(emfIn);
		    size = emfRender.getSize();
		}
		catch(Exception ex)
		{
			// Any failure sets status to 1, and fields not yet assigned stay null.
			status=1;
		}
	}
	public Rectangle getBounds()
	{
		return bounds;
	}
	public int paint(Graphics2D g,double x, double y)
	{
		try
		{
			emfRender.paint(g);			
		}
		catch(Exception ex)
		{
			status=1;
		}
	   // status is never set back to 0, so after one failure every later paint returns 1.
	   return status;
	}
}

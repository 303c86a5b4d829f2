/*
 * Adapts a jiEmbeddedImageDecoder to the MultiFormatImageDecoder interface used by the office
 * renderers, decoding embedded images on request and caching them by image number. Decoded images
 * stay in the cache until removeTemporaryImages or releaseResources releases each one back to the
 * wrapped decoder and empties the map. Cropped requests return a sub-image of the cached image.
 */
package ji.filter.office;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;
import com.renririx.util.api.Plotter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ji.filter.jiEmbeddedImageDecoder;

public class v1ImageDecoder implements MultiFormatImageDecoder
{
	private final jiEmbeddedImageDecoder v1Decoder;
	/**
	 * Keyed only by image number, so a later request for the same number returns the cached image
	 * whatever bwOrColor it asks for.
	 */
	private final ConcurrentMap<Integer, BufferedImage> cache = new ConcurrentHashMap<Integer, BufferedImage>();

	public v1ImageDecoder(jiEmbeddedImageDecoder v1Decoder)
	{
		if(v1Decoder == null)
			throw new NullPointerException();
		this.v1Decoder = v1Decoder;
	}

	public Plotter getPlotter(Graphics2D canvas)
	{
		// Each drawImage call on the returned Plotter is forwarded to the optimized plotter made
		// once for this canvas.
		final jiEmbeddedImageDecoder.OptimizedPlotter plotter = v1Decoder.getOptimizedPlotter(canvas);
		return new Plotter()
		{
			public boolean drawImage(Graphics2D g, BufferedImage img, int dx1, int dy1, int dx2, int dy2, ImageObserver observer)
			{
				return plotter.drawImage(g, img, dx1, dy1, dx2, dy2, observer);
			}
		};
	}

	private synchronized BufferedImage getBufferedImage(InputStream imageDataStream, int imageNumber, String bwOrColor)
		throws MultiFormatImageDecoderFailedException
	{
		BufferedImage img = cache.get(imageNumber);
		if(img != null)
			return img;
		// A cache miss with no stream yields null instead of an error.
		if(imageDataStream == null)
			return null;

		v1Decoder.log("requested image=" + imageNumber + ", type=" + bwOrColor);

		try
		{
			BufferedImage newImg = v1Decoder.getBufferedImage(imageDataStream, imageNumber, bwOrColor);
			if(newImg != null)
			{
				// If an entry has appeared in the meantime, the new image is released and the
				// cached one returned, so each number keeps a single image.
				img = cache.putIfAbsent(imageNumber, newImg);
				if(img != null)
				{
					v1Decoder.releaseImage(newImg);
				}
				else
				{
					img = newImg;
				}
			}
			return img;
		}
		catch (Exception e)
		{
			// Any decoding failure surfaces as the interface's exception, with the original
			// exception attached as its cause.
			MultiFormatImageDecoderFailedException decoderFailedException = new MultiFormatImageDecoderFailedException();
			decoderFailedException.initCause(e);
			throw decoderFailedException;
		}
	}

	public synchronized void removeTemporaryImages()
	{
		for(Iterator<BufferedImage> it = cache.values().iterator(); it.hasNext(); )
		{
			BufferedImage img = it.next();
			v1Decoder.releaseImage(img);
			it.remove();
		}
	}

	public BufferedImage getBufferedImage(InputStream imageDataStream, int imageNumber, String bwOrColor, Rectangle2D.Float cropRect)
		throws MultiFormatImageDecoderFailedException, IOException
	{
		BufferedImage img = getBufferedImage(imageDataStream, imageNumber, bwOrColor);
		// A null crop rectangle, or one whose fields are all zero, means no cropping.
		if(img == null || cropRect == null || (cropRect.height == 0 && cropRect.width == 0 && cropRect.x == 0 && cropRect.y == 0))
			return img;

		v1Decoder.log("Buffered image with cropped rectangle requested, crop=" + cropRect);

		double dx = cropRect.getX();
		double dy = cropRect.getY();
		double dw = img.getWidth();
		double dh = img.getHeight();

		// The crop fields act as fractions: x and y trim from the left and top, width and height
		// from the right and bottom. For a 200x100 image and crop (0.1, 0.2, 0.3, 0.1) this gives
		// x 20, y 20, w 120, h 70.
		double x = dx * dw;
		double w = img.getWidth() * (1f - cropRect.width - cropRect.x);
		double y = dy * dh;
		double h = img.getHeight() * (1f - cropRect.height - cropRect.y);
		Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);
		Rectangle2D.Double boundsRect =  new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight());
		// Intersecting with the image bounds keeps negative or oversized results inside the image
		// before flooring.
		Rectangle2D rectInter = rect.createIntersection(boundsRect);
		x = (int)Math.floor(rectInter.getX());
		y = (int)Math.floor(rectInter.getY());
		w = (int)Math.floor(rectInter.getWidth());
		h = (int)Math.floor(rectInter.getHeight());
		// keep the sub-image inside the image bounds
		int ex = (int)x + (int)w - img.getWidth();
		if(ex > 0)
		{
			if(x > ex)
				x -= ex;
			else
				w -=ex;
		}
		int ey = (int)y + (int)h - img.getHeight();
		if(ey > 0)
		{
			if(y > ey)
				y -= ey;
			else
				h -= ey;
		}
		// getSubimage shares pixel data with the cached image rather than copying it.
		return img.getSubimage((int)x, (int)y, (int)w, (int)h);
	}

	public void releaseResources()
	{
		// Expires the wrapped decoder first, then releases and drops every cached image.
		v1Decoder.expire();
		removeTemporaryImages();
	}

	public BufferedImage getBufferedImage(Rectangle2D.Float cropRect)
		throws MultiFormatImageDecoderFailedException, IOException
	{
		return null;
	}

	public int getWidth()
	{
		return 0;
	}

	public int getHeight()
	{
		return 0;
	}
}

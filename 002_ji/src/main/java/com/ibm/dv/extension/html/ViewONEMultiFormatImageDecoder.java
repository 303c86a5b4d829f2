/*
 * Wraps one embedded image for the renderer. The constructor decodes the image once, reusing
 * images through a cache keyed by an integer, and keeps any failure to report later.
 * getBufferedImage returns the whole image or a crop of it, and getPlotter draws through the
 * viewer's optimized plotter.
 */
package com.ibm.dv.extension.html;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;
import com.renririx.util.api.Plotter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.util.concurrent.ConcurrentMap;

import ji.filter.jiEmbeddedImageDecoder;
import ji.util.HasResources;

public class ViewONEMultiFormatImageDecoder implements MultiFormatImageDecoder, HasResources
{
  private final BufferedImage image;
  private final Exception exception;
  private final jiEmbeddedImageDecoder imageDecoder;

  public ViewONEMultiFormatImageDecoder(jiEmbeddedImageDecoder imgDecoder, InputStream imgStream, int key, String mimeType, ConcurrentMap<Integer, BufferedImage> cache)
  {
    Exception ex = null;
    BufferedImage img = null;
    try
    {
      // An image already decoded under the same key, by this or another decoder, is reused without
      // decoding again.
      img = cache.get(key);
      if (img == null) {
        img = imgDecoder.getBufferedImage(imgStream, key, mimeType);
        if (img != null) {
          // If another thread stored an image for this key first, the copy just decoded is
          // released and the stored one is used, so each key keeps one image.
          BufferedImage oldImage = cache.putIfAbsent(key, img);
          if (oldImage != null) {
            imgDecoder.releaseImage(img);
            img = oldImage;
          }
        }
      }
    } catch (Exception e) {
      // The failure is kept instead of thrown and comes back wrapped from getBufferedImage.
      ex = e;
    }
    this.exception = ex;
    this.image = img;
    this.imageDecoder = imgDecoder;
  }

  public Plotter getPlotter(Graphics2D graphics)
  {
    final jiEmbeddedImageDecoder.OptimizedPlotter p = this.imageDecoder.getOptimizedPlotter(graphics);
    return new Plotter() {
      public boolean drawImage(Graphics2D g2d, BufferedImage img, int x, int y, int width, int height, ImageObserver observer) {
        return p.drawImage(g2d, img, x, y, width, height, observer);
      }

    };
  }

  public BufferedImage getBufferedImage(InputStream imgStream, int key, String mimeType, Rectangle2D.Float floatviewRect)
  {
    return null;
  }

  public BufferedImage getBufferedImage(Rectangle2D.Float viewRect) throws MultiFormatImageDecoderFailedException
  {
    if (this.exception != null) {
      MultiFormatImageDecoderFailedException finalException = new MultiFormatImageDecoderFailedException();
      finalException.initCause(this.exception);
      throw finalException;
    }

    if ((viewRect != null) && (this.image != null))
    {
      // Float bounds are cut down to whole pixels; x 10.7 and width 20.9 become 10 and 20.
      return this.image.getSubimage((int)viewRect.x, (int)viewRect.y, (int)viewRect.width, (int)viewRect.height);
    }

    return this.image;
  }

  public int getWidth()
  {
    if (this.image == null) {
      // With no image, a 24 by 24 size is reported in place of a real one, here and in getHeight.
      return 24;
    }
    return this.image.getWidth();
  }

  public int getHeight()
  {
    if (this.image == null) {
      return 24;
    }
    return this.image.getHeight();
  }

  /**
   * The image belongs to the shared cache, and the factory releases it.
   */
  public void releaseResources()
  {
  }
}

/*
 * Turns encoded image data into a BufferedImage, reports the decoded width and height, and
 * supplies a Plotter that draws onto a Graphics2D. The MIME constants name the five formats by
 * their standard type strings.
 */
package com.renririx.util.api;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public interface MultiFormatImageDecoder
{
  public static final String IMAGE_MIME_TYPE_BMP = "image/bmp";
  public static final String IMAGE_MIME_TYPE_TIFF = "image/tiff";
  public static final String IMAGE_MIME_TYPE_PNG = "image/png";
  public static final String IMAGE_MIME_TYPE_JPEG = "image/jpeg";
  public static final String IMAGE_MIME_TYPE_GIF = "image/gif";

  /**
   * Decoding from the given stream can fail in two ways: a decoding failure throws
   * MultiFormatImageDecoderFailedException, and a read error throws IOException.
   */
  BufferedImage getBufferedImage(InputStream paramInputStream, int paramInt, String paramString, Rectangle2D.Float paramFloat)
    throws MultiFormatImageDecoderFailedException, IOException;

  BufferedImage getBufferedImage(Rectangle2D.Float paramFloat)
    throws MultiFormatImageDecoderFailedException, IOException;

  int getWidth();

  int getHeight();

  Plotter getPlotter(Graphics2D paramGraphics2D);
}

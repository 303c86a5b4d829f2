/*
 * Wraps an AWT Graphics that is either a plain Graphics (the offscreen buffer of a jiImageHandler)
 * or a jiImage, and routes each drawing call by that target type. Drawing is gated by a shared
 * AtomicBoolean, so clearing it elsewhere turns the draw methods that check it into no-ops. Plain
 * targets have two special modes. XOR fade, started by setFadeToBlack, composes shapes on a copy
 * of the handler's temp image and draws the result back. Transparency draws through a translucent
 * paint, a hatched texture or an alpha-scaled composite image. jiImage targets instead get a
 * transparency pattern installed around each draw and cleared afterwards.
 */
package ji.graphic;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.awt.jiRectangle;
import ji.document.jiDocumentConfig;
import ji.image.ColorInfo;
import ji.image.jiImageHandler;
import ji.image.jiRamLineBytes;
import ji.image.jiRamLineInts;
import ji.render.ImageRenderMemoryAllocator;
import ji.render.jiImage;
import ji.util.jiCommonUtil;
import ji.util.jiConfig;

public class jiGraphicsObject {
  private static final boolean GRAPHICS_TRANSPARENCY = true;

  private final boolean limitXOrOffscreenImageSize;
  /**
   * Shared with every copy made by create, so enabling or disabling drawing applies to all of them
   * at once.
   */
  private final AtomicBoolean isAllowGraphics;
  private final Graphics graphicsObject;
  private final jiImageHandler handler;
  /**
   * Non-null only while XOR fade is active on a plain Graphics; set by setFadeToBlack and cleared
   * by clearFadeToBlack, it selects the offscreen XOR paths in fillRect, fillPolygon, drawLine and
   * drawImage.
   */
  private Color xorColor;

  private boolean transparency;
  /**
   * When true, transparent drawing uses the striped opacity pattern instead of one uniform
   * opacity.
   */
  private boolean transparencyHasHatchedPattern = false;
  private int hatchPatternAnchorX = 0;
  private int hatchPatternAnchorY = 0;
  /**
   * Opacity per strip; the first entry also serves as the uniform opacity when no hatching is
   * used, e.g. 0.3 * 255 gives alpha 76.
   */
  private final double[] hatchedPatternOpacityStrip = new double[]{0.3, 0.7};
  /**
   * Width in pixels of each strip; their sum, 10, is the period of the hatch tile built in
   * setGraphicsTransparency.
   */
  private final int[] numPixelsPerHatchedStrip = new int[]{5, 5};
  /**
   * Hatch tile cached across calls: allocated once at 10 by 10 pixels and repainted with the
   * current color each time it is used.
   */
  private BufferedImage img = null;

  /**
   * Collects each color passed to setColor while drawing is allowed; when null, nothing is
   * recorded.
   */
  private ColorInfo colorInfo;

  public jiGraphicsObject(final Graphics g, final jiImageHandler handler, final AtomicBoolean isAllowGraphics,
                          final boolean limitXOrOffscreenImageSize, final ColorInfo colorInfo) {
    this.transparency = false;
    this.graphicsObject = g;
    this.handler = handler;
    this.isAllowGraphics = isAllowGraphics;
    this.colorInfo = colorInfo;
    this.limitXOrOffscreenImageSize = limitXOrOffscreenImageSize;
  }

  public final boolean isGraphicsDraw() {
    return isAllowGraphics.get();
  }

  public Graphics getGraphics() {
    return graphicsObject;
  }

  /**
   * Returns null for plain targets, so callers can test the target type and get the image in one
   * call.
   */
  public jiImage getImage() {
    return isImage() ? (jiImage) graphicsObject : null;
  }

  public Graphics getActiveAnnotationGraphics() {
    return isImage() ? null : graphicsObject;
  }

  /**
   * The copy gets its own Graphics from create but shares the handler, the drawing flag and the
   * color collector; this wrapper's XOR color, transparency and hatch settings are not carried
   * over.
   */
  public jiGraphicsObject create() {
    return new jiGraphicsObject(graphicsObject.create(), handler, isAllowGraphics, limitXOrOffscreenImageSize, colorInfo);
  }

  public boolean isImage() {
    return graphicsObject instanceof jiImage;
  }

  /**
   * True only for a jiImage target whose int pixel data is null; a plain Graphics is never
   * reported empty.
   */
  public boolean imageIsEmpty() {
    return isImage() && ((jiImage) graphicsObject).getInts() == null;
  }

  public Rectangle getClipBounds() {
    return graphicsObject.getClipBounds();
  }

  public void setClip(final Rectangle rect) {
    graphicsObject.setClip(rect);
  }

  public void setClip(final int x, final int y, final int width, final int height) {
    graphicsObject.setClip(x, y, width, height);
  }

  public void addClip(final Rectangle rect) {
    jiGraphicsUtils.addClip(graphicsObject, rect);
  }

  public final void extendClip(final int offsetX, final int offsetY) {
    jiGraphicsUtils.extendClip(graphicsObject, offsetX, offsetY);
  }

  /**
   * A null jiRectangle clears the clip entirely rather than leaving the old one in place.
   */
  public void setClip(final jiRectangle clipping) {
    if (clipping != null) {
      graphicsObject.setClip(clipping.getRect());
    } else {
      graphicsObject.setClip(null);
    }
  }

  public void setColor(final Color c) {
    // When drawing is disabled the color is neither recorded nor applied, so a draw after
    // re-enabling still uses the previous color.
    if (isGraphicsDraw()) {
      if (colorInfo != null) {
        colorInfo.addColor(c.getRGB());
      }

      graphicsObject.setColor(c);
    }
  }

  public Color getColor() {
    return graphicsObject.getColor();
  }

  /**
   * For a plain target the size is that of the current clip, so a clip must be set; getClipBounds
   * returns null when there is none.
   */
  public int getWidth() {
    if (isImage()) {
      return ((jiImage) graphicsObject).getWidth();
    }

    return graphicsObject.getClipBounds().width;
  }

  public int getHeight() {
    if (isImage()) {
      return ((jiImage) graphicsObject).getHeight();
    }

    return graphicsObject.getClipBounds().height;
  }

  /**
   * The anchor values are only stored here; transparency itself is switched on separately through
   * setTransparency.
   */
  public void setHatchedTransparency(final boolean transparencyHasHatchedPattern, final int hatchPatternAnchorX, final int hatchPatternAnchorY) {
    this.transparencyHasHatchedPattern = transparencyHasHatchedPattern;
    this.hatchPatternAnchorX = hatchPatternAnchorX;
    this.hatchPatternAnchorY = hatchPatternAnchorY;
  }

  /**
   * Three cases: XOR fade on a plain target composes the rectangle offscreen as a four-point
   * polygon; a jiImage target fills with its transparency pattern installed; a plain target with
   * transparency on composes an alpha-blended copy; otherwise it is a normal fill.
   */
  public void fillRect(final int x, final int y, final int width, final int height) {
    if (!isGraphicsDraw()) {
      return;
    }

    if ((xorColor != null) && jiConfig.isOffscreenXOR() && !(graphicsObject instanceof jiImage)) {
      try {
        // Paint mode is needed so the composed image is copied back unchanged; the finally block
        // puts XOR mode back even if composition throws.
        graphicsObject.setPaintMode();

        final Polygon poly = new Polygon();
        poly.addPoint(x, y);
        poly.addPoint(x + width, y);
        poly.addPoint(x + width, y + height);
        poly.addPoint(x, y + height);

        drawPolygonXOrOffscreen(handler, graphicsObject, xorColor, poly);
      } finally {
        graphicsObject.setXORMode(xorColor);
      }
    } else {
      if (graphicsObject instanceof jiImage) {
        final TransparencyState savedState = setGraphicsTransparency();
        try {
          graphicsObject.fillRect(x, y, width, height);
        } finally {
          clearGraphicsTransparency(savedState);
        }
      } else if (transparency) {
        drawTransparentRectOffscreen(graphicsObject, x, y, width, height);
      } else {
        graphicsObject.fillRect(x, y, width, height);
      }
    }
  }

  public void fillPolygon(final int[] xpoints, final int[] ypoints, final int npoints) {
    fillPolygon(new Polygon(xpoints, ypoints, npoints));
  }

  /**
   * Drawing is checked first so a disabled object neither changes nor records the color.
   */
  public void fillPolygon(final Polygon poly, final Color color) {
    if (!isGraphicsDraw()) {
      return;
    }

    setColor(color);
    fillPolygon(poly);
  }

  /**
   * Unlike fillRect, a plain target with transparency uses the translucent paint from
   * setGraphicsTransparency rather than the offscreen composition.
   */
  public void fillPolygon(final Polygon poly) {
    if (!isGraphicsDraw()) {
      return;
    }

    if ((xorColor != null) && jiConfig.isOffscreenXOR() && !(graphicsObject instanceof jiImage)) {
      try {
        graphicsObject.setPaintMode();
        // The polygon is shifted inside drawPolygonXOrOffscreen and shifted back, so the caller's
        // polygon ends with its original coordinates.
        drawPolygonXOrOffscreen(handler, graphicsObject, xorColor, poly);
      } finally {
        graphicsObject.setXORMode(xorColor);
      }
    } else {
      final TransparencyState savedState = setGraphicsTransparency();
      try {
        graphicsObject.fillPolygon(poly);
      } finally {
        clearGraphicsTransparency(savedState);
      }
    }
  }

  /**
   * Blends an image onto the canvas at reduced opacity: the handler's temp image under the target
   * area is copied into a scratch image, the source image is drawn into an ARGB buffer, that
   * buffer is blended over the copy, and the result is drawn back. Nothing is drawn when the area
   * lies wholly outside the visible rectangle.
   */
  private void drawTransparentImageOffscreen(final Graphics canvas, final Image image, final int x, final int y) {
    final int w = image.getWidth(null);
    final int h = image.getHeight(null);
    final Rectangle imageClipPoly = new Rectangle(x, y, w, h);
    final Rectangle actualClipPoly = new Rectangle(imageClipPoly);
    final Rectangle visRect = handler.getVisRect();
    final Rectangle translatePoly = translateCoordinates(actualClipPoly, visRect);
    if (((translatePoly.width < 1) || (translatePoly.height < 1))) {
      return;
    }

    // image for composition
    final Image autoImage = handler.createImage(translatePoly.width, translatePoly.height);

    // graphics to draw transparent shape on
    final Graphics2D g2D = (Graphics2D) autoImage.getGraphics();
    g2D.setColor(canvas.getColor());

    // copy portion of offscreen buffer where rectangle is going to be drawn
    g2D.drawImage(handler.getTempImage(), translatePoly.x + visRect.x, translatePoly.y + visRect.y, null);

    // auto image for creating transparent shape
    imageClipPoly.translate(translatePoly.x,
                            translatePoly.y);

    // ARGB so pixels the image leaves untouched stay fully transparent and are skipped by the
    // hatch loop.
    final BufferedImage transImage = new BufferedImage(translatePoly.width, translatePoly.height, BufferedImage.TYPE_INT_ARGB);
    final Graphics copyTransImage = transImage.getGraphics();
    copyTransImage.drawImage(image, imageClipPoly.x, imageClipPoly.y, null);

    // draw transparent shape to auto image
    drawTransparentBufferedImage(g2D, transImage, translatePoly, visRect);

    // draw transparent image to offscreen
    canvas.drawImage(autoImage, -translatePoly.x, -translatePoly.y, null);

    transImage.flush();
    autoImage.flush();
  }

  /**
   * Clips a rectangle to the visible area and turns it into an offset: the returned x and y are
   * the negated origin of the visible part, and width and height are its size. Example: (10, -5,
   * 20, 20) against visible (0, 0, 100, 100) loses its top 5 rows, giving (-10, 0, 20, 15);
   * drawing back at (10, 0) places it at the visible top edge. The argument is modified in place.
   */
  private static final Rectangle translateCoordinates(final Rectangle actualClipPoly, final Rectangle visRect) {
    // Translate clip polygon to the origin
    int transX = 0;
    int transY = 0;
    int extendW = 0;
    int extendH = 0;

    // A rectangle already inside the visible area keeps its size and only has x and y negated.
    if (!visRect.contains(actualClipPoly)) {
      // clip against top and bottom of visible area
      if (actualClipPoly.y < visRect.y) {
        transY = -(visRect.y - actualClipPoly.y);
        extendH = transY;
        actualClipPoly.height += extendH;
      }
      // Example for the bottom edge alone: y 90 and height 20 in a visible height of 100 overrun
      // by 10, so the height drops to 10.
      if ((actualClipPoly.height + actualClipPoly.y) > (visRect.height + visRect.y)) {
        final int offset = (actualClipPoly.height + actualClipPoly.y) - (visRect.height + visRect.y);
        extendH += -(offset);
        actualClipPoly.height += extendH;
      }

      // clip against left and right of visible area
      if (actualClipPoly.x < visRect.x) {
        transX = -(visRect.x - actualClipPoly.x);
        extendW = transX;
        actualClipPoly.width += extendW;
      }
      if ((actualClipPoly.width + actualClipPoly.x) > (visRect.width + visRect.x)) {
        final int offset = (actualClipPoly.width + actualClipPoly.x) - (visRect.width + visRect.x);
        extendW += -(offset);
        actualClipPoly.width += extendW;
      }
    }

    actualClipPoly.x = transX - actualClipPoly.x;
    actualClipPoly.y = transY - actualClipPoly.y;

    // A negative size is turned into its absolute value before returning.
    if (actualClipPoly.width < 0) {
      actualClipPoly.width = -(actualClipPoly.width);
    }
    if (actualClipPoly.height < 0) {
      actualClipPoly.height = -(actualClipPoly.height);
    }
    return actualClipPoly;
  }

  /**
   * Same composition as drawTransparentImageOffscreen, but the ARGB buffer holds a rectangle
   * filled in the canvas color instead of an image.
   */
  private void drawTransparentRectOffscreen(final Graphics canvas, final int x, final int y, final int width, final int height) {
    final Rectangle clipRect = new Rectangle(x, y, width, height);
    final Rectangle actualClipRect = new Rectangle(clipRect);
    final Rectangle visRect = handler.getVisRect();
    final Rectangle translateRect = translateCoordinates(actualClipRect, visRect);
    if (((translateRect.width < 1) || (translateRect.height < 1))) {
      return;
    }

    // image for composition
    final Image autoImage = handler.createImage(translateRect.width, translateRect.height);

    // graphics to draw transparent shape on
    final Graphics2D g2D = (Graphics2D) autoImage.getGraphics();
    g2D.setColor(canvas.getColor());

    // copy portion of offscreen buffer where rectangle is going to be drawn
    g2D.drawImage(handler.getTempImage(), translateRect.x + visRect.x, translateRect.y + visRect.y, null);

    // auto image for creating transparent shape
    clipRect.translate(translateRect.x,
                       translateRect.y);
    final BufferedImage transImage = new BufferedImage(translateRect.width, translateRect.height, BufferedImage.TYPE_INT_ARGB);
    final Graphics copyTransImage = transImage.getGraphics();
    copyTransImage.setColor(canvas.getColor());
    // The rectangle was shifted by the clip offset, so its visible part lands inside the buffer
    // and clipped parts fall outside it.
    copyTransImage.fillRect(clipRect.x, clipRect.y, width, height);

    // draw transparent shape to auto image
    drawTransparentBufferedImage(g2D, transImage, translateRect, visRect);

    // draw transparent image to offscreen
    canvas.drawImage(autoImage, -translateRect.x, -translateRect.y, null);

    transImage.flush();
    autoImage.flush();
  }

  /**
   * Blends transImage onto g2D at the buffer origin. With hatching, each pixel whose alpha is at
   * least 128 (a negative ARGB int) gets its alpha replaced by the pattern's opacity for its
   * position; lighter pixels are left unchanged. Without hatching, a RescaleOp multiplies only the
   * alpha band by the first strip opacity, so alpha 255 drops to about 76 and color is kept.
   */
  private void drawTransparentBufferedImage(final Graphics2D g2D, final BufferedImage transImage, final Rectangle clipShape, final Rectangle visRect) {
    RescaleOp rescaleOp = null;

    if (transparencyHasHatchedPattern) {
      final int clipAnchorX = clipShape.y + visRect.y;
      final int clipAnchorY = clipShape.x + visRect.x;
      final int pixTogether = numPixelsPerHatchedStrip[0] + numPixelsPerHatchedStrip[1];

      final jiGraphicTransparencyPattern pattern = new jiGraphicTransparencyPattern(transparencyHasHatchedPattern, true,
                                                                                    hatchedPatternOpacityStrip, numPixelsPerHatchedStrip);

      // apply the hatch opacity to every non-transparent pixel
      for (int y = 0; y < clipShape.height; y++) {
        // The line and column indices are shifted by the clip and visible offsets before the
        // pattern is consulted, so stripe position depends on where the shape sits, not only on
        // buffer coordinates.
        pattern.setTransparencyLinePattern(y - clipAnchorX);

        final int lineOffset = y * clipShape.width;
        final int yStrip = y % pixTogether;
        for (int x = 0; x < clipShape.width; x++) {
          final int colorInt = transImage.getRGB(x, y);
          if (colorInt < 0) {
            final double alpha = pattern.getOpacity(x - clipAnchorY);
            // Keeps the RGB bits and puts the pattern opacity, scaled to 0..255, into the top
            // byte; e.g. 0.7 gives 178.
            final int newValue = (colorInt & 0xffffff) | ((int) (alpha * 255)) << 24;
            transImage.setRGB(x, y, newValue);
          }
        }
      }

    } else {
      // Scale factors are 1 for red, green and blue and 0.3 for alpha; the zero offsets add
      // nothing.
      rescaleOp = new RescaleOp(new float[]{1f, 1f, 1f, (float) hatchedPatternOpacityStrip[0]}, new float[4], null);
    }

    // In the hatched case the op is null, so the buffer is drawn as already adjusted.
    g2D.drawImage(transImage, rescaleOp, 0, 0);
  }

  /**
   * Fills the polygon in XOR mode on a copy of the offscreen buffer and draws the result back.
   *
   * @param handler - image handler providing the offscreen buffer
   * @param graphics - offscreen graphics
   * @param c - XOR color
   * @param poly - shape being filled
   */
  private static void drawPolygonXOrOffscreen(final jiImageHandler handler, final Graphics graphics, final Color c, final Polygon poly) {
    final Rectangle actualClipPoly = new Rectangle(poly.getBoundingBox());
    final Rectangle visRect = handler.getVisRect();
    // A zero-width or zero-height bounding box, such as a horizontal line, still gets a one-pixel
    // image so the composition has something to draw.
    actualClipPoly.height = Math.max(actualClipPoly.height, 1);
    actualClipPoly.width = Math.max(actualClipPoly.width, 1);

    final Rectangle translatePoly = translateCoordinates(actualClipPoly, visRect);

    // image for composition
    final Image autoImage = handler.createImage(translatePoly.width, translatePoly.height);

    // graphics to draw shape leaving hole on
    final Graphics g2D = autoImage.getGraphics();
    g2D.setColor(graphics.getColor());

    // copyPixels portion of offscreen buffer where rectangle is going to be drawn
    g2D.drawImage(handler.getTempImage(), translatePoly.x + visRect.x, translatePoly.y + visRect.y, null);

    // draw polygon on top
    g2D.setXORMode(c);
    // The polygon is moved into scratch-image coordinates and moved back after drawing, because
    // the caller's Polygon is modified in place.
    poly.translate(translatePoly.x, translatePoly.y);
    // Two points come from drawLine and are drawn as a line, since a filled two-point polygon has
    // no area.
    if (poly.npoints == 2) {
      g2D.drawLine(poly.xpoints[0], poly.ypoints[0], poly.xpoints[1], poly.ypoints[1]);
    } else {
      g2D.fillPolygon(poly.xpoints, poly.ypoints, poly.npoints);
    }
    poly.translate(-(translatePoly.x), -(translatePoly.y));

    // draw composed image to offscreen
    graphics.drawImage(autoImage, -translatePoly.x, -translatePoly.y, null);

    autoImage.flush();
  }

  /**
   * For a plain target the raw lines are wrapped in a temporary AWT image, drawn scaled to the
   * scaled line width and line count, and its resources are released afterwards; a jiImage target
   * takes the lines directly with the transparency pattern installed.
   */
  public final void drawImage(final jiRamLineInts ints, final int x, final int y, final String pluginName) {
    if (!isImage()) {
      final int lineWidth = ints.getLineWidth();
      final int numLines = ints.getNumLines();
      // Asks the allocator whether this image may use the memory cache; the answer is passed to
      // createImage as its temporary flag.
      final boolean isTemporaryImage = ImageRenderMemoryAllocator.useMemoryCache(pluginName, null, null, ints,
                                                                                 false, false, false,
                                                                                 false, false, lineWidth, numLines);

      final jiImage.Resources imageResources = new jiImage.Resources(pluginName);
      final Image image = jiImage.createImage(null, null, ints, null,
                                              pluginName, lineWidth, numLines, null, isTemporaryImage, imageResources, null);

      graphicsObject.drawImage(image, x, y, ints.getScaledLineWidth(), ints.getScaledNumLines(), null);

      imageResources.releaseResources();
    } else {
      final TransparencyState savedState = setGraphicsTransparency();
      try {
        ((jiImage) graphicsObject).drawImage(ints, x, y);
      } finally {
        clearGraphicsTransparency(savedState);
      }
    }
  }

  /**
   * Byte-line counterpart of the int-line drawImage; the bytes go to createImage, while the
   * allocator receives no line object here.
   */
  public final void drawImage(final jiRamLineBytes bytes, final int x, final int y, final String pluginName) {
    if (!isImage()) {

      final int lineWidth = bytes.getLineWidth();
      final int numLines = bytes.getNumLines();
      final boolean isTemporaryImage = ImageRenderMemoryAllocator.useMemoryCache(pluginName, null, null, null,
                                                                                 false, false, false,
                                                                                 false, false, lineWidth, numLines);

      final jiImage.Resources imageResources = new jiImage.Resources(pluginName);
      final Image image = jiImage.createImage(null, null, null, bytes,
                                              pluginName, lineWidth, numLines, null, isTemporaryImage, imageResources, null);

      graphicsObject.drawImage(image, x, y, bytes.getScaledLineWidth(), bytes.getScaledNumLines(), null);

      imageResources.releaseResources();
    } else {
      final TransparencyState savedState = setGraphicsTransparency();
      try {
        ((jiImage) graphicsObject).drawImage(bytes, x, y);
      } finally {
        clearGraphicsTransparency(savedState);
      }
    }
  }

  /**
   * Under XOR fade the handler's temp image is first painted back over the target area so the
   * image then XORs onto clean background; source coordinates subtract the visible rectangle's
   * origin because the temp image starts at that origin.
   */
  public final void drawImage(final Image image, final int x, final int y) {
    if ((xorColor != null) && jiConfig.isOffscreenXOR() && !(graphicsObject instanceof jiImage)) {
      final Rectangle visRect = handler.getVisRect();

      // restore the offscreen background under the image in paint mode
      graphicsObject.setPaintMode();
      try {
        graphicsObject.drawImage(handler.getTempImage(), x, y, x + image.getWidth(null), y + image.getHeight(null),
                                 x - visRect.x, y - visRect.y, x + image.getWidth(null) - visRect.x, y + image.getHeight(null) - visRect.y, null);
      } finally {
        // restore XOR
        if (xorColor != null) {
          graphicsObject.setXORMode(xorColor);
        }
      }
      // Drawn after XOR mode is restored, so the image itself is XORed onto the restored
      // background.
      graphicsObject.drawImage(image, x, y, null);
    } else {
      // With transparency on, the image is blended through drawTransparentImageOffscreen instead
      // of drawn directly.
      if (transparency) {
        drawTransparentImageOffscreen(graphicsObject, image, x, y);
      } else {
        graphicsObject.drawImage(image, x, y, null);
      }
    }
  }

  public void drawRect(final int x, final int y, final int width, final int height, final Color c) {
    if (!isGraphicsDraw()) {
      return;
    }

    setColor(c);
    drawRect(x, y, width, height);
  }

  public void drawRect(final int x, final int y, final int width, final int height) {
    if (!isGraphicsDraw()) {
      return;
    }

    // Outlines are drawn directly, without the XOR composition or transparency used by fills and
    // lines.
    graphicsObject.drawRect(x, y, width, height);
  }

  public void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints, final Color c) {
    if (!isGraphicsDraw()) {
      return;
    }

    setColor(c);
    drawPolyline(xPoints, yPoints, nPoints);
  }

  public void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
    if (!isGraphicsDraw()) {
      return;
    }

    graphicsObject.drawPolyline(xPoints, yPoints, nPoints);
  }

  public void drawPolygon(final Polygon p, final Color c) {
    if (!isGraphicsDraw()) {
      return;
    }

    setColor(c);
    drawPolygon(p);
  }

  public void drawPolygon(final Polygon p) {
    if (!isGraphicsDraw()) {
      return;
    }

    graphicsObject.drawPolygon(p);
  }

  public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
    if (!isGraphicsDraw()) {
      return;
    }

    // Under XOR fade the line is composed offscreen as a two-point polygon, which
    // drawPolygonXOrOffscreen draws with drawLine.
    if ((xorColor != null) && jiConfig.isOffscreenXOR() && !isImage()) {
      try {
        graphicsObject.setPaintMode();

        final Polygon line = new Polygon();
        line.addPoint(x1, y1);
        line.addPoint(x2, y2);

        drawPolygonXOrOffscreen(handler, graphicsObject, xorColor, line);
      } finally {
        graphicsObject.setXORMode(xorColor);
      }
    } else {
      graphicsObject.drawLine(x1, y1, x2, y2);
    }
  }

  /**
   * Merge, underlay and dithered flags exist only on jiImage targets; on a plain target the
   * setters do nothing and the getters report false.
   */
  public final void setMerge(final boolean merge) {
    if (isImage()) {
      ((jiImage) graphicsObject).setMerge(merge);
    }
  }

  public boolean isMerge() {
    return isImage() ? ((jiImage) graphicsObject).isMerge() : false;
  }

  public final void setUnderlay(final boolean underlay) {
    if (isImage()) {
      ((jiImage) graphicsObject).setUnderlay(underlay);
    }
  }

  public boolean isUnderlay() {
    return isImage() ? ((jiImage) graphicsObject).isUnderlay() : false;
  }

  public final void setDithered(final boolean dithered) {
    if (isImage()) {
      ((jiImage) graphicsObject).setDithered(dithered);
    }
  }

  public boolean isDithered() {
    return isImage() ? ((jiImage) graphicsObject).isDithered() : false;
  }

  /**
   * A jiImage target only switches its fade flag and ignores the color; a plain target stores the
   * color and enters XOR mode, which turns on the offscreen XOR paths.
   */
  public final void setFadeToBlack(final Color xColor) {
    if (graphicsObject instanceof jiImage) {
      ((jiImage) graphicsObject).setFadeToBlack(true);
    } else {
      this.xorColor = xColor;
      graphicsObject.setXORMode(xColor);
    }
  }

  public final void clearFadeToBlack() {
    if (isImage()) {
      ((jiImage) graphicsObject).setFadeToBlack(false);
    } else {
      this.xorColor = null;
      graphicsObject.setPaintMode();
    }
  }

  public final boolean isFadeToBlack() {
    // For a plain target the fade state is simply whether an XOR color is stored.
    return isImage() ? ((jiImage) graphicsObject).isFadeToBlack() : (xorColor != null);
  }

  public final Color getFadeToBlackColor() {
    return isImage() ? null : xorColor;
  }

  /**
   * Only stores the flag; it takes effect on the next fill or image draw.
   */
  public final void setTransparency(final boolean transparencyMode) {
    this.transparency = transparencyMode;
  }

  public final boolean hasTransparency() {
    return transparency;
  }

  /**
   * Installs transparency for one draw and returns the state needed to undo it; the returned
   * object is never null, and callers pair it with clearGraphicsTransparency in a finally block. A
   * jiImage target gets a pattern object; a plain target, which must be a Graphics2D, gets either
   * a 10 by 10 hatch texture or the current color at 0.3 opacity. Nothing changes when
   * transparency is off.
   */
  private TransparencyState setGraphicsTransparency() {
    final TransparencyState savedState = new TransparencyState();

    if (graphicsObject instanceof jiImage) {
      final jiImage imageObj = (jiImage) graphicsObject;

      final jiGraphicTransparencyPattern pattern = null;
      if (transparency) {
        imageObj.setTransparency(new jiGraphicTransparencyPattern(transparencyHasHatchedPattern, true,
                                                                  hatchedPatternOpacityStrip, numPixelsPerHatchedStrip));
      }

    } else {
      if (transparency) {
        if (transparencyHasHatchedPattern) {

          final Graphics2D g2d = (Graphics2D) graphicsObject;
          // Only the RGB of the current color is kept; each tile pixel supplies its own alpha from
          // the pattern.
          final int rgb = g2d.getColor().getRGB() & 0xffffff;

          // used to determine period for drawing pattern
          final int perimeter = (numPixelsPerHatchedStrip[0] + numPixelsPerHatchedStrip[1]);
          final int imageWidth = perimeter;
          final int imageHeight = perimeter;

          // create BufferedImage for transparency
          if (img == null) {
            img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
          }

          // create and initialize transparency pattern
          final jiGraphicTransparencyPattern pattern = new jiGraphicTransparencyPattern(true, true,
                                                                                        hatchedPatternOpacityStrip, numPixelsPerHatchedStrip);

          // save original paint
          savedState.graphicPaint = g2d.getPaint();

          // set pixels from transparency pattern
          for (int line = 0; line < imageHeight; line++) {
            pattern.setTransparencyLinePattern(line);

            final int lineRGB = line * imageWidth;
            final int numToPixelsPeriod = line % perimeter;

            for (int pixel = 0; pixel < imageWidth; pixel++) {
              final int transRGB = rgb | (((int) (pattern.getOpacity(pixel) * 255)) << 24);

              img.setRGB(pixel, line, transRGB);
            }
          }

          // The anchor rectangle starts at 0,0, so the 10-pixel tile repeats from the user-space
          // origin.
          g2d.setPaint(new TexturePaint(img, new Rectangle(0, 0, imageWidth, imageHeight)));

        } else {
          final Graphics2D g2d = (Graphics2D) graphicsObject;
          final Color c = g2d.getColor();
          // save original paint
          savedState.graphicPaint = g2d.getPaint();
          // Uses the current color with alpha (int)(0.3 * 255) = 76.
          g2d.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (hatchedPatternOpacityStrip[0] * 255)));
        }
      }
    }

    return savedState;
  }

  /**
   * Undoes setGraphicsTransparency: a jiImage target always has its pattern cleared, while a plain
   * target gets its saved paint back only if one was saved.
   */
  private void clearGraphicsTransparency(final TransparencyState savedState) {
    if (savedState != null) {
      if (graphicsObject instanceof jiImage) {
        ((jiImage) graphicsObject).setTransparency(null);
      } else {
        if (savedState.graphicPaint != null) {
          ((Graphics2D) graphicsObject).setPaint(savedState.graphicPaint);
        }
      }
    }
  }

  /**
   * Plain targets are reported at 24 bits.
   */
  public final int getPrintingBitLevel() {
    return isImage() ? ((jiImage) graphicsObject).getPrintingBitLevel() : 24;
  }

  /**
   * Draws from the image origin.
   */
  public static void drawImageBanded(final Graphics graphics, final Rectangle bandRect, final Image image,
                                     final String pluginName) {
    drawImageBanded(graphics, bandRect, image, 0, 0, pluginName);
  }

  /**
   * With BANDED_GRAPHICS_DRAW set for the plugin, the image is drawn in horizontal bands whose
   * source rows start at the clip origin; otherwise it is drawn whole at the band rectangle's
   * origin and the clip origin is ignored. Heap dumps are disabled around the banded loop and
   * reset in the finally block.
   */
  public static void drawImageBanded(final Graphics graphics, final Rectangle bandRect, final Image image,
                                     final int clipOriginX, final int clipOriginY, final String pluginName) {
    if (jiDocumentConfig.isSet(pluginName, jiDocumentConfig.BANDED_GRAPHICS_DRAW)) {
      int currY = 0;
      int attemptDraw = 1000;

      final int startX = bandRect.x;
      final int startY = bandRect.y;
      final int maxWidth = bandRect.width;
      final int maxHeight = bandRect.height;
      int currHeight = maxHeight;
      int maxBandHeight = maxHeight;

      try {
        jiCommonUtil.disableHeapDumps();
        // on out of memory retry with halved band height
        while ((currY < maxBandHeight) && (attemptDraw >= 0)) {
          // currY only advances after a band is drawn, so after an out-of-memory error the retry
          // resumes at the failed band with a smaller band height.
          try {
            while (currY < maxBandHeight) {
              currY = Math.min(currY, maxBandHeight);
              // The last band is cut at the full height, e.g. a height of 700 with bands of 500
              // draws rows 0-500 and then 500-700.
              final int endY = Math.min(currY + currHeight, maxBandHeight);
              graphics.drawImage(image, startX, startY + currY, startX + maxWidth, startY + endY,
                                 clipOriginX, clipOriginY + currY, clipOriginX + maxWidth, clipOriginY + endY, null);
              currY += currHeight;
            }
          } catch (OutOfMemoryError e) {
            // The error is rethrown once 1000 retries are used up or the band height is already 1.
            // Example: 1000 rows failing as one band retry as bands of 500, then 250 if a 500-row
            // band also fails.
            if (attemptDraw-- <= 0) {
              throw e;
            }
            if (currHeight > 1) {
              currHeight = currHeight / 2;
            } else {
              throw e;
            }
          }
        }
      } finally {
        jiCommonUtil.resetDumpOptions();
      }
    } else {
      graphics.drawImage(image, bandRect.x, bandRect.y, null);
    }
  }

  /**
   * Holds the Paint that was active before transparency was applied; null means there is nothing
   * to restore.
   */
  static class TransparencyState {
    Paint graphicPaint = null;

    TransparencyState() {
    }
  }

}

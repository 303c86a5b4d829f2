/*
 * Turns a shape's fill properties into Java2D paint for a VML shape. The paint can be a solid
 * color, a linear gradient, a texture built from a decoded image, or a picture drawn into the
 * shape. setFill is the only entry point: it records the path's bounding box in fields, then picks
 * a helper by fill type, and every helper reads those bounds. Solid, tile, pattern and linear
 * gradient fills only set the paint, and setFill then fills the path. Radial and center gradients
 * paint their own triangles and return early, clearing the filled flag. Frame fills draw a clipped
 * image and skip the final fill. loadImage decodes the referenced image for both the texture and
 * the frame paths.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.dmlrenderer.EmfWriter;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;
import com.renririx.wmf.ImgWMF;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The instance keeps one fill's colors and opacity from construction, while the bounds fields are
 * overwritten on every setFill call.
 */
public class Fill {
    public static final int IMAGE_ASPECT_RATIO_IGNORE = 0;
    public static final int IMAGE_ASPECT_RATIO_ATLEAST = 1;
    public static final int IMAGE_ASPECT_RATIO_ATMOST = 2;

    /**
     * Source of fill type, focus, angle, colors and image locator; it is read on every call, not
     * only in the constructor.
     */
    private FillProperties fillProperties = null;
    private Color fillColor = null;
    private Color secondaryFillColor = null;
    /**
     * Stays -1 when the properties carry no resource locator; drawImage treats -1 as "no extra
     * opacity" and any other value as a percentage.
     */
    private int fillBlipOpacity = -1;
    private boolean filled;
    private RenderingContext renderingcontext = null;

    /**
     * Bounding box of the last path passed to setFill, in the graphics' user space; gradient,
     * texture, image drawing and the emf rendering in loadImage all depend on setFill having set
     * it first.
     */
    private float height = 0;
    private float width = 0;
    private float topLeftX = 0;
    private float topLeftY = 0;

    public Fill(FillProperties fillProperties, RenderingContext renderingcontext) {
        this.fillProperties = fillProperties;
        this.renderingcontext = renderingcontext;

        float primaryColorOpacity = fillProperties.getPrimaryColorOpacity();
        Color fillColor = fillProperties.getFillColor();


        // The float opacity is truncated and used directly as the alpha channel, so it must lie in
        // 0..255 or the Color constructor throws IllegalArgumentException.
        this.fillColor = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), (int) primaryColorOpacity);


        float secondaryColorOpacity = fillProperties.getSecondaryColorOpacity();
        Color secondaryFillColor = fillProperties.getSecondaryFillColor();

        this.secondaryFillColor = new Color(secondaryFillColor.getRed(), secondaryFillColor.getGreen(),
                secondaryFillColor.getBlue(), (int) secondaryColorOpacity);

        // Starts as the properties' flag; the radial and center gradient painters later reset it
        // to false after painting.
        setFilled(fillProperties.isFilled());

        if (fillProperties.getResourceLocator() != null)
            fillBlipOpacity = fillProperties.getResourceLocator().getFillBlipOpacity();

    }

    public void setFill(Graphics2D g, GeneralPath gp) {
        // getBounds returns the integer bounding rectangle, so the cached bounds are whole numbers
        // even for a fractional path.
        Rectangle2D rect = gp.getBounds();

        this.height = (float) rect.getHeight();
        this.width = (float) rect.getWidth();
        this.topLeftX = (float) rect.getMinX();
        this.topLeftY = (float) rect.getMinY();

        if (fillProperties.getFillType() == FillProperties.FILL_TYPE_SOLID) {
            g.setColor(fillColor);
        } else if ((fillProperties.getFillType() == FillProperties.FILL_TYPE_TILE) || (fillProperties.getFillType() == FillProperties.FILL_TYPE_PATTERN)) {
            setTexturePaint(g);
        } else if (fillProperties.getFillType() == FillProperties.FILL_TYPE_FRAME) {
            // Frame fills draw the image clipped to the path here, and the check below then keeps
            // the path from being filled over it.
            drawImage(g, gp);
        } else if (fillProperties.getFillType() == FillProperties.FILL_TYPE_GRADIENT) {
            setGradientFill(g);
        }else if (fillProperties.getFillType() == FillProperties.FILL_TYPE_GRADIENT_RADIAL) {
            // radial and axial gradients paint their own triangles
            setRadialGradientFill(g);
            return;
        }else if (fillProperties.getFillType() == FillProperties.FILL_TYPE_GRADIENT_CENTER) {
            setCenterGradientFill(g);
            return;
        }
        // Fill types that match no branch above still fill the path with whatever paint or color
        // the graphics already holds.
        if (!((fillProperties.getFillType() == FillProperties.FILL_TYPE_NONE) || (fillProperties.getFillType() == FillProperties.FILL_TYPE_FRAME)))
            g.fill(gp);
    }

    private void setGradientFill(Graphics2D g) {

        // Only the exact focus/angle pairs below set a paint; any other pair, for example angle
        // -30, leaves the previous paint on g, and setFill fills with that.
        float focus = fillProperties.getFocus();
        float gradientAngle = fillProperties.getGradientAngle();

        if ((focus == 1.0f) && (gradientAngle == 0)) {
            // Example: bounds (10,20) size 100x50 give a vertical gradient from fillColor at
            // (60,20) to secondaryFillColor at (60,70); focus 0 below reverses the direction.
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY, fillColor, topLeftX + width / 2, topLeftY + height, secondaryFillColor, false));
        } else if ((focus == 0.0f) && (gradientAngle == 0)) {
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY + height, fillColor, topLeftX + width / 2, topLeftY, secondaryFillColor, false));
        } else if ((focus == -0.5) && (gradientAngle == 0)) {
            // Focus ±0.5 uses a cyclic paint across half the extent, so the colors run top,
            // middle, bottom as secondary, fill, secondary (or the reverse for 0.5), giving a
            // mirrored band. Note that the 0.5 case places its axis at the right edge x rather
            // than the center; only y varies, so the result is the same.
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY, secondaryFillColor, topLeftX + width / 2, topLeftY + height / 2, fillColor, true));
        } else if ((focus == 0.5) && (gradientAngle == 0)) {
            g.setPaint(new GradientPaint(topLeftX + width, topLeftY, fillColor, topLeftX + width, topLeftY + height / 2, secondaryFillColor, true));
        }
        else    if ((focus == 1.0f) && (gradientAngle == -90.0f)) {
            // Angle -90 turns the axis horizontal along the vertical midline: focus 1 runs left to
            // right, focus 0 right to left.
            g.setPaint(new GradientPaint(topLeftX, topLeftY+height/2, fillColor, topLeftX + width, topLeftY+height/2, secondaryFillColor, false));
        } else if ((focus == 0.0f) && (gradientAngle == -90.0f)) {
            g.setPaint(new GradientPaint(topLeftX + width , topLeftY+height/2, fillColor, topLeftX , topLeftY+height/2, secondaryFillColor, false));
        } else if ((focus == -0.5) && (gradientAngle == -90.0f)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY+height/2, fillColor, topLeftX + width/2, topLeftY+height/2, secondaryFillColor, true));
        } else if ((gradientAngle == -90.0f) && (focus == 0.5)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY+height/2, secondaryFillColor, topLeftX + width/2, topLeftY+height/2, fillColor, true));
        }

        else if ((focus == 1.0f) && (gradientAngle == -135.0f)) {
            // Angle -135 runs along the top-left to bottom-right diagonal; the cyclic variants end
            // at the center so the band mirrors at the opposite corner.
            g.setPaint(new GradientPaint(topLeftX, topLeftY, fillColor, topLeftX + width, topLeftY + height, secondaryFillColor, false));
        } else if ((focus == 0.0f) && (gradientAngle == -135.0f)) {
            g.setPaint(new GradientPaint(topLeftX + width, topLeftY+ height,  fillColor, topLeftX  , topLeftY  , secondaryFillColor, false));
        } else if ((focus == -0.5) && (gradientAngle == -135.0f)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY, fillColor, topLeftX + width /2, topLeftY + height /2, secondaryFillColor, true));
        }  else if ((focus == 0.5) && (gradientAngle == -135.0f)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY, secondaryFillColor, topLeftX + width /2, topLeftY + height /2, fillColor, true));
        }
        else if ((focus == 0.0f) && (gradientAngle == -45.0f)) {
            // Angle -45 uses the other diagonal, between top-right and bottom-left, with focus 0
            // starting at the top-right corner.
            g.setPaint(new GradientPaint(topLeftX+width, topLeftY, fillColor, topLeftX, topLeftY+height, secondaryFillColor, false));
        } else if ((focus == 1.0f) && (gradientAngle == -45.0f)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY+height, fillColor, topLeftX+width, topLeftY, secondaryFillColor, false));
        } else if ((focus == -0.5) && (gradientAngle == -45.0f)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY+height, fillColor, topLeftX + width /2, topLeftY + height /2, secondaryFillColor, true));
        }  else if ((focus == 0.5) && (gradientAngle == -45.0f)) {
            g.setPaint(new GradientPaint(topLeftX, topLeftY+height, secondaryFillColor, topLeftX + width /2, topLeftY + height /2, fillColor, true));
        }
    }


    /**
     * Splits the bounds into four triangles that meet at the center and gives each its own linear
     * gradient toward the center. For focus 0 the edges get fillColor and the center
     * secondaryFillColor, and focus 1 swaps them. Any other focus paints nothing, and because
     * setFill returns right after this call, the shape is then left unfilled.
     */
    private void setRadialGradientFill(Graphics2D g) {
        float focus = fillProperties.getFocus();
        if (focus == 0.0) {

            // Top triangle: the two top corners and the center point, truncated to int because
            // fillPolygon takes integer coordinates.
            int xvalue[] = {(int) (topLeftX), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue[] = {(int) (topLeftY), (int) (topLeftY), (int) (topLeftY + height / 2)};

            // The end points at height/2.3 and, for the bottom triangle, height/1.8 lie slightly
            // before and after the center, so the cyclic paint has reached the center color by the
            // time the triangles meet.
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY, fillColor, topLeftX + width / 2, topLeftY + height / 2.3f, secondaryFillColor, true));
            g.fillPolygon(xvalue, yvalue, 3);

            int xvalue1[] = {(int) (topLeftX), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue1[] = {(int) (topLeftY + height), (int) (topLeftY + height), (int) (topLeftY + height / 2)};
            // Gradient should be from Center to the bottom
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY + height / 1.8f, secondaryFillColor, topLeftX + width / 2, topLeftY + height, fillColor, true));
            g.fillPolygon(xvalue1, yvalue1, 3);

            int xvalue2[] = {(int) (topLeftX), (int) (topLeftX), (int) (topLeftX + width / 2)};
            int yvalue2[] = {(int) (topLeftY), (int) (topLeftY + height), (int) (topLeftY + height / 2)};

            // Gradient should be from Center to the left
            g.setPaint(new GradientPaint(topLeftX, topLeftY + height / 2, fillColor, topLeftX + width / 2.3f, topLeftY + height / 2, secondaryFillColor, false));
            g.fillPolygon(xvalue2, yvalue2, 3);

            int xvalue3[] = {(int) (topLeftX + width), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue3[] = {(int) (topLeftY), (int) (topLeftY + height), (int) (topLeftY + height / 2)};

            // Gradient should be from Center to the right
            g.setPaint(new GradientPaint(topLeftX + width, topLeftY + height / 2, fillColor, topLeftX + width / 1.8f, topLeftY + height / 2, secondaryFillColor, false));
            g.fillPolygon(xvalue3, yvalue3, 3);
            // Marks the shape as not filled so later readers of isFilled know the area was already
            // painted here.
            setFilled(false);
        } else if (focus == 1.0) {

            int xvalue[] = {(int) (topLeftX), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue[] = {(int) (topLeftY), (int) (topLeftY), (int) (topLeftY + height / 2)};

            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY, secondaryFillColor, topLeftX + width / 2, topLeftY + height / 2.3f, fillColor, true));
            g.fillPolygon(xvalue, yvalue, 3);

            int xvalue1[] = {(int) (topLeftX), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue1[] = {(int) (topLeftY + height), (int) (topLeftY + height), (int) (topLeftY + height / 2)};
            // Gradient should be from Center to the bottom
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY + height / 1.8f, fillColor, topLeftX + width / 2, topLeftY + height, secondaryFillColor, true));
            g.fillPolygon(xvalue1, yvalue1, 3);

            int xvalue2[] = {(int) (topLeftX), (int) (topLeftX), (int) (topLeftX + width / 2)};
            int yvalue2[] = {(int) (topLeftY), (int) (topLeftY + height), (int) (topLeftY + height / 2)};

            // Gradient should be from Center to the left
            g.setPaint(new GradientPaint(topLeftX, topLeftY + height / 2, secondaryFillColor, topLeftX + width / 2.3f, topLeftY + height / 2, fillColor, false));
            g.fillPolygon(xvalue2, yvalue2, 3);

            int xvalue3[] = {(int) (topLeftX + width), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue3[] = {(int) (topLeftY), (int) (topLeftY + height), (int) (topLeftY + height / 2)};

            // Gradient should be from Center to the right
            g.setPaint(new GradientPaint(topLeftX + width, topLeftY + height / 2, secondaryFillColor, topLeftX + width / 1.8f, topLeftY + height / 2, fillColor, false));
            g.fillPolygon(xvalue3, yvalue3, 3);

            setFilled(false);
        }
    }

    /**
     * Paints only the top and bottom center triangles with the same gradients as the radial
     * focus-1 case, and only when focus is exactly 1. For any other focus it paints nothing, and
     * setFill still returns without filling.
     */
    private void setCenterGradientFill(Graphics2D g) {

        if (fillProperties.getFocus() == 1.0) {

            int xvalue[] = {(int) (topLeftX), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue[] = {(int) (topLeftY), (int) (topLeftY), (int) (topLeftY + height / 2)};

            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY, secondaryFillColor, topLeftX + width / 2, topLeftY + height / 2.3f, fillColor, true));
            g.fillPolygon(xvalue, yvalue, 3);

            int xvalue1[] = {(int) (topLeftX), (int) (topLeftX + width), (int) (topLeftX + width / 2)};
            int yvalue1[] = {(int) (topLeftY + height), (int) (topLeftY + height), (int) (topLeftY + height / 2)};
            // Gradient should be from Center to the bottom
            g.setPaint(new GradientPaint(topLeftX + width / 2, topLeftY + height / 1.8f, fillColor, topLeftX + width / 2, topLeftY + height, secondaryFillColor, true));
            g.fillPolygon(xvalue1, yvalue1, 3);

            setFilled(false);

        }
    }

    /**
     * Builds a TexturePaint from the fill image and sets it on g. If loading fails or an exception
     * is logged, g keeps its previous paint, and setFill still fills the path with that paint.
     */
    private void setTexturePaint(Graphics2D g) {
        try {
            Rectangle2D shape = null;
            BufferedImage buffImg = loadImage();
            if (buffImg == null)
                return;
            int[] pixels1 = null;
            TexturePaint texture = null;
            if (fillProperties.getFillType() == FillProperties.FILL_TYPE_PATTERN) {

                int x_length = buffImg.getWidth();
                int y_length = buffImg.getHeight();

                // The recolored copy has no alpha channel, so pixels matching neither value below
                // stay at the zero value of a new TYPE_INT_RGB image.
                BufferedImage buffImgNew = new BufferedImage(x_length, y_length, BufferedImage.TYPE_INT_RGB);

                //pixels are the pattern image in ARGB, if the color in primary fill color, the value is -1= 0xffffffff
                PixelGrabber pixelGrabber = new PixelGrabber(buffImg, 0, 0, buffImg.getWidth(), buffImg.getHeight(), true);
                // With forceRGB true, the grabbed array is one ARGB int per pixel in row-major
                // order, which is why a single running index walks it alongside the x/y loops.
                pixelGrabber.grabPixels();
                pixels1 = ((int[]) pixelGrabber.getPixels());

                int temp = 0;
                for (int loopy = 0; loopy < y_length; loopy++) {
                    for (int loopx = 0; loopx < x_length; loopx++) {
                        // Pixels equal to -16777216 take the secondary color and those equal to -1
                        // the primary; this maps a two-color pattern bitmap onto the shape's
                        // colors.
                        if (pixels1[temp] == -16777216)
                            buffImgNew.setRGB(loopx, loopy, this.secondaryFillColor.getRGB());
                        else if (pixels1[temp] == -1)
                            buffImgNew.setRGB(loopx, loopy, this.fillColor.getRGB());
                        temp++;
                    }
                }
                // The pattern is anchored at the origin of user space, so its tiling does not
                // shift with the shape's position.
                shape = new Rectangle2D.Double(0, 0, buffImgNew.getWidth(), buffImgNew.getHeight());
                texture = new TexturePaint(buffImgNew, shape);

            } else if (fillProperties.getFillType() == FillProperties.FILL_TYPE_TILE)   {
                // Tiles keep the image's own pixel size and are anchored at the rounded top-left
                // of the bounds, so the first tile starts at the shape's corner.
                shape = new Rectangle2D.Double(Math.round(topLeftX), Math.round(topLeftY), buffImg.getWidth(), buffImg.getHeight());
                texture = new TexturePaint(buffImg, shape);
            } else if (fillProperties.getFillType() == FillProperties.FILL_TYPE_FRAME) {
                shape = new Rectangle2D.Double(Math.round(topLeftX), Math.round(topLeftY), width, height);
                texture = new TexturePaint(buffImg, shape);
            }
            g.setPaint(texture);
        } catch (Exception e) {
            renderingcontext.getLogger().log(2, e);
        }
    }

    /**
     * Draws the image stretched over the bounding box but clipped to the path, optionally blended
     * with fillBlipOpacity as a percentage (50 gives alpha 0.5). Failures are logged at level 2
     * and nothing is drawn.
     */
    private void drawImage(Graphics2D graphics2D, GeneralPath clipSpace) {
        try {
            BufferedImage image = loadImage();
            if (image == null) {
                return;
            }

            graphics2D.setClip(clipSpace);

            if (-1 != fillBlipOpacity) {
                graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillBlipOpacity / 100f));
            }
            // The cached float bounds are truncated to int for the plotter that the image decoder
            // supplies for this graphics.
            renderingcontext.getImageDecoder().getPlotter(graphics2D).drawImage(graphics2D, image, (int) topLeftX, (int) topLeftY, (int) width, (int) height, null);

            if (-1 != fillBlipOpacity) {
                // Resets the composite to plain source-over only when it was changed above, so
                // later drawing on the same graphics is not faded.
                graphics2D.setComposite(AlphaComposite.SrcOver);
            }
            // Clears the clip entirely rather than restoring a clip that was set before this call.
            graphics2D.setClip(null);
        } catch (Exception e) {
            renderingcontext.getLogger().log(2, e);
        }
    }

    /**
     * Decodes the locator's stream into a BufferedImage based on the numeric image type, or
     * returns null when the image has no usable size or decoding fails. The locator is disposed
     * only when the method reaches its final line.
     */
    private BufferedImage loadImage() {
        ResourceInfo locator = fillProperties.getResourceLocator();
        int imgType = 0;
        InputStream is = locator.getInputStream();
        if (locator != null) {
            imgType = locator.getImgType();
        }
        BufferedImage image = null;
        // Type 1 is rendered through EmfWriter onto a white ARGB canvas whose longer side is
        // capped at 4000 pixels.
        if (imgType == 1) {
            EmfWriter emf = new EmfWriter(is, renderingcontext.getImageDecoder(), renderingcontext.getLogger());
            double x_length = emf.getBounds().width;
            double y_length = emf.getBounds().height;
            if ((y_length < 1) || (x_length < 1))
                return null;

            int size = 4000;
            double maxSize = x_length;
            if (maxSize < y_length)
                maxSize = y_length;

            float scaleFactor = 1;
            // Example: bounds 8000x2000 give maxSize 8000, scaleFactor 2 and a 4000x1000 image
            // drawn at scale 0.5; bounds 3000x1000 keep scale 1.
            if (size < maxSize) {
                scaleFactor = (float) maxSize / size;
            }
            image = new BufferedImage((int) ((float) x_length / scaleFactor), (int) ((float) y_length / scaleFactor), BufferedImage.TYPE_INT_ARGB);

            Graphics2D ga = image.createGraphics();
            ga.setPaint(Color.WHITE);
            ga.fillRect(0, 0, image.getWidth(), image.getHeight());

            // the emf is scaled down so that its larger side fits within the size limit
            ga.scale(1 / scaleFactor, 1 / scaleFactor);
            // Passes the shape's cached height and width, so this path depends on setFill having
            // run first; a non-zero result is treated as failure.
            int result = emf.paint(ga, height, width);

            if (result != 0) {
                return null;
            }
        } else if (imgType == 2) {
            try {
                // Type 2 reads the whole stream into memory in 2048-byte chunks because ImgWMF
                // takes a byte array; any exception here yields null.
                byte[] buf = new byte[2048];
                int read = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                while ((read = is.read(buf)) != -1)
                    baos.write(buf, 0, read);

                baos.close();
                byte[] imgBytes = baos.toByteArray();
                ImgWMF imgToRender = new ImgWMF(imgBytes);

                // The decoder is given an id that the rendering context derives from the locator
                // id, both here and in the generic branch below.
                int uniqueId = renderingcontext.getUniqueImageId(locator.getIdAsString());
                image = imgToRender.getImage(renderingcontext.getImageDecoder(), uniqueId);
            } catch (Exception e) {
                return null;
            }
            //drawing of wmf has been finished
        } else {
            // Types 3 to 9 map to a MIME type hint; any other type leaves it null for the decoder
            // to handle, and the crop rectangle from the fill properties is passed through.
            String imgMimeType = null;
            if (imgType == 3)
                imgMimeType = "image/tiff";
            if (imgType == 4)
                imgMimeType = "image/tiff";
            if (imgType == 5)
                imgMimeType = "image/bmp";
            if (imgType == 6)
                imgMimeType = "image/png";
            if (imgType == 7)
                imgMimeType = "image/jpeg";
            if (imgType == 8)
                imgMimeType = "image/jpeg";
            if (imgType == 9)
                imgMimeType = "image/gif";

            try {
                image = renderingcontext.getImageDecoder().getBufferedImage(is, renderingcontext.getUniqueImageId(locator.getIdAsString()), imgMimeType, fillProperties.getImageCropRect());
            } catch (MultiFormatImageDecoderFailedException ex) {
                // Decoder and IO failures are logged at level 2 and leave image null, but
                // execution continues so the locator is still disposed.
                renderingcontext.getLogger().log(2, ex);
            } catch (IOException ex) {
                renderingcontext.getLogger().log(2, ex);
            }
        }
        locator.dispose();
        return image;
    }

    /**
     * Reports whether setFill still expects the path to be filled normally; the gradient painters
     * that draw their own triangles set it to false.
     */
    public boolean isFilled() {
        return filled;
    }


    public void setFilled(boolean filled) {
        this.filled = filled;
    }


}

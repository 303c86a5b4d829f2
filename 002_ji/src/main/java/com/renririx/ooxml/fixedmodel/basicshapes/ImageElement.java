/*
 * Draws an image element onto a Graphics2D, choosing the path from the image's source type. For
 * type 1, the image id goes straight to a static DrawingRenderer call. For type 2, the image
 * stream is reset and passed, with an id taken from the rendering context, to a new
 * DrawingRenderer. Any other source type draws nothing.
 */
package com.renririx.ooxml.fixedmodel.basicshapes;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dmlrenderer.DrawingRenderer;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.basicshapes.Image;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

public class ImageElement extends Element {

    Image imageObject = null;

    public ImageElement(Image imageObject, Rectangle2D.Float rect) {
        super();
        this.imageObject = imageObject;
        this.rect = rect;
    }

    @Override
    public void render(Graphics2D g2d, RenderingContext context, Page page) {

        if (imageObject.getSourceType() == 1) {
            DrawingRenderer.drawImage(g2d, imageObject.getImageId(), rect, null, context);
        } else if (imageObject.getSourceType() == 2) {
            // The id given to the renderer is the context's mapping of the image's own id, not the
            // raw id.
            int imageId = context.getUniqueImageId(imageObject.getImageId());
            try {
                // The stream is reset before each draw so that a stream read by an earlier render
                // can be read again. If reset throws, the stack trace is printed and drawing still
                // goes ahead.
                imageObject.getImageStream().reset();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            DrawingRenderer renderer = new DrawingRenderer();
            renderer.drawImage(g2d, imageObject.getImageStream(), imageObject.getImageType(), -1, imageId, rect, null, context);
        }

    }
}

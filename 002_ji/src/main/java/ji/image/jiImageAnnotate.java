/*
 * Prepares the area behind an annotation on a jiImageHandler. It renders the page when no
 * temporary image exists, then computes the annotation's bounding box padded for drawing. Three
 * short overloads call the full method with null rectangles, zero border and zero scroll.
 */
package ji.image;

import java.awt.Graphics;
import java.awt.Rectangle;

import ji.annotate.jiAnnotationItem;
import ji.awt.jiRectangle;

import valritor.logging.jiLogManager;

public class jiImageAnnotate {

    /**
     * Handler whose page, render state and temporary line buffers this class reads and updates;
     * releaseResources sets it to null.
     */
    jiImageHandler ih = null;
    public boolean clearToolPanel = false;
    private String parentId = null;

    public jiImageAnnotate(jiImageHandler ih, String parentId) {
        this.ih = ih;
        this.parentId = parentId;
    }
  
    public final  void drawBehindAnnotation(Graphics g, jiAnnotationItem queAn) {
        drawBehindAnnotation(g, queAn, null, 0, 0, 0, null);
    }
    
    public final void drawBehindAnnotation(Graphics g, jiAnnotationItem queAn, int scrolx, int scroly) {
        drawBehindAnnotation(g, queAn, null, 0, scrolx, scroly, null);
    }

    public final void drawBehindAnnotation(Graphics g, jiAnnotationItem queAn, Rectangle t, int borderThickness) {
        drawBehindAnnotation(g, queAn, t, borderThickness, 0, 0, null);
    }

    /**
     * Renders the page if needed and computes the padded bounding box of the annotation.
     */
    public final void drawBehindAnnotation(Graphics g, jiAnnotationItem queAn, Rectangle updateRect, int borderThickness, int scrolx, int scroly, Rectangle extraClip) {
        boolean estimateTime = false;

        boolean releaseGrids = false;

        // Returns before keepImageData is touched when the handler is closing.
        if (ih.closing) {
            return;
        }
        
        try {
            // keepImageData stays true for the rest of the call and is reset in finally, even when
            // rendering or the bounding-box lookup throws.
            ih.keepImageData = true;
            if (queAn != null && ih.drawBehindAnnotEnabled) {
                // Renders only when no temporary image exists, and waits for that rendering to
                // finish before going on.
                if (ih.isTempImageNull() && !ih.closing) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                        jiLogManager.logText(parentId, "ia1");
                    }

                    ih.renderPage();

                    ih.waitForRendering();

                }

                jiRectangle t = ih.getAnnotBoundingBox(queAn);
                // pad by two pixels plus the border thickness on every side
                t.x -= 2;
                t.y -= 2;
                t.width += 4;
                t.height += 4;
                // Example: a box at 10,10 sized 20 by 20 with borderThickness 3 becomes 5,5 sized
                // 30 by 30.
                t.x -= borderThickness;
                t.y -= borderThickness;
                t.width += 2 * borderThickness;
                t.height += 2 * borderThickness;


                if(g != null) g.setClip(null);




            }
        } catch (final Exception e) {
            // Exceptions are logged against parentId and not rethrown, so callers get no failure
            // signal.
            jiLogManager.handleException(this.parentId, e);
        } finally {

            ih.keepImageData = false;
            try {
                if (releaseGrids) {

                    if (ih.tempByteLines != null) {
                        ih.tempByteLines.releaseResources(8);
                        ih.tempByteLines = null;

                    }

                    if (ih.tempIntLines != null) {
                        ih.tempIntLines.releaseResources();
                        ih.tempIntLines = null;
                    }
                }
            } catch (Exception ex) {
                jiLogManager.handleException(this.parentId, ex);
            }
        }
    }

    public final void releaseResources() {
        ih = null;
    }
}

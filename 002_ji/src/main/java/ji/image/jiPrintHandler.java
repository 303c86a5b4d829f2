package ji.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import valritor.logging.jiLogManager;

/**
 * Prints what an image handler shows: the visible part of the page, or a given part of it,
 * scaled to fit the printable area and turned by the page rotation.
 */
public class jiPrintHandler {

    private jiImageHandler imageHandler;
    private String spoolMessage;

    public void setImageHandler(jiImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    /** The status text shown while the page spools. */
    public void setSpoolMessage(String spoolMessage) {
        this.spoolMessage = spoolMessage;
    }

    /**
     * @param g the printer graphics, with the origin at the printable area
     * @param pageIndex the index of the printed page
     * @param printable the size of the printable area
     * @param showPrinting show the spool message while printing
     * @param extStat the status is shown by the caller
     * @param rotation the page rotation in degrees, a multiple of 90
     * @param printingRange the part of the page to print, or null for the visible part
     * @param parent the document
     * @param parentId the viewer id
     */
    public void doPrintVisible(Graphics g, int pageIndex, jiDimension printable, boolean showPrinting, boolean extStat,
            int rotation, jiRectangle printingRange, jiDocument parent, String parentId) {
        if (imageHandler == null || g == null) {
            return;
        }
        try {
            // The spool message is shown only when the caller does not show the status itself.
            if (showPrinting && !extStat && spoolMessage != null) {
                imageHandler.showPrintStatus(spoolMessage);
            }
            Rectangle area = printingRange != null ? printingRange.getRect() : imageHandler.getImageVisibleArea();
            if (area == null || area.isEmpty()) {
                return;
            }
            Image img = imageHandler.getRenderedImage(area);
            if (img == null) {
                return;
            }
            int iw = img.getWidth(null);
            int ih = img.getHeight(null);
            // A rotation of 90 or 270, and also -90, swaps width and height against the printable
            // area.
            boolean sideways = ((rotation / 90) & 1) == 1;
            double pw = printable.width;
            double ph = printable.height;
            // Example: printable 600 x 800, image 1200 x 800, rotation 90: scale = min(600 / 800,
            // 800 / 1200) = 0.667. That gives 800 x 533, which fills the height once turned.
            double scale = Math.min(pw / (sideways ? ih : iw), ph / (sideways ? iw : ih));
            int dw = (int) Math.round(iw * scale);
            int dh = (int) Math.round(ih * scale);
            // A copy, so translate and rotate leave the caller's graphics unchanged. It is
            // disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Turning about the centre of the printable area and drawing at minus half the
                // size keeps the image centred at every rotation.
                g2.translate(pw / 2, ph / 2);
                g2.rotate(Math.toRadians(rotation));
                g2.drawImage(img, -dw / 2, -dh / 2, dw, dh, null);
            } finally {
                g2.dispose();
            }
            img.flush();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public void releaseResources() {
        imageHandler = null;
        spoolMessage = null;
    }
}

package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;
import org.jpedal.objects.raw.FormAppearanceObject;

/**
 * Draws combo box appearances onto an image that is already sized.
 */
class ComboAP {

    private static final Color acrobatColor = new Color(255, 255, 255);

    static void draw(final BufferedImage image, final FormAppearanceObject XObject) {
        // Use a matted border when matte details are set
        int[] mattes = XObject.getMatteBorderDetails();
        // Matte details take priority over the border stroke.
        if (mattes != null) {
            drawMattedComboBox(image, mattes);
        }
        else {
            // otherwise draw according to the border stroke
            int stroke = XObject.getBorderStroke();
            // Only a solid stroke draws anything; other strokes leave the image untouched.
            switch (stroke) {
                case XFAField.STROKE_SOLID:
                    drawComboBox(image);
                    break;
            }
        }
    }

    /**
     * Create a Matted Border around the entire field.
     *
     * @param mattes -- flags for the top, right, bottom and left sides of the
     *               bounding box; sides with a non-zero flag are drawn.
     */
    private static void drawMattedComboBox(final BufferedImage image, final int[] mattes) {

        final int height = image.getHeight();
        final int width = image.getWidth();
        final Graphics2D g2 = image.createGraphics();

        Color color = acrobatColor;

        if (color.getRed() != 255 || color.getGreen() != 255 || color.getBlue() != 255) {
            g2.setColor(color);
            g2.fill(new Rectangle2D.Double(0, 0, width, height));
        }

        g2.setColor(Color.BLACK);
        // Index 0 to 3 map to top, right, bottom and left. Extra entries are ignored, and a
        // shorter array skips the missing sides.
        for (int i = 0; i < mattes.length; i++) {
            if (mattes[i] != 0) {
                switch (i) {
                    //top
                    case 0:
                        g2.drawLine(0, 0, width, 0);
                        break;

                    //right
                    case 1:
                        g2.drawLine(width - 1, 0, width - 1, height);
                        break;

                    //bottom
                    case 2:
                        g2.drawLine(width, height - 1, 0, height - 1);
                        break;

                    //left
                    case 3:
                        g2.drawLine(0, height, 0, 0);
                        break;
                }
            }
        }
    }

    /**
     * Appearance for the bevelled border and background of a combo box
     */
    private static void drawComboBox(final BufferedImage image) {

        final int height = image.getHeight();
        final int width = image.getWidth();
        final Graphics2D g2 = image.createGraphics();

        Color darkGrey = new Color(128, 128, 128);
        Color lightGrey = new Color(212, 208, 200);

        //draw black rectangle
        g2.setColor(Color.BLACK);
        // Fills go from the outside in. Each leaves a 2-pixel band of the previous colour: black
        // outside, dark grey on top and left, light grey on bottom and right. At width 100 the
        // fill colour spans x 4 to 96.
        g2.fill(new Rectangle2D.Double(0, 0, width, height));

        g2.setColor(darkGrey);
        g2.fill(new Rectangle2D.Double(2, 2, width - 4, height - 4));

        g2.setColor(lightGrey);
        g2.fill(new Rectangle2D.Double(4, 4, width - 6, height - 6));

        // Fill in the box
        g2.setColor(acrobatColor);
        g2.fill(new Rectangle2D.Double(4, 4, width - 8, height - 8));
    }
}

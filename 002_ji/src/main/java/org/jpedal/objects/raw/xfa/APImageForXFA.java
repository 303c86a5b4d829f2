package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;

import org.jpedal.exception.PdfException;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.raw.FormAppearanceObject;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.ParserOptions;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.SwingDisplay;

/**
 * Builds flattened appearance images for XFA form fields
 */
public class APImageForXFA {

    /**
     * Generate an Image from the Appearance
     *
     * @param imgObj          -- Form Appearance Object
     * @param form            -- PdfObject that the Form Appearance points to.
     *                        This PdfObject's text stream value gets drawn as the AP Image's Text Value
     * @param parserOptions   -- options passed on to PdfStreamDecoder
     * @param currentPdfFile  -- reader passed to PdfStreamDecoder
     * @return an Image from the Appearance
     */
    public static BufferedImage flattenAPForm(FormAppearanceObject imgObj,
                                              PdfObject form,
                                              final ParserOptions parserOptions,
                                              final PdfObjectReader currentPdfFile) {


        //Set the Matte Border Details
        imgObj.setMatteBorderDetails(((FormObject) form).getMatteBorderDetails());

        //decode the AP stream's appearance object
        BufferedImage image = XFAFormStream.decodeApperanceObject(imgObj, 4);
        // Text is drawn before completeImage, so the combo-box arrow painted next sits on top of
        // any text. The 4 matches the scaling given to decodeApperanceObject, so text and arrow
        // line up with the decoded image.
        addTextToXFAAPImage(form, currentPdfFile, parserOptions, image, 4);
        completeImage(imgObj, image, 4);

        return image;
    }

    /**
     * Draws the field's text stream onto image and does nothing when the form has no text stream.
     * When the decoded text is more than 10 pixels wider than the image and field flag 13 is set,
     * the text is laid out as wrapped HTML instead of drawn as glyphs.
     */
    public static void addTextToXFAAPImage(final PdfObject form, final PdfObjectReader currentPdfFile, final ParserOptions parserOptions, final BufferedImage image, final float scaling) {

        FormObject formObj = (FormObject) form;
        byte[] formData = form.getTextStreamValueAsByte(PdfDictionary.DA);

        if (formData != null) {
            ObjectStore localStore = new ObjectStore();

            // Create a SwingDisplay instance to render to
            final SwingDisplay glyphDisplay = new SwingDisplay(0, false, 20, localStore);

            // Create an instance of PdfStreamDecoder
            PdfStreamDecoder glyphDecoder = new PdfStreamDecoder(currentPdfFile);

            glyphDecoder.setParameters(true, true, 3, 65, false, parserOptions.useJavaFX());
            glyphDecoder.setObjectValue(-8, localStore);
            glyphDecoder.setMultiplyer(1f);
            glyphDecoder.setRenderer(glyphDisplay);

            // import the Resources
            PdfObject SMaskResources = form.getDictionary(PdfDictionary.Resources);

            // Resources are optional; without them the stream is decoded with no resources loaded.
            if (SMaskResources != null)
                try {
                    glyphDecoder.readResources(SMaskResources, false);
                } catch (final PdfException e) {
                    // unreadable resources leave the image without text
                    return;
                }

            // Decode the text stream
            glyphDecoder.decodeStreamIntoObjects(formData, false);

            // Find the area occupied by the decoded text
            final Rectangle oldarea = glyphDisplay.getOccupiedArea();

          // Worked example: image height 80, occupied y 2, height 12, scaling 4 gives (80 + 8) / 2
          // - 2 * 10 = 24.
          final int textH = (int) ((image.getHeight() + oldarea.y * scaling) / 2 - 2*(oldarea.height-oldarea.y));

            // Check if the text is bigger than we have room
            if (image.getWidth() + 10 < (oldarea.getWidth()*scaling) && formObj.getFieldFlags()[13]) {

                String textData = new String(formData);
                // The stream must hold a '(' before a later ")Tj"; otherwise substring throws.
                // Only the text between them is kept.
                textData = textData.substring(textData.indexOf('(') + 1, textData.lastIndexOf(")Tj"));

                // The font size grows with scaling, so scaling 4 gives 40pt.
                String div = "<div style='font-family:arial;font-size:" + scaling *10f + "pt'>" + textData + "</div>";

                final JEditorPane ed = new JEditorPane("text/html", div);

                ed.setSize(image.getWidth(), image.getHeight());

                // Paints inside a 2-pixel inset on each side, so a 100x40 image gets a 96x36 text
                // area.
                SwingUtilities.paintComponent(image.createGraphics(), ed, new JPanel(), 2, 2, image.getWidth()-4, image.getHeight()-4);

            } else {

                // Apply the text to the rasterized component
                final Graphics2D formG2 = image.createGraphics();
                // The translation is applied before scaling, so 5 and textH are device pixels. The
                // negative y scale flips the upward y axis of the decoded glyphs into image rows.
                formG2.translate(5, textH);
                formG2.scale(scaling, -scaling);

                // Make sure the display is set up right and repaint it.
                glyphDisplay.setG2(formG2);
                glyphDisplay.paint(null, null, null);

                localStore.flush();
            }
        }
    }

    /**
     * Finish the appearance image, drawing the drop-down arrow for combo boxes
     */
    public static void completeImage(final FormAppearanceObject imgObj, final BufferedImage image, final float scaling) {

        final Graphics2D g2 = image.createGraphics();

        int w = (int) (scaling * imgObj.getWidth());
        int h = (int) (scaling * imgObj.getHeight());

        g2.setTransform(AffineTransform.getScaleInstance(w / 80f, h / 80f));

        int subtype = imgObj.getSubtype();

        // Only the combo box subtype changes the image; every other subtype leaves it as it is.
        switch (subtype) {

            //Comboboxes in drop-down mode
            case FormFactory.combobox:
                drawComboBoxDArrow(image);

                break;
        }
    }

    /**
     * Appearance for the drop-down arrow of a combo box
     */
    private static void drawComboBoxDArrow(final BufferedImage image) {

        // The button is always 30 pixels wide, anchored to the right edge. Each fill overlaps the
        // one before, so this order produces the bevel.
        final int height = image.getHeight();
        final int width = image.getWidth();

        final Graphics2D g2 = image.createGraphics();

        Color darkGrey = new Color(128, 128, 128);
        Color lightGrey = new Color(212, 208, 200);

        int n = 3;
        Polygon p;
        int[] x, y;

        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Double(width - 34, 4, 30, height - 8));

        g2.setColor(Color.WHITE);
        g2.fill(new Rectangle2D.Double(width - 32, 6, 26, height - 12));

        g2.setColor(darkGrey);
        g2.fill(new Rectangle2D.Double(width - 30, 8, 24, height - 14));

        g2.setColor(lightGrey);
        g2.fill(new Rectangle2D.Double(width - 30, 8, 22, height - 16));

        g2.setColor(Color.BLACK);
        x = new int[]{0, -8, -16};
        y = new int[]{0, 11, 0};
        p = new Polygon(x, y, n);
        // At width 100 and height 40 the downward triangle has corners (89,14), (81,25) and
        // (73,14).
        p.translate(width - 11, height / 2 - 6);
        g2.fillPolygon(p);

        g2.setColor(darkGrey);
        x = new int[]{width - 4, width - 2, width - 2};
        y = new int[]{4, 2, 4};
        p = new Polygon(x, y, n);
        // These small triangles share one shape; only the translation differs, which moves them to
        // the button's corners.
        p.translate(-4, 4);
        g2.fillPolygon(p);

        g2.setColor(darkGrey);
        x = new int[]{width - 4, width - 2, width - 2};
        y = new int[]{4, 2, 4};
        p = new Polygon(x, y, n);
        p.translate(-28, height - 10);
        g2.fillPolygon(p);

        g2.setColor(lightGrey);
        x = new int[]{width - 4, width - 2, width - 2};
        y = new int[]{4, 2, 4};
        p = new Polygon(x, y, n);
        g2.fillPolygon(p);

        g2.setColor(lightGrey);
        x = new int[]{2, 4, 4};
        y = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(x, y, n);
        g2.fillPolygon(p);
    }


}

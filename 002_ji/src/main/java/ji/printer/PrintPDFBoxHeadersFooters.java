/*
 * Draws multi-line header and footer text in Courier onto a PDFBox page content stream, adjusting
 * placement to the page's display rotation. drawHeader and drawFooter get the text from the
 * HeaderFooterWorker and derive a font size from the page width. They then hand each line to
 * plotMultiLineText, which picks a start point for the rotation and draws the line through a
 * rotated text matrix. Headers run downward from the top-left corner of the rotated view, aligned
 * left; footers stack up from the bottom-right corner, aligned right by the measured string width.
 */
package ji.printer;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.Matrix;

public class PrintPDFBoxHeadersFooters {

    private static final float UNITS_PER_INCH = 72;
    private static final float BORDER_GAP = 10f;
    private final HeaderFooterWorker headerFooterText;
    /**
     * Static and shared by all instances, so the font-cache property is set at most once per JVM.
     */
    private static AtomicBoolean hasSetPDFFontCacheProperty = new AtomicBoolean(false);

    public PrintPDFBoxHeadersFooters(HeaderFooterWorker headerFooterText) {
        this.headerFooterText = headerFooterText;
        try {
            // Points the PDFBox font cache at the temp directory; any failure, such as a denied
            // property write, is ignored.
            synchronized (hasSetPDFFontCacheProperty) {
                if (!hasSetPDFFontCacheProperty.get()) {
                    System.setProperty("pdfbox.fontcache", System.getProperty("java.io.tmpdir"));
                    hasSetPDFFontCacheProperty.set(true);
                }
            }
        } catch (Exception ex){

        }
    }

    public void drawHeader(PDPageContentStream pcb, PDRectangle rectangle, int pageNum, int displayRotation, PrintPageNumberResolver pageNumberResolver, int pageIndex) {
        float fontSize = getFontSize(rectangle);
        float lineSpacing = headerFooterText.getTextLineSpacing();

        String text = headerFooterText.getHeaderText(pageNum, pageNumberResolver);
        // Null or empty text draws nothing.
        if (text != null && text.length() > 0) {
            plotMultiLineText(pcb, text, rectangle, displayRotation, Location.HEADER, fontSize, lineSpacing);
        }
    }

    public void drawFooter(PDPageContentStream pcb, PDRectangle rectangle, int pageNum, int displayRotation) {
        float fontSize = getFontSize(rectangle);
        float lineSpacing = headerFooterText.getTextLineSpacing();

        String text = headerFooterText.getFooterText(pageNum);
        if (text != null && text.length() > 0) {
            plotMultiLineText(pcb, text, rectangle, displayRotation, Location.FOOTER, fontSize, lineSpacing);
        }
    }

    private float getFontSize(PDRectangle rectangle) {
        // The font size in points equals the page width in inches: a page 612 points wide gives
        // 8.5.
        float pageWidthInches = rectangle.getWidth() / UNITS_PER_INCH;
        return pageWidthInches;
    }

    private enum Location {

        HEADER, FOOTER
    }

    private float getStringWidthInUnits(String text, PDFont font, float fontSize) {
        float width = 0;
        try {
            // PDFBox glyph widths are in thousandths of the font size, so with Courier's 600-unit
            // glyphs "ABC" at size 8.5 measures 3 x 0.6 x 8.5 = 15.3 units; an unreadable width
            // counts as zero.
            width = ((font.getStringWidth(text) / 1000) * fontSize);
        } catch (IOException ex) {
            //nothing to do
        }
        return width;
    }

    protected void plotMultiLineText(PDPageContentStream pcb, String text, PDRectangle rectangle, int rotation, Location location,
            float fontSize, float lineSpacing) {
        // Each line gets its own baseline; baselines are spaced by the font size plus the worker's
        // line spacing.
        String[] sArr = text.split("\n");

        float lineHeight = fontSize + lineSpacing;
        try {
            PDType1Font font = PDType1Font.COURIER;
            pcb.setFont(font, fontSize);
            for (int i = 0; i < sArr.length; i++) {
                String headerStr = sArr[i];
                Point2D.Float position = new Point2D.Float();
                if (location == Location.HEADER) {

                    // Header line i sits (i + 1) line heights in from the top edge of the rotated
                    // view, so the first line is nearest the edge.
                    float lineSpace = (i + 1) * lineHeight;
                    // Each case moves the start to the rotated view's top-left corner; at 90 and
                    // 270 the line offset is carried on the other axis.
                    switch (rotation){
                        case 0: {
                            position.x = rectangle.getLowerLeftX() + BORDER_GAP;
                            position.y = rectangle.getUpperRightY() - lineSpace;
                        }
                            break;
                        case 90: {
                            position.x = rectangle.getLowerLeftX() + lineSpace;
                            position.y = rectangle.getLowerLeftY() + BORDER_GAP;
                        }
                            break;
                        case 180: {
                            position.x = rectangle.getUpperRightX() - (BORDER_GAP );
                            position.y = rectangle.getLowerLeftY() + lineSpace;
                        }
                            break;
                        case 270: {
                            position.x = rectangle.getUpperRightX() - lineSpace;
                            position.y = rectangle.getUpperRightY() - (BORDER_GAP );
                        }
                            break;
                        // Any other rotation leaves the position at the origin.
                        default:
                            break;
                    }
                } else {
                    // Footer lines are aligned right: the start is pulled back by the line's width
                    // plus the border gap.
                    float stringLengthAdjustment = BORDER_GAP + getStringWidthInUnits(headerStr, font, fontSize);
                    // Line i sits (n - i) line heights from the bottom, so three lines get offsets
                    // of 3, 2 and 1 line heights and the last line lies lowest.
                    float lineSpace = (sArr.length - i) * lineHeight;
                    switch (rotation){
                        case 0: {
                            position.x = rectangle.getUpperRightX() - stringLengthAdjustment;
                            position.y = rectangle.getLowerLeftY() + lineSpace;
                        }
                        break;
                        case 90: {
                            position.x = rectangle.getUpperRightX() - lineSpace;
                            position.y =  rectangle.getUpperRightY() - stringLengthAdjustment;
                        }
                        break;
                        case 180: {
                            position.x = rectangle.getLowerLeftX() + stringLengthAdjustment;
                            position.y = rectangle.getUpperRightY() - lineSpace;
                        }
                        break;
                        case 270: {
                            position.x = rectangle.getLowerLeftX() + (lineSpace);
                            position.y = rectangle.getLowerLeftY() + stringLengthAdjustment;
                        }
                        break;
                        default:
                            break;
                    }

                }

                drawText(pcb, headerStr, rotation, position);
            }
        } catch (IOException e) {
            //nothing to do 
        }
    }

    /**
     * The text matrix rotates the glyphs by the display rotation about the start point, and
     * endText runs in finally so every beginText is closed.
     */
    private void drawText(PDPageContentStream pcb, String headerStr, int rotation, Point2D.Float position) throws IOException {
        pcb.beginText();
        try {
            pcb.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(rotation),
                    position.x, position.y));

            pcb.showText(headerStr);
        } finally {
            pcb.endText();
        }
    }

}

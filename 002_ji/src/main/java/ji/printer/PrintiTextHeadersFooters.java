/*
 * Draws multi-line header and footer text in Courier onto an iText content byte, with the font
 * sized from the page width. Headers start at the top-left and run downward, aligned left; footers
 * stack up from the bottom-right, aligned right, with the last line lowest. For rotations of 90
 * and 270 the roles of the rectangle's edges are swapped, and any other rotation draws nothing.
 */
package ji.printer;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;

import ji.util.jiUtil;

public class PrintiTextHeadersFooters {

    private final HeaderFooterWorker headerFooterText;

    public PrintiTextHeadersFooters(HeaderFooterWorker headerFooterText) {
        this.headerFooterText = headerFooterText;
    }

    public void setHeader(PdfContentByte pcb, Rectangle rectangle, int pageNum, int rotation, PrintPageNumberResolver pageNumberResolver, int pageIndex) {
        // The font size in points equals the page width in inches: 612 / 72 = 8.5.
        float fontSize = rectangle.getWidth() / 72;
        float lineSpacing = headerFooterText.getTextLineSpacing();
        Font font = FontFactory.getFont(FontFactory.COURIER, fontSize, Font.NORMAL, Color.BLACK);

        String headerStr = headerFooterText.getHeaderText(pageNum, pageNumberResolver);
        // Null or empty header text draws nothing.
        if (!jiUtil.isEmpty(headerStr)) {
            switch (rotation) {
                case 0:
                case 180:
                    plotMultiLineText(pcb, rectangle.getTop(), Direction.DOWN, rectangle.getLeft(), Alignment.LEFT, fontSize, lineSpacing, font, headerStr);
                    break;
                case 90:
                case 270:
                    plotMultiLineText(pcb, rectangle.getRight(), Direction.DOWN, rectangle.getBottom(), Alignment.LEFT, fontSize, lineSpacing, font, headerStr);
                    break;
            }
        }
    }

    public void setFooter(PdfContentByte pcb, Rectangle rectangle, int pageNum, int rotation) {

        float fontSize = rectangle.getWidth() / 72;
        float lineSpacing = headerFooterText.getTextLineSpacing();
        Font font = FontFactory.getFont(FontFactory.COURIER, fontSize, Font.NORMAL, Color.BLACK);

        String footerStr = headerFooterText.getFooterText(pageNum);
        if (!jiUtil.isEmpty(footerStr)) {
            switch (rotation) {
                case 0:
                case 180:
                    plotMultiLineText(pcb, rectangle.getBottom(), Direction.UP, rectangle.getRight(), Alignment.RIGHT, lineSpacing, fontSize, font, footerStr);
                    break;
                case 90:
                case 270:
                    plotMultiLineText(pcb, rectangle.getLeft(), Direction.UP, rectangle.getTop(), Alignment.RIGHT, fontSize, lineSpacing, font, footerStr);
                    break;
            }
        }
    }

    private enum Direction {

        UP, DOWN
    }

    private enum Alignment {

        RIGHT, LEFT
    }

    /**
     * padding is the vertical baseline reference and pageDescriptionPosition the horizontal
     * anchor, which is moved 10 units inward from the edge.
     */
    protected void plotMultiLineText(PdfContentByte pcb, float padding, Direction direction, float pageDescriptionPosition, Alignment alignment, float fontSize, float lineSpacing, Font font, String headerStr) {
        final int BORDER_GAP = 10;
        String[] sArr = headerStr.split("\n");

        float lineHeight = fontSize + lineSpacing;

        for (int i = 0; i < sArr.length; i++) {
            String str = sArr[i];
            float lineHeightAdjustment = 0;
            switch (direction) {
                case UP:
                    // UP places line i (n - i) line heights above padding, so three lines of
                    // height 10 land at +30, +20 and +10; DOWN places them at -10, -20 and -30.
                    lineHeightAdjustment = (sArr.length - i) * lineHeight;
                    break;
                case DOWN:
                    lineHeightAdjustment = -(i + 1) * lineHeight;
                    break;
            }
            switch (alignment) {
                case RIGHT:
                    // Phrase leading is 0 because each line is placed explicitly; the text is
                    // always drawn unrotated.
                    ColumnText.showTextAligned(pcb, Element.ALIGN_RIGHT, new Phrase(0, str, font), pageDescriptionPosition - BORDER_GAP, padding + lineHeightAdjustment, 0);
                    break;
                case LEFT:
                    ColumnText.showTextAligned(pcb, Element.ALIGN_LEFT, new Phrase(0, str, font), pageDescriptionPosition + BORDER_GAP, padding + lineHeightAdjustment, 0);
                    break;
            }
        }
    }
}

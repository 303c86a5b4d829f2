/*
 * Converts a viewer text annotation into a PDF FreeText markup annotation whose appearance stream
 * draws the box, fill, border, wrapped text, optional strike-through and optional note lines.
 * Either translateAnnotationToNative, fed by a jiAnnotationItem, or the public
 * createNativeAnnotation, fed by explicit values, runs the same sequence: open the appearance
 * stream, write border, rectangle and colour operators, set opacity, fill the FreeText dictionary
 * entries, then finish the stream and the annotation. The rectangle step must run before addText
 * and writeAdditionalStreamData, because it wraps the text into textualContent and records
 * longestTextLine, and both later steps read those fields. The font, its resource name and the
 * scaled font height are cached in fields on first use, so one instance keeps them from one call
 * to the next.
 */
package ji.printer.annotations;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;
import ji.util.jiUtil;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;

/**
 * Holds per-conversion state in fields, so an instance handles one annotation at a time and its
 * methods depend on the fields being filled in the order the two entry points use.
 */
public class PdfNativeTextAnnotationType extends PdfNativeMarkUpAnnotationType {

    private static final float DEFAULT_BORDER_WIDTH      = 1.0f;

    /**
     * Padding used twice: written as each of the four RD values, and added twice (1.5 in total) to
     * the computed box height when the annotation has no size of its own.
     */
    private static final float DEFAULT_RECT_DIFFERENCE   = 0.75f;
    // fontused is actually the PDFont object
    private PDFont fontused                              = null;
    /**
     * Resource name under which fontused was added to pdResources; the DA string and the
     * appearance stream's Tf operator refer to the font by this name.
     */
    private String fontUsedReference                     = null;
    /**
     * -1 means not computed yet; once set it holds the height already multiplied by the vertical
     * scale ratio, so it must not be scaled again.
     */
    private int fontHeight                               = -1;
    private boolean inputBorder                          = false;
    /**
     * Only a width of exactly 1, together with inputBorder, turns on the border colour and a line
     * width of 1 (see getLineWidth).
     */
    private int inputBorderWidth;
    private Color inputColor;

    /**
     * Lines of text after splitting and wrapping; calculateLines rebuilds it, and addText and
     * writeAdditionalStreamData read it through getLines.
     */
    private ArrayList<String> textualContent             = null;

    /**
     * Both rotations are in degrees; getTextRotation combines them into the angle used to place
     * text in the appearance stream.
     */
    private int textRotation                 = 0;
    private int annotRotation                = 0;

    private PDDocument doc;
    private PDPage page;

    /**
     * Width in points of the widest wrapped line; it starts at -1 and is only ever raised, never
     * reset, so on a reused instance it keeps the largest value seen.
     */
    private int longestTextLine              = -1;

    private AnnotationFontFinderHelper fontHelper;

    private boolean isNote                   = false;

    /**
     * -1 means no alignment was given; getPdfTextAlignment then falls back to left.
     */
    private int inputAlignement              = -1;
    private boolean inputStrikethrough       = false;

    private String inputTextString           = "";

    /**
     * Index 0 scales horizontal values and index 1 scales vertical values from viewer units to PDF
     * units.
     */
    private float scaleRatios[];

    /**
     * Source item for the translate path; the public createNativeAnnotation path never sets it,
     * and there the helpers it is passed to only work because font and font height are already
     * cached.
     */
    private jiAnnotationItem viewerAnnotation;

    public PdfNativeTextAnnotationType(AnnotationInputFormatHelper inputFormatHelper,
                                       AnnotationFontFinderHelper fontHelper,
                                       TraceLogger logger) {
        // The subtype passed up is the PDF FreeText annotation subtype.
        super("FreeText", inputFormatHelper, logger);

        this.fontHelper = fontHelper;
    }

    @Override
    protected PDAnnotation createNativeAnnotation(String subtype) {
        // Builds an empty markup annotation and stamps the requested subtype name into its
        // dictionary, since the markup class does not set one by itself.
        PDAnnotationMarkup annotation = new PDAnnotationMarkup();

        annotation.getCOSObject().setName(COSName.SUBTYPE, subtype);

        return annotation;
    }

    @Override
    protected PDAnnotationSet translateAnnotationToNative(jiAnnotationItem annotation,
                                                          float[] scaleRatios,
                                                          PDPage page,
                                                          PDDocument doc) throws Exception {
        // Copies every input the later steps read into fields first, because helper methods such
        // as getLineWidth and getTextRotation use the fields, not the annotation.
        this.viewerAnnotation = annotation;
        this.scaleRatios = scaleRatios;
        this.doc = doc;
        this.page = page;

        this.inputTextString = annotation.getText();
        this.inputAlignement = annotation.getExtendedTextAlignment();
        this.inputStrikethrough = annotation.getStrikeThrough();
        this.inputBorder = annotation.isBorder();
        this.inputColor = annotation.getColor();
        this.inputBorderWidth = annotation.getBorderWidth();
        this.textRotation = annotation.getTextRotation();
        this.annotRotation = annotation.getRotation();

        OutputStream os = createAppearanceStream(doc);

        // getLineWidth returns 1 only for a one-wide border and 0 otherwise, and that value sets
        // the stream's border style.
        int lineSize = getLineWidth(annotation);
        setBorderStyle(lineSize, scaleRatios, os);

        // Besides writing the rectangle, this step wraps the text and sets longestTextLine, which
        // addText relies on below.
        setTransformedRectangle(page, annotation, scaleRatios, os);

        boolean fillColorUsed = false;
        // A transparent annotation writes no fill operator, so fillColorUsed stays false for
        // completeAppearanceStream.
        if (!annotation.isTransparent()) {
            fillColorUsed = setFillColor(annotation.getFillColor(), os);
        }
        boolean borderColorUsed = false;
        // The border colour is only written for a one-point border; any other width leaves
        // borderColorUsed false.
        if (inputBorder && inputBorderWidth == 1) {
            borderColorUsed = setBorderColor(annotation.getColor(), os);
        }
        setAnnotationOpacity(annotation, os);

        // Fills DS, DA, RD, Q and Contents from the lines computed by the rectangle step above.
        addText(annotation, scaleRatios);

        completeAppearanceStream(os, fillColorUsed, borderColorUsed);
        completeAnnotationCreation(annotation);

        // Wraps the finished annotation in a PDAnnotationSet; the false flag is passed through as
        // given.
        return new PDAnnotationSet(false, this.nativeAnnotation);
    }

    /**
     * Builds a FreeText annotation from ready-made values instead of a viewer item, for example a
     * note; left, top, width and height are in viewer units and are scaled by scaleRatios like the
     * item path.
     */
    public PDAnnotationMarkup createNativeAnnotation(int inputBorderWidth,
                                                     float left,
                                                     float top,
                                                     float width,
                                                     float height,
                                                     Color fillColor,
                                                     Color inputColor,
                                                     int inputBorder,
                                                     boolean lineTransparent,
                                                     String subtype,
                                                     String note,
                                                     String text,
                                                     int fontHeight,
                                                     float[] scaleRatios,
                                                     PDPage page, PDDocument doc,
                                                     boolean isNote) throws Exception {
        this.scaleRatios = scaleRatios;
        this.doc = doc;

        // Text from this path is always left aligned.
        this.inputAlignement = jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_LEFT;

        this.isNote = isNote;

        // Seeds the line list with the raw text; the rectangle step below replaces it with the
        // split and wrapped lines.
        this.textualContent = new ArrayList<>();
        this.textualContent.add(text);
        this.inputTextString = text;
        this.fontHeight  = fontHeight;
        this.inputColor = inputColor;

        // Converts the page rotation into the annotation's counter-rotation. Page rotation 0 gives
        // 0, which matches the unrotated switch cases.
        this.annotRotation = (360 - page.getRotation()) % 360;

        // The default font is set and the height scaled right away, so the later helpers that
        // receive a null or unset annotation find both values cached and never read the
        // annotation.
        OutputStream os = createAppearanceStream(doc);

        setDefaultFont();
        scaleFontHeight();

        // Unlike the item path, the fill colour is always attempted here and
        // completeAppearanceStream is always told a fill was used.
        setFillColor(fillColor, os);

        // inputBorder here is a flag where only the value 1 means draw the border colour.
        boolean borderColorUsed = (1 == inputBorder);
        if (borderColorUsed) {
            setBorderColor(inputColor, os);
        }
        setBorderStyle(inputBorderWidth, scaleRatios, os);
        this.inputBorderWidth = inputBorderWidth;

        setTransformedRectangleFromTransformedValues(page, left, top, width, height, scaleRatios, os);

        setAnnotationOpacity(lineTransparent, os);

        // Passing null is only possible because fontused and fontHeight were filled above; an
        // uncached value would be read from the annotation.
        addText(null, scaleRatios);

        completeAppearanceStream(os, true, borderColorUsed);
        completeAnnotationCreation(note);

        return (PDAnnotationMarkup) this.nativeAnnotation;
    }

    @Override
    protected void setAnnotationOpacity(jiAnnotationItem annotation, OutputStream os) throws IOException {
        boolean lineTransparent = annotation.isLineTransparent();

        // For FileNet input with a border, the fill transparency flag decides opacity instead of
        // the line transparency flag.
        if (inputFormatHelper.isFileNet() && inputBorder) {
            lineTransparent = annotation.isTransparent();
        }

        setAnnotationOpacity(lineTransparent, os);
    }

    /**
     * When transparency is requested, sets stroking alpha 0.6 and fill alpha 0.5 both in the
     * annotation dictionary (CA, ca) and in a graphics state added to the stream resources, then
     * selects that state with the gs operator; otherwise nothing is written and everything stays
     * opaque.
     */
    protected void setAnnotationOpacity(boolean lineTransparent, OutputStream os) throws IOException {
        if (lineTransparent) {

            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();

            if (lineTransparent) {
                this.nativeAnnotation.getCOSObject().setFloat("CA", 0.6f);
                graphicsState.setStrokingAlphaConstant(0.6f);

                this.nativeAnnotation.getCOSObject().setFloat("ca", 0.5f);
                graphicsState.setNonStrokingAlphaConstant(0.5f);
            }

            // Adding the state to the resources yields its generated name, which the gs operator
            // must reference.
            COSName graphicsName = pdResources.add(graphicsState);
            os.write(("/" + graphicsName.getName() + " gs ").getBytes());
        }
    }

    @Override
    protected void setTransformedRectangle(PDPage page, jiAnnotationItem annotation, float[] scaleRatios, OutputStream os) throws IOException {

        float left      = annotation.getX();
        float top       = annotation.getY();
        float width     = annotation.getWidth();
        float height    = annotation.getHeight();

        // A zero-by-zero item takes its size from the text border width and height instead.
        if (width == 0f && height == 0f) {
            width = annotation.getTextBorderWidth();
            height = annotation.getTextBorderHeight();
        }

        setTransformedRectangleFromTransformedValues(page, left, top, width, height, scaleRatios, os);
    }

    /**
     * Returns the width at which text lines are wrapped, or a value of zero or less meaning no
     * wrapping. An item with its own size and no rotation wraps at its scaled width; with no own
     * size and no rotation it wraps at the crop box right edge, e.g. 612 - 100 = 512 for a box
     * starting at x 100. Rotated text returns -1, and annotation rotation picks a distance per
     * angle.
     */
    private float calculateMaximumLineLength(float ownWidth, float ownHeight, float left, float top, float width, float height, PDPage page, boolean isTextRotated, boolean hasAnnotRotation) {
        float length = 0;

        // A size of 0 or -1 on either side counts as no size of its own.
        if (ownWidth != 0 && ownHeight != 0 && ownWidth != -1 && ownHeight != -1 && !hasAnnotRotation && !isTextRotated) {
            length = (left + width) - left;
        } else {
            if (hasAnnotRotation && !isTextRotated) {
                switch (annotRotation) {
                    case 90:
                        length = page.getCropBox().getUpperRightY() - height;
                        break;
                    case 180:
                        length = left;
                        break;
                    case 270:
                        length = height;
                        break;
                    case 0:
                        break;
                }
            } else {
                if (isTextRotated) {
                    length = -1;
                } else {
                    length = page.getCropBox().getUpperRightX() - left;
                }
            }
        }

        return length;
    }

    /**
     * Scales the box into PDF units, widens it for the border, wraps the text, sizes and anchors
     * the box for rotation, flips it from a top-left origin to PDF's bottom-left origin, writes it
     * as a re path and stores it as the annotation rectangle.
     */
    protected void setTransformedRectangleFromTransformedValues(PDPage page, float left, float top, float width, float height, float[] scaleRatios, OutputStream os) throws IOException {
        float hDiff = scaleRatios[0];
        float vDiff = scaleRatios[1];
        float lineSize = getLineWidth(viewerAnnotation);
        // calculateNativeBorderWidth is inherited; its results are the border widths in PDF units
        // along each axis.
        float realLineSize = inputFormatHelper.convertPixelsToPoints(lineSize);
        int xBorderWidth = calculateNativeBorderWidth(realLineSize, hDiff);
        int yBorderWidth = calculateNativeBorderWidth(realLineSize, vDiff);
        boolean isTextRotated = (textRotation != 0);
        boolean hasAnnotRotation = (annotRotation != 0);

        float[] rect = new float[4];
            // xBorderWidth and yBorderWidth are ints, so the halving is integer division: a border
            // width of 1 shifts the corner by 0 while the size still grows by 1.
            rect[0] = left * scaleRatios[0] - (xBorderWidth / 2);
            rect[1] = top * scaleRatios[1] - (yBorderWidth / 2);

            // Rotated text gets a zero box here, which makes getAnnotRotationRectangle and
            // resizeRotatedTextBox size it from the text instead.
            if (!isTextRotated) {
                rect[2] = width * scaleRatios[0] + xBorderWidth;
                rect[3] = height * scaleRatios[1] + yBorderWidth;
            } else {
                rect[2] = 0;
                rect[3] = 0;
            }

        float maximumLineLength = calculateMaximumLineLength(width, height, rect[0], rect[1], rect[2], rect[3], page, isTextRotated, hasAnnotRotation);

        // Font height and font are resolved before wrapping because the line widths are measured
        // with them.
        int fontHeight = getPdfFontHeight(viewerAnnotation, scaleRatios);
        PDFont font = getPdfFontToUse(viewerAnnotation);

        ArrayList<String> lines = calculateLines(maximumLineLength, font, fontHeight);

        for (int i = 0; i < lines.size(); i++) {
            // getStringWidth is in thousandths of a text unit, so e.g. a width of 5000 at 12 pt
            // gives 5000 / 1000 * 12 = 60 points.
            float dd = font.getStringWidth(lines.get(i)) / 1000 * fontHeight;
            if (longestTextLine < dd) {
                longestTextLine = (int) dd;
            }
        }

        // Turns a missing size into one computed from the text and moves the anchor corner to
        // match the annotation rotation.
        rect = getAnnotRotationRectangle(page, rect, xBorderWidth, yBorderWidth, longestTextLine, fontHeight, lines.size(), annotRotation);

        if (isTextRotated) {
            rect = resizeRotatedTextBox(textRotation, annotRotation, longestTextLine, lines.size(), fontHeight, rect);
        }

        PDRectangle r = new PDRectangle();
        r.setLowerLeftX(rect[0]);
        // Flips y from top-down to PDF's bottom-up using the crop box height: with height 792, top
        // 100 and box height 50, the box runs from 642 to 692.
        r.setLowerLeftY(page.getCropBox().getHeight() - (rect[1] + rect[3]));
        r.setUpperRightX(rect[0] + rect[2]);
        r.setUpperRightY(page.getCropBox().getHeight() - rect[1]);

        // Appends the box as a rectangle path to the appearance stream; what paints it is decided
        // when the stream is completed.
        os.write((r.getLowerLeftX() + " " + r.getLowerLeftY() + " " + r.getWidth() + " " + r.getHeight() + " re ").getBytes());

        this.nativeAnnotation.setRectangle(r);
    }

    /**
     * Works on the array in place and returns it. With no size, the width becomes the longest line
     * plus the x border, and the height becomes lines times font height plus two y borders plus
     * 1.5; e.g. 3 lines at 12 pt with a border of 1 give 36 + 2 + 1.5 = 39.5. At 90 and 270
     * degrees width and height swap, and the origin moves so the box turns about the original
     * corner. Angles other than 0, 90, 180 and 270 leave the array unchanged.
     */
    private float[] getAnnotRotationRectangle(PDPage page, float[] rectangleSides, int xBorderWidth, int yBorderWidth, int longestTextLine, int fontHeight, int numberOfLines, int annotRotation) {
        float x = rectangleSides[0];
        float y = rectangleSides[1];
        float width = rectangleSides[2];
        float height = rectangleSides[3];
        switch(annotRotation) {
            case 0:
                if (height <= 0 || width <= 0) {
                    width = longestTextLine + xBorderWidth;
                    height = (fontHeight * numberOfLines) + (2 * yBorderWidth) + (DEFAULT_RECT_DIFFERENCE * 2);
                }
                rectangleSides[0] = x;
                rectangleSides[1] = y;
                rectangleSides[2] = width;
                rectangleSides[3] = height;
                return rectangleSides;
            case 90:
                if (height <= 0 || width <= 0) {
                    height = (fontHeight * numberOfLines) + (2 * yBorderWidth) + (DEFAULT_RECT_DIFFERENCE * 2);
                    width = longestTextLine + xBorderWidth;
                }
                // At 90 degrees the box extends to the left of the given x by its new width, which
                // is the old height.
                rectangleSides[0] = x - height;
                rectangleSides[1] = y;
                rectangleSides[2] = height;
                rectangleSides[3] = width;
                return rectangleSides;
            case 180:
                if (height <= 0 || width <= 0) {
                    width = longestTextLine + xBorderWidth;
                    height = (fontHeight * numberOfLines) + (2 * yBorderWidth) + (DEFAULT_RECT_DIFFERENCE * 2);
                }
                // At 180 degrees the given point becomes the far corner, so the origin moves back
                // by both width and height.
                rectangleSides[0] = x - width;
                rectangleSides[1] = y - height;
                rectangleSides[2] = width;
                rectangleSides[3] = height;
                return rectangleSides;
            case 270:
                if (height <= 0 || width <= 0) {
                    height = (fontHeight * numberOfLines) + (2 * yBorderWidth) + (DEFAULT_RECT_DIFFERENCE * 2);
                    width = longestTextLine + xBorderWidth;
                }
                rectangleSides[0] = x;
                rectangleSides[1] = y - width;
                rectangleSides[2] = height;
                rectangleSides[3] = width;
                return rectangleSides;
            default:
                return rectangleSides;
        }
    }

    /**
     * textHeight receives the number of lines, so tHt is the text block height in points. Diagonal
     * angles get a square whose side is the projected length plus the projected height; e.g. tLen
     * 100 and tHt 24 give about 70.71 + 16.97 = 87.68. The anchor then moves according to
     * annotRotation so that the box keeps the corner opposite the one that grows.
     */
    private float[] resizeRotatedTextBox(int textRotation, int annotRotation, int textLength, int textHeight, int fontHeight, float[] rectSides) {
        float width = rectSides[2];
        float height = rectSides[3];
        float tempX = rectSides[0];
        float tempY = rectSides[1];
        int tLen = textLength;
        int tHt = textHeight * fontHeight;
        switch(textRotation) {
            case 0:
                break;
            case 45:
            case 135:
            case 225:
            case 315:
                // The product is halved with int arithmetic before the square root, so odd squares
                // lose 0.5; e.g. tHt 24 gives sqrt(288).
                float diagonalHeight = (float) Math.sqrt((double) ((tHt * tHt) / 2));
                float diagonalWidth = (float) Math.sqrt((double) ((tLen * tLen) / 2));
                width = diagonalWidth + diagonalHeight;
                height = diagonalWidth + diagonalHeight;
                break;
            case 90:
            case 270:
                // A box with a negative side is rebuilt from the text size; otherwise the existing
                // sides are just swapped, truncated to whole points.
                if (rectSides[2] < 0 || rectSides[3] < 0) {
                    width = tHt;
                    height = tLen;
                } else {
                    width = (int) rectSides[3];
                    height = (int) rectSides[2];
                }
                break;
        }
        switch(annotRotation) {
            case 0:
                tempX = rectSides[0];
                tempY = rectSides[1];
                break;
            case 90:
                // At 90 degrees the right edge stays put and the box grows to the left.
                tempX = (rectSides[0] + rectSides[2]) - width;
                tempY = rectSides[1];
                break;
            case 180:
                tempX = (rectSides[0] + rectSides[2]) - width;
                tempY = (rectSides[1] + rectSides[3]) - height;
                break;
            case 270:
                tempX = rectSides[0];
                tempY = (rectSides[1] + rectSides[3]) - height;
                break;
        }
        rectSides[2] = width;
        rectSides[3] = height;
        rectSides[0] = tempX;
        rectSides[1] = tempY;
        return rectSides;
    }

    /**
     * Reads the lines computed by the rectangle step, so it must run after setTransformedRectangle
     * or setTransformedRectangleFromTransformedValues.
     */
    private void addText(jiAnnotationItem annotation, float[] scaleRatios)
            throws ParseException, IOException {
        setDSString(annotation, scaleRatios);
        setDAString(annotation, scaleRatios);
        setRDString();
        setAlignmentDictionary();

        // Every line, including the last, is followed by a newline; e.g. lines "ab" and "c" give
        // Contents "ab\nc\n".
        ArrayList<String> textContent = this.getLines();
        String text = "";
        for (int x = 0; x < textContent.size(); x++) {
            text += textContent.get(x);
            text += "\n";
        }

        ((PDAnnotationMarkup) this.nativeAnnotation).setContents(text);
    }

    private void setAlignmentDictionary() {
        int alignmentValue = getPdfTextAlignment();
        setAlignmentDictionary(alignmentValue);
    }

    private void setAlignmentDictionary(int alignmentValue) {
        // Q is the PDF quadding entry: 0 left, 1 centred, 2 right; any unrecognised value falls
        // back to 0.
        if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT) {
            ((PDAnnotationMarkup) this.nativeAnnotation).getCOSObject().setInt(COSName.Q, 2);
        } else if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE) {
            ((PDAnnotationMarkup) this.nativeAnnotation).getCOSObject().setInt(COSName.Q, 1);
        } else {
            ((PDAnnotationMarkup) this.nativeAnnotation).getCOSObject().setInt(COSName.Q, 0);
        }
    }

    /**
     * Builds the DS default style string in a CSS-like form, e.g. "font: Helvetica-Bold 12pt;
     * text-align:left; color:#000000", with a line-through declaration added when strike-through
     * is on.
     */
    private void setDSString(jiAnnotationItem annotation, float[] scaleRatios) throws ParseException, IOException {
        String fontPDFReference = getPdfFontToUse(annotation).getName();
        String fontHeightStringPart = String.valueOf(getPdfFontHeight(annotation, scaleRatios));
        String alignmentPart = getPdfTextAlignmentString();
        String colorPart = getPdfTextColorHex(annotation);
        String strikeThirghtPart = getPdfTextStrikeThrough(annotation);

        // The font part uses the PDF font name, not the resource name that DA uses.
        String ds = "font: " + fontPDFReference + " " + fontHeightStringPart + "pt;" + " text-align:" + alignmentPart.toLowerCase() + ";" + " color:" + colorPart + strikeThirghtPart;
        ((PDAnnotationMarkup) this.nativeAnnotation).getCOSObject().setString(COSName.DS, ds);
    }

    private void setRDString() throws ParseException {
        // Four copies of 0.75, one for each side's inner margin, stored as a single
        // space-separated string.
        String rdPart = String.valueOf(DEFAULT_RECT_DIFFERENCE) + " " + String.valueOf(DEFAULT_RECT_DIFFERENCE) + " " + String.valueOf(DEFAULT_RECT_DIFFERENCE) + " " + String.valueOf(DEFAULT_RECT_DIFFERENCE);
        ((PDAnnotationMarkup) this.nativeAnnotation).getCOSObject().setString(COSName.RD, rdPart);
    }

    /**
     * DA is only written when a text colour exists; without one the annotation has no DA entry.
     */
    private void setDAString(jiAnnotationItem annotation, float[] scaleRatios) throws ParseException, IOException {
        if (inputColor != null) {
            float[] components = inputColor.getColorComponents(new float[3]);

            String colorPart = String.valueOf(components[0]) + " " + String.valueOf(components[1]) + " " + String.valueOf(components[2]);

            String fontReferencePart = fontUsedReference;
            String fontHeightPart = String.valueOf(getPdfFontHeight(annotation, scaleRatios));

            // Produces e.g. "1.0 0.0 0.0 rg /F1 12 Tf": fill colour then font resource and size.
            String da = colorPart + " rg" + " /" + fontReferencePart + " " + fontHeightPart + " Tf";

            ((PDAnnotationMarkup) this.nativeAnnotation).getCOSObject().setString(COSName.DA, da);
        }
    }

    /**
     * Resolves the font once and caches it, so later calls return fontused without touching the
     * annotation. A missing font name, a font file the helper cannot find, or any loading failure
     * falls back to Helvetica Bold. A found file is loaded as TrueType with WinAnsi encoding and
     * registered in the stream resources to get its reference name.
     */
    private PDFont getPdfFontToUse(jiAnnotationItem annotation) throws IOException {
        InputStream ttf = null;
        if (fontused == null) {
            String fontName = annotation.getFontType().fontName;
            // For FileNet input the font name may instead be stored in the F_FONT_NAME custom
            // property.
            if (fontName == null && inputFormatHelper.isFileNet()) {
                fontName = annotation.getCustomProperty("F_FONT_NAME");
            }

            log("Embedded Print - Looking for font - " + fontName);
            String resultFont = fontHelper.getFontLocation(fontName);
            if (resultFont == null) {
                log("Embedded Print - Supplied font was not found, defaulting to Helvetica for text" + " annotations.");
                setDefaultFont();
            } else {
                try {
                    log("Embedded Print - Loading  font - " + fontName);
                    ttf = new FileInputStream(resultFont);
                    this.fontused = PDTrueTypeFont.load(this.doc, ttf, WinAnsiEncoding.INSTANCE);
                    fontUsedReference = pdResources.add(fontused).getName();
                } catch (Exception e) {
                    log("Embedded Print - An error occured while loading the supplied font, defaulting to" +
                            " Helvetica for text annotations.");
                    setDefaultFont();
                } finally {
                    // The font file stream is closed whether loading succeeded or not.
                    if (ttf != null) {
                        ttf.close();
                    }
                }
            }
        }
        return fontused;
    }

    /**
     * The fallback is the standard Type 1 Helvetica Bold, so no font file is needed; it is still
     * registered in the resources so DA and Tf have a name to reference.
     */
    private void setDefaultFont() {
        this.fontused = PDType1Font.HELVETICA_BOLD;
        this.fontUsedReference = pdResources.add(fontused).getName();
    }

    /**
     * The annotation is only read on the first call; scaleRatios is not used here, since scaling
     * goes through the field.
     */
    private int getPdfFontHeight(jiAnnotationItem annotation, float[] scaleRatios) {
        if (fontHeight == -1) {
            fontHeight = annotation.getActualFontHeight();
            scaleFontHeight();
        }
        return fontHeight;
    }

    /**
     * Scales the stored height in place by the vertical ratio and truncates it, e.g. 14 * 0.75 =
     * 10.5 becomes 10; calling it twice would scale twice, which is why callers only use it right
     * after the raw height is set.
     */
    private int scaleFontHeight() {
        return this.fontHeight = (int) (fontHeight * scaleRatios[1]);
    }

    private int getPdfTextAlignment() {
        return (inputAlignement != -1) ? inputAlignement : jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_LEFT;
    }

    /**
     * The unset value -1 and any unknown value map to LEFT, matching the Q fallback.
     */
    private String getPdfTextAlignmentString() {
        if (inputAlignement == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT) {
            return "RIGHT";
        } else if (inputAlignement == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE) {
            return "CENTER";
        } else {
            return "LEFT";
        }
    }

    private String getPdfTextColorHex(jiAnnotationItem annotation) throws ParseException {
        // No text colour gives black, as the appearance stream draws it ("0 g").
        if (inputColor == null) {
            return "#000000";
        }
        // Masking with 0xffffff drops the alpha byte that getRGB puts in the top bits.
        String colorHex = Integer.toHexString(inputColor.getRGB() & 0xffffff);

        // Pads to six digits. Example: 0x00ff00 becomes "ff00" and then "00ff00".
        while (colorHex.length() < 6) {
            colorHex = "0" + colorHex;
        }
        colorHex = "#" + colorHex;

        return colorHex;
    }

    private String getPdfTextStrikeThrough(jiAnnotationItem annotation) {
        if (inputStrikethrough) {
            return "; text-decoration: line-through";
        } else {
            return "";
        }
    }

    @Override
    protected int getLineWidth(jiAnnotationItem annotation) {
        int lineSize = 0;
        if (inputBorder && inputBorderWidth == 1) {
            lineSize = 1;
        }
        return lineSize;
    }

    @Override
    protected boolean setBorderColor(Color color, OutputStream os) throws IOException, ParseException {
        boolean colorSet = false;
        if (color != null) {
            float[] components = color.getColorComponents(new float[3]);
            if (os != null) {
                os.write((String.valueOf(components[0]) + " " + String.valueOf(components[1]) + " " + String.valueOf(components[2]) + " RG ").getBytes());
            }
            colorSet = true;
        }
        return colorSet;
    }

    @Override
    protected boolean setFillColor(Color color, OutputStream os) throws IOException, ParseException {
        boolean colorSet = false;
        if (color != null) {
            float[] components = inputFormatHelper.getColor(color).getColorComponents(new float[3]);
            PDColor pdColor = new PDColor(components, PDDeviceRGB.INSTANCE);

            ((PDAnnotationMarkup) nativeAnnotation).getCOSObject().setItem(COSName.IC, pdColor.toCOSArray());

            ((PDAnnotationMarkup) nativeAnnotation).setColor(pdColor);

            if (os != null) {
                os.write((String.valueOf(components[0]) + " " + String.valueOf(components[1]) + " " + String.valueOf(components[2]) + " rg ").getBytes());
            }

            colorSet = true;
        }
        return colorSet;
    }

    /**
     * Shrinks the annotation rectangle by 1.75 points on every side, e.g. a 100 by 50 box becomes
     * 96.5 by 46.5, and appends it as a re path so the caller can make it the clipping area; the
     * returned rectangle is the frame all text positions are measured against.
     */
    private PDRectangle setInnerRect(StringBuffer instructions) throws IOException {
        PDRectangle outerRectangle = this.nativeAnnotation.getRectangle();

        PDRectangle innerRectangle = new PDRectangle();
        innerRectangle.setLowerLeftX(outerRectangle.getLowerLeftX() + 1.75f);
        innerRectangle.setLowerLeftY(outerRectangle.getLowerLeftY() + 1.75f);
        innerRectangle.setUpperRightX(outerRectangle.getUpperRightX() - 1.75f);
        innerRectangle.setUpperRightY(outerRectangle.getUpperRightY() - 1.75f);
        instructions.append(String.valueOf(innerRectangle.getLowerLeftX()) + " " + String.valueOf(innerRectangle.getLowerLeftY()) + " " + String.valueOf(innerRectangle.getWidth()) + " " + String.valueOf(innerRectangle.getHeight()) + " re ");

        return innerRectangle;
    }

    /**
     * Only the RG and rg operators are accepted; any other operator string writes nothing.
     */
    protected void setAPTextColor(Color color, StringBuffer instructions, String colorOperator) throws IOException, ParseException {
        // No colour writes no operator, so the stream's default black stays.
        if (color != null && ("RG".equals(colorOperator) || "rg".equals(colorOperator))) {
            float[] colorComponents = color.getColorComponents(new float[3]);
            PDColor pdColor = new PDColor(colorComponents, PDDeviceRGB.INSTANCE);
            float[] components = pdColor.getComponents();

            String colorParamString = (String.valueOf(components[0]) +
                    " " + String.valueOf(components[1]) +
                    " " + String.valueOf(components[2]));
            instructions.append(colorParamString + " " + colorOperator + " ");
        }
    }

    /**
     * The call to getPdfFontToUse is made for its side effect of making sure fontUsedReference is
     * set before it is written into Tf.
     */
    private void setAPTextFont(jiAnnotationItem annotation, StringBuffer instructions, float[] scaleRatios) throws IOException {
        getPdfFontToUse(annotation);
        int fontHeight = getPdfFontHeight(annotation, scaleRatios);
        instructions.append("/" + fontUsedReference + " " + String.valueOf(fontHeight) + " Tf ");
    }

    /**
     * For a non-zero combined angle, writes a Tm text matrix [cos sin -sin cos tx ty] that rotates
     * the text counterclockwise and moves its origin to a corner of the clipped rectangle chosen
     * by angle. Angles not in the switch keep a translation of 0, 0.
     */
    private void handleTextRotation(jiAnnotationItem annotation, PDRectangle rect, float[] scaleRatios, ArrayList<String> lines, StringBuffer result) throws IOException {
        int finalTextRotation = getTextRotation();
        if (finalTextRotation == 0) {
            return;
        }
        double radAngle = Math.toRadians((double)finalTextRotation);

        float scaleX =      (float)Math.cos(radAngle);
        float skewX =       (float)Math.sin(radAngle);
        float skewY =       (float)-Math.sin(radAngle);
        float scaleY =      (float)Math.cos(radAngle);
        float translateX =  0;
        float translateY =  0;

        float fontHeight =  getPdfFontHeight(annotation, scaleRatios);
        // Despite the name, this is the height of the whole text block: lines times font height.
        float longestLine = lines.size() * fontHeight;
        double diagX, diagY;
        switch(finalTextRotation) {
            case 90:
                translateX = rect.getLowerLeftX();
                translateY = rect.getLowerLeftY();
                break;
            case 180:
                translateX = rect.getUpperRightX();
                translateY = rect.getLowerLeftY();
                break;
            case 270:
                translateX = rect.getLowerLeftX() + rect.getWidth();
                translateY = rect.getUpperRightY();
                break;
            case 45:
                // The offset is the block height projected at 45 degrees; e.g. 2 lines at 12 pt
                // give sqrt(24 * 24 / 2) = about 16.97.
                diagX = Math.sqrt((double) ((longestLine * longestLine) / 2));
                translateX = rect.getLowerLeftX();
                translateY = (float) (rect.getLowerLeftY() + diagX);
                break;
            case 315:
                diagX = Math.sqrt((double) ((longestLine * longestLine) / 2));
                translateX = (float) (rect.getLowerLeftX() + diagX);
                translateY = rect.getUpperRightY();
                break;
            case 225:
                diagX = Math.sqrt((double) ((longestLine * longestLine) / 2));
                translateX = rect.getUpperRightX();
                translateY = (float) (rect.getUpperRightY() - diagX);
                break;
            case 135:
                diagY = Math.sqrt((double) ((longestLine * longestLine) / 2));
                translateX = (float) (rect.getUpperRightX() - diagY);
                translateY = rect.getLowerLeftY();
                break;
        }
        result.append(String.format("%.2f", scaleX) + " " + String.format("%.2f", skewX) + " " + String.format("%.2f", skewY) + " " + String.format("%.2f", scaleY) + " " + String.format("%.2f", translateX) + " " + String.format("%.2f", translateY) + " Tm ");
    }
    /**
     * Combines both rotations: the annotation rotation is turned into its complement to 360, then
     * the text rotation is added and the sum reduced below 360. For example, annotation 90 and
     * text 45 give 270 + 45 = 315, and annotation 270 with text 90 gives 90 + 90 = 180.
     */
    private int getTextRotation() {
        int finalTextRotation = textRotation;
        if (annotRotation > 0) {
            finalTextRotation = 360 - annotRotation;
        } else {
            finalTextRotation = annotRotation;
        }
        finalTextRotation += textRotation;
        if (finalTextRotation != 0 && finalTextRotation >= 360) {
            // Subtracts whole turns with integer division, e.g. 400 becomes 40.
            finalTextRotation -= Math.abs(finalTextRotation / 360) * 360;
        }
        return finalTextRotation;
    }
    private void setTextualContent(StringBuffer instructions, String line) throws IOException {
        char[] textValues = line.toCharArray();
        String textLine = "";
        for (int j = 0; j < textValues.length; j++) {
            // Each char is written as an octal escape, which avoids escaping parentheses and
            // backslashes in the string literal. Chars above 255 are first mapped to their
            // single-byte code in the font's encoding.
            int code = textValues[j];
            if (code > 255) {
                code = fontused.encode(String.valueOf(textValues[j]))[0] & 0xff;
            }
            textLine += "\\" + Integer.toOctalString(code);
        }
        instructions.append("(" + textLine + ") Tj ");
    }

    /**
     * Splits the input text on newlines and wraps any line wider than finalRectWidth; a width of
     * zero or less turns wrapping off. The cut point is the width divided by the line's average
     * character width, at least 1, so words may be split; e.g. a 40-character line measuring 200
     * pt in a 100 pt width is cut after 20 characters.
     */
    private ArrayList<String> calculateLines(float finalRectWidth, PDFont tFont, int fontHeight)
        throws IOException {
        String[] lines =  jiUtil.unescape(this.inputTextString).split("\n");

        if (lines.length > 1) {
            // The result is always a fresh, growable list, because wrapping inserts new entries
            // into it.
            this.textualContent =  new ArrayList<>(Arrays.asList(lines));
        } else {
            this.textualContent = new ArrayList<>();
            this.textualContent.add(lines[0]);
        }

        if (finalRectWidth > 0) {
            for (int i = 0; i < this.textualContent.size(); i++) {
                float textLength = tFont.getStringWidth(this.textualContent.get(i)) / 1000 * fontHeight;
                if (textLength > finalRectWidth) {
                    int idx = Math.max(1, (int)(finalRectWidth / (textLength / this.textualContent.get(i).length())));
                    String str1 = this.textualContent.get(i).substring(0, idx);
                    String str2 = this.textualContent.get(i).substring(idx);
                    // Both branches put the remainder right after the cut line; since the loop
                    // bound grows, that remainder is itself checked and cut again on the next
                    // pass.
                    if (this.textualContent.size() <= i + 1) {
                        this.textualContent.set(i, str1);
                        this.textualContent.add(str2);
                    } else {
                        this.textualContent.set(i, str1);
                        this.textualContent.add(i + 1, str2);
                    }
                }
            }
        }
        return this.textualContent;
    }

    private ArrayList<String> getLines() {
        return this.textualContent;
    }

    /**
     * Returns the x at which a line starts for the current alignment, measured inside the clipped
     * rectangle. Unrotated centred text uses lower-left x plus half of the width left over; e.g.
     * lower-left 100, width 200 and text width 50 give 175. At 90, 270 and other non-straight
     * angles the rectangle height serves as the line length, since the text then runs along that
     * side.
     */
    private float getAlignmentStartPoint(jiAnnotationItem annotation, PDRectangle rect, float scaleRatios[],  String str)
        throws IOException {
        PDFont tFont = getPdfFontToUse(annotation);
        int alignmentValue = getPdfTextAlignment();
        int fontHeight = getPdfFontHeight(annotation, scaleRatios);
        int finalTextRotation = getTextRotation();
        float retX = rect.getLowerLeftX();
        float textLen = tFont.getStringWidth(str) / 1000 * fontHeight;
        switch (finalTextRotation) {
            case 0:
                if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT) {
                    retX = rect.getUpperRightX() - textLen;
                } else if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE) {
                    retX = rect.getLowerLeftX() + (rect.getWidth() / 2) - (textLen / 2);
                }
                break;
            case 90:
            case 270:
                if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT) {
                    retX = rect.getLowerLeftX() + (rect.getHeight() - textLen);
                } else if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE) {
                    retX = rect.getLowerLeftX() + ((rect.getHeight() - textLen) / 2);
                }
                break;
            case 180:
                if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT) {
                    retX = rect.getLowerLeftX() + (rect.getWidth() - textLen);
                } else if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE) {
                    retX = rect.getLowerLeftX() + ((rect.getWidth() - textLen) / 2);
                }
                break;
            default:
                if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT) {
                    retX = rect.getLowerLeftX() + (rect.getHeight() - textLen);
                } else if (alignmentValue == jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE) {
                    retX = rect.getLowerLeftX() + ((rect.getHeight() - textLen) / 2);
                }
                break;
        }
        return retX;
    }

    /**
     * Emits a Td move for line i. The first unrotated line goes to an absolute point whose
     * baseline sits 0.9 font heights below the top; after a Tm the move is relative to the rotated
     * origin instead. Later lines move relative to the start of the previous line: dx is the
     * difference between the two start points and dy is one font height down, e.g. right-aligned
     * lines starting at 250 and 270 give "20.0 -12.0 Td" at 12 pt.
     */
    private void setTextPositioning(jiAnnotationItem annotation, PDRectangle rect, StringBuffer instructions, float[] scaleRatios, int i, ArrayList<String> lines)
          throws IOException {
        int fontHeight = getPdfFontHeight(annotation, scaleRatios);
        float textYPos = 0;
        float textXPos = 0;
        if (i == 0) {
            if (getTextRotation() == 0) {
                float startPoint = getAlignmentStartPoint(annotation, rect, scaleRatios, lines.get(i));
                textYPos = (float) (rect.getUpperRightY() - (fontHeight * 0.90));
                instructions.append(String.valueOf(startPoint) + " " + String.valueOf(textYPos) + " Td ");
            } else {
                float startPoint = getAlignmentStartPoint(annotation, rect, scaleRatios, lines.get(i)) - rect.getLowerLeftX();
                instructions.append(String.valueOf(startPoint) + " " + String.valueOf(-(fontHeight * 0.90)) + " Td ");
            }
        } else {
            float startPointPrev = getAlignmentStartPoint(annotation, rect, scaleRatios, lines.get(i - 1));
            float startPointCurr = getAlignmentStartPoint(annotation, rect, scaleRatios, lines.get(i));
            textXPos = textXPos - (startPointPrev - startPointCurr);
            textYPos = textYPos - fontHeight;
            instructions.append(String.valueOf(textXPos) + " " + String.valueOf(textYPos) + " Td ");
        }
    }

    /**
     * Position and draw each line in order; positioning depends on the previous line, so lines
     * must be emitted in sequence.
     */
    protected void plotLines(jiAnnotationItem annotation, PDRectangle rect, StringBuffer instructions, float[] scaleRatios, ArrayList<String> lines)throws IOException, ParseException, NoninvertibleTransformException {
        for (int i = 0; i < lines.size(); i++) {
            setTextPositioning(annotation, rect, instructions, scaleRatios, i, lines);
            setTextualContent(instructions, lines.get(i));
        }
    }

    /**
     * Draws strike-through in the text colour with a line width of one tenth of the font height,
     * at least 1; e.g. 12 pt gives 1 and 25 pt gives 2. Each line is a separate path stroked with
     * S.
     */
    protected void plotStrikeThroughLines(jiAnnotationItem annotation, PDRectangle rect, StringBuffer instructions, float[] scaleRatios, ArrayList<String> lines)throws IOException, ParseException, NoninvertibleTransformException {
        if (this.inputStrikethrough) {
            int fontHeight = getPdfFontHeight(annotation, scaleRatios);
            setAPTextColor(inputColor, instructions, "RG");
            int temp = fontHeight / 10;
            if (temp <= 1) {
                temp = 1;
            }
            instructions.append(temp + " w ");
            for (int i = 0; i < lines.size(); i++) {
                setStrikeThrough(annotation, instructions, rect, scaleRatios, i, lines, fontHeight, temp);
                instructions.append("S ");
            }
        }
    }

    /**
     * The line runs at mid-height of text line i, lowered by the line width; e.g. top 700, 12 pt
     * font, width 1 and i 0 give 700 - 12 + 6 - 1 = 693. Its length is the measured text width
     * from the line's alignment start point, and both ends are moved by the same rotation as the
     * text.
     */
    private void setStrikeThrough(jiAnnotationItem annotation, StringBuffer instructions, PDRectangle rect, float[] scaleRatios, int i, ArrayList<String> lines, int fontHeight, int temp) throws IOException, ParseException, NoninvertibleTransformException {
        PDFont tFont = getPdfFontToUse(annotation);
        float textLen = tFont.getStringWidth(lines.get(i)) / 1000 * fontHeight;
        float x1 = getAlignmentStartPoint(annotation, rect, scaleRatios, lines.get(i));
        float y1 = rect.getUpperRightY() - ((i + 1) * fontHeight) + (fontHeight / 2) - temp;

        Point2D src1 = new Point2D.Float(x1, y1);
        Point2D dest1 = applyStrikeThroughRotation(annotation, rect, src1, lines.size());
        instructions.append(String.format("%.02f", dest1.getX()) + " " + String.format("%.02f", dest1.getY()) + " m ");

        float x2 = getAlignmentStartPoint(annotation, rect, scaleRatios, lines.get(i)) + textLen;
        float y2 = rect.getUpperRightY() - ((i + 1) * fontHeight) + (fontHeight / 2) - temp;

        Point2D src2 = new Point2D.Float(x2, y2);
        Point2D dest2 = applyStrikeThroughRotation(annotation, rect, src2, lines.size());
        instructions.append(String.format("%.02f", dest2.getX()) + " " + String.format("%.02f", dest2.getY()) + " l ");
    }

    /**
     * Maps a point laid out as for unrotated text to where rotated text puts it: builds a rotation
     * of 360 minus the angle about the top-left corner of the rectangle, adds a per-angle shift,
     * then applies the inverse. A rotation plus a translation always has an inverse, so invert
     * does not fail here. The block height uses the fontHeight field and numLines.
     */
    protected Point2D applyStrikeThroughRotation(jiAnnotationItem annotation, PDRectangle rect, Point2D src, int numLines)
        throws NoninvertibleTransformException {
        AffineTransform transform = new AffineTransform();
        int finalTextRotation = getTextRotation();
        Point2D dest = new Point2D.Float();
        // No rotation means the point is already right, so the input object is returned as is.
        if (finalTextRotation == 0) {
            return src;
        }

        double rad = Math.toRadians(360 - finalTextRotation);
        float rotateX = rect.getLowerLeftX();
        float rotateY = rect.getUpperRightY();
        float totalHeight = numLines * fontHeight;
        transform.rotate(rad, rotateX, rotateY);
        switch (finalTextRotation) {
            case 90:
                transform.translate(0, rect.getHeight());
                break;
            case 180:
                transform.translate(-(rect.getWidth()), rect.getHeight());
                break;
            case 270:
                transform.translate(-(rect.getWidth()), 0);
                break;
            case 45:
                double diagX = Math.sqrt((double)((totalHeight * totalHeight) / 2));
                transform.translate(0, rect.getHeight() - (diagX));
                break;
            case 315:
                diagX = Math.sqrt((double)((totalHeight * totalHeight) / 2));
                transform.translate(-diagX, 0);
                break;
            case 225:
                double diagY = Math.sqrt((double)((totalHeight * totalHeight) / 2));
                transform.translate(-rect.getWidth(), diagY);
                break;
            case 135:
                diagY = Math.sqrt((double)((totalHeight * totalHeight) / 2));
                transform.translate(-(rect.getWidth() - diagY), rect.getHeight());
                break;
        }
        transform.invert();
        transform.transform(src, dest);

        return dest;
    }

    /**
     * Draws four black one-point lines across the rectangle, inset 3 points on each side, starting
     * 25 points below the top and stepping up by 3 points; for annotation rotation 90 or 270 their
     * length is taken from the rectangle height. Each line goes through the same rotation mapping
     * as strike-through.
     */
    protected void plotNoteLines(PDRectangle rect, StringBuffer instructions) throws IOException, ParseException, NoninvertibleTransformException {
        setAPTextColor(Color.BLACK, instructions, "RG");
        int temp = 1;
        instructions.append(temp + " w ");

        float initialY = rect.getUpperRightY() - 25;
        for(int i = 0; i < 4; i++) {
            float appLen = rect.getUpperRightX() - 3 - (rect.getLowerLeftX() + 3);
            if(annotRotation == 90 || annotRotation == 270) {
                appLen = rect.getUpperRightY() - 3 - (rect.getLowerLeftY() + 3);
            }
            Point2D src = new Point2D.Float(rect.getLowerLeftX() + 3, initialY);
            Point2D dest = applyStrikeThroughRotation(viewerAnnotation, rect, src, 4);
            instructions.append(String.format("%.02f", dest.getX()) + " " + String.format("%.02f", dest.getY())+ " m ");

            src = new Point2D.Float(rect.getLowerLeftX() + 3 + appLen, initialY);
            dest = applyStrikeThroughRotation(viewerAnnotation, rect, src, 4);
            instructions.append(String.format("%.02f", dest.getX()) + " " + String.format("%.02f", dest.getY())+ " l ");

            instructions.append("S ");
            initialY += 3;
        }
    }

    @Override
    protected void writeAdditionalStreamData(OutputStream os) throws Exception {

        StringBuffer sb = new StringBuffer();
        sb.append("q ");
        sb.append("1 0 0 1 0 0 cm ");
        PDRectangle rect = setInnerRect(sb);
        // W with n makes the inner rectangle the clipping path without painting it, so text
        // outside the box is cut off.
        sb.append("W ");
        sb.append("n ");
        sb.append("0 g ");
        sb.append("0 G ");
        sb.append(getLineWidth(viewerAnnotation) + " w ");

        sb.append("BT ");

        ArrayList<String> lines = getLines();
        // The rotation matrix has to come right after BT so the Td moves that follow are made in
        // the rotated frame.
        handleTextRotation(viewerAnnotation, rect, this.scaleRatios, lines, sb);

        setAPTextFont(viewerAnnotation, sb, this.scaleRatios);
        setAPTextColor(inputColor, sb, "rg");

        plotLines(viewerAnnotation, rect, sb, this.scaleRatios, lines);
        sb.append("ET ");

        plotStrikeThroughLines(viewerAnnotation, rect, sb, this.scaleRatios, lines);

        if(isNote) {
            plotNoteLines(rect, sb);
        }

        // Restores the graphics state saved by q, so the clip and colours do not leak into what
        // the stream draws next.
        sb.append("Q ");
        os.write(sb.toString().getBytes());
    }
}

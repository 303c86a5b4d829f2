package ji.printer.annotations;

import java.io.IOException;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;

/**
 * Handles the Circle annotation type.
 * <p>
 * Circle annotations display an ellipse on the page. When opened, it displays a pop-up window containing the text of the associated
 * note.
 *
 */
public class PdfNativeCircleAnnotationType extends PdfNativeSquareAnnotationType {

    /**
     * Initializes a new instance of this class with the specified target PDF output format handler and trace logger.
     *
     * @param inputFormatHelper     the target PDF output format handler
     * @param logger            the trace logger
     */
    public PdfNativeCircleAnnotationType(AnnotationInputFormatHelper inputFormatHelper, TraceLogger logger) {
        super("Circle", inputFormatHelper, logger);
    }

    /**
     * Accepts a proprietary single annotation object and returns a native PDF annotation object.
     *
     * @param item  the source annotation
     * @param scaleRatios  a float array representing the source and target scale differences
     * @param page         the page that will receive the annotation
     * @param targetDoc    the destination PDF file
     * @return             a {@link PDAnnotationSet} instance with the transformed native annotation
     * @throws Exception   Any errors that to be signaled to the caller
     */
    @Override
    protected PDAnnotationSet translateAnnotationToNative(jiAnnotationItem item, float[] scaleRatios, PDPage page,
            PDDocument targetDoc) throws Exception {
        OutputStream stream = createAppearanceStream(targetDoc);
        // The order matters: the border style must be set before setCircleArcs, which reads the
        // border width back to inset the ellipse.
        setBorderStyle(getLineWidth(item), scaleRatios, stream);
        // This override writes no "re" operator, so the only path in the stream is the ellipse.
        setTransformedRectangle(page, item, scaleRatios, stream);
        boolean fillAnnot = setFillColor(item.getFillColor(), stream);
        boolean borderAnnot = setBorderColor(item.getColor(), getLineWidth(item), stream);
        setAnnotationOpacity(item, stream);
        // The arcs must come after the colour and opacity operators and before
        // completeAppearanceStream, which paints the path.
        setCircleArcs(stream);
        completeAppearanceStream(stream, fillAnnot, borderAnnot);
        completeAnnotationCreation(item);
        return new PDAnnotationSet(false, nativeAnnotation);
    }

    /**
     * Calculates the correct annotation rectangle coordinates for the target PDF file.
     *
     * @param page the current page where this annotation element will be added
     * @param item source annotation element
     * @param scaleRatios a float array representing the source and target scale differences
     * @param stream the current appeareance stream output stream.
     * @throws IOException Any errors that to be signaled to the caller
     */
    @Override
    protected void setTransformedRectangle(PDPage page, jiAnnotationItem item, float[] scaleRatios, OutputStream stream)
            throws IOException {
        float scaleWidth = scaleRatios[0];
        float scaleHeight = scaleRatios[1];

        float lineWidth = getLineWidth(item);
        float lineWidthInPoints = inputFormatHelper.convertPixelsToPoints(lineWidth);
        int borderWidthWidth =
                calculateNativeBorderWidth(lineWidthInPoints, scaleWidth);
        int borderWidthHeight =
                calculateNativeBorderWidth(lineWidthInPoints, scaleHeight);

        float orgX = item.getX();
        float orgY = item.getY();
        float radiusW = item.getRadiusW();
        float radiusH = item.getRadiusH();
        // The item gives a centre and radii; these convert them to a top-left corner and a full
        // size. For example, a centre of (50,40) with radii 10 and 5 gives a box at (40,35) of
        // size 20x10.
        float xx = orgX - radiusW;
        float yy = orgY - radiusH;
        float width = radiusW + radiusW;
        float height = radiusH + radiusH;

        float x0 = xx * scaleWidth - borderWidthWidth / 2;
        float y0 = yy * scaleHeight - borderWidthHeight / 2;
        // The same swapped width and height naming as in the base class applies here: width1 is
        // the vertical extent.
        float width1 = height * scaleHeight + borderWidthHeight;
        float height1 = width * scaleWidth + borderWidthWidth;

        PDRectangle transformedRect = new PDRectangle();
        transformedRect.setLowerLeftX(x0);
        transformedRect.setLowerLeftY(page.getCropBox().getHeight() - (y0 + width1));
        transformedRect.setUpperRightX(x0 + height1);
        transformedRect.setUpperRightY(page.getCropBox().getHeight() - y0);
        nativeAnnotation.setRectangle(transformedRect);
    }

    // Draws the ellipse inside the border as four Bezier curves and closes the path.
    private void setCircleArcs(OutputStream stream) throws IOException {
        PDRectangle currentCircleRect = nativeAnnotation.getRectangle();
        // The cast assumes that the Square type's createNativeAnnotation produces a
        // PDAnnotationSquareCircle.
        float lineWid = ((PDAnnotationSquareCircle) nativeAnnotation).getBorderStyle().getWidth();
        PDRectangle ellipseRect = new PDRectangle();
        // The ellipse is inset by one full border width on each side, so the stroke stays inside
        // the rectangle.
        ellipseRect.setLowerLeftX(currentCircleRect.getLowerLeftX() + lineWid);
        ellipseRect.setLowerLeftY(currentCircleRect.getLowerLeftY() + lineWid);
        ellipseRect.setUpperRightX(currentCircleRect.getUpperRightX() - lineWid);
        ellipseRect.setUpperRightY(currentCircleRect.getUpperRightY() - lineWid);

        String drawEllipseArcs = ellipseRect.getLowerLeftX()
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() / 2) + " m ";
        // The factors 0.777 and 0.222 place the control points near the quarter points, giving a
        // Bezier approximation of each quarter of the ellipse.
        drawEllipseArcs += (ellipseRect.getLowerLeftX() + " "
                + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() * 0.777f)
                + " " + (ellipseRect.getLowerLeftX() + ellipseRect.getWidth() * 0.222f)
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight())
                + " " + (ellipseRect.getLowerLeftX() + ellipseRect.getWidth() / 2)
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight())
                + " c ");
        drawEllipseArcs += ((ellipseRect.getLowerLeftX() + ellipseRect.getWidth() * 0.777f)
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight())
                + " " + (ellipseRect.getLowerLeftX() + ellipseRect.getWidth())
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() * 0.777f)
                + " " + (ellipseRect.getLowerLeftX() + ellipseRect.getWidth())
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() / 2) + " c ");
        drawEllipseArcs += ((ellipseRect.getLowerLeftX() + ellipseRect.getWidth())
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() * 0.222f)
                + " " + (ellipseRect.getLowerLeftX() + ellipseRect.getWidth() * 0.777f)
                + " " + ellipseRect.getLowerLeftY()
                + " " + (ellipseRect.getLowerLeftX() + ellipseRect.getWidth() / 2)
                + " " + ellipseRect.getLowerLeftY()
                + " c ");
        // The last curve returns to the start point at the left middle, and "h" closes the
        // subpath.
        drawEllipseArcs += ((ellipseRect.getLowerLeftX() + ellipseRect.getWidth() * 0.222f)
                + " " + ellipseRect.getLowerLeftY()
                + " " + ellipseRect.getLowerLeftX()
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() * 0.222f)
                + " " + ellipseRect.getLowerLeftX()
                + " " + (ellipseRect.getLowerLeftY() + ellipseRect.getHeight() / 2) + " c h ");

        stream.write(drawEllipseArcs.getBytes());
    }
}

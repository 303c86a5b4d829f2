package ji.printer.annotations;

import java.io.IOException;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.awt.jiRectangle;
import ji.logging.TraceLogger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;

/**
 * Handles Line annotation types.
 *
 */
public class PdfNativeLineAnnotationType extends PdfNativeMarkUpAnnotationType {

    /**
     * Initializes a new instance of this class with the specified target PDF output format handler and trace logger.
     *
     * @param inputFormatHelper     the target PDF output format handler
     * @param logger            the trace logger
     */
    public PdfNativeLineAnnotationType(AnnotationInputFormatHelper inputFormatHelper, TraceLogger logger) {
        super("Line", inputFormatHelper, logger);
    }

    /**
     * Initializes a new instance of this class with the specified annotation type, target PDF output format handler and trace logger.
     *
     * @param annotType the annotation type
     * @param inputFormatHelper     the target PDF output format handler
     * @param logger            the trace logger
     */
    public PdfNativeLineAnnotationType(String annotType, AnnotationInputFormatHelper inputFormatHelper,
            TraceLogger logger) {
        super(annotType, inputFormatHelper, logger);
    }

    /**
     * Creates the specific annotation object for this annotation type.
     *
     * @param annotType the base annotation type that this line annotation represents
     */
    @Override
    protected PDAnnotation createNativeAnnotation(String annotType) {
        PDAnnotationLine nativeLineAnnotation = new PDAnnotationLine();
        // The subtype is overwritten with annotType, so a subclass can reuse the line handling
        // under a different subtype name.
        nativeLineAnnotation.getCOSObject().setName(COSName.SUBTYPE, annotType);
        return nativeLineAnnotation;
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
        // The line points are written first, so the "m"/"l" path comes before the colour operators
        // in the stream.
        setLinePoints(item, page, scaleRatios, stream);
        setBorderStyle(getLineWidth(item), scaleRatios, stream);
        setTransformedRectangle(page, item, scaleRatios, stream);
        // This call passes no line width, unlike the Circle handler, so it resolves to a different
        // setBorderColor overload.
        boolean borderAnnot = setBorderColor(item.getColor(), stream);
        // Fill is applied only when the item is marked as filled; otherwise only the stroke is
        // painted.
        boolean fillAnnot = item.isFilled() ? setFillColor(item.getFillColor(), stream) : false;
        setAnnotationOpacity(item, stream);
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
        float lineWidth = getLineWidth(item);
        float lineWidthInPoints = inputFormatHelper.convertPixelsToPoints(lineWidth);
        int scaleX = (int) (lineWidthInPoints * scaleRatios[0]);
        int scaleY = (int) (lineWidthInPoints * scaleRatios[1]);
        // This is the same 12 pt cap as calculateNativeBorderWidth, written inline.
        int borderWidthWidth = scaleX > 12 ? 12 : scaleX;
        int borderWidthHeight = scaleY > 12 ? 12 : scaleY;

        jiRectangle lineBoundRect = item.getItemBounds();
        float x = lineBoundRect.x;
        float y = lineBoundRect.y;
        float w = lineBoundRect.width;
        float h = lineBoundRect.height;
        float x0 = x * scaleRatios[0] - borderWidthWidth / 2;
        float y0 = y * scaleRatios[1] - borderWidthHeight / 2;
        float h1 = h * scaleRatios[1] + borderWidthHeight;
        float w1 = w * scaleRatios[0] + borderWidthWidth;

        PDRectangle transformedRect = new PDRectangle();
        transformedRect.setLowerLeftX(x0);
        // The y value is flipped against the crop box height, and the box is padded by the border
        // width so the line caps fit inside it.
        transformedRect.setLowerLeftY(page.getCropBox().getHeight() - (y0 + h1));
        transformedRect.setUpperRightX(x0 + w1);
        transformedRect.setUpperRightY(page.getCropBox().getHeight() - y0);
        nativeAnnotation.setRectangle(transformedRect);
    }

    // x1,y1 -> m ; x2,y2 -> l
    protected COSArray setLinePoints(jiAnnotationItem item, PDPage page, float[] scaleRatios, OutputStream stream)
            throws IOException {
        float[] realPoints = retrieveLinePoints(item);
        COSArray linePoints;
        // retrieveLinePoints always returns four values, so this branch always runs and the null
        // result is never returned.
        if (realPoints.length > 0) {
            float[] adjustedLinePoints = new float[realPoints.length];
            for (int i = 0; i < realPoints.length; i += 2) {
                adjustedLinePoints[i] = realPoints[i] * scaleRatios[0];
                // Only x is scaled; y is scaled and then flipped against the crop box height. For
                // example, y = 100 with scale 1 on a crop height of 792 gives 692.
                adjustedLinePoints[i + 1] =
                        page.getCropBox().getHeight() - realPoints[i + 1] * scaleRatios[1];
            }
            linePoints = new COSArray();
            linePoints.setFloatArray(adjustedLinePoints);
            // The points are stored under the L key, and the stream draws
            // only the first segment from them.
            nativeAnnotation.getCOSObject().setItem(COSName.L, linePoints);
            String drawLine = ((COSFloat) linePoints.get(0)).floatValue() + " "
                    + ((COSFloat) linePoints.get(1)).floatValue() + " m ";
            drawLine += (((COSFloat) linePoints.get(2)).floatValue() + " "
                    + ((COSFloat) linePoints.get(3)).floatValue() + " l ");
            if (stream != null) {
                stream.write(drawLine.getBytes());
            }
        } else {
            linePoints = null;
        }
        return linePoints;
    }

    private float[] retrieveLinePoints(jiAnnotationItem src) {
        float[] linePoints = new float[4];
        linePoints[0] = src.getX();
        linePoints[1] = src.getY();
        linePoints[2] = src.getX2();
        linePoints[3] = src.getY2();
        return linePoints;
    }
}

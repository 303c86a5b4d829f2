package ji.printer.annotations;

import java.io.IOException;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;
import ji.util.jiUtil;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import valritor.logging.LogLineGenerator;

/**
 * Abstract base class for PDF native annotation type handlers.
 * <p>
 * Concrete implementations must provide appropriate values for the attributes of their annotation
 * elements.
 *
 */
public abstract class PdfNativeBaseAnnotationType {
    /**
     * Opacity percentage for shape fill.
     */
    protected static final float FILLOPACITY = 0.5f;

    /**
     * Opacity percentage for shape border.
     */
    protected static final float BORDEROPACITY = 0.6f;

    /**
     * Maximum width for annotation borders.
     */
    private static final int MAX_ANNOTATION_BORDERWIDTH_PT = 12;

    /**
     * PDFBox annotation element.
     */
    protected final PDAnnotation nativeAnnotation;

    /**
     * Handles conversion of relative annotation coordinates received from the viewer to proper
     * absolute coordinates in the current PDF file.
     */
    protected final AnnotationInputFormatHelper inputFormatHelper;

    /**
     * Used to write trace logs.
     */
    protected final TraceLogger logger;

    /**
     * Data structure used to draw the appearance representation of this annotation element.
     */
    protected PDAppearanceDictionary appeareanceDict;

    /**
     * Contains settings for the annotation's appearance stream.
     */
    protected PDResources pdResources;

    /**
     * Represents the content stream for this annotation element.
     */
    protected PDStream pdStream;

    /**
     * Initializes a new instance of this class with the specified annotation type, annotation coordinate position handler and trace
     * logger.
     *
     * @param annotType        the annotation type
     * @param inputFormatHelper  the annotation coordinate position handler
     * @param log          the trace logger
     */
    public PdfNativeBaseAnnotationType(String annotType, AnnotationInputFormatHelper inputFormatHelper,
            TraceLogger log) {
        // The helper is assigned before createNativeAnnotation runs, because that abstract call
        // reaches subclass code while this constructor is still running; subclass fields are not
        // yet set at that point.
        this.inputFormatHelper = inputFormatHelper;
        // createNativeAnnotation is a virtual call made from the constructor, so overrides must
        // not rely on their own instance fields, which are still unset here.
        this.nativeAnnotation = createNativeAnnotation(annotType);
        this.logger = log;
    }

    /**
     * Concrete subclasses must provide this method to create a new PDFBox annotation element.
     *
     * @param annotType the annotation type
     * @return a new annotation instance
     */
    protected abstract PDAnnotation createNativeAnnotation(String annotType);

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
    protected abstract PDAnnotationSet translateAnnotationToNative(jiAnnotationItem item, float[] scaleRatios, PDPage page,
            PDDocument targetDoc) throws Exception;

    /**
     * Sets final annotation element attributes.
     *
     * @param item source annotation element
     */
    protected void completeAnnotationCreation(jiAnnotationItem item) {
        String modifiedDate = item.getModifiedDateString();
        // Call the version that does not need the original jiAnnotation item. In this base class,
        // we
        // only need the modified date...
        completeAnnotationCreation(modifiedDate);
    }

    /**
     * Sets final annotation element attributes.
     *
     * @param modifiedDate the annotation modification date
     */
    protected void completeAnnotationCreation(String modifiedDate) {
        // Null and empty dates are both skipped, so the annotation keeps whatever modification
        // date PDFBox gave it instead of getting a blank one.
        if (modifiedDate != null && !modifiedDate.isEmpty()) {
            this.setModifiedDate(modifiedDate);
        }
        // The flags are set on every path, even when no date is given, so every annotation built
        // here is printable.
        this.setAnnotationFlags();
    }

    /**
     * Sets the annotation flags; only the Print flag (value 4) is set.
     */
    private void setAnnotationFlags() {
        // 00000100 = 4...
        nativeAnnotation.setAnnotationFlags(0x04);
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
    protected void setTransformedRectangle(PDPage page, jiAnnotationItem item, float[] scaleRatios, OutputStream stream)
            throws IOException {
        // scaleRatios must hold at least two entries: index 0 scales x and index 1 scales y.
        float scaleWidth = scaleRatios[0];
        float scaleHeight = scaleRatios[1];

        float lineWidth = getLineWidth(item);
        float lineWidthInPoints = inputFormatHelper.convertPixelsToPoints(lineWidth);
        // The border widths are whole points and capped at 12; for example, 5 pt at scale 3.0
        // gives 15, which is stored as 12.
        int borderWidthWidth =
                calculateNativeBorderWidth(lineWidthInPoints, scaleWidth);
        int borderWidthHeight =
                calculateNativeBorderWidth(lineWidthInPoints, scaleHeight);

        float orgX = item.getX();
        float orgY = item.getY();
        float orgWidth = item.getWidth();
        float orgHeight = item.getHeight();
        // borderWidthWidth / 2 is integer division, so an odd width of 5 shifts the origin by 2,
        // not 2.5.
        float x0 = orgX * scaleWidth - borderWidthWidth / 2;
        float y0 = orgY * scaleHeight - borderWidthHeight / 2;
        // Despite their names, width holds the scaled vertical extent and height the scaled
        // horizontal extent; the rectangle below uses them in that swapped sense.
        float width = orgHeight * scaleHeight + borderWidthHeight;
        float height = orgWidth * scaleWidth + borderWidthWidth;

        PDRectangle transformedRect = new PDRectangle();
        transformedRect.setLowerLeftX(x0);
        // The source y axis points down and the PDF y axis points up, so y is flipped against the
        // crop box height. For example, with a crop height of 792, y0 = 100 and an extent of 50,
        // lowerLeftY = 642 and upperRightY = 692.
        transformedRect.setLowerLeftY(page.getCropBox().getHeight() - (y0 + width));
        transformedRect.setUpperRightX(x0 + height);
        transformedRect.setUpperRightY(page.getCropBox().getHeight() - y0);
        if (stream != null) {
            // The rectangle is written as a "re" path operator, and the fill or stroke operator
            // that paints it is added later by completeAppearanceStream.
            stream.write(((transformedRect.getLowerLeftX()
                    + " " + transformedRect.getLowerLeftY()
                    + " " + transformedRect.getWidth()
                    + " " + transformedRect.getHeight()
                    + " re ")).getBytes());
        }
        nativeAnnotation.setRectangle(transformedRect);
    }

    /**
     * Returns the line width to be used for a native annotation, given the thickness in points and the scale ratio.
     * <p>
     * The result is capped at {@link #MAX_ANNOTATION_BORDERWIDTH_PT}.
     *
     * @param lineWidthInPoints the line thickness in points
     * @param scaleRatio        the scale ratio
     * @return                  the scaled line width
     */
    protected int calculateNativeBorderWidth(float lineWidthInPoints, float scaleRatio) {
        // The cast truncates toward zero, so any width below 1 pt after scaling becomes 0.
        int result = (int) (lineWidthInPoints * scaleRatio);
        if (result > MAX_ANNOTATION_BORDERWIDTH_PT) {
            result = MAX_ANNOTATION_BORDERWIDTH_PT;
        }
        return result;
    }

    /**
     * Sets transparency percentages for the annotation shape.
     *
     * @param item  the annotation element
     * @param stream the current appeareance stream output stream.
     * @throws IOException Any errors that to be signaled to the caller
     */
    protected void setAnnotationOpacity(jiAnnotationItem item, OutputStream stream) throws IOException {
        boolean isTransBorder = item.isLineTransparent();
        boolean isTransBackground = item.isTransparent();
        // A graphics state is added to the resources and selected only when some transparency is
        // requested; otherwise the stream uses the default opacity of 1.
        if (isTransBorder || isTransBackground) {
            PDExtendedGraphicsState gState = new PDExtendedGraphicsState();
            if (isTransBorder) {
                // In the future could replace the raw property with a PDFBox method call if one is
                // added.
                nativeAnnotation.getCOSObject().setFloat(COSName.CA, BORDEROPACITY);
                gState.setStrokingAlphaConstant(BORDEROPACITY);
            }
            if (isTransBackground) {
                // In the future could replace the raw property with a PDFBox method call if one is
                // added.
                nativeAnnotation.getCOSObject().setFloat(COSName.CA_NS, FILLOPACITY);
                gState.setNonStrokingAlphaConstant(FILLOPACITY);
            }
            // pdResources is set only by createAppearanceStream, so that method must have run
            // before this one, or a NullPointerException follows.
            COSName gsName = pdResources.add(gState);
            // The stream must be non-null here, unlike in setTransformedRectangle, which checks
            // for null.
            stream.write(("/" + gsName.getName() + " gs ").getBytes());
        }
    }

    /**
     * Sets the modification date for this annotation.
     *
     * @param modifiedDate the date representation
     */
    private void setModifiedDate(String modifiedDate) {
        if (!jiUtil.isEmpty(modifiedDate)) {
            nativeAnnotation.setModifiedDate(modifiedDate);
        }
    }

    /**
     * Creates and sets the annotation's appearance stream.
     *
     * @param targetDoc the current PDF file to be annotated
     * @return an appearance stream
     * @throws IOException Any errors that to be signaled to the caller
     */
    protected OutputStream createAppearanceStream(PDDocument targetDoc) throws IOException {
        // This must be called before any drawing step, because those steps write to pdResources
        // and the stream, and completeAppearanceStream wraps pdStream.
        appeareanceDict = new PDAppearanceDictionary();
        pdResources = new PDResources();
        pdStream = new PDStream(targetDoc);
        return pdStream.createOutputStream();
    }

    /**
     * Completes appearance stream creation, sets the appearance stream to the annotation element.
     *
     * @param stream        the current stream being created with the annotation's appearance
     *                         contour data
     * @param fillAnnot     whether to fill this annotation element with color
     * @param borderAnnot   whether to paint the border of this annotation element
     * @throws Exception  general exception
     */
    protected void completeAppearanceStream(OutputStream stream, boolean fillAnnot, boolean borderAnnot)
            throws Exception {
        // Paint the path: fill and stroke, fill only, stroke only, or end it without painting.
        if (fillAnnot && borderAnnot) {
            // Only one painting operator ends the path: B fills and strokes, f fills, S strokes,
            // and n ends the path without painting it.
            stream.write(("B ").getBytes());
        } else if (fillAnnot) {
            stream.write(("f ").getBytes());
        } else if (borderAnnot) {
            stream.write(("S ").getBytes());
        } else {
            stream.write(("n ").getBytes());
        }
        // Subclass drawing is appended after the painting operator, so it starts a new path rather
        // than extending the shape.
        writeAdditionalStreamData(stream);
        // Close the stream.
        stream.close();
        // Create a PDFormXObject form (that can be manipulated).
        PDFormXObject fleshOutAnnotDrawing = new PDFormXObject(pdStream);
        // The resources must be attached, because the stream names graphics states that are kept
        // in pdResources.
        fleshOutAnnotDrawing.setResources(pdResources);
        fleshOutAnnotDrawing.setFormType(1);
        // Create the appearance stream from the form.
        PDAppearanceStream appearanceStream = new PDAppearanceStream(fleshOutAnnotDrawing.getCOSObject());
        // The bounding box matches the annotation rectangle.
        appearanceStream.setBBox(nativeAnnotation.getRectangle());
        appeareanceDict.setNormalAppearance(appearanceStream);
        nativeAnnotation.setAppearance(appeareanceDict);
    }

    /**
     * Subclasses may use this method to write their own drawing operations to the content stream before it is completed.
     *
     * @param stream the current stream being created with the annotation's appearance
     * @throws Exception the general exception
     */
    protected void writeAdditionalStreamData(OutputStream stream)
            throws Exception {
        // Default implementation does nothing...
    }

    /**
     * Returns the annotation's line width.
     *
     * @param item  the annotation element
     * @return      the value of the line width of the annotation
     */
    protected int getLineWidth(jiAnnotationItem item) {
        return item.getLineWidth();
    }

    /**
     * Writes the specified message to the trace logger.
     *
     * @param message the message to be written
     */
    protected void log(final String message) {
        // The message is captured in a closure so the logger can build the line only when tracing
        // needs it.
        logger.traceLog(new LogLineGenerator() {

            @Override
            public String generateLogLine() {
                return message;
            }

        });
    }
}

package ji.printer.annotations;

import java.io.IOException;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.awt.jiPoint;
import ji.awt.jiRectangle;
import ji.logging.TraceLogger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

/**
 * <p>
 * This type is responsible for the generation of Poly type native annotation types in the PDF document in question. The
 * specifics of the generation are to be handled by the respective annotation subtypes extending this one in some cases.
 * Due to the closed nature of the polygon, this type accomplishes that by closing the shape with the appropriate PDF operator.
 * In contrast, polygons are not to be closed when translated into polylines. And that is the behavior managed by <code>PdfNativeOpenPolyAnnotationType</code>.
 * The PDF generation is performed in a multi-step procedure using the PDF Box library.
 * </p>
 */
public class PdfNativePolyAnnotationType extends PdfNativeMarkUpAnnotationType
{
    /**
     * Used only to descale marker line widths.
     */
    private final NativeAnnotationHelper nativeAnnotationHelper = new NativeAnnotationHelper();
    
    /**
     * <p>
     * Creates a Polygon annotation type.
     * </p>
     *     @param annotInputHelper The helper giving access to the input annotation format
     *     @param tracer The log aid used to obtain the stack trace
     */
    public PdfNativePolyAnnotationType(AnnotationInputFormatHelper annotInputHelper, TraceLogger tracer)
    {
        // Polygon subtype by default; subclasses pass their own name.
        super("Polygon", annotInputHelper, tracer);
    }
    
    public PdfNativePolyAnnotationType(String subtypeName, AnnotationInputFormatHelper annotInputHelper, TraceLogger tracer)
    { super(subtypeName, annotInputHelper, tracer); }
    
    @Override
    protected PDAnnotationSet translateAnnotationToNative(jiAnnotationItem annotation, float[] convFactor, PDPage page, PDDocument document) throws Exception
    {
        // The path operators are written after the width, colors and graphics state, which are not
        // allowed inside a path, so the paint operator written at completion strokes or fills it.
        OutputStream os = createAppearanceStream(document);
        
        // border style
        setBorderStyle(getLineWidth(annotation), convFactor, os); 
        
        // update rect...
        setTransformedRectangle(page, annotation, convFactor, os);
        
        // fill/border...
        boolean hasFillColor = setFillColor(annotation.getFillColor(), os);
        boolean hasBorderColor = setBorderColor(annotation.getColor(), os);
        setAnnotationOpacity(annotation, os);
        
        setPolygonPoints(annotation, page, convFactor, os);
        
        completeAppearanceStream(os, hasFillColor, hasBorderColor);
        completeAnnotationCreation(annotation);
        
        return new PDAnnotationSet(false, nativeAnnotation);
    }
    
    @Override
    protected void setTransformedRectangle(PDPage page, jiAnnotationItem annotation, float[] convFactor, OutputStream os) throws IOException
    {
        // The rectangle is widened by the line width, capped at 12 points per axis
        float widthLine = getLineWidth(annotation);
        float convertedLineWidth = inputFormatHelper.convertPixelsToPoints(widthLine);
        // Truncated to int, so half widths below are integer halves (7 / 2 = 3).
        int bWidth = (int)(convertedLineWidth * convFactor[0]);
        int bHeight = (int)(convertedLineWidth * convFactor[1]);
        if(bWidth > 12)
            bWidth = 12;
        if(bHeight > 12)
            bHeight = 12;
        
        jiRectangle bBox = annotation.getItemBounds();
        float x = bBox.x, y = bBox.y, w = bBox.width, h = bBox.height;
        float llx = (x * convFactor[0]) - bWidth / 2, lly = (y * convFactor[1]) - bHeight / 2;
        float totalHeight = (h * convFactor[1]) + bHeight;
        float totalWidth = (w * convFactor[0]) + bWidth;

        PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX(llx);
        // Input y grows downward while PDF y grows upward, so y is flipped against the crop box
        // height.
        rect.setLowerLeftY(page.getCropBox().getHeight() - (lly + totalHeight));
        rect.setUpperRightX(llx + totalWidth);
        rect.setUpperRightY(page.getCropBox().getHeight() - lly);
        nativeAnnotation.setRectangle(rect);
    }

    private COSArray setPolygonPoints(jiAnnotationItem annotation, PDPage page, float[] convFactor, OutputStream os) throws IOException
    {
        jiPoint[] ptList = annotation.getPolygon().getPointArray();
        COSArray polygonPoints = null;
        // An empty point list leaves VERTICES unset, writes no path and returns null.
        if(ptList.length > 0)
        {
            float[] floatArray = new float[ptList.length * 2];
            int k = 0;
            for(int j = 0; j < ptList.length; j++)
            {
                floatArray[k++] = ptList[j].x * convFactor[0];
                // This flip uses the media box height, while the rectangle uses the crop box; the
                // two agree only if the boxes have the same height.
                floatArray[k++] = page.getMediaBox().getHeight() - (ptList[j].y * convFactor[1]);
            }
            
            polygonPoints = new COSArray();
            polygonPoints.setFloatArray(floatArray);
            nativeAnnotation.getCOSObject().setItem(COSName.VERTICES, polygonPoints);
            
            // Path: move to the first vertex, then a line to each following one
            String aggregatedLines = ((COSFloat)polygonPoints.get(0)).floatValue() + " " + ((COSFloat)polygonPoints.get(1)).floatValue() + " m ";
            // Starts at the second vertex; a single point gives only a move with no lines.
            for(int j = 2; j < polygonPoints.size() - 1; j += 2)
                aggregatedLines += ((COSFloat)polygonPoints.get(j)).floatValue() + " " + ((COSFloat)polygonPoints.get(j + 1)).floatValue() + " l ";
            // Subclasses decide whether the path closes; the polyline version keeps it open.
            aggregatedLines = closePolygon(aggregatedLines);
            
            os.write(aggregatedLines.getBytes());
        }
        return polygonPoints;
    }
    
    /**
     * Appends the close operator to the accumulated path.
     */
    protected String closePolygon(String aggregatedLines)
    { return aggregatedLines += " h "; }    // 'h' closes the current subpath
    
    @Override
    protected int getLineWidth(jiAnnotationItem item)    // The value returned by this getter is used in several places in this class
    {
        int lw = super.getLineWidth(item);
        // Type 10 widths are descaled, with the flag true only for FileNet input that is not CE.
        if(item.getType() == jiAnnotationItem.FREEHAND)    // marker annotations
            lw = nativeAnnotationHelper.descaleLineWidth(lw, inputFormatHelper.isFileNet() && !inputFormatHelper.isCE());
        
        return lw;
    }
    
    @Override
    protected void setAnnotationOpacity(jiAnnotationItem annotation, OutputStream os) throws IOException
    {
        boolean opacityShape = annotation.isLineTransparent(), opacityFill = annotation.isTransparent();
        // Type 14 always gets a transparent fill, whatever its flag says.
        if(annotation.getType() == jiAnnotationItem.HIGHLIGHTPOLY)    // highlight annotations are always transparent
            opacityFill = true;
        // With neither flag set no graphics state is added and the annotation stays opaque.
        if(opacityShape || opacityFill)
        {
            // Stroking alpha 0.6, non-stroking alpha 0.5
            PDExtendedGraphicsState state = new PDExtendedGraphicsState();
            if(opacityShape)
            {
                // The dictionary alpha and the graphics state alpha are set together so viewers
                // with and without the appearance stream agree.
                nativeAnnotation.getCOSObject().setFloat("CA", 0.6f);
                state.setStrokingAlphaConstant(0.6f);
            }
            if(opacityFill)
            {
                nativeAnnotation.getCOSObject().setFloat("ca", 0.5f);
                state.setNonStrokingAlphaConstant(0.5f);
            }

            // The state is registered in the shared resources, and its generated name is what the
            // 'gs' operator refers to.
            COSName name = pdResources.add(state);
            os.write(("/" + name.getName() + " gs ").getBytes());
        }
    }
}

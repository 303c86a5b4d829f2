package ji.printer.annotations;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * <p>
 * This type is responsible for the generation of Square type native annotation types in the PDF document in question. Subtypes
 * extending this one may supply another subtype name through the constructor. The PDF generation is performed in a multi-step
 * procedure using the PDF Box library.
 * </p>
 */
public class PdfNativeSquareAnnotationType extends PdfNativeBaseAnnotationType
{
    /**
     * <p>
     * Creates a Square annotation type.
     * </p>
     *     @param annotInputHelper The helper giving access to the input annotation format
     *     @param tracer The log aid used to obtain the stack trace
     */
    public PdfNativeSquareAnnotationType(AnnotationInputFormatHelper annotInputHelper, TraceLogger tracer)
    { this("Square", annotInputHelper, tracer); }
    
    /**
     * Lets subclasses reuse the square drawing with another subtype name, such as a circle.
     */
    public PdfNativeSquareAnnotationType(String subtypeName, AnnotationInputFormatHelper annotInputHelper, TraceLogger tracer) 
    { super(subtypeName, annotInputHelper, tracer); }
    
    /**
     * PDAnnotationSquareCircle accepts the subtype name, so the same class serves square and
     * circle.
     */
    @Override
    protected PDAnnotation createNativeAnnotation(String subtype)
    { return new PDAnnotationSquareCircle(subtype); }
    
    @Override
    protected PDAnnotationSet translateAnnotationToNative(jiAnnotationItem annotation, float[] convFactor, PDPage page, PDDocument document) throws Exception
    {
        // Unlike the markup parent, this type writes the border width before the rectangle and
        // colors.
        OutputStream os = createAppearanceStream(document);
        
        setBorderStyle(getLineWidth(annotation), convFactor, os);
        setTransformedRectangle(page, annotation, convFactor, os);
        // fill/border...
        boolean hasFillColor = setFillColor(annotation.getFillColor(), os);
        // The line width is passed so a zero width border gets no stroke color.
        boolean hasBorderColor = setBorderColor(annotation.getColor(), getLineWidth(annotation), os);
        setAnnotationOpacity(annotation, os);
        
        completeAppearanceStream(os, hasFillColor, hasBorderColor);
        completeAnnotationCreation(annotation);
        
        return new PDAnnotationSet(false, nativeAnnotation);
    }
    
    /**
     * Writes to os without a null check, so a stream must always be supplied.
     */
    protected boolean setFillColor(Color interiorColor, OutputStream os) throws IOException, ParseException
    {
        if(interiorColor != null)
        {
            float[] fltArray = inputFormatHelper.getColor(interiorColor).getColorComponents(new float[3]);
            PDColor color = new PDColor(fltArray, PDDeviceRGB.INSTANCE);
            ((PDAnnotationSquareCircle)nativeAnnotation).setInteriorColor(color);
            os.write((String.valueOf(fltArray[0]) + ' ' + String.valueOf(fltArray[1]) + ' ' + String.valueOf(fltArray[2]) + " rg ").getBytes());
            return true;
        }
        else
            return false;
    }

    // The border color is only applied when the border has a positive width
    protected boolean setBorderColor(Color color, float lineWidth, OutputStream os) throws IOException, ParseException
    {
        // Null color returns false without touching the annotation.
        if(color != null)
        {
            float[] fltArray = inputFormatHelper.getColor(color).getColorComponents(new float[3]);
            // Negative widths count as zero; only a width that converts to more than 0 points gets
            // the C entry and 'RG'.
            if(inputFormatHelper.convertPixelsToPoints(lineWidth < 0 ? 0f : lineWidth) > 0f)
            {
                PDColor pdColor = new PDColor(fltArray, PDDeviceRGB.INSTANCE);
                ((PDAnnotationSquareCircle)nativeAnnotation).setColor(pdColor);
                os.write((String.valueOf(fltArray[0]) + ' ' + String.valueOf(fltArray[1]) + ' ' + String.valueOf(fltArray[2]) + " RG ").getBytes());
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }
    
    /**
     * Overrides the parent's float version to set the style on the square class; a null stream is
     * not allowed here.
     */
    protected void setBorderStyle(float borderWidth, float[] convFactor, OutputStream os) throws IOException
    {
        PDBorderStyleDictionary borderThickness = new PDBorderStyleDictionary();
        // Same clamp and horizontal scaling as the markup version, keeping the 'w' operator in
        // line with the border dictionary.
        float convertedBorderWidth = calculateNativeBorderWidth(inputFormatHelper.convertPixelsToPoints(borderWidth < 0f ? 0f : borderWidth), convFactor[0]);
        borderThickness.setWidth(convertedBorderWidth);

        ((PDAnnotationSquareCircle)nativeAnnotation).setBorderStyle(borderThickness);
        os.write((String.valueOf(convertedBorderWidth) + ' ' + 'w' + ' ').getBytes());
    }
}

package ji.printer.annotations;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;
import ji.util.jiUtil;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * <p>
 * This type is responsible for generating Markup native annotation types in the PDF document in question. Subtypes extending this one
 * supply the subtype name through the constructor. The PDF generation is performed in a multi-step procedure using the PDF Box library.
 * </p>
 */
public class PdfNativeMarkUpAnnotationType extends PdfNativeBaseAnnotationType
{
    /**
     * <p>
     * Constructor takes a <code>subtypeName</code> parameter in order to be able to create annotations for several subtypes.
     * </p>
     * 	@param subtypeName The subtype of the annotation this object will create native objects for
     * 	@param annotInputHelper The helper giving access to the input annotation format
     * 	@param tracer Log aid
     */
    public PdfNativeMarkUpAnnotationType(String subtypeName, AnnotationInputFormatHelper annotInputHelper, TraceLogger tracer)
    { super(subtypeName, annotInputHelper, tracer); }
    
    /**
     * Builds a plain markup annotation, so any markup subtype name passed to the constructor can
     * be produced without a dedicated PDFBox class.
     */
    @Override
    protected PDAnnotation createNativeAnnotation(String subtype)
    {
        // A generic markup annotation whose subtype is set directly in its dictionary
        PDAnnotationMarkup markupAnnotation = new PDAnnotationMarkup();
        // The subtype is written straight into the dictionary; the PDF viewer decides how to
        // render it from this name alone.
        markupAnnotation.getCOSObject().setName(COSName.SUBTYPE, subtype);
        
        return markupAnnotation;
    }
    
    @Override
    protected PDAnnotationSet translateAnnotationToNative(jiAnnotationItem annotation, float[] convFactor, PDPage page, PDDocument document) throws Exception
    {
        // The appearance stream is opened first because every following step appends its operators
        // to it, and the order of those operators is the drawing order.
        OutputStream os = createAppearanceStream(document);

        // border style
        setBorderStyle(getLineWidth(annotation), convFactor, os);
        
        // now rect...
        setTransformedRectangle(page, annotation, convFactor, os);
        
        // fill and border colors
        boolean hasFillColor = setFillColor(annotation.getFillColor(), os);
        // Fill and border flags are kept separately so the stream can be finished with the paint
        // operator matching which colors were actually set.
        boolean hasBorderColor = setBorderColor(annotation.getColor(), os);
        setAnnotationOpacity(annotation, os);
        
        // Must run after all operators are written; opacity has to precede it so the graphics
        // state applies to the painting.
        completeAppearanceStream(os, hasFillColor, hasBorderColor);
        completeAnnotationCreation(annotation);
        
        // False marks this as a single annotation, unlike the note type which returns true.
        return new PDAnnotationSet(false, nativeAnnotation);
    }
    
    // Sets the interior color (IC) and writes the non-stroking color operator
    protected boolean setFillColor(Color fillColor, OutputStream os) throws IOException, ParseException
    {
        // A null fill leaves IC unset and writes no operator, and the caller then paints without
        // fill.
        if(fillColor != null)
        {
            // The fill color passes through the input helper, unlike the border color below, which
            // is used as given.
            float[] fltArray = inputFormatHelper.getColor(fillColor).getColorComponents(new float[3]);
            PDColor color = new PDColor(fltArray, PDDeviceRGB.INSTANCE);
            ((PDAnnotationMarkup)nativeAnnotation).getCOSObject().setItem(COSName.IC, color.toCOSArray());
            // A null stream still updates the annotation dictionary; only the appearance operators
            // are skipped.
            if(os != null)
                os.write((String.valueOf(fltArray[0]) + ' ' + String.valueOf(fltArray[1]) + ' ' + String.valueOf(fltArray[2]) + " rg ").getBytes());
            return true;
        }
        else
            return false;
    }
    
    // Sets the annotation color and writes the stroking color operator
    protected boolean setBorderColor(Color borderColor, OutputStream os) throws IOException, ParseException
    {
        // A null border color skips both the C entry and the stroking operator.
        if(borderColor != null)
        {
            float[] fltArray = borderColor.getColorComponents(new float[3]);
            PDColor color = new PDColor(fltArray, PDDeviceRGB.INSTANCE);
            ((PDAnnotationMarkup)nativeAnnotation).setColor(color);
            if(os != null)
                os.write((String.valueOf(fltArray[0]) + ' ' + String.valueOf(fltArray[1]) + ' ' + String.valueOf(fltArray[2]) + " RG ").getBytes());
            return true;
        }
        else
            return false;
    }
    
    /**
     * Overload taking the line width as text, parsed before delegating to the float version.
     */
    protected void setBorderStyle(String lineWidth, float[] convFactor, OutputStream os) throws IOException
    {
        setBorderStyle(parseFloat(lineWidth), convFactor, os);
    }

    /**
     * An empty string gives -1, which the float overload treats as a zero width; a non-numeric
     * string throws NumberFormatException.
     */
    protected float parseFloat(String lineWidth)
    {
        float borderWidth = -1;
        
        // An empty line width yields -1
        if(!jiUtil.isEmpty(lineWidth))
            borderWidth = Float.parseFloat(lineWidth);
        
        return borderWidth;
    }

    protected void setBorderStyle(float borderWidth, float[] convFactor, OutputStream os) throws IOException
    {
        PDBorderStyleDictionary borderULine = new PDBorderStyleDictionary();
        // Negative widths are clamped to 0 before the pixel to point conversion, and only the
        // horizontal factor scales the width.
        float convertedBorderWidth = calculateNativeBorderWidth(inputFormatHelper.convertPixelsToPoints(borderWidth < 0f ? 0f : borderWidth), convFactor[0]);
        borderULine.setWidth(convertedBorderWidth);

        PDAnnotationMarkup markupAnnotation = (PDAnnotationMarkup)nativeAnnotation;
        markupAnnotation.setBorderStyle(borderULine);
        
        // The same converted width goes to the border style and to the 'w' operator so the
        // dictionary and appearance agree.
        if(os != null)
            os.write((String.valueOf(convertedBorderWidth) + " w ").getBytes());
    }
}

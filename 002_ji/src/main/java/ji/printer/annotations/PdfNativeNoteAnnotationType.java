package ji.printer.annotations;

import java.awt.Color;

import ji.annotate.api.jiAnnotationItem;
import ji.logging.TraceLogger;
import ji.util.jiUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * <p>
 * This type is responsible for the generation of Note type native annotations in the PDF document in question. The PDF generation is
 * performed in a multi-step procedure using the PDF Box library.
 * </p>
 */
public class PdfNativeNoteAnnotationType extends PdfNativeTextAnnotationType
{
    /**
     * <p>
     * This is the only constructor for this annotation.
     * </p>
     *     @param annotInputHelper The helper giving access to the input annotation format
     *     @param fontFinderHelper The helper used to find fonts for the note text
     *     @param tracer The log aid used to obtain the stack trace
     */
    public PdfNativeNoteAnnotationType(AnnotationInputFormatHelper annotInputHelper, AnnotationFontFinderHelper fontFinderHelper, TraceLogger tracer)
    { super(annotInputHelper, fontFinderHelper, tracer); }
    
    /**
     * No override behaviour; the text parent creates the annotation.
     */
    @Override
    protected PDAnnotation createNativeAnnotation(String subtype)
    { return super.createNativeAnnotation(subtype); }
    
    @Override
    protected PDAnnotationSet translateAnnotationToNative(jiAnnotationItem annotation, float[] convFactor, PDPage page, PDDocument document) throws Exception
    {
        // Set before the helper runs; the helper sets it again after creating its own native
        // annotation.
        nativeAnnotation.setReadOnly(true);    // Also set by generateNoteIdAnnot()

        // Anchor, size and note id drive a text annotation drawn in place of the note.
        generateNoteIdAnnot(annotation, page, convFactor, document, annotation.getNoteId());
        
        // True tells the caller the result differs from a single plain markup annotation.
        return new PDAnnotationSet(true, nativeAnnotation);
    }
    
    private void generateNoteIdAnnot(jiAnnotationItem annotation, PDPage page, float[] convFactor, PDDocument document, String noteId) throws Exception
    {
        // Anchor point and size of the note, adjusted below for the page rotation
        float leftNote = (float)annotation.getItemBounds().getRect().getMinX(), topNote = (float)annotation.getItemBounds().getRect().getMinY();
        float width = (float)annotation.getPolygon().getBounds().getWidth();
        float height = (float)annotation.getPolygon().getBounds().getHeight();
        // Offset passed to the text creation, smaller for FileNet input.
        int dt = inputFormatHelper.isFileNet() ? 7 : 25;
        
        // 360 - rot maps the page rotation to a counter rotation; rotation 0 gives 360 and keeps
        // the unrotated defaults.
        int rot = page.getRotation();
        // A 270 degree page: anchor at the right edge and width and height swapped, since the box
        // is drawn sideways.
        if(360 - rot == 90)
        {
            leftNote = (float)annotation.getItemBounds().getRect().getMaxX();
            topNote = (float)annotation.getItemBounds().getRect().getMinY();
            width = (float)annotation.getPolygon().getBounds().getHeight();
            height = (float)annotation.getPolygon().getBounds().getWidth();
        }
        else if(360 - rot == 180)
        {
            // A 180 degree page anchors at the opposite corner with the size unchanged.
            leftNote = (float)annotation.getItemBounds().getRect().getMaxX();
            topNote = (float)annotation.getItemBounds().getRect().getMaxY();
        }
        else if(360 - rot == 270)
        {
            // A 90 degree page anchors at the bottom left and swaps width and height.
            leftNote = (float)annotation.getItemBounds().getRect().getMinX();
            topNote = (float)annotation.getItemBounds().getRect().getMaxY();
            width = (float)annotation.getPolygon().getBounds().getHeight();
            height = (float)annotation.getPolygon().getBounds().getWidth();
        }
        
        // Fixed black text, line width 1, left aligned; the modified date and note id are passed
        // as text content.
        createNativeAnnotation(1, leftNote, topNote, width, height, annotation.getFillColor(), Color.BLACK, 1, false, "LEFT", annotation.getModifiedDateString(), noteId, dt, convFactor, page, document, true);
        // Contents is only set for a non-empty note id, leaving any existing contents otherwise.
        if(!jiUtil.isEmpty(noteId))
            nativeAnnotation.setContents(noteId);
        nativeAnnotation.setReadOnly(true);
    }
}

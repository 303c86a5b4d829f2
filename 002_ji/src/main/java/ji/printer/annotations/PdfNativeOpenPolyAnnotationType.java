package ji.printer.annotations;

import ji.logging.TraceLogger;

/**
 * <p>
 * This type is responsible for the generation of OpenPoly (or PolyLine) type native annotation types in the PDF document in question. The
 * specifics of the generation are basically inherited from its parent class: the behavior here is to not close the path (notice the
 * overridden <code>closePolygon()</code> method).
 * </p>
 */
public class PdfNativeOpenPolyAnnotationType extends PdfNativePolyAnnotationType
{
    /**
     * PolyLine subtype, reusing the polygon drawing but leaving the path open.
     */
    public PdfNativeOpenPolyAnnotationType(AnnotationInputFormatHelper annotInputHelper, TraceLogger tracer)
    { super("PolyLine", annotInputHelper, tracer); }

    @Override
    protected String closePolygon(String poly)    // Polylines stay open
    { return poly; }
}

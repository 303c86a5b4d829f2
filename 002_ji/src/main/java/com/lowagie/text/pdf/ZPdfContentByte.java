package com.lowagie.text.pdf;

import java.awt.Graphics2D;

public class ZPdfContentByte extends PdfContentByte {

    /**
     * Creates a new instance of ZPdfContentByte.
     * @param wr the writer to work with
     */    
    public ZPdfContentByte(PdfWriter wr) {
        super(wr);
    }
    
    /**
     * Gets a <CODE>Graphics2D</CODE> to create PDF vector graphics. This graphic still draws
     * on the underlying content.
     * @param width the width of the panel
     * @param height the height of the panel
     * @param mapper the font mapper to be used
     * @param convertImagesToJPEG convert the images with transparency, so they can be embedded with
     * JPEG compression.
     * @param quality the JPEG quality
     * @return a <CODE>Graphics2D</CODE>
     */    
    @Override
    public Graphics2D createGraphics(float width, float height, FontMapper mapper, boolean convertImagesToJPEG, float quality) {
        // The fourth flag is always false here, whatever mapper or JPEG options are given.
        return new ZPdfGraphics2D(this, width, height, mapper, false, convertImagesToJPEG, quality);
    }

    public Graphics2D createGraphics(float width, float height, FontMapper mapper) {
        return new ZPdfGraphics2D(this, width, height, mapper, false, false, 0);
    }
    
    /**
     * Outputs the color and the pattern to be used in the path painting operators.
     * @param p the pattern
     */    
    @Override
    public void setPatternFill(final PdfPatternPainter p) {
        // Stencil patterns need a colour, so they go through the overload with the pattern's
        // default colour.
        if (p.isStencil()) {
            setPatternFill(p, p.getDefaultColor());
            return;
        }
        checkWriter();
        PageResources prs = getPageResources();
        // a streaming writer writes the pattern itself
        PdfName name;
        // A streaming writer emits the pattern object itself. Otherwise the pattern is registered
        // with the normal writer.
        if (this.writer instanceof ZPdfPageStreamer)
        	name = ((ZPdfPageStreamer)this.writer).writeSimplePattern(p);
        else
        	name = this.writer.addSimplePattern(p);
        name = prs.addPattern(name, p.getIndirectReference());
        content.append(PdfName.PATTERN.getBytes()).append(" cs ").append(name.getBytes()).append(" scn").append_i(separator);
    }
    
    /**
     * Outputs the color and the pattern to be used in the path painting operators.
     * @param p the pattern
     */    
    @Override
    public void setPatternStroke(final PdfPatternPainter p) {
        // Same as the fill case, but it emits the stroke operators CS/SCN.
        if (p.isStencil()) {
            setPatternStroke(p, p.getDefaultColor());
            return;
        }
        checkWriter();
        PageResources prs = getPageResources();
        PdfName name;
        // a streaming writer writes the pattern itself
        if (this.writer instanceof ZPdfPageStreamer)
        	name = ((ZPdfPageStreamer)this.writer).writeSimplePattern(p);
        else
        	name = this.writer.addSimplePattern(p);
        name = prs.addPattern(name, p.getIndirectReference());
        content.append(PdfName.PATTERN.getBytes()).append(" CS ").append(name.getBytes()).append(" SCN").append_i(separator);
    }
}

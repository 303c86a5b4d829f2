package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Fill flags of a shape (property 0x1BF): each flag in the low 16 bits, and whether it is set at all
 * (the fUse flag) in the bit 16 places higher.
 */
public class FillStyleBooleanProperties
{
    public boolean fNoFillHitTest;
    public boolean fillUseRect;
    public boolean fillShape;
    public boolean fHitTestFill;
    public boolean fFilled;
    public boolean fUseShapeAnchor;
    public boolean fRecolorFillAsPicture;
    public boolean fUsefNoFillHitTest;
    public boolean fUsefillUseRect;
    public boolean fUsefillShape;
    public boolean fUsefHitTestFill;
    public boolean fUsefFilled;
    public boolean fUsefUseShapeAnchor;
    public boolean fUsefRecolorFillAsPicture;

    /**
     * Seven flags sit in bits 0 to 6 and their fUse flags in bits 16 to 22; other bits are
     * ignored. Example: 0x100010 sets fFilled and fUsefFilled.
     */
    public FillStyleBooleanProperties(long value)
    {
        fNoFillHitTest = (value & 0x1) != 0;
        fUsefNoFillHitTest = (value & 0x10000) != 0;
        fillUseRect = (value & 0x2) != 0;
        fUsefillUseRect = (value & 0x20000) != 0;
        fillShape = (value & 0x4) != 0;
        fUsefillShape = (value & 0x40000) != 0;
        fHitTestFill = (value & 0x8) != 0;
        fUsefHitTestFill = (value & 0x80000) != 0;
        fFilled = (value & 0x10) != 0;
        fUsefFilled = (value & 0x100000) != 0;
        fUseShapeAnchor = (value & 0x20) != 0;
        fUsefUseShapeAnchor = (value & 0x200000) != 0;
        fRecolorFillAsPicture = (value & 0x40) != 0;
        fUsefRecolorFillAsPicture = (value & 0x400000) != 0;
    }
}

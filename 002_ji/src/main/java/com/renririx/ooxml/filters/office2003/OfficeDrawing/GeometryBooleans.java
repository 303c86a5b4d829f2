package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Geometry flags of a shape (property 0x17F): each flag in the low 16 bits, and whether it is set at all
 * (the fUse flag) in the bit 16 places higher.
 */
public class GeometryBooleans
{
    public boolean fFillOK;
    public boolean fFillShadeShapeOK;
    public boolean fGtextOK;
    public boolean fLineOK;
    public boolean f3DOK;
    public boolean fShadowOK;
    public boolean fUsefFillOK;
    public boolean fUsefFillShadeShapeOK;
    public boolean fUsefGtextOK;
    public boolean fUsefLineOK;
    public boolean fUsef3DOK;
    public boolean fUsefShadowOK;

    /**
     * Six flags sit in bits 0 to 5 and their fUse flags in bits 16 to 21; other bits are ignored.
     * Example: 0x200020 sets fShadowOK and fUsefShadowOK.
     */
    public GeometryBooleans(long value)
    {
        fFillOK = (value & 0x1) != 0;
        fUsefFillOK = (value & 0x10000) != 0;
        fFillShadeShapeOK = (value & 0x2) != 0;
        fUsefFillShadeShapeOK = (value & 0x20000) != 0;
        fGtextOK = (value & 0x4) != 0;
        fUsefGtextOK = (value & 0x40000) != 0;
        fLineOK = (value & 0x8) != 0;
        fUsefLineOK = (value & 0x80000) != 0;
        f3DOK = (value & 0x10) != 0;
        fUsef3DOK = (value & 0x100000) != 0;
        fShadowOK = (value & 0x20) != 0;
        fUsefShadowOK = (value & 0x200000) != 0;
    }
}

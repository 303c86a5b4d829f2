package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Line flags of a shape (property 0x1FF): each flag in the low 16 bits, and whether it is set at all
 * (the fUse flag) in the bit 16 places higher.
 */
public class LineStyleBooleans
{
    public boolean fNoLineDrawDash;
    public boolean fLineFillShape;
    public boolean fHitTestLine;
    public boolean fLine;
    public boolean fArrowheadsOK;
    public boolean fInsetPenOK;
    public boolean fInsetPen;
    public boolean fLineOpaqueBackColor;
    public boolean fUsefNoLineDrawDash;
    public boolean fUsefLineFillShape;
    public boolean fUsefHitTestLine;
    public boolean fUsefLine;
    public boolean fUsefArrowheadsOK;
    public boolean fUsefInsetPenOK;
    public boolean fUsefInsetPen;
    public boolean fUsefLineOpaqueBackColor;

    /**
     * Bits 7 and 8 and their fUse bits 23 and 24 are not read. fLineOpaqueBackColor sits in bit 9
     * with its fUse flag in bit 25. Example: 0x80008 sets fLine and fUsefLine.
     */
    public LineStyleBooleans(long value)
    {
        fNoLineDrawDash = (value & 0x1) != 0;
        fUsefNoLineDrawDash = (value & 0x10000) != 0;
        fLineFillShape = (value & 0x2) != 0;
        fUsefLineFillShape = (value & 0x20000) != 0;
        fHitTestLine = (value & 0x4) != 0;
        fUsefHitTestLine = (value & 0x40000) != 0;
        fLine = (value & 0x8) != 0;
        fUsefLine = (value & 0x80000) != 0;
        fArrowheadsOK = (value & 0x10) != 0;
        fUsefArrowheadsOK = (value & 0x100000) != 0;
        fInsetPenOK = (value & 0x20) != 0;
        fUsefInsetPenOK = (value & 0x200000) != 0;
        fInsetPen = (value & 0x40) != 0;
        fUsefInsetPen = (value & 0x400000) != 0;
        fLineOpaqueBackColor = (value & 0x200) != 0;
        fUsefLineOpaqueBackColor = (value & 0x2000000) != 0;
    }
}

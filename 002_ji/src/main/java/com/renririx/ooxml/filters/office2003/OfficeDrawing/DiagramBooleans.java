package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Diagram flags of a shape (property 0x53F): each flag in the low 16 bits, and whether it is set at all
 * (the fUse flag) in the bit 16 places higher.
 */
public class DiagramBooleans
{
    public boolean fPseudoInline;
    public boolean fDoLayout;
    public boolean fReverse;
    public boolean fDoFormat;
    public boolean fUsefPseudoInline;
    public boolean fUsefDoLayout;
    public boolean fUsefReverse;
    public boolean fUsefDoFormat;

    /**
     * Example: 0x10001 sets fPseudoInline and fUsefPseudoInline, while 0x1 alone sets the flag
     * with its fUse flag false.
     */
    public DiagramBooleans(long value)
    {
        fPseudoInline = (value & 0x1) != 0;
        fUsefPseudoInline = (value & 0x10000) != 0;
        fDoLayout = (value & 0x2) != 0;
        fUsefDoLayout = (value & 0x20000) != 0;
        fReverse = (value & 0x4) != 0;
        fUsefReverse = (value & 0x40000) != 0;
        fDoFormat = (value & 0x8) != 0;
        fUsefDoFormat = (value & 0x80000) != 0;
    }
}

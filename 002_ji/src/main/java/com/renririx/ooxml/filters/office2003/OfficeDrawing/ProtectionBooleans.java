package com.renririx.ooxml.filters.office2003.OfficeDrawing;

/**
 * Protection flags of a shape (property 0x7F): each flag in the low 16 bits, and whether it is set at all
 * (the fUse flag) in the bit 16 places higher.
 */
public class ProtectionBooleans
{
    public boolean fLockAgainstGrouping;
    public boolean fLockAdjustHandles;
    public boolean fLockText;
    public boolean fLockVertices;
    public boolean fLockCropping;
    public boolean fLockAgainstSelect;
    public boolean fLockPosition;
    public boolean fLockAspectRatio;
    public boolean fLockRotation;
    public boolean fLockAgainstUngrouping;
    public boolean fUsefLockAgainstGrouping;
    public boolean fUsefLockAdjustHandles;
    public boolean fUsefLockText;
    public boolean fUsefLockVertices;
    public boolean fUsefLockCropping;
    public boolean fUsefLockAgainstSelect;
    public boolean fUsefLockPosition;
    public boolean fUsefLockAspectRatio;
    public boolean fUsefLockRotation;
    public boolean fUsefLockAgainstUngrouping;

    /**
     * Ten flags sit in bits 0 to 9 and their fUse flags in bits 16 to 25; higher bits are ignored.
     * Example: 0x800080 sets fLockAspectRatio and fUsefLockAspectRatio, while 0x80 alone sets the
     * flag with its fUse flag false.
     */
    public ProtectionBooleans(long value)
    {
        fLockAgainstGrouping = (value & 0x1) != 0;
        fUsefLockAgainstGrouping = (value & 0x10000) != 0;
        fLockAdjustHandles = (value & 0x2) != 0;
        fUsefLockAdjustHandles = (value & 0x20000) != 0;
        fLockText = (value & 0x4) != 0;
        fUsefLockText = (value & 0x40000) != 0;
        fLockVertices = (value & 0x8) != 0;
        fUsefLockVertices = (value & 0x80000) != 0;
        fLockCropping = (value & 0x10) != 0;
        fUsefLockCropping = (value & 0x100000) != 0;
        fLockAgainstSelect = (value & 0x20) != 0;
        fUsefLockAgainstSelect = (value & 0x200000) != 0;
        fLockPosition = (value & 0x40) != 0;
        fUsefLockPosition = (value & 0x400000) != 0;
        fLockAspectRatio = (value & 0x80) != 0;
        fUsefLockAspectRatio = (value & 0x800000) != 0;
        fLockRotation = (value & 0x100) != 0;
        fUsefLockRotation = (value & 0x1000000) != 0;
        fLockAgainstUngrouping = (value & 0x200) != 0;
        fUsefLockAgainstUngrouping = (value & 0x2000000) != 0;
    }
}

package com.renririx.ooxml.filters.office2003.word;

/**
 * Group and shape flags (property 0x3BF): each flag in the low 16 bits, and whether it is set at all
 * (the fUse flag) in the bit 16 places higher.
 */
public class GroupShapeBooleans
{
    public boolean fPrint;
    public boolean fHidden;
    public boolean fOneD;
    public boolean fIsButton;
    public boolean fOnDblClickNotify;
    public boolean fBehindDocument;
    public boolean fEditedWrap;
    public boolean fScriptAnchor;
    public boolean fReallyHidden;
    public boolean fAllowOverlap;
    public boolean fUserDrawn;
    public boolean fHorizRule;
    public boolean fNoshadeHR;
    public boolean fStandardHR;
    public boolean fIsBullet;
    public boolean fLayoutInCell;
    public boolean fUsefPrint;
    public boolean fUsefHidden;
    public boolean fUsefOneD;
    public boolean fUsefIsButton;
    public boolean fUsefOnDblClickNotify;
    public boolean fUsefBehindDocument;
    public boolean fUsefEditedWrap;
    public boolean fUsefScriptAnchor;
    public boolean fUsefReallyHidden;
    public boolean fUsefAllowOverlap;
    public boolean fUsefUserDrawn;
    public boolean fUsefHorizRule;
    public boolean fUsefNoshadeHR;
    public boolean fUsefStandardHR;
    public boolean fUsefIsBullet;
    public boolean fUsefLayoutInCell;

    /**
     * Flag bit k pairs with its fUse bit k+16. For example, fPrint is 0x1 and fUsefPrint is
     * 0x10000, so 0x10001 sets both and 0x1 leaves fUsefPrint false.
     */
    public GroupShapeBooleans(long value)
    {
        fPrint = (value & 0x1) != 0;
        fUsefPrint = (value & 0x10000) != 0;
        fHidden = (value & 0x2) != 0;
        fUsefHidden = (value & 0x20000) != 0;
        fOneD = (value & 0x4) != 0;
        fUsefOneD = (value & 0x40000) != 0;
        fIsButton = (value & 0x8) != 0;
        fUsefIsButton = (value & 0x80000) != 0;
        fOnDblClickNotify = (value & 0x10) != 0;
        fUsefOnDblClickNotify = (value & 0x100000) != 0;
        fBehindDocument = (value & 0x20) != 0;
        fUsefBehindDocument = (value & 0x200000) != 0;
        fEditedWrap = (value & 0x40) != 0;
        fUsefEditedWrap = (value & 0x400000) != 0;
        fScriptAnchor = (value & 0x80) != 0;
        fUsefScriptAnchor = (value & 0x800000) != 0;
        fReallyHidden = (value & 0x100) != 0;
        fUsefReallyHidden = (value & 0x1000000) != 0;
        fAllowOverlap = (value & 0x200) != 0;
        fUsefAllowOverlap = (value & 0x2000000) != 0;
        fUserDrawn = (value & 0x400) != 0;
        fUsefUserDrawn = (value & 0x4000000) != 0;
        fHorizRule = (value & 0x800) != 0;
        fUsefHorizRule = (value & 0x8000000) != 0;
        fNoshadeHR = (value & 0x1000) != 0;
        fUsefNoshadeHR = (value & 0x10000000) != 0;
        fStandardHR = (value & 0x2000) != 0;
        fUsefStandardHR = (value & 0x20000000) != 0;
        fIsBullet = (value & 0x4000) != 0;
        fUsefIsBullet = (value & 0x40000000) != 0;
        fLayoutInCell = (value & 0x8000) != 0;
        // The int literal 0x80000000 widens to a long with bits 31 to 63 set. This test is
        // therefore true when any of those bits is set.
        fUsefLayoutInCell = (value & 0x80000000) != 0;
    }
}

package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The character formatting of a run of text (TextCFException), preceded in a style atom by the
 * run's length. Mask tells which fields are present; Style holds the bold (0x1), italic (0x2),
 * underline (0x4), shadow (0x10) and emboss (0x200) flags.
 */
public class CharacterRun
{
    public int Length;
    public int Mask;
    public int Style;
    public int TypefaceIdx;
    public int FEOldTypefaceIdx;
    public int ANSITypefaceIdx;
    public int SymbolTypefaceIdx;
    public int Size;
    public ColorIndexStruct Color;
    public int Position;
    public int pp10runid = -1;

    /** Reads a run of a style atom: its length, then the formatting. */
    public CharacterRun(VirtualStreamReader reader)
    {
        this(reader, false);
    }

    /** Reads the formatting; when noLength is set (master styles), the length field is not there. */
    public CharacterRun(VirtualStreamReader reader, boolean noLength)
    {
        // The master-style form starts directly at the mask.
        if (!noLength)
            Length = reader.ReadInt32();
        Mask = reader.ReadInt32();
        // Style is present when any bit of 0x3EB7 is set. None of those bits lies in bits 16 to
        // 23, which mark the later fields.
        if ((Mask & 0x3EB7) != 0)
            Style = reader.ReadUInt16();
        // Fields follow in stored order, not bit order: 16, 21, 22, 23, 17, 18, 19, 20. Reordering
        // these reads would misalign the rest.
        if (has(16))
            TypefaceIdx = reader.ReadUInt16();
        if (has(21))
            FEOldTypefaceIdx = reader.ReadUInt16();
        if (has(22))
            ANSITypefaceIdx = reader.ReadUInt16();
        if (has(23))
            SymbolTypefaceIdx = reader.ReadUInt16();
        if (has(17))
            Size = reader.ReadUInt16();
        if (has(18))
            Color = new ColorIndexStruct(reader.ReadInt32());
        if (has(19))
            Position = reader.ReadInt16();
        if (has(20))
            pp10runid = (int)(reader.ReadUInt32() & 0xF);
    }

    private boolean has(int bit)
    {
        return (Mask & (1 << bit)) != 0;
    }

    public boolean getTypefacePresent()
    {
        return has(16);
    }

    public boolean getFEOldTypefacePresent()
    {
        return has(21);
    }

    public boolean getANSITypefacePresent()
    {
        return has(22);
    }

    public boolean getSymbolTypefacePresent()
    {
        return has(23);
    }

    public boolean getSizePresent()
    {
        return has(17);
    }

    public boolean getColorPresent()
    {
        return has(18);
    }

    /** The PowerPoint 2000 run group (pp10runid), or -1 when the run has none. */
    public int getPP9RunGroup()
    {
        return pp10runid;
    }
}

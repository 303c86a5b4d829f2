package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The paragraph formatting of a run of text (TextPFException), preceded in a style atom by the
 * run's length and indent level. Mask tells which fields are present; they follow in the order
 * the file format gives.
 */
public class ParagraphRun
{
    public int Length;
    public int IndentLevel;
    public int Mask;
    public int BulletFlags;
    public char BulletChar;
    public int BulletTypefaceIdx;
    public int BulletSize;
    public ColorIndexStruct BulletColor;
    public int Alignment;
    public int LineSpacing;
    public int SpaceBefore;
    public int SpaceAfter;
    public int LeftMargin;
    public int Indent;
    public int DefaultTabSize;
    public int[] TabStops;
    public int FontAlign;
    public int WrapFlags;
    public int TextDirection;

    /** Reads a run of a style atom: its length and indent level, then the formatting. */
    public ParagraphRun(VirtualStreamReader reader)
    {
        this(reader, false);
    }

    /**
     * Reads the formatting; when noIndentField is set (master styles), the length and indent
     * level fields are not there.
     */
    public ParagraphRun(VirtualStreamReader reader, boolean noIndentField)
    {
        // Length and indent level come before the mask. The master-style form starts at the mask.
        if (!noIndentField)
        {
            Length = reader.ReadInt32();
            IndentLevel = reader.ReadUInt16();
        }
        Mask = reader.ReadInt32();
        // BulletFlags is present when any of bits 0 to 3 is set, but getHasBullet looks only at
        // bit 0.
        if ((Mask & 0x0F) != 0)
            BulletFlags = reader.ReadUInt16();
        // Fields follow in stored order, not bit order: 7, 4, 6, 5, 11 to 14, 8, 10, 15, 20, 16,
        // then 17 to 19 and 21. Reordering these reads misaligns everything after.
        if (has(7))
            BulletChar = reader.ReadUInt16();
        if (has(4))
            BulletTypefaceIdx = reader.ReadUInt16();
        if (has(6))
            BulletSize = reader.ReadInt16();
        if (has(5))
            BulletColor = new ColorIndexStruct(reader.ReadInt32());
        if (has(11))
            Alignment = reader.ReadUInt16();
        if (has(12))
            LineSpacing = reader.ReadInt16();
        if (has(13))
            SpaceBefore = reader.ReadInt16();
        if (has(14))
            SpaceAfter = reader.ReadInt16();
        if (has(8))
            LeftMargin = reader.ReadInt16();
        if (has(10))
            Indent = reader.ReadInt16();
        if (has(15))
            DefaultTabSize = reader.ReadUInt16();
        if (has(20))
        {
            // A count comes first, then that many four-byte stops. A count of 0 gives an empty
            // array, and without bit 20 TabStops stays null.
            int count = reader.ReadUInt16();
            TabStops = new int[count];
            for (int i = 0; i < count; i++)
                TabStops[i] = reader.ReadInt32();
        }
        if (has(16))
            FontAlign = reader.ReadUInt16();
        // One wrap word covers bits 17, 18 and 19 together.
        if ((Mask & 0xE0000) != 0)
            WrapFlags = reader.ReadUInt16();
        if (has(21))
            TextDirection = reader.ReadUInt16();
    }

    private boolean has(int bit)
    {
        return (Mask & (1 << bit)) != 0;
    }

    /** 1 with a bullet, 0 without, -1 when the run does not say. */
    public int getHasBullet()
    {
        // Returning -1 lets callers tell an unstated bullet from an explicit 0.
        if (!has(0))
            return -1;
        return (BulletFlags & 0x1) != 0 ? 1 : 0;
    }

    public boolean getBulletCharPresent()
    {
        return has(7);
    }

    public boolean getBulletHasFont()
    {
        return has(4);
    }

    public boolean getBulletHasSize()
    {
        return has(6);
    }

    public boolean getBulletHasColor()
    {
        return has(5);
    }

    public boolean getAlignmentPresent()
    {
        return has(11);
    }

    public boolean getLineSpacingPresent()
    {
        return has(12);
    }

    public boolean getSpaceBeforePresent()
    {
        return has(13);
    }

    public boolean getSpaceAfterPresent()
    {
        return has(14);
    }

    public boolean getLeftMarginPresent()
    {
        return has(8);
    }

    public boolean getIndentPresent()
    {
        return has(10);
    }

    public boolean getTextDirectionPresent()
    {
        return has(21);
    }
}

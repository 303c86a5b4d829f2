package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The ruler of a text: number of levels, default tab size, tab stops and, for each of the five
 * levels, left margin and first-line indent where the masks say they are set.
 */
public class TextRulerAtom extends Record
{
    public int cLevels;
    public int defaultTabSize;
    public int[] tabs = new int[0];
    public boolean fLeftMargin1, fLeftMargin2, fLeftMargin3, fLeftMargin4, fLeftMargin5;
    public boolean fIndent1, fIndent2, fIndent3, fIndent4, fIndent5;
    public int leftMargin1, leftMargin2, leftMargin3, leftMargin4, leftMargin5;
    public int indent1, indent2, indent3, indent4, indent5;

    public TextRulerAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // A value whose bit is clear stays 0. The f flags tell a set 0 from an absent one.
        int masks = Reader.ReadInt32();
        fLeftMargin1 = (masks & 0x8) != 0;
        fLeftMargin2 = (masks & 0x10) != 0;
        fLeftMargin3 = (masks & 0x20) != 0;
        fLeftMargin4 = (masks & 0x40) != 0;
        fLeftMargin5 = (masks & 0x80) != 0;
        fIndent1 = (masks & 0x100) != 0;
        fIndent2 = (masks & 0x200) != 0;
        fIndent3 = (masks & 0x400) != 0;
        fIndent4 = (masks & 0x800) != 0;
        fIndent5 = (masks & 0x1000) != 0;
        // The data order differs from the bit order: cLevels (0x2) comes before defaultTabSize
        // (0x1). Swapping these reads would shift every later field.
        if ((masks & 0x2) != 0)
            cLevels = Reader.ReadInt16();
        if ((masks & 0x1) != 0)
            defaultTabSize = Reader.ReadInt16();
        if ((masks & 0x4) != 0)
        {
            // An unsigned 16-bit count followed by one 32-bit value per tab. A count of 0 leaves
            // an empty array.
            int count = Reader.ReadUInt16();
            tabs = new int[count];
            for (int i = 0; i < count; i++)
                tabs[i] = Reader.ReadInt32();
        }
        // Margins and indents alternate by level (margin1, indent1, margin2 and so on), each
        // present only when its bit is set.
        if (fLeftMargin1) leftMargin1 = Reader.ReadInt16();
        if (fIndent1) indent1 = Reader.ReadInt16();
        if (fLeftMargin2) leftMargin2 = Reader.ReadInt16();
        if (fIndent2) indent2 = Reader.ReadInt16();
        if (fLeftMargin3) leftMargin3 = Reader.ReadInt16();
        if (fIndent3) indent3 = Reader.ReadInt16();
        if (fLeftMargin4) leftMargin4 = Reader.ReadInt16();
        if (fIndent4) indent4 = Reader.ReadInt16();
        if (fLeftMargin5) leftMargin5 = Reader.ReadInt16();
        if (fIndent5) indent5 = Reader.ReadInt16();
    }
}

package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The PowerPoint 2000 paragraph extras of a run group (TextPFException9): picture bullet and
 * automatic numbering. bulletAutoNumberScheme holds the scheme in its low 16 bits and the start
 * number in its high 16 bits.
 */
public class ParagraphRun9
{
    public int Mask;
    public int bulletBlipRef = -1;
    public int fBulletHasAutoNumber;
    public int bulletAutoNumberScheme;

    public ParagraphRun9(VirtualStreamReader reader)
    {
        Mask = reader.ReadInt32();
        // These fields follow one another in this order, whatever their bit values, so the
        // 0x2000000 test must stay between the 0x800000 and 0x1000000 tests.
        if ((Mask & 0x800000) != 0)
            bulletBlipRef = reader.ReadInt16();
        if ((Mask & 0x2000000) != 0)
            fBulletHasAutoNumber = reader.ReadUInt16();
        if ((Mask & 0x1000000) != 0)
        {
            int scheme = reader.ReadUInt16();
            int startAt = reader.ReadUInt16();
            // Scheme 3 starting at 2 gives 0x00020003. A start number above 0x7FFF makes the int
            // negative.
            bulletAutoNumberScheme = (scheme & 0xFFFF) | (startAt << 16);
        }
    }
}

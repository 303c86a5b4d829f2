package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * An entry of the section table (SED): where the section's properties (SEPX) are in the
 * WordDocument stream, 0xFFFFFFFF when it has none.
 */
public class SectionDescriptor
{
    public int fn;
    public long fcSepx;
    public int fnMpr;
    public long fcMpr;

    /**
     * The first 12 bytes are the fixed fields. Bytes up to length are skipped so the reader ends
     * at the next entry. fcSepx is read unsigned, so 0xFFFFFFFF stays positive.
     */
    public SectionDescriptor(VirtualStreamReader reader, int length)
    {
        fn = reader.ReadInt16();
        fcSepx = reader.ReadUInt32();
        fnMpr = reader.ReadInt16();
        fcMpr = reader.ReadUInt32();
        for (int i = 12; i < length; i++)
            reader.ReadByte();
    }
}

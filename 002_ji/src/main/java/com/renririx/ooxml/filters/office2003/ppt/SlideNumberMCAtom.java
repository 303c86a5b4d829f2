package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A slide number field at a position of a text.
 */
public class SlideNumberMCAtom extends Record
{
    public int Position;

    public SlideNumberMCAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // The character offset of the field within its text, read as a signed 32-bit value.
        Position = Reader.ReadInt32();
    }
}

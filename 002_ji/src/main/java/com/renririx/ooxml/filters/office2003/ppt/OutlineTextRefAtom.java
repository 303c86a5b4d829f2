package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * Refers a shape's text to the Index-th text of its slide in the slide list.
 */
public class OutlineTextRefAtom extends Record
{
    public int Index;

    public OutlineTextRefAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Callers must check this against the slide's number of texts. It is read as a signed
        // four-byte value.
        Index = Reader.ReadInt32();
    }
}

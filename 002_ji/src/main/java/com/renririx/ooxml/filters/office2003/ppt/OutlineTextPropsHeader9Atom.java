package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * Which text the PowerPoint 2000 paragraph settings after it belong to: the slide id and text type.
 */
public class OutlineTextPropsHeader9Atom extends Record
{
    public int slideIdRef;
    public int txType;

    public OutlineTextPropsHeader9Atom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // The slide id comes before the text type, and each is a signed four-byte value.
        slideIdRef = Reader.ReadInt32();
        txType = Reader.ReadInt32();
    }
}

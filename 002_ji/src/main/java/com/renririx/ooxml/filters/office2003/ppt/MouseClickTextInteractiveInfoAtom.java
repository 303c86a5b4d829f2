package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The text range, from start to end, that a mouse-click action applies to.
 */
public class MouseClickTextInteractiveInfoAtom extends Record
{
    public int start;
    public int end;

    public MouseClickTextInteractiveInfoAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Start is read before end, each as a signed four-byte value.
        start = Reader.ReadInt32();
        end = Reader.ReadInt32();
    }
}

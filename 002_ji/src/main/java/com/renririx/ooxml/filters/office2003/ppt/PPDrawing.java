package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A slide's drawing: the Office drawing container of its shapes.
 */
public class PPDrawing extends RegularContainer
{
    public PPDrawing(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // No fields of its own; the drawing container is its child record.
        super(reader, size, typeCode, version, instance);
    }
}

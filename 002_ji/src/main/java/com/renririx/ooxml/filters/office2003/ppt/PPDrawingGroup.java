package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The document's drawing group: the Office drawing group with the picture store.
 */
public class PPDrawingGroup extends RegularContainer
{
    public PPDrawingGroup(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // No fields of its own; the drawing group is its child record.
        super(reader, size, typeCode, version, instance);
    }
}

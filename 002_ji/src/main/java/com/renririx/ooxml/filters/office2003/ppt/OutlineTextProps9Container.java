package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * PowerPoint 2000 paragraph settings of one text of one slide: a header atom and the style atom.
 */
public class OutlineTextProps9Container extends RegularContainer
{
    public OutlineTextProps9Container(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // No fields of its own; the header atom and the style atom are its child records.
        super(reader, size, typeCode, version, instance);
    }
}

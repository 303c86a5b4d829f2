package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A binary programmable tag: its name and its data blob.
 */
public class ProgBinaryTag extends RegularContainer
{
    /**
     * All reading is left to RegularContainer. This class adds no fields of its own.
     */
    public ProgBinaryTag(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }
}

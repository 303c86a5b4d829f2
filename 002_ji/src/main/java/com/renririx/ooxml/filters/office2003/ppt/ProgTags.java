package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * Programmable tags of a document, slide or shape.
 */
public class ProgTags extends RegularContainer
{
    /**
     * Adds no fields. The tag records inside are read as children by RegularContainer.
     */
    public ProgTags(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }
}

package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The document's information list (DocInfoList), which holds programmable tags among others.
 */
public class List extends RegularContainer
{
    public List(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // No fields of its own; tags and other entries are its child records.
        super(reader, size, typeCode, version, instance);
    }
}

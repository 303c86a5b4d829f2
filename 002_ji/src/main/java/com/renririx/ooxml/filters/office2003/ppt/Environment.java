package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The document's environment (DocumentTextInfo): font collection, default text styles and ruler.
 */
public class Environment extends RegularContainer
{
    public Environment(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // No fields of its own; all of its content is in its child records.
        super(reader, size, typeCode, version, instance);
    }
}

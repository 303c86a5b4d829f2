package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The data of a binary tag; for the PowerPoint 2000 extension it holds records of its own.
 */
public class ProgBinaryTagDataBlob extends RegularContainer
{
    /**
     * Reads like any container. The nested records of the extension come out as its children.
     */
    public ProgBinaryTagDataBlob(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }
}

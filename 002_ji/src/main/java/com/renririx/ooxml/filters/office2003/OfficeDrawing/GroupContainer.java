package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A group of shapes (SpgrContainer): the group's own shape container first, then its members,
 * shapes or nested groups. Index is the group's position among its drawing's shapes.
 */
public class GroupContainer extends RegularContainer
{
    /**
     * This class never sets Index; it stays 0 until something assigns it.
     */
    public int Index;

    public GroupContainer(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }
}

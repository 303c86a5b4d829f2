package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.awt.Rectangle;

/**
 * The coordinate space of a group's children (FSPGR): left, top, right and bottom.
 */
public class GroupShapeRecord extends Record
{
    public Rectangle rcgBounds;

    public GroupShapeRecord(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        int left = Reader.ReadInt32();
        int top = Reader.ReadInt32();
        int right = Reader.ReadInt32();
        int bottom = Reader.ReadInt32();
        // The record holds corners, but Rectangle wants a size: left 10 and right 110 give x 10
        // and width 100.
        rcgBounds = new Rectangle(left, top, right - left, bottom - top);
    }
}

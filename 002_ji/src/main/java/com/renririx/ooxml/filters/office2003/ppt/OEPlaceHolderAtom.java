package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A placeholder of a shape: its position (id), its type (PlacementId) and size (0 full, 1 half, 2 quarter).
 */
public class OEPlaceHolderAtom extends Record
{
    public int Position;
    public int PlacementId;
    public int PlaceholderSize;

    public OEPlaceHolderAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        Position = Reader.ReadInt32();
        // Both bytes are read unsigned, 0 to 255, so a stored 0xFF is 255, not -1.
        PlacementId = Reader.ReadByte() & 0xFF;
        PlaceholderSize = Reader.ReadByte() & 0xFF;
    }
}

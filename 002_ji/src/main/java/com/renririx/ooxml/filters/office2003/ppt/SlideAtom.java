package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A slide's atom: layout, placeholder types, master and notes ids and flags (0x1 follows the master's objects, 0x2 its scheme, 0x4 its background).
 */
public class SlideAtom extends Record
{
    public int Layout;
    public byte[] PlaceholderTypes;
    public long MasterId;
    public long NotesId;
    public int Flags;

    public SlideAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        Layout = Reader.ReadInt32();
        // Always eight bytes, one placeholder type per slot.
        PlaceholderTypes = Reader.ReadBytes(8);
        // Ids are read unsigned into a long, so values above 0x7FFFFFFF stay positive and can
        // match FindMasterRecordById.
        MasterId = Reader.ReadUInt32();
        NotesId = Reader.ReadUInt32();
        // Only the low 16 bits are read. Bits beyond 0x1, 0x2 and 0x4 are kept but not named.
        Flags = Reader.ReadUInt16();
    }
}

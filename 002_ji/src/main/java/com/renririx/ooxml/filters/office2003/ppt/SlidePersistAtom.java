package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * An entry of a slide list: the persist id of the slide's record, flags, the number of placeholder texts and the slide id.
 */
public class SlidePersistAtom extends Record
{
    public long PersistIdRef;
    public long Flags;
    public int NumberText;
    public long SlideId;

    public SlidePersistAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Read unsigned into a long. PersistIdRef keys the persist directory, and SlideId keys the
        // master lookup.
        PersistIdRef = Reader.ReadUInt32();
        Flags = Reader.ReadUInt32();
        // Signed, unlike the fields around it.
        NumberText = Reader.ReadInt32();
        SlideId = Reader.ReadUInt32();
    }
}

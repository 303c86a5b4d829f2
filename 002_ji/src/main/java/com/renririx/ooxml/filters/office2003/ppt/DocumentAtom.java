package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The document atom: slide and notes sizes (master units, 576 per inch), notes and handout master ids, first slide number and flags.
 */
public class DocumentAtom extends Record
{
    public PointStruct SlideSize;
    public PointStruct NotesSize;
    public int ServerZoomNumer;
    public int ServerZoomDenom;
    public long NotesMasterPersist;
    public long HandoutMasterPersist;
    public int FirstSlideNum;
    public int SlideSizeType;
    public boolean SaveWithFonts;
    public boolean OmitTitlePlace;
    public boolean RightToLeft;
    public boolean ShowComments;

    public DocumentAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Two values each. At 576 per inch, a size of 5760 by 4320 is 10 by 7.5 inches.
        SlideSize = new PointStruct(Reader.ReadInt32(), Reader.ReadInt32());
        NotesSize = new PointStruct(Reader.ReadInt32(), Reader.ReadInt32());
        ServerZoomNumer = Reader.ReadInt32();
        ServerZoomDenom = Reader.ReadInt32();
        NotesMasterPersist = Reader.ReadUInt32();
        HandoutMasterPersist = Reader.ReadUInt32();
        // Read as unsigned 16-bit values, so they range from 0 to 65535.
        FirstSlideNum = Reader.ReadUInt16();
        SlideSizeType = Reader.ReadUInt16();
        // Each flag takes one byte, and any nonzero value counts as true.
        SaveWithFonts = Reader.ReadByte() != 0;
        OmitTitlePlace = Reader.ReadByte() != 0;
        RightToLeft = Reader.ReadByte() != 0;
        ShowComments = Reader.ReadByte() != 0;
    }
}

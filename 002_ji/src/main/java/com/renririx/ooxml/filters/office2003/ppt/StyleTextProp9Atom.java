package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

/**
 * PowerPoint 2000 formatting of a text (StyleTextProp9Atom): one entry per run group, each a
 * paragraph part (kept in P9Runs), a character part and a special-information part.
 */
public class StyleTextProp9Atom extends Record
{
    public ArrayList P9Runs = new ArrayList();

    public StyleTextProp9Atom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        try
        {
            // Twelve bytes is the smallest entry: three 4-byte masks with no optional fields.
            while (Reader.GetLen() - Reader.GetPos() >= 12)
            {
                P9Runs.add(new ParagraphRun9(Reader));
                // The character and special parts are discarded, but they must still be read so
                // the next entry starts at the right place.
                skipCharacterPart();
                skipSpecialInfo();
            }
        }
        catch (RuntimeException e)
        {
            // a damaged atom keeps the entries read so far
        }
    }

    private void skipCharacterPart()
    {
        int masks = Reader.ReadInt32();
        if ((masks & 0x100000) != 0)
            Reader.ReadUInt32();
    }

    private void skipSpecialInfo()
    {
        int masks = Reader.ReadInt32();
        if ((masks & 0x1) != 0) Reader.ReadUInt16();
        if ((masks & 0x2) != 0) Reader.ReadUInt16();
        if ((masks & 0x4) != 0) Reader.ReadUInt16();
        if ((masks & 0x40) != 0) Reader.ReadUInt16();
        if ((masks & 0x20) != 0) Reader.ReadUInt32();
        if ((masks & 0x200) != 0)
        {
            long count = Reader.ReadUInt32();
            // Each listed value takes four bytes and is thrown away.
            for (long i = 0; i < count; i++)
                Reader.ReadUInt32();
        }
    }
}

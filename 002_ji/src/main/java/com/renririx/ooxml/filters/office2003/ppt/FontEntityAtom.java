package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A font of the font collection: its face name (up to 32 UTF-16 characters) and character set.
 */
public class FontEntityAtom extends Record
{
    public String TypeFace;
    public int CharSet;

    public FontEntityAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Always 64 bytes, or 32 UTF-16 little-endian units. Reading stops at the first zero unit.
        byte[] name = Reader.ReadBytes(64);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < name.length; i += 2)
        {
            char c = (char)((name[i] & 0xFF) | ((name[i + 1] & 0xFF) << 8));
            if (c == 0)
                break;
            sb.append(c);
        }
        TypeFace = sb.toString();
        // The character set byte follows the name and is read unsigned, 0 to 255.
        CharSet = Reader.ReadByte() & 0xFF;
    }
}

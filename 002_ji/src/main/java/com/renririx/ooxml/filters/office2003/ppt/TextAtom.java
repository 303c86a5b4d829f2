package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A record that holds the characters of a text: TextCharsAtom (UTF-16) or TextBytesAtom (one byte
 * per character).
 */
public class TextAtom extends Record
{
    /**
     * Stays null for a plain TextAtom. The subclasses fill it from RawData.
     */
    public String Text;

    public TextAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }
}

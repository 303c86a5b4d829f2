package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The type of a text (0 title, 1 body, 2 notes, 4 other, 5 centred body, 6 centred title, 7 half body, 8 quarter body); TextAtom and TextStyleAtom are the text and style atoms that follow it.
 */
public class TextHeaderAtom extends Record
{
    public int TextType;
    /**
     * Set by SlideListWithText. Null when no text atom follows the header.
     */
    public TextAtom TextAtom;
    public TextRunStyleAtom TextStyleAtom;

    public TextHeaderAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        TextType = Reader.ReadInt32();
    }
}

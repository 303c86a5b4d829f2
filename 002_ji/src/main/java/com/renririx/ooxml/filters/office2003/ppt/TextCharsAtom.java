package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The characters of a text, in UTF-16.
 */
public class TextCharsAtom extends TextAtom
{
    public TextCharsAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        StringBuilder sb = new StringBuilder(RawData.length / 2);
        // Little-endian pairs: 0x41 0x00 gives 'A'. An odd trailing byte is dropped.
        for (int i = 0; i + 1 < RawData.length; i += 2)
            sb.append((char)((RawData[i] & 0xFF) | ((RawData[i + 1] & 0xFF) << 8)));
        Text = sb.toString();
    }
}

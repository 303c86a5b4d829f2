package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The characters of a text, one byte each (the low bytes of UTF-16 characters).
 */
public class TextBytesAtom extends TextAtom
{
    public TextBytesAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        StringBuilder sb = new StringBuilder(RawData.length);
        for (int i = 0; i < RawData.length; i++)
            sb.append((char)(RawData[i] & 0xFF));
        Text = sb.toString();
    }
}

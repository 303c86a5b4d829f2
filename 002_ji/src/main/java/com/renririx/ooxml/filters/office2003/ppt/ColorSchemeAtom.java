package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A colour scheme of eight colours, each stored red, green, blue, unused; instance 1 is the scheme in use.
 */
public class ColorSchemeAtom extends Record
{
    public int Background;
    public int TextAndLines;
    public int Shadows;
    public int TitleText;
    public int Fills;
    public int Accent;
    public int AccentAndHyperlink;
    public int AccentAndFollowedHyperlink;

    public ColorSchemeAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Eight four-byte values in slot order. Each field keeps the raw int, so whoever reads a
        // field must take the colour's bytes apart.
        Background = Reader.ReadInt32();
        TextAndLines = Reader.ReadInt32();
        Shadows = Reader.ReadInt32();
        TitleText = Reader.ReadInt32();
        Fills = Reader.ReadInt32();
        Accent = Reader.ReadInt32();
        AccentAndHyperlink = Reader.ReadInt32();
        AccentAndFollowedHyperlink = Reader.ReadInt32();
    }
}

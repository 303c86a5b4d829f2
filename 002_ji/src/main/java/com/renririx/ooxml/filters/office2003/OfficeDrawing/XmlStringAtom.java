package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.nio.charset.StandardCharsets;

/**
 * A record whose body is an XML document in UTF-8, kept as text in XmlString.
 */
public class XmlStringAtom extends Record
{
    public String XmlString;

    public XmlStringAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // The whole body is decoded. Invalid UTF-8 bytes become replacement characters rather than
        // failing.
        XmlString = new String(RawData, StandardCharsets.UTF_8);
    }
}

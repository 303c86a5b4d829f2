package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * The fonts of the document, one FontEntityAtom each, referred to by index.
 */
public class FontCollection extends RegularContainer
{
    public FontCollection(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // No fields of its own; each font is a child FontEntityAtom, in index order.
        super(reader, size, typeCode, version, instance);
    }
}

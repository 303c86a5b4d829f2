package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A slide, notes page or master (Slide, Notes and MainMaster containers). PersistAtom is the
 * slide list entry that pointed to it, set when the document is loaded.
 */
public class Slide extends RegularContainer
{
    /**
     * Null until PowerpointDocument loads the slide lists. A Slide not reached through a list
     * keeps null.
     */
    public SlidePersistAtom PersistAtom;

    public Slide(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }
}

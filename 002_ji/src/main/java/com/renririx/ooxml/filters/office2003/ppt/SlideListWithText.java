package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of slides (instance 0), masters (1) or notes (2): for each, a SlidePersistAtom followed
 * by the texts of its placeholders (a TextHeaderAtom, its text atom and its style atom).
 * SlideToPlaceholderTextHeaders maps each persist atom to its text headers in order.
 */
public class SlideListWithText extends RegularContainer
{
    public ArrayList<SlidePersistAtom> SlidePersistAtoms = new ArrayList<SlidePersistAtom>();
    public HashMap<SlidePersistAtom, ArrayList<TextHeaderAtom>> SlideToPlaceholderTextHeaders = new HashMap<SlidePersistAtom, ArrayList<TextHeaderAtom>>();

    public SlideListWithText(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Until the first SlidePersistAtom, headers is null, so text records before it are
        // dropped.
        ArrayList<TextHeaderAtom> headers = null;
        TextHeaderAtom header = null;
        for (int i = 0; i < Children.size(); i++)
        {
            Record r = Children.get(i);
            if (r instanceof SlidePersistAtom)
            {
                headers = new ArrayList<TextHeaderAtom>();
                SlidePersistAtoms.add((SlidePersistAtom)r);
                SlideToPlaceholderTextHeaders.put((SlidePersistAtom)r, headers);
                // Cleared so that a text or style atom right after a new persist atom is not
                // attached to the previous slide's last header.
                header = null;
            }
            else if (r instanceof TextHeaderAtom && headers != null)
            {
                header = (TextHeaderAtom)r;
                headers.add(header);
            }
            else if (r instanceof TextAtom && header != null)
                header.TextAtom = (TextAtom)r;
            else if (r instanceof TextRunStyleAtom && header != null)
            {
                header.TextStyleAtom = (TextRunStyleAtom)r;
                ((TextRunStyleAtom)r).setTextHeaderAtom(header);
            }
        }
    }
}

package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

/**
 * The presentation's document container: document atom, environment, drawing group, lists and
 * the slide lists with their texts (slides, masters and notes, by instance).
 */
public class DocumentContainer extends RegularContainer
{
    public SlideListWithText RegularSlideListWithText;
    public SlideListWithText MasterListWithText;
    public SlideListWithText NotesListWithText;

    public DocumentContainer(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // Lists are told apart by instance: 0 slides, 1 masters, 2 notes. Other instances are
        // ignored, a later list of the same instance replaces an earlier one, and a missing list
        // leaves its field null.
        ArrayList<SlideListWithText> lists = AllChildrenWithType(SlideListWithText.class);
        for (int i = 0; i < lists.size(); i++)
        {
            SlideListWithText l = lists.get(i);
            if (l.Instance == 0)
                RegularSlideListWithText = l;
            else if (l.Instance == 1)
                MasterListWithText = l;
            else if (l.Instance == 2)
                NotesListWithText = l;
        }
    }
}

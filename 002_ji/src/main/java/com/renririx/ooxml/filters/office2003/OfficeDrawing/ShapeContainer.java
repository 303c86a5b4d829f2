package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

/**
 * A shape (SpContainer): its shape record, property tables, anchors, client data and text box.
 * Index is the shape's position among its drawing's shapes.
 */
public class ShapeContainer extends RegularContainer
{
    public int Index;

    public ShapeContainer(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }

    /** The properties of all the shape's property tables, in order. */
    public ArrayList ExtractOptions()
    {
        // Tables are joined in child order. A property found in two tables appears twice, and an
        // empty list comes back when there are none.
        ArrayList<OptionEntry> options = new ArrayList<OptionEntry>();
        ArrayList<ShapeOptions> tables = AllChildrenWithType(ShapeOptions.class);
        for (int i = 0; i < tables.size(); i++)
            options.addAll(tables.get(i).Options);
        return options;
    }
}

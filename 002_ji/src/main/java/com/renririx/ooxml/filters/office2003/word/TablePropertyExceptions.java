package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * The table properties of a paragraph (TAPX): the table modifiers (sgc 5) of its paragraph
 * exceptions.
 */
public class TablePropertyExceptions extends PropertyExceptions
{
    public TablePropertyExceptions()
    {
    }

    /**
     * Keeps only the table modifiers of papx, in their order. A null papx gives an empty list.
     */
    public TablePropertyExceptions(ParagraphPropertyExceptions papx, VirtualStream dataStream)
    {
        grpprl = new ArrayList<SinglePropertyModifier>();
        if (papx == null)
            return;
        for (int i = 0; i < papx.grpprl.size(); i++)
        {
            SinglePropertyModifier sprm = papx.grpprl.get(i);
            if (sprm.getType() == SinglePropertyModifier.SGC_TABLE)
                grpprl.add(sprm);
        }
    }

    /**
     * Reads the table UPX of a table style.
     */
    public TablePropertyExceptions(byte[] bytes)
    {
        super(bytes);
    }
}

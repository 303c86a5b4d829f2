package com.renririx.ooxml.layoutengine;

/**
 * A laid-out block of a story: type 1 is a ProcessedParagraph, type 2 a ProcessedTable.
 */
public class ProcessedBlockContent
{
    /**
     * Zero until set.
     */
    protected int type;

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}

/*
 * Groups text lines that are laid out together in a table band and reports the band's vertical
 * extent. Packets are ordered by their smallest line start, which lets TableLinesPacketizer keep
 * them sorted in a TreeSet.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.layoutengine.TextLine;

import java.util.ArrayList;
import java.util.Arrays;

public class TableLinesPacket implements Comparable
{
    protected ArrayList<TextLine> textLines = new ArrayList<TextLine>();

    public float getStartY()
    {
        // An empty packet reports -1, so it sorts ahead of any line starting at Y 0 or above.
        if(textLines.size() == 0)
            return -1;

        // Sorting a copy of the line starts and taking the first entry gives the smallest start.
        float[] heights = new float[textLines.size()];
        for(int lineIndex = 0; lineIndex < textLines.size(); lineIndex++)
        {
            heights[lineIndex] = (float)(textLines.get(lineIndex)).getLineSartY();
        }
        Arrays.sort(heights);
        return heights[0];
    }

    public float getEndY()
    {
        // Largest line bottom (start plus full height); 0 when the packet is empty.
        float endY = 0;
        for(int lineIndex = 0; lineIndex < textLines.size(); lineIndex++)
        {
            TextLine line = textLines.get(lineIndex);
            if(endY < (line.getLineSartY() + line.getLineHeight()))
                endY = (float) ((line.getLineSartY() + line.getLineHeight()));
        }
        return endY;
    }

    public float getMinEndY()
    {
        // Same as getEndY, but using each line's minimum height.
        float endY = 0;
        for(int lineIndex = 0; lineIndex < textLines.size(); lineIndex++)
        {
            TextLine line = textLines.get(lineIndex);
            if(endY < (line.getLineSartY() + line.getLineMinHeight()))
                endY = (float) ((line.getLineSartY() + line.getLineMinHeight()));
        }
        return endY;
    }

    public int compareTo(Object o)
    {
        if(this == o)
            return 0;
        float thisStartY = this.getStartY();
        float thatStartY = ((TableLinesPacket)o).getStartY();

        if(thisStartY < thatStartY)
            return -1;
        else if(thatStartY < thisStartY)
            return 1;
        else
            return 1;
    }

    public ArrayList<TextLine> getTextLines() {
        return textLines;
    }

    public void setTextLines(ArrayList<TextLine> textLines) {
        this.textLines = textLines;
    }
}

/*
 * Sorts table text lines by start Y and merges them into packets whose lines end together. Each
 * addLines call wraps every line in its own single-line packet inside a TreeSet ordered by start
 * Y. getPackets then walks the set in order and builds merged packets.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.layoutengine.TextLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class TableLinesPacketizer
{
    /**
     * Single-line packets ordered by TableLinesPacket.compareTo; packets with equal starts are all
     * kept, with the later addition after the earlier one.
     */
    private TreeSet sortedPackets = new TreeSet();
    public ArrayList<TableLinesPacket> getPackets()
    {
        ArrayList<TableLinesPacket> packets = new ArrayList<TableLinesPacket>();
        TableLinesPacket packet = null;
        Iterator packetsIterator = this.sortedPackets.iterator();
        while(packetsIterator.hasNext())
        {
            TableLinesPacket narrowPacket = (TableLinesPacket)packetsIterator.next();
            if(packet == null)
            {
                packet = new TableLinesPacket();
                packet.textLines.addAll(narrowPacket.textLines);
            }
            else
            {
                // A packet joins the current group when its minimum end does not go past the
                // group's. For example, lines ending at 12 and then 10 merge, and a following line
                // ending at 24 starts a new group.
                if(narrowPacket.getMinEndY() <= packet.getMinEndY())
                {
                    packet.textLines.addAll(narrowPacket.textLines);
                }
                else
                {
                    packets.add(packet);
                    packet = new TableLinesPacket();
                    packet.textLines.addAll(narrowPacket.textLines);
                }
            }
        }
        if(packet != null)
            packets.add(packet);

        return packets;
    }

    public void addLines(ArrayList<TextLine> textLines)
    {
        for(int lineIndex = 0; lineIndex < textLines.size(); lineIndex++)
        {
            TextLine textLine = textLines.get(lineIndex);
            float lineY = (float)textLine.getLineSartY() + textLine.getLineMinHeight();
            TableLinesPacket packet  = new TableLinesPacket();
            packet.textLines.add(textLine);
            this.sortedPackets.add(packet);
        }
    }

    /**
     * Adds only lines that start above startY. A line that crosses startY has its text elements
     * clipped to startY minus its top minus 1; for example, top 90, minimum height 20 and startY
     * 100 give a clip height of 9.
     */
    public void addLines(ArrayList<TextLine> textLines, float startY)
    {
        for(int lineIndex = 0; lineIndex < textLines.size(); lineIndex++)
        {
            TextLine textLine = textLines.get(lineIndex);
            float lineTopY = (float)(textLine.getLineSartY());
            float lineBottomY = lineTopY + textLine.getLineMinHeight();
            // Lines starting at or below startY are skipped entirely.
            if(lineTopY >= startY)
                continue;

            if(startY < lineBottomY)
            {
                float lineClipHeight = startY - lineTopY-1;
                for(int eleIndex = 0; eleIndex < textLine.getElements().size(); eleIndex++)
                {
                    Element element = textLine.getElements().get(eleIndex);
                    if(element instanceof TextElement)
                        ((TextElement)element).clipToHeight(lineClipHeight);
                }
            }

            TableLinesPacket packet  = new TableLinesPacket();
            packet.textLines.add(textLine);
            this.sortedPackets.add(packet);
        }
    }

}

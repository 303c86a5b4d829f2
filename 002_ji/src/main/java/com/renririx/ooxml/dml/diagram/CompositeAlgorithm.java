/*
 * Lays out a processed node's children by sizing each one against the parent rectangle, then
 * shifting them together vertically as a block. setParameters reads horzAlign and vertAlign from
 * the map that Algorithm.parse fills; unrecognised values keep the centre and middle defaults. The
 * working fields are overwritten on each layoutChildNodes call, so one instance holds the state of
 * only its most recent layout.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class CompositeAlgorithm extends Algorithm{

    private int horzAlign = Algorithm.HORZ_ALIGN_CENTER;
    private int verAlign = Algorithm.VER_ALIGN_MIDDLE;

    private RenderingContext rc;
    Rectangle2D rect;
    int rectWidth;
    int rectHeight;
    int x;
    int y;
    private ArrayList<ProcessedNode> childNodes = new ArrayList<ProcessedNode>();
    ProcessedNode childNode = null;
    Rectangle2D.Float nodeRect = new Rectangle2D.Float();
    int noOfNodes = 0;

    public CompositeAlgorithm(Context context)
    {
        type = COMPOSITE_ALG;;
        this.context = context;
        rc = context.getRenderingContext();
    }

    /**
     * Runs from Algorithm.parse after the params are collected, so the parameter map is already
     * filled when this reads it.
     */
    public void setParameters() {

        String parStr = parameters.get("horzAlign");
        if(parStr!=null)
        {
            if(parStr.equals("l"))
                horzAlign = Algorithm.HORZ_ALIGN_LEFT;
            else if(parStr.equals("ctr"))
                horzAlign = Algorithm.HORZ_ALIGN_CENTER;
            else if(parStr.equals("r"))
                horzAlign = Algorithm.HORZ_ALIGN_RIGHT;
        }

        parStr = parameters.get("vertAlign");
        if(parStr!=null)
        {
            if(parStr.equals("t"))
                verAlign = Algorithm.VER_ALIGN_TOP;
            else if(parStr.equals("mid"))
                verAlign = Algorithm.VER_ALIGN_MIDDLE;
            else if(parStr.equals("b"))
                verAlign = Algorithm.VER_ALIGN_BOTTOM;
        }
    }

    /**
     * procNode must already have its rectangle set; results are written into each child's
     * rectangle.
     */
    public void layoutChildNodes(ProcessedNode procNode)
    {

        rc.getLogger().log(1,"-------------Layout child nodes for " + procNode.getName() + " using Composite Algorithm-----------");
        rect = procNode.getRect();
        rc.getLogger().log(1,"Main rectangle=" + rect);

        // The bounds are truncated to int before sizing, so a width of 100.9 is passed on as 100.
        rectWidth = (int)rect.getWidth();
        rectHeight = (int) rect.getHeight();

        x = (int) rect.getX();
        y = (int) rect.getY();

        childNodes = procNode.getChildNodes();

        noOfNodes = childNodes.size();
        for (int i = 0; i < noOfNodes; i++) {
            childNode = childNodes.get(i);
            rc.getLogger().log(1,"childNode named " + childNode.getName());
            DiagramBuilderHelper.calculateNodeRect(childNode, x, y, rectWidth, rectHeight);
            rc.getLogger().log(1,"node rectangle named " + childNode.getName() + "=" + childNode.getRect());
        }

         // Runs after every child is sized, because the block offset depends on the combined
         // vertical span of all children.
         alignNodesBlockVertically(rectHeight, childNodes, verAlign);

    }


}

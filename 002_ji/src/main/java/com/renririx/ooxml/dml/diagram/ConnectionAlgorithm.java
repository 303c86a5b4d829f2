/*
 * Sizes every child of a processed node against the parent rectangle with
 * DiagramBuilderHelper.calculateNodeRect and logs each result. No alignment step follows, so
 * children keep the positions that helper gives them. The working fields are overwritten on each
 * call.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ConnectionAlgorithm extends Algorithm {

    /**
     * This private field is separate from the package field of the same name in Algorithm; the
     * constructor sets only this one, and the logger is taken from it.
     */
    private Context context;
    Rectangle2D rect;
    int rectWidth;
    int rectHeight;
    int x;
    int y;
    private ArrayList<ProcessedNode> childNodes = new ArrayList<ProcessedNode>();
    ProcessedNode childNode = null;
    Rectangle2D.Float nodeRect = new Rectangle2D.Float();
    int noOfNodes = 0;

    public ConnectionAlgorithm(Context context) {
        type = CONNECTION_ALG;
        this.context = context;
    }

    public void layoutChildNodes(ProcessedNode procNode) {
        context.getLogger().log(1, "-------------Layout child nodes for " + procNode.getName() + " using Connector Algorithm-----------");
        rect = procNode.getRect();
        context.getLogger().log(1, "Main rectangle=" + rect);

        // The parent bounds are truncated to int, so a width of 100.9 is passed on as 100.
        rectWidth = (int) rect.getWidth();
        rectHeight = (int) rect.getHeight();

        x = (int) rect.getX();
        y = (int) rect.getY();

        childNodes = procNode.getChildNodes();
        noOfNodes = childNodes.size();

        for (int i = 0; i < noOfNodes; i++) {
            childNode = childNodes.get(i);
            context.getLogger().log(1, "childNode named " + childNode.getName());

            DiagramBuilderHelper.calculateNodeRect(childNode, x, y, rectWidth, rectHeight);
            context.getLogger().log(1, "node rectangle named " + childNode.getName() + "=" + childNode.getRect());
        }
    }
}

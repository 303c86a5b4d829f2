/*
 * Holds the base for the diagram layout algorithms: a numeric type code and a string parameter map
 * filled from XML. parse gathers the param children into the map and then calls setParameters,
 * which subclasses override to turn the map into their own settings. The protected align helpers
 * move child node rectangles in place inside a box of a given size. They cast each rectangle to
 * Rectangle2D.Float, so every child passed in must hold that type or a ClassCastException follows.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

public class Algorithm {
    /**
     * Type codes returned by getType; each subclass constructor assigns one to the type field.
     */
    public static final int SNAKE_ALG =1;
    public static final int TXT_ALG = 2;
    public static final int SP_ALG = 3;
    public static final int LINEAR_ALG = 4;
    public static final int COMPOSITE_ALG = 5;
    public static final int CONNECTION_ALG = 6;
    public static final int CYCLE_ALG = 7;

    protected int type;

    /**
     * Keyed by the param type attribute; a later param with the same type replaces the earlier
     * value.
     */
    protected HashMap<String, String> parameters = new HashMap<String, String>();
    Context context;

    public static final int HORZ_ALIGN_LEFT = 1;
    public static final int HORZ_ALIGN_CENTER = 2;
    public static final int HORZ_ALIGN_RIGHT = 3;

    public static final int VER_ALIGN_TOP = 1;
    public static final int VER_ALIGN_MIDDLE = 2;
    public static final int VER_ALIGN_BOTTOM = 3;

    /**
     * A param missing either its type or val attribute is skipped. When elem is null no params are
     * read, but setParameters still runs, so a subclass keeps its defaults.
     */
    public void parse(XmlElement elem, Context context)
    {
        if(elem!=null)
        {
            XmlElement paramEl = elem.getChild(null, "param");
            while(paramEl!=null)
            {
                String type = paramEl.getAttribute(null, "type", true);
                String val = paramEl.getAttribute(null, "val", true);
                if(type!=null && val!=null)
                    parameters.put(type,val);
                paramEl = paramEl.getSibling(null,"param");
            }
        }
        setParameters();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;

    }

    public void setParameters() {

    }

    /**
     * Shifts all children by one shared offset, treating them as a block. minY starts at 0, so the
     * span runs from the lesser of 0 and the highest top to the lowest bottom. Example: children
     * spanning y 10 to 50 in height 100 give yDiff 50. Alignment code 2 adds 25 to every y, code 3
     * adds 50, and any other code adds 0.
     */
    protected void alignNodesBlockVertically(float height, ArrayList<ProcessedNode> childNodes, int alignment)
    {
        float maxY, minY, yOff = 0;
        maxY = minY = 0;
        for(int i=0; i<childNodes.size(); i++)
        {
            ProcessedNode node = childNodes.get(i);
            Rectangle2D.Float rect = (Rectangle2D.Float)node.getRect();
           if(rect.y<minY)
               minY = rect.y;

           if(rect.getMaxY()>maxY)
               maxY =(float) rect.getMaxY();
        }

        float yDiff = maxY - minY;
        // Nothing moves when the span is zero or already fills the height.
        if(yDiff!=0 && yDiff<height)
        {
            if(alignment==HORZ_ALIGN_CENTER)
                yOff = (height - yDiff)/2;
            else if(alignment==HORZ_ALIGN_RIGHT)
                yOff = height - yDiff;
            
            for(int i=0; i<childNodes.size(); i++)
            {
                ProcessedNode node = childNodes.get(i);
                Rectangle2D rect = node.getRect();
                ((Rectangle2D.Float)rect).y += yOff;


            }
        }
    }

    /**
     * Works per node and shifts y, comparing each node's height, truncated to int, against the
     * width argument. Example: height 40.7 becomes 40; with width 100 and VER_ALIGN_MIDDLE the
     * node's y grows by 30. Nodes at least as tall as width are left alone.
     */
    protected void alignNodesVertically(float width, ArrayList<ProcessedNode> childNodes, int alignment)
    {
        float xOff=0;
        for(int i=0; i<childNodes.size(); i++)
        {
            ProcessedNode node = childNodes.get(i);
            Rectangle2D.Float nodeRect = (Rectangle2D.Float)node.getRect();

            int nodeWidth = (int)nodeRect.getHeight();
            if(nodeWidth<width)
            {
                if(alignment==VER_ALIGN_MIDDLE)
                    xOff = (width - nodeWidth)/2;
                else if(alignment==VER_ALIGN_BOTTOM)
                    xOff = width - nodeWidth;

                nodeRect.y += xOff;
            }

        }
    }

    /**
     * Per node, shifts x by the gap between width and the node's width, truncated to int: half the
     * gap for HORZ_ALIGN_CENTER, all of it for HORZ_ALIGN_RIGHT, none otherwise.
     */
    protected void alignNodesHorizontally(float width, ArrayList<ProcessedNode> childNodes, int alignment)
    {
        float xOff=0;
        for(int i=0; i<childNodes.size(); i++)
        {
            ProcessedNode node = childNodes.get(i);
            Rectangle2D.Float nodeRect = (Rectangle2D.Float)node.getRect();

            int nodeWidth = (int)nodeRect.getWidth();
            if(nodeWidth<width)
            {
                if(alignment==HORZ_ALIGN_CENTER)
                    xOff = (width - nodeWidth)/2;
                else if(alignment==HORZ_ALIGN_RIGHT)
                    xOff = width - nodeWidth;

                nodeRect.x += xOff;
            }

        }
    }


}

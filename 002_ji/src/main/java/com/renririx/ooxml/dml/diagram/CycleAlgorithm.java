/*
 * Places a processed node's children evenly around a circle centred in the parent rectangle.
 * setParameters maps the rotation, angle, start-element, centre-shape and alignment params onto
 * fields. layoutChildNodes records the centre, the shorter side and the child list. It then calls
 * placeNodes, which sizes every child against a trial width, finds the widest child, computes the
 * circle points and centres each child on its point. While any two children overlap, the trial
 * width drops by 1 and placeNodes runs again. placeNodes, isOverLap and calculateCenterPoints all
 * read childNodes, noOfNodes, centerPoint and availableSpace, so layoutChildNodes must set these
 * first.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class CycleAlgorithm extends Algorithm {
    public static final int ROT_PATH_NONE = 1;
    public static final int ROT_PATH_ALONG = 2;

    public static final int FRST_NODE_POINT_TYPE_NODE = 1;
    public static final int FRST_NODE_POINT_TYPE_TRANS = 2;

    public static final int CENTER_SHAPE_NONE = 1;
    public static final int CENTER_SHAPE_FIRST_NODE = 2;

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

    /**
     * Starts at 1, the value of ROT_PATH_NONE.
     */
    int rotPath = 1;
    /**
     * Both angles are in degrees and are truncated to int when points are computed.
     */
    private double startAngle = 0;
    private double spanAngle =360;

    private int frstNodePointType = FRST_NODE_POINT_TYPE_NODE;
    private int centerShape = CENTER_SHAPE_NONE;
    private int horzAlign = Algorithm.HORZ_ALIGN_CENTER;
    private int verAlign= Algorithm.VER_ALIGN_MIDDLE;

    private Point centerPoint = new Point();
    int availableSpace;

    public CycleAlgorithm(Context context)
    {
        type = CYCLE_ALG;
        rc = context.getRenderingContext();
    }

    public void setParameters() {

        String parStr = parameters.get("rotPath");
        if(parStr!=null)
        {
            if(parStr.equals("none"))
                rotPath = ROT_PATH_NONE;
            else   if(parStr.equals("alongPath"))
                rotPath = ROT_PATH_ALONG;
        }

        // stAng and spanAng are parsed with Double.valueOf, which throws NumberFormatException on
        // non-numeric text.
        parStr = parameters.get("stAng");
        if(parStr!=null)
            startAngle = Double.valueOf(parStr).doubleValue();

        parStr = parameters.get("spanAng");
        if(parStr!=null)
            spanAngle = Double.valueOf(parStr).doubleValue();


        // Recognised values are node and trans; any other value keeps the current setting.
        parStr = parameters.get("stElem");
        if(parStr!=null)
        {
            if(parStr.equals("node"))
                frstNodePointType = FRST_NODE_POINT_TYPE_NODE;
            else if(parStr.equals("trans"))
                frstNodePointType = FRST_NODE_POINT_TYPE_TRANS;
        }

        // Recognised values are none and fNode; any other value keeps the current setting.
        parStr = parameters.get("ctrShpMap");
        if(parStr!=null)
        {
            if(parStr.equals("none"))
                centerShape = CENTER_SHAPE_NONE;
            else if(parStr.equals("fNode"))
                centerShape = CENTER_SHAPE_FIRST_NODE;
        }

        parStr = parameters.get("horzAlign");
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

    public void layoutChildNodes(ProcessedNode procNode)
    {
        rc.getLogger().log(1,"-------------Layout child nodes for " + procNode.getName() + " using Cycle Algorithm-----------");
        rect = procNode.getRect();
        rc.getLogger().log(1,"Main rectangle=" + rect);

        rectWidth = (int)rect.getWidth();
        rectHeight = (int) rect.getHeight();

        int origWidth  = rectWidth;
        int origHeight = rectHeight;

        // The centre comes from the original rectangle and stays fixed while the trial width
        // shrinks.
        centerPoint.setLocation(rect.getCenterX(), rect.getCenterY());
        childNodes = procNode.getChildNodes();

        noOfNodes = childNodes.size();
        // Computed once from the original bounds, so the circle size does not follow the shrinking
        // trial width.
        availableSpace = Math.min(rectWidth, rectHeight);

        // shrink the width given to the nodes until none of them overlap
        placeNodes(origWidth, origHeight);
        // The loop ends once no pair intersects. If shrinking the width never removes an
        // overlap, it stops when origWidth reaches 1.
        while(origWidth > 1 && isOverLap(childNodes))
        {
            origWidth--;
            placeNodes(origWidth, origHeight);
        } 

    }

    /**
     * Each pass re-sizes every child against the given width and height and then re-positions it.
     * Only the width changes between passes, because the height stays the original height.
     */
    private void placeNodes(int rectWidth, int rectHeight)
    {
        int maxWidth = 0;
        for (int i = 0; i < noOfNodes; i++) {
            childNode = childNodes.get(i);
            rc.getLogger().log(1,"childNode named " + childNode.getName());
            DiagramBuilderHelper.calculateNodeRect(childNode, x, y, rectWidth, rectHeight);
            int childWidth = (int)childNode.getRect().getWidth();
            if(childWidth>maxWidth)
                maxWidth = childWidth;
            rc.getLogger().log(1,"node rectangle named " + childNode.getName() + "=" + childNode.getRect());
        }

        // maxWidth/2 uses integer division, so a widest child of 81 gives 40.
        ArrayList<Point> points = calculateCenterPoints((int)startAngle,(int)spanAngle,noOfNodes, centerPoint, maxWidth/2 , availableSpace);

        for(int i=0; i<childNodes.size(); i++)
        {
            ProcessedNode child = childNodes.get(i);
            Rectangle2D.Float rect = (Rectangle2D.Float)child.getRect();
            int childWidth = (int)child.getRect().getWidth();
            int childHeight = (int)child.getRect().getHeight();

            Point p = points.get(i);

            // Centres the child on its point; childWidth/2 is integer division, so a 51-wide child
            // starts 25 left of the point.
            rect.x = (float)(p.getX() - childWidth/2);
            rect.y = (float)(p.getY() - childHeight/2);

            child.setRect(rect);
            rc.getLogger().log(1," node rectangle named " + child.getName() + "=" + rect);

        }
    }

    /**
     * Tests each pair once, j above i. Rectangle2D.intersects uses strict comparisons, so
     * rectangles that only share an edge do not count as overlapping.
     */
    private boolean isOverLap(ArrayList<ProcessedNode> nodes)
    {
        for(int i=0; i<childNodes.size(); i++)
        {
            ProcessedNode child1 = childNodes.get(i);
            Rectangle2D.Float rect1 = (Rectangle2D.Float)child1.getRect();

            for(int j=i+1; j<childNodes.size(); j++)
            {
                ProcessedNode child2 = childNodes.get(j);

                if(rect1.intersects(child2.getRect()))
                    return true;
            }

        }

        return false;
    }

    /**
     * Points run clockwise from straight above the centre, because x adds radius times sin and y
     * subtracts radius times cos in screen coordinates where y grows downward. Example:
     * availableSpace 400, maxHalfWidth 40 and centre (300,200) give radius 160, so angle 0 lands
     * at (300,40).
     */
    private ArrayList<Point> calculateCenterPoints(int startAngle, int spanAngle, int nodeCount, Point center, int maxHalfWidth, int availableSpace)
    {
        ArrayList<Point> centerPoints = new ArrayList<Point>();

        // The angle step is span / count in integer division. With start 0, span 360 and
        // 5 nodes, the step is 72° and the nodes sit at 0, 72, 144, 216 and 288.
        int step = nodeCount > 0 ? spanAngle/nodeCount : 0;

        int angle = startAngle;
        // The widest child's half-width is taken off the radius, so a child centred on the circle
        // stays within availableSpace/2 of the centre.
        int radius = (availableSpace/2)-maxHalfWidth;
        for(int i=0; i<childNodes.size(); i++)
        {
            // Degrees become radians with the factor 3.14/180, and the result is truncated to int.
            int a = (int)(center.getX() + (radius* Math.sin(angle*3.14/180)));
            int b = (int)(center.getY() - (radius* Math.cos(angle*3.14/180)));

            centerPoints.add(new Point(a,b));
            angle+=step;
        }

        return centerPoints;
    }
}

/*
 * Chooses and parses one branch of a conditional layout element. The constructor reads the if
 * child's attributes and tests its condition against the current data point. It then passes either
 * the if element or the sibling else element to DiagramParserHelper.parseChilds, along with the
 * current layout node, processed node and data point. All the work happens inside the constructor;
 * the fields keep only what it read.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Choose
{
    Context context;
    XmlElement ifElement;
    XmlElement elseElement;
    Algorithm algorithm = null;
    LayoutNode currentLayoutNode = null;
    Diagram diagram;
    String axis;
    String ifName;
    int pointType  = 1;
    String type;
    DiagramParserHelper helper;
    ProcessedNode currentProcessedNode;
    DataPoint currentDataPoint = null;

    /**
     * layoutNode must be a LayoutNode or null, because it is cast without a check.
     */
    public Choose(XmlElement elem, Context context, Object layoutNode, ProcessedNode procNode, Diagram diagram, DataPoint dp) {

        this.context = context;
        currentLayoutNode = (LayoutNode) layoutNode;
        currentProcessedNode = procNode;
        currentDataPoint = dp;
        this.diagram = diagram;

        helper = new DiagramParserHelper(context);
        if (elem != null) {
            ifElement = elem.getChild(null, "if");
            if (ifElement != null) {
                String func = ifElement.getAttribute(null, "func", true);
                String op = ifElement.getAttribute(null, "op", true);
                String arg = ifElement.getAttribute(null, "arg", true);
                String val = ifElement.getAttribute(null, "val", true);
                // axis has to be set before evaluateCondition runs, since that method reads the
                // field rather than taking it as a parameter.
                axis = ifElement.getAttribute(null, "axis", true);
                ifName = ifElement.getAttribute(null, "name",true);
                type = ifElement.getAttribute(null, "ptType",true);

                if(evaluateCondition(func, op, arg, val))
                {
                    helper.parseChilds(ifElement, 3,dp,currentLayoutNode, currentProcessedNode, diagram);
                }
                else
                {
                    // elseElement is looked up only when the condition fails, so it stays null
                    // after a true test.
                    elseElement = elem.getChild(null, "else");
                    helper.parseChilds(elseElement, 3,dp,currentLayoutNode, currentProcessedNode, diagram);
                }

            }
        }

    }

    /**
     * Returns true only for var with arg dir, op equ and val norm, or for cnt when the count
     * compares to val as an integer under equ, gte or gt. Example: axis ch with 3 child data
     * points, op gte, val 2 gives 3 >= 2, so true.
     */
    private boolean evaluateCondition(String func, String op, String arg, String val) {

        String norm = "norm";
        ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();

        // currentDataPoint must be non-null when axis is "ch".
        if("ch".equals(axis))
            dataPoints = currentDataPoint.getChildDataPoints();

        // only the child axis is counted; any other axis uses a fixed count
        int dpCount = dataPoints.size();
        if(!"ch".equals(axis))
            dpCount = 5;

        // A missing func, op or val, or any other func or op, gives false. A non-numeric val under
        // cnt makes Integer.valueOf throw NumberFormatException.
        if(func!=null && op !=null &&  val!=null)
        {
            if(func.equals("var"))
            {
                if(arg.equals("dir") &&  op.equals("equ") && norm.equals(val))
                    return true;
            }
            else if(func.equals("cnt"))
            {
                if(op.equals("equ"))
                {
                    if(dpCount==Integer.valueOf(val).intValue())
                        return true;
                }
                else if(op.equals("gte"))
                {
                    if(dpCount >=Integer.valueOf(val).intValue())
                        return true;
                }
                else if(op.equals("gt"))
                {
                    if(dpCount >Integer.valueOf(val).intValue())
                        return true;
                }
            }
        }

        return false;
    }
}

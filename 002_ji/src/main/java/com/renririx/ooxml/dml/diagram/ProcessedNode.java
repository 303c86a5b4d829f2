/*
 * Represents one node of a laid-out diagram tree. It wraps a LayoutNode, which supplies the name,
 * shape type, rotation, constraints, algorithm and point type, and adds per-instance state: parent
 * and child links, a rectangle, text bodies, colors, an optional fill override, font sizes and an
 * order. Most getters delegate to layoutNode, so setLayoutNode must run before any of them, or
 * they throw NullPointerException. The sibling lookups go through parentNode, so they need a
 * parent. Point-type names are resolved by a DiagramParserHelper built from the same Context.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.Paragraph;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

public class ProcessedNode {
    private LayoutNode layoutNode;
    private ArrayList<ProcessedNode> childNodes = new ArrayList<ProcessedNode>();

    private TextBody textBody;
    private TextBody childTextBody;

    /**
     * Starts as an empty Rectangle2D.Float. ShapeBuilder casts getRect() to Rectangle2D.Float, so
     * any replacement must also be a Float.
     */
    private Rectangle2D rect = new Rectangle2D.Float();
    private String styleLabelName;
    private ProcessedNode parentNode = null;
    /**
     * Both colors are assigned from outside and read by ShapeBuilder. The fill color replaces the
     * style label's solid or gradient colors, and the line color becomes the stroke.
     */
    Color fillColor;
    Color lineColor;
    /**
     * When non-null, this takes precedence over any fill ShapeBuilder would derive from the style
     * label.
     */
    private FillStyle fillStyle = null;
    DiagramParserHelper helper;
    Context context;

    /**
     * Both sizes default to 66. ShapeBuilder takes primFontSz as the starting size before
     * shrinking text to fit.
     */
    int primFontSz = 66;
    int secFontSz = 66;
    int presStyleIndex = 0;
    int presStyleCount = 0;
    /**
     * Copied into the built shape's node order.
     */
    int order;

    public ProcessedNode(Context context) {
        this.context = context;
        this.helper = new DiagramParserHelper(context);
    }


    /**
     * Reads one measure from the parent's children whose point-type name equals pointType. The
     * break means only the first such sibling is read. Returns -1 when no sibling has that type or
     * valueName is not one of w, h, r, l, b, t or primFontSz. Rect values are truncated to int;
     * "r" is maxX, so x=10 and width=30 gives 40.
     */
    private int getSibilingValueByPointType(String pointType, String valueName) {
        int value = -1;
        ArrayList sibilingList = parentNode.getChildNodesByType(pointType);
        for (int i=0; i<sibilingList.size(); i++) {
            ProcessedNode node = (ProcessedNode)sibilingList.get(i);
            if (valueName.equals("w")) {
                value = (int)node.getRect().getWidth();
                break;
            } else if (valueName.equals("h")) {
                value = (int)node.getRect().getHeight();
                break;
            } else if (valueName.equals("r")) {
                value = (int)node.getRect().getMaxX();
                break;
            } else if (valueName.equals("l")) {
                value = (int)node.getRect().getX();
                break;
            } else if (valueName.equals("b")) {
                value = (int)node.getRect().getMaxY();
                break;
            } else if (valueName.equals("t")) {
                value = (int)node.getRect().getY();
                break;
            } else if (valueName.equals("primFontSz")) {
                value = node.getPrimFontSz();
                break;
            }
        }

        return value;
    }

    /**
     * Like the point-type lookup, but it matches siblings by layout node name and returns null
     * when no sibling has that name. An unknown valueName does not break, so later siblings with
     * the same name are checked too.
     */
    private Integer getSibilingValue(String name, String valueName) {
        Integer value = null;

        boolean isExist = false;
        ArrayList sibilingList = parentNode.getChildNodes();

        for (int i=0; i<sibilingList.size(); i++) {
            ProcessedNode node = (ProcessedNode)sibilingList.get(i);
            if (node.getName().equals(name)) {
                isExist = true;

                if (valueName.equals("w")) {
                    value = (int)node.getRect().getWidth();
                    break;
                } else if (valueName.equals("h")) {
                    // A zero height leaves the result null, so callers cannot tell an unsized
                    // sibling from a missing one.
                    if ((int)node.getRect().getHeight() != 0) {
                        value = (int)node.getRect().getHeight();
                    }
                    break;
                } else if (valueName.equals("r")) {
                    value = (int)node.getRect().getMaxX();
                    break;
                } else if (valueName.equals("l")) {
                    value = (int)node.getRect().getX();
                    break;
                } else if (valueName.equals("b")) {
                    value = (int)node.getRect().getMaxY();
                    break;
                } else if (valueName.equals("t")) {
                    value = (int)node.getRect().getY();
                    break;
                } else if (valueName.equals("primFontSz")) {
                    value = node.getPrimFontSz();
                    break;
                }

            }

        }

        // Only a missing name reaches the descendant-constraint lookup; a found sibling whose
        // value stayed null does not.
        if (!isExist) {
            // descendant constraints are looked up but not applied
            ArrayList constraintList = (ArrayList)parentNode.getConstraints().get("des,"+name+","+valueName);
           
            if (constraintList!=null) {
                for (int i=0; i<constraintList.size(); i++) {
                }
            }


        }

        return value;
    }


    /**
     * Collects grandchildren only, in child order. It excludes the direct children and anything
     * deeper; a node with no children gives an empty list.
     */
    public ArrayList<ProcessedNode> getDescentNodes() {
        ArrayList<ProcessedNode> dList = new ArrayList<ProcessedNode>();
        for (int i=0; i<childNodes.size(); i++) {
            dList.addAll(childNodes.get(i).getChildNodes());
        }
        return dList;
    }

    /**
     * Stores the given list itself, so later changes to the caller's list show here and in
     * getChildNodes.
     */
    public void setChildNodes(ArrayList<ProcessedNode> childNodes) {
        this.childNodes = childNodes;
    }

    /**
     * Delegates to the layout node, so this throws if setLayoutNode has not run.
     */
    public String getName() {
        return layoutNode.getName();
    }

    public boolean isPresentation() {
        return layoutNode.isPresentation();
    }

    public void addChildNode(ProcessedNode processedNode) {
        childNodes.add(processedNode);
    }

    /**
     * Requires a text body to have been set first.
     */
    public void addParagraphs(ArrayList<Paragraph> paragraphs) {
        this.textBody.addParagraphs(paragraphs);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public String getShapeType() {
        return layoutNode.getShapeType();
    }

    public Rectangle2D getRect() {
        return rect;
    }

    /**
     * Must be a Rectangle2D.Float, or ShapeBuilder's cast fails.
     */
    public void setRect(Rectangle2D rect) {
        this.rect = rect;
    }

    public int getShapeRotation() {
        return layoutNode.getShapeRotation();
    }

    public String getStyleLabelName() {
        return styleLabelName;
    }

    public void setStyleLabelName(String styleLabelName) {
        this.styleLabelName = styleLabelName;
    }
    public TextBody getTextBody() {
        return textBody;
    }

    public void setTextBody(TextBody textBody) {
        this.textBody = textBody;
    }

    public TextBody getChildTextBody() {
        return childTextBody;
    }

    public void setChildTextBody(TextBody childTextBody) {
        this.childTextBody = childTextBody;
    }

    public int getDefinedMaxChilds() {
        return layoutNode.getDefinedMaxChilds();
    }

    public ProcessedNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(ProcessedNode parentNode) {
        this.parentNode = parentNode;
    }

    /**
     * Keys include "des," + name + "," + valueName, which getSibilingValue looks up for descendant
     * constraints.
     */
    public HashMap<String, ArrayList<Constraint>> getConstraints() {
        return layoutNode.getConstraints();
    }


    public int getPointType() {
        return layoutNode.getPointType();
    }


    /**
     * Turns the numeric point type into the name used for matching in getChildNodesByType.
     */
    public String getPointTypeName() {
        return helper.getPointTypeName(layoutNode.getPointType());
    }

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public HashMap<String, Float> getShapeAdjLst() {
        return layoutNode.getShapeAdjLst();
    }

    public boolean isHideGeometry() {
        return layoutNode.isHideGeometry();
    }



    public LayoutNode getLayoutNode() {
        return layoutNode;
    }

    public void setLayoutNode(LayoutNode layoutNode) {
        this.layoutNode = layoutNode;
    }
    public Algorithm getLayoutAlgorithm() {
        return layoutNode.getAlgorithm();
    }

    /**
     * Returns the live list, so adding to it changes this node's children.
     */
    public ArrayList<ProcessedNode> getChildNodes() {
        return childNodes;
    }


    /**
     * Filters direct children by comparing the helper's name for each child's point type with
     * type. The result is a new list, empty when nothing matches.
     */
    public ArrayList<ProcessedNode> getChildNodesByType(String type) {
        ArrayList<ProcessedNode> resultResults = new ArrayList<ProcessedNode>();
        for (int i=0; i<childNodes.size(); i++) {
            ProcessedNode node = childNodes.get(i);
            int pType = node.getPointType();
            String pTypeStr = helper.getPointTypeName(pType);
            if (type.equals(pTypeStr)) {
                resultResults.add(node);
            }
        }
        return resultResults;
    }

    public int getPrimFontSz() {
        return primFontSz;
    }


    public void setPrimFontSz(int primFontSz) {
        this.primFontSz = primFontSz;
    }

    public ArrayList getNodeConstraints() {
        return layoutNode.getNodeConstraints();
    }


    public int getZOrderOffset() {
        return layoutNode.getZOrderOffset();
    }

    public int getSecFontSz() {
        return secFontSz;
    }

    public void setSecFontSz(int secFontSz) {
        this.secFontSz = secFontSz;
    }

    public int getPresStyleIndex() {
        return presStyleIndex;
    }

    public void setPresStyleIndex(int presStyleIndex) {
        this.presStyleIndex = presStyleIndex;
    }

    public int getPresStyleCount() {
        return presStyleCount;
    }

    public void setPresStyleCount(int presStyleCount) {
        this.presStyleCount = presStyleCount;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }


}

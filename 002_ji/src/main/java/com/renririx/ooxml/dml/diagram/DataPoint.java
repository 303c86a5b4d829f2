/*
 * Holds one point of a diagram's data model: its kind, model id, prSet presentation attributes,
 * optional fill and text body. parse fills these from a pt element in one pass, using the current
 * slide's color map and the context's theme manager. The child and sibling links are not set by
 * parse and must be added afterwards through addChildDataPoint, setChildDataPoint and
 * setSibDataPoint.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class DataPoint {
    /**
     * These are the integer codes parse assigns from the pt type text; NODE is also the default
     * when that text is missing or unknown.
     */
    public static final int POINT_TYPE_NODE = 1;
    public static final int POINT_TYPE_PRES = 2;
    public static final int POINT_TYPE_DOC = 3;
    public static final int POINT_TYPE_PARENT = 4;
    public static final int POINT_TYPE_SIBLING = 5;
    /**
     * Starts as an empty TextBody and is replaced only when the pt has a t child, so getTextBody
     * never returns null.
     */
    TextBody textBody = new TextBody();
    private SlideTemplate parentSlide = null;
    ThemeManager themeManager;
    /**
     * Stays null when spPr is absent or holds neither a solidFill nor a blipFill.
     */
    private FillStyle fillStyle = null;
    private int pointType = POINT_TYPE_NODE;
    private String modelID;
    String assocPointID = null;
    String presName = null;
    String presStyle = null;
    int presStyleIndex = 0;
    int presStyleCount = 0;
    RelationshipManager rm;
    /**
     * Filled by callers rather than by parse; setChildDataPoint stores the caller's own list
     * reference, so later changes to that list show up here.
     */
    private ArrayList<DataPoint> childDataPoints = new ArrayList<DataPoint>();
    private DataPoint sibDataPoint;

    /**
     * context must be a PmlContext with a current slide, because the slide's color map is read
     * first; any other Context type throws ClassCastException on the cast. pointType and the prSet
     * fields are only assigned inside guards, so a second parse on an element that lacks them
     * keeps the earlier values, while modelID is always overwritten.
     */
    public void parse(XmlElement element, Context context, Diagram diagram, RelationshipManager rm) {

        parentSlide = ((PmlContext) context).getCurrentSlide();
        this.rm = rm;
        themeManager = context.getThemeManager();
        HashMap colorMap = parentSlide.getColorMap();
        // Example: type="parTrans" sets POINT_TYPE_PARENT (4), while a missing type or unknown
        // text leaves pointType as it was.
        String temp = element.getAttribute(null, DGM.ATTRIBUTE_POINT_TYPE, true);
        if (temp != null) {
            if (temp.equals(DGM.VALUE_POINT_TYP_NODE)) pointType = POINT_TYPE_NODE;
            else if (temp.equals(DGM.VALUE_POINT_TYP_PRESENTATION)) pointType = POINT_TYPE_PRES;
            else if (temp.equals(DGM.VALUE_POINT_TYP_DOC)) pointType = POINT_TYPE_DOC;
            else if (temp.equals(DGM.VALUE_POINT_TYP_PARENT)) pointType = POINT_TYPE_PARENT;
            else if (temp.equals(DGM.VALUE_POINT_TYP_SIBLING)) pointType = POINT_TYPE_SIBLING;
        }
        modelID = element.getAttribute(null, DGM.ATTRIBUTE_MODEL_ID, true);
        XmlElement child;
        child = element.getChild(null, DGM.TAG_PRESET);
        if (child != null) {
            assocPointID = child.getAttribute(null, DGM.ATTRIBUTE_ASSOC_POINT_ID, true);
            presName = child.getAttribute(null, DGM.ATTRIBUTE_PRES_NAME, true);
            presStyle = child.getAttribute(null, DGM.ATTRIBUTE_PRES_STYLE_LABEL, true);
            presStyleIndex = child.getIntAttribute(null, DGM.ATTRIBUTE_PRES_STYLE_INDEX, 0);
            presStyleCount = child.getIntAttribute(null, DGM.ATTRIBUTE_PRES_STYLE_COUNT, 0);
        }

        child = element.getChild(null, DGM.TAG_SHAPE_PROP);
        if (child != null) {
            // Fills are looked up in the DrawingML main namespace, unlike the diagram children
            // above, which are looked up with a null namespace.
            XmlElement prop = child.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
            if (prop != null) {
                fillStyle = new SolidFill(prop, context.getThemeManager(), colorMap);
            }
            // a blip fill takes precedence over a solid fill
            prop = child.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "blipFill");
            if (prop != null) {
                // The blip fill resolves its image through this part's relationship manager and
                // the package reader.
                fillStyle = new BlipFill(prop, rm, context.getPackageReader());
            }
        }
        child = element.getChild(null, DGM.TAG_TEXT);
        if (child != null) {
            // A new body is built with the slide's color map and given its default font before
            // parse reads the t element's content into it.
            textBody = new TextBody(null,null,parentSlide.getColorMap());
            textBody.setFontStyle("Arial.ttf", Color.black);
            textBody.parse(child, context);
        }
    }
    public int getPointType() {
        return pointType;
    }
    public void setPointType(int pointType) {
        this.pointType = pointType;
    }
    public String getAssocPointID() {
        return assocPointID;
    }
    public void setAssocPointID(String assocPointID) {
        this.assocPointID = assocPointID;
    }
    public String getModelID() {
        return modelID;
    }
    public void setModelID(String modelID) {
        this.modelID = modelID;
    }
    public String getPresName() {
        return presName;
    }
    public void setPresName(String presName) {
        this.presName = presName;
    }
    public String getPresStyle() {
        return presStyle;
    }
    public void setPresStyle(String presStyle) {
        this.presStyle = presStyle;
    }
    public TextBody getTextBody() {
        return textBody;
    }

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public ArrayList<DataPoint> getChildDataPoints() {
        return childDataPoints;
    }

    public void setChildDataPoint(ArrayList<DataPoint> childDataPoint) {
        this.childDataPoints = childDataPoint;
    }
    public void addChildDataPoint(DataPoint point) {
        this.childDataPoints.add(point);
    }

    public DataPoint getSibDataPoint() {
        return sibDataPoint;
    }

    public void setSibDataPoint(DataPoint sibDataPoint) {
        this.sibDataPoint = sibDataPoint;
    }

    public int getPresStyleIndex() {
        return presStyleIndex;
    }

    public int getPresStyleCount() {
        return presStyleCount;
    }
}

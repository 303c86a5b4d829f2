/*
 * Extends the bar chart model with the c:view3D settings: the rotations, the right-angle-axis flag
 * and the perspective. Because parse is overridden, the parse call inside BarChart's constructor
 * runs this class's version, which fills only the 3D fields. The constructor then calls BarChart's
 * parse explicitly, so direction, grouping and Chart's data are read as well.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class BarChart3D extends BarChart {

    ///ChartSpace->chart->view3D

    // No initializer: the value is set by parse() during the super constructor
    protected boolean RightAngleAxis;

    protected Integer Perspective;

    protected Integer RotationX;

    protected Integer RotationY;

    public BarChart3D(XmlElement chart, XmlElement drawingmlElement, Context context) {
        super(chart, drawingmlElement, context);
        // Needed because the override does not chain to BarChart's parse; without this call,
        // direction and grouping would stay null.
        super.parse(chart, drawingmlElement);
    }

    @Override
    protected void parse(XmlElement chart, XmlElement drawingmlElement) {

        // view3D is looked up under the second argument, whereas BarChart reads barDir and
        // grouping from the first.
        XmlElement view = drawingmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "view3D");
        if (view != null) {
            XmlElement rotX = view.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rotX");
            if (rotX != null)
                this.RotationX = new Integer(Integer.parseInt(rotX.getAttribute(null, "val", true).toString()));
            XmlElement rotY = view.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rotY");
            if (rotY != null)
                this.RotationY = new Integer(Integer.parseInt(rotY.getAttribute(null, "val", true).toString()));
            XmlElement rAngAx = view.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rAngAx");
            if (rAngAx != null)
                this.RightAngleAxis = rAngAx.getBooleanAttribute(null, "val", false);

            // Perspective is read only when the axes are not right-angled. With rAngAx val true it
            // stays null even if the element is present.
            if (!this.RightAngleAxis) {
                XmlElement perspective = view.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "perspective");
                if (perspective != null)
                    this.Perspective = new Integer(Integer.parseInt(perspective.getAttribute(null, "val", true).toString()));
            }
        }
    }


    public boolean getRightAngleAxis() {
        return RightAngleAxis;
    }

    public Integer getPerspective() {
        return Perspective;
    }

    public Integer getRotationX() {
        return RotationX;
    }

    public Integer getRotationY() {
        return RotationY;
    }
}

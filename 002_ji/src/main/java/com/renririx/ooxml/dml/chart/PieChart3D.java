/*
 * Adds the view3D settings found under the plot area to pie parsing: rotation about X and Y,
 * right-angle axes and perspective. The PieChart constructor's call to parse dispatches to the
 * override here. Because of that, the constructor then calls PieChart.parse explicitly so that the
 * slice angle and shared chart data are also read. These fields have no initializers, so values
 * set while the super constructor runs are kept.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

/**
 * Holds information about a 3D pie chart
 * 
 */
public class PieChart3D extends PieChart {
	
	/**
	 * False unless an rAngAx child says otherwise; perspective is read only while this stays
	 * false.
	 */
	protected boolean RightAngleAxis;
	protected Integer Perspective;
	protected Integer RotationX;
	protected Integer RotationY;
	
	public PieChart3D(XmlElement pie, XmlElement plotArea, Context context) {
		super(pie, plotArea, context);		
		// Needed because the super constructor's parse call reaches the override below, which
		// reads neither firstSliceAng nor the shared chart data.
		super.parse(pie, plotArea);
	}
	
	@Override
	protected void parse(XmlElement pie, XmlElement plotArea) {
		XmlElement view3DNode = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "view3D");
		if (view3DNode != null) {
			XmlElement x = view3DNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rotX");
			if (x != null)
				RotationX = new Integer(Integer.parseInt(x.getAttribute(null, "val", true).toString()));
			XmlElement y = view3DNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rotY");
			if (y != null)
				RotationY = new Integer(Integer.parseInt(y.getAttribute(null, "val", true).toString()));
			XmlElement rAngAx = view3DNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rAngAx");
			if (rAngAx != null)
				RightAngleAxis = rAngAx.getBooleanAttribute(null, "val", false);
			// A true rAngAx leaves Perspective null, even if a perspective child is present.
			if (!RightAngleAxis) {
				XmlElement perp = view3DNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
						"perspective");
				if (perp != null)
					Perspective = new Integer(Integer.parseInt(perp.getAttribute(null, "val", true).toString()));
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

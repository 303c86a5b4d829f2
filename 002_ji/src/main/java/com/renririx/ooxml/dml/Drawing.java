/*
 * Wraps a WordprocessingML drawing element as a DML graphic object, building DrawingProperties
 * from its wordprocessingDrawing child and marking an anchor child as floating.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.xml.XmlElement;

public class Drawing extends GraphicObject {
	public Drawing(XmlElement drawingTag,WmlContext context) {
                type=TYPE_DML;
		XmlElement dataTag = drawingTag.getChild("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing",
				null);
		if (dataTag != null) {
			props = new DrawingProperties(dataTag,context);
			// Only an anchor element becomes floating; any other child keeps the position that
			// DrawingProperties left.
			if(dataTag.getLocalName().equals("anchor")){
				props.setPosition(GraphicObjectProperties.POSITION_FLOATING);
			}
		}

	}

	public Drawing() {
            type=TYPE_DML;
	}
}

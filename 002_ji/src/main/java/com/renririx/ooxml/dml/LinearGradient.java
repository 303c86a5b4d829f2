/*
 * Holds the angle and scaled flag of a DrawingML linear gradient. The angle attribute is divided
 * by 60000 in integer arithmetic, so 5400000 gives 90 degrees.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

public class LinearGradient implements Cloneable{
	private float angle=0;
	private boolean scaled=true;
	
	public LinearGradient (XmlElement linGrElm) {
		if(linGrElm.hasAttribute(null,"ang"))
			angle=linGrElm.getIntAttribute(null,"ang",0)/60000;
		if(linGrElm.hasAttribute(null,"scaled"))
			scaled=linGrElm.getBooleanAttribute(null,"scaled",true);	
	}
	
	/**
	 * The copy is shallow, which is enough because both fields are primitives.
	 */
	public Object clone() {
		LinearGradient newObj=null;
		try {
			newObj = (LinearGradient)super.clone();
		}
		catch(CloneNotSupportedException e){			
		}
		return newObj;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}
}

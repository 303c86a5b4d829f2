package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * this is for arc shapes
 *
 */
public class Arc extends Shape {
	
	/**
	 * Angles default to 0 and 90 degrees when the element omits them.
	 */
	private float startAngle;
	private float endAngle;
	
	/*Constructor and Initializer */
	public Arc(XmlElement e, Context context) {
		
		startAngle = 0;
		endAngle = 90;
		this.context = context;
		context.getLogger().log(1, "Start parsing arc");
		parseProperties(e, context);
		
		//load shape start and end angles
		if(e.hasAttribute(null, "startAngle")) {
			String startAngleStr = e.getAttribute(null, "startAngle", false);
	    	// Reduced modulo 360; Java's % keeps the sign, so -450 becomes -90.
	    	this.startAngle = Float.parseFloat(startAngleStr)%360;
	    }
		
		if(e.hasAttribute(null, "endAngle")) {
			String endAngleStr = e.getAttribute(null, "endAngle", false);
	    	this.endAngle = Float.parseFloat(endAngleStr)%360;
	    }
		
    }
	
	
	/**
     * getShapePaths is the main function for generating shape paths
     * @return ArrayList<Path>
     */
    @Override
    public ArrayList<Path> getShapePaths() {
    	ArrayList<Path> list = new ArrayList<Path>();
    	
    	int extend = Arc2D.OPEN;
    	
    	// VML angles are turned into Arc2D ones by subtracting 90 and negating. Start 0 becomes
    	// 90, so 0 points up. Arc2D's extent is the span from start to end, negated:
    	// start 0 and end 90 give an extent of -90.
    	Arc2D.Float arc = new Arc2D.Float(0.0f, 0.0f, styleProperties.getWidth(), styleProperties.getHeight(), -1* (startAngle-90), -1*(endAngle-startAngle), extend);
		
		GeneralPath path= new GeneralPath(arc);
		
		//create and add path
		Path pth = new Path(path, this.fillProperties.isFilled(), this.strokeProperties.isStroked());
		// Arcs always produce a single path.
		list.add(pth);
    	
		return list;
		
    }
}

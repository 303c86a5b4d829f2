/*
 * Expands a forEach element of a layout definition by choosing data points relative to the current
 * data point through its axis. For each chosen point it reruns DiagramParserHelper.parseChilds on
 * the forEach element's children, keeping the same layout node and processed node. Construct it,
 * then call parse.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class ForEach {

	Context context = null;
	XmlElement forEachElement = null;
	String  name;
	String axis;
	String type;
	Diagram diagram;
	LayoutNode currentLayoutNode = null;
	ProcessedNode currentProcessedNode = null;
	ArrayList<DataPoint> dataPoints = new ArrayList<>();
	int presPointType;
	DiagramParserHelper helper;
	DataPoint currentDataPoint = null;
	
	
	public ForEach(XmlElement forEachElement,Context context, LayoutNode currentLayoutNode,ProcessedNode currentProcessedNode,Diagram diagram, DataPoint dataPoint) {
		this.context = context;
		this.forEachElement = forEachElement;
		this.diagram = diagram;
		this.currentLayoutNode = currentLayoutNode;
		this.currentProcessedNode = currentProcessedNode;
		this.currentDataPoint = dataPoint;
		helper = new DiagramParserHelper(context);
	}
	
	public void parse() {
		name = forEachElement.getAttribute(null, "name",true);
		axis = forEachElement.getAttribute(null, "axis",true);
		type = forEachElement.getAttribute(null, "ptType",true);
		// Defaults to 1 when ptType matches no listed name.
		presPointType = 1;
		if(type.equals("node"))
			presPointType = 1;
		else if(type.equals("pres"))
			presPointType = 2;
		else if(type.equals("doc"))
			presPointType = 3;
		else if(type.equals("parTrans"))
			presPointType = 4;
		else if(type.equals("sibTrans"))
			presPointType = 5;
		else if(type.equals("node node"))
			presPointType = 1;
		
		// "ch" takes the current point's child data points and "followSib" adds only its sibling.
		// Any other axis leaves the list empty, so no children are parsed.
		if(axis.equals("ch"))
			dataPoints = this.currentDataPoint.getChildDataPoints();
		else if(axis.equals("followSib"))
			dataPoints.add(this.currentDataPoint.getSibDataPoint());
		
		for (int i = 0; i < dataPoints.size(); i++) {
			
			DataPoint dataPoint = dataPoints.get(i);
			// The 2 passed as parentType is not read by parseChilds.
			helper.parseChilds(forEachElement,2,dataPoint,currentLayoutNode,currentProcessedNode,diagram);
		}
	}
}

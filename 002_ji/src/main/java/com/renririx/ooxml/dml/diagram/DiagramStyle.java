/*
 * Reads a diagram style part from the package and appends a StyleLabel for each styleLbl element
 * to the owning Diagram, in document order. Call parse after construction; it does nothing if the
 * part yields no root element.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class DiagramStyle {
	ArrayList<DataPoint> dataPoints = new ArrayList<>(); 
	ArrayList<Connection> connections = new ArrayList<>();
	protected Context context = null;
	String stylePath = null;
	Diagram diagram = null;
	
	
	public DiagramStyle(Context context,String absolutePath ,Diagram diagram) {
		this.context = context;
		this.stylePath = absolutePath;
		this.diagram = diagram;
	}
	public void parse() {
		XmlElement rootElement = XmlElement.getRootElement(context.getPackageReader().getInputStream(stylePath));
		if(rootElement == null) {
			return ;
		}
		
		// With no slash, lastIndexOf gives -1 and the whole path is logged as the name.
		int index = stylePath.lastIndexOf("/");
		String fileName = stylePath.substring(index+1);
		context.getLogger().log(1,"Parseing Diagram Styles     :"+fileName+"    Started");
		// The first label is matched in the diagram namespace, and later ones are found through
		// getSibling with a null namespace.
		XmlElement node = rootElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","styleLbl");
		while(node != null) {
			StyleLabel styleLabel = new StyleLabel();
			styleLabel.parse(node,context);
			diagram.appendStyle(styleLabel);
			node = node.getSibling(null,"styleLbl");
			
		}
	}
}

/*
 * Reads a diagram layout part and hands its first top-level layoutNode to a LayoutNode, together
 * with the diagram and its root data point, which parses the layout tree from there. parse returns
 * without effect when the root cannot be read or has no layoutNode.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class DiagramLayout
{
	protected Context context = null;
	String dataPath;


	Diagram parentDiagram;
	
	public DiagramLayout(Context context, String dPath, Diagram pDiag)
	{
		this.context = context;
		dataPath = dPath;
		parentDiagram = pDiag;
	}
	
	public void parse()
	{
		XmlElement xmlElement;
		xmlElement  = XmlElement.getRootElement(context.getPackageReader().getInputStream(dataPath));

		if(xmlElement==null)
			return;
		
		int i = dataPath.lastIndexOf("/");
		
		String cPath= "";
		
		cPath = dataPath.substring(i+1);
		
		// The logged name is the text after the last slash, or the whole path when there is no
		// slash.
		context.getLogger().log(1,"Parseing Diagaram Layout: "+cPath+" Started");
		

		XmlElement layoutNode = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram", "layoutNode");
		if(layoutNode!=null)
		{
			 LayoutNode pNode = new LayoutNode(layoutNode, null, parentDiagram, context, parentDiagram.getRootDataPoint());
			 pNode.parse(null);
		}

	}

}

/*
 * Reads a diagram colours part from the package and turns each styleLbl element under its root
 * into a StyleLabel parsed for colours, adding them to the diagram in document order. parse does
 * nothing further if the root element cannot be read.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.io.InputStream;

public class DiagramColors
{
	protected Context context = null;
	String colorPath;
	Diagram diagram;
	
	public DiagramColors(Context context, String cPath, Diagram diag)
	{
		this.context = context;
		colorPath = cPath;
		diagram = diag;
	}
	
	public void parse()
	{
		
		XmlElement xmlElement = null;
		
		InputStream stream = this.context.getPackageReader().getInputStream(colorPath);
		
		xmlElement = XmlElement.getRootElement(stream);

		if(xmlElement==null)
			return;
		
		// Only the file name after the last slash is logged; with no slash, lastIndexOf gives -1
		// and the whole path is kept.
		int i = colorPath.lastIndexOf("/");
		
		String cPath="";
		
		cPath = colorPath.substring(i+1);
		
		context.getLogger().log(1,"Parseing Diagram Colors:"+cPath+"    Started");
		
		XmlElement sLbl = null;

		
		sLbl = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","styleLbl");

		
		while(sLbl!=null)
		{
			StyleLabel newDataPoint = new StyleLabel();
			newDataPoint.parseColors(sLbl, context);
			diagram.addStyleLabel(newDataPoint);
			

			
			sLbl = sLbl.getSibling(null,"styleLbl");
		}
		
		
		
	}
	
}

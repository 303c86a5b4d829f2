/*
 * Chooses how a diagram data part is rendered. If its extLst holds an ext whose dataModelExt gives
 * a relId, that drawing part is parsed into a Drawing and returned when it yields shapes. When the
 * data part has no extLst, or dataModelExt is missing, or the drawing is empty, the data part is
 * parsed with DiagramDataOld instead. The result is null when the part has no root element or
 * extLst has no ext child. Context and rm are kept in fields from each call.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

public class DrawingBuilder {

	protected RelationshipManager rm = null;
	protected Context context = null;
	
	public DrawingBuilder(){
		
	}
	public Object parse(String diagramData, Context context , RelationshipManager rm) {
		this.context = context;
		this.rm = rm;
		XmlElement rootElement = null;
		Object drawing = null;
		rootElement = XmlElement.getRootElement(context.getPackageReader().getInputStream(diagramData));
		if(rootElement == null) {
			return drawing;
		}
		
		int index = diagramData.lastIndexOf("/");
		String fileName = diagramData.substring(index+1);
		context.getLogger().log(1,"Parseing Diagram Data to get the drawing.xml path :"+fileName+"    Started");
		
		XmlElement extLstNode = rootElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram", "extLst");
		if(extLstNode != null) {
			
			XmlElement extNode = extLstNode.getChild(null,"ext");
			
			if(extNode != null) {
				XmlElement dataModelExtNode = extNode.getChild(null,"dataModelExt");
				// An ext element without dataModelExt falls back to the old data model.
				if(dataModelExtNode == null) {
					DiagramDataOld diagramDataOld = new DiagramDataOld(context);
					diagramDataOld.parse(diagramData);
					return diagramDataOld;
				}
				String drawingId = dataModelExtNode.getAttribute(null, "relId", true);
				// Resolved through the caller's relationship manager. The target may be a bare
				// name or a path, and Drawing.parse accepts either.
				String drawingFile = rm.getRelationship(drawingId).getTarget();
				Drawing drawingObject = new Drawing();
				drawingObject.parse(drawingFile,context);
				// An empty shape list, for example a drawing without spTree, falls back to
				// DiagramDataOld.
				if(drawingObject.getShapes().size() > 0)
					return drawingObject;
				else {
					DiagramDataOld diagramDataOld = new DiagramDataOld(context);
					diagramDataOld.parse(diagramData);
					drawing = diagramDataOld;
				}
				
			}
		} else {
			// Logged at level 4 when there is no extLst, before falling back.
			context.getLogger().log(4,"drawing file  :"+fileName+"    not found");
			DiagramDataOld diagramDataOld = new DiagramDataOld(context);
			diagramDataOld.parse(diagramData);
			drawing = diagramDataOld;
		}

		return drawing;
	}
	
	
 
}

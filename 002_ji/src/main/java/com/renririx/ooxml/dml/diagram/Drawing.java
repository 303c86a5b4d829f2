/*
 * Loads a diagram drawing part and its relationships, then wraps each direct child of spTree as a
 * Content object for a shape, picture, group, connector or graphic frame, in document order.
 * Results accumulate in shapes, and getShapes returns that same list. A second parse call
 * therefore appends to the earlier results. Type codes used are 1 shape, 2 group, 3 picture, 5
 * graphic frame and 6 connector.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.dml.ConnectionShape;
import com.renririx.ooxml.dml.Content;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.Group;
import com.renririx.ooxml.dml.Picture;
import com.renririx.ooxml.dml.Shape;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Drawing {

	protected ArrayList<Content> shapes = new ArrayList<>();

	public Drawing() {}
	
	/**
	 * A path containing "/" is used as given, with its rels file in the sibling _rels folder. A
	 * bare file name is read from ppt/diagrams/ and its rels path is built under
	 * ppt/diagrams/_rels/.
	 */
	public void parse(String diagramData, Context context) {
		XmlElement rootElement = null;
		String relationshipPath ="";
		String fileName = "";
		int index = diagramData.lastIndexOf("/");
		if(index > -1) {
			
			String folderPath = diagramData.substring(0,index+1);
			fileName = diagramData.substring(index+1);
			// For example, "ppt/diagrams/drawing1.xml" gives
			// "ppt/diagrams/_rels/drawing1.xml.rels".
			relationshipPath = folderPath + "_rels/" + diagramData.substring(index+1) + ".rels";
		} else {
			relationshipPath = "ppt/diagrams/_rels/" + diagramData + ".rels";
			fileName = diagramData;
			// Reassigned only after the rels path is built, so both paths use the bare name.
			diagramData = "ppt/diagrams/" + diagramData ;
		}
		context.getLogger().log(1,"Parseing Drawing   :"+fileName+"    Started");
		
		// Built before the root check, and only Shape receives it.
		RelationshipManager relationshipManager = new RelationshipManager(context.getPackageReader(),relationshipPath);
		rootElement = XmlElement.getRootElement(context.getPackageReader().getInputStream(diagramData));
		if(rootElement == null) {
			return ;
		}
		
		XmlElement shapeTreeNode = rootElement.getChild(null, "spTree");
		// Without spTree, shapes stays empty, and DrawingBuilder then falls back to the diagram
		// data.
		if(shapeTreeNode == null) {
			return ;
		}
		
		Content content = null;
		int contentType = 0;
		
		XmlElement[] contentElements = shapeTreeNode.getDirectChildren(null,null);
		for (int i = 0; i < contentElements.length; i++) {
			// Checked once per element, so an interrupted thread aborts the parse with
			// EngineAbortException.
			if(Thread.currentThread().isInterrupted())
				throw new EngineAbortException();
			Object contentObject = null;
			String name = contentElements[i].getLocalName();
			if(name.equals("sp")) {
				contentType = 1;
				contentObject = new Shape(contentElements[i],context,false,relationshipManager);
			}
			else if(name.equals("pic")) {
				contentType = 3;
				contentObject = new Picture(contentElements[i],context,false);
			}
			else if(name.equals("grpSp")) {
				contentType = 2;
				contentObject = new Group(contentElements[i],context);
			}
			else if(name.equals("cxnSp")) {
				contentType = 6;
				contentObject = new ConnectionShape(contentElements[i],context,false);
			}
			else if(name.equals("graphicFrame")) {
				contentType = 5;
				contentObject = new GraphicFrame(contentElements[i],context);
			}
			// Unknown element names are skipped, and a leftover contentType is used only once an
			// object has been created.
			if(contentObject == null)
				continue;
			content = new Content(contentType,contentObject);
			
			// add content;
			this.shapes.add(content);
		}
	}
	
	public ArrayList<Content> getShapes() {
		return shapes;
	}
}

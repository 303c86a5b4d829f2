/*
 * Parses a group shape. Its non-visual and group properties go to ShapeTemplate. Each direct child
 * that is a shape, picture, nested group, connector or graphic frame is then built and stored in
 * order as a Content with a type code. Nested groups recurse through the same constructor, and
 * children with other names are skipped.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class Group extends ShapeTemplate
{
	protected ArrayList<Content> shapes = new ArrayList<Content>();
	/**
	 * Only stored here; the accessors let other code mark that the child positions were already
	 * adjusted.
	 */
	protected boolean adjustedChildPositions = false;
	
	public Group(XmlElement root, Context context)
	{
		parse(root, context);
	}
	
	public boolean parse(XmlElement root, Context context)
	{
		if (root == null)
		{
			this.context.getLogger().log(1, "Group.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
			return false;
		}

		XmlElement nonVisual = root.getChild(null,"nvGrpSpPr");
		// Without nvGrpSpPr or grpSpPr the group keeps no children.
		if (nonVisual == null) return false;

		XmlElement fill = root.getChild(null,"grpSpPr"); // group shape properties
		if (fill == null) return false;
		
		super.parse(fill, nonVisual, null, ShapeProperties.TYPE_GROUP, context);
				
		Object obj = null;
		int type = 0;
		// Children are taken in document order, which is the order they are stored in shapes.
		XmlElement[] children = root.getDirectChildren(null, null);
		for(int i = 0; i < children.length; i++)
		{
			// Reset on each pass so that an unmatched child adds nothing.
			obj = null;
			if(children[i].getLocalName().equals("sp"))
			{
				// Codes used here: 1 shape, 3 picture, 2 group, 6 connector, 5 graphic frame.
				type = 1;
				obj = new Shape(children[i], context, true);
			}
			else if(children[i].getLocalName().equals("pic"))
			{
				type = 3;
				obj = new Picture(children[i], context, true);
			}
			else if(children[i].getLocalName().equals("grpSp"))
			{
				type = 2;
				obj = new Group(children[i], context);
			}
			else if(children[i].getLocalName().equals("cxnSp"))
			{
				type = 6;
				obj = new ConnectionShape(children[i], context, true);
			}
			else if(children[i].getLocalName().equals("graphicFrame"))
			{
				type = 5;
				obj = new GraphicFrame(children[i], context);
			}
			
			if(obj != null)
			{
				Content c = new Content(type, obj);
				shapes.add(c);
			}
		}
		
		return true;
	}
	
	/**
	 * @return the shapes
	 */
	public ArrayList<Content> getShapes()
	{
		return shapes;
	}

	/**
	 * @return the adjustedChildPositions
	 */
	public boolean isAdjustedChildPositions()
	{
		return adjustedChildPositions;
	}

	/**
	 * @param adjustedChildPositions the adjustedChildPositions to set
	 */
	public void setAdjustedChildPositions(boolean adjustedChildPositions)
	{
		this.adjustedChildPositions = adjustedChildPositions;
	}
		
}

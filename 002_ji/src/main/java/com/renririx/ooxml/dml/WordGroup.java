/*
 * Parses a group element into inherited group shape properties plus an ordered list of Content
 * children. Child shapes, nested groups and pictures are recognised, and nested groups recurse
 * through the same constructor. The constructor parses at once, so children are available as soon
 * as the object exists.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class WordGroup extends ShapeTemplate {
	protected ArrayList<Content> shapes = new ArrayList<Content>();
	/**
	 * Only stored and returned here; false until set.
	 */
	protected boolean adjustedChildPositions = false;

	public WordGroup(XmlElement xmlElement, Context context) {
		super();

		parse(xmlElement, context);
	}

	/**
	 * On a null element it logs through the inherited context field and returns false. Otherwise
	 * it always returns true.
	 */
	public boolean parse(XmlElement xmlElement, Context context) {
		if (xmlElement == null) {
			this.context.getLogger().log(1, "Group.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
			return false;
		}

		int shapeType = 0;

		ShapeTemplate shapeTemplate = null;

		XmlElement nvGrpSpPr = xmlElement.getChild(null, "nvGrpSpPr");
		XmlElement grpSpPr = xmlElement.getChild(null, "grpSpPr");
		XmlElement cNvGrpSpPr = xmlElement.getChild(null, "cNvGrpSpPr");

		// With nvGrpSpPr present, the inherited parse reads the group properties. Otherwise
		// parseProps reads them using cNvGrpSpPr.
		if (nvGrpSpPr != null){
			super.parse(grpSpPr, nvGrpSpPr, null,ShapeProperties.TYPE_GROUP, context);
		}
		else
			super.parseProps(grpSpPr, cNvGrpSpPr, null,ShapeProperties.TYPE_GROUP, context);

		// All direct children are scanned, including property elements. Only wsp, grpSp and pic,
		// matched by local name, produce Content, and document order is kept.
		XmlElement[] childs = xmlElement.getDirectChildren(null, null);

		for (int i = 0; i < childs.length; i++) {
			shapeTemplate = null;

			// content types: 9 shape, 10 group, 3 picture
			if (childs[i].getLocalName().equals("wsp")) {
				shapeType = 9;
				shapeTemplate = new WordShape(childs[i], context,true);
			} else if (childs[i].getLocalName().equals("grpSp")) {
				shapeType = 10;
				shapeTemplate = new WordGroup(childs[i], context);
			} else if (childs[i].getLocalName().equals("pic")) {
				shapeType = 3;
				shapeTemplate = new Picture(childs[i], context,false);

			}
			if (shapeTemplate != null) {
				Content content = new Content(shapeType, shapeTemplate);
				shapes.add(content);
			}
		}

		return true;
	}

	public ArrayList<Content> getShapes() {
		return shapes;
	}

	public boolean isAdjustedChildPositions() {
		return adjustedChildPositions;
	}

	public void setAdjustedChildPositions(boolean adjustedChildPositions) {
		this.adjustedChildPositions = adjustedChildPositions;
	}
}

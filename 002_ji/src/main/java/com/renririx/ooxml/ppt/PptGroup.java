/*
 * Converts an Office drawing group container into a VML Group of shapes, and through ParseGroup
 * into a Picture. The container's first child is the group's own shape container. It supplies the
 * options, the anchor and the group bounds that set the child coordinate space. Each later shape
 * container becomes a VML shape, with its client text turned into block contents. Each nested
 * group container is parsed recursively into a child Group.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientTextbox;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Group;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PptGroup {

	/**
	 * The Group is fully built before the Picture copies its style properties, so the picture gets
	 * the group's final position, size and rotation.
	 */
	public static Picture ParseGroup(GroupContainer groupRecord,
			PptContext context) {
		Group group = ParseVMLGroup(groupRecord, context);
		Picture pict = new Picture(context);
		pict.setContent(group);
		pict.createPictProps(group.getStyleProperties());
		return pict;
	}

	public static Group ParseVMLGroup(GroupContainer groupRecord,
			PptContext context) {
		Group group = new Group();
		ArrayList childShapes = new ArrayList();
		// Child 0 must be a ShapeContainer; any other record type makes this cast throw.
		ShapeContainer shapePptContainer = (ShapeContainer) groupRecord.Children
				.get(0);
		ShapeOptions sOpt = shapePptContainer
				.FirstChildWithType(ShapeOptions.class);
		PptShapeOptions opt;
		// A group with no options record gets default options, so later rotation, fill and stroke
		// reads still have an object.
		if (sOpt == null) {
			opt = new PptShapeOptions();
		} else {
			opt = new PptShapeOptions(sOpt, context);
		}

		ClientAnchor aClientAnchor = shapePptContainer
				.FirstChildWithType(ClientAnchor.class);
		GroupShapeRecord gsr = shapePptContainer
				.FirstChildWithType(com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeRecord.class);
		// The group shape record is read without a null check, so it must be present. Its bounds
		// become the coordinate origin and size in which every child anchor below is expressed.
		Rectangle gbr = gsr.rcgBounds;

		group.setFillProperties(new FillProperties());
		group.setStrokeProperties(new StrokeProperties());
		group.setStyleProperties(new StyleProperties());
		group.setTextBoxProperties(new TextBoxProperties());

		group.setCoordOrgLeft(gbr.x);
		group.setCoordOrgTop(gbr.y);
		group.setCoordSizeWidth(gbr.width);
		group.setCoordSizeHeight(gbr.height);

		Rectangle2D.Float groupRect = null;
		// find group rectangle
		if (null == aClientAnchor) {
			// A group with no client anchor is taken to be nested. Its rectangle comes unscaled
			// from the child anchor of the first shape container, in the parent group's coordinate
			// space.
			ShapeContainer sc=groupRecord.FirstChildWithType(ShapeContainer.class);
			ChildAnchor childRec=sc.FirstChildWithType(ChildAnchor.class);
			groupRect = new Rectangle2D.Float(childRec.getLeft(), childRec.getTop(), 
					childRec.getRight() - childRec.getLeft(), childRec.getBottom() - childRec.getTop());
		} else {
			// Client anchor values are scaled by 72/576. For example, left 1152 becomes 144, and a
			// right of 4608 gives a width of (4608-1152)*72/576 = 432.
			groupRect = new Rectangle2D.Float(aClientAnchor.getLeft() * 72 / 576,
					aClientAnchor.getTop() * 72 / 576,
					(aClientAnchor.getRight() - aClientAnchor.getLeft()) * 72 / 576,
					(aClientAnchor.getBottom() - aClientAnchor.getTop()) * 72 / 576);
		}

		group.getStyleProperties().setLeft(groupRect.x);
		group.getStyleProperties().setTop(groupRect.y);
		group.getStyleProperties().setWidth(groupRect.width);
		group.getStyleProperties().setHeight(groupRect.height);
		
		// normalize rotation to the range 0..360
		float temprot = opt.getRotation();
		// Brings the rotation into 0..360: -90 becomes 270 and 450 becomes 90. A value of exactly
		// 360 is left as 360.
		while (temprot < 0) {
			temprot += 360;
		}
		
        while (temprot > 360) {
            temprot -= 360;
        }
        
        // swap width and height for rotations near 90 or 270 degrees
        if ((temprot >= 45 && temprot < 135) || (temprot >= 225 && temprot < 315)) {
        	float temp=group.getStyleProperties().getHeight();
			group.getStyleProperties().setHeight(group.getStyleProperties().getWidth());
			group.getStyleProperties().setWidth(temp);
		}

		group.getStyleProperties().setRotation(temprot);
		
		// These replace the default fill and stroke set above with the ones from the group's
		// options.
		group.setStrokeProperties(opt.getStrokeProperties());
		group.setFillProperties(opt.getFillProperties());

        // A negative stroke weight is clamped to 0.
        if (group.getStrokeProperties().getWeight()<0){
        	group.getStrokeProperties().setWeight(0.0f);
        }

        // Starts at 1 because child 0 holds the group's own properties and is not a drawable
        // child.
        for (int i = 1; i < groupRecord.Children.size(); i++) {
        	if (groupRecord.Children.get(i) instanceof ShapeContainer) {
        		ShapeContainer subShPptCont=(ShapeContainer)groupRecord.Children.get(i);
        		ChildAnchor cbr = subShPptCont.FirstChildWithType(ChildAnchor.class);
        		ShapeOptions sOptionSub = subShPptCont.FirstChildWithType(ShapeOptions.class);
				PptShapeOptions optSub = new PptShapeOptions(sOptionSub, context);
				
				Shape shape = subShPptCont.FirstChildWithType(Shape.class);
				// The child rectangle stays in group coordinates. Left 100 and right 300 give a
				// width of 200.
				Rectangle2D.Float subPptRectangle = new Rectangle2D.Float(cbr.getLeft(), cbr.getTop(), 
						cbr.getRight()-cbr.getLeft(), cbr.getBottom()-cbr.getTop());
				
				// Shape containers without a Shape record or shape type are skipped and never
				// added to the children.
				if (shape != null && shape.shapeType != null) {
					String verticalAlign = "top";
					// Any anchor value outside 0..5 keeps the initial "top".
					switch (optSub.getTextAnchor()) {
					// Top text anchor
					case 0:
					case 3:
						verticalAlign = "top";
						break;
					// Middle text anchor
					case 1:
					case 4:
						verticalAlign = "middle";
						break;
					// Bottom text anchor
					case 2:
					case 5:
						verticalAlign = "bottom";
						break;
					default:
						break;
					}
					
					boolean wordWrap = false;
					// A wrap mode of 0 turns word wrap on; every other value leaves it off.
					if (optSub.getTextWrap() == 0){
	        			wordWrap = true;
	        		}
					
					com.renririx.ooxml.vml.Shape vs = PptPictureMapper.mapVMLShape(shape.shapeType.TypeCode, subPptRectangle, optSub, shape.fFlipH, shape.fFlipV, false, verticalAlign, wordWrap, context);
					ClientTextbox ctb = subShPptCont
							.FirstChildWithType(ClientTextbox.class);
					if (ctb != null) {
						PptClientTextBox clientTxtBox = new PptClientTextBox(ctb, context);
						ArrayList subPara = clientTxtBox.getParagraphs();
						// Text is attached only when the client textbox produced at least one
						// paragraph.
						if (subPara != null && subPara.size() > 0) {
							ArrayList blocks = arraylist2Content(subPara);
							vs.getTextBoxProperties().setTextBoxBlockContents(blocks);
						}
					}
					childShapes.add(vs);
				}
			} else if (groupRecord.Children.get(i) instanceof GroupContainer) {
				GroupContainer subContainer = (GroupContainer) groupRecord.Children.get(i);
				// Child records that are neither shape nor group containers are ignored.
				childShapes.add(ParseVMLGroup(subContainer, context));
			}
		}
        group.setCoordPositions(true);
		group.setChildShapes(childShapes);

		return group;
	}
	
	/**
	 * Wraps each paragraph in a BlockContent.
	 * @param paragraphs the paragraphs to wrap
	 * @return the list of block contents
	 */
	private static ArrayList arraylist2Content(ArrayList paragraphs){
		ArrayList content=new ArrayList();
		for (int i=0;i<paragraphs.size();i++){
			content.add(new BlockContent(BlockContent.TYPE_PARAGRAPH,paragraphs.get(i)));
		}
		return content;
	}
}

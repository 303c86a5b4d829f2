/*
 * Sets the start and end points of a line shape, either from its child anchor as given or from the
 * shape address converted from twips to points.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildAnchor;
import com.renririx.ooxml.filters.office2003.word.FileShapeAddress;
import com.renririx.ooxml.vml.Line;

import java.util.ArrayList;

public class LineMapper {

	static void mapProps(Line lineEle, ChildAnchor childAnchor, ArrayList childAnchors, FileShapeAddress childRecords)
	{
		// without a child anchor the shape address in twips is converted to points
		if(childAnchor == null)
		{
			// Integer division truncates: an xaLeft of 1450 gives 72 and the string "72pt,…".
			lineEle.setFromX(childRecords.xaLeft/20);
			lineEle.setFromY(childRecords.yaTop/20);
			lineEle.setFrom((childRecords.xaLeft/20)+"pt,"+(childRecords.yaTop/20)+"pt");
		
			lineEle.setToX(childRecords.xaRight/20);
			lineEle.setToY(childRecords.yaBottom/20);
			lineEle.setTo((childRecords.xaRight/20)+"pt,"+(childRecords.yaBottom/20)+"pt");
		}
		else
		{
			// Child anchor coordinates are passed unscaled and the from/to strings carry no unit.
			lineEle.setFromX(childAnchor.getLeft());
			lineEle.setFromY(childAnchor.getTop());
			lineEle.setFrom(childAnchor.getLeft()+","+childAnchor.getTop());
			
			lineEle.setToX(childAnchor.getRight());
			lineEle.setToY(childAnchor.getBottom());
			lineEle.setTo(childAnchor.getRight()+","+childAnchor.getBottom());
		}
		

	}
}

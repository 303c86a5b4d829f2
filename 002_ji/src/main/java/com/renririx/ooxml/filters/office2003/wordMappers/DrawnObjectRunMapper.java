/*
 * Turns a drawn object at a character position into a run. It first looks up the object's shape
 * address in the body or header drawing plex, then looks at the first record of its shape
 * container. Shapes with no type or a type other than 75, and group records inside a group
 * container, are written as VML runs. Everything else is written as a floating picture run. It
 * returns null when no shape address is found.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.FileShapeAddress;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.wml.WmlRun;

/**
 * The Class DrawnObjectRunMapper.
 */
public class DrawnObjectRunMapper {
	
	/**
	 * Construct drawn object run.
	 * 
	 * @param wordDocument the word document
	 * @param cpe the cpe
	 * @param startCp the start cp
	 * 
	 * @return the wml run
	 */
	static WmlRun constructDrawnObjectRun(WordDocument wordDocument, CharacterPropertyExceptions cpe, int startCp) {

		WmlRun run = new WmlRun();
		int cp = 0;
		FileShapeAddress drawShape = null;
		// parse state 1: document body
		if (wordDocument.currentParseState == 1) {
			drawShape = (FileShapeAddress) wordDocument.OfficeDrawingPlex.GetStruct(startCp);
		} else {
			// The header plex is indexed from the start of the header text. For example, with
			// ccpText 100, ccpFtn 12 and startCp 130, the lookup uses 18.
			int headerCp = startCp - wordDocument.FIB.ccpText - wordDocument.FIB.ccpFtn;
			drawShape = (FileShapeAddress) wordDocument.OfficeDrawingPlexHeader.GetStruct(headerCp);
		}
		if (drawShape == null)
			return null;
		ShapeContainer shapeContainer = wordDocument.OfficeArtContent.GetShapeContainer(drawShape.spid);
		// Only the container's first child decides the mapping. For a shape with no type, every
		// instance value goes to the same VML path.
		Record mainShapeRecord = shapeContainer.Children.get(0);

		if (mainShapeRecord instanceof Shape)
		{
			if (((Shape) mainShapeRecord).shapeType == null)
			{
				switch ((int) ((Shape) mainShapeRecord).getInstance()) {
				case 34:
				case 38:
					VmlRunMapper.createVmlRunFromShape(run, drawShape, shapeContainer, wordDocument, startCp);
					return run;
				default:
					VmlRunMapper.createVmlRunFromShape(run, drawShape, shapeContainer, wordDocument, startCp);
					return run;

				}
			} else if (((Shape) mainShapeRecord).shapeType != null && ((Shape) mainShapeRecord).shapeType.TypeCode != 75L) {
				// type code 75 is a picture frame; it is mapped as a floating picture below
				VmlRunMapper.createVmlRunFromShape(run, drawShape, shapeContainer, wordDocument, startCp);
				return run;
			}
		} else if (mainShapeRecord instanceof GroupShapeRecord) {
			if (shapeContainer.getParentRecord() instanceof GroupContainer) {
				VmlRunMapper.createVmlRunFromGroup(run, drawShape, (GroupContainer) shapeContainer
				.getParentRecord(), wordDocument, startCp);
				return run;
			}
		}
		
		// Type-75 shapes, group records whose parent is not a group container, and any other
		// record kind reach this point. The cp value passed here is always 0.
		run = FloatingPictureRunMapper.createFloatingPicRun(wordDocument, cpe, run, cp, drawShape, shapeContainer, startCp);
		
		return run;
	}
}

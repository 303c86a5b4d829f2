package com.galranix.asposecells.api;

/**
 * Provides the position of an annotation.  
 * <p>
 * The position is given as the sheet, page and cell, plus the offset 
 * within that cell.
 */
public class ExcelAnnotationLayout {
	
	/** sheet this annotation is located on*/
	public int sheet;
	
	/** page this annotation is located on. **/
	public int page;
	
	/** column that annotation is located in **/
	public int column;
	
	/** row that annotation is located in **/
	public int row;

	/** xOffset within a cell**/
	public double xOffsetCell;
	
	/** yOffset within a cell**/
	public double yOffsetCell;
}

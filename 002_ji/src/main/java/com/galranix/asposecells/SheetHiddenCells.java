package com.galranix.asposecells;

import com.aspose.cells.Cells;

import java.util.ArrayList;

/**
 * Tracks the hidden rows and columns of a sheet
 */
public class SheetHiddenCells {
	
	private ExcelRenderingContext renderingContext=null;

	/**
	 * Reference to attached excel document
	 */
	private ExcelDocument excelDocument=null;
	
	/** Sheet ID where hidden columns are present**/
	private int sheetId=-1;

	/**
	 * Reference to attached cells collection
	 */
	private Cells cells=null;
	
	/** Contains all hidden rows on sheet **/
	private ArrayList hiddenRows;
	
	/** Contains all hidden columns on sheet **/
	private ArrayList hiddenColumns;
	
	/**
	 * Constructor
	 */
	public SheetHiddenCells(ExcelRenderingContext renderingContext, ExcelDocument excelDocument, int sheetId, Cells cells){
		this.renderingContext=renderingContext;
		this.excelDocument=excelDocument;
		this.sheetId=sheetId;
		this.cells=cells;
		
		setHiddenCells();
		
	}
	
	/**
	 * Inspect worksheet cells looking for hidden rows and columns
	 */
	private void setHiddenCells(){
		
		// Columns are scanned before rows, and both scans unhide every hidden row and column they
		// find. The offset passes below depend on that unhidden state.
		boolean columnCellsHidden = setHiddenColumns(cells.getMaxDataColumn());
		boolean rowCellsHidden = setHiddenRows(cells.getMaxDataRow());
		
		if ((rowCellsHidden) || (columnCellsHidden)){
			//Flag as hidden cells present on sheet
			excelDocument.setHiddenCellsPresent(true);
		
			int columnIndex = 0;
			double x        = 0;
			
			int rowIndex = 0;
			double y     = 0;
			
			//Determine following offsets for hidden columns
			//	1. Offset in hidden state
			//	2. Offset in visible state
			HiddenColumn hiddenColumn = null;
			
			//Hide rows/columns defined as hidden on sheet
			hideHiddenCells();
			
			// This pass runs with the originals hidden and their padding shown. Widths of hidden
			// columns come back as zero here, which yields the offset each hidden column has in
			// hidden state.
			for (columnIndex=0; columnIndex<=cells.getMaxDataColumn(); columnIndex++){
				for (int i=0; i<hiddenColumns.size(); i++){
					hiddenColumn = getHiddenColumn(i);
					if (hiddenColumn.getColumn()==columnIndex){
						hiddenColumn.setOffsetWhenHidden(x);
					}
				}
				// The upper bound is read from cells on every pass, so it can differ from the
				// range scanned by setHiddenColumns once padding columns exist.
				x += cells.getColumnWidthInch(columnIndex);
			}
			
			//Determine offsets when rows are hidden
            HiddenRow hiddenRow = null;
			for (rowIndex=0; rowIndex<=cells.getMaxDataRow(); rowIndex++){
				for (int i=0; i<hiddenRows.size(); i++){
					hiddenRow = getHiddenRow(i);
					if (hiddenRow.getRow()==rowIndex){
						hiddenRow.setOffsetWhenHidden(y);
					}
				}
				y += cells.getRowHeightInch(rowIndex);
			}
			
			//Show rows/columns so hidden flag is set to false
			showHiddenCells();
			
			//Determine offsets when columns are visible
			x=0;
			// This pass repeats the measurement with the originals shown and their padding hidden.
			// For a column with hidden offset 1.0 and visible offset 1.5, the adjustment is 0.5.
			for (columnIndex=0; columnIndex<=cells.getMaxDataColumn(); columnIndex++){
				for (int i=0; i<hiddenColumns.size(); i++){
					hiddenColumn = getHiddenColumn(i);
					if (hiddenColumn.getColumn()==columnIndex){
						
						hiddenColumn.setOffsetWhenVisible(x);
						
						hiddenColumn.setAdjustment(
								hiddenColumn.getOffsetWhenVisible() - hiddenColumn.getOffsetWhenHidden()
							);
					}
				}
				x += cells.getColumnWidthInch(columnIndex);
			}
			
			//Determine offsets when rows are visible
			y=0;
			for (rowIndex=0; rowIndex<=cells.getMaxDataRow(); rowIndex++){
				for (int i=0; i<hiddenRows.size(); i++){
					hiddenRow = getHiddenRow(i);
					if (hiddenRow.getRow()==rowIndex){
						
						hiddenRow.setOffsetWhenVisible(y);
						
						hiddenRow.setAdjustment(
								hiddenRow.getOffsetWhenVisible() - hiddenRow.getOffsetWhenHidden()
							);
						
					}
				}
				y += cells.getRowHeightInch(rowIndex);
			}
			// The sheet ends in hidden state unless the context asks to show hidden cells, in
			// which case it stays in shown state.
			if (!renderingContext.isShowHiddenCells()) {
				hideHiddenCells();
			}
		}
		
	}
	
	/**
	 * Get hidden columns array
	 */
	public ArrayList getHiddenColumns(){
		return hiddenColumns;
	}
	
	/**
	 * Set hidden columns array
	 */
	private boolean setHiddenColumns(int lastDataColumn){
		
		boolean hiddenColumnsPresent = false;
		hiddenColumns = new ArrayList();
		int paddingColumn = lastDataColumn + 1;
		
		for (int i=0; i<=lastDataColumn; i++){
			if (cells.getColumns().get(i).isHidden()){
				//Unhide then append hidden column information based on width of column
				//Also insert additional column which is to be set as visible when hidden 
				//column is showing
				cells.getColumns().get(i).setHidden(false);
				HiddenColumn hiddenColumn = new HiddenColumn(i, cells.getColumnWidthInch(i), paddingColumn);
				hiddenColumns.add(hiddenColumn);
				// Each hidden column gets a padding column appended after the last data column,
				// with the same width. The padding index grows by one per hidden column, so with
				// data columns 0..9 and hidden columns 2 and 5, the padding columns are 10 and 11.
				excelDocument.insertColumn(cells, ExcelDocument.styleHidden, paddingColumn, hiddenColumn.getWidth());
				paddingColumn++;
				
				hiddenColumnsPresent = true;
			}
		}
	
		renderingContext.getLogger().log(1, "Last data column: " + cells.getMaxDataColumn() + ", " + hiddenColumns.size() + " columns added as hidden column placeholders"); 
		
		return hiddenColumnsPresent;
		
	}
	
	/**
	 * Get hidden rows array
	 */
	public ArrayList getHiddenRows(){
		return hiddenRows;
	}
	
	/**
	 * Return sheet id for which hidden data is being processed
	 */
	public int getSheetId(){
		return sheetId;
	}
	
	/**
	 * Set hidden rows array.  Insert rows for blank cells that have same 
	 * dimensions as hidden rows. 
	 */
	private boolean setHiddenRows(int lastDataRow){
		
		boolean hiddenRowsPresent = false;
		hiddenRows = new ArrayList();
		
		// Rows start from getMaxDataRow() read after the columns were padded. Columns start from
		// the argument passed in.
		int paddingRow = cells.getMaxDataRow() + 1;
		
		for (int i=0; i<=lastDataRow; i++){
			if (cells.getRows().get(i).isHidden()){
				
				//Unhide then append hidden row information based on height of row
				//Also insert additional row which is to be set as visible when hidden 
				//row is showing
				cells.getRows().get(i).setHidden(false);
				HiddenRow hiddenRow = new HiddenRow(i, cells.getRowHeightInch(i), paddingRow);
				
				hiddenRows.add(hiddenRow);
				excelDocument.insertRow(cells, ExcelDocument.styleHidden, paddingRow, hiddenRow.getHeight());
				paddingRow++;
				
				hiddenRowsPresent = true;
			}
		}
	
		renderingContext.getLogger().log(1, "Last data row   : " + cells.getMaxDataRow() + ", " + hiddenRows.size() + " rows added as hidden row placeholders");
		
		return hiddenRowsPresent;

	}
	
	/**
	 * Get the hidden column for given index
	 */
	public HiddenColumn getHiddenColumn(int i){
		return (HiddenColumn) hiddenColumns.get(i);
	}
	
	/**
	 * Return the summed width of the hidden columns before the given column
	 */
	public double getHiddenColumnOffset(int col){
		
		HiddenColumn hiddenColumn = null;
		double width = 0;
		
		for (int i=0; i<hiddenColumns.size(); i++){
			hiddenColumn = (HiddenColumn) hiddenColumns.get(i);
			// This stops at the first hidden column at or after col, so the sum is only correct
			// while hiddenColumns stays in ascending column order. setHiddenColumns builds it that
			// way.
			if (col<=hiddenColumn.getColumn()){
				break;
			} else {
				width += hiddenColumn.getWidth();
			}
		}
		
		return width;
		
	}	
	
	/**
	 * Get the hidden row for given index
	 */
	public HiddenRow getHiddenRow(int i){
		return (HiddenRow) hiddenRows.get(i);
	}
	
	/**
	 * Return the summed height of the hidden rows before the given row
	 */
	public double getHiddenRowOffset(int row){
		
		HiddenRow hiddenRow = null;
		double height = 0;
		
		for (int i=0; i<hiddenRows.size(); i++){
			hiddenRow = (HiddenRow) hiddenRows.get(i);
			// This relies on hiddenRows staying in ascending row order, as setHiddenRows fills it.
			if (row<=hiddenRow.getRow()){
				break;
			} else {
				height += hiddenRow.getHeight();
			}
		}
		
		return height;
	
	}
	
	/**
	 * Hide hidden rows and columns
	 */
	public void hideHiddenCells(){
		
		// The original and its padding column are always toggled opposite to each other, so the
		// total width of the sheet stays the same in both states.
		for (int i=0; i<hiddenColumns.size(); i++){
			HiddenColumn hiddenColumn = getHiddenColumn(i);
			cells.getColumns().get(hiddenColumn.getColumn()).setHidden(true);
			cells.getColumns().get(hiddenColumn.getPaddingColumn()).setHidden(false);
		}
		
		for (int i=0; i<hiddenRows.size(); i++){
			HiddenRow hiddenRow = getHiddenRow(i);
			cells.getRows().get(hiddenRow.getRow()).setHidden(true);
			cells.getRows().get(hiddenRow.getPaddingRow()).setHidden(false);
		}
		
	}
	
	/**
	 * Show hidden rows and columns
	 */
	public void showHiddenCells(){
		
		// This is the inverse of hideHiddenCells. The padding is hidden wherever the original is
		// shown.
		for (int i=0; i<hiddenColumns.size(); i++){
			HiddenColumn hiddenColumn = getHiddenColumn(i);
			cells.getColumns().get(hiddenColumn.getColumn()).setHidden(false);
			cells.getColumns().get(hiddenColumn.getPaddingColumn()).setHidden(true);
		}

		for (int i=0; i<hiddenRows.size(); i++){
			HiddenRow hiddenRow = getHiddenRow(i);
			cells.getRows().get(hiddenRow.getRow()).setHidden(false);
			cells.getRows().get(hiddenRow.getPaddingRow()).setHidden(true);
		}

	}
	
	/**
	 * Get x pos adjustment
	 */
	public double getXAdjustment(double x){
		
		double adjustment = 0;
		HiddenColumn hiddenColumn = null;
		
		for (int i=0; i<hiddenColumns.size(); i++){
			hiddenColumn = getHiddenColumn(i);
			// With hidden cells shown, x counts as a position in the hidden layout, so a column
			// counts from its hidden offset onward. Otherwise a column counts only once x lies
			// past the far edge of its visible span.
			if (renderingContext.isShowHiddenCells()) {
				if (x >= hiddenColumn.getOffsetWhenHidden()){
					adjustment += hiddenColumn.getWidth();
				}
			} else {
				if (x >= hiddenColumn.getOffsetWhenVisible() + hiddenColumn.getWidth()){
					adjustment += hiddenColumn.getWidth();
				}
			}
		}
		
		return adjustment;
		
	}
	
	/**
	 * Get y pos adjustment
	 */
	public double getYAdjustment(double y){
		
		double adjustment = 0;
		HiddenRow hiddenRow = null;
		
		for (int i=0; i<hiddenRows.size(); i++){
			hiddenRow = getHiddenRow(i);
			// The same rule as getXAdjustment applies, using row offsets and heights.
			if (renderingContext.isShowHiddenCells()) {
				if (y >= hiddenRow.getOffsetWhenHidden()){
					adjustment += hiddenRow.getHeight();
				}
			} else {
				if (y >= hiddenRow.getOffsetWhenVisible() + hiddenRow.getHeight()){
					adjustment += hiddenRow.getHeight();
				}
			}
		}
		
		return adjustment;
		
	}
	
	/**
	 * Release resources
	 */
	public void releaseResources(){
		
		// Both lists are only null if the constructor failed before setHiddenCells assigned them.
		if (hiddenColumns!=null) hiddenColumns.clear();
		if (hiddenRows!=null)    hiddenRows.clear();
		
		renderingContext = null;
		excelDocument    = null;
		cells            = null;
		
	}
	
}

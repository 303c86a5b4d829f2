package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**
 * Represents Table flow object .
 */
public class Table
{
	// width of columns
	protected ArrayList<GridColumn> columns = new ArrayList<GridColumn>();
	// table rows
	protected ArrayList<TableRow> rows = new ArrayList<TableRow>();
	// style for table
	protected TableProperties props = null;
	// width of table, -1 until computed or set
	protected float width = -1;
	
	// set once the bidi border swap has been done
	protected boolean chickBidiBorders = false;
	
	
	public void setProps(TableProperties props) {
		this.props = props;
	}

	public TableProperties getProps() {
		return props;
	}

	public void setColumns(ArrayList<GridColumn> columns) {
		this.columns = columns;
	}

	public ArrayList<GridColumn> getColumns() {
		return columns;
	}
	
	public void setTableRows(ArrayList<TableRow> rows) {
		this.rows = rows;
	}
	public ArrayList<TableRow> getTableRows() {
		return rows;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getWidth() {
		return width;
	}
	
	
	
	// this method will update positions of columns and rows in the table
	public void computeWidths()	
	{
		// Widths are computed only once; any width other than -1, including a set one, skips the
		// whole computation.
		if (this.width != -1) {
			return;
		}
		
		int columnsCount = columns.size();
		// Table width is the sum of all grid column widths, regardless of row offsets or spans.
		width = 0;
		// for each column empty width
		float[] emptyWidth = new float[columnsCount];

		for (int i = 0; i < columns.size(); i++) {
			emptyWidth[i] = columns.get(i).getGridColWidth();
			width = width + columns.get(i).getGridColWidth();
		}

		// iterating over table rows		
		for (int rowIndx = 0; rowIndx < rows.size(); rowIndx++)	{

			TableRow oRow = rows.get(rowIndx);
			TableRowProperties prRow = oRow.getProps();

			int currentColumnIndx = 0;
			float cx = 0;
			
			// table row style is exists and has some grid starts from
			if (prRow != null) {
				if(prRow.getTrGridBefor() != -1)
					currentColumnIndx = prRow.getTrGridBefor();
				if(prRow.getTrGridWidthBefore() != -1){
					cx = prRow.getTrGridWidthBefore();
				}
				
			}

			// iterating over cells in the row
			for (int i = 0; i < oRow.getTableCells().size(); i++){

				TableCell cell = oRow.getTableCells().get(i);
				TableCellProperties prCell = cell.getProps();

				prCell.setStartX(cx);
				prCell.setRelativeColumn(currentColumnIndx);

				float width = 0;
				int nSpan = 1;
				// if cell is spanned then it covers nSpan grid columns
				if (prCell.getGrid_span_val() != -1){
					nSpan = prCell.getGrid_span_val();
				}

				for (int j = 0; j < nSpan && currentColumnIndx < emptyWidth.length ; j++) {
					width = width + emptyWidth[currentColumnIndx];
					currentColumnIndx++;
				}

				prCell.setWidth(width);

				cx = cx + width;

			}
		}

		// Runs after the first pass because row ends look up cells by the relative column set
		// there.
		for (int rowIndx = 0; rowIndx < rows.size(); rowIndx++){

			TableRow oRow = rows.get(rowIndx);

			// iterating over cells in the row
			for (int i = 0; i < oRow.getTableCells().size(); i++){

				TableCell cell = oRow.getTableCells().get(i);
				TableCellProperties prCell = cell.getProps();
				

				// if cell is merged
				if (prCell.getV_merge_val() == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_NONE) {
					prCell.setRowEnd(rowIndx);
				} else {
					
					prCell.setRowEnd(getRowEnd(rowIndx, prCell
							.getRelativeColumn()));
				}

				
			}
		}
	}
	
	// last row of the vertical merge starting at rowIndx in the given column
	private int getRowEnd(int rowIndx, int currentColumnIndx) {

		for (int i = rowIndx; i < rows.size(); i++) {

			int vMergeVal = getVMergeVal(i, currentColumnIndx);

			if (vMergeVal == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_NONE) {
				if (i == rowIndx)
					return rowIndx;
				else
					return i - 1;
			} else if (vMergeVal == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_RESTART) {
				if (i == rowIndx)
					continue;
				else
					return i - 1;
			} else if (vMergeVal == TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_CONTINUE) {
				if (i == rows.size() - 1)
					return i;
			}
		}

		return rowIndx;
	}

	/**
	 * Returns the merge value of the cell starting at that grid column, or no merge when the row
	 * has no cell starting there.
	 */
	private int getVMergeVal(int rowIndx, int columnIndex) {
		
		TableRow oRow = rows.get(rowIndx);
		int vMergeVal = TableCellProperties.VERTICAL_ROW_MERGEING_TYPE_NONE;
		
			for(int i = 0; i < oRow.getTableCells().size(); i++){
					
				TableCell rowCell = oRow.getTableCells().get(i);
				TableCellProperties prCell = rowCell.getProps();
				
				if(prCell.getRelativeColumn() == columnIndex) {
					vMergeVal = prCell.getV_merge_val();
					break;
				}
			}		
		
		return vMergeVal;
	}
	
	/*
	 * Bidirectional cells change border directions
	 */
	public void checkBidiCellBorders() {
		try {
			if (chickBidiBorders) {
				return ;
			}
			chickBidiBorders = true;
			
			if (!props.isBidi()) {
				return ;
			}
			
			if(rows == null || rows.size() == 0) {
				return ;
			}
			
			TableRow oRow = null;
			for (int i = 0; i < rows.size(); i++) {
				oRow = rows.get(i);
				for (int j = 0; j < oRow.getTableCells().size(); j++) {
					TableCell cell = oRow.getTableCells().get(j);
					ArrayList<Border> brs = cell.getProps().getCellBorders().getBorders();
					if (brs == null) {
						continue;
					}
					// swap locations 0 <-> 1 and 7 <-> 8
					for (Border br : brs) {
						if (br.getLocation() == 0)
							br.setLocation(1);
						else if (br.getLocation() == 1)
							br.setLocation(0);
						else if (br.getLocation() == 7)
							br.setLocation(8);
						else if (br.getLocation() == 8)
							br.setLocation(7);
					}
				}
			}
		}
		catch (Exception e) {
			// missing properties leave the borders as they are
		}
	}
	
	
	/*
	 * Return first table paragraph
	 */
	public Paragraph getFirstParagraph() {
		// Searches only the first cell of the first row, descending into nested tables until a
		// paragraph is found.
		if(rows.size() == 0) {
			return null;
		}
		
		TableRow first_row = rows.get(0);
		if (first_row.getTableCells() == null || first_row.getTableCells().size() == 0) {
			return null;
		}
		
		TableCell cell = first_row.getTableCells().get(0);
		ArrayList<BlockContent> content = cell.getContent();
		for (int i = 0; i < content.size(); i++) {
			 BlockContent bct = content.get(i);
			 // block type 1 is a paragraph, 2 a nested table
			 if (bct.getType() == BlockContent.TYPE_PARAGRAPH) {
				 return ((Paragraph) bct.getContent());
			 }
			 else if (bct.getType() == BlockContent.TYPE_TABLE) {
				 Table ntbl = (Table) bct.getContent();
				 Paragraph pr = ntbl.getFirstParagraph();
				 if (pr != null) {
					 return pr;
				 }
			 }
		}
		
		return null;
	}
}

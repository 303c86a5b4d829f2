package com.galranix.asposecells;

import com.aspose.cells.Cells;

/**
 * Holds page metadata
 *
 */
public class ExcelPage {

	private ExcelRenderingContext renderingContext = null;
	private ExcelDocument excelDocument = null;
	private ExcelSheet excelSheet = null;
	private Cells cells = null;
	private int pageNumber = -1;
	private int sheetId = -1;
	private double width = -1d;
	private double height = -1d;
	private double startColumnOffset = 0d;
	private double startRowOffset = 0d;
	private double endColumnOffset = 0d;
	private double endRowOffset = 0d;
	private int startColumn = 0;
	private int endColumn = 0;
	private int startRow = 0;
	private int endRow = 0;
	
	/**
	 * Order matters: end column and end row must be set before their offsets, which sum widths up
	 * to them and include any padding added.
	 */
	public ExcelPage(ExcelRenderingContext renderingContext, ExcelDocument excelDocument, ExcelSheet  excelSheet, final int pageNumber, final int startColumn, final int startRow, final double startColumnOffset, double startRowOffset) {
		super();
		this.renderingContext = renderingContext;
		this.excelDocument = excelDocument;
		this.excelSheet = excelSheet;
		this.cells = excelSheet.getWorksheet().getCells();
		this.pageNumber = pageNumber;
		this.sheetId = excelSheet.getId();
		this.startColumn = startColumn;
		this.startRow = startRow;
		this.startColumnOffset = startColumnOffset;
		this.startRowOffset = startRowOffset;
		setEndColumn();
		setColumnOffsets();
		setEndRow();
		setRowOffsets();
	}

	/**
	 * @return page number
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @return width of the page
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * @return height of the page
	 */
	public double getHeight() {
		return height;
	}

	public int getStartColumn() {
		return startColumn;
	}

	public int getEndColumn() {
		return endColumn;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getSheetId() {
		return sheetId;
	}
	
	// Calculate the end column from the start column, padding the last page of the sheet
	private void setEndColumn() {
		int endColumnTemp = startColumn;
		// The start column always belongs to the page, even if wider than the page.
		double totalWidth = cells.getColumnWidthInch(startColumn);
		double pageWidth = excelSheet.getPageWidth();
		// Adds following columns while they fit; the first that would overflow starts the next
		// page.
		while (endColumnTemp < excelSheet.getMaxColumn()) {
			// using the next cell
			double cellWidth = cells.getColumnWidthInch(endColumnTemp + 1);

			// not a vertical page break
			if ((totalWidth + cellWidth) <= pageWidth) {
				endColumnTemp++;
				totalWidth += cellWidth;
			}
			else {
				break;
			}
		}
		// Only the first page reaching the last column pads it; lastColumnSet stops later pages
		// padding again.
		if (endColumnTemp >= excelSheet.getMaxColumn() && !excelSheet.isLastColumnSet()) {
			// last page of workbook/worksheet, may need to pad
			excelSheet.setLastColumnSet(true);
			if (totalWidth < pageWidth) {
				int count = 0;
				do {
					// pad with blank columns
					int lastColumn = endColumnTemp + 1;
					count++;
					excelDocument.insertColumn(cells, ExcelDocument.stylePadding, lastColumn, ExcelDocument.cellWidthInch);
					endColumnTemp = lastColumn;

					// add the padding column to the page width
					totalWidth += cells.getColumnWidthInch(endColumnTemp);
				} while (totalWidth <= pageWidth);
				renderingContext.getLogger().log(1, "Last column: " + endColumnTemp + ", " + count +
						" columns added to pad to page width");
				excelSheet.setPaddingColumns(count);
				
				// shrink the last column if we've exceeded the page width
				if (totalWidth > pageWidth) {
					double temp = totalWidth - cells.getColumnWidthInch(endColumnTemp);
					cells.setColumnWidthInch(endColumnTemp, pageWidth - temp);
					totalWidth = temp + cells.getColumnWidthInch(endColumnTemp);
				}
			}
			// Max column grows to include padding, so later pages see the padded extent.
			excelSheet.setMaxColumn(endColumnTemp);
		}
		this.endColumn = endColumnTemp;
		this.width = totalWidth;
	}

	// Calculate the end row from the start row, padding the last page of the sheet
	private void setEndRow() {
		int endRowTemp = startRow;
		double totalHeight = cells.getRowHeightInch(startRow);
		double pageHeight = excelSheet.getPageHeight();
		// Uses <= unlike the column loop, so a row past the max row can still be taken in.
		while (endRowTemp <= excelSheet.getMaxRow()) {
			// using the next cell
			double cellHeight = cells.getRowHeightInch(endRowTemp + 1);
			// not a horizontal page break
			if ((totalHeight + cellHeight) <= pageHeight) {
				endRowTemp++;
				totalHeight += cellHeight;
			}
			else {
				break;
			}
		}
		if (endRowTemp >= excelSheet.getMaxRow() && !excelSheet.isLastRowSet()) {
			excelSheet.setLastRowSet(true);
			if (totalHeight < pageHeight) {
				// last page
				int count = 0;
				// Unlike columns, stops as soon as the height reaches the page height, then
				// shrinks the last padding row if it overshoots.
				while (totalHeight < pageHeight) {
					// pad with blank rows
					int lastRow = endRowTemp + 1;
					count++;
					excelDocument.insertRow(cells, ExcelDocument.stylePadding, lastRow, ExcelDocument.cellHeightInch);
					endRowTemp = lastRow;

					// add the padding row to the page height
					totalHeight += cells.getRowHeightInch(endRowTemp);
				}
				renderingContext.getLogger().log(1, "Last row   : " + endRowTemp + ", " + count +
						" rows added to pad to page height");
				excelSheet.setPaddingRows(count);
				
				// shrink the last row if we've exceeded the page height
				if (totalHeight > pageHeight) {
					double temp = totalHeight - cells.getRowHeightInch(endRowTemp);
					cells.setRowHeightInch(endRowTemp, pageHeight - temp);
					totalHeight = temp + cells.getRowHeightInch(endRowTemp);
				}
			}
			// Max row grows to include padding rows.
			excelSheet.setMaxRow(endRowTemp);
		}
		this.endRow = endRowTemp;
		this.height = totalHeight;
	}

	private void setColumnOffsets() {

		int startColumnTemp = startColumn;
		// Holds the end column despite its name.
		int endRowTemp = endColumn;
		double totalWidth = 0d;

		cells.getColumnWidthInch(startColumnTemp);

		while (startColumnTemp <= endRowTemp) {
			// using the current cell
			double cellWidth = cells.getColumnWidthInch(startColumnTemp);
			startColumnTemp += 1;
			totalWidth += cellWidth;
		}
		// Offsets are cumulative inches within the sheet; the end offset sums every column width
		// from start to end column inclusive.
		this.endColumnOffset = this.startColumnOffset + totalWidth;
	}

	private void setRowOffsets() {
		int startRowTemp = startRow;
		int endRowTemp = endRow;
		double totalHeight = 0d;

		cells.getRowHeightInch(startRowTemp);

		while (startRowTemp <= endRowTemp) {
			double cellHeight = cells.getRowHeightInch(startRowTemp);
			startRowTemp++;
			totalHeight += cellHeight;
		}
		// End offset sums row heights from start to end row inclusive, giving this page's vertical
		// extent in inches.
		this.endRowOffset = this.startRowOffset + totalHeight;
	}

	public double getStartColumnOffset() {
		return startColumnOffset;
	}

	public double getStartRowOffset() {
		return startRowOffset;
	}

	public double getEndColumnOffset() {
		return endColumnOffset;
	}

	public double getEndRowOffset() {
		return endRowOffset;
	}
	
	/**
	 * Clears back references only; the cells reference is kept.
	 */
	public void releaseResources() {
		renderingContext = null;
		excelDocument = null;
		excelSheet = null;
	}
}

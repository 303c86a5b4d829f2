/*
 * Wraps one worksheet for rendering, measuring it in inches and mapping offsets back to cell
 * indices. The caller supplies the last row and column and the page dimensions. adjustSize sums
 * row heights and column widths up to those limits, and the offset lookups walk the same sums.
 * Hidden-cell work is delegated to a SheetHiddenCells shared through the owning ExcelDocument by
 * sheet id.
 */
package com.galranix.asposecells;

import com.aspose.cells.Cells;
import com.aspose.cells.PageSetup;
import com.aspose.cells.Worksheet;

public class ExcelSheet {
   private ExcelRenderingContext renderingContext = null;
   private ExcelDocument         excelDocument = null;
   private Worksheet             worksheet = null;
   private Cells                 cells = null;
   private int                   firstPage = -1;
   private int                   id = -1;
   private String                name = null;
   /**
    * Width and height stay -1 until adjustSize, setWidth or setHeight runs.
    */
   private double                width = -1; // in inches
   private double                height = -1;
   private double                pageHeight = -1;
   private double                pageWidth  = -1;
   /**
    * These are inclusive last indices supplied by the caller, not read from the worksheet; the
    * size sums and offset lookups stop at them.
    */
   private int                   maxColumn  = -1;
   private int                   maxRow     = -1;
   private PageSetup             pageSetup  = null;
   private int                   pageCount  = 0;
   /**
    * Stays null until setHiddenCells runs, and the four delegating methods below depend on it.
    */
   private SheetHiddenCells      hiddenCells = null;
   /**
    * Trailing column and row counts consumed by removePaddedCells; at the default of 0 that method
    * deletes nothing.
    */
   private int                   paddingColumns = 0;
   private int                   paddingRows    = 0;
   private boolean               lastColumnSet = false;
   private boolean               lastRowSet    = false;

   public ExcelSheet(ExcelRenderingContext renderingContext, ExcelDocument excelDocument, Worksheet worksheet, int id, int maxRow, int maxColumn, PageSetup pageSetup, double pageHeight, double pageWidth) {
      this.renderingContext = renderingContext;
      this.excelDocument = excelDocument;
      this.id = id;
      this.worksheet = worksheet;
      this.cells = worksheet.getCells();
      this.name = worksheet.getName();
      this.pageSetup = pageSetup;
      this.maxRow = maxRow;
      this.maxColumn = maxColumn;
      this.pageHeight = pageHeight;
      this.pageWidth  = pageWidth;
   }

   /**
    * Adds column widths from column 0 until the running total reaches the offset, and returns that
    * zero-based column; an offset exactly on a boundary belongs to the left column. With widths
    * 1.0, 2.0 and 1.5, offset 2.5 sees totals 1.0 then 3.0 and returns 1, and offset 1.0 returns
    * 0. When maxColumn is 1 or more, an offset past the sheet returns maxColumn.
    */
   public int getColumnForOffset(double offset) {
      double columnWidth = cells.getColumnWidthInch(0);
      int    column = 1;
      while (offset > columnWidth) {
         columnWidth += cells.getColumnWidthInch(column);
         column += 1;
         if (column > maxColumn) break;
      }
      return(column - 1);
   }

   /**
    * Same walk over row heights: heights 0.25 and 0.25 with offset 0.3 give row 1.
    */
   public int getRowForOffset(double offset) {
      double rowHeight = cells.getRowHeightInch(0);
      int    row = 1;
      while (offset > rowHeight) {
         rowHeight += cells.getRowHeightInch(row);
         row += 1;
         if (row > maxRow) break;
      }
      return(row - 1);
   }

   public int getId() { return(this.id); }
   public String getName() { return(this.name); }

   public int getFirstPage() { return(this.firstPage); }
   public void setFirstPage(int firstPage) { this.firstPage = firstPage; }

   public double getWidth() { return(this.width); }
   public double getHeight() { return(this.height); }

   public void setWidth() {
      double totalWidth = 0;
      for (int i = 0; i <= this.maxColumn; i++) {
         totalWidth += cells.getColumnWidthInch(i);
      }
      this.width = totalWidth;
   }
   public void setHeight() {
      double totalHeight = 0;
      for (int i = 0; i <= this.maxRow; i++) {
        totalHeight += cells.getRowHeightInch(i);
      }
      this.height = totalHeight;
   }

   public int getMaxColumn() { return(this.maxColumn); }
   public void setMaxColumn(int maxColumn) { this.maxColumn = maxColumn; }

   public int getMaxRow() { return(this.maxRow); }
   public void setMaxRow(int maxRow) { this.maxRow = maxRow; }

   public boolean isLastColumnSet() { return(this.lastColumnSet); }
   public void setLastColumnSet(boolean lastColumnSet) { this.lastColumnSet = lastColumnSet; }

   public boolean isLastRowSet() { return(this.lastRowSet); }
   public void setLastRowSet(boolean lastRowSet) { this.lastRowSet = lastRowSet; }

   public PageSetup getPageSetup() { return(this.pageSetup); }
   public double getPageHeight() { return(this.pageHeight); }
   public void setPageHeight(double pageHeight) { this.pageHeight = pageHeight; }
   public double getPageWidth() { return(this.pageWidth); }
   public void setPageWidth(double pageWidth) { this.pageWidth = pageWidth; }
   public Worksheet getWorksheet() { return(this.worksheet); }

   /**
    * Call this once maxRow and maxColumn are final, as both sums read them.
    */
   public void adjustSize() {
      setHeight();
      setWidth();
   }

   public void incrementPageCount() { pageCount += 1; }

   public int getPageCount() { return(pageCount); }

   public void hideHiddenCells() { hiddenCells.hideHiddenCells(); }
   public void showHiddenCells() { hiddenCells.showHiddenCells(); }
   public double getXAdjustment(double currentOffset) { return(hiddenCells.getXAdjustment(currentOffset)); }
   public double getYAdjustment(double currentOffset) { return(hiddenCells.getYAdjustment(currentOffset)); }

   /**
    * Reuses the document's SheetHiddenCells for this id, so repeated calls share one object; only
    * when none exists is a new one built from these cells and registered with the document.
    */
   public void setHiddenCells() {
      this.hiddenCells = excelDocument.getHiddenCellsForSheet(this.id);
      if (this.hiddenCells == null) {

         this.hiddenCells = new SheetHiddenCells(this.renderingContext, excelDocument, id, cells);
         excelDocument.addSheetHiddenCells(this.hiddenCells);
      }
   }

   public SheetHiddenCells getHiddenCells() { return(this.hiddenCells); }

   public int getPaddingColumns() { return(paddingColumns); }
   public void setPaddingColumns(int paddingColumns) { this.paddingColumns = paddingColumns; }
   public int getPaddingRows() { return(paddingRows); }
   public void setPaddingRows(int paddingRows) { this.paddingRows = paddingRows; }

   public void removePaddedCells() {
      // Delete the padding columns and rows at the end of the data
      int column = cells.getMaxDataColumn();
      // Deletes from the last data column leftward, so deletions never shift a column still to be
      // removed. For example, last column 12 with 3 padding columns removes 12, 11 and 10.
      for (int i = column; i > (column - paddingColumns); i--) {
         cells.deleteColumn(i, false);
      }
      renderingContext.getLogger().log(1, "Last data column: " + cells.getMaxDataColumn() + ", " + paddingColumns + " padding columns removed");
      // Rows are trimmed the same way, upward from the last data row.
      int row = cells.getMaxDataRow();
      for (int i = row; i > (row - paddingRows); i--) {
         cells.deleteRow(i);
      }
      renderingContext.getLogger().log(1, "Last data row   : " + cells.getMaxDataRow() + ", " + paddingRows + " padding rows removed");
   }

   public void releaseResources(boolean clearCells) {
      // Logs before renderingContext is nulled, since the logger is reached through it.
      renderingContext.getLogger().log(1, "Releasing ExcelSheet resources");
      // Cell data is cleared only when asked; otherwise only this object's references are dropped.
      if (cells != null && clearCells) { cells.clear(); }
      this.renderingContext = null;
      this.excelDocument = null;
      this.hiddenCells = null;
      this.worksheet = null;
      this.cells = null;
   }
}

// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

public class Cells
{
    Cells()
    {
    }

    public Cell get(int row, int column)
    {
        // Every method throws in this stub; the real Cells reads and changes worksheet data.
        throw new IllegalStateException();
    }

    public double getColumnWidthInch(int column)
    {
        throw new IllegalStateException();
    }

    public void setColumnWidthInch(int column, double width)
    {
        throw new IllegalStateException();
    }

    public double getRowHeightInch(int row)
    {
        throw new IllegalStateException();
    }

    public void setRowHeightInch(int row, double height)
    {
        throw new IllegalStateException();
    }

    public int getMaxDataRow()
    {
        throw new IllegalStateException();
    }

    public int getMaxDataColumn()
    {
        throw new IllegalStateException();
    }

    public ColumnCollection getColumns()
    {
        throw new IllegalStateException();
    }

    public RowCollection getRows()
    {
        throw new IllegalStateException();
    }

    public void deleteColumn(int column, boolean updateReference)
    {
        throw new IllegalStateException();
    }

    public void deleteRow(int row)
    {
        throw new IllegalStateException();
    }

    public void clear()
    {
        throw new IllegalStateException();
    }

    public double getStandardHeight()
    {
        throw new IllegalStateException();
    }

    public double getStandardWidth()
    {
        throw new IllegalStateException();
    }

    public void unhideRows(int startRow, int totalRows, double height)
    {
        throw new IllegalStateException();
    }

    public void unhideColumns(int startColumn, int totalColumns, double width)
    {
        throw new IllegalStateException();
    }
}

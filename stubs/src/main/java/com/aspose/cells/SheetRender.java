// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

import java.awt.Graphics2D;

public class SheetRender
{
    /** The engine is absent; a sheet can only come from a loaded workbook, so this throws. */
    public SheetRender(Worksheet sheet, ImageOrPrintOptions options)
    {
        throw new IllegalStateException();
    }

    public int getPageCount()
    {
        throw new IllegalStateException();
    }

    public float[] getPageSize(int page)
    {
        throw new IllegalStateException();
    }

    public void toImage(int page, Graphics2D g)
    {
        throw new IllegalStateException();
    }

    public void toImage(int page, String fileName)
    {
        throw new IllegalStateException();
    }
}

// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

public class Worksheet
{
    Worksheet()
    {
    }

    public Cells getCells()
    {
        throw new IllegalStateException();
    }

    public PageSetup getPageSetup()
    {
        throw new IllegalStateException();
    }

    public String getName()
    {
        throw new IllegalStateException();
    }

    public CellArea[] getPrintingPageBreaks(ImageOrPrintOptions options)
    {
        throw new IllegalStateException();
    }
}

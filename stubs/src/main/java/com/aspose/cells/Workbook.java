// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

import java.io.InputStream;

public class Workbook
{
    /** The engine is absent, so no workbook can be read; always throws. */
    public Workbook(InputStream stream, LoadOptions options) throws EngineAbsentException
    {
        throw new EngineAbsentException();
    }

    /**
     * Throws here; Aspose.Cells returns the sheets.
     */
    public WorksheetCollection getWorksheets()
    {
        throw new IllegalStateException();
    }

    public Style createStyle()
    {
        throw new IllegalStateException();
    }

    public Style getNamedStyle(String name)
    {
        throw new IllegalStateException();
    }
}

// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

/** Thrown where the absent spreadsheet engine would have done the work. */
public class EngineAbsentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EngineAbsentException()
    {
        super("spreadsheet engine (com.aspose.cells) not present");
    }
}

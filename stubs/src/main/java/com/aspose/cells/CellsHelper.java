// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

import java.util.List;

public class CellsHelper
{
    public static String getVersion()
    {
        // A fixed string here; Aspose returns its version.
        return "absent";
    }

    public static void setFontDirs(List<String> dirs)
    {
        // there is no engine to hand the font folders to
    }

    /** The A1-style name of a cell: row 0, column 0 is "A1"; column 26 is "AA". */
    public static String cellIndexToName(int row, int column)
    {
        StringBuilder sb = new StringBuilder();
        int c = column;
        do
        {
            sb.insert(0, (char)('A' + c % 26));
            c = c / 26 - 1;
        }
        while (c >= 0);
        return sb.append(row + 1).toString();
    }
}

// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

import java.io.InputStream;

public class License
{
    /** The engine is absent, so no licence can be installed; always throws. */
    public void setLicense(InputStream licenseStream) throws EngineAbsentException
    {
        throw new EngineAbsentException();
    }
}

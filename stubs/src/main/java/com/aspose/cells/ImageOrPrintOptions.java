// Stand-in for the spreadsheet engine com.aspose.cells, which is not served here. It holds only
// the members the spreadsheet filter calls; the engine itself is absent, so no workbook can be
// loaded and no licence can be installed (both report the engine as absent).
package com.aspose.cells;

/**
 * Settings are only stored here, while Aspose.Cells renders by them.
 */
public class ImageOrPrintOptions
{
    private ImageFormat imageFormat = ImageFormat.getPng();
    private int printingPage;
    private boolean onePagePerSheet;
    private int horizontalResolution = 96;
    private int verticalResolution = 96;

    public void setImageFormat(ImageFormat format)
    {
        imageFormat = format;
    }

    public ImageFormat getImageFormat()
    {
        return imageFormat;
    }

    public void setPrintingPage(int page)
    {
        printingPage = page;
    }

    public void setOnePagePerSheet(boolean value)
    {
        onePagePerSheet = value;
    }

    public void setHorizontalResolution(int dpi)
    {
        horizontalResolution = dpi;
    }

    public void setVerticalResolution(int dpi)
    {
        verticalResolution = dpi;
    }
}

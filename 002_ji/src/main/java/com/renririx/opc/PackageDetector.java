/*
 * Reads an input stream as a ZIP archive and classifies it as DOCX, PPTX or XLSX by the first of
 * three main-part entry names it meets, then rewinds the stream so the caller can read it again
 * from the start. The type is fixed in the constructor, and getType only reports it.
 */
package com.renririx.opc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @method  public  static              PACKAGE_TYPE_UNKNOWN
 * @method  public  static              PACKAGE_TYPE_DOCX
 * @method  public  static              PACKAGE_TYPE_PPTX
 * @method  public                      PackageDetector(InputStream)
 * @method  public  int                 getType()
 */

public class PackageDetector
{
    public static final int             PACKAGE_TYPE_UNKNOWN    = 0;
    public static final int             PACKAGE_TYPE_DOCX       = 1;
    public static final int             PACKAGE_TYPE_PPTX       = 2;     ///< PPTX
    public static final int             PACKAGE_TYPE_XLSX       = 3;

    private int                         type                    = PACKAGE_TYPE_UNKNOWN;

    public PackageDetector(InputStream is)
    {
        // Without mark support the stream could not be rewound, so detection is skipped and the
        // type stays UNKNOWN.
        if(!is.markSupported()) return;

        try
        {
            // The Integer.MAX_VALUE read limit keeps the mark valid however far into the archive
            // the scan reads.
            is.mark(Integer.MAX_VALUE);
            ZipInputStream zipInputStream = new ZipInputStream(is);

            ZipEntry zipEntry = null;

            // Entries are checked in archive order and the first match decides: if
            // ppt/presentation.xml comes before word/document.xml, the result is PPTX.
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                String entryName = zipEntry.getName();
                if (entryName.equals("word/document.xml"))
                {
                    type = PackageDetector.PACKAGE_TYPE_DOCX;
                    zipInputStream.closeEntry();

                    break;
                }
                else if (entryName.equals("ppt/presentation.xml"))
                {
                    type = PackageDetector.PACKAGE_TYPE_PPTX;
                    zipInputStream.closeEntry();

                    break;
                }
                else if (entryName.equals("xl/workbook.xml"))
                {
                    type = PackageDetector.PACKAGE_TYPE_XLSX;
                    zipInputStream.closeEntry();

                    break;
                }
                else
                    zipInputStream.closeEntry();
            }

            // The ZipInputStream is not closed, because closing it would also close is; the reset
            // moves is back to the mark for the caller.
            is.reset();
        }
        catch(IOException e) {
        }
    }

    public int          getType()   {   return (type);   }
}

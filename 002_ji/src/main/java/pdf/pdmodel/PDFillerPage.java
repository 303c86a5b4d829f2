package pdf.pdmodel;

import pdf.cos.COSName;

/**
 * Empty page that holds a place in a page tree until the real page is put there. It is marked
 * under GALRANIX_TYPE, so that fillers left in a document can be found.
 */
public class PDFillerPage extends PDPage
{
    /**
     * Key of the filler mark in the page dictionary.
     */
    public static final COSName GALRANIX_TYPE = COSName.getPDFName("GalranixType");

    /**
     * Value of the filler mark.
     */
    public static final COSName FILLER_PAGE = COSName.getPDFName("FillerPage");

    public PDFillerPage()
    {
        super();
        // Every filler gets the mark when it is built, so a page dictionary whose GALRANIX_TYPE is
        // FILLER_PAGE is a filler.
        getCOSDictionary().setItem(GALRANIX_TYPE, FILLER_PAGE);
    }
}

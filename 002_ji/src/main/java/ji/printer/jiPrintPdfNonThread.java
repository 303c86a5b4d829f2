/*
 * Adapts the jiPrintThread12 print flow to PDF output by delegating to a PdfPrintHelper, and also
 * serves as that helper's PrintDataProvider. initialize copies the selection and print options
 * into inherited fields, passes on the document's config, and takes the page format from the
 * helper when none is set. checkPrintJob and print forward to the helper with the assembled Book.
 * getPageData moves the document's print zone to the requested page and reports the size and
 * header of the print or separator zone.
 */
package ji.printer;

import java.awt.print.Book;
import java.awt.print.Printable;
import java.io.OutputStream;

import ji.document.DocumentProgressListener;
import ji.document.jiDocHandler;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.image.jiPrintThread12;
import ji.image.jiPrintablePage;
import ji.res.PrintSettings;
import ji.v1event.jiStatusListener;

public class jiPrintPdfNonThread extends jiPrintThread12 implements PrintDataProvider
{
    /**
     * Receives this object as its data provider, so the helper calls back into getPageData while
     * printing.
     */
    private final PrintHelper helper;
    
    private Integer pageProgress;
    private Integer numPages;

    private PrintSettings printSettings;

    public jiPrintPdfNonThread(OutputStream os, PrintSettings printSettings, HeaderFooterWorker headerFooterWorker, DocumentProgressListener listener, int resolution)
    {
        helper = new PdfPrintHelper(os, printSettings, listener, jiDocumentConfig.getDocumentConfig(parentId), this, headerFooterWorker, resolution);
        this.printSettings = printSettings;
    }

    @Override
	public void initialize(jiImageHandler printZone, jiImageHandler separatorZone, Object[] separatorPages, jiImageHandler fullPage, jiDocHandler document, boolean allPages,
			boolean printAnnotations, int numSelected, boolean[] selectedPages, boolean printVisibleOnly,
			boolean printTransformations, jiDocument doc, jiStatusListener status, String id, int res, String title)
    {
    	this.parentId = id;
        this.printZone = printZone;
        this.separatorZone = separatorZone;
        this.fullPage = fullPage;
        this.document = document;
        this.allPages = allPages;
        this.numSelected = numSelected;
        this.selectedPages = selectedPages;
        this.printVisibleOnly = printVisibleOnly;
        this.printTransformed = printTransformations;
        this.separatorPages = separatorPages;
        
        doneSeparator = false;
        
        if(doc != null)
        {
            helper.setDocumentConfig(doc.getDocumentConfig());
        }
        
        // An existing page format is kept, and only a missing one is taken from the helper.
        if(pf == null)
        {
            pf = helper.getPageFormat();
        }
    }
    
    @Override
    protected boolean checkPrintJob()
    {
        return helper.checkPrintJob();
    }
    
    @Override
    protected void print(Book book) throws InterruptedException
    {
    	// With no print settings, writeToFile stays false and the helper receives true as its
    	// second argument.
    	boolean writeToFile = false;
    	if(printSettings != null)
    	{
    		writeToFile = printSettings.isPrintToFile();
    	}
    	
        helper.print(book, !writeToFile);
    }
    
    protected void updateImageHeader(jiImageHeader imgHead)
    {
        // The header's pixel depth is set to 24 regardless of its previous value.
        imgHead.pixelDepth = 24;
    }
    
    public Integer getNumPages()
    {
        return numPages;
    }

    public Integer getPageProgress()
    {
        return pageProgress;
    }
    
    public PageData getPageData(Printable page, int numPage) throws Exception
    {
        // Thread.interrupted clears the flag and turns it into an InterruptedException, so a
        // cancelled job stops before the next page is prepared.
        if(Thread.interrupted())
        {
            throw new InterruptedException();
        }
        
        // Any other Printable gets a printed stack trace and a null result rather than an
        // exception, so callers must handle null.
        if(!(page instanceof jiPrintablePage))
        {
            Exception ex = new Exception("Not jiPrintablePage.");
            ex.printStackTrace();
            return null;
        }
        
        jiPrintablePage printablePage = (jiPrintablePage) page;
        
        final jiImageHandler ih;
        if(printablePage.separator)
        {
            ih = document.separatorZone;
        }
        else
        {
            ih = document.printZone;
            // Only the print zone is moved to the page. The separator zone is used as it currently
            // stands.
            document.printZone.setPage(printablePage.numPage, 2);
        }
        
        // Cleared before the sizes are read from the chosen zone.
        ih.workaroundForDodgyPrinterDrivers = false;

        final long width;
        final long height;

        width = ih.getImageWidth();
        height = ih.getImageHeight();

        // Width and height are passed as longs together with the zone's current image header.
        return new PageData(width, height, ih.getImageHeader());
    }
}

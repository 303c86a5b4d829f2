/*
 * Writes pages that a DirectRenderFilter draws into a PDF as vector graphics on an output stream.
 * convert walks the pages in order and asks the decoder's delayed page count provider for each
 * page's state. It renders ready pages, retries pages that need an update and stops at the first
 * missing page. Fonts are mapped through the given FontFinder, and progress goes to the inherited
 * listener.
 */
package ji.filter.output;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.ZPdfWriter;
import com.renririx.font.api.FontFinder;
import com.renririx.ooxml.pdf.FontMapper1;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;

import ji.document.DocumentProgressListener;
import ji.filter.DelayedPageCountProvider;
import ji.filter.PageState;
import ji.logging.jiLogger;

public class PDFCreator extends AbstractPDFCreator {
	private final DirectRenderFilter decoder;
	private final FontFinder fontFinder;
	
	public PDFCreator(DirectRenderFilter decoder, jiLogger logger, FontFinder fontFinder,
			DocumentProgressListener documentProgressListener) {
		super(logger, documentProgressListener);

		this.decoder = decoder;
		this.fontFinder = fontFinder;
	}

	public void convert(OutputStream outputStream, int requestedPageIndex)
			throws IOException {

		boolean errorGenerating = false;
		
		try {
            Document document = null;
            // The total page count is only asked for in all-pages mode, and only until the
            // provider first reports it.
            boolean shouldGetNumPages = requestedPageIndex == -1;
            int numGeneratedPages = 0;
            int pageToCheck = -1;
            PdfWriter pdfWriter = null;

            final int startPageIndex;
            final int endPageIndex;

            // A value of -1 means convert every page from page 1. Any other value converts only
            // that page, so the page count is reported as 1 at once.
            if (requestedPageIndex == -1) {
				startPageIndex = 1;
				endPageIndex = -1;
			} else {
				startPageIndex = requestedPageIndex;
				endPageIndex = requestedPageIndex;
				progressListener.setNumPages(1);
			}
	
			// The loop runs while inside the requested range, forever in all-pages mode, or while
			// a page awaits recheck without error. For page 3 with an update pending, pageIndex
			// moves to 4 and the third clause keeps the loop running.
			pageLoop:
			for (int pageIndex = startPageIndex; pageIndex <= endPageIndex
					|| endPageIndex == -1 || (pageToCheck != -1 && !errorGenerating) ; pageIndex++) {
	
				boolean shouldSleep = false;
				// A pending page is retried before moving on. This undoes the loop's increment, so
				// in the example pageIndex goes back from 4 to 3.
				if (pageToCheck != -1) {
					pageIndex = pageToCheck;
				}
	
				// Blocks in the provider until it can report a state for this page.
				PageState pageStatusEntry = blockForPage(pageIndex);
		
				if (shouldGetNumPages) {
					int pageCount = getEndPage();
					if (pageCount != -1) {
						progressListener.setNumPages(pageCount);
						shouldGetNumPages = false;
					}
				}
	
				switch (pageStatusEntry) {
				// An invalid page aborts the whole conversion, and convert then throws an
				// IOException.
				case PAGE_STATUS_INVALID:
					// error create pdf
					errorGenerating = true;
					break pageLoop;
				case PAGE_STATUS_READY:
					// The page awaiting recheck is ready now, so clear the pending marker and
					// render it.
					if (pageToCheck == pageIndex) {
						pageToCheck = -1;
					}
	
					if (pageToCheck == -1) {
						
						log("Converting page "+pageIndex);
						// The PDF document and writer are created lazily on the first rendered
						// page, so a run that renders nothing opens no document.
						if (document == null ) {
							document = new Document();
							pdfWriter = ZPdfWriter.makeInstance(document, outputStream);
							
							document.open();
														
						}
						
						float pageWidth = decoder.getPageWidth(pageIndex);
						float pageHeight = decoder.getPageHeight(pageIndex);

						document.setPageSize(new Rectangle(pageWidth,pageHeight));
						document.newPage();

						// Draws into the under-content layer at the decoder's page size, with
						// fonts resolved through the FontMapper1 built from fontFinder.
						Graphics2D drp = pdfWriter.getDirectContentUnder()
							.createGraphics(pageWidth, pageHeight,
									new FontMapper1(fontFinder),
									true, 0.90f); // Graphics Quality - control this intelligently?
						try {
							// Renders at zoom 1 with no clipping rectangle. The graphics context
							// is disposed even when rendering throws.
							decoder.render(drp, pageIndex, 1, null);
							numGeneratedPages++;
							progressListener.setProgress(numGeneratedPages);
						}
						finally {
							drp.dispose();
						}
						
					}
					break;
				// The page is marked for recheck, and the next iteration asks for the same page
				// again.
				case PAGE_STATUS_REQUIRES_UPDATE:
					if (pageToCheck == -1) {
						pageToCheck = pageIndex;
					} else if (shouldSleep) {
						errorGenerating = true;
					}
					break;
				// Without a pending recheck, a missing page ends the loop. In all-pages mode this
				// is how the end of the document is found. In single-page mode the loop ends with
				// nothing written and no exception.
				case PAGE_STATUS_NOT_EXIST:
					if (pageToCheck != -1) {
						pageIndex = pageToCheck;
					} else {
						break pageLoop;
					}
					break;
				}
	
				// The 100 ms pause happens only in single-page mode while the requested page still
				// awaits an update. In all-pages mode endPageIndex is -1, so the retry does not
				// pause.
				if (pageIndex == endPageIndex) 
				{
					if (pageToCheck != -1) {
						Thread.sleep(100); // A short wait before next check.
					}
				}
			}
	
			// The document is closed only on normal exit. Any Throwable above skips this close and
			// is logged.
			if (document != null && document.isOpen()) {
				document.close();
			}
			
		} catch (Throwable t) {
			errorGenerating = true;
			log("Error converting document to PDF", t);
		}
		
		// Both an invalid page and any caught Throwable surface to the caller as one IOException.
		if (errorGenerating) {
			throw new IOException("Unable to generate PDF");
		}
	}
	
	private PageState blockForPage(int nPage) {
		DelayedPageCountProvider eventProcessor = decoder.getDelayedPageCountProvider();
		return(eventProcessor.blockForPage(nPage));
	} // end of method blockForPage

	/**
	 * Returns -1 until the provider has found the last page, which tells convert to ask again on a
	 * later page.
	 */
	private int getEndPage() {
		int nMaxPages = -1;
		DelayedPageCountProvider eventProcessor = decoder.getDelayedPageCountProvider();
		if (eventProcessor.lastPageFound())
			nMaxPages = eventProcessor.getPageCount();
		return(nMaxPages);
	} // end of method getEndPage
}

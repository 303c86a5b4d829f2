/*
 * An iText page-event listener that counts page starts and passes each finished page to the header
 * and footer writer. initialiseForPrint supplies the resolver the header uses to map printed
 * numbers back to source pages; until it is called, the resolver passed is null.
 */
package ji.printer;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.print.Book;

import ji.image.jiPrintablePage;

/**
 * Header and footer for iText based documents
 */
public class HeaderFooter extends PdfPageEventHelper
{
	private int pageNumber = 0;
	private PrintiTextHeadersFooters headersFooters;
	private PrintPageNumberResolver pageResolver;
	private int numPagesSourceDocument;

	public HeaderFooter(PrintiTextHeadersFooters headersFooters, int numPagesSourceDocument)
	{
		this.headersFooters = headersFooters;
		this.numPagesSourceDocument = numPagesSourceDocument;
	}

	/**
	 * Set up the page number resolver from the book being printed
	 */
	public void initialiseForPrint(final Book book)
	{
		pageResolver = new PrintPageNumberResolver()
		{
			@Override
			public int getOriginalPageNumber(int pageNum)
			{
				// The Book indexes printables from 0 while page numbers start at 1, so page n
				// reads printable n - 1.
				return ((jiPrintablePage) book.getPrintable(pageNum - 1)).numPage;
			}
		};
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document)
	{
		pageNumber++;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document)
	{
		Rectangle pageSize = writer.getPageSize();
		headersFooters.setHeader(writer.getDirectContent(), pageSize, pageNumber, pageSize.getRotation(), pageResolver, numPagesSourceDocument);
		headersFooters.setFooter(writer.getDirectContent(), pageSize, pageNumber, pageSize.getRotation());
	}
}

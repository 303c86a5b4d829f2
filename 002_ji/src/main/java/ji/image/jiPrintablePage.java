package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import ji.document.jiDocHandler;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class jiPrintablePage implements Printable
{
	private final boolean allPages;
	private final int numPages;
	private int currentPrintPage = -1;
	private int callCount = 0;
	public final int numPage;
	private final PrinterJob printerJob;
	private final PageFormat pageFormat;
	private final jiDocHandler document;
	private final boolean printVisibleOnly;
	private final boolean printTransformed;
	public final boolean separator;
	private final String parentId; 

	public jiPrintablePage(jiDocHandler document, PrinterJob printerJob, boolean allPages, int numPages, PageFormat pageFormat, int numPage, boolean printVisibleOnly, boolean printTransformed, boolean separator, String parentId)
	{
		this.parentId = parentId;
		this.document = document;
		this.printerJob = printerJob;
		this.allPages = allPages;
		this.numPages = numPages;
		this.pageFormat = pageFormat;
		this.numPage = numPage;
		this.printVisibleOnly = printVisibleOnly;
		this.printTransformed = printTransformed;
		this.separator = separator;
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex)
	{
		int ori = 0;
		int killcount = 0;
		try
		{
			if (document.abortPrint)
			{
				printerJob.cancel();
				return NO_SUCH_PAGE;
			}
			// Indexes are zero-based, so with numPages 3 only indexes 0 to 2 print; a negative
			// numPages ends the job at once.
			if (pageIndex > numPages - 1)
			{
				return NO_SUCH_PAGE;
			}
			jiImageHandler imageHandler;
			if (separator)
			{
				imageHandler = document.separatorZone;
			}
			else
			{
				imageHandler = document.printZone;
			}
			// The zone's abort flag only cancels the job when empty messages are not suppressed.
			if (imageHandler != null && imageHandler.isAbortPrint() && !document.isSuppressEmptyMessages())
			{
				try
				{
					printerJob.cancel();
					return NO_SUCH_PAGE;
				}
				catch (Exception e)
				{
					jiLogManager.handleException(parentId, e);
					return NO_SUCH_PAGE;
				}
			}
			// Drawing starts at the imageable origin, and size is that area truncated to whole
			// units, e.g. 451.3 wide gives 451.
			g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
			Dimension size = new Dimension((int) pf.getImageableWidth(), (int) pf.getImageableHeight());
			g.setColor(Color.black);
			// Orientation comes from the constructor's format, not the pf passed to this call.
			if (pageFormat.getOrientation() == PageFormat.PORTRAIT)
			{
				ori = 0;
			}
			else
			{
				ori = 90;
			}
			// A repeat call for the page printed last redraws the cached image instead of
			// rendering again; currentPrintPage starts at -1 so the first call always renders.
			if (pageIndex == currentPrintPage && jiUtil.isAllowPrintCache())
			{
				/* this is the same page just printed on a prior call
				 * It seems that the PrinterJob may repeatedly call this
				 * print method for the same page.  So, the point of this
				 * is to save the image of the page for when it prints again. */
				imageHandler.drawCachedPrintedImage(g, g.getClipBounds(), size);
			}
			else
			{ /* calling print on a new page */
				callCount = 0;
				currentPrintPage = pageIndex;
				// Page selection and full bounds are skipped when only the visible area is
				// printed, unless this is a separator page.
				if (!printVisibleOnly || separator)
				{
					imageHandler.setPage(numPage, 2);
				}
				Dimension dim = imageHandler.getImageSize();
				if (!printVisibleOnly || separator)
				{
					imageHandler.setBounds(0, 0, dim.width, dim.height);
				}
				imageHandler.setCachePrintedPage(jiUtil.isAllowPrintCache(), size);
				imageHandler.printPage(g, 300, size, true, allPages, ori, null, printTransformed);
				document.fireJSEvent(3, "printpage: page " + (pageIndex + 1) + " of " + numPages, false);
			}
			try
			{
				g.dispose();
			}
			catch (Exception igno)
			{
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Any exception caught above is only printed, and PAGE_EXISTS is still returned, so the
		// job goes on to the next index.
		return Printable.PAGE_EXISTS;
	}
	/**
	 * Forces the next call to render its page again even if the index repeats.
	 */
	public void doNotCacheNextPage()
	{
		/* prevent returning from the cache for the next page; we want
		 * to create a new version of it */
		currentPrintPage = -1;
	}
}

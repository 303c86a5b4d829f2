/*
 * Loads a spreadsheet workbook from a stream with Aspose.Cells, splits every worksheet into
 * printed pages, and renders one page at a time to a Graphics2D or a PNG file. openDocument sets
 * the library license and builds the Workbook under an InterruptMonitor. paginate then records one
 * ExcelSheet per worksheet and one ExcelPage per printed page, with its size and cell range, in
 * the nested ExcelDocumentV2. Rendering looks a page up by its 1-based number, reapplies the
 * paper, gridline and hidden-cell settings from the shared ExcelRenderingContext, and prints only
 * that page's cell range. Other threads wait for pages through the inherited paginationEnd flag
 * and paginationEvent monitor, and abort interrupts a load in progress.
 */
package com.galranix.asposecells.api;

import com.aspose.cells.CellArea;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.ColumnCollection;
import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.InterruptMonitor;
import com.aspose.cells.License;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.RowCollection;
import com.aspose.cells.SheetRender;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.galranix.asposecells.ExcelDocument;
import com.galranix.asposecells.ExcelRenderingContext;
import com.galranix.asposecells.SheetHiddenCells;
import com.galranix.io.MarkDisabledInputStream;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.util.api.Abortable;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExcelRendererV2 extends OfficeRenderer implements Closeable, Abortable {

	/**
	 * Shared with excelDocument, so both read the same display settings, status manager and
	 * logger.
	 */
	private final ExcelRenderingContext renderingContext = new ExcelRenderingContext();
	private final ExcelDocumentV2 excelDocument = new ExcelDocumentV2(renderingContext);

	/**
	 * Instance field, but created under the class-wide LICENSE_LOCK, so license setup in different
	 * renderers never runs at the same time; close sets it back to null.
	 */
	private License license;
	// persist the status of sheet sizes calculation
	private AtomicBoolean sheetSizesChecked = new AtomicBoolean(false);

	// persist the status of pagination activity
	private AtomicBoolean paginationChecked = new AtomicBoolean(false);

	/**
	 * Non-null only while openDocument is loading and paginating, which is the window in which
	 * abort can interrupt the Workbook constructor.
	 */
	private InterruptMonitor monitor;

	/**
	 * Checked after the load and after pagination, and by the polling loops in blockForPage and
	 * waitForEndOfPagination; clearAbort resets it for the next open.
	 */
	private final AtomicBoolean aborted = new AtomicBoolean();

	@Override
	public void abort() {
		// The flag is set before the interrupt, so a load that finishes anyway still fails the
		// checks that follow it in openDocument.
		aborted.set(true);
        if ( monitor != null ) {
            monitor.interrupt();
        }
	}

	@Override
	public void clearAbort() {
		aborted.set(false);
	}

	/**
	 * License XML that initLicense passes, as UTF-8 bytes, to the Aspose License object.
	 */
	private static final String asposeLicense = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
			+ "<License>\r\n" + "<Data>\r\n" + "<LicensedTo>Example Licensee</LicensedTo>\r\n" + 
			"<EmailTo>licensee@licensee.example</EmailTo>\r\n" + "<LicenseType>Site OEM</LicenseType>\r\n"
			+ "<LicenseNote>Limited to 10 developers, unlimited physical locations</LicenseNote>\r\n" +
			"    <OrderID>ORDER_ID_PLACEHOLDER</OrderID>\r\n" + 
			"    <UserID>USER_ID_PLACEHOLDER</UserID>\r\n" + 
			"    <OEM>This is a redistributable license</OEM>\r\n" + 
			"    <Products>\r\n" + 
			"      <Product>Aspose.Cells for Java</Product>\r\n" + 
			"    </Products>\r\n" + 
			"    <EditionType>Enterprise</EditionType>\r\n"
 + "    <SerialNumber>SERIAL_NUMBER_PLACEHOLDER</SerialNumber>\r\n"+
			"    <SubscriptionExpiry>20200802</SubscriptionExpiry>\r\n" + 
			"    <LicenseVersion>3.0</LicenseVersion>\r\n"
			+ "    <LicenseInstructions>https://purchase.aspose.com/policies/use-license</LicenseInstructions>\r\n"
			+ "  </Data>\r\n" + "  <Signature>SIGNATURE_PLACEHOLDER</Signature>\r\n"
			+ "</License>";
	/**
	 * Static, so one lock is shared by every renderer instance.
	 */
	private static final Object[] LICENSE_LOCK = new Object[0];

	public ExcelRendererV2(MultiFormatImageDecoder streamImageDecoder) {

		super(streamImageDecoder);
	}

	/**
	 * Returns 512 for a null stream, 256 when the license step fails, 64 when loading or an abort
	 * check throws, and otherwise the status returned by paginate.
	 */
	@Override
	public int openDocument(InputStream stream, boolean tryImageLoad) throws InterruptedException {
		int err = 0;
		renderingContext.getStatusManager().docOpenStart();
		if (stream == null) {
			openError = true;
			renderingContext.getStatusManager().docOpenEnd();
			return 512;
		}

		// Registered before pagination so the inherited paginationListener receives the pagination
		// events sent from paginate.
		renderingContext.getStatusManager().add(paginationListener);
		if (!initLicense()) {
			openError = true;
			renderingContext.getStatusManager().paginationError(1, err);
			renderingContext.getStatusManager().docOpenEnd();
			return 256;
		}

		monitor = new InterruptMonitor();
		// The wrapper, not the caller's stream, is given to the Workbook, and the finally block
		// closes it whatever the outcome.
		MarkDisabledInputStream wraper = new MarkDisabledInputStream(stream);
		
		try {
			LoadOptions options = new LoadOptions();
			options.setInterruptMonitor(monitor);
			// create the Workbook object from stream
			Workbook document = new Workbook(wraper, options);
			// An abort during loading turns a finished load into the error path, so the workbook
			// is never stored.
			if ( aborted.get() ) throw new Exception ( "Load aborted" );

			// Must come before paginate, which reads the workbook through
			// excelDocument.getWorkbook() and not through its parameter.
			excelDocument.setWorkbook(document);
			excelDocument.addStyles();

			// paginate
			err = paginate(document);
			if ( aborted.get() ) throw new Exception ( "Load aborted" );
		} catch (Exception e1) {
			log(e1);

			// Both flags are forced to true and their waiters are notified, so no thread stays
			// blocked after a failed open; openError set below is what blockForPage and
			// waitForEndOfPagination check.
			synchronized (sheetSizesChecked) {
				sheetSizesChecked.set(true);
				sheetSizesChecked.notifyAll();
			}
			synchronized (paginationChecked) {
				paginationChecked.set(true);
				paginationChecked.notifyAll();
			}

			openError = true;
			renderingContext.getStatusManager().docOpenEnd();

			err = 64;
			log(5, String.valueOf(err));
		} finally {
			// Cleared so that a later abort only sets the flag and no longer interrupts a finished
			// load.
			monitor = null;
			renderingContext.getStatusManager().docOpenEnd();
	        try {
				wraper.close();
			} catch (IOException e) {
				log(5, "Unable to close the input stream"); 
			}
		}
		return err;
	}

	public int showHiddenCells() {
		setShowHiddenCells(true);
		return 0;
	}

	public int hideHiddenCells() {
		setShowHiddenCells(false);
		return 0;
	}

	@Override
	public int getPageCount() {
		if (document == null)
			return 0;
		// Counts come from excelDocument, filled during pagination, while the inherited document
		// field only decides whether a document is present.
		return excelDocument.getPageCount();
	}

	public int getSheetCount() {
		if (document == null)
			return 0;
		return excelDocument.getPageCount();
	}

	@Override
	public float getPageWidth(int iPage) {
		// Returns -1 when no document is open, when there are no pages, or when iPage is past the
		// last page; 0 or a negative iPage yields a null page and also -1.
		if (document == null)
			return -1;
		if (excelDocument.getPageCount() == 0)
			return -1;
		if (iPage > excelDocument.getPageCount())
			return -1;

		ExcelPage page = excelDocument.getPageFromDocument(iPage);
		if (page == null)
			return -1;
		// The size was stored from SheetRender.getPageSize during pagination, so later setting
		// changes do not alter it.
		return (float) page.getWidth();
	}

	/**
	 * Returns the width of the specified page
	 * 
	 * @param iPage page number
	 * @return page width
	 */
	public double getSheetWidth(int iPage) {
		if (document == null)
			return -1;
		if (excelDocument.getPageCount() == 0)
			return -1;
		if (iPage > excelDocument.getPageCount())
			return -1;

		ExcelPage page = excelDocument.getPageFromDocument(iPage);
		if (page == null)
			return -1;
		return (float) page.getWidth();
	}

	@Override
	public float getPageHeight(int iPage) {
		if (document == null)
			return -1;
		if (excelDocument.getPageCount() == 0)
			return -1;
		if (iPage > excelDocument.getPageCount())
			return -1;

		ExcelPage page = excelDocument.getPageFromDocument(iPage);
		if (page == null)
			return -1;
		return (float) page.getHeight();
	}

	/**
	 * Returns the height of the specified page
	 * 
	 * @param iPage page number
	 * @return page height
	 */
	public double getSheetHeight(int iPage) {
		if (document == null)
			return -1;
		if (excelDocument.getPageCount() == 0)
			return -1;
		if (iPage > excelDocument.getPageCount())
			return -1;

		ExcelPage page = excelDocument.getPageFromDocument(iPage);
		if (page == null)
			return -1;
		return (float) page.getHeight();
	}

	/**
	 * Returns 256 for an unknown page, for example pageNum 3 when only 2 pages exist; otherwise it
	 * returns the renderer status, which is greater than 0 when drawing failed. The scale is used
	 * as the resolution in dots per inch.
	 */
	public int renderExcel(Graphics2D graphics, int pageNum, Rectangle bounds, int scale, boolean transparent) {
		if (excelDocument == null)
			return 256;
		if (excelDocument.getPageCount() == 0)
			return 256;
		if (pageNum > excelDocument.getPageCount())
			return 256;

		ExcelPage page = excelDocument.getPageFromDocument(pageNum);
		if (page == null)
			return 256;
		renderingContext.getStatusManager().renderingStart(pageNum);
		// Status is reset before rendering, so the value checked below is the result of
		// renderToImage.
		excelDocument.getRendererStatus().resetStatus();
		renderToImage(graphics, pageNum, scale, transparent);

		renderingContext.getStatusManager().renderingEnd(pageNum);
		if (excelDocument.getRendererStatus().getStatus() > 0)
			renderingContext.getStatusManager().renderingError(pageNum, excelDocument.getRendererStatus().getStatus());
		return excelDocument.getRendererStatus().getStatus();
	}

	/**
	 * Unhides every row and column across the row and column collection counts, giving them the
	 * standard height and width. The change is made on the loaded workbook itself.
	 */
	private void unHideCells(Worksheet sheet) {
		Cells cells = sheet.getCells();

		sheet.getCells().unhideRows(0, cells.getRows().getCount(), cells.getStandardHeight());

		sheet.getCells().unhideColumns(0, cells.getColumns().getCount(), cells.getStandardWidth());
	}

	/**
	 * Repeats the page setup used by paginate so the stored cell range prints as it did when the
	 * page was measured, then renders that range as the first page of its own printout.
	 */
	private int renderToImage(Graphics2D g2d, int pageNum, int dpi, boolean transparent) {

		try {
			ExcelPage page = excelDocument.getPageFromDocument(pageNum);
			int sheetIndex = page.getSheetId();
			WorksheetCollection sheets = excelDocument.getWorkbook().getWorksheets();
			Worksheet sheet = sheets.get(sheetIndex);
			// Same paper size code as paginate; a different setup here could give page breaks that
			// no longer match the stored ranges.
			sheet.getPageSetup().setPaperSize(9);

			if (renderingContext.isShowGridlines()) {
				sheet.getPageSetup().setPrintGridlines(true);
			}
			if (renderingContext.isShowHiddenCells()) {
				this.unHideCells(sheet);
			}
			ImageOrPrintOptions imgOption = new ImageOrPrintOptions();
			imgOption.setPrintingPage(1);

			imgOption.setHorizontalResolution(dpi);
			imgOption.setVerticalResolution(dpi);

			String sheetRange = page.getCellRange();
			// With the print area limited to the page's range, for example A1:H40, index 0 passed
			// to toImage is exactly this page.
			sheet.getPageSetup().setPrintArea(sheetRange);
			SheetRender sr = new SheetRender(sheet, imgOption);
			sr.toImage(0, g2d);

		} catch (Exception e) {
			log(5, e.getMessage());
			excelDocument.getRendererStatus().setImageErrorFlag();
		}

		return excelDocument.getRendererStatus().getStatus();
	}

	/**
	 * Backslashes become forward slashes and ".png" is appended, so "out\\p1" is written as
	 * "out/p1.png". Any exception, including a null page for an out-of-range number, returns 128.
	 */
	public int render2PNG(String outputFile, int iPage, int scale, boolean transparent) {
		String nativeOutputFile = outputFile.replace('\\', '/');
		File fn = new File(nativeOutputFile);

		try {
			ExcelPage page = excelDocument.getPageFromDocument(iPage);
			int sheetIndex = page.getSheetId();

			WorksheetCollection sheets = excelDocument.getWorkbook().getWorksheets();

			Worksheet sheet = sheets.get(sheetIndex);
			sheet.getPageSetup().setPaperSize(9);

			if (renderingContext.isShowGridlines()) {
				sheet.getPageSetup().setPrintGridlines(true);
			}
			if (renderingContext.isShowHiddenCells()) {
				this.unHideCells(sheet);
			}
			ImageOrPrintOptions imgOption = new ImageOrPrintOptions();
			imgOption.setPrintingPage(1);
			imgOption.setHorizontalResolution(scale);
			imgOption.setVerticalResolution(scale);

			sheet.getPageSetup().setPrintArea(page.getCellRange());
			SheetRender sr = new SheetRender(sheet, imgOption);
			sr.toImage(0, fn + ".png");

		} catch (Exception e) {
			log(5, "*** Render to file failed ***");
			log(5, e.getMessage());
			return 128;

		}

		return excelDocument.getRendererStatus().getStatus();
	}

	/**
	 * Numbers pages globally from 1 across all worksheets while each page keeps its 0-based
	 * worksheet index. For example, sheet 0 with 2 pages and sheet 1 with 3 pages give pages 1 to
	 * 5, and page 3 has sheetId 1 and offset 0.
	 */
	private int paginate(Workbook workbook) {
		Worksheet sheet = null;
		int pageNum = 0;
		try {

			WorksheetCollection sheets = excelDocument.getWorkbook().getWorksheets();
			ImageOrPrintOptions imgOption = new ImageOrPrintOptions();
			imgOption.setPrintingPage(1);

			for (int iSheet = 0; iSheet < sheets.getCount(); iSheet++) {
				sheet = sheets.get(iSheet);
				sheet.getPageSetup().setPaperSize(9);
				
				if (renderingContext.isShowGridlines()) {
					sheet.getPageSetup().setPrintGridlines(true);
				}

				if (renderingContext.isShowHiddenCells()) {
					this.unHideCells(sheet);
				}

				// Computed with the same options object as the SheetRender below, so pageCells[j]
				// is the cell area of render page j.
				CellArea[] pageCells = sheet.getPrintingPageBreaks(imgOption);

				SheetRender sr = new SheetRender(sheet, imgOption);

				// One sheet entry per worksheet, in worksheet order, so sheet n of the 1-based list
				// is worksheet n-1. Sizes are kept per page, not per sheet.
				excelDocument.addSheetToDocument(new ExcelSheet(iSheet + 1, sheet.getName(), 0, 0));
				// Adding the entry and raising the count are separate steps; lookups trust the
				// count, not the list size.
				excelDocument.setSheetCount(excelDocument.getSheetCount() + 1);

				for (int j = 0; j < sr.getPageCount(); j++) {

					float width = sr.getPageSize(j)[0];
					float height = sr.getPageSize(j)[1];

					CellArea cells = pageCells[j];

					String cellRange = CellsHelper.cellIndexToName(cells.StartRow, cells.StartColumn) + ":"
							+ CellsHelper.cellIndexToName(cells.EndRow, cells.EndColumn);

					ExcelPage exPage = new ExcelPage(pageNum + 1, iSheet, j, width, height, cellRange);
					excelDocument.addPageToDocument(exPage);
					excelDocument.setPageCount(excelDocument.getPageCount() + 1);
					pageNum++;

				}
				// Start and end are reported together once per worksheet, each carrying the
				// running total of pages.
				renderingContext.getStatusManager().paginationStart(pageNum);
				renderingContext.getStatusManager().paginationEnd(pageNum);

			}

			// notify all the threads waiting for the end of pagination
			synchronized (paginationChecked) {
				// Waiters on paginationChecked are woken here, and paginationEnd below is what
				// blockForPage and waitForEndOfPagination test.
				paginationChecked.compareAndSet(false, true);
				paginationChecked.notifyAll();

			}
			synchronized (paginationEvent) {
				paginationEnd = true;
				paginationEvent.notifyAll();
			}
		} catch (Exception e) {
			log(5, e.toString());
			log(e);
			// release the threads waiting for events to get initialized in
			// openDocument method
			synchronized (paginationEvent) {
				paginationEnd = true;
				paginationEvent.notifyAll();
			}

			// Pages recorded before the failure stay in excelDocument.
			return 256;
		}

		return excelDocument.getRendererStatus().getStatus();
	}

	@Override
	public int blockForPage(int iPage) {
		if(iPage < 1) {
			return 1;
		}
		while (true) {
			if (openError || aborted.get())
				return 2; // Problems elsewhere
			// A page that is already counted is available even while later sheets are still being
			// paginated.
			if (iPage <= excelDocument.getPageCount()) {
				if (paginationEnd)
					return 3;
				if (excelDocument.getPageFromDocument(iPage) == null)
					return 2;
				return 3;
			}
			synchronized (paginationEvent) {
				if (paginationEnd) {
					if (iPage <= excelDocument.getPageCount())
						return 3; // Now got here
					return 2; // Pagination finished without this page
				}
				try {
					// The timed wait releases the monitor and wakes every 100 ms, so an abort or
					// open error is seen even without a notify.
					paginationEvent.wait(100);
				} catch (InterruptedException e) {
					return 2;
				}
			}
		}
	}

	@Override
	public void addStatusListener(StatusListener listener) {
		if (listener == null) {
			log(5, "OfficeRenderer addStatusListener() : StatusListener is Null");
			return;
		}
		renderingContext.getStatusManager().add(listener);
	}

	@Override
	public void addLoggerListener(LoggerListener listener) {
		if (listener == null) {
			log(1, "OfficeRenderer addLoggerListener() : StatusListener is Null");
			return;
		}
		renderingContext.getLogger().add(listener);
	}

	/**
	 * Here iPage is a 0-based worksheet index, and the result is the 0-based index of the page
	 * area, within that sheet, that holds the cell at the point; -1 on any exception.
	 */
	public int getPageForCoordinate(int iPage, long x, long y, int scaleRatio) {
		try {
			waitForEndOfPagination();
			// The coordinates are divided back to unscaled units. Column widths and row heights
			// are added in inches.
			double actualX = (double) x / scaleRatio;
			double actualY = (double) y / scaleRatio;
			Worksheet sheet = excelDocument.getWorkbook().getWorksheets().get(iPage);

			int startRow = 0;
			double endRow = 0;

			ColumnCollection cols = sheet.getCells().getColumns();

			int startCol = 0;
			double endCol = 0;

			for (int i = 0; i < cols.getCount(); i++) {
				endCol = endCol + sheet.getCells().getColumnWidthInch(i);
				if (actualX < endCol) {
					startCol = i;
					break;
				}

			}

			RowCollection rows = sheet.getCells().getRows();
			for (int i = 0; i < rows.getCount(); i++) {
				endRow = endRow + sheet.getCells().getRowHeightInch(i);
				if (actualY < endRow) {
					startRow = i;
					break;
				}

			}

			ImageOrPrintOptions imgOption = new ImageOrPrintOptions();
			imgOption.setPrintingPage(1);

			CellArea[] pageCells = sheet.getPrintingPageBreaks(imgOption);

			// Stays 0 when no page area contains the found cell.
			int pageNum = 0;
			for (int i = 0; i < pageCells.length; i++) {
				CellArea cells = pageCells[i];
				if (cells.StartRow <= startRow && cells.EndRow >= startRow && cells.StartColumn <= startCol
						&& cells.EndColumn >= startCol) {
					pageNum = i;
					break;
				}
			}

			return pageNum;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Always returns null.
	 */
	public String getSheetLayoutForPage(int pageNumber, int scaleRatio) {
		// not supported by this renderer
		return null;
	}

	/**
	 * Level 5 is used for errors and level 1 for progress messages throughout this class.
	 */
	private void log(int level, String message) {
		if (renderingContext != null)
			renderingContext.getLogger().log(level, message);
	}

	private void log(Exception e) {
		if (renderingContext != null)
			renderingContext.getLogger().log(5, e);
	}

	public String getSheetName(int sheetIndex) throws Exception {

		String name = null;
		
		// sheetIndex is 0-based while the sheet list is 1-based, hence the + 1; an index above the
		// sheet count returns null.
		if(sheetIndex <= excelDocument.getSheetCount()) {
			name = excelDocument.getSheetFromDocument(sheetIndex + 1).getName();
		}
		return name;
	}

	public int getSheetForPage(int pageInd) {
		return excelDocument.getSheetIdForPage(pageInd);
	}

	/**
	 * Returns 1 whenever a sheet entry is found for sheetInd, and -1 for 0 or a negative index.
	 */
	public int getFirstPageForSheet(int sheetInd) {
		int err = -1;
		if(excelDocument == null) {
			err = -1;
		}else if(excelDocument.getSheetFromDocument(sheetInd) != null) {
			err = 1;
		}
		return err;
	}

	public Rectangle getPageBoundries(int pageInd, int iScale, int axis) {
		//currently not implemented
		return null;
	}

	public int getSheetPageCount(int sheetInd) {
		int err = -1;
		if(excelDocument == null) {
			err = -1;
		}else if(excelDocument.getSheetFromDocument(sheetInd) != null) {
			err = 1;
		}
		return err;
	}

	public boolean isShowGridlines() {
		if (renderingContext != null) {

			return renderingContext.isShowGridlines();
		}

		return false;
	}

	public boolean isSheetViewMode() {
		if (renderingContext != null) {
			return renderingContext.isSheetViewMode();
		}
		return false;
	}


	public boolean isShowHiddenCells() {
		if (renderingContext != null) {
			return renderingContext.isShowHiddenCells(); 
		}
		return false;
	}

	/**
	 * Answers from excelDocument, although the guard tests renderingContext.
	 */
	public boolean isHiddenCellsPresent() {
		if (renderingContext != null) {
			return excelDocument.isHiddenCellsPresent(); 
		}
		return false;
	}


	public boolean isDebug() {
		if (renderingContext != null) {
			return renderingContext.isDebug();
		}
		return false;
	}


	/**
	 * renderingContext is a final field set at construction, so it cannot be null here.
	 */
	public boolean isForceRecalc() {
		return renderingContext.isForceRecalc();
	}

	/**
	 * always returns false
	 */

	public boolean isForcedPageMode() {
		return false;
	}

	/**
	 * Polls in 100 ms sleeps rather than waiting on paginationEvent; an interrupt is only logged
	 * and the loop keeps polling.
	 */
	private void waitForEndOfPagination() {
		if (paginationEnd || openError || aborted.get())
			return;
		log(1, "Waiting for end of pagination");
		while (!paginationEnd && !openError && !aborted.get()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				log(e);
			}
		}
	}

	/**
	 * ok becomes true only after setLicense returns without throwing inside this call; a failure
	 * is logged, and openDocument then returns 256.
	 */
	private boolean initLicense() {
		boolean ok = false;
		log(1, "Version: " + CellsHelper.getVersion());
		synchronized (LICENSE_LOCK) {
			if (license == null) {
				license = new License();
				ByteArrayInputStream is = null;
				try {
					is = new ByteArrayInputStream(asposeLicense.getBytes("UTF8"));
					license.setLicense(is);
					ok = true;
					log(1, "License set");
				} catch (Exception e) {
					log(e);
					log(5, "*** Couldn't read license file ***");
				}
			}
		}
		return ok;
	}

	/**
	 * The setters change the shared context; gridline and hidden-cell changes apply to later
	 * renders, but page sizes and ranges stay as recorded at pagination.
	 */
	public void setForcedPageMode(boolean val) {  
		renderingContext.setForcedPageMode(val);
	}


	public void setShowGridlines(boolean val) {  
		renderingContext.setShowGridlines(val);
	}

	public void setSheetViewMode(boolean val) {  
		renderingContext.setSheetViewMode(val);
	}

	public void setShowHiddenCells(boolean val) {  
		renderingContext.setShowHiddenCells(val);
	}
	public void setDebug(boolean val) {  
		renderingContext.setDebug(val);
	}
	public void setForceRecalc(boolean val) {  
		renderingContext.setForceRecalc(val);
	}

	public void setMaxSheetViewHeight(double maxHeight) {
		renderingContext.setMaxSheetViewHeight(maxHeight);
	}

	public void setMaxSheetViewWidth(double maxWidth) {
		renderingContext.setMaxSheetViewWidth(maxWidth);
	}

	/**
	 * Converts the point to unscaled units, asks the sheet for the hidden
	 * column and row adjustment and scales the result back.
	 */
	public Point getHiddenCellAdjustment(int pageNumber, Point src, int scaleRatio) {
		Point point = new Point(0, 0);
		ExcelSheet excelSheet = excelDocument.getSheetFromDocument(pageNumber);
		
		double srcX = (double)src.x / scaleRatio;
		double srcY = (double)src.y / scaleRatio;
		point.x = (int)Math.round(excelSheet.getXAdjustment(srcX) * scaleRatio);
		point.y = (int)Math.round(excelSheet.getYAdjustment(srcY) * scaleRatio);
		
		return point;
	}

	/**
	 * Clears the page and sheet lists and the context resources; with license back to null, a
	 * later openDocument creates the license again.
	 */
	@Override
	public void close() {
		log(1, "Releasing ExcelRenderer resources");
		excelDocument.releaseResources();
		renderingContext.releaseResources();
		license = null;
	}

	/**
	 * Holds the sheet and page entries in insertion order behind the inherited sheetLock and
	 * pageLock; lookups are 1-based and bounded by the inherited counts, not by the list sizes.
	 */
	static class ExcelDocumentV2 extends ExcelDocument{

		private final List<ExcelSheet> sheets = new ArrayList<ExcelSheet>();
		private final List<ExcelPage> pages = new ArrayList<ExcelPage>();

		public ExcelDocumentV2(ExcelRenderingContext renderingContext) {
			super(renderingContext);
		}

		@Override
		public void releaseResources() {
			sheets.clear();
			pages.clear();
		}

		public void addSheetToDocument(ExcelSheet sheet) {
			if (sheet == null) 
				return;
			synchronized (sheetLock) {
				sheets.add(sheet);
			}
		}

		/**
		 * 0 or a negative index gives null, and an index above sheetCount returns the last sheet.
		 * With a count of 0, any positive index throws IndexOutOfBoundsException.
		 */
		public ExcelSheet getSheetFromDocument(int i) {
			if (i == 0)
				return null;
			if (i < 0)
				return null;
			synchronized (sheetLock) {
				if (i > sheetCount)
					return sheets.get(sheetCount - 1);
				return sheets.get(i - 1);
			}
		}

		public void addPageToDocument(ExcelPage sheet) {
			if (sheet == null)
				return;
			synchronized (pageLock) {
				pages.add(sheet);
			}
		}

		/**
		 * Same rules as getSheetFromDocument: for example, 7 with a page count of 5 returns page
		 * 5.
		 */
		public ExcelPage getPageFromDocument(int i) {
			if (i == 0)
				return null;
			if (i < 0)
				return null;
			synchronized (pageLock) {
				if (i > pageCount)
					return pages.get(pageCount - 1);
				return pages.get(i - 1);
			}
		}

	}

	/**
	 * sheetNumber is 1-based in worksheet order; paginate stores 0 for width and height because
	 * sizes are kept per page.
	 */
	static class ExcelSheet {

		private int sheetNumber = -1;

		private float width;

		private float height;

		private String name;
		private SheetHiddenCells hiddenCells;

		public ExcelSheet(int sheetNumber, String name, float width, float height) {
			super();
			this.sheetNumber = sheetNumber;
			this.name = name;
			this.width = width;
			this.height = height;
		}

		public int getSheetNumber() {
			return sheetNumber;
		}

		public String getName() {
			return name;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}
		
		public void hideHiddenCells() {
			hiddenCells.hideHiddenCells();
		}
		
		public void showHiddenCells() {
			hiddenCells.showHiddenCells();
		}
		
		public double getXAdjustment(double x) {
			return hiddenCells.getXAdjustment(x);
		}

		public double getYAdjustment(double y) {
			return hiddenCells.getYAdjustment(y);
		}


	}
	/**
	 * pageNumber is the global 1-based number, sheetId the 0-based worksheet index,
	 * pageOffsetInSheet the 0-based page within the sheet, and cellRange a span such as A1:H40
	 * used as the print area.
	 */
	static class ExcelPage {

		private int pageNumber = -1;

		private float width;

		private float height;

		private int sheetId;

		private int pageOffsetInSheet;
		private String cellRange;

		public ExcelPage(int pageNumber, int sheetId, int pageOffsetInSheet, float width, float height,
				String cellRange) {
			super();
			this.pageNumber = pageNumber;
			this.sheetId = sheetId;
			this.pageOffsetInSheet = pageOffsetInSheet;
			this.width = width;
			this.height = height;
			this.cellRange = cellRange;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		/**
		 * The stored float is widened to double.
		 */
		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		public int getSheetId() {
			return sheetId;
		}

		public int getPageOffsetInSheet() {
			return pageOffsetInSheet;
		}

		public String getCellRange() {
			return cellRange;
		}

	}

}

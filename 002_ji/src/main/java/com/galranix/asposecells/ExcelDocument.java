/*
 * Holds one Aspose workbook with the sheet and page records built from it, and answers 1-based
 * lookups of sheets, pages, hidden-cell data and which page covers a given offset. Sheets,
 * hidden-cell records and the sheet count share one monitor, and pages and the page count share
 * another, so worker threads can add entries while others read. getSheet and getPage clamp against
 * the stored counts rather than the list sizes, so callers must keep the count setters in step
 * with what they add. The first instance in the JVM configures Aspose's font directories once, and
 * setWorkbook must be called before addStyles, insertColumn or insertRow.
 */
package com.galranix.asposecells;

import com.aspose.cells.Cells;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.Color;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.renririx.ooxml.RendererStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Encapsulates an Excel workbook
 *
 */
public class ExcelDocument {
	
	/**
	 * System property read by setFontDirs; when it names an existing directory, the built-in font
	 * directory search is skipped.
	 */
	private static final String ASPOSE_CELLS_FONT_DIR_EXC = "Aspose.Cells.FontDirExc";

	/**
	 * Zero-length arrays used only as monitors: sheetLock guards sheets, sheetsHiddenCells and
	 * sheetCount, while pageLock guards pages and pageCount.
	 */
	protected final Object sheetLock[] = new Object[0];
	protected final Object pageLock[] = new Object[0];

	/**
	 * Static, so font setup is serialised across every ExcelDocument in the JVM, not per instance.
	 */
	private static final Lock STARTUP_LOCK = new ReentrantLock();
	/**
	 * firstLoad lets exactly one thread run the font setup, and loaded lets later constructors
	 * return without taking the lock.
	 */
	private static final AtomicBoolean firstLoad = new AtomicBoolean(true);
	private static final AtomicBoolean loaded = new AtomicBoolean(false);

	private final ExcelRenderingContext renderingContext;
	private final List<ExcelSheet> sheets = new ArrayList<ExcelSheet>();
	private final List<ExcelPage> pages = new ArrayList<ExcelPage>();
	private final List<SheetHiddenCells> sheetsHiddenCells = new ArrayList<SheetHiddenCells>();
	
	private final RendererStatus rendererStatus;
	private Workbook workbook;
	protected int pageCount;
	protected int sheetCount;
	private boolean hiddenCellsPresent;
    
    /**
     * Width and height in inches given to each padding column and row that ExcelPage inserts when
     * filling out a sheet's last page.
     */
    public static double cellWidthInch = 0.667;
    public static double cellHeightInch = 0.2; 
	
    /**
     * Names of the workbook styles created by addStyles and looked up again by insertColumn and
     * insertRow.
     */
    public static String stylePadding = "padding";
    public static String stylePadding2 = "padding2";
    public static String styleHidden = "hidden";
    
	/**
	 * Font directories are set up before any workbook is attached, so Aspose has them in place
	 * when rendering starts.
	 */
	public ExcelDocument(ExcelRenderingContext renderingContext) {
		super();
		this.renderingContext = renderingContext;
		setFontDirs();
		rendererStatus = new RendererStatus();
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public void setWorkbook(Workbook workbook) {
		this.workbook = workbook;
	}
	
	/**
	 * Add the named styles to the workbook used for padding and hidden cells
	 * 
	 */
	public void addStyles() {
		// Three named styles with transparent backgrounds; workbook must already be set or this
		// throws.
		Style style = workbook.createStyle();
		style.setName(stylePadding);
		style.setBackgroundColor(Color.getTransparent());
		// In debug mode the three styles get red, green and blue fonts so padding and hidden cells
		// can be told apart in output.
		if (renderingContext.isDebug())
		style.getFont().setColor(Color.getRed());  // Set the font color to red.
		
		Style style2 = workbook.createStyle();
		style2.setName(stylePadding2);
		style2.setBackgroundColor(Color.getTransparent());
    	if (renderingContext.isDebug())
    	style2.getFont().setColor(Color.getGreen());  // Set the font color to green.
    	
		Style style3 = workbook.createStyle();
		style3.setName(styleHidden);
		style3.setBackgroundColor(Color.getTransparent());
    	if (renderingContext.isDebug())
    		style3.getFont().setColor(Color.getBlue());  // Set the font color to blue
	}

	public RendererStatus getRendererStatus() {
		return rendererStatus;
	}

	/**
	 * To handle parallel processing allow to add sheets at any
	 * time. 
	 * 
	 * @param sheet
	 */
	public void addSheet(final ExcelSheet sheet) {
		if (sheet == null) return;
		synchronized(sheetLock) {
			sheets.add(sheet);
		}
	}

	/**
	 * To handle parallel processing allow to add sheets at any
	 * time.
	 * 
	 * @param sheetHiddenCells
	 */
	public void addSheetHiddenCells(final SheetHiddenCells sheetHiddenCells) {
		if (sheetHiddenCells == null) return;
		synchronized(sheetLock) {
			sheetsHiddenCells.add(sheetHiddenCells);
		}
	}

	/**
	 * Sheet number passed in is 1 based
	 * 
	 * @param sheetNumber
	 */
	public ExcelSheet getSheet(final int sheetNumber) {
		// Zero and negative numbers return null; a number above sheetCount returns the last sheet,
		// e.g. sheetCount 3 and request 5 gives index 2.
		if (sheetNumber == 0) {
			return null;
		}
		if (sheetNumber < 0) {
			return null;
		}
		synchronized(sheetLock) {
			if (sheetNumber > sheetCount) {
				return sheets.get(sheetCount-1);
			} else {
				return sheets.get(sheetNumber-1);
			}
		}
	}

	/**
	 * Sheet number passed in is 1 based
	 * 
	 * @param sheetNumber
	 */
	public SheetHiddenCells getHiddenCellsForSheet(final int sheetNumber) {
		if (sheetNumber <= 0) {
			return null;
		}
		// Stays null when the list does not yet hold this many entries, e.g. two entries and sheet
		// 3 requested.
		SheetHiddenCells hiddenSheet = null;
		// NB. hidden cells for this sheet may not be available yet
		if (!sheetsHiddenCells.isEmpty() && sheetsHiddenCells.size() >= sheetNumber) {
			// Converts the 1-based sheet number to a list index.
			hiddenSheet = sheetsHiddenCells.get(sheetNumber-1);
		}
		return hiddenSheet;
	}
	
	/**
	 * Sync  to allow parallel processing
	 * 
	 * @param page
	 */
	public void addPage(final ExcelPage page) {
		if (page == null) return;
		synchronized(pageLock) {
			pages.add(page);
		}
	}

	/**
	 * Page number passed in is 1 based
	 * 
	 * @param pageNumber
	 */
	public ExcelPage getPage(final int pageNumber) {
		if (pageNumber == 0) {
			return null;
		}
		if (pageNumber < 0) {
			return null;
		}
		synchronized(pageLock) {
			// Same clamping as getSheet: a page beyond pageCount resolves to the last counted
			// page.
			if (pageNumber > pageCount) {
				return pages.get(pageCount-1);
			} else {
				return pages.get(pageNumber-1);
			}
		}
	}
	
	public int getPageCount() {
		synchronized(pageLock) {
			return pageCount;
		}
	}
	
	public void setPageCount(final int pageCount) {
		synchronized(pageLock) {
			this.pageCount = pageCount;
		}
	}
	
	public int getSheetCount() {
		synchronized(sheetLock) {
			return sheetCount;
		}
	}
	
	public void setSheetCount(final int sheetCount) {
		synchronized(sheetLock) {
			this.sheetCount = sheetCount;
		}
	}

	public int getSheetIdForPage(final int pageNumber) {
		// -1 is returned when no page is found, and a level-5 message is logged.
		int sheetId = -1;
		if (this.getPage(pageNumber) != null) {
			sheetId = getPage(pageNumber).getSheetId();
		} else {
			renderingContext.getLogger().log(5, "*** Couldn't identify worksheet ***");
		}
		renderingContext.getLogger().log(1, "getSheetForPage - page: " + pageNumber + ",sheet: " + sheetId);
		return sheetId; 
	}

	/**
	 * Return the page ID if the position provided is within it
	 * 
	 * @param sheetId
	 * @param columnOffset
	 * @param rowOffset
	 */
	public int getPageForOffset(final int sheetId, final double columnOffset, final double rowOffset) {
		int pageId = -1;
		ExcelPage page = null;
		// Pages are scanned in number order and the first match wins; bounds are inclusive, so
		// with page 1 covering columns 0–6 and page 2 covering 6–12, offset 6 belongs to page 1.
		for (int count = 1; count < pages.size() + 1; count++ ) {
			page = this.getPage(count);
			if (page.getSheetId() == sheetId) {				
				if (page.getStartColumnOffset() <= columnOffset && page.getEndColumnOffset() >= columnOffset &&
					page.getStartRowOffset() <= rowOffset && page.getEndRowOffset() >= rowOffset) {
					pageId = count;
					break;
				}
			}
		}
		return pageId;
	}
	
	public boolean isHiddenCellsPresent() {
		return hiddenCellsPresent;
	}

	public void setHiddenCellsPresent(boolean hiddenCellsPresent) {
		this.hiddenCellsPresent = hiddenCellsPresent;
	}

	public void insertColumn(Cells cells, final String columnStyleName, int colIndex, double colWidthInch) {
    	// The named style goes on the cell in row 0 only; the column width is what makes the
    	// column take up space.
    	cells.get(0, colIndex).setStyle(workbook.getNamedStyle(columnStyleName));
    	cells.setColumnWidthInch(colIndex, colWidthInch);
    }

    public void insertRow(Cells cells, final String rowStyleName, int rowIndex, double rowHeightInch) {
    	// Mirrors insertColumn: styles the cell in column 0 of the row and sets the row height.
    	cells.get(rowIndex, 0).setStyle(workbook.getNamedStyle(rowStyleName));
    	cells.setRowHeightInch(rowIndex, rowHeightInch);
    }

	public void reset() {
		// Keeps the workbook and its worksheets (clearSheets(false)); lists are cleared before the
		// counts are zeroed because the clear loops iterate up to those counts.
		clearSheets(false);
		clearPages();
		sheetCount = 0;
		pageCount = 0;
	}

	public void clearPages() {
		if (pages != null) {
			// Calls releaseResources on the first pageCount pages, then empties the list.
			for (int count = 0; count < getPageCount(); count++) {
				pages.get(count).releaseResources();
			}
			pages.clear();
		}
	}

	public void clearSheets(final boolean clearWorkSheet) {
		if (sheets != null) {
			for (int count = 0; count < getSheetCount(); count++) {
				sheets.get(count).releaseResources(clearWorkSheet);
			}
			sheets.clear();
		}
	}

	public void releaseResources() {
		this.renderingContext.getLogger().log(1, "Releasing ExcelDocument resources");
		clearPages();
		clearSheets(true);
		// Unlike reset, this also empties the workbook's worksheet collection and drops the
		// workbook, so the document cannot be used again without a new setWorkbook.
		if (workbook != null) {
			workbook.getWorksheets().clear();
		}
		workbook = null;
	}

	private void setFontDirs() {

		// avoid unnecessary locking
		if (loaded.get()) {
			// Fast path once any thread has finished setup, including a setup that ended early.
			return;
		}

		// Prevent multiple threads from trying
		// to load the font configuration
		STARTUP_LOCK.lock();

		// Threads blocked on the lock while the first one works find firstLoad already false and
		// return without repeating setup.
		try {
			if (firstLoad.compareAndSet(true, false)) {

				try {
					// a valid font directory given at run time takes precedence
					final String aspose = System.getProperty(ASPOSE_CELLS_FONT_DIR_EXC);
					// An existing directory in the property short-circuits setup; the finally
					// block still marks it loaded.
					if (aspose != null) {
						if(new File(aspose).isDirectory()) {
							return;
						}
					}
	
					final List<String> fontDirs = new ArrayList<String>();

					// Only the operating system name picks the candidate list; paths that do not
					// exist are skipped by addFontDir.
					String os_name = System.getProperty("os.name").toLowerCase();
					if (os_name.startsWith("windows") || os_name.startsWith("nt")) {
						addFontDir("d:/winnt/fonts", fontDirs);
						addFontDir("d:/windows/fonts", fontDirs);
						addFontDir("c:/winnt/fonts", fontDirs);
						addFontDir("c:/windows/fonts", fontDirs);
					}
					else if (os_name.startsWith("mac os x")) {
						String home = System.getProperty("user.home");
						
						addFontDir(home + "/Library/Fonts", fontDirs);
						addFontDir("/Library/Fonts/Microsoft", fontDirs);
						addFontDir("/System/Library/Fonts", fontDirs);
						addFontDir("/Library/Fonts", fontDirs);
					}
					else {
						addFontDir("/usr/X11R6/lib/X11/fonts", fontDirs);
						addFontDir("/usr/X/lib/X11/fonts", fontDirs);
						addFontDir("/usr/share/X11/fonts", fontDirs);
						addFontDir("/usr/share/fonts", fontDirs);
					}
					
					// provide an ordered list of font directories that Aspose
					// will search for fonts
					CellsHelper.setFontDirs(fontDirs);
				} finally {
					// Set even if directory detection throws, so later documents never retry the
					// setup.
					loaded.set(true);
				}
			}
		} finally {
			STARTUP_LOCK.unlock();
		}
	}

	private void addFontDir(final String path, final List<String> fontDirs) {
		if (dirExists(path)) {
			// Each existing path is put at the front, so the list ends up in reverse order of the
			// calls; on Windows with all four present, c:/windows/fonts comes first and
			// d:/winnt/fonts last.
			fontDirs.add(0, path);
		}
    }

	private static boolean dirExists(final String path) {
		File dirFile = new File(path);
		if (dirFile.exists() && dirFile.isDirectory()) {
			return true;
		}
		return false;
	}
}

package ji.filter;

import java.awt.Rectangle;

import ji.annotate.jiAnnotationLayout;
import ji.annotate.jiAnnotations;
import ji.awt.jiPoint;

/**
 * Description for a Worksheet filter for the jiFilter.
 */
public interface jiWorksheetFilter {
	
	/** 
	* Sheet layout mode, will display only one sheet but the cell grid will be continuous
	 * even if the individual sheets are not.
	 */ 
	public static final int SHEET_LAYOUT = 0;
	
	/**
	 * Page layout mode, will display the cells in a similar way to Microsoft Excel with each
	 * page beginning on a new page.
	 */
	public static final int PAGE_LAYOUT = 1;
	
	/**
	 * Is the gridlines flag set.
	 * @return True if gridlines are to be drawn, false otherwise.
	 */
	public boolean isShowGridlines();
	
	/**
	 * Set the state of the gridlines drawing flag
	 * @param showGridlines If true the gridlines will be drawn, if false they won't be drawn
	 */
	public void setShowGridlines(boolean showGridlines);
	
	/**
	 * Tells the calling code if the filter should render in Sheet or Page layout.
	 * @return True for Sheet layout, False for Page layout
	 */
	public boolean isSheetViewMode();
	
	/**
	 * Sets the layout mode for this sheet to either Sheet or Page 
	 * @param sheetViewMode True for sheet layout, False for page layout
	 */
	public void setSheetViewMode(boolean sheetViewMode);
	
	/**
	 * Tells the calling code if the filter should render with hidden contents.
	 * @return True for render with hidden contents, False for normal render
	 */
	public boolean isShowHiddenCells();
	
	/**
	 * Sets the render mode to be with or without hidden contents
	 * @param showHiddenCells True for render with hidden contents, False for normal render 
	 */
	public void setShowHiddenCells(boolean showHiddenCells);
	
	/**
	 * Returns the SheetPage number (0 based) for the specified document page number
	 * @param documentPage Page index (0 based)
	 * @return Page number for this page as a Worksheet page (0 based)
	 */
	public int getCurrentSheetForPage(int documentPage);
	
	/**
	 * Returns an array of rectangles for the specified worksheet page at the top, left, bottom and right.
	 * The rectangle row and column start and end will also be set.
	 * @param worksheetPage
	 * @return Array of 4 Rectangle objects or null if none are available
	 */
	public Rectangle[] getPageBoundries(int worksheetPage);
	
	/**
	 * Returns the number of Worksheet Pages in the specified worksheet
	 * @param sheetNumber Worksheet number (0 based)
	 * @return Number of pages in this Worksheet
	 */
	public int getWorksheetPageCount(int sheetNumber);
	
	/**
	 * Returns the first page index (0 based) for the specified worksheet 
	 * @param currentPage Page index (0 based)
	 * @return First page index for the specified sheet
	 */
	public int getFirstPageForWorksheet(int currentPage);
	
	/**
	 * Returns the page index (0 based) for the specified worksheet page and point coordinates.
	 * @param worksheetPage Worksheet page index (0 based)
	 * @param mousePosition Point object containing the mouse coordinates (0 based)
	 * @return Page index containing these coordinates (0 based)
	 */
	public int getPageForAnnnotation(int worksheetPage, jiPoint mousePosition);
	
	/**
	 * Returns the layout for the specified worksheet page.
	 * @param worksheetPage Worksheet page number (0 based)
	 * @return jiAnnotationLayout for the specified Worksheet page
	 */
	public jiAnnotationLayout getSheetLayoutForPage(int worksheetPage);
	
	/**
	 * Will this worksheet forced to be in Page view mode? 
	 * This is required for mean time when show hidden cells can reveal hidden pages and needs to 
	 * do extra computing to adjust rectangle offsets.
	 * @return True if in forced page mode, otherwise False
	 */
	public boolean isForcedPageMode();
	
	/**
	 * Shows all the hidden cells and pages in the current view.
	 * Hidden cells will adjust the view but hidden pages will not, but this can be called multiple times.
	 */
	public void showHiddenCells();
	
	/**
	 * Hides all the hidden cells and pages in the current view.
	 * Hidden cells will adjust the view but hidden pages will not, but this can be called multiple times.
	 */
	public void hideHiddenCells();
	
	/**
	 * Scans and adjusts annotations to take into account hidden rows and columns.
	 * Hidden rows and columns will modify the size of the annotation rectangle, but will still fit in the rectangle.
	 * This needs a flag to tell if the hidden cells are being hidden or shown.
	 * @param annotations Current annotations for the page
	 * @param includeTextSelectionAnnotation True is the text selection annotation should be included otherwise False
	 */
	public void adjustAnnotationsForHiddenCells(jiAnnotations annotations, boolean includeTextSelectionAnnotation);
	
	/**
	 * Returns True is hidden cells are present, otherwise False
	 * @return True is hidden cells are present, otherwise False
	 */
	public boolean isHiddenCellsPresent();
}

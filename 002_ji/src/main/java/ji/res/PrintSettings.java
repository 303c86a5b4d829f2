/*
 * Declares the print options an implementation exposes (margins, page selection, paper, copies,
 * original size, file output, orientation), along with string keys for these settings and integer
 * orientation codes.
 */
package ji.res;

public interface PrintSettings 
{
	float DEFAULT_MARGIN_IN_MM=0;
	/**
	 * Computed once, when the interface is initialised, by converting the millimetre default
	 * through jiPaper.
	 */
	float DEFAULT_MARGIN=jiPaper.toSeventySecondsOfInches(DEFAULT_MARGIN_IN_MM);
	
	String MARGIN_TOP = "marginTop" , MARGIN_BOTTOM = "marginBottom", MARGIN_LEFT = "marginLeft", MARGIN_RIGHT = "marginRight";
	
	/** string for display of range of pages to print */
	String PAGES_TO_PRINT = "pages", NUM_COPIES="copies", PAPER_SIZE_NAME = "paperSizeName";
	
	String PRINT_ORIGINAL_SIZE="printOriginalSize", ORIENTATION="orientation", PRINTER_NAME="printerName";
	
	String PRINT_TO_PDF="pdf", PRINT_TO_FILE="printToFile";
	
	String PRINT_ALL="printAll", ALL_PAGES="all";

	/**
	 * AUTO is kept well outside the 0 to 2 range of the fixed orientations, so it cannot collide
	 * with them.
	 */
	int LANDSCAPE = 0, PORTRAIT = 1, REVERSE_LANDSCAPE = 2, AUTO=44331;
	
	float getMarginTop();
	float getMarginBottom();
	float getMarginLeft();
	float getMarginRight();
	
	boolean[] getPagesToPrint();
	jiPaper getPaper();

	int getNumCopies();
	boolean getPrintOriginalSize();
	
	boolean isPrintToFile();

	int getOrientation();										// PageFormat.LANDSCAPE etc.
	
	boolean isPrintAllPages();
	
}

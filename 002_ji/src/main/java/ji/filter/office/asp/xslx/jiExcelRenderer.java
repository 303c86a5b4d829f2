/*
 * Adapts a spreadsheet renderer that is loaded by class name to typed Java calls. The superclass
 * constructor creates and wires the renderer object. This constructor then wraps it in
 * rendererInvoker and pushes the initial view settings, sheet view limits and debug flag, taken
 * from its arguments and from jiConfig under the document id. Every later method passes a method
 * name and arguments through rendererInvoker and casts the returned Object. A null result becomes
 * -1 for numbers or a per-method default for booleans, while String and Rectangle results are
 * passed on unchanged.
 */
package ji.filter.office.asp.xslx;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;

import ji.awt.jiPoint;
import ji.document.jiDocumentConfig;
import ji.filter.ViewoneFontFinder;
import ji.filter.office.jiOfficeRenderer;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiInvoke;

public class jiExcelRenderer extends jiOfficeRenderer
{
	private static final String rendererName = "Excel renderer";
	private final static String logPrefix = "[MSExcel] ";
	/**
	 * Calls methods on the inherited renderer by name. It is created once in the constructor after
	 * the null check, so every wrapper below relies on it being set.
	 */
	private final jiInvoke rendererInvoker;

	public jiExcelRenderer(String id, MultiFormatImageDecoder imageDecoder, jiLogger logger,
		StatusListener statusListener, ViewoneFontFinder fontFinder,
		boolean isViewingWholePageAsSheet, boolean shouldAlwaysShowHiddenCells,
		boolean forcedPageMode, String rendererClassName
	)
		throws Exception
	{
		super(rendererClassName,rendererName,id,imageDecoder, logger,logPrefix, statusListener, fontFinder);

		// The superclass already throws when creation fails, so this is a second guard before
		// rendererInvoker is built on top of renderer.
		if(renderer == null)
		{
			log("Unable to create Excel renderer 3");
			throw new Exception("Unable to create Excel renderer 3");
		}
		rendererInvoker = new jiInvoke(renderer,parentId);

		log("Setting sheet view mode: " + isViewingWholePageAsSheet);
		// These settings are applied in this order before any document is opened. Sheet view mode
		// and hidden cells can also be changed later through the public setters below.
		rendererInvoker.invoke("setSheetViewMode",isViewingWholePageAsSheet);
		log("Setting show hidden cells: " + shouldAlwaysShowHiddenCells);
		rendererInvoker.invoke("setShowHiddenCells",shouldAlwaysShowHiddenCells);
		// Only a true value is sent, so with false the renderer keeps whatever forced page mode it
		// starts with.
		if(forcedPageMode)
		{
			log("Setting forced page mode: true");
			rendererInvoker.invoke("setForcedPageMode",true);
		}
		// Both sheet view limits come from the per-document configuration keyed by id, not from
		// constructor arguments.
		double maxSheetViewHeight = jiConfig.getDouble(id,ji.document.jiDocumentConfig.EXCEL_MAX_SHEET_VIEW_HEIGHT);
		log("Setting maximum height for sheet view mode: " + maxSheetViewHeight);
		rendererInvoker.invoke("setMaxSheetViewHeight", maxSheetViewHeight);
		double maxSheetViewWidth = jiConfig.getDouble(id,ji.document.jiDocumentConfig.EXCEL_MAX_SHEET_VIEW_WIDTH);
		log("Setting maximum width for sheet view mode : " + maxSheetViewWidth);
		rendererInvoker.invoke("setMaxSheetViewWidth", maxSheetViewWidth);

		// Debug is on when the key is set for this id in jiConfig, and the flag is sent whether it
		// is true or false.
		boolean debugEnabled = jiConfig.isSet(jiDocumentConfig.EXCEL_ENABLE_DEBUG, id);
		log("Setting debug mode : " + debugEnabled);
		rendererInvoker.invoke("setDebug",debugEnabled);
	}

	public final int render2PNG(String fullPath, int pageNumber,int dpi)
		throws Exception
	{
		Integer value = (Integer)rendererInvoker.invoke("render2PNG", fullPath, pageNumber, dpi);
		// A null reply from the renderer is reported as -1, the same value every int wrapper here
		// uses for it.
		return value == null ? -1 : (int)value;
	}

	/**
	 * Same as the three-argument form, with bounds passed as an extra argument and the same null
	 * handling.
	 */
	public final int render2PNG(String fullPath, int pageNumber,int dpi, Rectangle bounds)
		throws Exception
	{
		Integer value = (Integer)rendererInvoker.invoke("render2PNG", fullPath, pageNumber, dpi, bounds );
		return value == null ? -1 : (int)value;
	}

	/**
	 * Unlike the inherited openDocument(InputStream, boolean), the caller names the renderer
	 * method to call, and that method receives only the stream.
	 */
	public int openDocument(InputStream in, String methodName) throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke(methodName, in);
		return retval == null ? -1 : (int)retval;
	}

	public int showHiddenCells()
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("showHiddenCells");
		return retval == null ? -1 : (int)retval;
	}

	public int setShowGridlines(boolean showGridlines) throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("setShowGridlines", showGridlines);
		return retval == null ? -1 : (int)retval;
	}

	public int setSheetViewMode(boolean mode)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("setSheetViewMode", mode);
		return retval == null ? -1 : (int)retval;
	}

	public int setShowHiddenCells(boolean showHiddenCells)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("setShowHiddenCells", showHiddenCells);
		return retval == null ? -1 : (int)retval;
	}

	public int hideHiddenCells()
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("hideHiddenCells");
		return retval == null ? -1 : (int)retval;
	}

	public int setForceRecalc(boolean forceRecalc)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("setForceRecalc", forceRecalc);
		return retval == null ? -1 : (int)retval;
	}

	/**
	 * Passes the graphics context, page, clip, border width and transparency flag through
	 * unchanged. No white background is painted here, unlike the render-only decoder in the
	 * superclass.
	 */
	public int renderExcel(Graphics2D g, int page, Rectangle clip, int borderwidth, boolean transparent)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("renderExcel", g, page, clip, borderwidth, transparent);
		return retval == null ? -1 : (int)retval;
	}

	public String getSheetName(int sheetNumber)
		throws Exception
	{
		// May return null, and the cast throws ClassCastException if the renderer returns anything
		// other than a String.
		return (String)rendererInvoker.invoke("getSheetName", sheetNumber);
	}

	/**
	 * Overrides the inherited version so the call goes through rendererInvoker instead of the
	 * renderer interface, mapping null to -1 as getPageCount does.
	 */
	public int blockForPage(int pageNumber) throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("blockForPage", pageNumber);
		return retval == null ? -1 : (int)retval;
	}

	public int getPageCount() throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("getPageCount");
		return retval == null ? -1 : (int)retval;
	}

	public int getSheetCount()
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("getSheetCount");
		return retval == null ? -1 : (int)retval;
	}

	public double getSheetWidth(int sheetNumber)
		throws Exception
	{
		Double retval = (Double)rendererInvoker.invoke("getSheetWidth", sheetNumber);
		// A missing width or height is reported as -1.0.
		return retval == null ? -1 : (double)retval;
	}

	public double getSheetHeight(int sheetNumber)
		throws Exception
	{
		Double retval = (Double)rendererInvoker.invoke("getSheetHeight", sheetNumber);
		return retval == null ? -1 : (double)retval;
	}

	public int getFirstPageForSheet(int sheetNumber)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("getFirstPageForSheet", sheetNumber);
		return retval == null ? -1 : (int)retval;
	}

	public int getSheetForPage(int pageNumber)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("getSheetForPage", pageNumber);
		return retval == null ? -1 : (int)retval;
	}

	public String getSheetLayoutForPage(int sheetNumber, int pageNumber)
		throws Exception
	{
		return (String)rendererInvoker.invoke("getSheetLayoutForPage", sheetNumber, pageNumber);
	}

	/**
	 * Returns the renderer's Rectangle as it is, which may be null.
	 */
	public Rectangle getPageBoundries(int page, int x, int y)
		 throws Exception
	{
		return (Rectangle)		rendererInvoker.invoke("getPageBoundries", page, x, y);
	}

	public int getSheetPageCount(int sheet)
		throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("getSheetPageCount", sheet);
		return retval == null ? -1 : (int)retval;
	}

	public int getPageForCoordinate(int sheet, long x, long y, int scale)
		throws Exception
	{
		// Coordinates are passed as long values together with scale. A null reply gives -1.
		Integer retval = (Integer)rendererInvoker.invoke("getPageForCoordinate", sheet, x, y, scale);
		return retval == null ? -1 : (int)retval;
	}

	public boolean isHiddenCellsPresent() throws Exception
	{
		Boolean retval = (Boolean)rendererInvoker.invoke("isHiddenCellsPresent");
		// Null defaults differ per flag: false here and for forced page mode and show hidden
		// cells, but true for gridlines and sheet view mode.
		return retval == null ? false : (boolean)retval;
	}

	public boolean isForcedPageMode() throws Exception
	{
		Boolean retval = (Boolean)rendererInvoker.invoke("isForcedPageMode");
		return retval == null ? false : (boolean)retval;
	}

	public boolean isShowGridlines() throws Exception
	{
		Boolean retval = (Boolean)rendererInvoker.invoke("isShowGridlines");
		// A null reply is treated as gridlines shown.
		return retval == null ? true : (boolean)retval;
	}

	public boolean isSheetViewMode() throws Exception
	{
		Boolean retval = (Boolean)rendererInvoker.invoke("isSheetViewMode");
		return retval == null ? true : (boolean)retval;
	}

	public boolean isShowHiddenCells() throws Exception
	{
		Boolean retval = (Boolean)rendererInvoker.invoke("isShowHiddenCells");
		return retval == null ? false : (boolean)retval;
	}

	public jiPoint getHiddenCellAdjustment(int currentPage, jiPoint point, int renderSheetdNumber) throws Exception
	{
		// The jiPoint coordinates are cast to int, truncating toward zero, so (12.9, -3.7) becomes
		// (12, -3) before it is sent.
		Point convertedPoint = (Point)rendererInvoker.invoke("getHiddenCellAdjustment", currentPage, new Point((int)point.x, (int)point.y), renderSheetdNumber);
		return new jiPoint(convertedPoint);
	}

	public int setThumbnail(boolean thumbnail) throws Exception
	{
		Integer retval = (Integer)rendererInvoker.invoke("setThumbnail", thumbnail);
		return retval == null ? -1 : (int)retval;
	}
}

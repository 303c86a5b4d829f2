/*
 * Carries the per-render settings and shared services (logger, status manager, image decoder,
 * Aspose image options and paper definitions) that the document, sheet and page classes read.
 * Boolean flags start false and are set by the caller before rendering.
 */
package com.galranix.asposecells;

import com.aspose.cells.ImageFormat;
import com.aspose.cells.ImageOrPrintOptions;
import com.renririx.ooxml.StatusManager;
import com.renririx.util.Logger;
import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * State and metadata for an Excel document to be rendered
 *
 */
public class ExcelRenderingContext {

	private final Logger logger;
	private final StatusManager statusManager;
	private MultiFormatImageDecoder decoder;
	private final ImageOrPrintOptions imageOrPrintOptions;
	private final PaperDefinitions paperDefinitions;
	/**
	 * Both start at -1 and keep that value until a setter changes it.
	 */
	private double maxSheetViewheight = -1d;
	private double maxSheetViewWidth = -1d;
	private boolean showGridlines;
	private boolean sheetViewMode;
	private boolean showHiddenCells;
	private boolean forcedPageMode;
	private boolean forceRecalc;
	private boolean debug;

	public ExcelRenderingContext() {
		super();
		logger = new Logger();
		statusManager = new StatusManager();
		imageOrPrintOptions = new ImageOrPrintOptions();
		// Output defaults to PNG images, starting at page 1, with each worksheet rendered as a
		// single page image.
		imageOrPrintOptions.setImageFormat(ImageFormat.getPng());
		imageOrPrintOptions.setPrintingPage(1);
		imageOrPrintOptions.setOnePagePerSheet(true);
		// Built last because it receives this context while the constructor is still running, so
		// any field it reads must already be assigned above.
		paperDefinitions = PaperDefinitions.getPaperDefinitions(this);
	}
	
	public ImageOrPrintOptions getImageOrPrintOptions() {
		return imageOrPrintOptions;
	}

	public Logger getLogger() {
		return logger;
	}
	
	public StatusManager getStatusManager() {
		return statusManager;
	}
	
	public PaperDefinitions getPaperDefinitions() {
		return paperDefinitions;
	}
	
	public boolean isShowGridlines() {
		return showGridlines;
	}

	public boolean isSheetViewMode() {
		return sheetViewMode;
	}

	public boolean isShowHiddenCells() {
		return showHiddenCells;
	}

	public boolean isForcedPageMode() {
		return forcedPageMode;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isForceRecalc() {
		return forceRecalc;
	}

	public MultiFormatImageDecoder getImageDecoder() {
		return decoder;
	}

	public void setImageDecoder(final MultiFormatImageDecoder decoder) {
		this.decoder = decoder;
	}
	
	public double getMaxSheetViewWidth() {
		return maxSheetViewWidth;
	}

	public void setMaxSheetViewWidth(double maxSheetViewWidth) {
		this.maxSheetViewWidth = maxSheetViewWidth;
	}

	public double getMaxSheetViewHeight() {
		return maxSheetViewheight;
	}

	public void setMaxSheetViewHeight(double maxSheetViewheight) {
		this.maxSheetViewheight = maxSheetViewheight;
	}
	
	public void setShowGridlines(boolean showGridlines) {
		this.showGridlines = showGridlines;
	}

	public void setSheetViewMode(boolean sheetViewMode) {
		this.sheetViewMode = sheetViewMode;
	}
	
	public void setShowHiddenCells(boolean showHiddenCells) {
		this.showHiddenCells = showHiddenCells;
	}

	public void setForcedPageMode(boolean forcedPageMode) {
		this.forcedPageMode = forcedPageMode;
	}

	public void setDebug(boolean debugMode) {
		this.debug = debugMode;
	}
	
	public void setForceRecalc(final boolean recalc) {
		forceRecalc = recalc;
	}

	/**
	 * Only the decoder reference is dropped; the logger, status manager and options stay usable.
	 */
	public void releaseResources() {
		this.logger.log(1, "Releasing ExcelSheet resources");
		this.decoder = null;
	}
}

package ji.image;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.jiChildFilter;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.io.jiCacheManagedFilenames;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.render.jiRender;
import ji.util.CommonUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiClientBurnerListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Panel that opens, renders and closes document pages. It keeps per-page headers and
 * transformations in concurrent maps keyed by page number.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {
	public jiDIBCache dibCache;
	private jiFileRead ras;
	private jiFileRead initialRas;
	private jiFilter fileFilter;
	private jiFilter initialFileFilter;
	private jiImageHeader imageHeader;
	private jiClientBurnerListener burnListener;
	private final RenderedChecksum lastRenderedChecksum = new RenderedChecksum();
	private int page;
	private boolean dragging;
	private jiScrollbar nScroll;
	private boolean verticalBar;
	private boolean horizontalBar;
	private boolean lastFileWasCached;
	private boolean clearImageArea = true;
	private boolean allowHeaderTagsRotation = true;
	private boolean allowHeaderTagsFlip = true;
	private boolean drawImage;
	private boolean printProcessor;
	String documentFilename;
	private boolean testedAnnotations;
	private boolean draggingAnnotation;
	private final AtomicBoolean generatingFlag = new AtomicBoolean(false);
	private boolean nScrollAdded;
	boolean nScrollNeeded;
	private boolean doClipAreaCopy;
	private boolean doClipTextAreaCopy;
	private boolean doClipTextLinesCopy;
	private boolean imageDrawnOnce;
	private int[] translateIXtoDX;
	private int[] translateIYtoDY;
	private final ImageWrapper tempImage = new ImageWrapper();
	private SingleImageWrapper renderImageWrapper = null;
	private boolean scrolling;
	private String filename;
	private boolean printOrCopyVisibleArea;
	private boolean openingDoc;
	private boolean addScrollAllowed = true;
	private Object globalCurrentPage;
	private jiRender renderer;
	private boolean pageChanged;
	private boolean spooled;
	private boolean skipMouseRelease;
	private boolean clipCopied;
	private boolean lastPageDiffAspect;
	private LocalDocumentSource localFilename;
	private final jiDocument parent;
	private int lastPage;
	private Object[] currentPages;
	private Object[] fullPages;
	private Object fullFilename;
	private jiNetCache netCache;
	private int numPages;
	private boolean thumbnail;
	private jiPageHeader[] pageHeaders;
	private final Map<Integer, jiImageHeader> imageHeaders = new ConcurrentHashMap<>();
	private boolean drawEnabled = true;
	private boolean waitingForAnnotations;
	private int browserPrint;
	private boolean canReleasePageTransformations;
	private boolean firstGenerate = true;
	private final boolean tempWorker;
	private boolean tempSaveWorker;
	private boolean imageDrawingClipped;
	private boolean imageDrawingClippedClear;
	private boolean[] selectedPages;
	private jiFileRead strCurrentOpenDoc;
	private boolean canRepaintImage;
	private boolean justSavedAnnotation;
	/**
	 * Survives close unless setCanReleasePageTransformations(true) was called.
	 */
	private final Map<Integer, jiTransformation> pageTransformations = new ConcurrentHashMap<>();
	private boolean printTransformed;
	/**
	 * -1 after close.
	 */
	private int pageFocus = -1;
	private int initialRasPage = 1;
	private jiImageHeader initialImageHeader;
	private long moveToSelectedFindIdOnPageChange = -1;
	private final jiDimension lastPageSize = new jiDimension(0L, 0L);
	protected boolean closing;
	private jiAnnotations annotations;
	private boolean copyingImage;
	private int customPageCount;
	private boolean maintainHighlight;
	private boolean fireOpenedEventOnPaint;
	private jiRamLineInts intLines;
	private jiRamLineBytes byteLines;	
	jiRamLineInts tempIntLines;
	jiRamLineBytes tempByteLines;
	private Object backgroundImage;
	private Object[] backgroundImages;
	private Color overrideImageForeColor;
	private Color[] overrideImageForeColors;
	private jiRectangle redrawAbortedRect;
	private boolean clearThumbnails = true;
	/**
	 * Shared by all handler instances; any non-thumbnail handler's close can empty it.
	 */
	private static jiCacheManagedFilenames rgbManagedCache;
	private final ClearImage clearImage = new ClearImage();	
	
	@Override
	public final void close() {
		boolean imageClosed = false;
		try {			
			// The reset happens under the checksum object's own monitor, so threads reading it
			// under the same lock see the write.
			synchronized (lastRenderedChecksum) {
				lastRenderedChecksum.lastRenderedChecksum = -1;
			}
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
				jiLogManager.logText(parentId, ": reset " + lastRenderedChecksum);
			}
			// Stays true for the whole close; the finally block resets it even when a step throws.
			closing = true;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 1...");
			}			
			if (maintainHighlight) {
				clearAreaHighlight();
			}			
			moveToSelectedFindIdOnPageChange = -1;			
			clearSelectionList();
			clearSelectedFind();
			try {
				if (parent.isAllowFind()) {
					removeFindSelections(parentId);
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}			
			clearPasteBufferItems();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 2...");
			}			
			// Annotations are saved only while a document is open, before its header is released
			// below.
			if (imageHeader != null) {
				fireSaveAnnotations();
			}			
			burnListener = null;			
			clipCopied = false;			
			fireOpenedEventOnPaint = false;						
			doClipAreaCopy = false;
			doClipTextAreaCopy = false;
			doClipTextLinesCopy = false;			
			clearCachedPrintedPage();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 3...");
			}			
			saveAnnotation(false);
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 4...");
			}			 			
			// When close runs as part of opening a document, the loaded annotations are kept.
			if (!openingDoc) {
				clearAnnotations();
			}
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 5...");
			}			
			cancelDialog(false);
			lastFileWasCached = false;						
			tempImage.renderStarted = false;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 7...");
			}			
			spooled = true;
			canRepaintImage = false;
			skipMouseRelease = false;
			redrawAbortedRect = null;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 8...");
			}			
			endAnnotation();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 10...");
			}			
			justSavedAnnotation = false;
			testedAnnotations = false;
			globalCurrentPage = null;
			browserPrint = 0;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 11...");
			}			
			pageFocus = -1;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 12...");
			}			
			abort();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 13...");
			}			
			closeDIB();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 14...");
			}			
			// Temporary workers and thumbnail handlers leave the DIB cache as it is.
			if (!isTempWorker() && !isThumbnail()) {
				dibCache.emptyCache(parentId);
			}
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 15...");
			}						
			clearTransforms();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 16...");
			}			
			releaseCustomParameterValues();			
			//Cleanup after previous image.
			if (filename != null) {				
				backgroundImage = null;
				backgroundImages = null;
				overrideImageForeColor = null;
				overrideImageForeColors = null;
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
					jiLogManager.logText(parentId, "IHClose 17...");
				}				
				allowHeaderTagsRotation = true;
				allowHeaderTagsFlip = true;
				clearPageLabels();
				imageClosed = true;
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
					jiLogManager.logText(parentId, "IHClose 18...");
				}				
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
					jiLogManager.logText(parentId, "IHClose 19...");
				}
				unregisterDocument(filename);			
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
					jiLogManager.logText(parentId, "IHClose 20...");
				}
				// rgbManagedCache is static, so it is emptied only when no other handler still
				// uses this document and this is not a plain temporary worker.
				if (!documentInUse(filename) && (!tempWorker || tempSaveWorker)) {
					if (clearThumbnails) {
						rgbManagedCache.emptyCache(parentId);
					}
				}			
			}						
			// Annotation resources stay in place for temporary workers and during printing,
			// visible-area copies or transformed printing.
			if ((!tempWorker || tempSaveWorker) && !isPrinting() && !printOrCopyVisibleArea && !printTransformed) {
				jiAnnotations annotations = getAnnotations ();
				
				if (annotations != null) {
					annotations.releaseAnnotationWangResources ();
				}				
			}			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 21...");
			}			
			lastPageDiffAspect = false;
			lastPageSize.width = 0;
			lastPageSize.height = 0;
			// Local copy, because the field is cleared further down while this reference is still
			// needed for closing.
			jiFileRead ras = this.ras;
			boolean reallyCloseRas = true;
	
			// Temporary workers never close the reader. A print processor keeps it while on its
			// initial page, or while it is the current open document whose identifier ends in
			// "maindoc".
			if (tempWorker) {
				reallyCloseRas = false;
			} else if (printProcessor && page == initialRasPage) {
				reallyCloseRas = false;
			} else if (printProcessor && strCurrentOpenDoc != null && ras != null && ras.getUniqueIdentifier().equals(strCurrentOpenDoc.getUniqueIdentifier()) && ras.getUniqueIdentifier().endsWith("maindoc")) {
				reallyCloseRas = false;
			}			
			// The filter is aborted before it is closed, both with the current header, and only
			// then detached.
			if (reallyCloseRas && fileFilter != null) {				
				fileFilter.abort(imageHeader);
				fileFilter.close(imageHeader, parent);
				setFilter(null);
			}
			// Precedence reads as (server and not print processor) or reallyCloseRas. On a server,
			// a non-print handler closes the reader even when reallyCloseRas is false. A reader
			// behind a child filter is never closed here.
			if ((CommonUtil.isServer() && !printProcessor || reallyCloseRas) && ras != null && !(fileFilter instanceof jiChildFilter)) {
				ras.close();
				ras.releaseResources();
			}			
			// The initial filter and reader are closed only once the handler has moved off its
			// initial page, and never while printing or copying an image.
			if (!printProcessor && page != initialRasPage && initialFileFilter != null && !copyingImage) {
				initialFileFilter.abort(initialImageHeader);
				initialFileFilter.close(initialImageHeader, parent);
				initialFileFilter = null;
				if (initialRas != null) {
					initialRas.close();
					initialRas.releaseResources();
				}
			}						
			Object pt = null;			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 24...");
			}			
			releasePageTransformations();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 25...");
			}			
			imageDrawingClipped = false;
			imageDrawingClippedClear = false;
			this.ras = null;
			filename = null;
			currentPages = null;
			fullPages = null;
			fullFilename = null;
			netCache = null;
			selectedPages = null;
			renderer = null;
			setFilter(null);
			// Every per-page header is released before the map is emptied. The current header is
			// released on its own, because it need not be an entry in the map.
			for (Map.Entry<Integer, jiImageHeader> entry : imageHeaders.entrySet()) {
				jiImageHeader imageHeader = (jiImageHeader) entry.getValue();
				imageHeader.releaseResources(parent, parentId);
			}
			imageHeaders.clear();
			
			if (imageHeader != null) {
				imageHeader.releaseResources(parent, parentId);
			}
			
			imageHeader = null;
			documentFilename = null;
			imageDrawnOnce = false;
			localFilename = null;
			firstGenerate = true;
			translateIXtoDX = null;
			translateIYtoDY = null;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 26...");
			}			
			tempImage.flushTempImage(true);
			if (renderImageWrapper != null) {
				renderImageWrapper.flushTempImage(true);
			}			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 27...");
			}			
			if (pageHeaders != null) {
				for (int k = 0; k < pageHeaders.length; k++) {
					pageHeaders[k] = null;
				}
				
				pageHeaders = null;
			}			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 28...");
			}			
			closeBytesAndInts();			
			verticalBar = false;
			horizontalBar = false;
			if (addScrollAllowed) {
				addScrollBars();
			}			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 29...");
			}			
			// The flag is checked so the component is only removed once and the flag stays in step
			// with it.
			if (nScrollAdded) {
				remove(nScroll);
				nScrollAdded = false;
			}			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 30...");
			}			
			if (imageClosed) {
				clearImage(getDrawZoneGraphics());
				clearAroundImage(getDrawZoneGraphics());
			}
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 31...");
			}
			enableTools(false);
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 32...");
			}				
			nScrollNeeded = false;
			addScrollBars();
			setScrollPositions();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 33...");
			}				
			
			page = 0;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 34...");
			}			
			// Every non-thumbnail handler empties the shared cache again, whether or not the
			// document is still in use elsewhere.
			if (rgbManagedCache != null && !thumbnail) {
				if (clearThumbnails) {
					rgbManagedCache.emptyCache(parentId);	
				}				
			}			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 35...");
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		finally {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 36...");
			}			
			closing = false;
			try {
				// This ras is the field, since the local copy's scope ended with the try block. It
				// is still non-null only if the try exited before the field was cleared, so the
				// reader gets closed on failure too.
				if (ras != null) {
					ras.close();
					ras.releaseResources();
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 37...");
			}			
			ras = null;
			filename = null;
			fileFilter = null;
			imageHeader = null;
			lastPage = 0;
			// numPages is -1 after close, which is distinct from a document with zero pages.
			numPages = -1;
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
				jiLogManager.logText(parentId, "IHClose 38...");
			}			
		}
	}		

	@Override
	public final void clearRenderedCache() {
		try {
			if (rgbManagedCache != null) {
				rgbManagedCache.emptyCache(parentId);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	@Override
	public final void setCanReleasePageTransformations(boolean canReleasePageTransformations) {		
		this.canReleasePageTransformations = canReleasePageTransformations;
	}
	
	/**
	 * Transformations are cleared only when release was allowed beforehand; otherwise they carry
	 * over to the next document.
	 */
	private final void releasePageTransformations() {
		try {
			if (canReleasePageTransformations) {
				try {					
					pageTransformations.clear();
				} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	/**
	 * Close always nulls imageHeader, so this turns false after close even if the close failed.
	 */
	@Override
	public final boolean isOpen() {
		return imageHeader != null;
	}
	
	@Override
	public final void setDrawEnabled(boolean b) {
		drawEnabled = b;
		if (!b) {
			closeDIB();
		} else {	
			setGenerating(false);
			pageChanged = false;
			drawImage = true;
			clearImageArea = false;
			dragging = false;
			showDraggingBars();
			draggingAnnotation = false;					
			scrolling = false;			
			flushTempImage();
		}
	}
	
	/**
	 * Each release has its own try so one failure does not skip the rest. A field is nulled only
	 * after its release succeeds.
	 */
	private final void closeBytesAndInts() {
		try {
			if (tempImage.pageRender != null) {
				tempImage.pageRender.clearInts();
			}
			if (tempImage.workingRender != null) {
				tempImage.workingRender.clearInts();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		try {
			if (intLines != null) {
				intLines.releaseResources();
				intLines = null;
			}	
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		try {
			if (byteLines != null) {
				byteLines.releaseResources(9);
				byteLines = null;
			}	
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}	
		try {
			if (tempIntLines != null) {
				tempIntLines.releaseResources();
				tempIntLines = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		try {
			if (tempByteLines != null) {
				tempByteLines.releaseResources(10);
				tempByteLines = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	@Override
	public final boolean isDrawEnabled() {
		return drawEnabled;
	}
	
	
	@Override
	public boolean isMultipleFiles() {
		if (currentPages != null) {
			if (currentPages.length > 1) {
				return true;
			} 
			return customPageCount > 0;
		}	
		return customPageCount > 0;			
	}
	
	@Override
	public LocalDocumentSource currentLocalFile() {
		return localFilename;
	}
			
					
	@Override
	public jiImageHeader getImageHeader(int pageNumber) {
		jiImageHeader ih = null;
		if (imageHeaders != null) {
			ih = (jiImageHeader) imageHeaders.get(pageNumber);
		}
		if (ih != null) {
			return ih;
		}  
		if (pageNumber == -1 && imageHeader != null) {
			return imageHeader;
		} 
		return null;
	}
		
	/**
	 * Waits for all annotations of the current document to load.
	 */
	private final void waitForAnnotationLoad() {		
		try {			
			waitingForAnnotations = true;			
			parent.waitForAnnotationsToLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {					
			waitingForAnnotations = false;
		}
	}
	
	/**
	 * Atomic so the generating state can be read and set from threads other than the one that
	 * changes it.
	 */
	private boolean isGenerating () {
		return generatingFlag.get ();
	}
	
	private void setGenerating (boolean flag) {
		generatingFlag.set (flag);
	}
}

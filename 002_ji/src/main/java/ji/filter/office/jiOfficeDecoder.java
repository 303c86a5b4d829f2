package ji.filter.office;

import com.renririx.util.api.StatusListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAbstractConfig;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.PageState;
import ji.filter.external.jiFilterExternal;
import ji.filter.jiAbort;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiFlowLayoutFilter;
import ji.filter.jiFontUsageRecorder;
import ji.filter.jiWorksheetFilter;
import ji.filter.pagination.PaginationModel;
import ji.filter.pagination.PaginationModelEvent;
import ji.filter.pagination.PaginationModelListener;
import ji.filter.png.jiFilterPng;
import ji.fontfinder.FontFinderFactory;
import ji.fontfinder.jiFontFinder;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiBufferedInputStreamWrapper;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiModuleException;
import ji.io.jiPrefs;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.util.ScaledValues;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.res.jiMsgConstants;

public abstract class jiOfficeDecoder implements jiLogger, StatusListener, jiFontUsageRecorder, PaginationModel {

	private static boolean DEBUG = false;

	private static final int PAGE_STATUS_WAITING = -1;
	private static final int PAGE_STATUS_INVALID = 1;
	private static final int PAGE_STATUS_NOT_EXIST = 2;
	private static final int PAGE_STATUS_READY = 3;
	private static final int PAGE_STATUS_REQUIRES_UPDATE = 4;

	public static final int RENDERER_STATUS_FATAL_ERROR = 0x0020;
	public static final int RENDERER_STATUS_INVALID_FONT = 0x800;

	protected static final boolean useFullPageFileForThumbnails = true;
	protected static final int memLimit = 4 * 1024 * 1024;

	protected jiFilter wrappedFilter;

	/** base parentId for parent */
	protected final String parentId;

	/** filter context for this instance */
	protected final jiFilterContext parent;

	/**
	 * check if doc open was ever started. This must be reset if the underlying
	 * converter thread has closed.
	 */
	protected boolean documentOpenStarted;

	/** abort set constant */
	protected final AtomicBoolean aborted = new AtomicBoolean(false);

	/** stop set constant */
	protected final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * The known page count and last page found for this document.
	 */
	private int knownPageCount = -1;
	private boolean paginationFinished = false;

	protected final Set<jiDocumentListener> docListeners = new CopyOnWriteArraySet<jiDocumentListener>();
	protected final Set<PaginationModelListener> listeners = new CopyOnWriteArraySet<PaginationModelListener>();

	/** the office renderer interface */
	protected jiOfficeRenderer officeRenderer;

	/** embedded image decoder instance */
	protected final v1ImageDecoder imageDecoder;

	/** font finder instance */
	protected final jiFontFinder fontFinder;

	/** the embedded filter */
	protected final jiFilterOffice filter;

	/** the document open thread */
	protected jiThread docOpenThread;

	/** Hashmap of fonts requested by the document */
	protected final Map<String, String> fontsUsed;

	/** Hashmap of font substitutions which have been performed on the doc */
	protected final Map<String, String> fontSubstitutes;

	/** Hashmap of unsupported fonts which have been encountered on the doc */
	protected final Map<String, String> unsupportedFonts;

	jiStatusMessageThread messageThread;
	jiThread statusThreadWrapper;

	private boolean pageUpdatesRequired = true;

	/** time to sleep in between thumbnail checks */
	private static final int WAIT_MILLIS = 500;

	/** determines if font substitution warning message has been shown */
	private boolean fontSubstitutionWarningShown;

	/** determines if a fresh page is being loaded on-screen */
	private boolean waitingForUserResponse;

	/** last page error message code, or 0 if OK */
	private int lastPageErrorMsg;

	/**
	 * true if last page missing (ie document truncated because of a last page
	 * error)
	 */
	private boolean lastPageError;

	/**
	 * page where doc was truncaed (ie page for which there was a render
	 * failure)
	 */
	private int errorPage;

	/** prefs */
	private final jiPrefs prefs;

	/** pixel depth for this machine */
	private static final int pixelDepth = jiUtil.defaultPixelDepth;

	// -----------------------------------------------------------------------------------
	// / ** constuctor for class
	// *
	public jiOfficeDecoder(String parentId, jiFilterContext parent,
			jiFilterOffice filter, jiEmbeddedImageDecoder imageDecoder)
			throws Exception {

		this.parentId = parentId;
		this.parent = parent;
		this.filter = filter;
		this.imageDecoder = new v1ImageDecoder(imageDecoder);
		this.fontFinder = FontFinderFactory.get(parentId, this, parent);

		this.fontsUsed = new HashMap<String, String>();
		this.fontSubstitutes = new HashMap<String, String>();
		this.unsupportedFonts = new HashMap<String, String>();
		this.fontSubstitutionWarningShown = false;

		this.prefs = parent.getPrefs();
	}

	protected final jiFilter createFilter() {
		return new jiFilterPng();
	}

	protected abstract String getLogPrefix();

	protected int getFilterDPI() {
		return 72;
	}

	// -----------------------------------------------------------------------------------
	// / ** close all resources
	// *
	protected void releaseResources() {

		log("Office Decoder releasing resources.........");
		if (imageDecoder != null) {
			imageDecoder.releaseResources();
		}
	}

	// -----------------------------------------------------------------------------------
	// / ** close
	// *
	protected void close(jiImageHeader imageHeader) {
		log("Office Decoder Closing");

		// Set before the open thread is stopped, so status and page events that thread fires while
		// shutting down are dropped.
		closed.set(true);

		stopDocOpenThread();

		if (officeRenderer != null) {
			try {
				officeRenderer.close();
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}

	protected void stopDocOpenThread() {

		if (docOpenThread != null) {
			docOpenThread.interrupt();
			try {
				// Waits at most two minutes. If the thread is still running after that, close
				// continues regardless.
				docOpenThread.join(120000); // wait for up to 120 seconds for
											// thread to finish
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

			if (messageThread != null) {
				messageThread.endThread();
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// / ** handle status events
	// *
	protected final void fireStatus(jiStatusListener statusListener,
			jiStatusEvent statusEvent, jiFilterHeader header) {

		// Status is not shown after close, while printing, or for thumbnails.
		if (closed.get())
			return;
		if (header == null)
			return;

		if (header.printing || header.thumbnail)
			return;

		if (statusListener != null) {
			statusListener.statusChanged(statusEvent);
		}
	}

	// -----------------------------------------------------------------------------------
	// / ** handle status events with a message and percentage
	// *
	protected final void fireStatus(jiStatusListener statusListener,
			String message, int percentage, jiFilterHeader header) {

		if (closed.get())
			return;
		if (header == null)
			return;

		// don't forward back status events or status events from modes where no
		// status required
		if (header.printing || header.thumbnail)
			return;

		try {

			// an empty message ends the message thread
			if (jiUtil.isEmpty(message)) {
				if (messageThread != null) {
					messageThread.endThread();
					messageThread = null;
				}
				statusThreadWrapper = null;
			} else {
				if (messageThread != null) {
					messageThread.updateMessage(message);
				}
			}

		} catch (Throwable e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	protected jiImageHeader processConvertedFile(jiFilterHeader imgHdrFromUI,
			String pdfFileName) {

		jiImageHeader convertedFileHeader = null;

		// The header is pointed at the converted file while the wrapped filter reads it. Both file
		// references are restored in the finally block, so the caller's header comes back
		// unchanged.
		LocalDocumentSource sourceDoc = imgHdrFromUI.localFilename;
		LocalDocumentSource tempFilename = new FileLocalDocumentSource(
				pdfFileName);
		imgHdrFromUI.localFilename = tempFilename;

		if (imgHdrFromUI.imageHeader != null)
			imgHdrFromUI.imageHeader.localFilename = tempFilename;
		jiFileRead originalFile = null;
		try {

			originalFile = imgHdrFromUI.ras;
			imgHdrFromUI.ras = jiFileFactory.get().createInstance(
					tempFilename, false, false, 0, parentId);

			try {
				if (this.wrappedFilter == null) {
					this.wrappedFilter = this.createFilter();
				}
				wrappedFilter.setParentId(this.parentId);

				convertedFileHeader = this.wrappedFilter.loadImageHeader(
						imgHdrFromUI, false);

				if (convertedFileHeader != null) {
					log("PRO Converter: Office loaded temp version header.");

					// The converted header keeps the wrapped filter, so later page fills go
					// through that filter.
					convertedFileHeader.fileFilter = this.wrappedFilter;

				} else {
					log("******** Failed convert Office source file (problem with conversion?)");
				}
			} finally {
				imgHdrFromUI.localFilename = sourceDoc;
				if (imgHdrFromUI.imageHeader != null)
					imgHdrFromUI.imageHeader.localFilename = sourceDoc;
				imgHdrFromUI.ras.close();
				imgHdrFromUI.ras.releaseResources();
				imgHdrFromUI.ras = originalFile;

				if (convertedFileHeader != null) {
					// The converted header reports the original source file, not the temporary
					// one.
					convertedFileHeader.localFilename = sourceDoc;
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		return convertedFileHeader;
	}

	// -----------------------------------------------------------------------------------
	// / ** load header and put into image header
	// * This function is common code for both document viewing
	// * and thumbnail generation
	// *
	// * @param (jiFilterHeader) header - the source file's header
	// * @param (int)fileType - the type/extension of the file
	// * @param (int) requestedResolution - resolution user has asked for; may
	// be changed based on file size
	// * @return ji.image.jiFilterHeader
	// * @exception Exception
	// *
	public jiImageHeader processHeader(jiFilterHeader header, int fileType,
			int requestedResolution) throws Exception {

		int viewMode = header.viewMode;
		int resolution = requestedResolution;

		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER);

		// update thumb flag
		boolean isThumb = header.thumbnail
				&& (viewMode != 6);

		jiImageHeader imageHeader = null;
		try {
			imageHeader = new jiImageHeader();
			imageHeader.setNumPages(0);

			imageHeader.lastPageFound = false;

			int validPageNumber = -1;
			int requestedPageNumber = -1;

			// The document is opened only once per decoder. documentOpenStarted is set by the open
			// thread itself, so a call that arrives before that thread starts could reach this
			// branch a second time.
			if (!documentOpenStarted && !this.isAborted()) {

				Boolean ooxml = isOOXML(fileType);
				// Unknown file types are not opened, and the caller gets null.
				if (ooxml == null)
					return null;

				// create the renderer if not already created
				if (this.officeRenderer == null) {
					try {
						this.officeRenderer = this.createRenderer(this, this);
					} catch (Exception e) {
						throw new jiModuleException(e.getMessage());
					}
				}

				// set to false if in multiple files mode and this is a
				// thumbnail
				if (this.parent.isMultipleFilesMode() && isThumb) {
					this.pageUpdatesRequired = false;
				} else {
					this.pageUpdatesRequired = true;
				}
				log("Setting page count updates to " + this.pageUpdatesRequired);

				log("Opening Doc, "
						+ header.filename
						+ " as "
						+ header.localFilename.getLoggingName());
				this.openDocument(header.ras, ooxml, header.statusListener,
						header);
			}

			boolean needsUpdate = false;
			if (!this.isAborted()) {

				// validate and correct page number (caters for user having
				// entered non-existent page)
				header.pageNumber = Math.max(header.pageNumber, 1);
				requestedPageNumber = header.pageNumber;
				validPageNumber = getValidPageNumber(this, requestedPageNumber,
						header, header.parent, imageHeader);
				if (validPageNumber == -1) {
					logError("Could not get a valid page number for page "
							+ requestedPageNumber);
					return null;
				}

				// Waits on the renderer until the page exists or fails. A failure below records a
				// truncation error only when no earlier page error message is already set.
				PageState state = blockForPage(validPageNumber);
				if (state == PageState.PAGE_STATUS_READY) {
					log("Got page " + validPageNumber);
				} else if (state == PageState.PAGE_STATUS_REQUIRES_UPDATE) {
					log("Got page but update needed " + validPageNumber);
					needsUpdate = true;
				} else {
					logError("Unable to get page " + validPageNumber
							+ ", result = " + state);
					if (this.getLastPageErrorMsg() == 0) {
						setLastPageError(true);
						if (this.parent.isBurning()) {
							setLastPageErrorMsg(1873);
						} else {
							setLastPageErrorMsg(1855);
						}
						setErrorPage(validPageNumber);
					}
				}
			}

			if (this.aborted.get()) {
				log("Document open aborted: " + header.filename);
				return null;
			}

			// Used only in the log line below; the scale actually applied is recomputed after any
			// resolution reduction.
			double dpiScale = (double) resolution / getFilterDPI();

			getHeaderDimensions(imageHeader, validPageNumber);

			// handle automatic resolution reduction
			int depth = 24;

			// set to false if a WorksheetFilter
			boolean autoLimitMemory = true;

			// Worksheet filters never reduce resolution automatically; every other filter follows
			// the auto-limit preference.
			if ( filter instanceof jiWorksheetFilter) {
				autoLimitMemory = false;
			} else {
				autoLimitMemory = this.prefs.getAutoLimitOfficeMemory(jiUtil.defaultAutoLimitPDFMemory);
			}
			
			if (autoLimitMemory) {
				imageHeader.setSupportsResolutionChange(true);
				long memLimit = this.prefs.getOfficeViewingAutoLimitMemoryValue();
				// A configured limit under 1 MB is treated as unset and replaced by the filter
				// default.
				if (memLimit < 1024 * 1024) {
					memLimit = jiFilterOffice.OFFICE_FILTER_DEFAULT_AUTOMEMORYLIMITVALUE;
				}

				// Pixel count at the requested DPI rather than the filter's 72 DPI, built as the
				// product of the scaled width and scaled height.
				long imagePixelCount = ScaledValues.getScaledValue(imageHeader.getOriginalWidth(), getFilterDPI(), requestedResolution);
				imagePixelCount *= 		ScaledValues.getScaledValue(imageHeader.getOriginalHeight(), getFilterDPI(), requestedResolution);

				// Above 8 bits per pixel each pixel is counted as 4 bytes, and the limit is
				// doubled to match, so the comparison below is in bytes rather than pixels.
				if (pixelDepth > 8) {
					imagePixelCount *= 4;
					memLimit *= 2;
				}

				if (imagePixelCount > memLimit) {
					// Shrinks the resolution so the scaled page fits the pixel budget; because the
					// pixel count grows with the square of the resolution, the scale is a square
					// root. Example: 4,000,000 pixels against a 1,000,000 limit gives scale 2, so
					// 200 DPI becomes 100 DPI.
					double scale = Math.sqrt((double) imagePixelCount / memLimit);
					requestedResolution = (int) Math.round(requestedResolution / scale);
					depth = pixelDepth;
				}
			}

			// A page that came back as needing an update carries the page count known at this
			// moment; -1 means no update is pending.
			imageHeader.updateRequiredPageCount = needsUpdate ? knownPageCount
					: -1;

			imageHeader.preferredResolution = requestedResolution;
			imageHeader.userSelectedResolution = resolution;

			// Thumbnails always render at 32 DPI. The preferred resolution was already recorded
			// above, so that setting keeps the full-view value.
			if (isThumb) {
				requestedResolution = 32;
			}
			log("Scale factor: " + dpiScale + ", requested DPI: " + resolution
					+ ", adjusted DPI: " + requestedResolution + ", filter DPI: "
					+ this.getFilterDPI());
			// Converts from the renderer's native DPI to the output DPI. Example: 144 DPI over 72
			// gives a factor of 2.0.
			double scaleFactor = (double) requestedResolution / getFilterDPI();


			imageHeader.setScaledWidth(imageHeader.getOriginalWidth(),
					scaleFactor);
			imageHeader.setScaledHeight(imageHeader.getOriginalHeight(),
					scaleFactor);

			imageHeader.setXResolution(requestedResolution);
			imageHeader.setYResolution(requestedResolution);

			if (imageHeader.origSheetWidth > 0) {
				imageHeader.setScaledSheetWidth(imageHeader.origSheetWidth,
						scaleFactor);
			}
			if (imageHeader.origSheetHeight > 0) {
				imageHeader.setScaledSheetHeight(imageHeader.origSheetHeight,
						scaleFactor);
			}

			// pixel depth for memory checks
			imageHeader.pixelDepth = depth;

			// complete last few settings
			imageHeader.fileLength = header.ras.getLength(this.parentId);

			// a page given in the source path means a single page
			int specifiedPage = jiUtil
					.extractPageFromURLWithDefault(header.sourcePath, -1,
							this.parentId);
			// A page named in the source path limits the header to that one page. Otherwise the
			// count comes from pagination so far and is at least 1.
			if (specifiedPage != -1) {
				imageHeader.setNumPages(1);
			} else {
				// Page count and last-page flag are set together under the header's lock, so a
				// reader holding that lock never sees one updated without the other.
				synchronized (imageHeader) {
					if (lastPageFound()) {
						imageHeader.lastPageFound = true;
					}
					imageHeader.setNumPages(getPageCount());
				}
			}

			imageHeader.fileLength = header.ras.getLength(parentId);

			// get rest of image header stuff
			imageHeader.localFilename = header.localFilename;
			imageHeader.filename = header.filename;

			imageHeader.pageNumber = requestedPageNumber;
			imageHeader.validPage = validPageNumber;
			imageHeader.setImageType(filter.getImageType());

		} catch (jiModuleException me) {
			// Module exceptions, such as a failed renderer creation, are passed on to the caller.
			// Every other failure is logged and turned into a null header.
			throw me;
		} catch (Throwable e) {
			imageHeader = null;
			jiLogManager.handleException(parentId, e);
			// log every cause in the chain
			Throwable innerException = e;
			while ((innerException = innerException.getCause()) != null) {
				jiLogManager.handleException(parentId, innerException);
			}
		} finally {
			// Always sent with an empty message, which ends any running status message thread,
			// whether the header load succeeds, fails or is aborted.
			fireStatus(header.statusListener, "", -1, header);
		}
		return imageHeader;
	}

	/**
	 * Set the dimensions and dpi for the specified image header from the
	 * renderer's page size.
	 * 
	 * @param imageHeader
	 *            the image header
	 * @param pageNum
	 *            the page to measure
	 */
	protected void getHeaderDimensions(jiImageHeader imageHeader, int pageNum) {

		try {
			imageHeader.setOriginalSize((int) this.officeRenderer.getPageWidth(pageNum),
					(int) this.officeRenderer.getPageHeight(pageNum));
			imageHeader.xOrigResolution = this.getFilterDPI();
			imageHeader.yOrigResolution = this.getFilterDPI();
			
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	// -----------------------------------------------------------------------------------
	// / ** get a valid page number
	// *
	// * @returns=valid page to open (1-based)
	// * @param (jiOfficeDecoder)previousDocument - decoder to validate
	// page number for
	// * @param (int) pageNumber - requested page number (1-based)
	// * @param (jiFilterHeader)originalHeader - source header
	// * @param (jiFilterContext)filterContext - source filter
	// * @param (jiImageHeader)imageHeader - image header to set note if page is
	// a sub page or whole doc
	// *
	private final int getValidPageNumber(jiOfficeDecoder previousDocument,
			int pageNumber, jiFilterHeader originalHeader,
			jiFilterContext filterContext, jiImageHeader imageHeader) {

		// Order of precedence: a page taken from the source URL, then page 1 in multiple-files
		// mode, then the requested page. Once pagination has finished, the result is clamped to
		// the final page count.
		int validPageNumber = pageNumber;
		try {
			imageHeader.subPage = false;
			if (previousDocument != null) {
				if (originalHeader != null && originalHeader.sourcePath != null) {

					int urlPage = jiUtil.extractPageFromURLWithDefault(
							originalHeader.sourcePath, -1, parentId);
					if (urlPage != -1) {
						validPageNumber = urlPage;
						imageHeader.subPage = true;
					}

					else {
						try {
							// multiple files mode always opens the first page
							if (filterContext.isMultipleFilesMode()) {
								validPageNumber = 1;
								imageHeader.subPage = true;
							}
						} catch (Exception ignore) {
							jiLogManager.handleException(parentId, ignore);
						}
					}
				}

				// Before the last page is found, the page count is still growing, so a large
				// request is passed through unclamped. A document that ended with no pages keeps
				// page 1, so its failure is reported at the page asked for.
				if (previousDocument.lastPageFound()) {
					validPageNumber = Math.max(1, Math.min(validPageNumber,
							previousDocument.getPageCount()));
				}
			}
		} catch (Exception ignore) {
			jiLogManager.handleException(parentId, ignore);
		}
		return validPageNumber;
	}

	/**
	 * create the renderer from the required library
	 * 
	 * @return the renderer
	 */
	protected abstract jiOfficeRenderer createRenderer(jiLogger logger,
			StatusListener listener) throws Exception;

	// -----------------------------------------------------------------------------------
	// / ** interpret filetype
	// *
	private Boolean isOOXML(int fileType) {

		// Even file types are the XML-based formats and odd ones the binary formats, except Excel,
		// where 6 is treated as XML-based and 7 as binary. Any other value returns null.
		if (fileType == 2) {
			log("Opening Word 2007 document");
			return true;

		} else if (fileType == 3) {
			log("Opening Word document");
			return false;

		} else if (fileType == 4) {
			log("Opening PowerPoint 2007 document");
			return true;

		} else if (fileType == 5) {
			log("Opening PowerPoint document");
			return false;

		} else if (fileType == 6) {
			log("Opening Excel document");
			return true;

		} else if (fileType == 7) {
			log("Opening Excel document");
			return false;
		}
		log("*** Invalid document type: " + fileType + " ***");
		return null;
	}

	// -----------------------------------------------------------------------------------
	// / ** open the document
	// *
	protected void openDocument(final jiFileRead ras, boolean ooxml,
			final jiStatusListener statusListener, jiFilterHeader header)
			throws Exception {
		try {
			// ensure that we are a listener for this document
			if (this.parent instanceof jiDocument) {
				jiDocument doc = (jiDocument) this.parent;
				this.addDocumentListener(doc);
			}

			DocOpener ppt = new DocOpener(ras, ooxml, statusListener, this, header);
			String label = null;
			LocalDocumentSource source = header.localFilename;
			if (source != null) {
				label = source.getLabel();
			}
			// Opening runs on its own thread. processHeader then blocks on the requested page
			// instead of waiting for the whole document.
			this.docOpenThread = jiThreadFactory.createAndStart(parentId, label, ppt);
			
			
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	// -----------------------------------------------------------------------------------
	// / ** fill Dib
	// *
	// * @param (ji.image.jiDIBWrite) dib - the dib to write into
	// * @param (ji.image.jiImageHeader) imageHeader - the image properties
	// header
	// * @param (ji.filter.jiAbort)abort - the jiAbort object - probably
	// overridden
	// * @return ji.image.jiDIBWrite
	// * @exception Exception
	// *
	public jiDIBWrite fillDibInternal(jiDIBWrite dib,
			jiFilterHeader originalHeader, jiAbort abort) throws Exception {

		try {
			// Pages are drawn at the fixed memLimit of 4 MB, not the preference-driven limit used
			// for resolution reduction.
			jiFilterExternal.plotToDIB(parentId, abort, this.officeRenderer
					.getDecoderForRenderOnly(), dib,
					originalHeader.printing, originalHeader.imageHeader,
					originalHeader.imageHeader.validPage, 
					(memLimit), this);

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		} finally {
			log("Finished Filling Dib");

			// The status event is sent even when plotting fails, so listeners always receive the
			// code-10 event after a fill.
			jiStatusEvent statusEvent = new jiStatusEvent(this,
					10);

			fireStatus(originalHeader.statusListener, statusEvent,
					originalHeader);
		}
		return dib;
	}

	// ************************************************************************
	// interface jiLogger
	// ************************************************************************
	@Override
	public void log(String text) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
			jiLogManager.logText(this.parentId, getLogPrefix() + text);
		}
	}

	private void logError(String e) {
		jiLogManager.logText(this.parentId, this.getLogPrefix() + e);
	}

	// log error text and the stack
	@Override
	public void log(String text, Throwable exception) {
		if (text != null) {
			log(text);
		}
		jiLogManager.handleException(this.parentId, exception);
	}

	// -----------------------------------------------------------------------------------
	// / ** abort the document open
	// *
	public final void abort() {

		aborted.set(true);
		if (officeRenderer != null) {
			officeRenderer.abort();
		}
	}

	public boolean isAborted() {
		if (aborted.get()) {
			log("aborted set to true");
		}
		return aborted.get();
	}

	@Override
	public int getPageCount() {
		// Until pagination reports a count, the document is treated as having one page, so callers
		// never see 0 or -1.
		if (knownPageCount < 1) {
			return 1;
		}
		return knownPageCount;
	}

	public boolean lastPageFound() {
		return paginationFinished;
	}

	// ************************************************************************
	// renderer status callbacks
	// ************************************************************************
	@Override
	public void docOpenStart() {
		log("Doc open start");
	}

	@Override
	public void docOpenEnd() {

		// Called when opening finishes. The last page counts as found only from this point;
		// paginationEnd updates the count without setting it.
		paginationFinished = true;

		// wake up any threads waiting on the filter
		synchronized (filter) {
			filter.notifyAll();
		}

		// only notify when page updates are required
		if (pageUpdatesRequired) {
			firePageCountFinishedEvent(getPageCount());
		}

		log("Doc open end - pagecount " + getPageCount()
				+ ", document truncated: " + isLastPageError());
	}

	@Override
	public void paginationStart(int pageCount) {

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			log("Pagination start - page " + pageCount);
		}
	}

	@Override
	public void paginationEnd(int pageCount) {

		knownPageCount = pageCount;

		// wake up any threads waiting on the filter
		synchronized (filter) {
			filter.notifyAll();
		}

		// only notify when page updates are required
		if (pageUpdatesRequired) {
			firePageCountUpdatedEvent(pageCount);
		}
	}

	@Override
	public void paginationError(int pageCount, int status) {

		log("Pagination error - page " + pageCount + ", error " + status);

		// After an error the page count is kept at a minimum of 1. The update event here is sent
		// even when page updates are disabled.
		if (pageCount < 1) {
			pageCount = 1;
		}
		knownPageCount = pageCount;

		// wake up any threads waiting on the filter
		synchronized (filter) {
			filter.notifyAll();
		}
		
		firePageCountUpdatedEvent(pageCount);
	}

	@Override
	public void renderingStart(int page) {
	}

	@Override
	public void renderingEnd(int page) {
	}

	@Override
	public void renderingError(int page, int status) {
		log("Rendering error: " + status + " on page " + page);
	}

	@Override
	public void pageUpdate(int page) {
		log("Page update - page " + page);
		firePageUpdatedEvent(page);
	}

	// -----------------------------------------------------------------------------------
	// ************************************************************************
	// page and doc change listener handling
	// ************************************************************************
	// -----------------------------------------------------------------------------------
	public void firePageCountUpdatedEvent(int currentPageCount) {

		// Once closed, no listener events are sent.
		if (closed.get())
			return;

		for (jiDocumentListener c : docListeners) {
			if (c != null) {
				// Event code 10 reports a page-count update; 11 below reports that pagination has
				// finished; 12 reports a single page update.
				c.documentChanged(new jiDocumentEvent(this,
						10, currentPageCount,
						-1));
			}
		}

		for (PaginationModelListener c : listeners) {
			if (c != null) {
				c.paginationChanged(new PaginationModelEvent(this,
						currentPageCount, true));
			}
		}
	}

	// -----------------------------------------------------------------------------------
	public void firePageCountFinishedEvent(int currentPageCount) {

		if (closed.get())
			return;

		for (jiDocumentListener c : docListeners) {
			if (c != null) {
				c.documentChanged(new jiDocumentEvent(this,
						11, currentPageCount,
						-1));
			}
		}

		for (PaginationModelListener c : listeners) {
			if (c != null) {
				c.paginationChanged(new PaginationModelEvent(this,
						currentPageCount, false));
			}
		}
	}

	// -----------------------------------------------------------------------------------
	public void firePageUpdatedEvent(int currentPage) {

		if (closed.get())
			return;

		for (jiDocumentListener c : docListeners) {
			if (c != null) {
				c.documentChanged(new jiDocumentEvent(this,
						12, knownPageCount,
						currentPage));
			}
		}
	}

	// -----------------------------------------------------------------------------------
	public void addDocumentListener(jiDocumentListener listener) {
		docListeners.add(listener);
	}

	// -----------------------------------------------------------------------------------
	public void removeDocumentListener(jiDocumentListener listener) {
		docListeners.remove(listener);
	}

	public jiOfficeRenderer getRenderer() {
		return officeRenderer;
	}

	// -----------------------------------------------------------------------------------
	@Override
	public boolean addFontSubstitute(String requestedFont,
			String substituteFont, String detail, int type) {

		// A font already recorded as substituted or unsupported is accepted again without checking
		// the configuration a second time.
		if (this.unsupportedFonts.containsKey(requestedFont)
				|| this.fontSubstitutes.containsKey(requestedFont)) {
			return true;
		}

		// measure of whether we allow it or not
		boolean allowed = true;

		log("Font " + requestedFont + " requested");
		// After a truncation error, no further substitutions are allowed; only the message code is
		// refreshed.
		if (isLastPageError()) {

			if (parent.isBurning()) {
				this.setLastPageErrorMsg(1870);
			} else {
				this.setLastPageErrorMsg(1852);
			}

			log("Last page error already set");
			allowed = false;

		} else {

			// mark the one-off font substitution warning as shown
			if (jiConfig.isSet(
					jiDocumentConfig.ENABLE_FONT_SUBSTITUTION_WARNING,
					this.parentId)
					&& !fontSubstitutionWarningShown) {

				fontSubstitutionWarningShown = true;
			}

			// substitutions must be enabled in the config
			if (!jiConfig.isSet(
					jiDocumentConfig.ALLOW_DOCUMENT_FONT_SUBSTITUTIONS,
					this.parentId)) {
				allowed = false;
				log("Font substitutions are not allowed because they are disabled.");
			}

			// check other options
			if (parent.isStreaming()
					&& !jiConfig
							.isSet(
									jiDocumentConfig.ALLOW_STREAMING_FONT_SUBSTITUTIONS,
									this.parentId)) {
				allowed = false;
				log("Font substitutions are not allowed because they are disabled for streaming.");
			}

			if (parent.isBurning()
					&& !jiConfig
							.isSet(
									jiDocumentConfig.ALLOW_REDACTION_FONT_SUBSTITUTIONS,
									this.parentId)) {
				allowed = false;
				log("Font substitutions are not allowed because they are disabled for redaction.");
			}

			if (allowed) {
				log("Font " + requestedFont + " " + detail + " - substituting "
						+ substituteFont);
				if (type == 0) {
					if (!this.fontSubstitutes.containsKey(requestedFont)) {
						this.fontSubstitutes.put(requestedFont,
								substituteFont);
					}
				} else {
					if (!this.unsupportedFonts.containsKey(requestedFont)) {
						this.unsupportedFonts.put(requestedFont,
								substituteFont);
					}
				}
			} else {
				logError("Font " + requestedFont + " " + detail);
				log("Throwing exception: Document contains font substitutions and will be truncated");
				// A refused substitution truncates the document at the page count known so far.
				this.setLastPageError(true);
				this.setErrorPage(knownPageCount);

				if (type == 0) {
	
					if (parent.isBurning()) {
						this.setLastPageErrorMsg(1870);
					} else {
						this.setLastPageErrorMsg(1852);
					}

				} else {

					if (parent.isBurning()) {
						this.setLastPageErrorMsg(1870);
					} else {
						this.setLastPageErrorMsg(1869);
					}

				}
			}
		}

		return allowed;
	}

	@Override
	public void addFontUsed(String name, String substitute) {

		if (!fontsUsed.containsKey(name)) {
			log("Requested font: " + name + "- filename: " + substitute);
			fontsUsed.put(name, substitute);
		}
	}

	public void populateFontsUsed(LocalDocumentSource source, String fileType,
			boolean thumbnail) {
	}

	@Override
	public Map<String, String> getFontSubstitutes() {
		return this.fontSubstitutes;
	}

	@Override
	public Map<String, String> getFontsUsed() {
		return this.fontsUsed;
	}

	public String getFontSubstitutionList() {

		String fontList = null;
		// fontSubstitutes is final and never null, so this always returns at least the two header
		// lines.
		Map fontSubs = this.fontSubstitutes;

		if (fontSubs != null) {
			fontList = "Font substitutions\n" + "Requested = Substitute\n";

			for (Iterator it = fontSubs.entrySet().iterator(); it.hasNext();) {
				Entry combos = (Entry) it.next();
				fontList += ((String) combos.getKey()) + " = "
						+ ((String) combos.getValue()) + "\n";
			}
		}
		return fontList;
	}

	@Override
	public Map<String, String> getUnsupportedFonts() {
		return this.unsupportedFonts;
	}

	// return a list of unsupported fonts used
	@Override
	public String getUnsupportedFontsList() {

		String fontList = null;

		// Returns null when there are no unsupported fonts, not an empty string.
		if (!this.unsupportedFonts.isEmpty()) {
			fontList = "\n";
			for (String font : this.unsupportedFonts.keySet()) {
				fontList += font + "\n";
			}
		}

		return fontList;
	}

	public int getLastPageErrorMsg() {
		return this.lastPageErrorMsg;
	}

	public void setLastPageErrorMsg(int msg) {
		this.lastPageErrorMsg = msg;
	}

	public boolean isLastPageError() {
		return this.lastPageError;
	}

	public void setLastPageError(boolean state) {
		this.lastPageError = state;
	}

	public int getErrorPage() {
		return this.errorPage;
	}

	public void setErrorPage(int page) {
		this.errorPage = page;
	}

	/**
	 * clear any set abort flags
	 */
	public void clearAbort() {

		aborted.set(false);
		if (officeRenderer != null) {
			officeRenderer.clearAbort();
		}
	}

	/**
	 * @return the fontFinder
	 */
	public jiFontFinder getFontFinder() {
		return fontFinder;
	}

	@Override
	public void addPageModelListener(PaginationModelListener listener) {
		listeners.add(listener);

	}

	@Override
	public void removePageModelListener(PaginationModelListener listener) {
		listeners.remove(listener);

	}

	@Override
	public State getState() {
		// The state stays RUNNING until docOpenEnd, even when a page error is already recorded.
		if (lastPageFound()) {
			if (isLastPageError()) {
				return State.ERROR;
			}
			return State.SUCCESS;
		}
		return State.RUNNING;
	}

	public PageState blockForPage(int pageNumber) {

		// this may have to change to waiting for the page listener
		// if multiple threads wait on this renderer can throw exceptions
		int result;
		try {
			// Result codes 1 to 4 correspond to invalid, not existing, ready and needs update. An
			// exception from the renderer is treated as code 1.
			result = officeRenderer.blockForPage(pageNumber);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			result = 1;
		}

		jiAbstractConfig.getInt(parentId,
				jiDocumentConfig.DOC_OPEN_TIMEOUT);
		// an invalid page truncates the document and kills the open thread
		if (result == 1) {
			setLastPageError(true);
			if (parent.isBurning()) {
				setLastPageErrorMsg(1872);
			} else {
				setLastPageErrorMsg(1854);
			}
			setErrorPage(pageNumber);
			// terminate the thread for this conversion
			stopDocOpenThread();
		}

		switch (result) {
		case 1:
			return PageState.PAGE_STATUS_INVALID;
		case 2:
			return PageState.PAGE_STATUS_NOT_EXIST;
		case 3:
			return PageState.PAGE_STATUS_READY;
		case 4:
			return PageState.PAGE_STATUS_REQUIRES_UPDATE;
		}

		// any other result is treated as invalid
		return PageState.PAGE_STATUS_INVALID;
	}

	// ***********************************************************************************
	// INNER CLASSES
	// ***********************************************************************************

	/**
	 * inner class to open the document at the native resolution
	 */
	private class DocOpener implements Runnable {
		private final boolean ooxml;
		private final jiFileRead file;
		private final jiStatusListener statusListener;
		private final jiLogger logger;
		private final jiFilterHeader filterHeader;

		public DocOpener(jiFileRead file, boolean ooxml,
				jiStatusListener statusListener, jiLogger logger,
				jiFilterHeader filterHeader) {

			this.file = file;
			this.ooxml = ooxml;
			this.statusListener = statusListener;
			this.logger = logger;
			this.filterHeader = filterHeader;
		}

		@Override
		public void run() {

			// Clears any interrupt left on a reused thread, so the open does not stop at once.
			Thread.interrupted();

			int status = -1;
			// Set from the open thread, not the caller, so it is true only once the thread is
			// actually running.
			documentOpenStarted = true;

			fireStatus(this.statusListener, jiMsg.strRes(jiMsgConstants.msoffice_opendocument, parentId), -1, filterHeader);

			try {
				jiLogger buffLogger = new jiLogger() {
					@Override
					public void log(String message) {
						// Logs straight under the file's parent id, without this decoder's prefix
						// or trace check.
						jiLogManager.logText(file.getParentId(), message);
					}

					@Override
					public void log(String message, Throwable e) {
						if (message != null && message.length() > 0) {
							log(message);
						}
						jiLogManager.handleException(file.getParentId(), e);
					}
				};

				jiBufferedInputStreamWrapper buffered = new jiBufferedInputStreamWrapper(
						file, 1024, buffLogger);
				status = officeRenderer.openDocument(buffered, this.ooxml);

			} catch (InterruptedException e) {
				logger
						.log("******** Document open aborted, last page processed: "
								+ knownPageCount);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
				status = RENDERER_STATUS_FATAL_ERROR;
			}

			// clear status message
			fireStatus(this.statusListener, "", -1, filterHeader);

			if (status == 0) {
				logger.log("Document opened without errors");
			} else if (status < RENDERER_STATUS_FATAL_ERROR) {

				logger
						.log("******** Document contained non-fatal errors, status: "
								+ status);
			} else if (status == RENDERER_STATUS_INVALID_FONT) {

				// opened up to invalid font but no other problem
				logger
						.log("******** Document contains invalid fonts, last page processed: "
								+ knownPageCount);
			} else {

				// fatal error
				if (filter instanceof jiFlowLayoutFilter) {
					logger.log("******** Could not open doc, status: " + status
							+ ", last page processed: " + knownPageCount);
					if (parent.isBurning()) {
						setLastPageErrorMsg(1871);
					} else {
						setLastPageErrorMsg(1853);
					}
				} else {
					logger.log("******** Status: " + status
							+ ", last page processed: " + knownPageCount);
				}
			}

			// on a fatal status, flow layout documents are marked as truncated
			if (status >= RENDERER_STATUS_FATAL_ERROR
					&& filter instanceof jiFlowLayoutFilter) {

				// error of some sort and we may have all or part pages
				// set
				// the last page error in case this thumbnail gets clicked on

				setLastPageError(true);
				setErrorPage(knownPageCount);
			}
		}
	}

	// This thread continuously updates the progress bar.
	class jiStatusMessageThread implements Runnable {
		// parent object
		private final Object source;

		// text to display in status bar
		private String message;

		// if the thread should end
		private boolean endThread = false;

		// percent step per update
		private final int updatingPercentIncrements = 10;

		// millisecs to wait before updating progress bar
		private final int updateMilliseconds = 300;

		private final jiStatusListener listener;

		/**
		 * parentId for this fancy progress bar
		 */
		private final String parentId;

		public jiStatusMessageThread(Object source,
				jiStatusListener statusListener, boolean updatingMultipleFiles,
				String parentId) {
			this.source = source;
			this.parentId = parentId;

			listener = statusListener;
		}

		synchronized void updateMessage(String newMessage) {
			message = newMessage;
		}

		synchronized String getMessage() {
			return message;
		}

		synchronized void endThread() {
			endThread = true;
		}

		synchronized boolean isThreadEnded() {
			return endThread;
		}

		@Override
		public void run() {
			int lastTen = 0;
			jiStatusEvent statusEvent = new jiStatusEvent(source,
					17, getMessage(), lastTen);

			// Resends the same event object about every 300 ms, with a percentage that cycles 0,
			// 10, ... 100, 0, and picks up any newer message text.
			while (!isThreadEnded()) {
				if (listener != null) {
					listener.statusChanged(statusEvent);
				}

				jiBaseUtil.sleep(updateMilliseconds, 99999, parentId);

				// display ranges from 0 -> 100
				lastTen += updatingPercentIncrements;
				// The count wraps only after passing 100, so 100 is shown once before it drops
				// back to 0.
				if (lastTen > 100) {
					lastTen = 0;
				}

				statusEvent.setPercent(lastTen);
				statusEvent.setText(getMessage());
			}

			// clear the message.
			if (listener != null) {
				// When the thread ends, a final code-10 event clears the status bar.
				listener
						.statusChanged(new jiStatusEvent(this,
								10));
			}
		}
	}

}

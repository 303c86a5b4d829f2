package ji.document;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiImageHeader;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.logging.jiLogger;
import ji.net.jiPrefetch;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel
	implements ActionListener, jiPageListener, jiStatusListener,
	jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp,
	ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel,
	jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS,
	jiFilterContext, jiLogger {

	protected final jiDocHandler document;
	private boolean timedOut;
	private boolean openingDoc;
	boolean docIsNewWindow;
	boolean processingCommand;
	private jiPrefetch prefetchProcess;
	private boolean workerBusy;
	private boolean abortPageWait;
	private boolean thumbRendered;
	private boolean pageRendered;
	private boolean pageNowDrawn;
	private boolean pageLoaded;
	private AtomicInteger newPage = new AtomicInteger();
	private boolean blockButtonAccess;
	private int newView;
	private int printPageNum;
	private boolean closing;
	private boolean closed = true;
	private boolean started;
	private boolean appletClosing;
	private jiViewState states;
	private boolean keepDocumentAdjustments = true;
	private boolean printStickyMenusAllowed = true;
	private Object backgroundImage;
	private Object[] backgroundImages;
	boolean newFnModeButton;
	String parentId;
	private String attachmentId;
	private final ReentrantLock settingPageInThread = new ReentrantLock();
	private String saveFilename;
	private String saveFilenameFormat;
	private int lastPage;
	private jiThread workingThread;
	private ClientInterfaceLayer clientInterface;
	private boolean closingAction;

	// Parses a '#'-separated list of eleven view state values.
	public final jiViewState decodeStates(String statesString) {
		// States are reset first, so a null or malformed string returns null and drops earlier
		// states. An exception after the object is created returns it partly filled.
		this.states = null;
		try {
			if (statesString != null) {
				StringTokenizer tokenizer = new StringTokenizer(statesString, "#");
				// Exactly eleven non-empty fields are needed, in this order: view, scale, flip,
				// rotation, invert, zoom, xPercent, yPercent, brightness, contrast, luminance.
				// StringTokenizer skips empty fields, so "1##2" counts two tokens. A field that
				// fails to parse falls back to its default, for example scale 2 and zoom 1.0.
				if (tokenizer.countTokens() == 11) {
					this.states = new jiViewState();
					this.states.view = jiUtil.parseInt(tokenizer.nextToken(), 0);
					this.states.scale = jiUtil.parseInt(tokenizer.nextToken(), 2);
					this.states.flip = jiUtil.parseInt(tokenizer.nextToken(), 0);
					this.states.rotation = jiUtil.parseInt(tokenizer.nextToken(), 0);
					// Any nonzero number turns invert on. "1#2#0#0#5#1.5#10#20#0#0#0" gives invert
					// true and zoom 1.5.
					this.states.invert = jiUtil.parseInt(tokenizer.nextToken(), 0) != 0;
					this.states.zoom = jiUtil.parseDouble(tokenizer.nextToken(), 1.0);
					this.states.xPercent = jiUtil.parseDouble(tokenizer.nextToken(), 0.0);
					this.states.yPercent = jiUtil.parseDouble(tokenizer.nextToken(), 0.0);
					// The last three fields fall back to the default transformation's brightness,
					// contrast and luminance.
					jiTransformation defaultTransformation = getDefaultTransformation();
					this.states.brightness = jiUtil.parseInt(tokenizer.nextToken(),
							defaultTransformation.brightness);
					this.states.contrast = jiUtil.parseInt(tokenizer.nextToken(),
							defaultTransformation.contrast);
					this.states.luminance = jiUtil.parseInt(tokenizer.nextToken(),
							defaultTransformation.luminance);
				} else {
					jiLogManager.logText(this.parentId, this.docIsNewWindow
							+ ": Wrong format for states string (" + tokenizer.countTokens() + ")");
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
		return this.states;
	}

	public final void setStates(int view, int scale, int flip, int rotation,
			boolean invert, double zoom, int xPercent, int yPercent,
			int brightness, int contrast, int luminance) {
		try {
			this.states = new jiViewState();
			this.states.view = view;
			this.states.scale = scale;
			this.states.flip = flip;
			this.states.rotation = rotation;
			this.states.invert = invert;
			this.states.zoom = zoom;
			this.states.xPercent = xPercent;
			this.states.yPercent = yPercent;
			this.states.brightness = brightness;
			this.states.contrast = contrast;
			this.states.luminance = luminance;
			// The states are kept locally even when there is no handler to receive them.
			if (this.document != null) {
				this.document.setStates(this.states);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public final void setScale(int scale) {
		setScaleMode(scale);
	}

	final void setScaleMode(int scale) {
		setScaleAction(scale);
	}

	private final void setScaleAction(int scale) {
		this.document.setScale(scale);
	}

	public final int getScale() {
		// In views 5 and 6 the handler's scale wins even when states are stored.
		if ((this.states != null)
				&& ((this.states.view == 5) || (this.states.view == 6))) {
			return this.document.getScale();
		}
		return this.states != null ? this.states.scale : this.document.getScale();
	}

	public final void setMonoPrintWhite(boolean enabled) throws Exception {
		// This always throws, and the matching getter always reports false.
		throw new Exception("Method replaced by print accelerator in version 1.18");
	}

	public final boolean isMonoPrintWhite() {
		return false;
	}

	public final void setMonoPrintEngine(boolean enabled) throws Exception {
		throw new Exception("Method replaced by print accelerator in version 1.18");
	}

	public final boolean isMonoPrintEngine() {
		return false;
	}

	public final void setKeepPageAdjustments(boolean keep) {
		if (this.document != null) {
			this.document.setKeepPageAdjustments(keep);
		}
	}

	public final boolean isKeepPageAdjustments() {
		if (this.document != null) {
			return this.document.isKeepPageAdjustments();
		}
		return false;
	}

	public final void setKeepDocumentAdjustments(boolean keepDocumentAdjustments) {
		this.keepDocumentAdjustments = keepDocumentAdjustments;
	}

	public final boolean isKeepDocumentAdjustments() {
		return this.keepDocumentAdjustments;
	}

	public final void setPage(int page) throws Exception {
		// The render flags are reset only when the page actually changes. Asking for the current
		// page keeps them.
		if (page != getPage()) {
			this.pageLoaded = false;
			this.thumbRendered = false;
			this.pageRendered = false;
			this.pageNowDrawn = false;
		}
		setDocPage(page);
	}

	public final void moveToAnnotation(String annotation) {
		try {
			this.document.moveToAnnotation(annotation);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	final void setDocPage(int page) throws Exception {
		jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
		jiUtil.perfLog.timeSincelastMouseDownTime = 0L;
		jiUtil.perfLog.lastMouseUpTime = jiUtil.perfLog.lastMouseDownTime;
		jiUtil.perfLog.timeSincelastMouseUpTime = 0L;

		// This is set before the range check, so an out-of-range request still sets it.
		this.abortPageWait = true;
		int numPages = this.document.getNumPages(true, page);
		// Pages are 1-based, and the valid range is 1 to numPages inclusive. The count is asked
		// with the target page passed in.
		if ((page > 0) && (page <= numPages)) {
			setPageInThread(page, "setDocPage");
		} else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(this.parentId, "Trying to set page out of range "
					+ page + "/" + numPages);
		}
	}

	final void setDocPageSync(int page) throws Exception {
		jiUtil.perfLog.lastMouseDownTime = System.currentTimeMillis();
		jiUtil.perfLog.timeSincelastMouseDownTime = 0L;
		jiUtil.perfLog.lastMouseUpTime = System.currentTimeMillis();
		jiUtil.perfLog.timeSincelastMouseUpTime = 0L;

		this.abortPageWait = true;

		// Unlike setDocPage, this checks the range against getNumPages() and takes no page lock;
		// the page is set in the calling thread.
		if ((page <= 0) || (page > getNumPages())) {
			return;
		}

		if ((isDocumentOpen()) && (page != getPage())) {
			this.pageNowDrawn = false;

			// Waiting for the worker comes before the states are cleared and the page changes, so
			// a running worker job ends first.
			waitForWorker();

			clearStates();
			this.document.setStates(null);

			this.newPage.set(page);
			try {
				setPageAction(this.newPage.get(), true);
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		}
	}

	private final void waitForWorker() {
		try {
			// Returning at once on the worker thread itself matters: that thread would otherwise
			// spin on its own workerBusy flag forever. Other callers poll with no timeout until
			// the worker clears the flag.
			if ((this.workingThread != null)
					&& (Thread.currentThread().equals(this.workingThread))) {
				return;
			}
			if (jiLogManager.monitorWaitLoops) {
				jiLogManager.logText(this.parentId, this.docIsNewWindow
						+ ": waitForWorker1..");
			}
			while (this.workerBusy) {
				jiBaseUtil.sleep(10, 22, this.parentId);
			}

			if (jiLogManager.monitorWaitLoops) {
				jiLogManager.logText(this.parentId, this.docIsNewWindow
						+ ": waitForWorker4..");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Object[] getPages() {
		return this.document.getPages();
	}

	public final Object[] getThumbnailPages() {
		return this.document.getThumbnailPages();
	}

	public final boolean isUsingCustomPages() {
		return this.document.isUsingCustomPages();
	}

	public final ClientInterfaceLayer getClientInterfaceLayer() {
		return this.clientInterface;
	}

	private final void setPageAction(int page, boolean withGenerate)
			throws Exception {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(this.parentId, "SetPageActionA: " + page);
		}

		int targetPage = page;

		int numPages = this.document.getNumPages(true, page);

		// The lower clamp runs first and the upper clamp last. With numPages 0, page 5 becomes 1
		// and then 0, so the target can end below 1.
		if (targetPage < 1) {
			targetPage = 1;
		}

		if (targetPage > numPages) {
			targetPage = numPages;
		}

		this.newPage.set(targetPage);

		if (isAutoPaging()) {
			waitForSettingPage();
		}
		try {
			if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
					&& (targetPage >= 0)) {
				jiLogManager.logText(this.parentId, "------------------Set page "
						+ targetPage + " withGen = " + withGenerate);
			}
			clearFinalAdjustments();
			// Recorded before the handler moves, so getLastPage reports the page being left.
			this.lastPage = getPage();
			if (this.prefetchProcess != null) {
				this.prefetchProcess.setLastPrefetchPage(this.lastPage);

				if (targetPage != this.lastPage) {
					abortPrefetch(targetPage);
				}
			}
			endControls();

			if (!withGenerate) {
				this.document.setGenerateEnabled(false);
			}
			this.abortPageWait = true;
			this.document.setPage(targetPage);

			evaluateVisibleAdjusters();

			if ((getView() == 5) || (getView() == 6)) {
				fireJSEvent(this, 9, "page", targetPage, numPages, 0, 0);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		} finally {
			// The page lock taken in setPageInThread is released here, once the handler has the
			// new page and before generation is turned back on. The caller's finally then finds
			// the lock no longer held. From setPageAndViewInThread and setDocPageSync the lock is
			// not held, so this does nothing.
			if (this.settingPageInThread.isHeldByCurrentThread()) {
				this.settingPageInThread.unlock();
			}
		}
		// This runs even when setting the page failed, because the catch above swallows the
		// exception. Generation is never left disabled.
		if (!withGenerate) {
			this.document.setGenerateEnabled(true);
		}

		if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
				&& (targetPage >= 0)) {
			jiLogManager.logText(this.parentId, "------------------Set page "
					+ targetPage + " done");
		}
	}

	private final void abortPrefetch(int page) {
	}

	private final void abortAllPrefetching() {
		try {
			if (this.prefetchProcess != null) {
				this.prefetchProcess.abortAllPrefetching();
				this.prefetchProcess.clearPrefetchRecord();
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public final Object getBackgroundImage() {
		return this.backgroundImage;
	}

	public final Object[] getBackgroundImages() {
		return this.backgroundImages;
	}

	private final void performPrefetch(int page, boolean thumbnails) {
		try {
			// Nothing is fetched when both prefetch counts are 0, no document is open, or the page
			// is below 1. Only documents with more than one page are prefetched.
			if (((getInt(jiDocumentConfig.PREFETCH_PAGES) == 0)
					&& (getInt(jiDocumentConfig.PREFETCH_THUMBS) == 0))
					|| (!isDocumentOpen()) || (page <= 0)) {
				return;
			}
			if (getNumPages() > 1) {
				if (this.prefetchProcess == null) {
					// The prefetcher is created lazily on first use and reused afterwards.
					this.prefetchProcess = new jiPrefetch();
				}
				this.prefetchProcess.performPrefetch(page, thumbnails, this,
						this.parentId, getInt(jiDocumentConfig.PREFETCH_PAGES),
						getInt(jiDocumentConfig.PREFETCH_THUMBS),
						getInt(jiDocumentConfig.PREFETCH_SETTLE_TIME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final URL getServerSearchURL(jiSearchingCriteria criteria,
			boolean flag) {
		return this.document.getServerSearchURL(criteria, flag);
	}

	public final Object getCustomPage(int page, boolean flag) {
		return this.document.getCustomPage(page, flag);
	}

	public final boolean isPrefetchSuitable() {
		boolean suitable = true;
		if (!isDocumentOpen()) {
			suitable = false;
		}
		if (this.openingDoc) {
			suitable = false;
		}
		if (this.closing) {
			suitable = false;
		}
		// closed starts true, so prefetching is unsuitable until a document has been opened.
		if (this.closed) {
			suitable = false;
		}
		return suitable;
	}

	protected void clearStates() {
		try {
			this.states = null;
			this.document.clearAnnotationLabel();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public boolean isPageNowDrawn() {
		return this.pageNowDrawn;
	}

	private void setPageInThread(final int page, final String caller) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(this.parentId, "setPageInThreadA: " + page + ", "
					+ caller);
		}
		// Despite the name, the page is set on the calling thread. Nothing happens when no
		// document is open or the page is already current.
		if ((!isDocumentOpen()) || (page == getPage())) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
				if (page == getPage())
					jiLogManager.logText(this.parentId, "setPage:  Already on page: "
							+ page);
				else {
					jiLogManager.logText(this.parentId, "setPage: Document not open");
				}
			}

			return;
		}
		this.pageNowDrawn = false;

		waitForWorker();

		clearStates();
		this.document.setStates(null);

		// The lock is taken only after the worker wait and the state reset. setPageAction normally
		// releases it early, so the finally here usually finds it free.
		this.settingPageInThread.lock();
		try {
			setPageAction(page, true);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		} finally {
			if (this.settingPageInThread.isHeldByCurrentThread())
				this.settingPageInThread.unlock();
		}
	}

	private void setPageAndViewInThread(int page, int newView) {
		if ((!isDocumentOpen())
				|| ((page == getPage()) && (newView == getView()))) {
			return;
		}
		waitForWorker();

		this.newPage.set(page);
		this.newView = newView;
		try {
			// Generation stays off while the page is set; setPageAction turns it back on before
			// the new view mode is applied.
			setPageAction(this.newPage.get(), false);
			setViewMode(this.newView);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private void releaseUtilRecources(String id) {
		if (jiLogManager.showClose) {
			jiLogManager.logText(this.parentId,
					"Release util resources in separate thread");
		}
		try {
			jiUtil.releaseResources(id);
		} catch (Exception e) {
		}
	}

	private void setDrawEnabled(boolean enabled) {
		try {
			this.document.setDrawEnabled(enabled);
			this.document.setGenerateEnabled(enabled);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private void saveDocument(boolean flag) throws Exception {
		saveAction(this.saveFilename, this.saveFilenameFormat, flag);
	}

	private void printPageInThread() {
		waitForWorker();

		// The page number is captured before the worker starts, so the page current at request
		// time is printed.
		this.printPageNum = getPage();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(8));
	}

	private void printSelectedInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(17));
	}

	private void printDocInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(9));
	}

	private void printVisibleInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(18));
	}

	private void printTransformedInThread() {
		waitForWorker();
		this.workingThread = jiThreadFactory.createAndStart(this.parentId,
				new jiWorkerThread(24));
	}

	private void setFlipInThread(int flip) {
		try {
			setFlipAction(flip);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private void setFlipRelativeInThread(int flip) {
		try {
			setFlipRelativeAction(flip);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private void setViewInThread(int newView) {
		// The view is set at once when the class is not started, a command is running, no document
		// is open, or it is closing. Otherwise it runs on a new worker thread.
		if ((!this.started) || (this.processingCommand) || (!isDocumentOpen())
				|| (this.closingAction)) {
			try {
				setViewModeAction(newView);
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		} else {
			waitForWorker();
			// newView must be stored before the worker starts, because the worker reads the field.
			this.newView = newView;
			this.workingThread = jiThreadFactory.createAndStart(this.parentId,
					new jiWorkerThread(3));
		}
	}

	private void setEnhanceStateAndModeInThread(int mode, boolean state) {
		try {
			setEnhanceStateAndModeAction(state, mode);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private void generateInThread() {
		try {
			this.document.generate();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private void waitForPrevThread() {
		try {
			// The loop takes at most five sleeps (50 down to 0 in steps of 10) and stops early
			// once appletClosing clears.
			int remaining = 50;
			while ((remaining > 0) && (this.appletClosing)) {
				jiBaseUtil.sleep(0, 26, this.parentId);

				remaining -= 10;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	private final boolean saveFocusButton() {
		boolean saved = true;
		try {
			jiUtil2.saveFocus(this.parentId, this);
		} catch (Exception e) {
			// false tells the caller that saving the focus threw.
			saved = false;
		}
		return saved;
	}

	public void print(Graphics graphics) {
		try {
			if (this.document != null) {
				initPrintHeader();
				this.document.print(graphics);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void disableApplet() {
		try {
			// The button block is set before the handler is disabled.
			this.blockButtonAccess = true;
			this.document.setEnabled(false, true);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public final void reEnableApplet() {
		try {
			this.blockButtonAccess = false;
			// Annotation buttons are enabled before the handler itself.
			enableAnnotationButtons(true);

			this.document.setEnabled(true);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public String getPageURL0Based(int pageIndex) {
		try {
			return this.document.getPageURL0Based(pageIndex);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
		// The index is 0-based; "Unknown" is returned when the lookup throws.
		return "Unknown";
	}

	public String getAttachmentId() {
		return this.attachmentId;
	}

	public final int getLastPage() {
		return this.lastPage;
	}

	public final int getPage() {
		return this.document.getPage();
	}

	public final int getNumPages() {
		if (this.document != null) {
			return this.document.getNumPages(false);
		}
		// -1 means there is no handler; it is not a page count.
		return -1;
	}

	public final int getNumPages(boolean flag) {
		if (this.document != null) {
			return this.document.getNumPages(flag);
		}
		return -1;
	}

	public final int getNumPages(int page) {
		return this.document.getNumPages(true, page);
	}

	public final int getImageWidth() {
		return this.document.getImageWidth();
	}

	public final int getImageHeight() {
		return this.document.getImageHeight();
	}

	public final Rectangle getDisplayBounds() {
		return this.document.getDisplayBounds();
	}

	public final int getFillOrder() {
		try {
			jiImageHeader imageHeader = this.document.getImageHeader();
			if (imageHeader == null) {
				return 0;
			}
			// A missing header or any exception gives 0.
			return (int) imageHeader.fillOrder;
		} catch (Exception e) {
		}
		return 0;
	}

	public final int getXResolution() {
		try {
			jiImageHeader imageHeader = this.document.getImageHeader();
			if (imageHeader == null) {
				return 0;
			}
			// The resolution is truncated to an int, and 0 means unknown.
			return (int) imageHeader.getXResolution();
		} catch (Exception e) {
		}
		return 0;
	}

	public final int getYResolution() {
		try {
			jiImageHeader imageHeader = this.document.getImageHeader();
			if (imageHeader == null) {
				return 0;
			}
			return (int) imageHeader.getYResolution();
		} catch (Exception e) {
		}
		return 0;
	}

	public final boolean isText() {
		if (this.document != null) {
			return this.document.isText();
		}
		return false;
	}

	public final boolean isTextLimited() {
		if (this.document != null) {
			return this.document.isTextLimited();
		}
		return false;
	}

	public final String getFormat() {
		return this.document.getFormat();
	}

	private boolean isAnnEditEnabled() {
		int viewAllowed = 0;
		int notFolded = 0;
		// Editing requires an open document, no timeout, a view other than 5 or 6, unfolded
		// annotations, annotate permission and a loaded image.
		if ((this.document != null) && (isDocumentOpen()) && (!this.timedOut)) {
			int viewMode = this.document.getViewMode();
			if ((viewMode != 5) && (viewMode != 6)) {
				viewAllowed = 1;

				notFolded = isAnnotsFolded() ? 0 : 1;
			}
		}
		return (viewAllowed != 0) && (notFolded != 0) && (isAnnotateAllowed()) && (isImageLoaded());
	}

	public void setPrintingStickyNoteText(boolean printText) {
		try {
			boolean value = printText;
			// A stored preference overrides the argument, which serves only as its default.
			if (getPrefs() != null) {
				value = getPrefs().getValueBoolean("printStickyNotesText",
						printText);
			}
			if (this.document != null) {
				this.document.setPrintingStickyNoteText(value);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public void setPrintStickyMenus(boolean printStickyMenusAllowed) {
		this.printStickyMenusAllowed = printStickyMenusAllowed;
	}

	public void setPrintStickyNotes(boolean printNotes) {
		try {
			boolean value = printNotes;
			// Here too the stored preference, when present, wins over the argument.
			if (getPrefs() != null) {
				value = getPrefs().getValueBoolean("printStickyNotes",
						printNotes);
			}
			if (this.document != null) {
				this.document.setPrintingStickyNote(value);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
	}

	public boolean getPrintingStickyNotes() {
		// This reports true when there is no handler.
		boolean printing = true;
		if (this.document != null) {
			printing = this.document.getPrintingStickyNotes();
		}
		return printing;
	}

	private final void releaseToolbars() {
		try {
			if (jiLogManager.showClose) {
				jiLogManager.logText(this.parentId, this.docIsNewWindow
						+ ": RelTool1");
			}
			releaseControls();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}
		// This is set even when releasing the controls fails.
		this.newFnModeButton = true;
	}
}

package ji.document;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiThreadFactory;
import ji.filter.jiFilter;
import ji.image.jiImageHeader;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiClipEvent;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocHandler extends jiPanel implements jiStatusListener,
		jiPageListener, jiDisplayListener, jiClipListener, ActionListener, jiDispatchListener, jiNavigationListener {
	public jiFilter fileFilter;
	public jiFilter openingFilter;
	private boolean wasInvisible = true;
	private int page;
	private Set<jiStatusListener> jiStatusListeners;
	final ji.image.api.jiImageHandler fullPage;
	private int viewMode = -1;
	private Set<jiDisplayListener> jiDisplayListeners;
	private Set<jiClipListener> jiClipListeners;
	private int lastScale = -1;
	private boolean updateFP;
	private boolean generateEnabled = false;
	private boolean appStarted;
	private boolean setFullPage = false;
	jiDocument parent;
	private boolean updatingDisplay;
	private boolean docBusy;
	private boolean appletStopped;
	private boolean abortingAction;
	public String parentId;
	private jiImageHeader sepHeader;
	private jiFilter sepFilter;
	private AtomicBoolean splitResizing = new AtomicBoolean(false);
	private jiResizeThread resizeThread = null;
	private int splitWidth = -1, splitHeight = -1;
	private int oldSplitWidth, oldSplitHeight;
	private jiPageEvent delayedPageEvent;
	private jiDispatcher eventDispatcher;
	private jiFilter origFilter;
	private jiFilter origThumbsFilter;
	private jiFilter origSepFilter;
	private jiImageHeader origHeader;
	private jiImageHeader origThumbsHeader;
	private jiImageHeader origSepHeader;
	private boolean loadedAndIsTIFCompatible[];
	
	/**
	 * Runs the polling loop behind a split drag. One instance is reused for every drag, so run()
	 * may be entered again after it finishes.
	 */
	class jiResizeThread implements Runnable {
		private AtomicBoolean running = new AtomicBoolean(false);
		@Override
		public void run() {

			// Only one run may be active at a time. A second start while the loop is going returns
			// at once and leaves the active loop in charge.
			if (!running.compareAndSet(false, true))
				return;

			try {
				try {
					resizeSplitStart();
					// keep resizing while the split is being dragged
					while (splitResizing.get() && !closing && isOpened()) {
						jiBaseUtil.sleep(35, 130, parentId); 
						resizeSplitNow();
					}

				} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				} finally {
					// resizeSplitEnd runs even after an exception, so rendering is always
					// re-enabled after a drag.
					resizeSplitEnd();
				}
			} finally {
				// Cleared last, after resizeSplitEnd, so a new thread cannot start while the
				// previous drag is still being finished.
				running.set(false);
			}

		}

		public boolean isRunning() {
			return running.get();
		}

	}

	/**
	 * Each filter is closed in its own try, so one failed close does not keep the others open. A
	 * field is set to null only after its close succeeds.
	 */
	private final void freeOrigFilters() {

		try {

			if (origFilter != null) {

				origFilter.close(origHeader, parent);
				origFilter = null;
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		try {
			if (origThumbsFilter != null) {

				origThumbsFilter.close(origThumbsHeader, parent);
				origThumbsFilter = null;
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		try {
			if (origSepFilter != null) {

				origSepFilter.close(origSepHeader, parent);
				origSepFilter = null;
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

	}

	/**
	 * The original filters are released first. When fileFilter is set, openingFilter is set to
	 * null without being aborted or closed. All steps share one try, so a failure in an early
	 * close skips the rest, including sepFilter.
	 */
	private final void closeFilter() {
		freeOrigFilters();
		try {
			final jiImageHeader h = fullPage.getImageHeader();
			if (fileFilter != null) {
				fileFilter.abort(h);
				fileFilter.close(h, parent);
				fileFilter = null;
			} else if (openingFilter != null) {
				openingFilter.abort(h);
				openingFilter.close(h, parent);
			}
			openingFilter = null;
			if (sepFilter != null) {
				sepFilter.close(sepHeader, parent);
				sepFilter = null;
			}

		} catch (Throwable e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final boolean isPossibleWangAnnotationsToSave(int page) {
		// Returns false for a null table or an index outside it; it never throws.
		if (loadedAndIsTIFCompatible == null || page < 0 || page >= loadedAndIsTIFCompatible.length)
			return false;

		return loadedAndIsTIFCompatible[page];
	}

	/**
	 * With null pages, the result has one entry for the whole file. With onePage, only the
	 * selected pages are checked and the others stay false. Otherwise every entry gets the same
	 * whole-file answer.
	 */
	public boolean[] canSaveAnnotationsInFilter(boolean[] pages, boolean onePage) {
		boolean canSaveAnnotationsInFilter = false;
		boolean[] a = null;
		if (pages == null) {
			a = new boolean[1];
			a[0] = canSaveAnnotationsInFilter();
		} else {
			a = new boolean[pages.length];
			if (onePage) {
				for (int i = 0; i < pages.length; i++) {
					if (pages[i]) {
						a[i] = canSaveAnnotationsInFilter(i, onePage);
					}
				}
			} else {
				canSaveAnnotationsInFilter = canSaveAnnotationsInFilter();
				for (int i = 0; i < pages.length; i++) {

					a[i] = canSaveAnnotationsInFilter;
				}
			}
		}
		return a;
	}

	public boolean canSaveAnnotationsInFilter(int page, boolean oneFile) {
		boolean ret = false;
		if (oneFile) {
			ret = isPossibleWangAnnotationsToSave(page);
		} else {
			ret = canSaveAnnotationsInFilter();
		}
		return ret;
	}

	public boolean canSaveAnnotationsInFilter() {
		boolean val = false;
		if (fileFilter != null) {
			val = fileFilter.canSaveAnnotations();
		}
		return val;
	}

	public final void setAppletStopped(boolean appletStopped) {
		this.appletStopped = appletStopped;
	}

	public boolean isWangAnnotationsChanged(jiAnnotations annotations, boolean onePage, int[] pages) {
		boolean annotationsChanged = false;

		boolean multipleFiles = isMultipleFiles();
		if (annotations != null) {
			jiKeyEnumeration keys = annotations.getKeys();
			// Modes 0 and 8 count any annotation with source 1 as a change. On FileNET only those
			// with status 1 count.
			if (jiUtil.getAnnotationWritingMode(onePage, parentId) == 0
					|| jiUtil.getAnnotationWritingMode(onePage, parentId) == 8) {

				// Reads one key per item, so the key enumeration must hold at least getCount()
				// entries. The loop stops at the first change found.
				for (int i = 0; i < annotations.getCount() && !annotationsChanged; i++) {
					jiAnnotationItem item = (jiAnnotationItem) annotations.getAnnotation(keys.nextElement());
					
					if (item.getSource() == 1) {
						if (pages == null) {
							if (parent.isFileNET()) {
								if (item.getStatus() == 1) {
									annotationsChanged = true;
								}
								
							} else {
								annotationsChanged = true;
							}
							
						} else {
							
							int page = item.getPageNumber(-1);
							for (int j=0;j<pages.length;j++) {
								if (pages[j] == page) {
									annotationsChanged = true;
								}
								
							}
							
						}
						
					} 
					
				}
				
			} else {
				boolean isAppendMode = jiUtil.getAnnotationWritingMode(onePage, parentId) == 1;
				
				for (int i = 0; i < annotations.getCount() && !annotationsChanged; i++) {
					jiAnnotationItem item = (jiAnnotationItem) annotations.getAnnotation(keys.nextElement());
					if (item.getSource() == 1) {
						if (pages == null) {
							annotationsChanged = item.getStatus() == 1;
						} else {
							
							int page = item.getPageNumber(-1);
							for (int j=0;j<pages.length;j++) {
								if (pages[j] == page) {
									annotationsChanged = item.getStatus() == 1;
								}
								
							}
							
						}
					
					} else if (item.getSource() == 0) {
						int page = item.getPageNumber(-1);
						if (pages == null) {
							
							// The item's page is passed as page - 1, the index into
							// loadedAndIsTIFCompatible. An unknown page (-1) becomes -2, which
							// that lookup treats as out of range and reports false.
							annotationsChanged = item.getStatus() != 0 && this.canSaveAnnotationsInFilter(page-1
										,multipleFiles) && jiAnnotationParser.isValidWangAnnotationType(item.getType());
						} else {
							for (int j=0;j<pages.length;j++) {
								if (pages[j] == page && this.canSaveAnnotationsInFilter(page -1,multipleFiles)) {
									
									annotationsChanged = item.getStatus() != 0 && jiAnnotationParser.isValidWangAnnotationType(item.getType());
								}
								
							}
							
						}
						
					}
				}
				// Deleted annotations are checked only when no live annotation reported a change.
				if (!annotationsChanged) {
					jiKeyEnumeration deleteKeys = annotations.getDeletedKeys();
					while (deleteKeys.hasMoreElements() && !annotationsChanged) {
						jiAnnotationItem item = annotations.getDeletedAnnotation(deleteKeys.nextElement());
						if (jiAnnotationParser.isValidWangAnnotationType(item.getType())) {
							
							if (pages == null) {
								annotationsChanged = true;
							} else {
								int page = item.getPageNumber(-1);
								for (int j=0;j<pages.length;j++) {
									if (pages[j] == page && this.canSaveAnnotationsInFilter(page -1,multipleFiles)) {
										annotationsChanged = true;
									}
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			 
		}
		
		return annotationsChanged;
		
	}

	private final void generateFullPage() {
		generateFullPage(page);

	}

	private final void generateFullPage(int page) {
		if (appletStopped)
			return;
		if (appStarted) {
			generateFullPageAction(page);
		}
	}

	private final void generateFullPageAction(int page) {
		if (appletStopped)
			return;
		if ((appStarted)
				&& generateEnabled
				&& isOpened()) {

			try {

				// Moving to a new page forces setPage. If setPage throws, setFullPage stays true
				// and the next call tries again.
				if ((fullPage.getPage() != page)) {
					setFullPage = true;
				}

				if (setFullPage) {

					fullPage.setPage(page, lastScale);
					setFullPage = false;
				}

				// View modes 5 and 6 set the page but do not generate the full page.
				if ((viewMode != 5) && (viewMode != 6)) {
					fullPage.generate(true);
				}

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}

	}

	private final void reworkThumbnail(int page, boolean checkScheduler) {
		

	}

	private final void reworkThumbnails(final Iterator<Integer> pages, final boolean checkScheduler) {

		

	}

	private final void reworkThumnailInThread(final int page, final boolean checkScheduler) {
		if (appletStopped)
			return;
		reworkThumbnailsInThread(Collections.singleton(page).iterator(), checkScheduler);
	}

	private final void reworkThumbnailsInThread(final Iterator<Integer> pages, final boolean checkScheduler) {
		

	}

	private final void generateThumbs() {
		
		
		
	}

	public final void makeThumbnailVisible(int page) {
		
		

	}

	public final void setStatus(jiStatusEvent statusEvent) {

		if (appletStopped)
			return;

		// Each event is handled once per handler. Id 14 goes only to the parent, id 4 goes to the
		// parent and both views, and other ids go only to the views.
		if (!statusEvent.isConsumed(this)) {
			statusEvent.consume(this);
			if (statusEvent.getId() == 14) {

				if (parent != null) {
					parent.statusChanged(statusEvent);
				}
			} else if (statusEvent.getId() == 4) {
				if (parent != null) {
					parent.statusChanged(statusEvent);
				}

				setThumbnailStatus(statusEvent);
				setFullPageStatus(statusEvent);

			} else {

				setThumbnailStatus(statusEvent);
				setFullPageStatus(statusEvent);
			}
		}

	}

	private final void setFullPageStatus(jiStatusEvent statusEvent) {
		if (appletStopped)
			return;

		// Events relayed by agent 1 are not sent back to the full page.
		if (statusEvent.getRelayAgentId() != 1) {
			fullPage.setStatus(statusEvent);
		}
	}

	private final void setThumbnailStatus(jiStatusEvent statusEvent) {
		

	}

	public final void updateThumbs() {
		

	}

	@Override
	public final void dispatchEvent(jiDispatchEvent event) {
		Object obj = event.getObject();
		if (obj instanceof jiStatusEvent) {
			fireStatusChanged((jiStatusEvent) event.getObject());
		} else if (obj instanceof jiDisplayEvent) {

			// Id 62 re-applies the current view mode instead of reaching the listeners.
			if (((jiDisplayEvent) obj).getId() == 62) {
				setViewMode(getViewMode(), true);
			} else {

				fireDisplayUpdateAction((jiDisplayEvent) event.getObject());
			}
		} else if (obj instanceof jiClipEvent) {
			fireClipUpdateAction((jiClipEvent) event.getObject());
		} else if (obj instanceof jiPageEvent) {
			firePageChangedAction((jiPageEvent) event.getObject());
		}
	}

	final void fireDisplayUpdate(jiDisplayEvent displayEvent) {
		// Priority events skip the queue. When dispatching is enabled but there is no dispatcher,
		// the event is dropped. Id 47 is queued with priority.
		if (displayEvent.isPriorityEvent()) {
			fireDisplayUpdateAction(displayEvent);
		} else if (jiUtil.isDispatchHandlerEnabled(parent)) {
			boolean isPriorityEvent = false;
			if (displayEvent.getId() == 47) {
				isPriorityEvent = true;
			}
			if (eventDispatcher != null)
				eventDispatcher.addToQueue(new jiDispatchEvent(this, displayEvent, isPriorityEvent));
		} else {

			fireDisplayUpdateAction(displayEvent);
		}
	}

	private final void fireDisplayUpdateAction(jiDisplayEvent displayEvent) {
		updatingDisplay = true;
		try {

			if (jiDisplayListeners != null) {
				for (jiDisplayListener listener : jiDisplayListeners) {
					// Once a listener consumes the event, the listeners after it do not receive
					// it.
					if (!displayEvent.isConsumed()) {
						listener.displayUpdate(displayEvent);
					}

				}

			}

		} finally {
			updatingDisplay = false;
		}
	}

	private final void fireStatusChanged(jiStatusEvent event) {
		try {

			// Status ids 5, 6 and 7 are dropped here. They do not reach setStatus or any listener.
			if (event.getId() == 5 || event.getId() == 7
					|| event.getId() == 6) {
				return;
			}
			setStatus(event);
			if (jiStatusListeners != null) {
				for (jiStatusListener listener : jiStatusListeners) {
					listener.statusChanged(event);
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

	}

	public final String fireJSEvent(int eventId, String dataForJS, boolean abort) {
		try {
			// When abort is true, nothing is sent to the full page and null is returned. Null is
			// also returned after a logged exception.
			if (abort) {
				return null;
			}
			return fullPage.fireJSEvent(eventId, dataForJS);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		return null;
	}

	@Override
	public final void statusChanged(jiStatusEvent statusEvent) {

		if (jiUtil.isDispatchHandlerEnabled(parent)) {
			if (eventDispatcher != null)
				eventDispatcher.addToQueue(new jiDispatchEvent(this, statusEvent,
						statusEvent.getId() == 4));
		} else {

			fireStatusChanged(statusEvent);
		}

	}

	@Override
	public final void pageChanged(jiPageEvent pageEvent) {
		if (docBusy)
			return;
		// Id 7 is not handled here. The last one is kept and replayed when a display event with id
		// 8 arrives. A newer id 7 replaces an older one.
		if (pageEvent.getId() == 7) {
			delayedPageEvent = pageEvent;
		} else if (pageEvent.getId() == 3) {
			try {

				// The page is read before firing the event and stored only after firePageChanged
				// returns. If it throws, page keeps its old value.
				int previousPage = pageEvent.getPage();
				firePageChanged(pageEvent);
				page = previousPage;
				selectPageFocus(page);

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}

		} else if (pageEvent.getId() == 10) {
			if (parent != null) {
				parent.showFindResult(pageEvent.getFindSelectionId());
			}

		} else if (pageEvent.getId() == 8) {
			try {
				pageEvent.getPage();

				firePageChanged(pageEvent);

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		} else if (pageEvent.getId() == 2) {
			firePageChanged(pageEvent);
		} else if (pageEvent.getId() == 9) {
			firePageChanged(pageEvent);
		} else {
			firePageChanged(pageEvent);
		}

	}

	@Override
	public final void clipUpdate(jiClipEvent clipEvent) {
		fireClipUpdate(clipEvent);
	}

	private final void fireClipUpdate(jiClipEvent event) {
		if (jiUtil.isDispatchHandlerEnabled(parent)) {
			if (eventDispatcher != null)
				eventDispatcher.addToQueue(new jiDispatchEvent(this, event, false));
		} else {

			fireClipUpdateAction(event);
		}
	}

	private final void fireClipUpdateAction(jiClipEvent clipEvent) {

		try {

			if (jiClipListeners != null) {
				for (jiClipListener listener : jiClipListeners) {
					if (!clipEvent.isConsumed()) {
						listener.clipUpdate(clipEvent);
					}
				}
			}

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	@Override
	public final void displayUpdate(jiDisplayEvent e) {

		try {
			if (abortingAction) {
				return;
			}

			// Id 43 starts a split drag. It is handled only outside view modes 5, 6 and 0. The
			// image is cleared and splitResizing is set before the thread starts, so the loop's
			// first check already sees the flag.
			if (e.getId() == 43
					&& viewMode != 5
					&& viewMode != 6
					&& viewMode != 0) {
				fullPage.clearImage();
				splitResizing.set(true);
				setPositionsInThread();
				return;
			}

			else if (e.getId() == 44
					&& viewMode != 5
					&& viewMode != 6
					&& viewMode != 0) {
				
				// Only the first id 44 after a drag saves the split sizes. A repeated 44 finds the
				// flag already cleared and does nothing.
				if (splitResizing.get()) {
					splitResizing.set(false);
					saveSplitWidths();
				}
				
			}
			
			
			else if ((e.getId() == 45
					&& viewMode != 5
					&& viewMode != 6
					&& viewMode != 0)) {
				return;
			}

			else if ((e.getId() == 46
					&& viewMode != 5
					&& viewMode != 6
					&& viewMode != 0)) {
				return;
			}

			else if (e.getId() == 8
					&& viewMode != 5
					&& viewMode != 6) {
				
				// Replays a page event parked by pageChanged as an id 3 event. It is cleared
				// afterwards, so it is replayed at most once, even if pageChanged drops it because
				// the document is busy.
				if (delayedPageEvent != null) {
					updateFP = true;
					pageChanged(new jiPageEvent(
							delayedPageEvent.getSource(), 3,
							delayedPageEvent.getPage(), delayedPageEvent.getModifiers()));
					delayedPageEvent = null;
				}
				if (updateFP) {

					updateFP = false;
				}
			}

			else if (e.getId() == 8) {
				if (delayedPageEvent != null) {
					updateFP = false;
					pageChanged(new jiPageEvent(
							delayedPageEvent.getSource(), 3,
							delayedPageEvent.getPage(), delayedPageEvent.getModifiers()));
					delayedPageEvent = null;
				}
				if (viewMode == 5 || viewMode == 6) {
					fireDisplayUpdate(new jiDisplayEvent(this, 3,
							getPage()));
					fireDisplayUpdate(new jiDisplayEvent(this,
							50, getPage()));
				}

			}

			else if (e.getId() == 15) {
				generateThumbs();

				fireDisplayUpdate(e);

			}

			else if (e.getId() == 48) {

				// Id 48 is ignored in view modes 6 and 0.
				if (viewMode == 6
						|| viewMode == 0) {
					return;
				}
				updateFP = false;

			}

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

	}

	public final void showStatus(String value) {

		jiStatusEvent e = new jiStatusEvent(this, 1, value);

		if (jiUtil.isDispatchHandlerEnabled(parent)) {

			if (eventDispatcher != null) {

				eventDispatcher.addToQueue(new jiDispatchEvent(this, e, false));

			}

		} else {

			fireStatusChanged(e);
		}

	}

	public final void showPercent(int value) {

		jiStatusEvent e = new jiStatusEvent(this, 1, value
				+ "");

		if (jiUtil.isDispatchHandlerEnabled(parent)) {

			if (eventDispatcher != null) {

				// Percent updates are queued with priority. Plain status text is not.
				eventDispatcher.addToQueue(new jiDispatchEvent(this, e, true));

			}

		} else {

			fireStatusChanged(e);
		}

	}

	public final boolean isImageDrawn() {
		return fullPage.isImageDrawn();
	}

	private void setVisibleZones() {
		setVisibleZones(-1);
	}

	private void setVisibleZones(int page) {

		setVisibleZonesAction(page);

	}

	private void setVisibleZonesAction(int page) {

	}

	private void prepareThumbsPanel(int page, int firstPage) {

	}

	private final boolean isFPBusy() {
		return fullPage.isRenderBusy()
				|| fullPage.isGeneratingDib()
				|| fullPage.isGenerateBusy();
	}

	private void setPositions() {
		setPositions(-1);
	}

	private void setPositions(int page) {
		boolean filterAbort = false;

		try {

			setVisibleZones(page);
			try {
				// wasInvisible is cleared the first time the panel has a non-zero width.
				if (getSize().width > 0 && wasInvisible) {

					wasInvisible = false;

				}

			} catch (Exception e) {

				jiLogManager.handleException(parentId, e);
			}
		} finally {
			if (filterAbort) {
				fullPage.clearFilterAbort();
			}
		}
	}

	private final void setPositionsInThread() {
		try {

			if (resizeThread == null)
				resizeThread = new jiResizeThread();

			// A new thread is started only when the reused runnable is idle. While a drag is in
			// progress, repeated id 43 events start nothing more.
			if (!resizeThread.isRunning()) {
				jiThreadFactory.createAndStart(parentId, resizeThread, 1);
			}
		} catch (Exception e) {
			
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void resizeSplitStart() {
		try {
			// Keeps the split size from before the drag. Rendering stays off until resizeSplitEnd
			// turns it back on.
			oldSplitWidth = splitWidth;
			oldSplitHeight = splitHeight;
			
			fullPage.setRenderPermitted(false);

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private final void resizeSplitEnd() {
		try {
			fullPage.setRenderPermitted(true);
			fullPage.setGenerateEnabled(true);
			
			generate();
			

		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

}

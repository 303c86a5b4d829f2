package ji.document;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import ji.awt.jiThreadFactory;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * A component that can be used to view a document. The main image handler
 * is the component named fullPage; a document which has multiple pages has a
 * current page number held in the page variable.
 */
public class jiDocHandler extends jiPanel implements jiStatusListener, jiPageListener, jiDisplayListener, jiClipListener, ActionListener,
        jiDispatchListener, jiNavigationListener {

	final ji.image.api.jiImageHandler fullPage;

	/** So we can check document is valid after load. */
	public Object currentDoc;

	/** File reader; closed when the resources are released. */
	public jiFileRead ras;

	boolean isDisplayAttachment;

	class jiBoundsThread implements Runnable {

		boolean repeat = false;

		public void doRepeat() {
			repeat = true;
		}

		public void run() {
			try {
				repeat = true;
				// The loop runs at least once, and a doRepeat() call during a pass buys exactly
				// one more pass, so resizes that arrive while one is running are merged rather
				// than starting new threads. Setting stop ends it after the current pass.
				while (repeat && !stop) {
					repeat = false;
					setPositions();
					setGenerateEnabled(true);
					generate();
				}
			} catch (Exception ex) {
				jiLogManager.handleException(parentId, ex);
			} finally {
				// Clearing the reference, even after an exception, lets the next
				// startBoundsThread() create a fresh thread instead of signalling a finished one.
				boundsThread = null;
			}
		}
	}

	private int page;

	/** Registered status listeners. */
	private Set<jiStatusListener> jiStatusListeners;

	private int minimumWidth = 30;
	private int minimumHeight = 30;

	private Set<jiPageListener> jiPageListeners;

	private Set<jiDisplayListener> jiDisplayListeners;

	private Set<jiClipListener> jiClipListeners;

	private boolean thumbsInitialised;

	private jiCacheFile fileCache;

	private boolean settingMode;

	jiDocument parent;

	public jiNetCache netCache;

	public String parentId;

	private jiBoundsThread boundsThread;

	private jiPrefs prefs;

	private jiDispatcher eventDispatcher;

	private boolean released;

	/**
	 * Releases the resources allocated by this document handler. Note the
	 * reference to the parent document is also set to null.
	 */
	public void releaseResources() {
		if (!released) {
			try {
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel1");

				// Marked released before teardown starts, so a later call skips this block even if
				// a step below throws part way.
				released = true;
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel2");

				if (eventDispatcher != null) {
					eventDispatcher.removeDispatchListener(this);
					eventDispatcher.releaseResources();
					eventDispatcher = null;
				}

				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel51");

				if (jiStatusListeners != null) jiStatusListeners.clear();
				if (jiDisplayListeners != null) jiDisplayListeners.clear();
				if (jiClipListeners != null) jiClipListeners.clear();
				if (jiPageListeners != null) jiPageListeners.clear();

				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel6");

				// Listeners are detached from fullPage before its resources are freed, so it sends
				// no further events to this handler.
				fullPage.removejiStatusListener(this);
				fullPage.printEnd();
				fullPage.removejiDisplayListener(this);
				fullPage.removejiClipListener(this);
				fullPage.removeActionListener(this);
				remove(fullPage.asComponent());
				fullPage.releaseResources();
				if (prefs != null) {
					prefs.releaseResources();
					prefs = null;
				}
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel8");

				if (ras != null) {
					ras.close();
					ras = null;
				}
				if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel9a");

				super.releaseResources();

			} catch (Exception ex) {
				jiLogManager.handleException(parentId, ex);
			}
		}
		// These steps run on every call, not only the first.
		parent = null;
		try {
			if (netCache != null) netCache.releaseResources();
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		if (jiLogManager.showClose) jiLogManager.logText(parentId, "Doc-Rel10");

	}

	private final void addThumbsToolPanel() {
	}

	private final void addSearchToolPanel() {
	}

	private final void addSplitBar() {
	}

	private final void setSplitBarVisible(boolean visible) {
	}

	public final void setDisplaySelected(boolean display) {
	}

	public final boolean isDisplaySelected() {
		return false;
	}

	public final void setMinimumWidth(int minimumWidth) {
		this.minimumWidth = minimumWidth;
	}

	public final int getMinimumWidth() {
		return minimumWidth;
	}

	public final void setMinimumHeight(int minimumHeight) {
		this.minimumHeight = minimumHeight;
	}

	public final int getMinimumHeight() {
		return minimumHeight;
	}

	public final Dimension getMinimumSize() {
		return new Dimension(minimumWidth, minimumHeight);
	}

	public final Dimension getPreferredSize() {
		// The preferred size is always the minimum size, 30 by 30 unless changed.
		return getMinimumSize();
	}

	public final void setThumbsText(boolean set) {
	}

	public void setThumbnailSize(Dimension dim) {
	}

	public Dimension getThumbnailSize() {
		return new Dimension(0, 0);
	}

	public final void setBounds(int x, int y, int w, int h) {
		try {
			// Generation stays off while the bounds change and is turned back on only for a usable
			// rectangle, meaning a non-negative origin and a positive size.
			setGenerateEnabled(false);
			getBounds();
			super.setBounds(x, y, w, h);
			if (!settingMode) {
				if (x >= 0 && y >= 0 && w > 0 && h > 0) startBoundsThread();
			} else {
				// While settingMode is set, positions are laid out synchronously here and
				// generate() is not called.
				if (x >= 0 && y >= 0 && w > 0 && h > 0) {
					setGenerateEnabled(true);
					setPositions();
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	public final void startBoundsThread() {
		if (jiConfig.isSet(jiConfig.USE_STARTBOUNDS_THREAD, parentId)) {
			// Only one bounds thread exists at a time; while it is alive, further requests just
			// mark it to repeat.
			if (boundsThread == null) {
				boundsThread = new jiBoundsThread();
				jiThreadFactory.createAndStart(parentId, boundsThread);
			} else boundsThread.doRepeat();
		} else {
			jiUtil2.invokeLater(new Runnable() {

				public void run() {
					setPositions();
					setGenerateEnabled(true);
					generate();
				}
			}, true, parentId);
		}
	}

	public final void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	private final void initializeCache(Object doc) throws Exception {
		/* Fetch the cache file on first use. */
		if (fileCache == null) fileCache = jiCacheFile.getCacheFile(parentId);
	}

	public final void cacheClearDown() {
		cacheClearDownAction();
	}

	/**
	 * Failures are printed, not thrown to the caller.
	 */
	private final void cacheClearDownAction() {
		try {
			if (fileCache != null) fileCache.emptyCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final void raiseNotOpen() throws Exception {
		if (currentDoc == null) throw new Exception(strRes(1084));
	}

	private final String getReadingMessage() {
		return getReadingMessage(false);
	}

	private final String getReadingMessage(boolean single) {
		// With multiple files the page number is appended, so page 3 gives the message text
		// followed by " 3...".
		if (isMultipleFiles() && !single) return strRes(1095) + " " + page + "...";
		else return strRes(1093);
	}

	private final String getConnectingMessage() {
		return getConnectingMessage(false);
	}

	private final String getConnectingMessage(boolean single) {
		if (isMultipleFiles() && !single) return strRes(1094) + " " + page + "...";
		else return strRes(1092);
	}

	public final boolean isPageError() {
		return fullPage.isPageError();
	}

	public final URL getFirstPageURL(URL url, int type) throws Exception {
		URL urlRet = url;
		try {
			boolean notErrorPage = true;
			String sUrl = url + "";
			// Matching ignores case. Error-page URLs are returned unchanged, with no page-count
			// request added.
			if (sUrl.toLowerCase().indexOf("notfound.tif") >= 0) notErrorPage = false;
			else if (sUrl.toLowerCase().indexOf("notfound.txt") >= 0) notErrorPage = false;
			else if (sUrl.toLowerCase().indexOf("openerror.tif") >= 0) notErrorPage = false;
			else if (sUrl.toLowerCase().indexOf("openerror.txt") >= 0) notErrorPage = false;

			if (!notErrorPage) return url;

			switch (type) {
				case 1 :
					// Appends the text as is, so a URL ending "?id=5" becomes
					// "?id=5&transient=getpagecount::true".
					urlRet = new URL(url + "&transient=getpagecount::true");
					break;

			}
		} catch (MalformedURLException e) {
			// A URL that cannot be built falls back to the one passed in.
			e.printStackTrace();
			return url;
		}
		return urlRet;
	}

	private void setPageError(boolean value) {
		fullPage.setPageError(value);
	}

	private final void initNetCache() {
		// The cache is created once and reports status to this handler. The checksum option is
		// applied on every call while the config flag is set.
		if (netCache == null) {
			netCache = new jiNetCache(parentId);
			netCache.addjiStatusListener(this);
		}
		if (jiConfig.isSet(jiConfig.CALCULATE_FILE_CRC32CHECKSUM, parentId) && netCache != null) netCache.setCalculateFileChecksum(true);
	}

	private final jiNetCache getThumbsNetCache() {
		return netCache;
	}

	public final void openAttachmentRootDocument(Object doc, int page, jiDocument annotations) {
		try {
			openAttachmentDocument(doc, page, annotations, false);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	public final void openAttachment(Object doc, int page, jiDocument annotations) {
		openAttachmentDocument(doc, page, annotations, true);
	}

	private final void openAttachmentDocument(Object doc, int page, jiDocument annotations, boolean display) {
		try {
			// Generation stays off during the load and is turned back on by the finally block even
			// if the load fails.
			setGenerateEnabled(false);

			isDisplayAttachment = display;
			fullPage.close();
			annotations.prepareForAttachmentLoad();
			annotations.setOriginalDocument(doc);
			boolean openError = false;
			try {
				// If the open fails, the file returned by getOpenErrorFile is opened instead, and
				// annotations are not loaded for it.
				openNewDocument(doc, null, null, page, null, null, null, annotations, false, 0, false, true);
			} catch (Exception ex) {
				openError = true;
				doc = jiUtil2.getOpenErrorFile(ex, doc, annotations, parentId);
				openNewDocument(doc, null, null, page, null, null, null, annotations, false, 0, true, true);
			}

			thumbsInitialised = false;
			if (!openError) {
				annotations.openAnnotations(doc, page, display);
			}
			setVisibleZones();
			clearSearchResults();
			setGenerateEnabled(true);
			generate();
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		} finally {
			setGenerateEnabled(true);
		}
	}

	private final void openNewDocument(Object doc, String documentName, String pageRequest, int page, Object[] pageRequests, Object thumbs, Object[] thumbList,
			jiDocument annotations, boolean asPrintJob, int page2start, boolean openIfLongTime) throws Exception {

		isDisplayAttachment = false;
		// The main-document path always clears isDisplayAttachment and passes false as the last
		// argument, while attachments pass true.
		openNewDocument(doc, documentName, pageRequest, page, pageRequests, thumbs, thumbList, annotations, asPrintJob, page2start, openIfLongTime, false);
	}

}

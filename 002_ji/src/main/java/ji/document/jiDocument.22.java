package ji.document;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationException;
import ji.annotate.jiAnnotations;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiRetrievalTextFrame;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipEvent;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * This is basic class for JInsight document
 * 
 */
public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener,
		jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener,
		jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {

	/**
	 * document data/features handler
	 */
	protected final jiDocHandler document;

	private boolean fileButtonOpen = true;
	private boolean fileButtonClose = true;
	private boolean fileButtonSave = true;
	private boolean fileButtonsAvailable = true;

	boolean docIsNewWindow;

	private boolean useCacheForAnnotations;

	private jiRetrievalTextFrame retrievalTextFrame;

	jiUpdatePanel progressInformation;

	private String retrievalText;
	private Color retrievalTextBackground;

	private boolean stopping;

	private boolean docButtonsAvailable;

	private boolean docLoaded;
	private boolean docLoadingOK;

	private boolean thumbRendered;
	private boolean pageRendered;
	private boolean pageNowDrawn;
	private boolean pageLoaded;
	private String strOpenError;

	private boolean closing;
	private boolean closed = true;
	private boolean processingE1;

	private boolean started;
	private boolean stopped;

	private boolean savingAnnots;

	private transient jiThread retrievalTextThread;

	private jiAnnotate annotationProcessor;
	private jiAnnotations separatorAnnotations;
	private jiAnnotations templateAnnotations;
	private Object separatorAnnotationsSource;
	String parentId;
	private boolean appletStopped;

	private boolean docIsLocal;

	private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);

	private boolean userAdmin;
	private String userId;

	/**
	 * dispatcher of events, currently used only in jiDocument
	 */
	jiDispatcher eventDispatcher;

	/**
	 * annotation processing error
	 */
	private String annotationError;

	private jiStatusEvent retrievalTextEvent;

	private boolean closingAction;

	/**
	 * Set from currently opened annotations
	 */
	private jiAnnotations annotations;

	/**
	 * Fetches the annotation file for pageNo through a jiNetCache and parses it. A null url
	 * returns false without firing any retrieval event. On failure with
	 * ALLOW_OPEN_WITHOUT_ANNOTATIONS set, it returns true so opening goes on without annotations.
	 * Otherwise it throws jiAnnotationException, first closing the document when openApplet is
	 * true.
	 */
	private final boolean parseAnnotationFileByURL(URL url, boolean separator, boolean template, int pageNo,
			boolean openApplet, boolean pageMode) throws Exception {
		boolean proceed = false;
		jiNetCache cache = null;

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, this.docIsNewWindow + ": Loading annotations file(URL) :  <" + url + ">");
		}

		if (url != null) {
			try {
				jiUtil2.setRetrievalText(false, null);
				jiUtil2.setRetrievalText(null);

				cache = new jiNetCache(parentId);
				cache.addjiStatusListener(this);

				LocalDocumentSource urlFile = null;
				int pageEvent;

				try {
					// annotations URL of the requested page
					URL annotURL = (URL) jiAnnotateUtils.getAnnotationsPageUrl(url, pageNo, false);
					urlFile = cache.getFile(3, annotURL, true, useCacheForAnnotations, getPageDescription(),
							strRes(1096),
							strRes(1097),
							false, this, this,
							jiConfig.isSet(jiConfig.KEEP_ANNOTS_IN_RAM, parentId), this,
							getAnnotationEncoding(),
							isSuppressEmptyMessages());

					// In page mode the retrieval events carry the page number, otherwise -1. It is
					// assigned only on success, because the catch below always rethrows.
					pageEvent = pageMode ? pageNo : -1;
				} catch (Exception e) {
					// The server error is read before rethrowing so that listeners of the failed
					// event get the message. The outer catch then decides between suppressing and
					// throwing.
					String errorMessage = cache.getServerError();
					jiAnnotateUtils.fireAnnotRetrievalFailed(this, this, pageMode ? pageNo : -1, errorMessage);
					throw e;
				}

				jiAnnotateUtils.fireAnnotRetrievalOk(this, this, pageEvent);

				if (urlFile != null) {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, this.docIsNewWindow + ": #2 Annotations file cached to :  "
								+ urlFile.getLoggingName());
					}

					proceed = parseAnnotationFileAction(urlFile, separator, template, false);

					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, this.docIsNewWindow + ": #2 Annotations parsed:  " + proceed);
					}
				}

			}
			catch (Exception excp) {
				boolean suppressMessage = suppressAnnotationErrorMessage();

				// Errors are reported only for non-separator files and only while the document is
				// still active. Failures during close or stop, or after the handler is gone, stay
				// silent.
				if (!suppressMessage && !separator && !closing && !closed && !stopping && this.document != null) {
					jiLogManager.handleException(parentId, excp);
				}

				// With the allow-open setting, a failed fetch or parse counts as success and no
				// exception leaves this method.
				proceed = suppressMessage;

				if (!proceed) {
					if (openApplet) {
						closeDocument(false);
					}

					throw new jiAnnotationException(parentId, excp, url.toString());
				}
			}
			finally {
				// The cache is released on every path, including the rethrow, since it was
				// registered with this instance as a status listener.
				if (cache != null) {
					cache.releaseResources();
				}
			}
		}
		return proceed;
	}

	public boolean suppressAnnotationErrorMessage() {
		return jiConfig.isSet(jiConfig.ALLOW_OPEN_WITHOUT_ANNOTATIONS, parentId) == true;
	}

	/**
	 * Never returns null; an unset or empty error gives "".
	 */
	public final String getAnnotationError() {
		if (jiUtil.isEmpty(annotationError)) {
			return "";
		} else {
			return annotationError;
		}
	}

	@Override
	public void setAnnotationParseError(String s) {
		this.annotationError = s;
	}

	@Override
	public String getAnnotationParseError() {
		return annotationError;
	}

	/**
	 * annotations parsed, merge & set as document/page annotations
	 * 
	 * @param parsedAnnotations
	 * @param separator
	 * @param template
	 */
	private final void processParsedAnnotations(jiAnnotations parsedAnnotations, boolean separator, boolean template)
			throws Exception {
		try {
			if ((parsedAnnotations != null) && (template)) { // template page: add every template annotation set
				if (this.templateAnnotations == null) {
					// template not set before - create new
					this.templateAnnotations = new jiAnnotations(this.parentId);
				}
				this.templateAnnotations.addAnnotations(parsedAnnotations, this);
				this.templateAnnotations.setTemplate(true);
			}
			if ((parsedAnnotations != null) && (!separator) && (!template)) {
				// now annotations
				if (this.templateAnnotations != null) {
					if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
						showRetrievalText(strRes(1099));
					}

					// Templates are merged into the parsed set before it is installed, so page
					// annotations carry the template items.
					parsedAnnotations.addAnnotations(this.templateAnnotations, this);
					if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
						showRetrievalText(null);
					}

					setAnnotations(parsedAnnotations, false); // add templates
																// to annotations
				} else {
					setAnnotations(parsedAnnotations, false); // set parsed
																// annotations
				}
			} else if ((parsedAnnotations != null) && (separator) && (!template)) {
				// separator
				// Just preserve parsed page separator
				if (jiUtil2.isAnnotationStreamEnabled(parentId)) {
					this.separatorAnnotations = parsedAnnotations;
				}
			} else if ((this.templateAnnotations != null) && (!separator) && (template)) {
				jiAnnotations annotations = (jiAnnotations) getAnnotations();
				if (annotations == null) {
					// no annotations set yet - use the template annotations
					setAnnotations(this.templateAnnotations, false);
				} else {
					// merge the template into the current annotations
					annotations.addAnnotations(this.templateAnnotations, this);
					setAnnotations(annotations, false);
				}
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * parse annotations file
	 * 
	 * @param f
	 * @param separator
	 * @param template
	 * @param annotatedImage
	 * @return false if the annotations could not be parsed
	 */
	private final boolean parseAnnotationFileAction(LocalDocumentSource f, boolean separator, boolean template, boolean annotatedImage)
			throws Exception {
		// Returns true when annotating is not allowed; nothing is parsed then, but the previous
		// annotations field is still cleared. Returns false only when a non-empty annotation error
		// text is present after parsing. Other failures propagate as exceptions.
		boolean result = true;
		int pageNumber = 0;

		this.annotations = null; // Not to keep it as a left-over

		boolean annotateAllowed = jiUtil2.isAnnotateAllowed(parentId);

		if (!annotateAllowed) {
			result = true;
		} else {
			try {
				// A missing file becomes a jiAnnotationException wrapping a FileNotFoundException,
				// with resource text 260 appended to the file name.
				if (f.exists(this.parentId) == false) {
					String fileStr = f + "\n ----- " + strRes(260) + " -----";
					FileNotFoundException fnf = new FileNotFoundException(fileStr);
					throw new jiAnnotationException(this.parentId, fnf, f.getLoggingName());
				}
				
				if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
					showRetrievalText(strRes(1099));
				}

				initAnnotationProcessor();
				// Writing mode 1 selects the write store for the parser.
				boolean useWriteStore = jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId) == 1;

				// Annotation Processing
				if (template) {
					// Here a template parse replaces templateAnnotations instead of adding to it,
					// unlike processParsedAnnotations.
					this.templateAnnotations = this.annotationProcessor.parseAnnotationFile(f, this, this,
							getAnnotationEncoding(), useWriteStore, annotatedImage, true,
							this.isSuppressEmptyMessages());
					if (this.templateAnnotations != null) {
						this.templateAnnotations.setTemplate(true);
					}
				} else if (separator) {
					this.separatorAnnotations = this.annotationProcessor.parseAnnotationFile(f, this, this,
							getAnnotationEncoding(), useWriteStore, false, true, this.isSuppressEmptyMessages());
				} else {
					this.annotations = this.annotationProcessor.parseAnnotationFile(f, this, this,
							getAnnotationEncoding(), useWriteStore, false, true,
							this.isSuppressEmptyMessages());
				}

				String parseError = getAnnotationError();

				if ((parseError != null) && (!jiUtil.isEmpty(parseError))) {
					jiLogManager.logText(this.parentId,
							this.docIsNewWindow + ": Closing document due to annotations error: " + parseError);
					result = false;
				} else if ((this.annotations != null) && (!separator) && (!template)) {
					// now annotations
					if (this.templateAnnotations != null) {
						this.annotations.addAnnotations(this.templateAnnotations, this);
					}
					// Installs what getAnnotations returns for the current attachment id, after
					// the templates were merged into the parsed field.
					setAnnotations(getAnnotations(getAttachmentId()), false);

				} else if ((this.templateAnnotations != null) && (!separator) && (template)) {
					// template
					jiAnnotations annotations = (jiAnnotations) getAnnotations();
					if (annotations == null) {
						// no annotations set yet - use the template annotations
						setAnnotations(this.templateAnnotations, false);
					} else {
						// merge the template into the current annotations
						annotations.addAnnotations(this.templateAnnotations, this);
						setAnnotations(annotations, false);
					}
				} else if (!separator) {
					// No doc annotations parsed/retrieved, initialize empty
					// document annotations
					setAnnotations(new jiAnnotations(this.parentId), false);
				}

				// Only the normal path hides the extra retrieval message; an exception leaves it
				// shown.
				if (jiConfig.isSet(jiConfig.EXTRA_RETRIEVAL_MESSAGES, parentId)) {
					showRetrievalText(null);
				}

			} catch (jiAnnotationException exp) {
				throw exp;
			} catch (FileNotFoundException exp) {
				throw exp;
			}
		}
		return result;
	}

	public final Object getSeparatorAnnotations() {
		// An explicitly set source object takes precedence over the current document.
		if (this.separatorAnnotationsSource != null) {
			return this.separatorAnnotationsSource;
		} else {
			return getCurrentDoc();
		}
	}

	public final void releaseSeparatorAnnotations() {
		try {
			if (this.separatorAnnotations != null) {
				this.separatorAnnotations.releaseResources();
				this.separatorAnnotations = null;
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	public final void releaseTemplateAnnotations() {
		try {
			// Auto-substitutions are cleared even when no template set exists.
			clearTemplateAutoSubstitutions();

			if (this.templateAnnotations != null) {
				this.templateAnnotations.releaseResources();
				this.templateAnnotations = null;
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * release annotation parser
	 */
	private final void releaseAnnotationProcessor() {
		try {
			if (this.annotationProcessor != null) {
				this.annotationProcessor.releaseResources();
				this.annotationProcessor = null;
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * set status of save annotations
	 */
	public final void setSavingAnnotations(boolean saving) {
		this.savingAnnots = saving;
	}

	/**
	 * initialize necessary class for parsing annotations file
	 */
	private final void initAnnotationProcessor() {
		try {
			if (this.annotationProcessor == null) {
				this.annotationProcessor = new jiAnnotate(this.parentId, getFileNETSystem(), this.userAdmin,
						this.userId,
						false);
			}
		} catch (Exception exp) {
			jiLogManager.handleException(parentId, exp);
		}
	}

	/**
	 * enable document buttons
	 * 
	 * @param pageNo,
	 *            nb - current position and number of documents
	 */
	public final void enableDocButtons(int pageNo, int nb) {
		try {
			// INFORMATION navigation
			boolean enable = isSet(jiDocumentConfig.ENABLE_DOCBUTTONS),
					enFirstLast = isSet(jiDocumentConfig.ENABLE_DOCBUTTONS)
							&& isSet(jiDocumentConfig.ENABLE_DOCBUTTONS_FIRSTLAST);

			// pageNo is zero-based and nb is the count, so nb - 1 is the last position. With nb 1
			// and pageNo 0, all four buttons are disabled.
			if (pageNo == (nb - 1)) {
				setDocNButtonEnabledDefault("nextd", false);
				setDocNButtonEnabledDefault("lastd", false);
			} else {
				setDocNButtonEnabledDefault("nextd", enable);
				setDocNButtonEnabledDefault("lastd", enFirstLast);
			}
			if (pageNo == 0) {
				setDocNButtonEnabledDefault("prevd", false);
				setDocNButtonEnabledDefault("firstd", false);
			} else {
				setDocNButtonEnabledDefault("prevd", enable);
				setDocNButtonEnabledDefault("firstd", enFirstLast);
			}
		} catch (Exception exp) {
			jiLogManager.handleException(parentId, exp);
		}
	}

	/**
	 * set availability for buttons that retrieve records in the document
	 * 
	 * @param docB,
	 *            show - availability and visibility
	 */
	public final void setDocButtons(boolean docB, boolean show) {
		setDocDocButtons(docB, show);
	}

	/**
	 * set document thumbs coordinates
	 * 
	 * @param vect,
	 *            isDocN - thumbs coordinates, document from INFORMATION
	 *            navigation
	 */
	public final void setThumbDocArray(String vect[], boolean isDocN) {
		setThumbDocArrayAction(vect, isDocN);
	}

	public final void setThumbsDocN(jiDocN vect, boolean isDocN) {
		setThumbsDocNAction(vect);
	}

	/**
	 * @param vect
	 */
	public final void setThumbDocArrayAction(Object vect[], boolean isDocN) {
		if (this.document != null) {
			this.document.setDocThumbsArray(vect, isDocN);
		}
	}

	/**
	 * @param vect
	 */
	public final void setThumbsDocNAction(jiDocN vect) {
		if (this.document != null) {
			this.document.setThumbsDocN(vect);
		}
	}

	/**
	 * get document thumbs array
	 */
	public final Object[] getThumbDocArray() {
		if (this.document != null) {
			return this.document.getDocArray();
		}
		return null;
	}

	/**
	 * Are document buttons available
	 */
	public final boolean isDocButtons() {
		return this.docButtonsAvailable;
	}

	/**
	 * Are document buttons visible
	 */
	public final boolean isDocButtonsVisible() {
		return false;
	}

	/**
	 * set availability and visibility for buttons that retrieve records in the
	 * document
	 * 
	 * @param docButtonsAvailable,
	 *            store - availability and visibility
	 */
	final boolean setDocDocButtons(boolean docButtonsAvailable, boolean store) {
		boolean result = false;

		// document buttons are available only if configured to be displayed
		if (!isSet(jiDocumentConfig.DISPLAY_DOC_BUTTONS)) {
			docButtonsAvailable = false;
		}
		if (store) {
			this.docButtonsAvailable = docButtonsAvailable;
		}

		return result;
	}

	/**
	 * set availability for buttons that open, close or save the image
	 * 
	 * @param fileButtonsAvailable
	 *            - availability
	 */
	public final void setFileButtons(boolean fileButtonsAvailable) {
		setDocFileButtons(fileButtonsAvailable);
	}

	/**
	 * set availability for buttons that open, close or save the image
	 * 
	 * @param fileButtonsAvailable
	 *            buttons available
	 * @return always false
	 */
	final boolean setDocFileButtons(boolean fileButtonsAvailable) {
		boolean result = false;
		this.fileButtonsAvailable = fileButtonsAvailable;

		fileButtonOpen = fileButtonsAvailable;
		fileButtonClose = fileButtonsAvailable;
		fileButtonSave = fileButtonsAvailable;

		return result;
	}

	/**
	 * is file buttons available
	 */
	public final boolean isFileButtons() {
		// True only when open, close and save are all enabled. The single setters can make it
		// false while fileButtonsAvailable stays true.
		return (this.fileButtonOpen && this.fileButtonClose && this.fileButtonSave);
	}

	/**
	 * set status of crop operations
	 * 
	 * @param avail
	 */
	public final void setCropOptions(boolean avail) {
	}

	public final void setFileButtonOpen(boolean avail) {
		this.fileButtonOpen = avail;
	}

	public final boolean isFileButtonOpen() {
		return this.fileButtonOpen;
	}

	public final void setFileButtonClose(boolean avail) {
		this.fileButtonClose = avail;
	}

	public final boolean isFileButtonClose() {
		return this.fileButtonClose;
	}

	public final void setFileButtonSave(boolean avail) {
		this.fileButtonSave = avail;
	}

	public final boolean isFileButtonSave() {
		return this.fileButtonSave;
	}

	/**
	 * set display status information
	 * 
	 * @param event
	 *            status information
	 */
	@Override
	public final void statusChanged(jiStatusEvent event) {
		// Events are ignored until started. Consuming marks the event for this instance so a
		// second delivery is not handled again. Id 14 goes to retrieval progress, everything else
		// to the status display.
		if (this.started) {
			if (!event.isConsumed(this)) { // NOT CONSUMED BY THIS COMPONENT
											// ALREADY
				event.consume(this); // consume event for this instance

				if (event.getId() == 14) {
					setRetrievalTextPercent(event);
				} else {
					showStatus(event);
				}
			}
		}
	}

	private final void setProgressPercent(jiStatusEvent event) {
		// Only status id 4 is queued, and never a status-bar-only event.
		if ((this.started) && (event.getId() == 4)) {
			if (!event.isStatusBarOnly()) {
				this.eventDispatcher.addToQueue(new jiDispatchEvent(this, event, true));
			}
		}
	}

	/**
	 * get javascript update
	 * 
	 * @param e
	 */
	@Override
	public final String javaScriptUpdate(jiJavaScriptEvent e) {
		String result = null;
		// While closingAction is set, no JavaScript event is fired and null is returned.
		if (!this.closingAction) {
			result = fireJSEvent(e, e.getX(), e.getY(), false);
		}
		return result;
	}

	/**
	 * set background color
	 * 
	 * @param c
	 *            color
	 */
	public void setRetrievalTextBackground(Color c) {
		this.retrievalTextBackground = c;
		if (this.retrievalTextFrame != null) {
			this.retrievalTextFrame.setBackground(this.retrievalTextBackground);
		}
	}

	/**
	 * wait for end of rendering of document image
	 */
	public final void waitForRenderEnd() {
		waitForRender();
	}

	/**
	 * wait for image display
	 */
	private final void waitForRender() {
		try {
			if (this.document != null) {
				this.document.waitForRender();
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * clear retrieval text from display screen
	 * 
	 */
	private final void clearRetrievalText() {
		if (jiUtil2.isInstallingModule()) {
			// While a module is installing, the first call starts one hiding thread. Later calls
			// restart its timer instead of starting another.
			if (this.retrievalTextThread == null) {
				// just once
				this.retrievalTextThread = jiThreadFactory.createAndStart(this.parentId,
						new jiHideRetrievalTextThread(200L));

			} else {
				// re-run the timer
				initRetrievalTextTime();
			}
		} else {
			try {
				this.retrievalTextEvent = null;

				if (this.retrievalTextFrame != null) {
					Point loc = this.retrievalTextFrame.getLocation();
					// The frame counts as shown when either coordinate is positive. Moving it off
					// screen makes this check fail on the next call, so repeated hides do nothing.
					if ((loc.x > 0) || (loc.y > 0)) {
						// move the frame off screen
						Dimension d = this.retrievalTextFrame.getSize();
						// The offset scales with the frame size: a 300x100 frame moves to (-900,
						// -300).
						this.retrievalTextFrame.setLocation(-3 * d.width, -3 * d.height);

						this.retrievalTextFrame.messageHidden();
						showStatus("");
						this.progressInformation.setProgressPercent(0);

						this.showingRetrievalText.set(false);

						// Rendering is awaited before the shared retrieval text is reset for the
						// next retrieval.
						waitForRender();

						jiUtil2.setRetrievalText(null); // for the next retrievals

						this.retrievalText = null;
					}
				}
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
		}
	}

	public final void setRetrievalTextPercent(jiStatusEvent event) {
		// processingE1 blocks re-entry while an event is being queued. The finally block always
		// clears it, even after an exception.
		if ((!this.processingE1) && (!this.stopping) && (!this.appletStopped)) {
			try {
				this.processingE1 = true;
				boolean validStatusEvent = (event != null);

				if (validStatusEvent && (event.getId() == 14)) {
					if (!event.isStatusBarOnly()) {
						this.eventDispatcher.addToQueue(new jiDispatchEvent(this, event, true));
					}
				}
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
			finally {
				this.processingE1 = false;
			}
		}
	}

	private final void setRetrievalTextPercent(int statusId) {
		try {
			if (this.retrievalTextFrame != null) {
				Point loc = this.retrievalTextFrame.getLocation();
				// On screen means both coordinates positive. Then only positive percents are
				// applied; off screen, only a reset to 0 is applied.
				if ((loc.x > 0) && (loc.y > 0)) { // frame is on screen
					if (statusId > 0) {
						this.progressInformation.setProgressPercent(statusId);
						setRetrievalBounds();
					}
				} else {

					if (statusId == 0) {

						this.progressInformation.setProgressPercent(statusId);
						setRetrievalBounds();

					}
				}
			}
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	public void waitForDocument() {
		// Polls until loaded; stop or close ends the wait early without the document being loaded.
		while (!isDocumentLoaded()) {
			if (this.stopped) {
				break;
			}
			if (this.closing) {
				break;
			}
			jiBaseUtil.sleep(10, 20, parentId);
		}
	}

	public boolean isDocumentLoaded() {
		boolean opened = true;
		// With no original document this reports loaded, so waitForDocument returns at once.
		if (getOriginalDocument() != null) {
			opened = isDocumentOpen();
			opened = opened && this.docLoaded;
		}
		return opened;
	}

	public void waitForDocumentOK() {
		// Only stopped ends this wait early; closing does not.
		while (!isDocumentLoading()) {
			if (this.stopped) {
				break;
			}
			jiBaseUtil.sleep(10, 23, parentId);
		}
	}

	private boolean isDocumentLoading() {
		boolean opened = true;
		if (getOriginalDocument() != null) {
			opened = isDocumentOpen();
			// Either the loading-OK flag or full load is enough here.
			opened = opened && (this.docLoadingOK || this.docLoaded);
		}
		return opened;
	}

	/**
	 * is page displayed and ready to get display events?
	 */
	public boolean isPageDisplayed() {
		boolean pageOK = true, pageDisplayed = false;

		int view = getView();
		// Views 5 and 6 need the thumbnail rendered; all other views need the page rendered.
		if ((view == 5)
				|| (view == 6)) {
			pageOK = (this.pageLoaded || this.pageNowDrawn) && this.thumbRendered;
		} else {
			pageOK = (this.pageLoaded || this.pageNowDrawn) && this.pageRendered;
		}

		pageDisplayed = pageOK;

		return pageDisplayed;
	}

	/**
	 * is document ready to display?
	 */
	public boolean isDocOpenedForThumbsList() {
		boolean opened = isDocumentOpen() && (strOpenError == null);
		return opened;
	}

	/**
	 * is document ready to display?
	 */
	public boolean isDocOpened() {
		boolean opened = isDocumentOpen() && (strOpenError == null) && (getOriginalDocument() != null);
		return opened;
	}

	/**
	 * is page loaded and ready to get display events?
	 */
	public boolean isPageLoaded() {
		boolean loaded = isDocOpened() && (this.pageLoaded || this.pageNowDrawn);
		return loaded;
	}

	public boolean isImageOK() {
		boolean imageOK = true;
		// Blocks until the document is loaded, stopped or closing before the image state is read.
		waitForDocument();
		imageOK = isDocumentOpen() && jiUtil2.isImageOK() && (strOpenError == null);
		return imageOK;
	}

	/**
	 * is display finished?
	 */
	public final boolean isImageDrawn() {
		if (this.document != null) {
			return this.document.isImageDrawn();
		}
		return false;
	}

	/**
	 * set select mode - user may select part of image
	 * 
	 * @param select
	 */
	private final void setSelectEnabled(boolean select) {
		try {
			this.document.setSelectEnabled(select);
		} catch (Exception exc) {
			jiLogManager.handleException(parentId, exc);
		}
	}

	/**
	 * javascript hyperlink
	 * 
	 * @param s
	 */
	private final void hyperLinkJavascript(String s) {
	}

	/**
	 * activate hyperlink
	 * 
	 * @param s
	 */
	private final void hyperLinkOpenWeb(String s) {
	}

	/**
	 * dispatch clip event
	 * 
	 * @param e
	 */
	@Override
	public final void clipUpdate(jiClipEvent e) {
		// With dispatch enabled and a dispatcher present, the event is queued. Otherwise it is
		// handled at once on the calling thread.
		if (jiUtil.isDispatchHandlerEnabled(this)) {
			if (this.eventDispatcher != null) {
				this.eventDispatcher.addToQueue(new jiDispatchEvent(this, e, false));
			} else { // no dispatcher: handle the event directly
				clipUpdateAction(e);
			}
		} else {
			clipUpdateAction(e);
		}
	}

	/**
	 * action after clip control event
	 * 
	 * @param e
	 */
	public final void clipUpdateAction(jiClipEvent e) {
		try {
			// Id 1 copies the event text to the clipboard and id 2 reads from it; other ids are
			// ignored. Exceptions are printed, not passed to the logger.
			switch (e.getId()) {
			case 1:
				copyTextToClipboard(e.getText());
				break;
			case 2:
				getTextFromClipboard();
				break;
			default:
				break;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

}

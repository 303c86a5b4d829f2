package ji.document;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItemDefaults;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiVector;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiRetrievalTextFrame;
import ji.graphic.jiUpdatePanel;
import ji.io.jiModuleException;
import ji.logging.jiLogger;
import ji.util.jiConfig;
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
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import ji.wang.jiWangAnnotations;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener,
		jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener,
		jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {
	private jiDocumentConfig config;
	protected final jiDocHandler document;
	private jiDocumentToolbarsConfig documentToolbars;
	boolean docIsNewWindow;
	private int retrievalTextCount = 100;
	private jiRetrievalTextFrame retrievalTextFrame;
	private boolean updateAnnotPrefs;
	private boolean rtfAdded;
	private boolean abortPageWait;
	private boolean defaultSelectAnnotation;
	private boolean closing;
	private boolean clearedCache;
	private boolean started;
	private boolean stopped;
	private boolean savingAnnotations;

	private final Vector<String> hiddenAnnotationButtons = new Vector();
	protected Map<String, Color> annotationDefaultLineColors = new HashMap();
	protected Map<String, Color> annotationDefaultFillColors = new HashMap();
	private jiAnnotate annotationProcessor;
	private boolean maintaintRestore = true;
	private jiAnnotations templateAnnotations;
	private Object annotationsSource;
	private boolean hidingTransparencyButton;
	jiDocAnnotation docAnnot;
	String parentId;
	private String attachmentId;
	private boolean docIsLocal;
	private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);
	private boolean testOpen;
	private jiStatusEvent retrievalTextEvent;
	private Map<String, String[]> hiddenAnnotationContextButtons = new HashMap();
	private jiAnnotations annotations;

	public final void setFocusBorder(boolean focusBorder) {
		try {
			// A new window always stores false, whatever the argument says.
			if (!this.docIsNewWindow) {
				this.init(jiDocumentConfig.SHOW_FOCUS_BORDER, focusBorder);
			} else {
				this.init(jiDocumentConfig.SHOW_FOCUS_BORDER, false);
			}

			// The style follows the stored setting, not the argument.
			if (this.isSet(jiDocumentConfig.SHOW_FOCUS_BORDER)) {
				jiUtil2.setFocusBar(this);
				this.setBorderStyle(6);
			} else {
				this.setBorderStyle(0);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	private final void addRetrievalTextFrame() {
	}

	private final void removeRetrievalTextFrame() {
		// Clearing the flag first makes a repeated call do nothing. The count drops to 0 from its
		// initial 100.
		if (rtfAdded) {
			rtfAdded = false;
			retrievalTextCount = 0;
			if (retrievalTextFrame != null) {
				// The two log lines bracket remove(), so a stall inside it shows as Rem1 without
				// Rem2.
				if (jiLogManager.showClose) {
					jiLogManager.logText(this.parentId, this.docIsNewWindow + ": Rem1");
				}

				remove(retrievalTextFrame);
				if (jiLogManager.showClose) {
					jiLogManager.logText(this.parentId, this.docIsNewWindow + ": Rem2");
				}

			}
		}
	}

	public final void setTestOpen(boolean test) {
		this.testOpen = test;
	}

	public static final void setTraceApplet(boolean value) {
		jiLogManager.showAppletMethods = value;
	}

	public final void setAnnotateEditAllowed(boolean requestValue, boolean retrievedValue) {
		if (this.document != null) {
			this.document.setAnnotateEditAllowed(requestValue);
		}

		boolean requestAnnotationToolbarButton = requestValue && this.isAnnotateAllowed()
				&& jiConfig.isSet(jiConfig.ANNOT_EDIT_BUTTON_VISIBLE, this.parentId)
				&& this.config.isSet(jiDocumentConfig.TOOLBAR_EXPAND_ALLOWED);
		// Only when both values are true is the editor turned on with false as the second
		// argument. Every other combination passes the requested value with true.
		if (requestValue && retrievedValue) {
			this.setAnnotationEditor(true, false, retrievedValue);
		} else {
			this.setAnnotationEditor(requestValue, true, retrievedValue);
		}

		// Any pending annotation is committed after the editor state changes and before drawing is
		// shown.
		this.saveAnnotation();
		this.showDrawAnnotation();
	}

	public final void setAnnotationEncoding(String value) {
		this.config.setStr(jiDocumentConfig.ANNOTATION_ENCODING, value);
	}

	public final String getAnnotationEncoding() {
		return this.config.getStr(jiDocumentConfig.ANNOTATION_ENCODING);
	}

	public final void showDrawAnnotation() {
	}

	private final void setItemDefaults(jiAnnotationItemDefaults itemDefaults) {
		if (this.document != null) {
			this.document.setItemDefaults(itemDefaults);
		}

	}

	private final void setHighlightType(int highlightType) {
		if (this.document != null) {
			this.document.setHighlightType(highlightType);
		}

	}

	public void setImageToolbarCollapsed(boolean collapse) {
	}

	public void setViewToolbarCollapsed(boolean collapse) {
	}

	public void showAnnotationToolbar(boolean display) {
		// The forced true applies only to this one enableAnnotationButtons call. The earlier value
		// is put back afterwards, so an outer setting survives.
		boolean previousUpdateAnnotPrefs = this.updateAnnotPrefs;
		this.updateAnnotPrefs = true;
		this.enableAnnotationButtons();
		this.updateAnnotPrefs = previousUpdateAnnotPrefs;
	}

	public final boolean isAnnotationToolbar() {
		return this.document.isAnnotationEditor();
	}

	public final String getSelectedAnnotations() {
		return this.document.getSelectedAnnotations();
	}

	/**
	 * Each of these entry points waits for the page to be displayed before it delegates to the
	 * document.
	 */
	final boolean selectAnnotation(String datePortion) {
		this.waitForPageDraw();
		boolean ok = false;
		if (this.document != null) {
			ok = this.document.selectAnnotation(datePortion);
		}

		return ok;
	}

	public final void setDefaultSelectAnnotation(boolean value) {
		this.defaultSelectAnnotation = value;
	}

	public final void setDefaultSelectAnnotationFromJavascript(boolean selectAnnot) {
		this.setDefaultSelectAnnotation(selectAnnot);
		this.setAnnotationSelection(selectAnnot);
	}

	public final void endAnnotationFromJavascript() {
		this.docAnnot.endAnnotation();
	}

	// Waits up to 60 seconds for the page to be displayed, unless the wait is aborted.
	public final void waitForPageDraw() {
		try {
			if (this.isDocOpened()) {
				// The abort flag is reset on every call, so an abort aimed at an earlier wait
				// cannot cut this one short.
				this.abortPageWait = false;
				int roomTimeOut = 60000;

				while (!this.isPageDisplayed() && roomTimeOut > 0 && !this.closing && !this.stopped && this.started
						&& !this.abortPageWait) {
					// The budget counts only the nominal 10 ms per pass, so the real wait can run
					// past 60 seconds.
					roomTimeOut -= 10;
					jiBaseUtil.sleep(10, 1, this.parentId);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	final boolean addAnnotation(String annotStr) {
		this.waitForPageDraw();
		boolean ok = false;
		if (this.document != null) {
			ok = this.document.addAnnotation(annotStr, this.getAnnotationEncoding());
		}

		return ok;
	}

	final boolean modifyAnnotation(String oldStr, String newStr, boolean isDraw) {
		this.waitForPageDraw();
		boolean ok = false;
		if (this.document != null) {
			ok = this.document.modifyAnnotation(oldStr, newStr, this.getAnnotationEncoding(), isDraw);
		}

		return ok;
	}

	final void redraw() {
		this.waitForPageDraw();
		if (this.document != null) {
			this.document.redrawPage(true);
		}

	}

	final boolean deleteAnnotation(String oldStr) {
		boolean ok = false;
		this.waitForPageDraw();
		if (this.document != null) {
			ok = this.document.deleteAnnotation(oldStr);
		}

		return ok;
	}

	public boolean deleteAllAnnotationsJavascript(String annotationType, int pageNo) {
		boolean ok = false;
		int type = jiAnnotationParser.getJavascriptFilterAnnotationTypeId(annotationType, this.parentId);
		// -2 marks an unknown annotation type
		if (type != -2) {
			ok = this.deleteAllAnnotationsAction(type, pageNo);
		} else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(this.parentId, annotationType + " is an invalid annotation type.");
		}

		return ok;
	}

	final boolean deleteAllAnnotationsAction(int type, int pageNo) {
		// Starts true, so with no document this reports success, unlike the other entry points.
		boolean ok = true;
		this.waitForPageDraw();
		if (this.document != null) {
			ok = this.document.deleteAllAnnotations(type, pageNo);
			// With streaming on, the page is recorded as updated before its annotations are saved.
			if (jiUtil2.isAnnotationStreamEnabled(this.parentId)) {
				this.rememberUpdatedAnnotationPage(pageNo);
				this.document.saveAnnotationsForPage(pageNo);
			}
		}

		return ok;
	}

	private final void saveAnnotation() {
		if (this.document != null) {
			this.document.saveAnnotation();
		}

	}

	public boolean isDoubleBuffered() {
		return false;
	}

	protected final void clearThumbs() {
		try {
			this.document.clearThumbs();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	public final void setAnnotationDefaultLineColor(String spec) {
		try {
			// The spec must split on ':' into exactly two tokens, name then color. Both are
			// trimmed. "a::b" gives two tokens because empty tokens are skipped. "a:b:c" is
			// ignored. A later spec for the same name replaces the earlier one.
			StringTokenizer tokenizer = new StringTokenizer(spec, ":");
			if (tokenizer.countTokens() == 2) {
				String token1 = jiUtil.strTrim(tokenizer.nextToken());
				Color color = jiUtil.getColor(jiUtil.strTrim(tokenizer.nextToken()));
				this.annotationDefaultLineColors.put(token1, color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private final void setAnnotationDefaultLineColors(Map<String, Color> annotationDefaultLineColors) {
		// Copies the map, so later changes to the caller's map do not reach these defaults.
		this.annotationDefaultLineColors = new HashMap(annotationDefaultLineColors);
	}

	public final void setAnnotationDefaultFillColor(String spec) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(spec, ":");
			if (tokenizer.countTokens() == 2) {
				String token1 = jiUtil.strTrim(tokenizer.nextToken());
				Color color = jiUtil.getColor(jiUtil.strTrim(tokenizer.nextToken()));
				this.annotationDefaultFillColors.put(token1, color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private final void setAnnotationDefaultFillColors(Map<String, Color> annotationDefaultFillColors) {
		this.annotationDefaultFillColors = new HashMap(annotationDefaultFillColors);
	}

	public final void clearHideAnnotationButton() {
		// Clearing the hidden list also makes the annotation tools visible again.
		if (!this.isAnnotToolsVisible()) {
			this.setAnnotToolsVisible(true);
		}

		this.hiddenAnnotationButtons.clear();
	}

	public final void hideAnnotationButton(String annotButtonName) {
		if (!jiUtil.isEmpty(annotButtonName)) {
			// Lowercased with a fixed locale so matching does not depend on the user's locale.
			// Repeated names are kept as duplicates.
			this.hiddenAnnotationButtons.addElement(annotButtonName.toLowerCase(Locale.ENGLISH));
		}

	}

	public boolean isDocLocal() {
		return this.docIsLocal;
	}

	public final void setAnnotToolsVisible(boolean flag) {
		try {
			if (this.document != null) {
				this.document.setAnnotToolsVisible(flag);
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	public final boolean isAnnotToolsVisible() {
		try {
			// With no document, or on error, tools count as visible.
			return this.document == null ? true : this.document.isAnnotToolsVisible();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			return true;
		}
	}

	public final void hideAnnotationContextButton(String field, String[] options) {
		if (!jiUtil.isEmpty(field)) {
			this.hiddenAnnotationContextButtons.put(field.toLowerCase(), options);
			// Once raised, the transparency flag stays set. The reset below clears only the map.
			if (field.toLowerCase().startsWith("transparent")) {
				this.hidingTransparencyButton = true;
			}
		}

	}

	public final boolean isHidingTransparencyButton() {
		return this.hidingTransparencyButton;
	}

	public final void resetHideAnnotationContextButtons() {
		this.hiddenAnnotationContextButtons.clear();
	}

	public final Map<String, String[]> getHiddenAnnotationContextButtons() {
		return this.hiddenAnnotationContextButtons;
	}

	public final void setHiddenAnnotationContextButtons(Map<String, String[]> hiddenAnnotationContextButtons) {
		// Stores the caller's map itself, not a copy, so both share later changes.
		this.hiddenAnnotationContextButtons = hiddenAnnotationContextButtons;
	}

	public final boolean isFileNET() {
		return this.config.isSet(jiDocumentConfig.FILENET);
	}

	public final boolean isAllowXML() {
		try {
			return this.document == null ? false : this.document.isAllowXML() || this.isAllowLocalAnnots();
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			return false;
		}
	}

	public final boolean isAllowLocalAnnots() {
		return true;
	}

	public void setThumbAnnotationsOnly() {
		this.document.setThumbsAnnotationsOnly((jiAnnotations) this.getAnnotations(), this.annotationsSource, true);
	}

	public void setAnnotations(jiAnnotations annotations) {
		this.setAnnotations(annotations, false);
	}

	private void setAnnotations(jiAnnotations annotations, boolean imerge) {
		if (this.document != null) {
			// Thumbnails are cleared before the new set is installed.
			this.document.clearThumbs();

			try {
				// Template annotations are added into the incoming set before it is handed to the
				// document. A failure here is logged and the set is installed without them.
				if (this.templateAnnotations != null) {
					annotations.addAnnotations(this.templateAnnotations, this);
				}
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}

			this.document.setAnnotations(annotations, this.annotationsSource, imerge);

			try {
				// A restore copy is kept only in editor mode with maintaintRestore set. Outside
				// the editor any restore data is dropped.
				if (this.isAnnotationEditor()) {
					if (this.maintaintRestore) {
						this.initAnnotCopy();
					}
				} else {
					this.clearAnnotationRestore();
				}
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		}

		// The set is marked unchanged even when there is no document.
		this.setAnnotationsChanged(false);
	}

	private final void clearAnnotationHistories() {
		if (this.document != null) {
			this.document.clearAnnotationHistories();
		}

	}

	private String saveAnnotationsInFile(String fileName, boolean[] fileIds, boolean writeAllAnnotations,
			boolean fileDeleteEnabled) throws Exception {
		return saveAnnotationsInFile((jiAnnotations) this.getAllAnnotations(), fileName, fileIds, writeAllAnnotations,
				fileDeleteEnabled);
	}

	protected String saveAnnotationsInFile(jiAnnotations annotations, String fileName, boolean[] fileIds,
			boolean writeAllAnnotations, boolean fileDeleteEnabled) throws Exception {
		try {
			// FileNET documents and a null set both return null without firing any save event.
			if (this.isFileNET()) {
				return null;
			}

			if (annotations == null) {
				return null;
			}

			this.initAnnotationProcessor();
			jiAnnotations currAnnotations = null;
			String textFile = this.annotationProcessor
					.getTextFile(annotations, this, writeAllAnnotations, fileName, fileIds, this.getAnnotationEncoding(),
							this.isMultiPageSingleFile(), this.document.canSaveAnnotationsInFilter(fileIds, this.isMultipleFiles()),
							this.isSet(jiDocumentConfig.ANNOTATION_GZIP_LOCAL), false);
			// Only the local gzip flag reaches getTextFile, so ANNOTATION_GZIP alone leaves the
			// file uncompressed. The trace notes that case.
			if (this.isSet(jiDocumentConfig.ANNOTATION_GZIP) && !this.isSet(jiDocumentConfig.ANNOTATION_GZIP_LOCAL)
					&& jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(this.parentId,
						"Annotation Data is not gzipped when saved to a local file when annotationGZip parameter is set to true.");
			}

			if (textFile != null) {
				// On success, change state, histories and deleted entries are reset before event
				// 24 fires, so listeners see the saved state. Failure fires event 25 instead.
				this.setAnnotationsChanged(false);
				this.setAnnotationsRetrieved(true);
				this.clearAnnotationHistories();
				this.clearDeletedAnnotations();
				this.enableAnnotationButtons();
				this.fireJSEvent(this, 24, "annotationsave: ok", 1,
						1, 0, 0);
			} else {
				this.fireJSEvent(this, 25, "annotationsave: failed",
						1, 1, 0, 0);
			}

			// The status and retrieval text are updated on both success and failure.
			this.showStatus(this.strRes(480));
			this.hideRetrievalText(false);
			return textFile;
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			return null;
		}
	}

	public final ji.annotate.api.jiAnnotations getAllAnnotations() {
		Object changedAnnotations = null;
		// The first result is cached and returned on later calls. A null result is cached too, so
		// the next call asks the document again.
		if (this.annotations != null) {
			changedAnnotations = this.annotations;
		} else {
			changedAnnotations = (jiAnnotations) this.getAnnotations();
			this.annotations = (jiAnnotations) changedAnnotations;
		}

		return (ji.annotate.api.jiAnnotations) changedAnnotations;
	}

	public final ji.annotate.api.jiAnnotations getAnnotations() {
		jiAnnotations retVal = null;
		if (this.isAnnotateOK() && this.document != null) {
			retVal = this.document.getAnnotations();
		}

		return retVal;
	}

	public final ji.annotate.api.jiAnnotations getAnnotations(int pageNo) {
		try {
			if (!this.isAnnotateOK()) {
				return null;
			} else {
				return this.document == null ? null : this.document.getAnnotations(pageNo);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public final jiAnnotations getAnnotations(String attachId) {
		// Two null ids count as a match. For the current attachment, the document's annotations
		// are merged into the cache first. Otherwise the cached set is used as is. A merge failure
		// is logged and the cached set is still returned.
		if (attachId == null && this.attachmentId == null || attachId != null && attachId.equals(this.attachmentId)) {
			try {
				this.mergeAnnotations((jiAnnotations) this.getAnnotations(), false);
			} catch (Exception e) {
				jiLogManager.handleException(this.parentId, e);
			}
		} else {
			this.annotations = (jiAnnotations) this.getAllAnnotations();
		}

		return this.annotations.getAnnotations(this, attachId);
	}

	protected final void mergeAndSaveAnnotations(boolean saveAll) {
		try {
			// The saving flag is cleared in finally, so a failed save does not leave it set.
			this.savingAnnotations = true;
			// The pending annotation is committed before merging so that the merge includes it. A
			// new window always saves everything.
			this.saveAnnotation();
			this.mergeAnnotations((jiAnnotations) this.getAnnotations(), false);
			this.saveAnnotations(this.isNewWindow() || saveAll, false,
					true, false);
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		} finally {
			this.savingAnnotations = false;
		}

	}

	private final jiAnnotations mergeAnnotations(jiAnnotations annots, boolean disableSig) throws Exception {
		// The cache is created before the license check, so it exists even when the check throws.
		if (this.annotations == null) {
			this.annotations = new jiAnnotations(this.parentId);
		}

		// Attachment documents need the office module license. Without it, nothing is merged.
		if (this.isAttachmentDocument() && !this.isOfficeModuleLicenseAvailable(this.getLicense())) {
			throw new jiModuleException("attachAnnotUnLic");
		} else {
			this.annotations.mergeAnnotations(annots, this);
			return this.annotations;
		}
	}

	public void clearDeletedAnnotations() {
		this.getAnnotations().removeDeletedAnnotations();
	}

	public final void clearAnnotations() {
		try {
			if (this.document != null) {
				this.document.clearAnnotations();
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	public final int getFileNETSystem() {
		return this.getInt(jiDocumentConfig.FILENET_SYSTEM);
	}

	public final void revalidateComponentsEDT() {
		jiUtil2.invokeAndWait(new Runnable() {
			public void run() {
				jiDocument.this.revalidateComponents();
			}
		}, this.parentId);
	}

	public final void revalidateComponents() {
		this.validateComponents();
		// Retrieval text is shown again after layout so that it is placed for the new size.
		if (this.showingRetrievalText.get()) {
			this.showRetrievalText(this.parentId, this.retrievalTextEvent);
		}

	}

	public boolean setDisplayBounds(int width, int height) {
		if (this.document != null) {
			this.document.setDisplayBounds(width, height);
			return true;
		} else {
			return false;
		}
	}

	public final void setSize(int width, int height) {
		// Every size or bounds change lays the components out again.
		super.setSize(width, height);
		this.revalidateComponents();
	}

	private final boolean setControlBounds(Component component, int x, int y, int width, int height) {
		return jiUtil2.setControlBounds(component, x, y, width, height);
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		this.revalidateComponents();
	}

	public final void setSize(Dimension d) {
		super.setSize(d);
		this.revalidateComponents();
	}

	public final void setBounds(Rectangle r) {
		super.setBounds(r);
		this.revalidateComponents();
	}

	public final void addTool(String toolName, int index) {
		if (this.documentToolbars != null) {
			this.documentToolbars.addTool(toolName, index);
		}

	}

	public final void setCustomTools(jiVector transformTools, jiVector annotateTools, jiVector printTools) {
		if (this.documentToolbars != null) {
			this.documentToolbars.setCustomTools(transformTools, annotateTools, printTools);
		}

	}

	private final Vector getHiddenAnnotationButtons() {
		// Returns a fresh Vector, so callers cannot change the stored list.
		Vector<String> allHiddenAnnotButtons = new Vector();
		allHiddenAnnotButtons.addAll(this.hiddenAnnotationButtons);
		int annotationWritingMode = jiUtil.getAnnotationWritingMode(this.docIsLocal, this.parentId);
		// Writing modes 1 and 3 also hide the annotation types that jiWangAnnotations reports as
		// invalid.
		if (annotationWritingMode == 3 || annotationWritingMode == 1) {
			Vector<String> newButtons = new Vector();
			String[] invalidFilterTypeNames = jiWangAnnotations.getInvalidAnnotationTypeFriendlyNames();

			for (int i = 0; i < invalidFilterTypeNames.length; ++i) {
				newButtons.addElement(invalidFilterTypeNames[i]);
			}

			allHiddenAnnotButtons.addAll(newButtons);
		}

		return allHiddenAnnotButtons;
	}

	protected final void setHideAnnotationButtons(Vector<String> newButtons) {
		try {
			// Names are appended to the existing list, not replacing it. A null list is caught and
			// logged.
			for (int i = 0; i < newButtons.size(); ++i) {
				this.hiddenAnnotationButtons.addElement((String) newButtons.elementAt(i));
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}

	public void validate() {
		super.validate();
	}

	public void remove(MenuComponent component) {
		super.remove(component);
	}

	public void remove(Component component) {
		super.remove(component);
	}

	public void remove(int index) {
		super.remove(index);
	}

	public void removeAll() {
		// jiUtil.removeAll runs before the panel's own removeAll.
		jiUtil.removeAll(this, this.parentId);
		super.removeAll();
	}

	public void invalidate() {
		super.invalidate();
	}

	public void permitToolbarPaints() {
	}

	public final void cacheClearDown() {
		try {
			// Runs at most once per instance and never for a new window. The flag is set before
			// the call, so a failure is not retried.
			if (!this.isNewWindow() && !this.clearedCache) {
				this.clearedCache = true;
				this.document.cacheClearDown();
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
		}

	}
}

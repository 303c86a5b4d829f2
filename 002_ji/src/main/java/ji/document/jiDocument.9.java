package ji.document;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Locale;
import ji.annotate.filter.jiEditableSemiTransparentFilter;
import ji.annotate.filter.jiSemiTransparentAnnotationFilterFactory;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.annotate.jiAnnotationParser;
import ji.awt.jiThreadFactory;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiAdjustTool;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.util.jiConfig;
import ji.util.jiLock;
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

public class jiDocument extends jiPanel implements ActionListener, jiPageListener, jiStatusListener, jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS, jiFilterContext, jiLogger {
	private jiDocumentConfig config;
	protected final jiDocHandler document;
	private boolean timedOut;
	private boolean keyIsPressed;
	private final jiLock keyLock;
	private List<KeyListener> keyListenersJava;
	private boolean shiftZoomActivated;
	private int lastKeyModifier;
	private boolean doUnselectOnKeyRelease;
	private boolean started;
	private boolean adjustToolsVisible;
	jiDocAnnotation docAnnot;
	String parentId;
	jiAdjustTool adjustTool;
    private boolean autoPaging;
    private boolean autoPagingAlways;
    private boolean oldClearOnPage;
	private jiEditableSemiTransparentFilter semiTransparentFilter;
	
	class jiAutoPager implements Runnable {
		@Override
		public void run() {
			try {
				// The number 2873 is passed through unexplained. After the sleep, isAutoPaging()
				// is checked again, so a stopAutoPaging() call during the sleep cancels the step.
				// Each run advances at most one page.
				jiBaseUtil.sleep(autoPagingMillisecs, 2873, parentId);

				if (isAutoPaging()) {
					// Page changes made by the pager must not clear the view. stopAutoPaging()
					// restores the value saved in startAutoPaging().
					jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, false, parentId);
					waitForSettingPage();
					setPage(getPage() + 1);
				}
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
		}
	}


	public final void startAutoPaging() {
		this.autoPaging = true;
		// The setting is saved before the pager thread starts, because that thread overwrites it
		// with false at line 68.
		oldClearOnPage = jiConfig.isSet(jiConfig.CLEAR_ON_PAGECHANGE, parentId);
		jiThreadFactory.createAndStart(parentId, new jiAutoPager());
	}

	public final boolean isAutoPaging() {
		return this.autoPaging || this.autoPagingAlways;
	}

	public final void stopAutoPaging() {
		// While autoPagingAlways is set, stopping has no effect, and isAutoPaging() keeps
		// returning true.
		if (autoPagingAlways == false) {
			this.autoPaging = false;
			jiConfig.init(jiConfig.CLEAR_ON_PAGECHANGE, oldClearOnPage, parentId);
		}
	}
	
	
    //
    // Adjust Tool
    //
	
    public final void toggleAdjustTool(final Point docMousePos) {
    	if (adjustToolsVisible) {
    		hideAdjustTool();
    	}
    	else if (adjustToolsVisible == false) {
    		showAdjustTool(docMousePos);
    	}
    }
    
    public final boolean isAdjustToolVisible() {
    	return adjustToolsVisible;
    }
    
    public final void repaintAdjustTool() {
    	if (adjustTool != null) adjustTool.repaint();
    }
    
    public final void setAdjustToolVisible(final boolean visible, final Point docMousePos) {
    	if (visible) {
    		showAdjustTool(docMousePos);
    	}
    	else {
    		hideAdjustTool();
    	}
    }
    

	public final void startAnnotationWithProperties(final String sAnnotationType, final String sProperties, final String sAnnotations, 
			final String sAnnotationPages, final String sAnnotationRotations) {
		
		jiAnnotationItemDefaults annotationDefaults = null;
		
		if (sProperties != null) {		
			// If sProperties is null, no defaults are decoded and startAnnotation receives null.
			annotationDefaults = jiAnnotationStampMenu.decodeAnnotationProperties(parentId, null, null, sProperties, sAnnotations
					, sAnnotationPages, sAnnotationRotations);
		}

		startAnnotation(sAnnotationType, annotationDefaults);
	}
	
	public final void addAnnotationStampWithProperties(final String sAnnotationId, final String sAnnotationName, 
			final String sProperties, final String sAnnotations, final String sAnnotationPages, final String sAnnotationRotations) {

		jiAnnotationItemDefaults annotationDefaults = null;
		
		if (sProperties != null) {
			
			annotationDefaults = jiAnnotationStampMenu.decodeAnnotationProperties(parentId, sAnnotationName, null, sProperties, sAnnotations
					, sAnnotationPages, sAnnotationRotations);
		}

		addSignatureStamp(sAnnotationId, sAnnotationName, annotationDefaults);
	}

	/**
	 * An empty type is ignored silently. An invalid type is only reported when annotation tracing
	 * is on. The type name is case-insensitive.
	 */
	public void startAnnotation(final String sAnnotationType, jiAnnotationItemDefaults annotDefaults) {	
		if (!jiUtil.isEmpty(sAnnotationType)) {
			if (!jiAnnotationItem.isValidCreateJavascriptAnnotationType(sAnnotationType)) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					jiLogManager.logText(parentId, sAnnotationType+" is an invalid annotation type.");
				}
				
			}
			else {
				String sActionName = null;
				final String sUppercaseAnnotationType = sAnnotationType.toUpperCase(Locale.ENGLISH);

				if (sUppercaseAnnotationType.equals("RULER")) {
					sActionName = "annruler";
				}
				else if (sUppercaseAnnotationType.equals("ANGLE")) {
					sActionName = "annangle";
				}

				// This chain is separate from the one above, so RULER and ANGLE also reach the
				// filter-id switch. Their action names survive only if that lookup returns an id
				// outside 1 to 14.
				if (sUppercaseAnnotationType.equals("ANGLEREVERSED")) {
					sActionName = "annangle";
					// The caller's defaults object is changed in place. One is created only when
					// none was passed.
					if (annotDefaults == null) {
						annotDefaults = new jiAnnotationItemDefaults();
					}

					annotDefaults.angleFlip = true;
				}
				else if (sUppercaseAnnotationType.equals("SQUARE")) {
					sActionName = "annsquare";
				}
				else if (sUppercaseAnnotationType.equals("CIRCLE")) {
					sActionName = "anncircle";
				}
				else if (sUppercaseAnnotationType.equals("HYPERLINK")) {
					sActionName = "annhyperlink";
				}
				else if (sUppercaseAnnotationType.equals("TEXTSOLID")) {
					sActionName = "anntext2";
				}
				else if (sUppercaseAnnotationType.startsWith("STAMPMENU")) {
					// The substring starts after the 9 characters of "STAMPMENU". Example:
					// STAMPMENU1 gives annstampmenu0 and STAMPMENU3 gives annstampmenu2. A suffix
					// that parses to 0, or the default 0, gives annstampmenu-1.
					int iSignatureMenuId = jiUtil.parseInt(sUppercaseAnnotationType.substring(9), 0);
					iSignatureMenuId--;

					// backwards compatible - describe first menu as menu0
					sActionName = "annstampmenu" + iSignatureMenuId;
				}
				else {
					
					// remaining types are resolved through their filter type id
					switch(jiAnnotationParser.getJavascriptFilterAnnotationTypeId(sUppercaseAnnotationType, parentId)) {
						// These ids are the same control codes that the startAnnotationXxx methods
						// pass to handleAnnotationControl. For example, 4 is line and 13 is
						// highlight. Keep both sides in step.
						case 1:
							sActionName = "annrectangle";
							break;
						case 2:
							sActionName = "annoval";
							break;
						case 3:
							sActionName = "annpoly";
							break;
						case 4:
							sActionName = "annline";
							break;
						case 5:
							sActionName = "annarrow";
							break;
						case 6:
							sActionName = "annpolyopen";
							break;
						case 7:
							sActionName = "anntext";
							break;
						case 8:
							sActionName = "annnote";
							break;
						case 9:
							sActionName = "annstamp";
							break;
						case 10:
							sActionName = "annfreehand";
							break;
						case 11:
							sActionName = "annredact";
							break;
						case 12:
							sActionName = "annredactpoly";
							break;
						case 13:
							sActionName = "annhighlight";
							break;
						case 14:
							sActionName = "annhighlightpoly";
							break;
						default:
							break;
					}
					
				}

				if (sActionName != null) {
					// The defaults travel inside the event so the action handler can pick them up
					// with getAnnotationDefaults().
					performAction(sActionName, 0, null, new AnnotationActionEvent(this, ActionEvent.ACTION_PERFORMED, sActionName, annotDefaults));
				}
				else {
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, sUppercaseAnnotationType+" is an unrecognised annotation type.");
					}
				}
			}
		}
	}
	
	private final void startAnnotationArrow(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(5, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}
	
	private final void startAnnotationLine(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(4, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationOval(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(2, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}
	
	private final void startAnnotationText(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(7, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationText2(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		// This is the same control code as plain text (7), plus the configured text fill colour.
		docAnnot.handleAnnotationControl(7, null, config.getColor(jiDocumentConfig.ANNOTATION_TEXT_FILL_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationRuler(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {

		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// The passed defaults object is changed in place and also stored with setItemDefaults. A
		// ruler is a line (control 4) with the ruler flag set.
		newAnnotDefaults.ruler = true;
		
		this.setItemDefaults(newAnnotDefaults);

		docAnnot.handleAnnotationControl(4, null, null, newPoint, startPage, null, null,
				null, newAnnotDefaults);
	}

	private final void startAnnotationAngle(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {

		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// An angle uses control 6, the open-polyline code, with the angle flag set on defaults
		// that are shared in place.
		newAnnotDefaults.angle = true;
		
		this.setItemDefaults(newAnnotDefaults);

		docAnnot.handleAnnotationControl(6, null, null, newPoint, startPage, null, null,
				null, newAnnotDefaults);
	}

	private final void startAnnotationCircle(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// A circle is an oval (control 2) held to a 1:1 aspect ratio. The caller's defaults object
		// is changed in place.
		newAnnotDefaults.aspectRatio = "1:1";
		
		this.setItemDefaults(newAnnotDefaults);
		
		docAnnot.handleAnnotationControl(2, null, null, newPoint, startPage, null, null, null,
				newAnnotDefaults);
	}

	private final void startAnnotationSquare(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		final jiAnnotationItemDefaults newAnnotDefaults;

		if (annotDefaults == null) {
			newAnnotDefaults = new jiAnnotationItemDefaults();
		}
		else {
			newAnnotDefaults = annotDefaults;
		}

		// A square is a rectangle (control 1) held to a 1:1 aspect ratio. The caller's defaults
		// object is changed in place.
		newAnnotDefaults.aspectRatio = "1:1";
		
		this.setItemDefaults(newAnnotDefaults);
		
		docAnnot.handleAnnotationControl(1, null, null, newPoint, startPage, null, null, null,
				newAnnotDefaults);
	}
	
	private final void startAnnotationPolyOpen(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(6, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}
	
	private final void startAnnotationFreehand(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(10, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationPoly(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(3, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationRectangle(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(1, null, null, newPoint, startPage, null, null, null, annotDefaults);
	}
	
	private final void startAnnotationRedactPoly(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(12, null, config.getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationRedact(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(11, null, config.getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationNote(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		docAnnot.handleAnnotationControl(8, null, config.getColor(jiDocumentConfig.ANNOTATION_NOTE_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationHighlightPoly(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		// The highlight type is set before handleAnnotationControl. Polygon highlight uses type 0
		// with control 14.
		setHighlightType(0);
		docAnnot.handleAnnotationControl(14, null, config.getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationHyperlink(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		// Hyperlink shares control 13 with highlight and differs only by highlight type 1.
		setHighlightType(1);
		docAnnot.handleAnnotationControl(13, null, config.getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	private final void startAnnotationHighlight(final String sAnnotTextId, final Point p, final int startPage, final jiAnnotationItemDefaults annotDefaults) {
		final Point newPoint = docAnnot.startAnnotationId(sAnnotTextId, p);
		setHighlightType(0);
		docAnnot.handleAnnotationControl(13, null, config.getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR), newPoint, startPage, null, null, null, annotDefaults);
	}

	public final void copyToClipboard(){
		docCopyToClipboard();
	}
	
	final void docCopyToClipboard() {
		try {
			if (isClipLibraryOptions()) {
				final int iView = getView();
				// Views 5 and 6 never allow a copy.
				if (iView != 5 && iView != 6) {
					if (isDocumentOpen()) {
						document.copyToClipboard(this);
					}
				}
			}
		} catch (Exception excp) {
			excp.printStackTrace();
		} finally {
			try {
				// This runs in finally, so the copy-done state is signalled even when the copy was
				// skipped or threw.
				document.setClipCopyDone();
			} catch (Exception excp) {
				excp.printStackTrace();
			}
		}
	}

	public final void copyTextToClipboard(final String sText) {
		if (isClipOptions() && !jiUtil.isEmpty(sText)) {
			document.copyTextToClipboard(this, sText);
		}
	}

	public final String getTextFromClipboard() {
		String sTextFromClipboard = "";
		try {
			
			// The shared clip text is cleared first and set in finally, so it always matches what
			// this call returns. Without clip options, or on an exception, that is "".
			jiUtil.clearClipText();
			if (isClipOptions()) {
				sTextFromClipboard = document.getTextFromClipboard(this);
			}

		} catch (Exception excp) {
			excp.printStackTrace();
			
		} finally {
			jiUtil.setClipText(sTextFromClipboard);
		}

		return sTextFromClipboard;
	}

	public final void copyAreaToClipboardJS() {
		copyAreaToClipboard();
	}

	public final void copyAreaToClipboard() {
		if (isClipLibraryOptions()) {
			final int iView = getView();
			if (iView != 5 && iView != 6) {
				if (isDocumentOpen()) {
					// Nothing is copied here. This only sets the pending area-copy flag and
					// switches on area selection, and the copy happens later from that selection.
					document.setClipCopyArea(true);					
					setDocAreaZoom(true);
				}
			}
		}
	}

	public final void copyTextToClipboard() {
		// Line mode copies whole text lines. Otherwise a rectangular text area is copied.
		if (jiConfig.isSet(jiConfig.TEXT_SELECTION_LINE_MODE, parentId)) {
			copyTextLinesToClipboard();
		}
		else {
			copyTextAreaToClipboard();
		}		
	}

	public final void copyTextAreaToClipboard() {
		if (isClipLibraryOptions()) {
			final int iView = getView();
			if (iView != 5 && iView != 6) {
				if (isDocumentOpen()) {
					document.setClipCopyTextArea(true);					
					setDocAreaZoom(true);
				}
			}
		}
	}

	public final void copyTextLinesToClipboard() {
		if (isClipLibraryOptions()) {
			final int iView = getView();
			if (iView != 5 && iView != 6) {
				if (isDocumentOpen()) {
					document.setClipCopyTextLines(true);					
					setDocAreaZoom(true);
				}
			}
		}
	}
	
	public void setRedactionsToSemiTransparent(final boolean bSetSemiT) {
		setRedactionsToSemiTransparentAction(bSetSemiT);
	}

	public void setRedactionsToSemiTransparentAction(final boolean bSetSemiT) {
		String sFilterName = null;
		if (bSetSemiT) {
			// Type 1, or any value other than 0, 2 or 3, leaves the name null. In that case even
			// bSetSemiT true removes the filter.
			switch (getInt(jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE)) {
			case 0:
				sFilterName = "redacttypes";
				break;
			case 2:
				sFilterName = "burnable";
				break;
			case 3:
				sFilterName = "burn";
				break;
			default:
				break;
			}
		}
		
		setAnnotationsSemiTransparentAction(bSetSemiT, sFilterName);
	}


	public void setAnnotationsSemiTransparent(final boolean bSetSemiT, final String sFilterName) {
		setAnnotationsSemiTransparentAction(bSetSemiT, sFilterName);
	}

	public void setAnnotationsSemiTransparentAction(final boolean bSetSemiT, final String sFilterName) {
		if (sFilterName != null && bSetSemiT) {
			semiTransparentFilter = jiSemiTransparentAnnotationFilterFactory.factory(this, sFilterName);
		} else {
			semiTransparentFilter = null;
		}

		// Annotations are regenerated after the filter changes so they pick it up. Thumbnails of
		// annotated pages are then refreshed, because they show the old rendering.
		document.regenerateAnnotations();

		// refresh the thumbnails of all pages with annotations
		final List<Integer> lPages = getPagesWithAnnotations();
		if (lPages != null) {
			updateThumbnails(lPages.iterator(), true);
		}
	}

	public boolean isRedactionsSemiTransparentAction() {
		String sFilterName = null;
		final int iSemiTransType = getInt(jiDocumentConfig.ANNOTATIONS_SEMITRANSPARENT_TYPE);
		// This mapping must stay identical to the one in setRedactionsToSemiTransparentAction.
		switch (iSemiTransType) {
		case 0:
			sFilterName = "redacttypes";
			break;
		case 2:
			sFilterName = "burnable";
			break;
		case 3:
			sFilterName = "burn";
			break;
		default:
			break;
		}
		
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(parentId, "isReadctionSemitransparent: filter set via html parameter: "+ iSemiTransType + "; now evaluating the actual state of this filter.");
		}

		return isAnnotationsSemiTransparent(sFilterName);
	}

	public boolean isAnnotationsSemiTransparent(final String sFilterName) {
		final String sCurrentFilter = jiSemiTransparentAnnotationFilterFactory.identifyFilter(semiTransparentFilter);
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(parentId, "isAnnotationsSemiTransparent: filter currently used: "+ sCurrentFilter +";" +
					" the one the user is interested in is "+ sFilterName);
		}

		// If either name is null, the result is false. Otherwise the comparison uses the
		// lower-cased requested name.
		if (sCurrentFilter != null && sFilterName != null) {
			// the editable filter matches any existing filter name
			if (sCurrentFilter.equals("editable")) {
				if (jiSemiTransparentAnnotationFilterFactory.filterExists(sFilterName)) {
					return true;
				}
			} else if (jiUtil.toLowerCase(sFilterName).equals(sCurrentFilter)) {
				return true;
			}
		}
		
		return false;		
	}

	public final boolean isKeyPressed() {
		return keyIsPressed;
	}

	public final void waitOnKeyLock() {
		try {
			// The lock is acquired and released at once, so the caller only waits until the
			// current holder lets go. The number 1232 is passed through unexplained.
			keyLock.lock(1232);
		} catch (Exception excp) {
			jiLogManager.handleException(parentId, excp);
		} finally {
			try {
				keyLock.unlock();
			} catch (Exception excp) {
				jiLogManager.handleException(parentId, excp);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// The lock is released before the started and timedOut checks. Otherwise an ignored
		// release would leave waitOnKeyLock() blocked.
		if (keyIsPressed) keyLock.unlock();
		keyIsPressed = false;

		if (!started) return;
		
		if (timedOut) return;
	
		// The modifier is recorded only for key releases that are processed, not for ones ignored
		// before start or after a timeout.
		lastKeyModifier = e.getModifiers();

		if (shiftZoomActivated) {
			shiftZoomActivated = false;
			setDocAreaZoom(false);
		}
		
		// The deferred unselect is applied once and then cleared.
		if (doUnselectOnKeyRelease) {
			doUnselectOnKeyRelease = false;
			setAnnotationSelection(false);
		}
		
		
		// draw the trial logo on key release
		document.drawTrialLogo();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		if (!started) return;
		
		if (timedOut) return;

		// Typed keys are forwarded only while the Java key listener list exists.
		if (keyListenersJava != null) {
			fireKeyTyped(e);
		}
	}


	@Override
	public void requestFocus() {
		// Exceptions are logged and not rethrown to the caller.
		try {
			if (jiUtil2.focusEnabled()) {
				document.requestFocus();
			}
		}
		catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * True if key support is enabled in the configuration.
	 */
	private final boolean isSupportKeys() {
		return (jiConfig.isSet(jiConfig.SUPPORT_KEYS, parentId));
	}

	@Override
	public void keyPressed(KeyEvent e) {
		keyPressed2(e);
	}

	/**
	 * This is an ActionEvent that also carries annotation defaults from startAnnotation to
	 * performAction. The defaults may be null.
	 */
	private class AnnotationActionEvent extends ActionEvent {
		private final jiAnnotationItemDefaults annDefaults;

		private AnnotationActionEvent(Object source, int id, String command, final jiAnnotationItemDefaults annotDefaults) {
			super(source, id, command);
			this.annDefaults = annotDefaults;
		}

		private jiAnnotationItemDefaults getAnnotationDefaults() {
			return annDefaults;
		}
	}
	
}

package ji.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.font.jiFontListItem;
import ji.res.jiMsg;
import ji.util.jiTimeUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter

{
    private int scale = 2;

    private static final java.awt.Cursor cursorDefault = new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR);
    private static final java.awt.Cursor cursorAnnotPointer = new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR);

    /**
     * Static, so the saved cursor is shared by all instances. A non-null value means the hand
     * cursor replaced it and it must be put back.
     */
    private static java.awt.Cursor oldCursor;

    private jiImageHeader imageHeader;

    /**
    * Rectangle where the image is displayed on the panel.
    * This rect has the offsets from origin of the panel/image.
    */
    protected final java.awt.Rectangle displayBounds = new java.awt.Rectangle();
    private double zoom = 1.0;
    private int page;
    private String currentAnnotationSignature;
    private boolean allowAnnotRedraw = true;
    private boolean painting;
    private boolean enabled = true;
    private boolean doClipAreaCopy;
    private boolean doClipTextAreaCopy;
    protected Rectangle visRect;
    private boolean selectingAnnotation;
    private final java.util.concurrent.atomic.AtomicBoolean editingAnnotations = new java.util.concurrent.atomic.AtomicBoolean(false);
    private jiAnnotationItem annotationInDraw;
    public jiImageAnnotate ia;
    private boolean fillingDibLocally;

    private final jiDocument parent;

    private boolean thumbnail;

	private boolean annotationsChanged;
    private jiThread annContextThread;

	private double scaleFactor = 1;
    private jiRectangle dar;
	private boolean doEditAnnot;
    private boolean drawingAnnotation;
    private boolean sustainAnnotationSelection;
    private int drawingAnnotationType = -1;

    protected boolean closing;

    protected jiAnnotate annotationProcessor;
	private jiAnnotations annotations;

    private boolean mouseInside;

    private final List<jiAnnotationItem> prefetchedAnnotations = new ArrayList<jiAnnotationItem>();

    private boolean userAdmin;
    private String userId;

    private static final Object WHEEL_LOCK = new Object();

    /**
     * Get all selected annotations from a page.
     * @param pn page
     * @return array of selected annotations
     */
    @Override
    public final jiAnnotationItem [] getSelectedAnnotationsArray(int pn)
    {
        Vector<jiAnnotationItem> v = new Vector<jiAnnotationItem>();
    	try {
	        jiAnnotations anns = getAnnotations();
	        if (anns != null)
	        {

	            jiKeyEnumeration enumer = (jiKeyEnumeration) anns.getKeys();
	            while (enumer.hasMoreElements())
	            {
	                jiAnnotationItem al = (jiAnnotationItem) anns.getAnnotation(enumer.nextElement());
	                if (al.isSelected()) {
	                    int p = al.getPageNumber(pn);
	                    if (p == pn)
	                    {
	                        v.addElement(al);
	                    }
	                }
	            }
	        }
    	}
    	catch (Exception e)
    	{
            jiLogManager.handleException(parentId, e);
    	}
        // Without annotations, or after an exception, the result is an empty array, never null.
        // Items gathered before an exception are still returned.
        jiAnnotationItem [] a = new jiAnnotationItem[v.size()];
        for (int i=0; i<v.size(); i++)
        {
            a[i] = (jiAnnotationItem)v.elementAt(i);
        }
        return a;
    }

    /* Clear the isSelectionDrawn() flag on all annotations of the current page.
     * @param refreshScreen pass TRUE to also clear the highlight on screen,
     * otherwise FALSE.
     */
    private final void clearSelectedAnnotations(boolean refreshScreen) {

        // Nothing is cleared unless annotation focus rectangles are allowed.
        if (jiUtil.isAllowAnnotationFocusRect()) {
            try{
                jiAnnotations anns = getAnnotations();
                if (anns != null)
                {
                    // The lock on the collection keeps it stable while its keys are walked.
                    synchronized(anns)
                    {
	                    jiKeyEnumeration enumer = (jiKeyEnumeration) anns.getKeys();
	                    int p = getPage();
	                    while (enumer.hasMoreElements())
	                    {
	                        jiAnnotationItem al = (jiAnnotationItem) anns.getAnnotation(enumer.nextElement());
	                        if (al!=null)
	                        {
	                            if (al.getPageNumber(p) == p) {
	                                if (al.isSelectionDrawn()) {
	                                    al.setSelectionDrawn(false);
	                                    if(refreshScreen) {
	                                        // Mode 4 removes the drawn selection highlight.
	                                        showAnnotationHighlight(al, 4);
	                                    }
	                                }
	                            }
	                        }
	                    }
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    private final boolean isMouseInside()
    {
    	return mouseInside;
    }

    /**
     * handle coordinates when the mouse moves.
     */
    @Override
	public final void mouseMoved(java.awt.event.MouseEvent e)
    {
		if (!enabled) return;
		
        // The whole move handler runs under the static WHEEL_LOCK, so it is serialized across
        // every instance of this class.
        synchronized(WHEEL_LOCK) {
            try {

				mouseInside = true;

				boolean doShowPageStatus = true;

				if (parent.isSet(jiDocumentConfig.MAGNIFIER_FOLLOW_MOUSE))
	                updateMagnifier(e.getPoint());

                if (!drawingAnnotation){

					boolean onAnnot = false;

					if(jiUtil2.isAnnotateAllowed(parentId))
					{
						java.awt.Point pt = e.getPoint();
						jiAnnotationItem item = mouseHoveredAnnotation(pt, true, true);	//prefer focus...
						if(item!=null)
						{
                            // Highlight modes: 3 marks an editable annotation with an activatable
                            // hyperlink, 2 an editable one without, and 1 a hyperlink the user can
                            // only activate.
                            if(selectingAnnotation && editingAnnotations.get())
                            {
                                if(jiAnnotationParser.isAnnotationEditable(item, userId, userAdmin, parent)) {
									if(item.hasHyperlink() && item.isCanActivate(userId, userAdmin))
	                                {
		                                showAnnotationHighlight(item, 3);
									}
									else
	                                {
	                                    showAnnotationHighlight(item, 2);
	                                }
                                    onAnnot = true;
                                } else {
	                                if(item.hasHyperlink() && item.isCanActivate(userId, userAdmin)) {
		                                showAnnotationHighlight(item, 1);
		                                onAnnot = true;
                                    }
                                }
                            }
                            else
                            {
                                if(item.hasHyperlink() && item.isCanActivate(userId, userAdmin))
                                {
                                    showAnnotationHighlight(item, 1);
                                    onAnnot = true;
                                } else {
                                	hideAnnotationHighlight();
                                }
                            }

							// an annotation with focus shown keeps the page status from being replaced
							if(item.isFocusShown()) doShowPageStatus = false;

                        	if(!getAnnotActive(item)) {
		                        if (canActivateHyperlink(item, pt)) {
			                        if (!getCursor().equals(cursorAnnotPointer)) {
									    oldCursor=getCursor();
			                            setCursor(cursorAnnotPointer);
		                            }
		                        } else if(oldCursor != null) {
			                        setCursor(oldCursor);
			                        oldCursor=null;
			                    }
		                    }
	                    } else if(oldCursor != null)
			            	setCursor(oldCursor);						
					}

					if(!onAnnot) {
               			hideAnnotationHighlight();
               		}
                }

				// In selecting mode the cursor is decided by clickableAnnotation. This overrides
				// the hover cursor set above and forgets the saved one.
				if(!drawingAnnotation && selectingAnnotation && jiUtil2.isAnnotateAllowed(parentId))
				{
				    final boolean doEdit= isAnnotationEditor();
				    java.awt.Point pt = e.getPoint();

				    if(clickableAnnotation(pt, doEdit) != null) {
					    if(cursorAnnotPointer != null) {
			                setCursor(cursorAnnotPointer);
			                oldCursor=null;
		                }
		            } else {
					    if(cursorAnnotPointer != null) {
			                setCursor(cursorDefault);
			                oldCursor=null;
		                }
		            }
				}

	            // While an annotation is being drawn, none of the status-line branches below run.
	            if (drawingAnnotation && !isPrinting() && !isGenerating() && (annotationInDraw != null))
	            {
                    // move the annotation being drawn along with the mouse
                    java.awt.Point pt = e.getPoint();
                    // Annotation geometry uses the unrotated image point, while the status line
                    // below uses the rotated one.
                    java.awt.Point ipt = getUnrotatedImagePoint(pt.x, pt.y, displayBounds);
                    if (annotationProcessor != null && annotationProcessor.drawAnnotationMove(imageHeader,
                            getFullImageFlip(), ipt.x, ipt.y, annotationInDraw, parent, this))
                    {
                        jiAnnotationItem ai = (jiAnnotationItem) annotationInDraw.getCopy(parent);
                        ia.drawBehindAnnotation(getDrawZoneGraphics(), ai, null, 0);
                        drawAnnotationInDrawSynch();
                        updateRulerAngleTooltip(annotationInDraw);
                    }
	            }
                else if (isAreaAction(1) && !(isText() && isTextLimited()))
                {
                    showStatus("");
                    boolean wordSel = false;
                    // Ctrl and Shift held together select words.
                    if (((e.getModifiers() & e.CTRL_MASK) > 0) && ((e.getModifiers() & e.SHIFT_MASK) > 0))
                        wordSel = true;
                    // The generic area text (342) is shown unless a clip copy mode or word
                    // selection is active with clip library options on. In that case 535 is shown.
                    if ((!doClipAreaCopy && !doClipTextAreaCopy && !wordSel) || !parent.isClipLibraryOptions())
                    {
                        String s = strRes(342) + "...";
                        showStatus(s);

                    }
                    else
                    {
                        showStatus(strRes(535) + "...");
                    }
                }
                else if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.SHOW_MOUSE_POSITION) && !(isText() && isTextLimited()))
                {
                    java.awt.Point pt = e.getPoint();
                    if (visRect != null)
                    {
                        if (displayBounds.contains(pt.x, pt.y))
                        {
                            pt = getRotatedImagePoint(pt.x, pt.y, displayBounds);
                            String s1 = "";
                            // Scale 0 to 2 pick fixed labels; 3 shows the numeric zoom percentage.
                            switch (scale)
                            {
                                case 0:
                                    s1 = (new StringBuilder()).append("(").append(strRes(117)).append(") : ").toString();
                                    break;

                                case 1:
                                    s1 = (new StringBuilder()).append("(").append(strRes(116)).append(") : ").toString();
                                    break;

                                case 2:
                                    s1 = (new StringBuilder()).append("(").append(strRes(118)).append(") : ").toString();
                                    break;

                                case 3:
                                    try
                                    {
                                        // Appending "0" and cutting one digit past the point gives
                                        // one decimal place. Zoom 1.0 becomes "(100.00", then
                                        // "(100.0", and the label reads "(100.0%) : ".
                                        s1 = (new StringBuilder()).append("(").append(zoom * 100D).append("0").toString();
                                        s1 = (new StringBuilder()).append(s1.substring(0, s1.indexOf(".") + 2)).append("%) : ").toString();
                                    }
                                    catch (Exception exception1) {
                                        jiLogManager.handleException(parentId, exception1);
                                    }
                                    break;
                            }
                            // Each coordinate string is cut to four characters, so 2.541666 shows
                            // as 2.54.
                            String s = (new StringBuilder()).append("").append(pt.x / imageHeader.getXResolution()).toString();
                            if (s.length() > 4)
                            {
                                s = s.substring(0, 4);
                            }
                            String s2 = (new StringBuilder()).append("").append(pt.y / imageHeader.getXResolution()).toString();
                            if (s2.length() > 4)
                            {
                                s2 = s2.substring(0, 4);
                            }
                            showStatus(s1 + pt.x + ", " + pt.y + " / " + s + ", " + s2);
                        }
                        else
                        {
                            showStatus("");
                        }
                    }
                }
                else if (isAreaAction(2) && !(isText() && isTextLimited()))
                {
                    java.awt.Point pt = e.getPoint();
                    if (visRect != null)
                    {
                        if (displayBounds.contains(pt.x, pt.y))
                        {
                            pt = getRotatedImagePoint(pt.x, pt.y, displayBounds);
                            showStatus((strRes(343) + " (" + pt.x + ", " + pt.y + ")...").toString());
                        }
                        else
                        {
                            showStatus("");
                        }
                    }
                } else if (doShowPageStatus)
					showPageStatus(parent.getPageProposedOrViewing());

                java.awt.Point point = e.getPoint();
                // The move event reaches the page script on every move, including while drawing.
                // Any exception is logged so the listener never throws.
                parent.fireJSEvent(e.getSource(), 68, "mouseMove", getPage(),
                        getNumPages(), point.x, point.y);
            } catch (Exception ex) {
                jiLogManager.handleException(parentId, ex);
            }
        }
    }

    //  retrieve help text from annotation
    private String getHelpText(jiAnnotationItem ai) {
        String h = ai.getDisplayableTooltip(userId, userAdmin, parent);
        if(jiAnnotate.isShowRedactToolTip(parent, ai)) {
	        // Tooltip message by state: 1517 already burnt, 1515 marked to burn, 1516 burnable,
	        // 1519 cannot be burned.
	        if(ai.getBurn()) {
	        	if(ai.getBurnt())
                	h = jiUtil.convertLiteralCR(jiMsg.strRes(1517, parentId, new String[]{h}));
				else
	            	h = jiUtil.convertLiteralCR(jiMsg.strRes(1515, parentId, new String[]{h}));
			} else if(ai.getBurnable()) {
	            h = jiUtil.convertLiteralCR(jiMsg.strRes(1516, parentId, new String[]{h}));
			} else {	//can't be burned
	            h = jiUtil.convertLiteralCR(jiMsg.strRes(1519, parentId, new String[]{h}));
        	}
        }
        return h;
    }

	@Override
	public final void editStickyNote(jiAnnotationItem ai, boolean doCommitStickyNote, boolean doActivateNote)
	{
    }

	@Override
	public final void closeStickyNoteDialogs()
	{
    }

    @Override
	public final boolean isFillingDIB()
    {
        return fillingDibLocally;
    }

    @Override
    public final void cancelDialog(boolean doIt) {

        if(thumbnail) return;

        // A false doIt makes this a no-op, so deleteAnnotation's cancelDialog(false) call does
        // nothing here.
        if (!doIt || closing)
            return;
        try {

            if(painting) {
                // wait a limited number of times for painting to finish
                int t = getWaitTime();
                // Waits at most 100 sleeps of getWaitTime each. After that it carries on even if
                // painting is still true, and re-enables annotation redraw either way.
                int tout=100;
                while(painting && (tout>0)) {
                    jiBaseUtil.sleep(t, 94, parentId);
                    tout--;
                }
                allowAnnotRedraw=true;
            }

            waitForRender();
            waitForRendering();
        } catch (Exception exception) {
            jiLogManager.handleException(parentId, exception);
        }

    }
    
	/**
	 * Returns the larger of the change amount and the change amount divided by
	 * twice the annotation scale.
	 *
	 * @param changeAmt
	 * @return the adjusted change amount
	 */
	private final int getScaleAdjustedChangeAmount(final int changeAmt) {
		// Examples: changeAmt 10 at annotation scale 0.25 gives 10/0.5 = 20, so 20 is returned. At
		// scale 2 it gives 10/4 = 2, so the original 10 is kept. For negative amounts max picks
		// the value nearer zero: -10 at scale 2 gives -2. A scale of 0 gives Infinity, whose int
		// cast is Integer.MAX_VALUE.
		return Math.max((int)(changeAmt/(getAnnotScale() * 2.0d)), changeAmt);
	}

	@Override
	public final void toggleAnnotationBurnAction(jiAnnotationItem item, boolean doBurn)
	{
		try
		{
			if(item == null || getAnnotations() == null)
				return;

			item.setBurn(doBurn);
			fireAnnotationUpdated(item);
		}
		catch (Exception e)
		{
            jiLogManager.handleException(parentId, e);
		}

		return;
    }

	@Override
	public final int prefetchFont(jiAnnotationItem item, jiFontListItem f) {

		boolean isPrefetched = false;

		try
		{
			// Only draw types 7 and 9 fetch fonts. The cache is keyed by draw type plus font, so
			// each pair is fetched once.
			if(item.getDrawType()==7 || item.getDrawType()==9)
			{
				Iterator<jiAnnotationItem> it = prefetchedAnnotations.listIterator();
				while(it.hasNext())
				{
					jiAnnotationItem ai = (jiAnnotationItem) it.next();
					if(ai.getDrawType() == item.getDrawType())
					{
						if(ai.getFontType().equals(f))
						{
							isPrefetched = true;
							break;
						}
					}
				}

				if(!isPrefetched)
				{
				    try
				    {
                        jiUtil2.setInstallingModule(true, 756, this, parent);
		                setStatus(new jiStatusEvent(this, 9, ""));

	                    // A copy is cached so later changes to the item do not alter the cache
	                    // entry. Status 13 is not sent if the font fetch throws.
	                    jiAnnotationItem ai = (jiAnnotationItem) item.getCopy(parent);
	                    ai.getFont(parent, f, parent);
	                    prefetchedAnnotations.add(ai);
						setStatus(new jiStatusEvent(this, 13, ""));
					}
	                finally
	                {
	                    // The installing-module flag is cleared even when the fetch fails.
	                    jiUtil2.setInstallingModule(false, 0, this, parent);
	                }
				}
			}
		}
		catch (Exception e)
		{
		    jiLogManager.handleException(parentId, e);
		}

		// The result is always 2, whether the font was fetched, cached or skipped.
		return 2;
	}

    private final void startAnnotThread(int drawType) {
		startAnnotThread(drawType, (jiAnnotationItem) null, null);
	}
   
    private final void startAnnotThread(int drawType, jiAnnotationItem ai, Object param)
    {
        // Both earlier threads are joined before a new one starts, so at most one context thread
        // runs. The caller blocks until they finish.
        waitForAnnotRefreshThread();
        waitForAnnContextThread();

        if(ai==null)
            annContextThread = jiThreadFactory.createAndStart(parentId, new jiAnnotThread(drawType));
		else
            annContextThread = jiThreadFactory.createAndStart(parentId, new jiAnnotThread(drawType, ai, param));
    }

    private final void startAnnotThread(int drawType, jiFontListItem font, boolean bold, boolean italic, String color, int size, boolean isMono) {
    
        waitForAnnotRefreshThread();
        waitForAnnContextThread();

        annContextThread = jiThreadFactory.createAndStart(parentId, new jiAnnotThread(drawType, font,
                                                                 bold, italic, color, size, isMono));
    }    

	private final void waitForAnnContextThread()
	{
		if(annContextThread != null)
		{
			try {
				annContextThread.join();
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	@Override
	public final void toggleAnnotationBurn(jiAnnotationItem ai, boolean doBurn)
	{
		try
		{
			// Draw type 15 runs the burn change on the context thread, so this returns before the
			// change is applied. toggleAnnotationBurnAction applies it directly.
			startAnnotThread(15, ai, new Boolean(doBurn));
		}
		catch (Exception e)
		{
            jiLogManager.handleException(parentId, e);
		}
	}

	private final boolean isAnnotSignatureDifferent(jiAnnotationItem a_ai, jiDocument tl)
	{
		try
		{
			boolean retAnn = true;

    		if(currentAnnotationSignature==null)
    			return retAnn;

			String a_sig = a_ai.getSignature(tl);

			if(!currentAnnotationSignature.equals(a_sig))
	        	retAnn = true;
			else
				retAnn = false;

			return retAnn;
		}
		catch (Exception e)
		{
            return true;
		}
    }

    @Override
    public final void setAnnotationsChanged(boolean b) {
        annotationsChanged = b;
    }

	@Override
	public void fireAnnotationUpdated(jiAnnotationItem annotation) {

        try {
            if (annotation != null) {
                // Status 0 is promoted to 1. The modified date is stamped only on status-1
                // annotations, and only when the parent's Z-order option is enabled.
                if (annotation.getStatus() == 0) {
                    annotation.setStatus(1);
                }
                if (parent.isFileNETZOrderEnabled() && annotation.getStatus() == 1) {
                    annotation.setModifiedDate(jiTimeUtil.getNow(), userId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		// With a non-null annotation, the update stops here if changes are already pending. With
		// the stream option on, it stops only if this page has updated annotations. A null
		// annotation always goes on to the display update.
		boolean useAnnotationsChanged = annotationsChanged;
		if(jiUtil2.isAnnotationStreamEnabled(parentId) && annotationsChanged && annotation != null)
			useAnnotationsChanged = jiAnnotateUtils.hasUpdatedAnnotationsOnPage(getParentDocument(), annotation.getPageNumber(-1));


		//don't reget annotations if nothing changed...
        if(useAnnotationsChanged && (annotation!=null))
        	return;

		// An unchanged signature means nothing visible changed, so no display update is fired.
		// isAnnotSignatureDifferent reports true when no current signature is set or the check
		// throws.
		if(annotation != null && !isAnnotSignatureDifferent(annotation, parent)) return;

        annotationsChanged = true;
    	clearSelectionList();

		
		fireDisplayUpdate(new jiDisplayEvent(parent, 23, page));
    }

	@Override
	public final boolean deleteAnnotation(jiAnnotationItem a_ai)
	{
		boolean fireEvnt=false;

		// Only placed annotations raise display and update events when deleted.
		if(a_ai.isPlaced()) fireEvnt=true;

		return deleteAnnotation(a_ai, fireEvnt, true);
	}

	@Override
	public final boolean deleteAnnotation(jiAnnotationItem a_ai, boolean fireEvnt, boolean sendJS)
	{
		boolean retVal = false;
		if(!jiAnnotationParser.isAnnotationDeletable(a_ai, userId, userAdmin, parent)) return false;
		jiAnnotations anns = getAnnotations();
		try
		{
			if(a_ai != null && anns != null)
			{
				try
				{
					int p = a_ai.getPageNumber(page);
					cancelDialog(false);

					// drawingAnnotationType is cleared only while endAnnotation runs, then
					// restored. After the annotation is removed it is cleared again unless the
					// selection is being sustained.
					int dt = drawingAnnotationType;
					if(!sustainAnnotationSelection)
					{
						drawingAnnotationType = -1;
						annotationProcessor.endAnnotation();
					}
		            drawingAnnotationType = dt;	//restore

		            // The single & evaluates isSaveable even for type 8 annotations.
		            if(a_ai.getType() != 8 & a_ai.isSaveable())
						ia.drawBehindAnnotation(getDrawZoneGraphics(), a_ai);
					drawAnnotation(getDrawZoneGraphics(), a_ai, true, false, true, false, false, 0);

					// Removal comes after the erase and redraw above, which still need the
					// annotation's geometry.
					anns.remove(a_ai);

					if(!sustainAnnotationSelection)
						drawingAnnotationType = -1;


					retVal = true;

					updateThumb(p);
				} catch (Exception e) {jiLogManager.handleException(parentId, e);}

				if(fireEvnt)
				{
					fireDisplayUpdate(new jiDisplayEvent(this, 24, page));
					fireAnnotationUpdated(a_ai);
				}
				
				// an x coordinate of -100 marks an annotation whose deletion is not reported
				if(a_ai != null && sendJS) {
					boolean deleteUndone=false;
					if(a_ai.getPolygon()!=null) {
						int[] xarr = a_ai.getPolygon().getXPoints();
						if(xarr[0]==-100) deleteUndone=true;
					} else {
						if(a_ai.getX() == -100) deleteUndone=true;
					}

					if(!deleteUndone) {
						jiJavaScriptEvent jevt = new jiJavaScriptEvent(this, 67, getPage(), "annotation[s] deleted", 0);
				        Vector<String> vv = new Vector<String>();
				        vv.add(a_ai.getLabel());
				        jevt.addParameter("annotationLabels", new Vector<String>(vv));
				        fireJSEvent(jevt);
				        vv.clear();
					}
				}

				// fireAnnotationUpdated above sets annotationsChanged to true. Resetting it here
				// means the next update is not skipped by that method's early return.
				setAnnotationsChanged(false);
			}

		} catch (Exception e) {jiLogManager.handleException(parentId, e);}

		try {
			if(anns != null) {
				// Selecting mode ends once the page has no annotations left.
				if(anns.getCount() == 0) {
					selectingAnnotation = false;
				} else if (!hasSomeAnnotations()) {
					selectingAnnotation = false;
				}
			}
		} catch (Exception e) {jiLogManager.handleException(parentId, e);}

		return retVal;

    }

    /**
     * Resize an annotation
     *
     */
	@Override
	public final void resizeAnnotation(jiAnnotationItem a, double b, jiImageHeader ih)
	{
		try
		{
			if(a != null && getAnnotations() != null)
			{

				initAnnotationProcessor();
				ia.drawBehindAnnotation(getDrawZoneGraphics(), a);

				// b is a multiplier on the reference size: width 200 with b 1.5 becomes 300. The
				// old area is painted behind first and the annotation redrawn after.
				double w = getAnnotRefSizeW(a) * b;
				double h = getAnnotRefSizeH(a) * b;

				setAnnotRefSizeW(a, w);
				setAnnotRefSizeH(a, h);

				annotationProcessor.resizeAnnotation(a, w, h, ih, 0, 0);
				drawAnnotation(getDrawZoneGraphics(), a, true, false, false, false, false, 0);
			}
		} catch (Exception e) {jiLogManager.handleException(parentId, e);}
	}

	/**
	 * Screen position for text input, based on the annotation's location.
	 * @param annotation
	 * @return the position, or null if annotation based coordinates are not set
	 */
	private final java.awt.Point getTextInputScreenPosition(jiAnnotationItem annotation)
	{
		java.awt.Point screenPos = null;

		// Returns null unless annotation-based text input coordinates are configured. Example:
		// panel on screen at (100,50), scaled point (30,40), displayBounds at (10,5) and offsets
		// (2,3) give (142,98).
		if(parent.isSet(jiDocumentConfig.TEXTINPUT_ANNOTATIONBASED_COORDINATES))
		{
			screenPos = new java.awt.Point();
			// getLocationOnScreen throws IllegalComponentStateException if the panel is not
			// showing.
			java.awt.Point p = getLocationOnScreen();

			int xoff = parent.getInt(jiDocumentConfig.TEXTINPUT_COORDINATES_XOFFSET);
			int yoff = parent.getInt(jiDocumentConfig.TEXTINPUT_COORDINATES_YOFFSET);

			screenPos.x = (int) (p.x + annotationProcessor.scaledPoint(annotation.getXY(), annotation, imageHeader).x + displayBounds.x + xoff);
			screenPos.y = (int) (p.y + annotationProcessor.scaledPoint(annotation.getXY(), annotation, imageHeader).y + displayBounds.y + yoff);
		}

		return screenPos;
	}
    
    /**
     * find the annotation under the mouse pointer.
     */
    jiAnnotationItem mouseHoveredAnnotation(Point pointer, boolean preferFocus, boolean preferRedact) 
    {
    	jiAnnotationItem a = null;
        if (imageHeader != null)
        {
            jiAnnotations alist = getAnnotations();
            if(alist != null && hasSomeAnnotations())
            {
        		// Points outside the visible rectangle never hit an annotation. doEditAnnot is
        		// reset and parameters are refreshed before each hit test.
        		if(visRect != null && visRect.contains(pointer))
				{
					doEditAnnot = false;
		            getAnnotationParams();

            		initAnnotationProcessor();
                    a = annotationProcessor.selectAnnotation(null, imageHeader, pointer.x, pointer.y, alist, scaleFactor, dar, dar,
                                                 getFullImageRotation(), getFullImageFlip(), true, true, page, !preferFocus, false, true, parent);
              	}
            }
        }
        return a;        
    }
}

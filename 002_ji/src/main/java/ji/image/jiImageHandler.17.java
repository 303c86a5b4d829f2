package ji.image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationDefaultUtils;
import ji.annotate.jiAnnotationFontNotFoundException;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiRectangle;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiWorksheetFilter;
import ji.filter.output.ImageGetter;
import ji.io.jiFileRead;
import ji.util.jiConfig;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener,
    ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    // reader for the document being displayed
    private jiFileRead ras;

    // filter to process the image and produce a displayable picture
    private jiFilter fileFilter;
    private jiImageHeader imageHeader;

    /**
     * The paste buffer and the paste offset are static, so annotations copied in one handler can
     * be pasted into any other handler.
     */
    private static Vector<jiAnnotationItem> pasteBufferItems = new Vector<jiAnnotationItem>();
    private static int pastOffset;

    // current page being displayed
    private int page;

    // last rendered page and view rectangles
    private final jiRectangle lastRenderedPageRectangle = new jiRectangle();
    private final jiRectangle lastRenderedPageBounds = new jiRectangle();
    private final jiRectangle lastRenderedRectangle = new jiRectangle();
    protected final jiRectangle lastRenderedBounds = new jiRectangle();

    // temporary copy of these rectangles
    private final jiRectangle s2lastRenderedRectangle = new jiRectangle();
    private final jiRectangle s2lastRenderedBounds = new jiRectangle();
    private final jiRectangle slastRenderedRectangle = new jiRectangle();
    private final jiRectangle slastRenderedBounds = new jiRectangle();

    // listener for the document status
    private jiStatusListener statusListener;

    // allow editing annotations
    private boolean allowEditAnnotate;
    private boolean processingTextAnnot;

    // true if used for printing
    private boolean printProcessor;

    // area of the parent where the viewer can display its image
    private Rectangle displayArea;

    // temporary image used when drawing annotations
    private final ImageWrapper tempImage = new ImageWrapper();
    // flag to revert the scroll position
    private boolean revertScrollEnabled = true;

    // flag to enable a validate
    private boolean validateEnabled = true;

    // name of the file being displayed
    private String filename;

    private jiAnnotationItem annotationInDraw;
    private final jiDocument parent;
    private boolean thumbnail;
    private int numSelectedAnnotations;
    protected jiAnnotate annotationProcessor;
    private jiAnnotations annotations;
    private boolean editingProperties;
    private boolean doCopyAnnotations;

    // control switch to allow XML to be written by this or not
    private boolean allowXML = true;

    private boolean userAdmin;
    private String userId;

    private jiDispatcher keyDispatcher;

    private Object annotationsSource;

    // bump redraw
    jiThread redrawBumpThread = null;

    long lastBump = 0;

    /**
     * Delays the redraw after keyboard bumps so that holding an arrow key does not repaint on
     * every press. Each bump refreshes lastBump, and only one of these threads runs at a time.
     */
    private class jiRedrawAfterBump implements Runnable
    {
        public void run()
        {
            parent.waitOnKeyLock();
            int timeThreshold = 100;

            // wait until keys are released and no bump happened for a while
            while (((System.currentTimeMillis() - lastBump) < timeThreshold)
                || (parent.isKeyPressed()))
            {
                jiBaseUtil.sleep(timeThreshold, 23100, parentId);
            }
            redraw(false);
            updateThumb(getPage());
            saveAnnotationsForPage(page);

            // Clearing the field lets the next bump start a new redraw thread, because a thread is
            // only created while this is null.
            redrawBumpThread = null;
        }
    };

    /**
     * Test if the specified event should be consumed by the annotation editor.
     */
    public boolean isProcessAnnotationKey(final KeyEvent e) throws Exception
    {
        // dialog is editing annotations - the key is consumed by the dialog
        if (editingProperties)
        {
            return true;
        }

        // if annotation in draw mode ...
        if (annotationInDraw != null)
        {
            return true;
        }

        boolean processKey = false;

        if (annotationProcessor != null)
        {
            if (annotationProcessor.hasFocus())
            {
                return true;
            }

            int shift = 0;

            // imageHeader not set!
            if (imageHeader == null)
            {
                // Without a header, the step size cannot be computed, so only an active text
                // annotation claims the key.
                return processingTextAnnot;
            }

            double pointFactor = 0;

            // The nudge step is about three screen pixels expressed in image pixels. For example,
            // renderWidth 3000 over a display width of 1000 gives 3.0 * 3 = 9, so one arrow press
            // moves a selection by 9 image pixels.
            pointFactor = (double) imageHeader.renderWidth / displayArea.width;
            pointFactor = pointFactor * 3;
            shift = (int) pointFactor;
            shift = Math.max(shift, 1);

            // use the larger of the width and height factors
            pointFactor = (double) imageHeader.renderHeight / displayArea.height;
            pointFactor = pointFactor * 3;
            int shift2 = (int) pointFactor;
            shift2 = Math.max(shift2, 1);

            // The larger of the width and height steps is used, and each is at least 1, so a bump
            // never moves by zero. For example, a width step of 9 and a height step of 15 give 15.
            shift = Math.max(shift, shift2);

            int keyCode = e.getKeyCode();
            boolean reload = false;

            processKey = false;

            switch (keyCode)
            {
                case KeyEvent.VK_CONTROL:

                    // allow pasting even with no selection
                    if ((numSelectedAnnotations > 0 || pasteBufferItems.size() > 0)
                            && jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId))
                    {
                        processKey = true;
                        reload = false;
                    }
                    break;

                case KeyEvent.VK_C:
                    if ((numSelectedAnnotations > 0) && jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE,
                        parentId) && (e.getModifiers() & InputEvent.CTRL_MASK) > 0)
                    {
                        // Copying does not change the page, so no redraw is requested.
                        processKey = true;
                        reload = false;

                        // copy all selected annotations to the paste buffer
                        copySelectedItemsToPasteBuffer();
                    }
                    break;

                case KeyEvent.VK_V:
                    if ((pasteBufferItems.size() > 0) && jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE,
                        parentId) && (e.getModifiers() & InputEvent.CTRL_MASK) > 0)
                    {
                        processKey = true;
                        reload = pasteBufferItems();
                    }
                    break;

                case KeyEvent.VK_UP:
                    if (numSelectedAnnotations > 0)
                    {
                        processKey = true;
                        reload = bumpSelectedAnnotations(0, -shift, true);
                    }
                    break;

                case KeyEvent.VK_DOWN:
                    if (numSelectedAnnotations > 0)
                    {
                        processKey = true;
                        reload = bumpSelectedAnnotations(0, shift, true);
                    }
                    break;

                case KeyEvent.VK_LEFT:
                    if (numSelectedAnnotations > 0)
                    {
                        processKey = true;
                        reload = bumpSelectedAnnotations(-shift, 0, true);
                    }
                    break;

                case KeyEvent.VK_RIGHT:
                    if (numSelectedAnnotations > 0)
                    {
                        processKey = true;
                        reload = bumpSelectedAnnotations(shift, 0, true);
                    }
                    break;

                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_BACK_SPACE:
                    if (numSelectedAnnotations > 0)
                    {
                        processKey = true;
                        reload = deleteSelectedAnnotations();
                    }
                    break;
                default:
                    break;
            }

            if (reload)
            {
                if (jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId))
                {
                    // record the time of this bump
                    lastBump = System.currentTimeMillis();

                    // sets the redraw time
                    if (parent != null)
                    {
                        // A thread that is already waiting picks up this bump through the
                        // refreshed lastBump, so no second thread is started.
                        if (redrawBumpThread == null)
                        {
                            redrawBumpThread = jiThreadFactory.createAndStart(parentId,
                                new jiRedrawAfterBump());
                        }
                    }
                    else
                    {
                        redraw(false);
                        updateThumb(getPage());
                        saveAnnotationsForPage(page);
                    }

                    // The selection is shown at once, even when the full redraw is deferred.
                    showSelectedAnnotations(true, true);
                }
            }
        }
        else
        {
            return processingTextAnnot;
        }

        return processKey;
    }

    /**
     * Paste any copied annotations in the paste buffer to this page.
     * 
     * @return True if any annotations pasted.
     */
    private final boolean pasteBufferItems()
    {
        boolean reload = false;

        if (pasteBufferItems.size() > 0 && allowEditAnnotate)
        {
            try
            {
                jiAnnotations tempItems = annotations;
                if (tempItems != null)
                {
                    deselectAnnotations();

                    // Each paste shifts the copies 50 further than the previous paste, so repeated
                    // pastes cascade: 50, then 100, then 150. The offset goes back to 0 only when
                    // the buffer is refilled.
                    pastOffset += 50;

                    // paste the items
                    for (int ii = 0; ii < pasteBufferItems.size(); ii++)
                    {
                        jiAnnotationItem aItem = pasteBufferItems.elementAt(ii);
                        // The buffer entry is copied and given a new id, so the pasted annotation
                        // never shares an id with the buffer and the same buffer can be pasted
                        // again.
                        aItem = (jiAnnotationItem) aItem.getCopy(parent);
                        aItem.getNewId();
                        aItem.setPageNumber(getPage());

                        String sLabel = aItem.getLabel();

                        // The label is made unique against the annotations already present, so
                        // pasting next to the source does not duplicate its label.
                        sLabel = jiAnnotationDefaultUtils.getUniqueLabelFromExistingLabel(aItem.getType(),
                            sLabel, tempItems, parentId);
                        aItem.setLabel(sLabel);

                        // offset the pasted copy
                        moveAnnotation(aItem, pastOffset, pastOffset, 0, 0);

                        tempItems.addAnnotation(aItem, parent);
                        // Pasted items go on top of the Z order, and they become the new selection
                        // because everything was deselected before the loop.
                        tempItems.setHighestZOrder(aItem, true, parent);

                        aItem.setSelectable(true);
                        aItem.setSelected(true);
                        numSelectedAnnotations++;

                        reload = true;

                        // set annotations changed
                        setAnnotationsChanged(false);

                        fireJSEvent(new jiJavaScriptEvent(this, 28,
                            aItem.getPageNumber(getPage()), aItem.getLabel(), 0));
                    }
                }
            }
            catch (Exception ex)
            {
                jiLogManager.handleException(parentId, ex);
            }
        }

        return reload;
    }

    /**
     * Copy all selected items to the paste buffer.
     * 
     * @return True if any annotations copied.
     */
    private final boolean copySelectedItemsToPasteBuffer()
    {
        boolean reload = false;

        if (numSelectedAnnotations > 0)
        {

            try
            {
                jiAnnotations tempItems = getAnnotations();

                if (tempItems != null)
                {
                    // clear the paste buffer
                    clearPasteBufferItems();

                    // add item to paste buffer (needs a copy!!)                    
                    jiKeyEnumeration eDatas = tempItems.getKeys();
                    Object dragAnnotation = null;
                    while (eDatas.hasMoreElements())
                    {
                        dragAnnotation = eDatas.nextElement();
                        jiAnnotationItem aItem = (jiAnnotationItem) tempItems.getAnnotation(dragAnnotation);
                        // Only selected annotations on the current page that this user may display
                        // are copied.
                        if (aItem.isSelected() && (aItem.getPageNumber(getPage()) == getPage())
                            && aItem.isCanDisplay(userId, userAdmin))
                        {
                            // The buffer holds deselected copies with fresh ids, so later edits to
                            // the source annotation do not change what gets pasted.
                            aItem = (jiAnnotationItem) aItem.getCopy(parent);
                            aItem.getNewId();
                            aItem.setSelected(false);
                            pasteBufferItems.addElement(aItem);

                            reload = true;
                        }
                    }
                }

            }
            catch (Exception ex)
            {
                jiLogManager.handleException(parentId, ex);
            }
        }
        return reload;
    }

    /**
     * Clear the paste buffer and reset the paste offset.
     */
    private final void clearPasteBufferItems()
    {
        try
        {
            pastOffset = 0;
            if (pasteBufferItems != null)
            {
                while (pasteBufferItems.size() > 0)
                {
                    pasteBufferItems.removeElementAt(0);
                }
            }
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(parentId, ex);
        }
    }

    /** {@inheritDoc} */
    public final void processAnnotationKey(KeyEvent e)
    {
        try
        {
            // Keys are queued and handled later by the dispatcher, not on the caller's thread.
            keyDispatcher.addToQueue(new jiDispatchEvent(this, e, false));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    public void processAnnotationKeyQueue(final KeyEvent e)
    {
    }

    /** {@inheritDoc} */
    public final int getKeyEventCount()
    {
        try
        {
            return keyDispatcher.getKeyEventCount();
        }
        catch (Exception ex)
        {
            // Reports 0 when the dispatcher cannot be queried.
            return 0;
        }

    }

    /**
     * Utility method that redraws all annotations in the specified Z-Order list.
     * 
     * @param vector
     *            List of annotation objects.
     * @param annotationBounds
     *            Bounds to redraw the annotations in.
     * @throws Exception 
     */
    private final void reDrawZOrderAnnotations(final List<jiAnnotationItem> vector,
        jiRectangle annotationBounds) throws Exception
    {
        int numVec = vector.size();
        if (numVec > 0)
        {
            // Annotations are redrawn in list order, so later entries paint over earlier ones. The
            // result is then composited once.
            for (int zz = 0; zz < numVec; zz++)
            {
                reDrawAnnotations(annotationBounds, vector.get(zz).getId());
            }

            try
            {
                drawAnnotations(tempImage.getPageRender());
            }
            catch (jiAnnotationFontNotFoundException e)
            {
                // A missing font is passed on to the caller. Any other drawing failure is logged
                // and ignored.
                throw e;
            }
            catch (Exception ex)
            {
                jiLogManager.handleException(parentId, ex);
            }
        }
    }

    private final void setAnnotationsInternal(int pageNum, jiAnnotations annotationsItem)
    {
        if (jiUtil2.isAnnotateAllowed(parentId))
        {
            try
            {
                // Annotations are read from the file only when annotating the file is enabled and
                // a filter is present.
                if (parent.isSet(jiDocumentConfig.ANNOTATE_FILE) && fileFilter != null)
                {
                    if (annotationsItem != null)
                    {
                        annotationsItem.setPageTracker(true, getNumPages());

                        // A pageNum of -1, or a page already marked loaded, skips reading from the
                        // file.
                        if (pageNum != -1 && !annotationsItem.isPageLoaded(pageNum))
                        {
                            jiAnnotations loaded = fileFilter.getAnnotations(ras, annotationsItem,
                                imageHeader, statusListener, parent, parentId, pageNum, false, -1);
                            if (loaded != null)
                            {
                                // Marking the page loaded makes later calls skip reading this page
                                // again.
                                loaded.setPageLoaded(pageNum, true);
                            }
                        }
                    }
                    else
                    {
                        annotationsItem = new jiAnnotations(parentId);
                        annotationsItem.setPageTracker(true, getNumPages());
                        jiAnnotations loaded = fileFilter.getAnnotations(ras, annotationsItem,
                            imageHeader, statusListener, parent, parentId, pageNum, false, -1);
                        if (loaded != null)
                        {
                            loaded.setPageLoaded(pageNum, true);
                        }
                    }
                }
                // Runs even when nothing was read from the file, so the existing annotations are
                // still corrected.
                checkAllAnnotations();
            }
            catch (Exception ex)
            {
                jiLogManager.handleException(parentId, ex);
            }
        }
    }

    /**
     * Get the annotations assigned to this image handler.
     * 
     * @return The annotations, or null.
     */
    @Override
    public jiAnnotations getAnnotations()
    {
        return annotations;
    }

    /**
     * Get the specified page annotations for the viewer.
     * 
     * @param pageNum
     *            The desired page to display annotations for.
     * @return Annotations for the specified page.
     */
    public final jiAnnotations getAnnotations(int pageNum)
    {
        jiAnnotations retval = getAnnotations();
        if (retval != null)
        {
            // Returns null when no annotations are assigned.
            return (jiAnnotations) retval.getAnnotations(pageNum, parent);
        }
        return null;
    }

    /**
     * Gets a copy of the annotation for the viewer.
     * 
     * @return A copy of any annotations assigned to this image handler.
     */
    public final jiAnnotations getAnnotationsCopy()
    {
        jiAnnotations retval = getAnnotations();
        if (retval != null)
        {
            return (jiAnnotations) retval.getCopy(parent);
        }
        return null;
    }

    /**
     * Corrects some attributes to sane values if necessary.
     */
    private final void checkAllAnnotations()
    {
        jiAnnotations annotations = getAnnotations();

        if (annotations != null && imageHeader != null)
        {
            // sync here ...
            synchronized (annotations)
            {
                // While the page count is still being updated, the page tracker is not applied.
                boolean tracker = !isUpdatingPageCount();
                boolean bumpy = true;

                if (fileFilter instanceof jiWorksheetFilter)
                {
                    bumpy = false;
                }

                annotations.setNumPages(getNumPages(), this, tracker, bumpy);

                // has copied ...
                if (doCopyAnnotations)
                {
                    doCopyAnnotations = false;

                    if (thumbnail)
                    {
                        // Page sizes are rechecked only once after a new set is assigned, and only
                        // for thumbnails.
                        annotations.checkPagesSizes(page, imageHeader, parent, thumbnail);
                    }
                }

                // check all pages
                annotations.checkZOrders();
                annotations.checkAllPages(parent, imageHeader.getImageType());
            }
        }
    }

    /**
     * Enable or disable XML on the viewer.
     * 
     * @param allow
     *            Set to true to allow xml, false to disable.
     */
    public final void setAllowXML(boolean allow)
    {
        allowXML = allow;
    }

    /** {@inheritDoc} */
    public boolean isAllowXML()
    {
        // allow if enabled OR running a test
        return allowXML || jiConfig.isSet(jiConfig.TEST_XML, parentId);
    }

    /** {@inheritDoc} */
    public final boolean setAnnotations(jiAnnotations newAnnotations, Object annotationsSource,
        boolean merge)
    {
        boolean retval = false;

        // Ends any annotation being drawn before the annotation set is replaced.
        endAnnotation();

        if (newAnnotations != null)
        {
            getAnnotations();
            jiAnnotations annotationsItem;
            if (merge)
            {
                try
                {
                    // When merging, only the current page's annotations from the new set are
                    // loaded. The return value of this method comes only from this step.
                    retval = loadAnnotationsForThisPage(page, newAnnotations, false, false);
                }
                catch (Exception ex)
                {
                    jiLogManager.handleException(parentId, ex);
                }
            }

            annotationsItem = initAnnotationsObject(newAnnotations);

            // Consumed once by checkAllAnnotations, which then resets it.
            doCopyAnnotations = true;
            this.annotationsSource = annotationsSource;

            // mark as loading while the page annotations are set, then restore the previous state
            boolean wasLoading = false;
            // The loading flag is restored only if setting it succeeded. Otherwise the finally
            // block would write back a default that was never read from the object.
            boolean loadingSet = false;
            try
            {
                wasLoading = annotationsItem.setLoadingAnnotations(true);
                loadingSet = true;
                if (page >= 0)
                {
                    setAnnotationsInternal(page, annotationsItem);
                }
            }
            finally
            {
                if (loadingSet)
                {
                    annotationsItem.setLoadingAnnotations(wasLoading);
                }
            }

            // Regeneration happens only in view mode 0 with a file open. Print and thumbnail
            // handlers skip it.
            if (getViewMode() == 0 && filename != null)
            {
                // record current center point
                getCenterPoint();

                resetImage();
                repaint();

                if (!printProcessor && !thumbnail)
                {
                    generate(true);
                }
            }
        }
        else
        {
            // delete them ...
            clearAnnotations();

            // A null set clears the annotations and forgets their source.
            this.annotationsSource = null;
        }

        // reset scroll and validate flags
        revertScrollEnabled = true;
        validateEnabled = true;

        checkAllAnnotations();
        countSelectedAnnotations();

        return retval;
    }

    /** {@inheritDoc} */
    public final void setUserId(String userId)
    {
        this.userId = userId;
    }

    /** {@inheritDoc} */
    public final String getUserId()
    {
        return userId;
    }

    /** {@inheritDoc} */
    public final void setUserAdmin(boolean userAdmin)
    {
        this.userAdmin = userAdmin;
    }

    /** {@inheritDoc} */
    public final boolean isUserAdmin()
    {
        return userAdmin;
    }

    /**
     * The page rectangles use their own snapshot slot, separate from the view rectangles, so both
     * can be saved at the same time. The targets are final, so values are copied field by field.
     */
    private final void saveAnnotationPageRects()
    {
        s2lastRenderedRectangle.x = lastRenderedPageRectangle.x;
        s2lastRenderedRectangle.y = lastRenderedPageRectangle.y;
        s2lastRenderedRectangle.width = lastRenderedPageRectangle.width;
        s2lastRenderedRectangle.height = lastRenderedPageRectangle.height;

        s2lastRenderedBounds.x = lastRenderedPageBounds.x;
        s2lastRenderedBounds.y = lastRenderedPageBounds.y;
        s2lastRenderedBounds.width = lastRenderedPageBounds.width;
        s2lastRenderedBounds.height = lastRenderedPageBounds.height;
    }

    /**
     * Restores the values saved by saveAnnotationPageRects. Call this only after a matching save.
     */
    private final void restoreAnnotationPageRects()
    {
        lastRenderedPageRectangle.x = s2lastRenderedRectangle.x;
        lastRenderedPageRectangle.y = s2lastRenderedRectangle.y;
        lastRenderedPageRectangle.width = s2lastRenderedRectangle.width;
        lastRenderedPageRectangle.height = s2lastRenderedRectangle.height;

        lastRenderedPageBounds.x = s2lastRenderedBounds.x;
        lastRenderedPageBounds.y = s2lastRenderedBounds.y;
        lastRenderedPageBounds.width = s2lastRenderedBounds.width;
        lastRenderedPageBounds.height = s2lastRenderedBounds.height;
    }

    /**
     * The snapshot slot for the view rectangles, used with restoreAnnotationRects.
     */
    private final void saveAnnotationRects()
    {
        slastRenderedRectangle.x = lastRenderedRectangle.x;
        slastRenderedRectangle.y = lastRenderedRectangle.y;
        slastRenderedRectangle.width = lastRenderedRectangle.width;
        slastRenderedRectangle.height = lastRenderedRectangle.height;

        slastRenderedBounds.x = lastRenderedBounds.x;
        slastRenderedBounds.y = lastRenderedBounds.y;
        slastRenderedBounds.width = lastRenderedBounds.width;
        slastRenderedBounds.height = lastRenderedBounds.height;
    }

    private final void restoreAnnotationRects()
    {
        lastRenderedRectangle.x = slastRenderedRectangle.x;
        lastRenderedRectangle.y = slastRenderedRectangle.y;
        lastRenderedRectangle.width = slastRenderedRectangle.width;
        lastRenderedRectangle.height = slastRenderedRectangle.height;

        lastRenderedBounds.x = slastRenderedBounds.x;
        lastRenderedBounds.y = slastRenderedBounds.y;
        lastRenderedBounds.width = slastRenderedBounds.width;
        lastRenderedBounds.height = slastRenderedBounds.height;
    }
}

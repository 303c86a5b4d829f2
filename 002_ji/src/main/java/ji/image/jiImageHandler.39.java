package ji.image;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.concurrent.locks.ReentrantLock;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.editmode.EditMode;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.io.jiPrefs;
import ji.net.jiNetCache;
import ji.util.jiConfig;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Image Handler/Viewer.  Displays the image with the appropriate handlers.
 *
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    private jiFilter fileFilter;
	/** the header that defines the file type and image parameters */
	private jiImageHeader imageHeader;
	/** page to view. */
	private int page;

	/** dragging flag */
	private boolean dragging;
	private boolean draggingEnabled = true;

	// for enhancement
	//--------------------------------------------------------------------------

	/** enhancement mode: -1 not yet read, 0 off, 1 on */
	private int enhanceModeValue = -1;
	private boolean showAnnotsInSaveMode = true;

	private boolean showBurnAnnotationsOnlyInBurnMode;

	private final jiBorder imageBorder = new jiBorder();

	/** if set, this does not update the annotations for other images */
	private boolean allowAnnotRedraw = true;
	private boolean clearImageArea = true;
	private boolean allowHeaderTagsFlip = true;

	private jiPrefs prefs;

    // All other controlling flags
    //--------------------------------------------------------------------------
    private boolean drawImage;
    private boolean setScrollValue = true;

    /** dragging annotation flag */
	private boolean draggingAnnotation;
	private boolean enabled = true;
	private boolean aborted;

	/** a temporary image to viewer */
	private final ImageWrapper tempImage = new ImageWrapper();
	private boolean revertScrollEnabled = true;
	private boolean validateEnabled = true;
	private boolean processingDisplayUpdate;
	private boolean addScrollAllowed = true;

	private jiDIBRead readOnlyDIB;
	private boolean aborting;

	private boolean pageChanged;

	private final jiDocument parent;
	private boolean printing;
	private jiNetCache netCache;
	private boolean thumbnail;
	private boolean netCacheAborted;
	private boolean allowNetAbort;
	private final boolean tempWorker;
	private int myInstance;
	private int myEnhanceState = 0;
	protected boolean closing;
	/**
	 * Held by abortForReal for the whole abort. It is exposed to subclasses through
	 * getSettingPageLock.
	 */
	private final ReentrantLock settingPage = new ReentrantLock();
	private boolean fillingDIBInProgress;
	private boolean maintainHighlight;
	private boolean docIsNewWindow;

	private final Object paintLockLocal = new Object();
	private final Object pageLockLocal = new Object();
	/**
	 * Static, so the lock is shared by all handler instances, unlike the paint and page locks
	 * above.
	 */
	private static final Object ASYNC_DIB_LOCK = new Object();

	private boolean mouseIsDragging;

    /**
     * Set the flip
     * @param r the flip value (0 to 3)
     * @param repaint call repaint, if true
     */
    @Override
    public final void setFlip(int r, final boolean repaint)
    {
    	// Values outside 0 to 3 are ignored without any change. Bit 0 is the horizontal flip and
    	// bit 1 the vertical flip, so 3 means both.
    	if(r<0 || r>3){
    		return;
    	}
	    try
	    {
	    		clearAnnotationsCopy();
	    		allowAnnotRedraw = false;
	    		allowHeaderTagsFlip = false;

				// An unchanged flip returns here, after the annotation copy has been cleared. The
				// finally block still turns allowAnnotRedraw back on, but allowHeaderTagsFlip
				// stays false.
				if ( getUserFlip(getPage()) == r)
				{
					return;
				}

				if (maintainHighlight)
				{
					clearAreaHighlight();
				}
			    saveAnnotation(false, false);

				// Each axis is reduced to 0 or 1 so it can be compared after the change. For
				// example, flip 2 gives h=0 and v=1.
				int initialHFlip = ((getUserFlip(getPage()) & 1) > 0) ? 1 : 0;
				int initialVFlip = ((getUserFlip(getPage()) & 2) > 0) ? 1 : 0;

				getCenterPoint();

				abort();
	            if(imageHeader != null && imageHeader.imageIsTransparent)
	            {
	              clearIfTransparent();
	            }

				resetImage();
				flushTempImage();

				try
				{
					// no scroll additions while the transform is being updated
					addScrollAllowed = false;

					// The full image flip is read before setUserFlip, so updateTransform receives
					// the flip as it was before this change.
					int transform = getFullImageFlip();
					setUserFlip(r);
					
					final int hFlip = ((getUserFlip(getPage()) & 1) > 0) ? 1 : 0;
					final int vFlip = ((getUserFlip(getPage()) & 2) > 0) ? 1 : 0;
					// Only one transform update is made. When both axes change, for example 0 to
					// 3, the horizontal branch (op 2) runs and the vertical one (op 3) does not.
					if(hFlip != initialHFlip) {
						updateTransform(2, 0, 0, getUserRotation(parent.getPage()), transform, isInvert(), null);
					} else if(vFlip != initialVFlip) {
						updateTransform(3, 0, 0, getUserRotation(parent.getPage()), transform, isInvert(), null);
					}
					setDisplayBounds(false);
					setScrollValue = true;

					setScrollPositions();
				}
				finally
				{
					// Scroll additions are allowed again even if the transform update throws.
					addScrollAllowed = true;
				}

				initCurrentPageTransformation();
				jiTransformation p = getCurrentPageTransformation();
			    if (p != null)
				{
					// This keeps the page transformation's flip equal to the user flip, so later
					// reads of the transformation agree with getUserFlip.
					p.flip = getUserFlip(getPage());
				}

				// While generating or printing, recentering, status and repaint are skipped, but
				// scroll bounds are still checked.
				if (!isGenerating() && !isPrinting())
				{
					clearImageArea = true;
					recenterDocument();
					showPageStatus(parent.getPageProposedOrViewing());
					resetImage();
					checkScrollBounds();
					if(repaint){
						repaint();
					}
				} else {
					checkScrollBounds();
				}
	    }
	    finally
	    {
			allowAnnotRedraw = true;
	    }
    }

	/**
	 * Get the rotation.
	 * @return value of rotation.
	 */
    @Override
    public int getRotation()
    {
	    return getUserRotation(getPage());
	}

	/**
	 * Rotate the image for this page
	 *
	 * @param page
	 * @param rotation
	 */
	@Override
	public final void rotateRelative(final int page, final int rotation)
	{
		int numPages = getNumPages();
		// The array is made at least page long, so the slot for page can be set when page is
		// beyond the known page count.
		if(numPages<page){
			numPages = page;
		}
		final boolean[] flipPages = new boolean[numPages];
		flipPages[getPage0base(page)] = true;

		// Thumbnails that display documents in thumbs are left unrotated.
		if (!isThumbnail() || !getParentDocument().isDisplayDocsInThumbs())
		{
			rotateRelativeAll(false, rotation, flipPages);
		}
	}

    /**
     * Rotate relative by rotation on the pages specified.
     *
     * @param repaint call repaint, if true
     * @param rotation rotation angle
     * @param flipPages array indexed by page, with the pages to rotate set to true
     */
    @Override
    public final void rotateRelativeAll(final boolean repaint, final int rotation, final boolean[] flipPages)
    {
    		setRotationAll(rotation, repaint, flipPages, true);
    }

    /**
	 * Flip the image for this page
	 *
	 * @param page
	 * @param flip
	 */
	@Override
	public final void flipRelative(final int page, final int flip)
	{
		int numPages = getNumPages();
		if(numPages<page){
			numPages = page;
		}
		final boolean[] flipPages = new boolean[numPages];
		flipPages[getPage0base(page)] = true;
		flipRelativeAll(false, flip, flipPages);
	}

	@Override
	public final void flipRelativeAll(final boolean repaint, final int flip, final boolean[] flipPages)
	{
		setFlipAll(repaint, flip, flipPages, true);
	}

	/**
	 * @param draggingEnabled true if dragging is enabled (drag-to-pan option)
	 */
	@Override
	public final void setDraggingEnabled(final boolean draggingEnabled)
	{
		this.draggingEnabled = draggingEnabled;
	}

	/**
	 * @return the draggingEnabled
	 */
	@Override
	public final boolean isDraggingEnabled()
	{
		return draggingEnabled;
	}

	/**
	 * @return the dragging
	 */
	@Override
	public final boolean isDragging()
	{
		return mouseIsDragging;
	}

	/**
	 * Set the invert value
	 * @param invert inverts the image, if true.
	 */
	@Override
	public final void setInvert(final boolean invert)
	{
		setInvert(invert, true);
	}
	private final void setInvert(final boolean invert, final boolean repaint)
	{
		initCurrentPageTransformation();
	    final jiTransformation p = getCurrentPageTransformation();

	    // Nothing happens unless the invert value actually changes.
	    if (p.invert!=invert)
	    {
			try
			{
				if (maintainHighlight)
				{
					clearAreaHighlight();
				}

			    saveAnnotation(false, false);

				if (this.imageBorder!=null && this.imageBorder.getDarkShade()!=null)
				{
					final Color c = new Color(this.imageBorder.getDarkShade().getRGB());
					this.imageBorder.setLightShade(c);
				}

				flushTempImage();

				// p.invert is still the old value here, so !invert passes the previous state. The
				// new value is stored only after the transform update.
				updateTransform(5, 0, 0, getUserRotation(parent.getPage()), getUserFlip(parent.getPage()), !invert, null);

				p.invert = invert;

				if(repaint){
					repaint();
				}
			}
			finally
			{
				// This method never clears allowAnnotRedraw; it only forces it back on.
				allowAnnotRedraw = true;
			}
	    }
	}

	private boolean isInvert()
	{
		// This assumes a transformation exists for the current page; a null would throw here.
		final jiTransformation p = getPageTransformation(getPage());
		boolean result = p.invert;
		return result;
	}

    /**
	 * Recalculate dims.
	 * @param b - flag
	 */
	@Override
	public final void newEnhanceState(final boolean b)
	{
		try
		{
			if (b)
			{
				getCenterPoint();
			    resetImage();
			    flushTempImage();
			    repaint();

			    this.revertScrollEnabled = true;
                this.validateEnabled = true;
			}
		} catch (final Exception e){
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Sets the enhancement mode and state.
	 * @param enhance the enhancement mode flag
	 * @param state the enhancement state
	 */
	@Override
	public final void setEnhanceStateAndMode(final boolean enhance, final int state)
	{
		setEnhanceStateAndMode(enhance, state, true);
	}

	/**
	 * Sets the enhancement mode and state.
	 * @param enhance the enhancement mode flag
	 * @param state the enhancement state
	 * @param redraw true to allow the image to be redrawn
	 */
	@Override
	public final void setEnhanceStateAndMode(final boolean enhance, final int state, final boolean redraw)
	{
		boolean enhanceModeChanged = false;
		if (isEnhance()!=enhance)
		{
			enhanceModeChanged = true;
			setEnhance(enhance, redraw);
		}
		setEnhanceState(state, redraw, true, enhanceModeChanged);
	}

	/**
	 * Sets the state of the enhancement mode.
	 * @param state - enhancement state
	 * @param redraw true to allow the image to be redrawn
	 * @param viaToggle true if set via toggle
	 * @param enhanceModeChanged true if the enhancement mode changed
	 */
	@Override
	public final void setEnhanceState(final int state, boolean redraw, final boolean viaToggle, final boolean enhanceModeChanged)
	{
		try
		{
			// unknown states fall back to 0
			final int enhanceState = (state==1 || state==2 || state==3) ? state : 0;

			final boolean enhanceMode = isEnhance();

            final int oldState = this.myEnhanceState;

			this.myEnhanceState = enhanceState;

			// A mode change counts as a state change even when the state number is the same.
			final boolean enhanceStateChanged = (this.myEnhanceState!=oldState || enhanceModeChanged) ? true : false;

            // no save needed when switching between states 1, 2 and 3
            final boolean bothSmoothStates = (this.myEnhanceState==1 ||
                                  this.myEnhanceState==2 ||
                                  this.myEnhanceState==3)
                                  &&
                                 (oldState==1 ||
                                  oldState==2 ||
                                  oldState==3);

		    if (enhanceStateChanged && !bothSmoothStates && this.imageHeader!=null)
		    {
                saveAnnotation(false, false);
		    }

            if (enhanceStateChanged && this.imageHeader!=null)
			{
                // For images that are not 1 bit per sample, no redraw is done here while
                // enhancement is on.
                if (this.imageHeader.bitsPerSample!=1)
                {
                    if (enhanceMode==true)
                    {
            			redraw = false;
                    }
                }


                if (enhanceStateChanged && redraw)
                {
		            getCenterPoint();
				    resetImage();
				    flushTempImage();

			        this.revertScrollEnabled = true;
                    this.validateEnabled = true;
                }
			}

			if (!printing)
			{
				// This event is fired on every call except while printing, whether or not anything
				// changed.
				fireDisplayUpdate(new jiDisplayEvent(this, 40, 0));
			}

		} catch (final Exception e){
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Sets whether the document is shown in a new window.
	 * @param docIsNewWindow true if new window.
	 */
	@Override
	public final void setNewWindow(final boolean docIsNewWindow)
	{
		this.docIsNewWindow = docIsNewWindow;
	}

	@Override
	public final boolean isNewWindow()
	{
		return this.docIsNewWindow;
	}

	/**
	 * Returns the enhancement state.
	 * @return the enhancement state.
	 */
	@Override
	public final int getEnhanceState()
	{
		return myEnhanceState;
	}

	final int getEnhanceImageNumber()
	{
			// 10 is returned whenever enhancement is off. With enhancement on, states 0, 1, 2 and
			// 3 map to 11, 0, 8 and 9.
			int imageNumber = 10;

		try
		{
			if (isEnhance())
			{
				switch (this.myEnhanceState)
				{
					case 0:
						imageNumber = 11;
						break;

                    case 1:
						imageNumber = 0;
						break;

                    case 2:
						imageNumber = 8;
						break;

                    case 3:
						imageNumber = 9;
						break;

                    default:
						break;
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return imageNumber;
    }

	/**
	 * Sets the enhancement mode.
	 * @param b - flag enhancement mode
	 */
	@Override
	public final void setEnhance(final boolean b)
	{
		setEnhance(b, true);
	}

	/**
	 * Sets the enhancement mode.
	 * @param b - flag enhancement mode
	 * @param allowRedraw true to allow the image to be redrawn
	 */
    @Override
	public final void setEnhance(final boolean b, final boolean allowRedraw)
	{
        if (this.isEnhance()!=b)
        {
    		// Scroll revert and validation stay disabled unless the redraw branch below runs and
    		// turns them back on.
    		this.revertScrollEnabled = false;
            this.validateEnabled = false;

    		// This is set before the preference is saved, so isEnhance() below already returns the
    		// new value.
    		this.enhanceModeValue = b ? 1 : 0;

            // only redraw if we need it.
            boolean redraw = true;
    	    // The preference is only saved for a regular viewer: not printing, not a temp worker,
    	    // not a new window and not Ajax.
    	    if (!printing && !tempWorker && !docIsNewWindow && !parent.isAjax())
            {
    			this.prefs.setEnhance(this.isEnhance());
    		}

    		// Images that are not 1 bit per sample only redraw when ANTI_ALIAS_COLOR is set on the
    		// document.
    		if (this.imageHeader!=null && this.imageHeader.bitsPerSample!=1)
            {
                if (!this.parent.isSet(jiDocumentConfig.ANTI_ALIAS_COLOR))
                {
                    redraw = false;
                }
            }

            if (redraw && allowRedraw)
            {
        		getCenterPoint();
        	    resetImage();
        	    flushTempImage();
		        this.revertScrollEnabled = true;
                this.validateEnabled = true;
            }

    		// Event 5 is fired whenever the mode changed, even if no redraw was done.
    		fireDisplayUpdate(new jiDisplayEvent(this, 5, 0));
        }
	}

	/**
	 * Checks if is render pdf annotations.
	 * @return - true if PDF annotations are rendered
	 */
	private final boolean isRenderPDFAnnotations()
	{
        if (this.parent.isSet(jiDocumentConfig.ALWAYS_SHOW_PDF_ANNOTATIONS))
        {
            return true;
        }
		return (jiConfig.isSet( jiConfig.ALLOW_NATIVE_PDF_ANNOTATION_RENDERING,parentId)) && isShowAnnots();
	}

	/**
	 * Checks if is burn mode.
	 * @return true, if is burn mode
	 */
	@Override
	public final boolean isBurnMode()
	{
    	return (parent.getEditMode()==EditMode.REDACT);
	}

	/**
	 * Checks if is save annots mode.
	 * @return - true if it is in save mode
	 */
	@Override
	public final boolean isShowAnnots()
	{
		return showAnnotsInSaveMode;
	}

	/**
	 * Checks if only burn annotations are shown.
	 * @return true if only burn annotations are shown
	 */
	@Override
	public final boolean isShowBurnOnlyAnnots()
	{
		return showBurnAnnotationsOnlyInBurnMode;
	}

	/**
	 * Sets the save annots mode.
	 */
	@Override
	public final void setShowAnnots(final boolean b)
	{
	    if (showAnnotsInSaveMode != b)
	    {
	    	// Only a real change disables scroll revert and validation.
	    	revertScrollEnabled = false;
            validateEnabled = false;
	    	showAnnotsInSaveMode = b;
        }
	}

	/**
	 * Ignored.
	 */
	@Override
	public final void setShowBurnOnlyAnnots(final boolean b)
	{
	}


	private void updateAnnotationView()
	{
		// The flags are turned back on only when this image can be annotated.
		if(canAnnotateThisImage(true))
		{
			initAnnotationProcessor();
			regenerateAnnotations();

	    	revertScrollEnabled = true;
            validateEnabled = true;
		}
	}

	@Override
	public final void regenerateAnnotations()
	{
        // Without annotations this does nothing, not even a repaint.
        if (this.hasSomeAnnotations())
        {
    		clearAnnotationsCopy();
    		endAnnotationSelection(true);
    	    getCenterPoint();
    	    resetImage();
    	    flushTempImage();
    	    repaint();
            try
            {
        	    // Generation errors are logged and not passed on.
        	    generate(true);
            } catch (final Exception e)
            {
              jiLogManager.handleException(parentId, e);
            }
    	}
	}

	/**
	 * Indicates if enhancement mode is on.
	 * @return true if enhancement mode is on.
	 */
	@Override
	public final boolean isEnhance()
	{
        // -1 means the value has not been read yet. It is read only once: Ajax documents always
        // start enhanced, and other documents use the stored preference with true as the default.
        if (this.enhanceModeValue==-1)
        {
    	    final boolean enhance = this.parent.isAjax() ? true : this.prefs.getEnhance(true);
            this.enhanceModeValue = enhance ? 1 : 0;
        }
		return (this.enhanceModeValue==1);
	}

	/**
	 * Turn enabled.
	 * @param enabled true is image is to be enabled.
	 */
	@Override
	public final void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
		enableTools(enabled, false);
	}

	@Override
	public final void setEnabled(final boolean enabled, final boolean updateToolsFlag)
	{
		this.enabled = enabled;
		enableTools(enabled, updateToolsFlag);
	}
	@Override
	public final boolean isEnabled()
	{
        return this.enabled;
    }

    @Override
    public final void setAllowNetAbort(final boolean b)
    {
        allowNetAbort = b;
    }

    @Override
	public final boolean isAllowNetAbort()
    {
        return allowNetAbort;
    }

    private final void processDisplayUpdate(final jiDisplayEvent e)
	{
	    int id = e.getId();

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
		{
			jiLogManager.logText(parentId, thumbnail+"/DU/" +e);
		}
        // This guard stops reentry, for example from a listener reached through fireDisplayUpdate
        // below. A nested call skips all updates and only logs.
        if (!this.processingDisplayUpdate)
        {
            try
            {
                this.processingDisplayUpdate = true;
        		enableTools(this.enabled);

        		this.pageChanged = false;
        		this.drawImage = true;
        		setImageComplete(true);
        		this.clearImageArea = false;
        		this.dragging = false;
        		draggingAnnotation = false;
        		showDraggingBars();

        		repaint();

        		// Only event id 3 is passed on to listeners, carrying the current page, and only
        		// it triggers the annotation thumbnail check.
        		if (id == 3)
        		{
    	    		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":DU COMPLETE1");

    	    		showPageStatus(getPage());

    	    		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":DU COMPLETE2");

    				fireDisplayUpdate(new jiDisplayEvent(this, 3, this.page));

    				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":DU COMPLETE3");

    				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":DU COMPLETE4");

    				checkAnnotationThumbUpdate();

    				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":DU COMPLETE5");
            	}
        		else
        		{
	    			// update page display
	    			showPageStatus(getPage());
        		}
            }
            finally
            {
	            // The guard is cleared even if an update step throws.
	            this.processingDisplayUpdate = false;
            }
        }

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":DU COMPLETE6");
	}

    @Override
	public final void abortNetCacheStart()
    {
        try
        {
            // The flag is set before the cache is told to abort. waitForNet then blocks this
            // thread until network activity stops. abortNetCacheEnd clears the flag again.
            this.netCacheAborted = true;
            if (this.netCache!=null)
            {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":AbortNetCacheStart");
                this.netCache.abortStart();
                this.netCache.waitForNet();
            }

        } catch (final Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
	public final void abortNetCacheEnd()
    {
        try
        {
            this.netCacheAborted = false;
            if (this.netCache!=null)
            {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":AbortNetCacheEnd");
                this.netCache.abortEnd();
            }
        }
        catch (final Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

	private boolean isStopping()
	{
		return (closing || parent.isShuttingDown() || parent.isClosing());
	}

	/**
	 * Aborts all outstanding work.
	 * @return true if there was any outstanding work to abort
	 */
	@Override
	public final boolean abort()
	{
		return abortForReal(true);
	}

	protected ReentrantLock getSettingPageLock()
	{
		return settingPage;
	}

	protected Object getPageLock()
	{
		return pageLockLocal;
	}

	private Object getPaintLock()
	{
		return paintLockLocal;
	}

    private Object getAsyncDIBLock()
    {
        return ASYNC_DIB_LOCK;
    }

    /**
     * Aborts the page, filter, viewer and others.
     * @param abortViewer - flag if viewer is to be aborted
     * @return true if there was any outstanding work to abort
     */
	@Override
	public final boolean abortForReal(final boolean abortViewer)
	{
    	int timeout = 0;

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) jiLogManager.logText(parentId, "IH: abort1 synchronizing");

		try
		{
            // Aborts are serialized with page setting through the same reentrant lock, so a thread
            // already holding it for a page change can call abort without deadlocking.
            settingPage.lock();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) jiLogManager.logText(parentId, "IH: abort1 synchronized");

            return abortForRealInternal(abortViewer);

        } finally
        {
            settingPage.unlock();
        }
	}

	private final boolean abortForRealInternal(final boolean abortViewer)
	{

		boolean isBusy = false;

		try
		{
			// This stays true for the whole abort and is cleared in the finally block, even after
			// an exception.
			this.aborting = true;

			// isBusy collects every source of outstanding work; any one of them makes the result
			// true.
			isBusy |= this.parent.isFillingDib();
			isBusy |= isGenerating();

			isBusy |= this.fillingDIBInProgress;
			isBusy |= (fileFilter != null && fileFilter.isBusy());

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":AFR0: "+this.parent.isFillingDib()+":"+this.fillingDIBInProgress);

			// The filling state is captured before aborting, so the DIB close below depends on
			// whether filling was in progress at the start.
			boolean isFillingDib = this.parent.isFillingDib() || this.fillingDIBInProgress;

			try
			{
				// Poll interval in milliseconds.
				int step = 20;
				if ((isBusy || isFillingDib) && abortViewer)
				{
					if (fileFilter != null)
					{
						fileFilter.abort(this.imageHeader);

						// One 30000 ms budget is shared by all four waits in order. If the filter
						// takes 29980 ms, the remaining waits get only one 20 ms poll.
						int timeout = 30000;

						final long startTime = System.currentTimeMillis();

						while (fileFilter.isBusy() && timeout>0)
						{
							jiBaseUtil.sleep(step, 1005, parentId);
							timeout -= step;
						}
						while (this.parent.isFillingDib() && timeout>0)
						{
							jiBaseUtil.sleep(step, 1006, parentId);
							timeout -= step;
						}
						while (this.fillingDIBInProgress && timeout>0)
						{
							jiBaseUtil.sleep(step, 1007, parentId);
							timeout -= step;
						}
						while (isDibbing() && timeout>0)
						{
							jiBaseUtil.sleep(step, 1008, parentId);
							timeout -= step;
						}

						final long theTime = System.currentTimeMillis() -startTime;

						// A timeout is only logged; the abort continues as if the work had
						// stopped.
						if (timeout<=0)
						{
							jiLogManager.logText(parentId, this.myInstance+"> *** Timeout during abort *** "+fileFilter.isBusy()+", "+this.parent.isFillingDib()+", "+this.fillingDIBInProgress+", "+isDibbing());
						}

						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) jiLogManager.logText(parentId, this.myInstance+"> *** abort took "+theTime+"ms");

						// aborted is set only when a file filter existed.
						this.aborted = true;
					}

                    if (this.readOnlyDIB!=null)
                    {
         				this.readOnlyDIB.close();
                    }
				}
			}
			catch (final Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}


			if (abortViewer)
			{
				// The generate thread is waited on only when the viewer itself is being aborted.
				isBusy |= waitForGenerateThread();
			}

			if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":AFR1: "+isFillingDib);

			// Rendering is aborted on every call, whatever abortViewer is.
			isBusy |= abortRender();

            if (isFillingDib && abortViewer)
			{
                if (this.readOnlyDIB!=null)
                {
				    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":AFR1a");
					this.readOnlyDIB.close();
	                this.readOnlyDIB = null;
				}
			}
			else {
			    if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) jiLogManager.logText(parentId, thumbnail+":AFR1b");
			}
  			// The image is reset, the temp image cleared and generating turned off on every call,
  			// even when nothing was busy.
  			resetImage();
  			this.tempImage.clearTempImage();

  			setGenerating(false);

  			fireAreaActionEnd();

  			clearFilterAbort();
		}
		catch (final Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
		finally
		{
			this.aborting = false;
		}

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) jiLogManager.logText(parentId, "IH: abort1 end synchronized");

		return isBusy;
	}

}

package ji.image;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.graphic.jiGraphicsUtils;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.io.jiCacheManagedFilenames;
import ji.io.jiPrefs;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.JavaScriptEventHandlerCallback;
import ji.v1event.jiClipEvent;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiImageHandler extends jiPanel
    implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter
{
    // DIB objects
    public jiDIBCache dibCache;
    // RGB Objects
    private static jiCacheManagedFilenames rgbManagedCache;

    private boolean allowReinstateMag;

    private boolean magDrawable;

    private boolean jsEnabled = true;

    private int page;

    private ImageStub imageStub;

    private String currentAnnotationSignature;

	private jiScrollbar vScroll;
	private jiScrollbar hScroll;
    private jiScrollbar nScroll;
    private jiPanel magStub;

    private Image magAreaImage;
    private Image oldMagAreaImage;
    private Point oldMagAreaPoint;
    private boolean printingVisibleBands;

    private jiPrefs prefs;
    private String imageStatus;
    private Set<jiStatusListener> jiStatusListeners;

    private boolean drawImage;

    private Set<jiDisplayListener> jiDisplayListeners;
    private Set<jiClipListener> jiClipListeners;
    private Set<jiJavaScriptListener> jsListeners;

    private boolean imageDrawnOnce;

    private boolean imageDrawn;

    private final ImageWrapper tempImage = new ImageWrapper();

    private SingleImageWrapper renderImageWrapper = null;

    private boolean processingFireDisplayUpdate;

    public jiImageAnnotate ia;

    private volatile boolean renderingImageInProcess;


    private final jiDocument parent;

    private boolean allowZeroPercent = true;

    private boolean thumbnail;
    private boolean netCacheAborted;
    private boolean fireDisplayOnRepaint;

    private jiDisplayEvent displayEvent;

    private boolean trialPicAdded;
    private Image trialImage;

    private boolean stopping;
    private boolean released;

    private final boolean tempWorker;

    private boolean tempSaveWorker;

    // print stuff
    private int myInstance;
    private boolean printVisibleOnly;

    /**
     * Atomic so the permission can be set from any thread and seen by the render thread.
     */
    private final AtomicBoolean renderPermitted = new AtomicBoolean(true);

    protected boolean closing;

    protected jiAnnotate annotationProcessor;

    private jiAnnotations annotations;

    private jiAnnotations annCopy;
    private boolean copyingImage;
    private final jiDrawZone drawZone;
    private jiStatusListener docListener;
    private final List<jiAnnotationItem> prefetchedAnnotations = new ArrayList<jiAnnotationItem>();


    /**
     * Band buffers are weakly held so the garbage collector can reclaim them between uses. get()
     * may return null.
     */
    private WeakReference<byte[]> bandBytes;
    private WeakReference<int[]>  bandInts;

    private boolean printingSeparator;

    private jiDispatcher eventDispatcher;
    private jiDispatcher keyDispatcher;
    private jiDispatcher paintDispatcher;

    private Object annotationsSource;

    private jiDelayedRestartAnnotation delayedRestartAnnThread;

    private boolean delayAnnotationStart;

    @Override
    public final jiDimension getPageDimension(jiDimension pageSize, final int resolution)
    {
        // Letter is the default value.
        final double stdWidth = 8.499;
        final double stdHeight = 11.003;

        // The copy is taken before any change so the log shows what the driver reported. A
        // non-null pageSize is changed in place and returned as the same object.
        final jiDimension original = new jiDimension(pageSize);

        if (pageSize == null)
        {
            pageSize = new jiDimension();
            // Letter fallback in pixels, truncated. At 300 dpi: 8.499 * 300 = 2549.7 → 2549 and
            // 11.003 * 300 = 3300.9 → 3300. Both sides are replaced even when only one was zero.
            pageSize.width =  ((int)(stdWidth * resolution));
            pageSize.height = ((int)(stdHeight * resolution));

            jiLogManager.logText(parentId, myInstance + ">Print problem: Print driver is reporting incorrect page size: " + original);
            jiLogManager.logText(parentId, myInstance + ">Assuming 'Letter' size: " + pageSize);
        }
        else if (pageSize.width == 0 && pageSize.width == 0)
        {
            pageSize.width =  ((int)(stdWidth * resolution));
            pageSize.height = ((int)(stdHeight * resolution));

            jiLogManager.logText(parentId, myInstance + ">Print problem: Print driver is reporting incorrect page size: " + original);
            jiLogManager.logText(parentId, myInstance + ">Assuming 'Letter' size: " + pageSize);
        }
        else if (pageSize.width == 0)
        {
            pageSize.width =  ((int)(stdWidth * resolution));
            pageSize.height = ((int)(stdHeight * resolution));

            jiLogManager.logText(parentId, myInstance + ">Print problem: Print driver is reporting incorrect page size: " + original);
            jiLogManager.logText(parentId, myInstance + ">Assuming 'Letter' size: " + pageSize);
        }
        else if (pageSize.height == 0)
        {
            pageSize.width =  ((int)(stdWidth * resolution));
            pageSize.height = ((int)(stdHeight * resolution));

            jiLogManager.logText(parentId, myInstance + ">Print problem: Print driver is reporting incorrect page size: " + original);
            jiLogManager.logText(parentId, myInstance + ">Assuming 'Letter' size: " + pageSize);
        }

        // sanity check
        if (pageSize.height <= 0)
        {
            // Negative sizes, or zero from a resolution of 0, are only logged here and are
            // returned unchanged.
            jiLogManager.logText(parentId, myInstance + ">Print problem: Print driver is reporting incorrect page size: " + original);
        }
        return pageSize;
    }

    @Override
    public final void resetImage()
    {
        // Order matters: drawing flags are cleared first, then the temp image is flushed, so the
        // next render builds a fresh image.
        drawImage = false;
        setImageComplete(false);
        imageDrawn = false;

        // allow the image to be recreated
        flushTempImage();

        // reset the status.  this is sure to force a new one.
        imageStatus = null;

        // While area action 3 is active, a reset ends no area selection, sticky or not.
        if (!isAreaAction(3))
        {
            fireAreaActionEnd();
        }

        clearMagImageWhileRender();
    }

    // ends the active area selections that are not configured as sticky
    private void fireAreaActionEnd()
    {
        if (isAreaAction(1) &&
            !parent.isSet(jiDocumentConfig.AREA_ZOOM_STICKY))
        {
            fireAreaEndAreaSelect(isAreaAction(1));
        }

        if (isAreaAction(2) &&
            !parent.isSet(jiDocumentConfig.AREA_CROP_STICKY))
        {
            fireAreaEndAreaSelect(isAreaAction(2));
        }

        if (isAreaAction(3))
        {
            fireAreaEndAreaSelect(isAreaAction(3));
        }
    }

    private final void clearMagImageWhileRender()
    {
        // Both magnifier images are released and reinstatement is disabled, so no old magnified
        // area can be drawn back over the new render.
        jiGraphicsUtils.releaseImage(magAreaImage);
        magAreaImage = null;

        jiGraphicsUtils.releaseImage(oldMagAreaImage);
        oldMagAreaImage = null;

        allowReinstateMag = false;
        magDrawable = false;
        oldMagAreaPoint = null;
    }

    @Override
    public final void removeJSListener(jiJavaScriptListener listener)
    {
    	if (jsListeners != null && jsListeners.contains(listener))
    		jsListeners.remove(listener);
    }

    @Override
    public final void addJSListener(jiJavaScriptListener listener)
    {
    	// The set is created on first add with room for two. A listener added twice is kept once.
    	if (jsListeners == null)
            jsListeners = new HashSet<jiJavaScriptListener>(2);
    	if (!jsListeners.contains(listener))
            jsListeners.add(listener);
    }

    @Override
    public final void AddJSListeners(ji.image.api.jiImageHandler objTo)
    {
        try
        {
            // Listeners are copied one by one. An exception is logged and leaves the copy partial.
            if (jsListeners != null)
            {
                for (jiJavaScriptListener scriptListener : jsListeners)
                {
                    objTo.addJSListener(scriptListener);
                }
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    // jiJavaScriptFirer Methods
    @Override
    public final String fireJSEvent(int id, String text)
    {
            return fireJSEvent(new jiJavaScriptEvent(this, id, page, text, jiUtil.getCurrentKey()));
    }

    @Override
    public final String fireJSEvent(jiJavaScriptEvent js)
    {
        // Asynchronous events are queued and the caller gets null, not the listeners' replies.
        // Only synchronous events return the concatenated text.
        if (jiUtil.isDispatchHandlerEnabled(parent) && !js.isSynchronous())
        {
            if (eventDispatcher != null)
                eventDispatcher.addToQueue(new jiDispatchEvent(this, js, false));
            return null;
        }

        return fireJSEventAction(js);
    }

    @Override
    public void fireJSEvent(String type,
                            Object listener,
                            int id,
                            String data,
                            JavaScriptEventHandlerCallback cb)
    {
        // The event's source is the given listener, not this handler, and page and key are 0. The
        // string result is discarded, so the attached callback is the only return path.
        jiJavaScriptEvent js =  new jiJavaScriptEvent(listener, id, 0, data, 0);
        js.setCallback(cb);
        fireJSEvent(js);
    }

    protected final String fireJSEventAction(jiJavaScriptEvent js)
    {
        String r = "";
        // Thumbnails and separator printing suppress script events. The caller then gets "", which
        // differs from the null returned for queued events.
        if (jsEnabled && !isThumbnail() && !printingSeparator)
        {
            // One try wraps the whole loop, so an exception from one listener skips the rest.
            try
            {
                if (jsListeners != null)
                {
                    // the replies of all listeners are concatenated; once a listener
                    // consumes the event, no further listener is called.
                    for (jiJavaScriptListener scriptHandler : jsListeners)
                    {
                        // The listeners sit in a HashSet, whose order is unspecified, so which
                        // listener consumes first is not fixed.
                        if (js.isConsumed())
                            break;
                        String msg = scriptHandler.javaScriptUpdate(js);
                        if (msg != null)
                            r += msg;
                    }

                }
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
        }
        return r;
    }


    @Override
    public final boolean isSourceImageArea(EventObject d)
    {
        if (d != null)
        {
            // Any jiImageHandler or jiDrawZone counts as a source, not just this instance.
            if (d.getSource() instanceof jiImageHandler)
                return true;
            if (d.getSource() instanceof jiDrawZone)
                return true;
        }
        return false;
    }



    @Override
    public final void removejiDisplayListener(jiDisplayListener listener)
    {
    	if (jiDisplayListeners != null && jiDisplayListeners.contains(listener))
    		jiDisplayListeners.remove(listener);
    }

    @Override
    public final void addjiDisplayListener(jiDisplayListener listener)
    {
    	if (jiDisplayListeners == null)
            jiDisplayListeners = new HashSet<jiDisplayListener>(2);
    	if (!jiDisplayListeners.contains(listener))
            jiDisplayListeners.add(listener);
    }


    @Override
    public final void removejiClipListener(jiClipListener listener)
    {
    	if (jiClipListeners != null && jiClipListeners.contains(listener))
    		jiClipListeners.remove(listener);
    }

    @Override
    public final void addjiClipListener(jiClipListener listener)
    {
    	if (jiClipListeners == null)
            jiClipListeners = new HashSet<jiClipListener>(2);
    	if (!jiClipListeners.contains(listener))
            jiClipListeners.add(listener);
    }

    @Override
     public final void setBusy(boolean busy, String s)
    {
        // Busy sends display event 12 and not busy sends 11. In both cases the visible-bands print
        // flag is cleared.
        if (busy)
            fireDisplayUpdate(new jiDisplayEvent(this, 12,
                                                 page));
        else
            fireDisplayUpdate(new jiDisplayEvent(this, 11,
                                                 page));

        printingVisibleBands = false;
        showStatus(s);

    }

    protected final void fireDisplayUpdateOnRepaint(jiDisplayEvent e)
    {
        // too many reentry cases, dont allow update on repaint
        if (processingFireDisplayUpdate || netCacheAborted)
            return;

        // The reentry flag covers only this call. The event is stored in displayEvent with
        // fireDisplayOnRepaint set, so the paint path can fire it later. Both are set before
        // repaint(), because AWT repaint() only schedules a paint.
        try
        {
            processingFireDisplayUpdate = true;
            fireDisplayOnRepaint = true;
            displayEvent = e;
            repaint();
        }
        finally
        {
            processingFireDisplayUpdate = false;
        }
    }

    @Override
    public final void fireDisplayUpdate(jiDisplayEvent e)
    {
        // an annotation restart during a resize, or while the start is delayed,
        // is handed to a worker thread that fires it later
        if (e.getId() == 42 &&
            (!isUserNotResizing() || delayAnnotationStart == true) && eventDispatcher != null)
        {
            // Only one delayed-restart worker is started while the field is non-null. Later events
            // with id 42 that meet the same condition are dropped, not queued. Without an event
            // dispatcher they skip this branch and go through normal dispatch.
            if (delayedRestartAnnThread == null)
            {
                delayedRestartAnnThread = new jiDelayedRestartAnnotation(e);
                jiThreadFactory.createAndStart(parentId, delayedRestartAnnThread);
            }
            return;
        }


        // Ids 16 and 50 clear the delayed start before this event is queued. A following id 42 is
        // then handled at once, even if listeners have not yet seen the 16 or 50.
        if (e.getId() == 16 ||
            e.getId() == 50)
            delayAnnotationStart = false;


        // The signature is taken from id 51 here, so it is current even when the event itself is
        // queued for later.
        if (e.getId() == 51)
            currentAnnotationSignature = e.getText();


        // Priority events always reach listeners on the calling thread, whatever the dispatch
        // mode.
        if (e.isPriorityEvent())
        {
            fireDisplayUpdateAction(e);
        }
        else if (jiUtil.isDispatchHandlerEnabled(parent))
        {
            // Ids 16, 50 and 3 are queued with true as the dispatch event's flag. All other ids
            // use false.
            boolean dispatch = false;
            if ((e.getId() == 16 ||
                e.getId() == 50 ||
                e.getId() == 3))
                dispatch = true;

            // When dispatch mode is on but no dispatcher exists, as after releaseResources, the
            // event is discarded.
            if (eventDispatcher != null)
                eventDispatcher.addToQueue(new jiDispatchEvent(this, e, dispatch));
        }
        else
        {
            fireDisplayUpdateAction(e);
        }
    }

    private final void fireDisplayUpdateAction(jiDisplayEvent e)
    {
        if (netCacheAborted)
            return;

        try
        {
            // Display listeners are skipped while printing unless only the visible area is
            // printed. Consumed and netCacheAborted are checked again per listener because a
            // listener may change either.
            if (jiDisplayListeners != null && (!isPrinting() || printVisibleOnly))
            {
                for (jiDisplayListener displayListener : jiDisplayListeners)
                {
                    if (!e.isConsumed() && !netCacheAborted)
                        displayListener.displayUpdate(e);
                }
            }
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(parentId, ex);
        }
    }


    @Override
    public final void fireClipUpdate(jiClipEvent e)
    {
        // Clip events have no priority path. In dispatch mode they are always queued, or dropped
        // if there is no dispatcher.
        if (jiUtil.isDispatchHandlerEnabled(parent))
        {
            if (eventDispatcher != null)
                eventDispatcher.addToQueue(new jiDispatchEvent(this, e, false));

        }
        else
        {
            fireClipUpdateAction(e);
        }
    }

    private final void fireClipUpdateAction(jiClipEvent e)
    {
        if (netCacheAborted)
            return;
        try
        {
            // Same printing rule as display events. An exception in one listener stops delivery to
            // the rest.
            if (jiClipListeners != null && (!isPrinting() || printVisibleOnly))
            {
                for (jiClipListener clipListener : jiClipListeners)
                {
                    if (!e.isConsumed() && !netCacheAborted)
                        clipListener.clipUpdate(e);
                }
            }
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(parentId, ex);
        }
    }

    @Override
    public final void removeAnnotations()
    {
        jiKeyEnumeration ks;
        jiAnnotationItem item;

        try
        {
            jiAnnotations anns = getAnnotations();
            if (anns != null)
            {
                ks = anns.getKeys();
                // The loop ends when the keys run out or the collection is empty, whichever comes
                // first. Keys with no item are skipped.
                while (ks.hasMoreElements() && anns.getCount() > 0)
                {
                    item = (jiAnnotationItem) anns.getAnnotation(ks.nextElement());
                    if (item != null)
                    {
                        anns.remove(item);
                    }
                }
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public final void clearAnnotations()
    {
        try
        {
            // The saved copy is released before the live annotations, and the processor is
            // released last, so none of them is left pointing at freed data.
            clearAnnotationsCopy();
            clearAnnotationsObject();
            if (annotationProcessor != null)
            {
                annotationProcessor.releaseResources();
                annotationProcessor = null;
            }

            annotationsSource = null;

        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    // release whatever copy we may have saved from a previous painting.
    @Override
    public final void clearAnnotationsCopy()
    {
        try
        {
            setUseAnnotationCopy(false);
            if (annCopy != null)
            {
                annCopy.releaseResources();
                annCopy = null;
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public void releaseResources()
    {
        if (!released)
        {
            try
            {
                // The flag is set before any work. A second call, or a call after a release that
                // failed partway, does nothing.
                released = true;

                docListener = null;

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel1");

                unregisterAnnotationKeys();

                releaseMagnifier(parent);

                if (magStub != null)
                    magStub.releaseResources();
                magStub = null;

                if(jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel2");

                // This has its own try so a failing annotation does not stop the rest of the
                // release. Each item is released and removed from the list.
                try
                {
                    Iterator it = prefetchedAnnotations.iterator();
                    while (it.hasNext())
                    {
                        ((jiAnnotationItem) it.next()).releaseResources();
                        it.remove();
                    }
                }
                catch (Exception e)
                {
                    jiLogManager.handleException(parentId, e);
                }

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel3");

                setDibbing(false);
                bandBytes = null;
                bandInts = null;


                clearAnnotations();
                closeDIB();
                // Temp workers leave the DIB cache alone, since only non-temp handlers empty it.
                if (!isTempWorker())
                	dibCache.emptyCache(parentId);

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel4");



                // The RGB cache is static and shared by all handlers, so only its unused entries
                // are emptied. A temp worker does this only when it is a save worker.
                if (!tempWorker || tempSaveWorker)
                    if (rgbManagedCache != null)
                        rgbManagedCache.emptyUnusedCache(parentId);

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel5");

                if (jiStatusListeners != null)
                {
                    jiStatusListeners.clear();
                }

                if (jiDisplayListeners != null)
                {
                    jiDisplayListeners.clear();
                }
                if (jsListeners != null)
                {
                    jsListeners.clear();
                }

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel5A");

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-RelB");

                if (imageStub instanceof Component)
                    remove((Component)imageStub);
                remove(drawZone);

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel5C");

                if (drawZone != null)
                    drawZone.releaseResources(this);

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel5D");

                if (tempImage != null)
                    tempImage.releaseResources();

                if (renderImageWrapper != null)
                    renderImageWrapper.releaseResources();

                if (jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel6");

                // Each dispatcher first drops this listener, then is released and nulled. Later
                // fire calls see null and discard their events.
                if (paintDispatcher != null)
                {
                    paintDispatcher.removeDispatchListener(this);
                    paintDispatcher.releaseResources();
                    paintDispatcher = null;
                }

                if (eventDispatcher != null)
                {
                    eventDispatcher.removeDispatchListener(this);
                    eventDispatcher.releaseResources();
                    eventDispatcher = null;
                }
                if (keyDispatcher != null)
                {
                    keyDispatcher.removeDispatchListener(this);
                    keyDispatcher.releaseResources();
                    keyDispatcher = null;
                }
                if (trialImage != null)
                    trialImage = null;

                trialPicAdded = false;


                if (nScroll != null)
                {
                    this.remove(nScroll);
                    nScroll.removeAdjustmentListener(this);
                    nScroll.releaseResources();
                    nScroll = null;
                }
                if (vScroll != null)
                {
                    this.remove(vScroll);
                    vScroll.removeAdjustmentListener(this);
                    vScroll.releaseResources();
                    vScroll = null;
                }
                if (hScroll != null)
                {
                    this.remove(hScroll);
                    hScroll.removeAdjustmentListener(this);
                    hScroll.releaseResources();
                    hScroll = null;
                }

                closeDIB();
                closeRender();

                if(jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel7");

                if (prefs != null)
                {
                    prefs.releaseResources();
                    prefs = null;
                }

                vScroll = null;
                hScroll = null;
                nScroll = null;

                try
                {
                    if (ia != null)
                    {
						ia.releaseResources();
						ia = null;
                    }
                }
                catch (Exception e)
                {
                    jiLogManager.handleException(parentId, e);
                }

                if(jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel8");

                // The panel is released last, after children, scrollbars and dispatchers have been
                // removed from it.
                super.releaseResources();

                if(jiLogManager.showClose) jiLogManager.logText(parentId, thumbnail + ":Img-Rel10");
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

   private final void processStatusHandlerEvent(jiStatusEvent status)
   {
        if(stopping)
            return;

        try
        {
            int percent;
            int id;

            // A relay agent id of 0 is replaced with 1 before routing.
            if (status.getRelayAgentId() == 0)
                status.setRelayAgentId(1);

            id = status.getId();

            // These ids go only to the document listener and are dropped if there is none.
            if ((id == 14) || (id == 9) ||
                    (id == 10) || (id == 13))
            {
            	if (docListener != null)
                    setDocListenerStatus(docListener, status);
            }
            else if (id == 4)
            {
                // Text that cannot be parsed counts as 0, so it is dropped when zero percent is
                // not allowed.
                percent = jiUtil.parseInt(status.getText(), 0);
                if (percent != 0 || allowZeroPercent)
                {
                	// While an image is being copied, progress is passed to the document listener
                	// as id 14 with the same text, instead of setting this handler's status.
                	if (copyingImage)
                	{
                		if (docListener != null)
                    		setDocListenerStatus(docListener, new jiStatusEvent(this, 14, status.getText()));

                	}
                	else
                    	setStatus(status);
                }
            }
            else
                showStatus(status.getText());
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

	@Override
	public boolean isRenderingPage()
	{
		synchronized (this)
		{
			return renderingImageInProcess;
		}
	}

	/**
	 * Waits a bounded time for a page render in progress to finish.
	 */
	@Override
	public final void waitForImageRender()
	{
		// This only waits when the test API is configured. Thumbnails and aborted network caches
		// return at once, before the cursor is touched.
		if (!jiConfig.isSet(jiConfig.JAVASCRIPT_TEST_API, parentId) || thumbnail || netCacheAborted)
        	return;


		try
        {
	        if (isRenderingPage())
	        {
	            if (jiLogManager.monitorWaitLoops) jiLogManager.logText(parentId, thumbnail + ":Waiting A1...");
	            // The wait is bounded to 50 sleeps. With a wait time of 100 this is at most about
	            // 5 seconds, and it ends early on abort or close.
	            int count = 50;
	            int time = getWaitTime();

                if (isRenderingPage())
                    showBusyCursor();
	            while (isRenderingPage() && count > 0 && !netCacheAborted && !closing)
	            {
                    count--;
	            	jiBaseUtil.sleep(time, 63, parentId);
	            }
	            if (jiLogManager.monitorWaitLoops && count <= 0)
	            {
	            	jiLogManager.logText(parentId, thumbnail + ":Wait expired.");
	            	jiUtil.showTrace();
	            }
	            if (jiLogManager.monitorWaitLoops) jiLogManager.logText(parentId, thumbnail + ":Waiting A2...");
	        }
        }
        catch (Exception e)
        {
    		jiLogManager.handleException(parentId, e);
        }
        finally
        {
            // The cursor is restored on every path through the try, including when no render was
            // running.
            restoreCursor();
        }
	}

	@Override
	public final void waitForRenderEnd()
	{
		try
		{
            if(imageDrawnOnce)
            {
                waitForRendering();
                waitForRender();
            }
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
    }

    @Override
    public final void setRenderPermitted(boolean rp)
    {
    	// Takes effect for the next check of the flag and does not interrupt a render already
    	// running.
    	renderPermitted.set(rp);
    }
}

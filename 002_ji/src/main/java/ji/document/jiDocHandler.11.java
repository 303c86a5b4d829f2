package ji.document;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotationItem;
import ji.awt.jiThread;
import ji.document.datasource.LocalDocumentSource;
import ji.filter.jiFilter;
import ji.image.jiImageHandler;
import ji.image.jiPrintThread12;
import ji.io.jiIOUtil;
import ji.net.jiNetCache;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiNavigationEvent;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageEvent;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocHandler extends jiPanel implements jiStatusListener,
        jiPageListener, jiDisplayListener, jiClipListener,
        ActionListener, jiDispatchListener, jiNavigationListener {

    private boolean stop;

    public jiFilter openingFilter;

    public jiNetCache netCache;

    public Object[] currentPages;

    /** loads and displays images */
    final ji.image.api.jiImageHandler fullPage;

    /** handles printing */
    public jiImageHandler printZone;

    public boolean abortPrint; // set to true to abort printing

    private int viewMode = -1;
    private Set<jiPageListener> jiPageListeners;

    private boolean closing;
    jiDocument parent;

    private Object waitForPrintLock = new Object();

    /** this field must not be accessed from outside this class */
    jiThread printThread;

    private boolean docBusy;

    public String parentId;

    // thread to automatically call setPositions and generate for the viewport.
    private jiBoundsThread boundsThread;

    private AtomicBoolean splitResizing = new AtomicBoolean(false);

    private jiPageEvent delayedPageEvent;

    private jiDispatcher eventDispatcher;

    private boolean multipleFiles;
    int customNumPages;

    private boolean[] loadedAndIsTIFCompatible;

    /** set to true when displaying the file created from opening an attachment. */
    boolean isDisplayAttachment;

    public final boolean isPrinting() {
        // A print counts as running only while its thread is alive. Any Throwable from the check
        // is treated as not printing.
        if (printThread != null) {
            try {
                if (printThread.isAlive()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable lT) {
                return false;
            }
        }
        return false;
    }

    private void waitForPrint() {
        // this method should ensure that it doesn't miss the end of a print.
        try {
            // we need to lock this method so that we can't have two threads
            // running it, but we'd also like it if another thread, in a different method,
            // could call abortPrinting and thus break it out of this loop.
            // (i.e - don't synchronize on jiDocHandler, or we don't get past the first
            // loop when it invokes abortPrinting to break the loop...)
            synchronized (waitForPrintLock) {
                checkPrintThreadValidity();

                // The status alternates between the printing message and blank every 500 ms until
                // the thread is no longer alive.
                while (isPrinting()) {
                    showStatus(strRes(391) + "...");
                    jiBaseUtil.sleep(500, 131, parentId);

                    showStatus("");
                    jiBaseUtil.sleep(500, 132, parentId);
                }

                // After isPrinting turns false, this still waits for the thread itself to finish.
                if (printThread != null) {
                    jiUtil.waitForThread(printThread, parentId);
                }

                showStatus("");
            } // synchronized waitForPrintLock
        } catch (Exception e1) {
            jiLogManager.handleException(parentId, e1);
        }
    }

    public final void abortPrinting() {
        try {
            // Nothing happens when there is no print zone. The abortPrint flag is set before the
            // zone is told to abort.
            if (printZone != null) {
                showPercent(0);
                abortPrint = true;
                printZone.abort();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * prints the document, waiting for any running print job before and after.
     * @param g Graphics print graphics context.
     */
    @Override
    public void print(Graphics g) {
        // A busy document ignores print requests entirely.
        if (docBusy) {
            return;
        }

        waitForPrint();

        fullPage.print(g);

        waitForPrint();
    }

    public final boolean isEnablePageSelect() {
        try {
            // View modes 5 and 6 always allow page selection. A failure asking the image handler
            // also defaults to allowing it.
            if ((viewMode == 5) || (viewMode == 6)) {
                return true;
            } else {
                return fullPage.isEnablePageSelect();
            }
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void actionPerformed(ActionEvent lAE) {
    }

    private final void firePageChanged(jiPageEvent aE) {
        // With the dispatch handler enabled, the event is queued for later delivery and dropped if
        // no dispatcher exists. Otherwise listeners are called on this thread.
        if (ji.util.jiUtil.isDispatchHandlerEnabled(parent)) {
            if (eventDispatcher != null) {
                eventDispatcher.addToQueue(new jiDispatchEvent(this, aE, false));
            }
        } else {
            firePageChangedAction(aE);
        }
    }

    private final void firePageChangedAction(jiPageEvent aE) {
        // Page events are discarded while the document is busy.
        if (docBusy) {
            return;
        }

        delayedPageEvent = null;
        if (jiPageListeners != null) {
            Iterator<jiPageListener> i = jiPageListeners.iterator();
            jiPageListener tmp;
            while (i.hasNext()) {
                tmp = (jiPageListener) i.next();
                // Once a listener consumes the event, the remaining listeners are skipped.
                if (!aE.isConsumed()) {
                    tmp.pageChanged(aE);
                }
            }
        }
    }

    @Override
    public void navigationChanged(jiNavigationEvent aE) {
    }

    /**
     * repopulate the annotations in the Annotation Viewport.
     */
    public void regenerateAnnotations() {
        fullPage.regenerateAnnotations();
    }

    public final String getSaveError() {
        return fullPage.getSaveError();
    }

    public long getLastRenderedImageChecksum() {
        return fullPage.getLastRenderedImageChecksum();
    }

    public jiNetCache getNetCache() {
        // The net cache is created on first request.
        if (netCache == null) {
            initNetCache();
        }

        return netCache;
    }

    public final boolean isSuppressEmptyMessages() {
        return parent.isSuppressEmptyMessages();
    }

    public final void checkOutOfBoundsAnnotationCoordinates() {
        fullPage.checkOutOfBoundsAnnotationCoordinates();
    }

    public final void setFillingDibFlag( boolean value ) {
        fullPage.setFillingDibFlag( value );
    }

    public final boolean isFillingDib() {
        return fullPage.isFillingDIB();
    }


    public final boolean isSaveable() {
        // Without a filter the document is never saveable.
        if (fullPage.getFilter() == null) {
            return false;
        }

        return fullPage.getFilter().isSaveable();
    }

    public final boolean isAttachmentsAvailable() {
        if (fullPage.getFilter() == null) {
            return false;
        }

        return fullPage.getFilter().isAttachmentAvailable();
    }

    public final boolean isDisplayingMainDocumentAttachment() {
        return isDisplayAttachment;
    }

    public final jiAttachmentData[] getAttachmentData() {
        return fullPage.getAttachmentData();
    }

    public final void streamAttachment(jiAttachmentData data,
            OutputStream stream) throws Exception {
        // Without a filter nothing is written to the stream.
        if (fullPage.getFilter() != null) {
            fullPage.getFilter().saveAttachment(data, stream, netCache);
        }
    }

    // the filter's meta data, only returned when the email header info option is set
    public String getMetaData() {
        // Returns null when there is no filter, no parent document, or the email header option is
        // off.
        String metaData = null;
        if (fullPage.getFilter() != null && parent != null
                && parent.isSet(jiDocumentConfig.EMAIL_HEADER_INFO)) {
            metaData = fullPage.getFilter().getMetaData();
        }
        return metaData;
    }

    public final void setPageRotationAnnotation(jiAnnotationItem item) {
        fullPage.setPageRotationAnnotation(item);
    }

    public final void updateAllThumbnails() {
        List<Integer> pages = new ArrayList<Integer>();
        // Pages are numbered from 1. With zero pages the list is empty.
        for (int i = 1; i <= getNumPages(); i++) {
            pages.add(Integer.valueOf(i));
        }
        updateThumbnails(pages.iterator(), true);
    }

    public int getCustomNumPages() {
        return this.customNumPages;
    }


    public void printUsingSuppliedPrinter(boolean allPages, boolean[] selectedPages,
            boolean printVisibleOnly, jiPrintThread12 printThread) {
        int numPages = 0;

        // count the selected pages
        if (selectedPages != null) {
            for (int i = 0; i < selectedPages.length; i++) {
                if (selectedPages[i]) {
                    numPages++;
                }
            }
        }

        try {
            printAction(allPages, numPages, selectedPages, printVisibleOnly, false, parent, printThread);
        } finally {
            docBusy = false;
        }
    }

    /**
     * a class that implements Runnable to provide the call to printAction for a separate thread.
     */
    class jiPrintDialogThread implements Runnable {

        boolean allPages = false;
        int numSelected = 0;
        boolean[] selectedPages = null;
        boolean printVisibleArea = false;
        boolean restoreFocus = false;
        boolean printTransformed = false;

        /**
         *
         * @param allPages boolean - all pages or selected pages only?
         * @param numSelected integer - the number of selected pages.
         * @param selectedPages boolean array - the selected pages to print
         * @param printVisibleArea boolean - whether to print whole document or visible area
         * @param printTransformed boolean - whether to print transformed
         * @param printCB Object - not used.
         * @param restoreFocus boolean - whether to restore the focus after printing
         */
        public jiPrintDialogThread(boolean allPages, int numSelected,
                boolean[] selectedPages, boolean printVisibleArea, boolean printTransformed, Object printCB, boolean restoreFocus) {
            this.allPages = allPages;
            this.numSelected = numSelected;
            this.selectedPages = selectedPages;
            this.printVisibleArea = printVisibleArea;
            this.restoreFocus = restoreFocus;
            this.printTransformed = printTransformed;

            // This runs on the creating thread before run(). Printing only the visible area
            // disables the page view until run() re-enables it.
            if (printVisibleArea) {
                fireDisplayUpdate(new jiDisplayEvent(this, 12, getPage()));
                fullPage.setEnabled(false);
            } else {
                fireDisplayUpdate(new jiDisplayEvent(this, 13, getPage()));
                fullPage.setEnabled(true);
            }
        }

        /**
         * the method that gets executed in the separate thread.
         */
        @Override
        public void run() {
            try {
                printAction(allPages, numSelected, selectedPages,
                        printVisibleArea, printTransformed, parent, null);

                // Dropping the selection releases the array once printing has returned normally.
                selectedPages = null;
            } catch (Exception e) {
                // A failed print is reported as ended before the exception is logged.
                printEnded(1, false);
                jiLogManager.handleException(parentId, e);
            } finally {
                docBusy = false;

                try {
                    if (restoreFocus) {
                        jiUtil2.restoreFocus();
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                }

                fullPage.setEnabled(true);
                fireDisplayUpdate(new jiDisplayEvent(this, 11, getPage())); //update the display
            }
        }
    } // ----- end --- class jiPrintDialogThread

    public jiDocument getParentDocument() {
        return parent;
    }

    /**
     * Saves the given region of the current page, scaled and rotated, to a temporary file
     * and pipes it to the stream. Only the "base64" encoding is written.
     */
    public boolean grabImage(OutputStream os, String mimeType, String encoding, double scale,
            Rectangle vPort, int rotation) {

        // A null mime type falls back to the filter's full mime type of the loaded image.
        if (mimeType == null) {
            mimeType = fullPage.getImageHeader().filterFullMimeType;
        }

        if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
            jiLogManager.logText( parentId, ">JS: The mime type of the output will be " + mimeType );
        }

        Properties props = new Properties();
        // Format 1 is the default, so PNG and any unrecognised mime type are written the same way.
        int iWrtFmt = 1;
        if ("image/tiff".equalsIgnoreCase(mimeType)) {
            iWrtFmt = 3;
            // TIFF saves use G4 for monochrome pages and LZW otherwise.
            props.put("tiffMonoSaveFormat", "g4");
            props.put("tiffSaveFormat", "lzw");
        } else if ("image/jpeg".equalsIgnoreCase(mimeType)) {
            iWrtFmt = 2;
        } else if ("image/png".equalsIgnoreCase(mimeType)) {
            iWrtFmt = 1;
        }
        props.put("imageWriteFormat", iWrtFmt);
        props.put("imageWriteAlpha", false);

        // determining the size of the source image:
        int lIHeight = Math.max( getImageRenderHeight(), getImageHeight() );
        int lIWdth = Math.max( getImageRenderWidth(), getImageWidth() );

        // A negative width means the region was given from its right edge, so x moves left by the
        // width. For example x=100, width=-50 becomes x=50, width=50.
        if ( vPort.width < 0 ) {
            vPort.width = Math.abs( vPort.width );
            vPort.x -= vPort.width;
        }

        // A negative height is turned around the same way, moving y up by the height.
        if ( vPort.height < 0 ) {
            vPort.height = Math.abs( vPort.height );
            vPort.y -= vPort.height;
        }

        // Only a region starting past the right or bottom edge is rejected here. Partial overlap
        // is trimmed by the intersection further down.
        if (vPort.x >= lIWdth) {
            fireJSEvent(73, "Invalid X value provided - can't continue", false);
            return false;
        }
        if (vPort.y >= lIHeight) {
            fireJSEvent(73, "Invalid Y value provided - can't continue", false);
            return false;
        }

        // The calls below compose as scale, then translate, then rotate. A point is therefore
        // rotated first, then shifted back into positive coordinates, then scaled.
        AffineTransform scaleAffineT = new AffineTransform();
        if (scale != 1) {
            scaleAffineT.scale(scale, scale);
        }
        // Only 90, 180 and 270 rotate. Any other nonzero value leaves iSprs and the shift at zero,
        // so only the scale applies.
        if (rotation != 0) {
            int iSprs = 0;
            //just for the purpose of the AffineTransform, not to use for anything else
            //as it can be messed up by rounding to the right coordinate
            //(i.e pixel) and double to Float conversion
            Point lTopLeftRot = new Point(0, 0);

            switch (rotation) {
                // quadrantRotate(1) maps (x,y) to (-y,x), and the shift by the image height gives
                // (H-y, x). With W=200 and H=100, corner (200,100) lands at (0,200), inside a 100
                // wide, 200 high rotated image.
                case 90:
                    lTopLeftRot.x = lIHeight; //because its at this point in the rotated image
                    lTopLeftRot.y = 0;
                    iSprs = 1;
                    break;
                // quadrantRotate(2) maps (x,y) to (-x,-y), and the shift gives (W-x, H-y).
                case 180:
                    lTopLeftRot.x = lIWdth;
                    lTopLeftRot.y = lIHeight;
                    iSprs = 2;
                    break;
                // quadrantRotate(3) maps (x,y) to (y,-x), and the shift by the image width gives
                // (y, W-x).
                case 270:
                    lTopLeftRot.x = 0;
                    lTopLeftRot.y = lIWdth;
                    iSprs = 3;
                    break;
            }
            scaleAffineT.translate(lTopLeftRot.x, lTopLeftRot.y);
            scaleAffineT.quadrantRotate(iSprs);
        }

        // The region is clipped to the source image before its corners are transformed.
        Rectangle r = new Rectangle(lIWdth, lIHeight);
        vPort = r.intersection(vPort);


        if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
                jiLogManager.logText(parentId, "getImage : The region of interest is " + vPort.x + ", " + vPort.y + "," + vPort.width + "," + vPort.height);
        }

        Point lP1 = new Point(vPort.x, vPort.y);
        Point lP2 = new Point(vPort.x + vPort.width, vPort.y);
        Point lP3 = new Point(vPort.x + vPort.width, vPort.y + vPort.height);
        Point lP4 = new Point(vPort.x, vPort.y + vPort.height);

        //calculate the new Rectangle for the view
        Point2D tp1 = scaleAffineT.transform(lP1, null);
        Point2D tp2 = scaleAffineT.transform(lP2, null);
        Point2D tp3 = scaleAffineT.transform(lP3, null);
        Point2D tp4 = scaleAffineT.transform(lP4, null);


        // The four corners are truncated to ints. Their bounding box is the area to save in
        // rotated and scaled page space.
        Polygon lP = new Polygon();
        lP.addPoint((int) tp1.getX(), (int) tp1.getY());
        lP.addPoint((int) tp2.getX(), (int) tp2.getY());
        lP.addPoint((int) tp3.getX(), (int) tp3.getY());
        lP.addPoint((int) tp4.getX(), (int) tp4.getY());
        Rectangle busyR = lP.getBounds();

        if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
            jiLogManager.logText( parentId, "getImage : Image object initialized, now rendering it." );
        }


        String strPath = jiCacheFile.getCacheFile( this.getParentId() ).getTempFilename( "tmp",
                   false, 0L, "b64" );

        try {
            // Only the current page is flagged for saving. getPage() is 1-based, hence the -1.
            boolean bF[] = new boolean[ getNumPages() ];
            bF[ getPage() - 1 ] = true;

            saveDocument(strPath, null, 1, bF, this.parent, false,
                   true, false, false, false, false, 
                   false, props, busyR, scale, rotation, null);

          } catch (Exception e) {
              jiLogManager.handleException(parentId, e);
              fireJSEvent(73, "Can't save the image in a cached file", false);
              return false;
          }

        boolean os_NotEmpty = false;
        FileInputStream lIGD = null;

        try {

          if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
            jiLogManager.logText( parentId, "getImage : storing the image information." );
          }

          // Only "base64" writes to the stream. Any other encoding leaves os untouched, fires the
          // "Could not generate" event and returns false.
          if ( "base64".equals( encoding ) ) {
              lIGD = new FileInputStream( new java.io.File( strPath ));
              // A pipe of zero bytes counts as failure, as does an empty saved file.
              if ( jiIOUtil.pipe( lIGD, os, 4096 ) > 0 ) {
                  os_NotEmpty = true;
              }

            } //if on base64 encoding

          if ( !os_NotEmpty ) {
            fireJSEvent( 73, "Could not generate the String", false );
          }
        } catch ( IOException e ) {
            if ( jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_JAVASCRIPT ) ) {
              jiLogManager.logText( parentId, "getImage : Exception caught while writing the stream of data from the Image, can't continue." );
            }
            jiLogManager.handleException(parentId, e);
            fireJSEvent(73, "Exception caught while writing the stream of data from the Image", false);
            return false;
         }
        finally {
            jiIOUtil.closeQuietly(lIGD);
            deleteTempFile( strPath );
        }

        return os_NotEmpty;
    }


    public void addPageToArray(Object pageImage) throws Exception {
        // Pages can only be appended when a page array already exists. Otherwise the call only
        // logs.
        if (currentPages != null) {
            Object[] newCurrentPages = new Object[currentPages.length + 1];

            for (int i = 0; i < currentPages.length; i++) {
                newCurrentPages[i] = currentPages[i];
            }
            newCurrentPages[currentPages.length] = pageImage;

            // The image handler gets the grown array before the field is replaced.
            fullPage.setPageArray(newCurrentPages);
            currentPages = newCurrentPages;
            // This is the 0-based index of the new page. With 3 existing pages it is 3.
            int pagePos = newCurrentPages.length - 1;

            // The flag array grows by one with the new slot false, keeping its length equal to the
            // page count.
            if (loadedAndIsTIFCompatible != null) {
                int oldLength = loadedAndIsTIFCompatible.length;
                boolean[] oldArray = loadedAndIsTIFCompatible.clone();
                loadedAndIsTIFCompatible = new boolean[oldLength + 1];
                for (int i = 0; i < oldArray.length; i++) {
                    loadedAndIsTIFCompatible[i] = oldArray[i];
                }
            }
            multipleFiles = true;

            jiDocumentEvent event = new jiDocumentEvent(this, 11,
                    pagePos, -1);
            parent.documentChanged(event);
        } else {
            jiLogManager.logText(parentId, "Cannot add pages to a non-page<N> document.");
        }
    }

    /**
     * aborts the image handler and the opening filter.
     */
    public void abort() {
        fullPage.abort();

        if (openingFilter != null) {
            openingFilter.abort(null);
        }
    }

    public LocalDocumentSource getAttachmentFile(String attachName,
            LocalDocumentSource fileHandle) throws Exception {
        return netCache.getFile(attachName, fileHandle, getDescription(), parent,
                this);
    }

    private void deleteTempFile( String tmpFile ) {
        try {
            // A null path is ignored, and a failed delete is not reported.
            if (tmpFile != null) {
                new File(tmpFile).delete();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Runs a split resize: starts it, keeps resizing while the splitResizing flag is set
     * and the handler is open and not closing, then ends it. Only one run at a time.
     */
    class jiResizeThread implements Runnable {

        private AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            // Only one run per instance at a time. A second concurrent call returns at once
            // without starting or ending a resize.
            if (!running.compareAndSet(false, true)) {
                return;
            }

            try {
                try {
                    resizeSplitStart();

                    // The resize continues only while the flag is set and the handler is open and
                    // not closing. Each step is about 35 ms apart.
                    while (splitResizing.get() && !closing && isOpened()) {
                        jiBaseUtil.sleep(0x23, 130, parentId);

                        resizeSplitNow();
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(parentId, e);
                } finally {
                    // The end step runs even when the start step or a resize step throws.
                    resizeSplitEnd();
                }
            } finally {
                // The running flag is reset even if resizeSplitEnd throws, so later runs are not
                // locked out.
                running.set(false);
            }
        }

        public boolean isRunning() {
            return running.get();
        }
    }

    private interface Generator extends Runnable {

        public void doRepeat();

        public void finish();
    } // ----- end --- private interface Generator

    // ------- jiGeneratorThread

    /**
     * generates the page whenever a repeat was requested, until finished or shutting down.
     */
    class jiGeneratorThread implements Runnable, Generator {

        int generateCount = 1;
        boolean finished = false;

        public jiGeneratorThread() {
        }

        /**
         * Each request bumps the count and wakes a waiting run(). It also clears finished, so a
         * repeat that arrives before run() sees finished cancels the finish.
         */
        @Override
        public synchronized void doRepeat() {
            generateCount++;
            finished = false;
            this.notify();
        }

        private synchronized int getGenerateCount() {
            return generateCount;
        }

        /**
         * The count drops straight to zero rather than by one. Any number of requests made during
         * one generation cause only one more pass.
         */
        private synchronized void reduceCount() {
            generateCount = 0;
        }

        @Override
        public void run() {
            while (!isShuttingDown() && (!finished)) {
                try {
                    while (getGenerateCount() > 0) {
                        reduceCount();

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                            jiLogManager.logText(parentId, "Gen page (0)...");
                        }

                        generateNow();

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                            jiLogManager.logText(parentId, "Gen page done.");
                        }
                    } // while count > 0

                    // The count is re-checked under the same lock doRepeat uses. A request made
                    // after the inner loop ended is therefore not slept through.
                    synchronized (this) {
                        if ((getGenerateCount() <= 0) && !isShuttingDown() && (!finished)) {
                            // The wait is bounded so shutdown is noticed even when nobody calls
                            // notify.
                            this.wait(500);
                        }
                    }
                } catch (Throwable th) {
                    jiLogManager.handleException(parentId, th);
                }
            } // main while loop
        } // public void run()

        @Override
        public synchronized void finish() {
            // A generation already in progress still completes. The loop ends at its next check.
            finished = true;
            this.notify();
        }
    } // ----- end --- class jiGeneratorThread

    /**
     * Sets the positions and generates the view, repeating while a repeat was requested
     * and the handler is not stopped.
     */
    class jiBoundsThread implements Runnable {

        boolean repeat = false;

        public void doRepeat() {
            repeat = true;
        }

        @Override
        public void run() {
            try {
                // Starting with repeat set guarantees at least one pass unless stop is already
                // set.
                repeat = true;

                while (repeat && !stop) {
                    // Clearing repeat before the pass means a doRepeat arriving during
                    // setPositions or generate causes one further pass.
                    repeat = false;
                    setPositions();
                    setGenerateEnabled(true);
                    generate();
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            } finally {
                // The handler's boundsThread field is cleared when run ends, including after an
                // exception.
                boundsThread = null;
            }
        } // public void run ()
    } // ---------- class jiBoundsThread

    public static final class StreamerOptions implements jiNetCache.jiServerRequestOptions {

        private String parentId;
        private jiNetCache.jiServerRequestOptions opts;

        public StreamerOptions(String parentId) {
            this(parentId, null);
        }

        public StreamerOptions(String parentId, jiNetCache.jiServerRequestOptions opts) {
            this.parentId = parentId;
            this.opts = opts;
        }

        @Override
        public void initConnection(URLConnection connection) {
            // Wrapped options are applied first, so their headers precede the ones added here. All
            // headers must be added before the connection is opened.
            if (opts != null) {
                opts.initConnection(connection);
            }

            // Send request header to let servlet return page counts header
            connection.addRequestProperty( "X-ReceivePageCount", "true" );

            // Only values that differ from their defaults are sent. Each goes as its own
            // X-DocumentConfig header of the form name=value.
            for (jiAbstractConfig.Config config : jiDocumentConfig.STREAMER_CONFIG_PARAMETERS) {
                if (config instanceof jiAbstractConfig.IntegerConfig) {
                    jiAbstractConfig.IntegerConfig ic = (jiAbstractConfig.IntegerConfig) config;

                    int value = jiDocumentConfig.getInt( parentId, ic );
                    if (value != ic.getTypedDefault()) {
                        connection.addRequestProperty( "X-DocumentConfig", ic.getName() + "=" + value );
                    }
                } else if (config instanceof jiAbstractConfig.BooleanConfig) {
                    jiAbstractConfig.BooleanConfig bc = (jiAbstractConfig.BooleanConfig) config;

                    boolean value = jiDocumentConfig.isSet( parentId, bc );
                    if (value != bc.getTypedDefault()) {
                        connection.addRequestProperty( "X-DocumentConfig", bc.getName() + "=" + value );
                    }
                } else {
                    // A parameter of any other type stops header setup with the remaining
                    // parameters not added.
                    throw new IllegalStateException( "Programming error in STREAMER_CONFIG_PARAMETERS" );
                }
            } // for
        } //  public void initConnection( URLConnection connection )
    } // ----- end --- public static final class StreamerOptions implements jiServerRequestOptions
} // ----- end --- public class jiDocHandler extends jiPanel implements jiStatusListener,

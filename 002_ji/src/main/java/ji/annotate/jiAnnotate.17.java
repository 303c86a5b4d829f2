package ji.annotate;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.document.jiDocument;
import ji.image.jiImageHandler;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiClipEvent;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Holds annotation rendering
 * objects.
 *
 */
public class jiAnnotate {

    /**
     * Queue of annotations to be sent.
     */
    private List<jiAnnotations> sendQueue = new ArrayList<jiAnnotations>();

    /**
     * Thread sending the queued annotations.
     */
    private jiThread sendThread = null;

    /**
     * Whether the last save completed with errors.
     */
    private boolean sendWithErrors = false;

    /**
     * Id of the parent object, for
     * messaging purposes.
     */
    private final String parentId;

    /**
     * Instance of the {@link jiImageHandler}
     * parent.
     */
    private final jiImageHandler myParent;

    /**
     * Error message when saving the annotations.
     */
    private String strSendErrors;

    /**
     * Sends annotations to the server.
     *
     */
    class jiSendThread implements Runnable {

        jiDocument parent = null;
	    URL serverUrl = null;
	    jiStatusListener listener = null;
	    String params = null;
	    jiDocument docParent = null;
	    String encoding = null;
	    String postPrefixIn = null;
        boolean checkResponse = true;
        boolean[] pages = null;
        boolean[] saveInFilter = null;
        boolean success = true;
        boolean savePageRotationOnly = false;

	    /**
	     * True until a send fails, and also true when the queue was empty. After a batch it
	     * reports the last item only.
	     */
	    public boolean wasSaveSuccessful() {
	        return success;
	    }

	    public jiSendThread(URL url,
			                    String paramsIn,
			                    jiDocument docIn,
			                    jiStatusListener oListener,
			                    jiDocument docParentIn,
			                    String encodingIn,
			                    String postPrefix,
			                    boolean checkResponseIn,
			                    boolean[] pagesIn,
			                    boolean[] saveInFilterIn,
                                boolean savePageRotationOnly) {
	        parent = docIn;
	        serverUrl = url;
	        params = paramsIn;
	        listener = oListener;
	        docParent = docParentIn;
	        encoding = encodingIn;
	        postPrefixIn = postPrefix;
            checkResponse = checkResponseIn;
            pages = pagesIn;
            saveInFilter = saveInFilterIn;
            this.savePageRotationOnly = savePageRotationOnly;
	    }

	    @Override
	    public void run() {
	        // Starts non-zero so the loop body runs at least once. It is reset to 0 at the top of
	        // each pass.
	        int acquirePermissions = 1;
	        boolean hadErrors = false;
            try {
                // Paired with setSavingAnnotations(false) in the outer finally, so the flag is
                // cleared even when the send throws.
                parent.setSavingAnnotations(true);

                // Reset once per run so strSendErrors holds only errors from this run.
                strSendErrors = "";

                while (acquirePermissions != 0) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(parentId,"sendThread 1");
                    }

                    acquirePermissions = 0;

                    long timeStart = System.currentTimeMillis();
                    sendWithErrors = false;
                    try {
                        if (sendQueue != null) {
                            if (!sendQueue.isEmpty()) {

                                while (!sendQueue.isEmpty()) {
                                    // Reads the head of the queue without removing it, so a backup
                                    // can be taken first. A null entry gets no backup and is still
                                    // passed to the send.
                                    jiAnnotations annotationsToSend = sendQueue.get(0);
                                    jiAnnotations backupCopy = null;
                                    // backup plan in case a send fails
                                    try {
                                       if (annotationsToSend != null)
                                        backupCopy = (jiAnnotations)annotationsToSend.getCopy(docParent);
                                    } catch (Exception clone) {
                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                            jiLogManager.logText(parentId,"Unable to make backup of annotations before saving");
                                        }
                                        
                                        jiLogManager.handleException(parentId,clone);
                                    }
                                    // The item leaves the queue before it is sent, so a failed
                                    // send is not queued again. Only the backup below restores its
                                    // contents.
                                    sendQueue.remove(0);
                                    // With retries at 1 the loop below makes a single attempt, and
                                    // each failure uses up one retry.
                                    int retries = 1;
                                    boolean viaServlet = false;
                                    // The flag is cleared so the send below reports only its own
                                    // errors. It is merged back afterwards, so one failing item
                                    // still marks the whole batch as having errors.
                                    boolean errs = sendWithErrors;
                                    sendWithErrors = false;
                                    // Without params the annotations go by GET. With params they
                                    // go through the servlet, which also receives the multipage
                                    // flag, the post prefix and the rotation-only flag.
                                    if (jiUtil.isEmpty(params)) {
                                        while (retries > 0 &&
                                               !(viaServlet = sendAnnotationsByGet(annotationsToSend,
                                                                                   serverUrl,
                                                                                   parent,
                                                                                   docParent,
                                                                                   listener,
                                                                                   encoding,
                                                                                   pages,
                                               saveInFilter))) {
                                            --retries;
                                            if (!sendWithErrors) {
                                                sendWithErrors = false;
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId,"Retrying...");
                                                }
                                            }
                                        }
                                    } else {
                                        while (retries > 0 &&
                                               !(viaServlet = sendAnnotationsByServlet(annotationsToSend,
                                                                                       serverUrl,
                                                                                       params,
                                                                                       parent,
                                                                                       listener,
                                                                                       encoding,
                                                                                       parent.isMultiPageSingleFile(),
                                                                                       postPrefixIn,
                                                                                       pages,
                                               saveInFilter,
                                               savePageRotationOnly))) {
                                            --retries;
                                            if (!sendWithErrors) {
                                                sendWithErrors = false;
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                    jiLogManager.logText(parentId,"Retrying...");
                                                }
                                            }
                                        }
                                    }
                                    sendWithErrors = sendWithErrors || errs;
                                    // Overwritten for each queued item, so after the loop it
                                    // reflects only the last item sent.
                                    success = viaServlet;

                                    // On failure the annotations are rolled back to the copy taken
                                    // before the send, so the in-memory set matches its state
                                    // before the attempt. If the copy could not be made, nothing
                                    // is restored.
                                    if (!success && backupCopy != null && (annotationsToSend != null)) {
                                        annotationsToSend.removeAll();
                                        annotationsToSend.addAnnotations(backupCopy, parent);
                                    }
                                }

                            } else {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                    jiLogManager.logText(parentId,"Annotations not sent (empty)");
                                }
                            }
                        }
                    } catch (Exception ioEx) {
                        sendWithErrors = true;
                        strSendErrors += ioEx.toString();
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                            jiLogManager.logText(parentId,"Annotation send failed...");
                        }

                        jiLogManager.handleException(parentId,ioEx);
                    } finally {
                        boolean forceShutDown = false;
                        try {
                            if (sendWithErrors) {
                                hadErrors = true;
                            }

                            // Errors are always logged. A successful send is logged only when
                            // annotation tracing is on.
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) || sendWithErrors) {

                                if (sendWithErrors) {
                                    jiLogManager.logText(parentId, "Send complete with errors (" + (System.currentTimeMillis() - timeStart) +
                                        " milliseconds)");

                                    // While the document is closing or shutting down, no retry
                                    // check or error display is attempted and the loop ends.
                                    if (!docParent.isClosing() && !docParent.isShuttingDown()) {
                                        if (strSendErrors != null) {
                                            // An error text that contains a null pointer exception
                                            // stops further handling: no retry check, no display
                                            // update and no delayed message clear.
                                            forceShutDown = jiUtil.toLowerCaseInCode(strSendErrors,4,parentId).indexOf("nullpointer") >= 0;
                                        }

                                        if (!forceShutDown) {
                                            try {
                                                // Messages from this thread are suppressed during
                                                // the config check and are always re-enabled in the
                                                // finally block.
                                                jiUtil.setAllowMessageInThread(false);

                                                if (!jiConfig.isSet(jiConfig.ANNOTATION_SAVE_RETRY, parentId)) {
                                                    acquirePermissions = 0;

                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                        jiLogManager.logText(parentId,"sendThread f1");
                                                    }
                                                }
                                            } catch (Exception errMsg) {
                                                jiLogManager.handleException(parentId,errMsg);
                                            } finally {
                                                jiUtil.setAllowMessageInThread(true);
                                            }
                                        } else {
                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                                jiLogManager.logText(parentId,"force shutdown");
                                            }

                                            acquirePermissions = 0;
                                            forceShutDown = true;
                                        }
                                    } else {
                                        acquirePermissions = 0;
                                    }
                                } else {
                                    jiLogManager.logText(parentId, "Send complete (" + (System.currentTimeMillis() - timeStart) +
                                        " milliseconds)");
                                }
                            }
                        } catch (Exception spotProb) {
                            spotProb.printStackTrace();
                        }

                        if (!forceShutDown && !docParent.isClosing() && !docParent.isShuttingDown()) {
                            try {
                                if (sendWithErrors) {
                                    docParent.displayUpdate(new jiDisplayEvent(parent, 23, docParent.getPage()));
                                }
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }

                        if (acquirePermissions == 0) {
                            if (!forceShutDown && !docParent.isClosing() && !docParent.isShuttingDown()) {
                                // The message is cleared after 300 milliseconds when an earlier
                                // pass failed and this one did not, or when there is no image
                                // handler parent.
                                if (((hadErrors && !sendWithErrors) ||
                                    myParent == null)) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                                        jiLogManager.logText(parentId,"sendThread rc");
                                    }

                                    jiThreadFactory.createAndStart(parentId,new jiClearMessage(listener,300));
                                }
                            }
                            // Cleared only when the loop is about to end, because this finally
                            // block and any further pass still read docParent.
                            serverUrl = null;
                            docParent = null;
                        }
                    }
                }
            } finally {
                // This block always runs. It clears the retrieval text and notifies the listener
                // even when sending failed.
                try {
                    jiUtil2.setRetrievalText(null);
                    if (listener != null) {
                        listener.statusChanged(new jiStatusEvent(this, 16, ""));
                    }
                } catch (Exception errResp) {
                    jiLogManager.handleException(parentId,errResp);
                }

                // The nested finally makes sure parent and sendThread are cleared even if
                // resetting the saving flag or syncing the display throws.
                try {
                    listener = null;
                    parent.setSavingAnnotations(false);
                    parent.syncAnnotationsDisplayed();
                } finally {
                    parent = null;

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(parentId,"Send thread finishing");
                    }

                    // Cleared last, so the thread reference is dropped only after all cleanup is
                    // done.
                    sendThread = null;
                }
            }
        }
    }

    /**
     * Class to clear a message after a specified
     * interval.
     */
    class jiClearMessage implements Runnable {

        jiStatusListener listener = null;
        int milliseconds = 2000;

        /**
         * The delay given here replaces the 2000 millisecond default.
         */
        public jiClearMessage(jiStatusListener oListener, int milliseconds) {
            listener = oListener;
            this.milliseconds = milliseconds;
        }

        @Override
        public final void run() {
            // Waits first so the status text stays visible for the given delay, then clears it.
            try {
                jiBaseUtil.sleep(milliseconds,41,parentId);

                if (listener != null) {
                    listener.statusChanged(
                        new jiStatusEvent(this, 10, ""));
                    listener.statusChanged(
                        new jiStatusEvent(this, 16, ""));
                }

                jiUtil2.setRetrievalText(null);
            } catch (Exception excMsgEx) {
                jiLogManager.handleException(parentId,excMsgEx);
            } finally {
                listener = null;
            }
        }
    }

    /**
     * Fires a clip update on the image handler parent.
     */
    class jiGetTextThread implements Runnable {

        @Override
        public void run() {
            // Does nothing when there is no image handler parent.
            if (myParent != null) {
                myParent.fireClipUpdate(new jiClipEvent(myParent, 2));
            }
        }
    }
}

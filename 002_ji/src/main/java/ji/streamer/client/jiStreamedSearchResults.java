/*
 * Collects the hits of a search that runs on another thread and streams them to an HTTP response
 * as newline-terminated text commands. initFind marks the search thread as started and sends
 * "init:<clientFindId>". addFindResult formats each hit and queues it, findSinglePageFinished
 * drains that queue as Status lines, and updateFindProgress sends bare progress lines.
 * findFinished records the outcome and wakes threads waiting in cancelFind, and finish sends the
 * Completion line. The object monitor guards the shared flags and the result queue, and a failed
 * write sets a flag that makes isFinished and isFindCancelled report true.
 */
package ji.streamer.client;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import ji.document.jiSearchingCriteria;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.util.jiQuotedPrintable;

import valritor.logging.jiLogManager;

/*******************************************************************************
 * jiStreamedSearchResults.java
 * 
 * Callback that gets invoked when results are available, streams the Results back
 * to the client through the HttpServletResponse.
 * The HttpServletResponse is flushed when there is some data to let the client
 * know about a status change or page search completion.
 *********************************************************************************/
public class jiStreamedSearchResults implements jiSearchCallback, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Each command is a keyword and colon-separated fields, ended by the newline terminator, all
     * encoded as UTF-8.
     */
    private static final byte[] COMPLETION = "Completion".getBytes(UTF8);
    private static final byte[] COMMAND_SEPARATOR = ":".getBytes(UTF8);
    private static final byte[] STATUS = "Status".getBytes(UTF8);
    private static final byte[] INIT = "init".getBytes(UTF8);
    private static final byte[] OK = "OK".getBytes(UTF8);
    private static final byte[] FAILED = "FAILED".getBytes(UTF8);
    private static final byte[] CANCELLED = "CANCELLED".getBytes(UTF8);
    private static final byte[] COMMAND_TERMINATOR = "\n".getBytes(UTF8);


    /**
     * Transient, so a deserialized instance holds no response, and every write is skipped until
     * setResponse is called again.
     */
    private transient HttpServletResponse response;

    private jiSearchCriteria criteria;
    private int currentPercentComplete = 0;
    /**
     * Set when a write to the response throws; from then on isFinished returns true, so
     * isFindCancelled tells the search to stop.
     */
    private boolean errorWritingToStream = false;
    private boolean finished = false;

    // threadStarted and threadEnded let cancelFind wait for the search thread to end
    private boolean threadStarted = false;
    private boolean threadEnded = false;
    private boolean cancelled = false;

    /**
     * Formatted hits wait here until the next findSinglePageFinished writes and removes them;
     * access is guarded by the object monitor.
     */
    private final List<String> results = new ArrayList<>();

    // one of STATUS_OK, STATUS_FAILED and STATUS_CANCELLED
    private int successResult = STATUS_FAILED;

    /**
     * A value of -1 means no client search, and isCurrentSearchCriteria then never matches.
     */
    private final int clientFindId;
    private final String parentId;

    public jiStreamedSearchResults(int inClientFindId, String inParentId) {
        this.clientFindId = inClientFindId;
        this.parentId = inParentId;
    }

    public synchronized void setResponse(HttpServletResponse inResponse) {
        response = inResponse;
    }

    @Override
    public void initFind(jiSearchCriteria inCriteria, int numPages, int currentPage) {
        // Set under the monitor so that the wait loop in cancelFind sees that a search thread
        // exists and waits for findFinished.
        synchronized (this) {
            threadStarted = true;
        }
        criteria = inCriteria;
        try {
            if (response != null) {
                response.setContentType("text/plain; charset=UTF-8");
                TracingOutputStream os = new TracingOutputStream(response.getOutputStream());
                os.write(INIT);
                os.write(COMMAND_SEPARATOR);
                os.write(String.valueOf(clientFindId).getBytes(UTF8));
                os.write(COMMAND_TERMINATOR);
                os.flush();
            }
        } catch (IOException e) {
            jiLogManager.handleException(parentId, e);
        }
    }
    
    public void setCriteria(jiSearchingCriteria inCriteria) {
        criteria = inCriteria;
    }
    
    public jiSearchCriteria getCurrentSearchingCriteria() {
        return criteria;
    }

    public boolean isCurrentSearchCriteria(int inFindId) {
        // Returns false for an id of -1 even when inFindId is also -1.
        return (clientFindId != -1) && (clientFindId == inFindId);
    }

    public void cancelFind(boolean waitForThread2End) {
        cancelFind(waitForThread2End, STATUS_CANCELLED);
    }

    public synchronized void preEmptiveCancel() {
        // Cancels without waiting, then marks the search finished so that isFinished is true even
        // though findFinished has not run.
        cancelFind(false);
        finished = true;
        notifyAll();
    }

    /**
     * Writes "Completion:<OK|FAILED|CANCELLED>:<clientFindId>\n"; any code other than STATUS_OK or
     * STATUS_CANCELLED is reported as FAILED.
     */
    public synchronized void finish() {
        // Nothing is written without a response; a failed write is logged and sets
        // errorWritingToStream.
        if (response != null) {
            try {
                response.setContentType("text/plain; charset=UTF-8");
                TracingOutputStream os = new TracingOutputStream(response.getOutputStream());
                os.write(COMPLETION);
                os.write(COMMAND_SEPARATOR);
                switch (successResult) {
                    case STATUS_CANCELLED:
                        os.write(CANCELLED);
                        break;
                    case STATUS_FAILED:
                        os.write(FAILED);
                        break;
                    case STATUS_OK:
                        os.write(OK);
                        break;
                    default:
                        os.write(FAILED);
                        break;
                }
                os.write(COMMAND_SEPARATOR);
                os.write(String.valueOf(clientFindId).getBytes(UTF8));
                os.write(COMMAND_TERMINATOR);
                os.flush();
            } catch (IOException e) {
                jiLogManager.handleException(parentId, e);
                errorWritingToStream = true;
            }
        }
    }

    private synchronized void cancelFind(boolean waitForThread2End, int success) {
        // The status is stored before cancelled is set, so a later finish reports it, unless
        // findFinished overwrites it first.
        successResult = success;
        cancelled = true;
        notifyAll();
        if (waitForThread2End) {
            // Returns at once if the search thread never started; otherwise it waits one second at
            // a time, releasing the monitor so that findFinished can set threadEnded, and it keeps
            // looping after a logged interruption.
            while (threadStarted && !threadEnded) {
                try {
                    this.wait(1000);
                } catch (InterruptedException e) {
                    jiLogManager.handleException(parentId, e);
                }
            }
        }
    }

    @Override
    public synchronized void addFindResult(int pageNum, List<? extends Rectangle2D> rectList, String strText,
            jiSearchCriteria searchCriteria, int clientSearchParentId, double relScore) {
        String resultStr;
        StringBuffer buff = new StringBuffer();
        // Example: page 3, one rectangle (10, 20, 30, 40), parent 5, score 0.8 and text "abc" give
        // "3!1,10.0,20.0,30.0,40.0!5!0.8!abc".
        buff.append(pageNum);
        int numRects = rectList.size();
        buff.append("!" + numRects);
        for (int i = 0; i < numRects; i++) {
            Rectangle2D rect = rectList.get(i);
            buff.append("," + rect.getX() + "," + rect.getY() + "," + rect.getWidth() + "," + rect.getHeight());
        }
        buff.append("!" + clientSearchParentId + "!" + relScore + "!" + strText);
        // Quoted-printable encoding is applied only when the criteria ask for it; if encoding
        // fails, the raw string is queued instead.
        if (searchCriteria.isEncodeOnWire()) {
            try {
                resultStr = jiQuotedPrintable.encodeString(buff.toString());
            } catch (IOException e) {
                resultStr = buff.toString();
                jiLogManager.handleException(parentId, e);
            }
        } else {
            resultStr = buff.toString();
        }
        // Queued only; nothing reaches the client until findSinglePageFinished runs.
        results.add(resultStr);
    }

    @Override
    public synchronized void findSinglePageFinished(jiSearchCriteria searchCriteria, double percentComplete,
            int currentPage, boolean isHighLighting) {
        try {
            if (response != null) {
                response.setContentType("text/plain; charset=UTF-8");
                TracingOutputStream os = new TracingOutputStream(response.getOutputStream());
                // With no queued hits, a single "Status:<percent>" line reports progress.
                if (results == null || results.size() == 0) {
                    os.write(STATUS);
                    os.write(COMMAND_SEPARATOR);
                    os.write(String.valueOf(currentPercentComplete).getBytes(UTF8));
                    os.write(COMMAND_TERMINATOR);
                } else {
                    // Each hit goes out as "Status:<percent>:<hit>" and is removed from the front,
                    // so the queue is empty afterwards; the percent is the value from the last
                    // updateFindProgress, not the percentComplete argument.
                    while (results.size() > 0) {
                        os.write(STATUS);
                        os.write(COMMAND_SEPARATOR);
                        os.write(String.valueOf(currentPercentComplete).getBytes(UTF8));
                        os.write(COMMAND_SEPARATOR);
                        os.write(results.get(0).getBytes(UTF8));
                        os.write(COMMAND_TERMINATOR);
                        results.remove(0);
                    }
                    os.flush();
                }
            }
        } catch (IOException e) {
            jiLogManager.handleException(parentId, e);
            errorWritingToStream = true;
        }
    }

    @Override
    public synchronized void findFinished(jiSearchCriteria searchCriteria, int numPagesSearched, int success) {
        successResult = success;
        // threadEnded ends the wait loop in cancelFind, and finished makes isFindCancelled true.
        threadEnded = true;
        finished = true;
        notifyAll();
    }


    @Override
    public synchronized boolean isFindCancelled(jiSearchCriteria searchCriteria) {
        // Also true after a finish or a stream error, so the search stops once the client can no
        // longer be written to.
        return cancelled || isFinished();
    }

    @Override
    public synchronized void updateFindProgress(double percentComplete, jiSearchCriteria searchCriteria) {
        // The value is truncated, so 42.9 is sent as 42.
        currentPercentComplete = (int) percentComplete;

        try {
            if (response != null) {
                response.setContentType("text/plain; charset=UTF-8");
                TracingOutputStream os = new TracingOutputStream(response.getOutputStream());
                os.write(STATUS);
                os.write(COMMAND_SEPARATOR);
                os.write(String.valueOf(currentPercentComplete).getBytes(UTF8));
                os.write(COMMAND_TERMINATOR);
                os.flush();
            }
        } catch (IOException e) {
            errorWritingToStream = true;
            jiLogManager.handleException(parentId, e);
        }
    }

    @Override
    public synchronized void updateFindResults(jiSearchCriteria criteria) {
    }

    public final synchronized boolean isFinished() {
        return (finished == true || errorWritingToStream == true);
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    public int getClientFindId() {
        return clientFindId;
    }


    /**
     * Wraps the response stream and, when jiLogManager.TraceParameter.TRACE_SEARCH_RESULTS is on,
     * also logs the written bytes through jiLogManager.logText.
     */
    private class TracingOutputStream {
        private final OutputStream os;
        private static final int byteBufferSize = 400000;
        /**
         * Count of bytes held in cachedBytes since the last trace log.
         */
        private int numBytesStored;
        private final byte[] cachedBytes;

        private TracingOutputStream(OutputStream inOs) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH_RESULTS)) {
                // The trace buffer is allocated only when result tracing is on; otherwise write
                // only forwards to the response.
                cachedBytes = new byte[byteBufferSize];
                numBytesStored = 0;
            } else {
                cachedBytes = null;
            }
            os = inOs; // the rest should be set up properly even if we're not tracing
        }

        public void write(byte[] bytes) throws IOException {
            os.write(bytes);
            if (cachedBytes == null)
                return;
            // Bytes are copied one at a time; when the buffer fills, it is logged and refilled
            // from the start.
            for (int i = 0; i < bytes.length; i++) {
                cachedBytes[numBytesStored++] = bytes[i];
                if (numBytesStored == byteBufferSize) {
                    flushByteBuffer();
                }
            }
        }

        private void flushByteBuffer() {
            if (cachedBytes == null)
                return;
            // the buffer may hold stale bytes past numBytesStored, so only the stored part is logged
            String trace = (new String(cachedBytes, UTF8)).substring(0, numBytesStored - 1);
            jiLogManager.logText(parentId, trace);
            // Resetting the count reuses the buffer.
            numBytesStored = 0;
        }

        public void flush() throws IOException {
            // The response is flushed first, then the traced bytes are logged.
            os.flush();
            flushByteBuffer();
        }
    }
}

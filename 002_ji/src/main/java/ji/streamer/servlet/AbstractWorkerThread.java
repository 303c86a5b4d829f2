package ji.streamer.servlet;

import com.ibm.dv.server.docbuilder.ProcessingMetadataKey;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.Cookie;

import ji.net.cookie.CookieLocal;
import ji.server.util.CookieUtil;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.client.jiViewONERequest;

import valritor.logging.jiLogManager;

/**
 * An abstract implementation of the WorkerThread interface.
 */
public abstract class AbstractWorkerThread implements WorkerThread {

    /**
     * The worker state provider.
     */
    protected WorkerStateProvider workerStateProvider;

    /**
     * The servlet.
     */
    protected final WorkerServlet servlet;

    private final String clientId;

    private long startTime;

    private Thread currentThread;
    
    private Cookie[] cookies;

    /**
     * Constructor.
     * @param servlet the servlet.
     * @param request the request.
     */
    public AbstractWorkerThread(WorkerServlet servlet,
            jiViewONERequest request) {
        this.servlet = servlet;
        // A fresh worker starts in NOT_STARTED, and that state allows the provider to be swapped
        // once before the worker runs.
        workerStateProvider = new WorkerStateProvider(WorkerState.NOT_STARTED);

        // The client ID and cookies are captured here on the creating thread, so run() can
        // reinstall them on the worker thread.
        this.clientId = jiDefaultStreamerRequest.getClientId(request.getHeaders(), request.getParameter("X-CId"));
        cookies = request.getCookies();
    }

    /**
     * Set the worker state provider.
     * @param workerStateProvider the worker state provider.
     */
    public void setWorkerStateProvider(WorkerStateProvider workerStateProvider) {
        // The provider is replaced only while the current one is still NOT_STARTED; once the state
        // has moved on, the call is silently ignored.
        if (this.workerStateProvider.isState(WorkerState.NOT_STARTED)) {
            this.workerStateProvider = workerStateProvider;
        }
    }

    /**
     * Update the processing state.
     * @param <T> generic extending DocumentProcessingState.
     * @param state the WorkerState.
     * @param metaData the DocumentProcessingState.
     * @param stateKey a ProcessingMetadataKey.
     */
    protected synchronized <T extends DocumentProcessingState> void setCurrentState(
            WorkerState state, T metaData, ProcessingMetadataKey<T> stateKey) {
        // States are only ever made worse, never improved, so a later success cannot override an
        // earlier timeout or failure.
        if (state != null) {
            workerStateProvider.updateToWorseState(state);
        }
        if (metaData != null && stateKey != null) {
            // A failure to store the metadata is logged and does not stop the worker.
            try {
                servlet.getResourceHandler().putMetaData(stateKey,
                        metaData, servlet);
            } catch (IOException ioe) {
                jiLogManager.handleException(servlet.getParentId(), ioe);
            }
        }
    }

    @Override
    public synchronized WorkerState getState() {
        return workerStateProvider.getState();
    }

    /**
     * The main method to run this worker.
     * @throws CancellationException for cancellation errors.
     * @throws TimeoutException for timeout errors.
     * @throws InterruptedException for interrupted thread errors.
     */
    protected abstract void runWorker() throws CancellationException,
            TimeoutException, InterruptedException;

    /**
     * Runnable.run implementation.
     */
    @Override
    public final void run() {
        // The thread is recorded before anything else so that cancelDueToResponseTimeout can
        // interrupt it.
        this.currentThread = Thread.currentThread();
        CookieLocal.setThreadCookies(CookieUtil.getCookieString(cookies));
        jiLogManager.setClientIdForThread(clientId);
        try {
            startTime = System.currentTimeMillis();
            runWorker();
        } catch (CancellationException ignore) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                jiLogManager.logText(servlet.getParentId(), ignore.
                        getMessage());
            }
        } catch (TimeoutException ignore) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                jiLogManager.logText(servlet.getParentId(), ignore.
                        getMessage());
            }
        } catch (InterruptedException ie) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                jiLogManager.handleException(servlet.getParentId(), ie);
            }
            // ensure the state is at least TIMEOUT
            setTimeoutState();
        } finally {
            // The thread-local cookies and client ID are cleared on every exit, because pooled
            // threads would otherwise carry them into the next task.
            cleanup();
            CookieLocal.removeThreadCookies();
            jiLogManager.setClientIdForThread(null);
        }
    }

    @Override
    public long getThreadStartTime() {
        return startTime;
    }

    @Override
    public String getStatusMessage() {
        return null;
    }

    /**
     * Called if this worker thread has timed out waiting for a response.
     * Will try to cancel/interrupt the thread and cancel the state.
     */
    @Override
    public synchronized void cancelDueToResponseTimeout() {
        // The timeout state is set before the interrupt so the worker already sees the timeout
        // when its InterruptedException is handled.
        setTimeoutState();

        if (currentThread != null) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                jiLogManager.logText(servlet.getParentId(), "Interrupting Thread, Name:"
                        + currentThread.getName());
            }
            currentThread.interrupt();
        }

        cancel();
    }
    
    /**
     * Set the state to TIMEOUT.
     */
    protected abstract void setTimeoutState();

    /**
     * Called when this thread stopped.
     * This clears the reference we have to the thread.
     */
    @Override
    public synchronized void cleanup() {
        if (currentThread!=null) {
            this.currentThread = null;
        }
    }    
}

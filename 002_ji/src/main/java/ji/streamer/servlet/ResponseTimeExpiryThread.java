package ji.streamer.servlet;

import java.util.concurrent.atomic.AtomicBoolean;

import valritor.logging.jiLogManager;

/**
 * Thread to cancel those threads which has taken longer time to respond.
 * 
 */
public class ResponseTimeExpiryThread extends Thread {

    /**
     * Shared by startInstance and stopInstance; both are synchronized on the class, so only one
     * watcher thread is started at a time.
     */
    private static ResponseTimeExpiryThread instance = null;

    private final long responseTimeout;
    private final String parentId;
    private final AtomicBoolean keepRunning = new AtomicBoolean(true);

    /**
     * Creates a new thread to check the response time of the running threads
     * 
     * @param name
     *            Name to give the thread
     * @param responseTimeout
     *            Response time in milleseconds, threads that exceed this
     *            response time will be cancelled
     * @param parentId
     *            For logging
     */
    private ResponseTimeExpiryThread(String name, long responseTimeout, String parentId) {
        super(name);
        this.responseTimeout = responseTimeout;
        this.parentId = parentId;
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
            jiLogManager.logText(parentId, "Thread Name : " + name + " : timeout :" + responseTimeout + "threadpool : " + WorkerServlet.THREADS.size());
        }
        // Daemon, so a watcher that is still sleeping never keeps the JVM alive on shutdown.
        setDaemon(true);
    }

    /**
     * Starts the thread to check the response time of the running threads if it
     * is not already started
     * 
     * @param name
     *            Name to give the thread
     * @param timeout
     *            Timeout in milliseconds, threads that exceed this response
     *            time will be cancelled
     * @param parentId
     *            for logging
     */
    synchronized public static void startInstance(String name, long timeout, String parentId) {
        // A second call while a watcher exists is ignored, including its name, timeout and
        // parentId.
        if (instance == null) {
            instance = new ResponseTimeExpiryThread(name, timeout, parentId);
            instance.start();
        }
    }

    /**
     * Stops the instance thread
     */
    synchronized public static void stopInstance() {
        if (instance != null) {
            // The loop sees the flag only after its current sleep ends, so the thread may run up
            // to one more timeout period before exiting.
            instance.keepRunning.set(false);
        }
        // Cleared even if the old thread is still finishing, so a later startInstance may briefly
        // run two watchers.
        instance = null;
    }

    static ResponseTimeExpiryThread createInstanceForTesting(String parentId) {
        ResponseTimeExpiryThread rtt = new ResponseTimeExpiryThread("ResponseTimeExpiryThread-Testing", 100, parentId);
        // Runs one pass synchronously with a 100 ms timeout and never starts the thread.
        rtt.checkAndInterrupt();
        return rtt;
    }

    void stopTestingInstance() {
        keepRunning.set(false);
    }

    /**
     * Method for base thread loop.
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
            jiLogManager.logText(parentId, "Response watch thread started");
        }

        while (keepRunning.get()) {
            try {
                checkAndInterrupt();
                // The timeout doubles as the polling interval, so a worker can run up to about
                // twice the timeout before it is cancelled.
                sleep(responseTimeout);
            } catch (Throwable t) {
                jiLogManager.handleException(parentId, t);
            }
        }
    }

    private void interruptIfTimedOut(final RunningThreadInfo threadInfo) {
        // Elapsed time since the worker started; with a 100 ms timeout, a worker started 150 ms
        // ago is cancelled.
        if ((System.currentTimeMillis() - threadInfo.getWorkerThread().getThreadStartTime()) >= responseTimeout) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                jiLogManager.logText(parentId, "Interrupting thread with id :" + threadInfo.getWorkerThreadId());
            }
            threadInfo.getWorkerThread().cancelDueToResponseTimeout();
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                jiLogManager.logText(parentId, "Cancelled thread :" + threadInfo.getWorkerThreadId());
            }
        }
    }

    /**
     * Iterates through the running threads and interrupts those that are past
     * their response time
     */
    private void checkAndInterrupt() {
        for (RunningThreadInfo ti : WorkerServlet.THREADS.values()) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) {
                jiLogManager.logText(parentId, "Checking thread with id :" + ti.getWorkerThreadId());
            }
            interruptIfTimedOut(ti);
        }
    }

    /**
     * @return Response timeout value.
     */
    public long getResponseTimeout() {
        return responseTimeout;
    }
}

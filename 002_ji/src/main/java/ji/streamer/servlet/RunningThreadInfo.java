package ji.streamer.servlet;

/**
 * Value Object to hold the worker thread ID and WorkerThread. This class
 * exists to facilitate a Thread health check mechanism
 */
public class RunningThreadInfo {
    /**
     * Both fields are final and set only in the constructor, so the pair cannot change after
     * creation.
     */
    private final WorkerThread workerThread;
    private final WorkerThreadId workerThreadId;
    
    public RunningThreadInfo (WorkerThreadId workerThreadId, WorkerThread workerThread){
        super();
        this.workerThreadId = workerThreadId;
        this.workerThread = workerThread;
    }

    /**
     * @return the workerThread
     */
    public WorkerThread getWorkerThread() {
        return workerThread;
    }

    /**
     * @return the workerThreadId
     */
    public WorkerThreadId getWorkerThreadId() {
        return workerThreadId;
    }
}

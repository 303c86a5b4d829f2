package ji.awt;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import valritor.logging.jiLogManager;

/**
 * A ThreadFactory that creates Threads with a context classloader properly set to the classloader that loaded the jiPooledThread class
 * @exclude
 */
class CustomClassloaderThreadFactory implements ThreadFactory {
	private final ThreadFactory tf = Executors.defaultThreadFactory();
	private final boolean daemon;
	private final String parentId;

	/**
	 * Create a new CustomClassloaderThreadFactory
	 * @param daemon Should threads be daemons
	 * @param parentId used for logging etc.
	 */
	public CustomClassloaderThreadFactory(boolean daemon, String parentId) {
		super();
		this.daemon = daemon;
		this.parentId = parentId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public Thread newThread(Runnable r) {
	    // Threads start from the default factory's settings; only the daemon flag and the context
	    // classloader are changed here.
	    Thread thread = tf.newThread(r);
	    thread.setDaemon(daemon);
	    try {
	    	// A failure here is logged and the thread is still returned, keeping the context
	    	// classloader it already had.
	    	thread.setContextClassLoader(jiPooledThread.class.getClassLoader());
	    } catch (Exception e) {
		    jiLogManager.logText(parentId, "Could not set context classloader due to the following: " + e.toString());
	    }
	    return thread;
    }
	
}

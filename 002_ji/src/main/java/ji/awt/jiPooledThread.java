/*
 * Runs a Runnable on one of two shared cached thread pools, one for daemon and one for non-daemon
 * workers, behind a Thread-like interface of start, join, isAlive, interrupt and restart. Each
 * pool is created lazily on the first start of its kind and dropped by deinit, after which the
 * next start builds a new one. run renames and optionally reprioritizes the borrowed worker,
 * restores it afterwards, then sets finished and wakes join callers. setDaemon and setPriority
 * take effect only for later starts.
 */
package ji.awt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import valritor.logging.jiLogManager;

public class jiPooledThread implements Runnable, jiThread{
	private final String parentId;
	private final Runnable runnable;
	private final String name;
	private final AtomicBoolean finished = new AtomicBoolean();
	private boolean daemon;
	private Integer priority;
	private Future future;
	
	private static int myIdCount = 0;
	private static ExecutorService EXECUTOR;
	private static ExecutorService DAEMON_EXECUTOR;
	
	private static synchronized void init(boolean daemon, String parentId){
		if(daemon){
			if(DAEMON_EXECUTOR == null){
				DAEMON_EXECUTOR = Executors.newCachedThreadPool(new CustomClassloaderThreadFactory(true, parentId));
			}
		} else {
			if(EXECUTOR == null){
				EXECUTOR = Executors.newCachedThreadPool(new CustomClassloaderThreadFactory(false, parentId));
			}
		}
	}
	
	public static synchronized void deinit(){
		if(EXECUTOR != null){
			EXECUTOR.shutdown();
			EXECUTOR = null;
		}
		if(DAEMON_EXECUTOR != null){
			DAEMON_EXECUTOR.shutdown();
			DAEMON_EXECUTOR = null;
		}
	}
	
	/**
	 * The name joins a running count, the task's class name, parentId and the optional postfix; it
	 * is applied to the worker thread only while the task runs.
	 */
	public jiPooledThread(String parentId, String postfix, Runnable writerImp){
		name = ++myIdCount + " " + writerImp.getClass().getName() + " " + parentId + (postfix == null ? "" : (" " + postfix));
		this.parentId = parentId;
		runnable = writerImp;
	}
	
	public String toString(){
		return "[" + name + "]";
	}

	@Override
	public void run(){
		String oldThreadName = null;
		Thread thread = null;
		Integer oldPriority = null;
		try{
			thread = Thread.currentThread();
			if(priority != null){
				oldPriority = thread.getPriority();
				thread.setPriority(priority);
			}
			oldThreadName = thread.getName();
			thread.setName(name);
		}catch (Throwable e){
	    	jiLogManager.logText(parentId, "Could not update thread properties.");
			jiLogManager.handleException(parentId, e);
		}
		// Exceptions from the task are logged and swallowed, so the pool's Future completes
		// normally.
		try{
			runnable.run();
		} catch (Throwable e){
			jiLogManager.logText(parentId, "Thread failed: " + name);
			jiLogManager.handleException(parentId, e);
		} finally{
			// Pool threads are reused by later tasks, so the original name and priority are put
			// back; finished is still set if that fails, so join does not keep waiting on a task
			// that has ended.
			try{
				if(oldThreadName!=null){
					thread.setName(oldThreadName);
				}
				if(oldPriority != null){
					thread.setPriority(oldPriority);
				}
			} catch (Throwable e){
		    	jiLogManager.logText(parentId, "Could not update thread properties.");
			} finally{
				finished.set(true);
				synchronized(this){
					notifyAll();
				}
			}
		}
	}

	public void start(){
		init(daemon, parentId);
		if(daemon){
			future = DAEMON_EXECUTOR.submit(this);
		} else {
			future = EXECUTOR.submit(this);
		}
	}

	@Override
	public boolean isAlive(){
		return !finished.get();
	}

	public void setDaemon(boolean state){
		daemon = state;
	}

	@Override
	public void join() throws InterruptedException{
		join(0);
	}

	public void setPriority(int priority){
		this.priority = priority;
	}

	@Override
	public void join(long timeout) throws InterruptedException{
		if(timeout < 0){
			throw new IllegalArgumentException();
		}
		long mylimit = System.currentTimeMillis() + timeout;
		// A timeout of 0 waits until finished; otherwise until the deadline. Each wait is capped
		// at 500 ms, so a notifyAll sent before this thread reached wait is still noticed on the
		// next check of finished.
		while(finished.get() == false && (timeout == 0 || System.currentTimeMillis() < mylimit)){
			synchronized (this){
				wait(timeout == 0 ? 500L : timeout < 500L ? timeout : 500L);
			}
		}
	}

	@Override
	public void interrupt(){
		future.cancel(true);
	}
	
	@Override
	public void restart(){
		// finished is cleared before resubmitting, so isAlive and join treat the new run as live
		// at once.
		finished.set(false);
		init(daemon, parentId);
		if(daemon){
			future = DAEMON_EXECUTOR.submit(this);
		} else {
			future = EXECUTOR.submit(this);
		}
	}

	@Override
	public String getParentId(){
		return parentId;
	}
}

/*
 * Every overload ends in the five-argument method. A null daemon or priority leaves the thread's
 * default, and both are applied before start, since daemon status cannot change on a started
 * thread. The name reaches only the pooled thread; a standard thread builds its own name from a
 * counter, the target's class and parentId. The returned thread is already running.
 */
package ji.awt;

import ji.document.jiDocumentConfig;

// Creates and starts either pooled or standard threads, depending on the THREAD_POOLING setting
public class jiThreadFactory
{
	public static jiThread createAndStart(String parentId, Runnable target)
	{
		return createAndStart(parentId, null, target, null, null);
	}

	public static jiThread createAndStart(String parentId, String name, Runnable target)
	{
		return createAndStart(parentId, name, target, null, null);
	}

	public static jiThread createAndStart(String parentId, String name, Runnable target, Boolean daemon, Integer priority)
	{
		// Pooling is a per-document setting looked up by parentId on every call.
		if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.THREAD_POOLING))
		{
			jiPooledThread pThread = new jiPooledThread(parentId, name, target);
			if (daemon != null)
				pThread.setDaemon(daemon.booleanValue());
			if (priority != null)
				pThread.setPriority(priority.intValue());
			pThread.start();
			return pThread;
		}
		else
		{
			jiStandardThread sThread = new jiStandardThread(parentId, target);
			if (daemon != null)
				sThread.setDaemon(daemon.booleanValue());
			if (priority != null)
				sThread.setPriority(priority.intValue());
			sThread.start();
			return sThread;
		}
	}

	public static jiThread createAndStart(String parentId, String name, Runnable target, boolean daemon)
	{
		// Primitive arguments are boxed so the main method can tell "not given" (null) from a real
		// value.
		return createAndStart(parentId, name, target, Boolean.valueOf(daemon), null);
	}

	public static jiThread createAndStart(String parentId, String name, Runnable target, int priority)
	{
		return createAndStart(parentId, name, target, null, Integer.valueOf(priority));
	}	

	public static jiThread createAndStart(String parentId, Runnable target, int priority)
	{
		return createAndStart(parentId, null, target, priority);
	}	

	public static jiThread createAndStart(String parentId, Runnable target, boolean daemon)
	{
		return createAndStart(parentId, null, target, daemon);
	}

}

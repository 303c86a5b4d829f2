/*
 * Runs a Runnable on a plain thread, adds a per-document name and context class loader, and logs
 * any failure instead of letting it escape.
 */
package ji.awt;

import valritor.logging.jiLogManager;

public class jiStandardThread extends Thread implements jiThread
{
	/**
	 * Shared by all instances and pre-incremented, so the first thread is numbered 1.
	 */
	private static int myIdCount = 0;

	private final int myId;
	private final String parentId;

	public jiStandardThread(String parentId, Runnable target)
	{
		super(target, ++myIdCount+" "+target.getClass().getName()+" "+parentId);
		this.parentId = parentId;
		myId = myIdCount;
	}	

	public void run()
	{
		try
		{
			// If this fails, it is logged and the target still runs.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		} 
		catch (Exception ex)
		{
			jiLogManager.logText(parentId, "Could not set context classloader due to the following: " + ex.toString());
		}
		
		try
		{
			// Any Throwable from the target is logged and handled, so the thread ends normally.
			super.run();
		}
		catch (Throwable t)
		{
			jiLogManager.logText(parentId, "Thread failed: "+getName());
			jiLogManager.handleException(parentId, t);
		}
	}

	public String getParentId()
	{
		return parentId;
	}

	public void restart()
	{
		this.start();
	}
}

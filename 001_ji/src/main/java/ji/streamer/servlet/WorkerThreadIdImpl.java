package ji.streamer.servlet;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Worker id made of a base name and a number that is unique within the class loader, so ids never
 * clash across servlets.
 */
public class WorkerThreadIdImpl implements WorkerThreadId
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at the load time in milliseconds, so a new class loader does not hand out 1, 2, 3
	 * again.
	 */
	private static final AtomicLong NEXT_NUMBER = new AtomicLong(System.currentTimeMillis());

	/**
	 * Not serialized: a restored id can no longer expire its worker.
	 */
	private final transient WorkerThreadController controller;
	private final long idNumber;
	private final String id;

	public WorkerThreadIdImpl(WorkerThreadController controller, String baseName)
	{
		this.controller = controller;
		this.idNumber = NEXT_NUMBER.incrementAndGet();
		// Base name "worker" and number 1000001 give "worker1000001"; a null base name gives the
		// number alone.
		this.id = (baseName == null ? "" : baseName) + idNumber;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public long getIdNumber()
	{
		return idNumber;
	}

	@Override
	public void expire() throws IOException
	{
		if (controller != null)
		{
			controller.expireThread(this);
		}
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal to any WorkerThreadId with the same id string, which matches hashCode, since that
		// uses only the id.
		return (obj instanceof WorkerThreadId) && id.equals(((WorkerThreadId)obj).getId());
	}

	@Override
	public String toString()
	{
		return id;
	}
}

package ji.streamer.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.streamer.servlet.WorkerState;

/**
 * Progress and outcome of a worker, stored as metadata under its worker thread id so that status
 * requests can read it after the worker has finished.
 */
public class DocumentProcessingState implements ResourceMetadata
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because locks are not serializable; readObject makes a new one, or lock() on a
	 * deserialized state would throw NullPointerException.
	 */
	private transient Lock lock = new ReentrantLock();

	private WorkerState state = WorkerState.NOT_STARTED;
	private double percentComplete;
	private String message;
	/**
	 * Stays -1 until pages are reported.
	 */
	private int numPagesDone = -1;
	private String downloadURL;
	private String filename;
	private String contentType;

	@Override
	public void lock()
	{
		lock.lock();
	}

	@Override
	public void unlock()
	{
		lock.unlock();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		lock = new ReentrantLock();
	}

	public WorkerState getState()
	{
		return state;
	}

	public void setState(WorkerState state)
	{
		this.state = state;
	}

	/**
	 * @return the progress, 0-100.
	 */
	public Double getPercentComplete()
	{
		// Boxed for callers, but never null because the field is a primitive.
		return Double.valueOf(percentComplete);
	}

	public void setPercentComplete(double percentComplete)
	{
		this.percentComplete = percentComplete;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @return the number of pages done, -1 if unknown.
	 */
	public int getNumPagesDone()
	{
		return numPagesDone;
	}

	public void setNumPagesDone(int numPagesDone)
	{
		this.numPagesDone = numPagesDone;
	}

	public String getDownloadURL()
	{
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL)
	{
		this.downloadURL = downloadURL;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	@Override
	public String toString()
	{
		return "DocumentProcessingState[" + state + ", " + percentComplete + "%, pages=" + numPagesDone + "]";
	}
}

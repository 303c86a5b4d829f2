package mimetra.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import valritor.logging.jiLogManager;

/**
 * Data of size values held either fully in memory or, when caching is on and it would exceed
 * {@link #cache_limit} bytes, in a temporary file seen through a window of cacheSize values that
 * starts at offset. {@link #reset(int)} moves the window, writing it back first when changed.
 */
public abstract class jiExtCache
{
	/** The limit in bytes above which data goes to a file; shared by all caches. */
	public static int cache_limit = 512000;

	/**
	 * Bytes taken by one value in the file; the file length is size times this.
	 */
	protected int bytes_per_value = 1;
	/** The number of values. */
	protected int size;
	/** Whether the data lives in a file. */
	protected boolean fileSource;
	/** The number of values in the window. */
	protected int cacheSize;
	/** The index of the first value in the window. */
	protected int offset;
	/**
	 * How far the window moves. createCacheFile makes it at least 1; initialise sets it to
	 * cacheSize as it stands.
	 */
	protected int offsetStep;
	/** Whether the window holds changes not yet written to the file. */
	protected boolean dataChanged;
	protected RandomAccessFile file;
	protected String parentId;
	private File cacheFile;

	/** Sets the shared limit; a value of 0 or less leaves it unchanged. */
	protected final void setCacheLimit(int cacheLimit)
	{
		if (cacheLimit > 0)
		{
			cache_limit = cacheLimit;
		}
	}

	/** Creates the temporary file that holds the data, deleted on close. */
	protected final void createCacheFile(String parentId) throws IOException
	{
		this.parentId = parentId;
		cacheFile = File.createTempFile("jiext", ".tmp");
		// Kept as a fallback, so the file still goes at exit when closeCacheFile never runs.
		cacheFile.deleteOnExit();
		file = new RandomAccessFile(cacheFile, "rw");
		// The cast to long keeps the product from overflowing int: 600000000 values of 4 bytes
		// give 2400000000, more than Integer.MAX_VALUE.
		file.setLength((long) size * bytes_per_value);
		this.offsetStep = cacheSize > 0 ? cacheSize : 1;
	}

	public final String getParentId()
	{
		return parentId;
	}

	/** The number of values in the window. */
	public final int getCacheSize()
	{
		return cacheSize;
	}

	/** The number of values held. */
	public final int getDataSize()
	{
		return size;
	}

	/** Whether the index (or, as an end bound, the index one past) falls in the window. */
	public final boolean isIndexValid(int index)
	{
		// The test uses <= so one past the window counts too: with offset 100 and cacheSize 50,
		// index 150 is valid as an end bound.
		return index >= offset && index <= offset + cacheSize;
	}

	/** Moves the window to start at the index, writing back changes first. */
	public final void reset(int index)
	{
		// Data held in memory has no window to move.
		if (!fileSource || file == null)
		{
			return;
		}
		// The changes must be saved before initialise moves offset; saving afterwards would write
		// the old window at the new start.
		if (dataChanged)
		{
			saveData();
			dataChanged = false;
		}
		initialise(index);
	}

	/** Sets the window start; subclasses then read the window from the file. */
	protected void initialise(int index)
	{
		// A negative index starts the window at 0.
		offset = Math.max(0, index);
		offsetStep = cacheSize;
	}

	/** Writes the window to the file at the window start. */
	protected abstract void saveData();

	/** Writes back changes and closes and deletes the file. */
	public void closeCacheFile() throws IOException
	{
		if (file != null)
		{
			try
			{
				if (dataChanged)
				{
					saveData();
					dataChanged = false;
				}
			}
			finally
			{
				// Runs even when saveData fails, so the file is closed and the failure still
				// reaches the caller.
				file.close();
				file = null;
				// When the file cannot be deleted now, it is left for deletion at exit.
				if (cacheFile != null && !cacheFile.delete())
				{
					cacheFile.deleteOnExit();
				}
				cacheFile = null;
			}
		}
	}

	public void releaseResources()
	{
		// Cleared first, so the close does not write the window back: unsaved changes are dropped
		// here.
		dataChanged = false;
		try
		{
			closeCacheFile();
		}
		catch (IOException e)
		{
			// A failure to close is logged under the parent id, not thrown.
			jiLogManager.handleException(parentId, e);
		}
	}
}

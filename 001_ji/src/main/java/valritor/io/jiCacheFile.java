package valritor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valritor.logging.jiLogManager;

/**
 * The cache of native temporary files of one viewer or server instance, registered under its
 * parent id by initCacheFile and looked up with getCacheFile. It names the temporary files in
 * the cache directory (encrypted ones carry the "xe" prefix), keeps the preferences file and
 * empties the working files.
 */
public final class jiCacheFile extends jiBaseCacheFile
{
	/**
	 * There is one cache per parent id in the whole JVM. An entry stays until releaseResources
	 * removes it.
	 */
	private static final ConcurrentMap<String, jiCacheFile> caches = new ConcurrentHashMap<String, jiCacheFile>();

	private final Object prefsLock = new Object();

	private jiCacheFile(String parentId, String overridePath, String subdir, CacheFileCallback callback, CacheFileEnvironment env)
	{
		super(parentId, overridePath, subdir, callback, env);
	}

	/**
	 * Sets up the cache of the parent id, replacing any earlier one: overridePath (or, failing
	 * that, java.io.tmpdir when the environment allows it, user.home, deployment.user.tmp) is
	 * tested for write access and the cache directory made below it. When no location can be
	 * written the reason is kept as the path message (getPathMessage).
	 * @param subdir directory below the root, "viewone" when null
	 * @return the new cache
	 */
	public static jiCacheFile initCacheFile(String parentId, String overridePath, String subdir, CacheFileCallback callback, CacheFileEnvironment env)
	{
		jiCacheFile cache = new jiCacheFile(parentId, overridePath, subdir, callback, env);
		if (!cache.testAccess(env))
		{
			// pathMessage is static, because it is set from this static method, so the most recent
			// failing setup decides its text for every cache.
			pathMessage = cache.getReason();
			jiLogManager.logText(parentId, "Cache path could not be set up: " + pathMessage);
		}
		else if (isTraceCache())
		{
			jiLogManager.logText(parentId, "Cache path: " + cache.getCachePath());
		}
		// With a null parent id the cache still works but is not registered, so getCacheFile can't
		// find it.
		if (parentId != null)
		{
			// This replaces any earlier cache of the same id.
			caches.put(parentId, cache);
		}
		return cache;
	}

	/**
	 * The cache set up for the parent id, or null.
	 */
	public static jiCacheFile getCacheFile(String parentId)
	{
		return parentId == null ? null : caches.get(parentId);
	}

	/**
	 * Forgets the cache of the parent id.
	 */
	public static void releaseResources(String parentId)
	{
		if (parentId != null)
		{
			caches.remove(parentId);
		}
	}

	/**
	 * Extension of temporary files.
	 */
	public static final String getTmpExtension()
	{
		return tempExt;
	}

	/**
	 * Post fix of the files that hold extended data beside a cached file.
	 */
	public static final String getExtendedPostFix()
	{
		return tempExtendedValue;
	}

	/**
	 * A new encrypted temporary file name with the given extension.
	 */
	public final String getTempFilename(String ext)
	{
		return getTempFilename(ext, true);
	}

	/**
	 * A new temporary file name with the given extension.
	 */
	public final String getTempFilename(String ext, boolean encv)
	{
		return getTempFilename(ext, encv, 0, null);
	}

	/**
	 * A temporary file name with the given extension. With a non-zero key the name is made from
	 * the key and so is the same on every call (a file of that name may exist already); with key 0
	 * it is a new name that no file has yet.
	 * @param extra text added after the key or counter, may be null
	 */
	public final String getTempFilename(String ext, boolean encv, long key, String extra)
	{
		if (ext == null)
		{
			ext = tempExt;
		}
		String filename = getNewFilename(ext, encv, false, key, extra);
		// A key gives the same name every time, so it is returned even when that file exists.
		// Without a key, names are drawn until the callback reports one as free.
		if (key == 0)
		{
			// Whether a file exists is decided by the callback, not by the local file system.
			while (callback.exists(filename, parentId))
			{
				filename = getNewFilename(ext, encv, false, key, extra);
			}
		}
		return filename;
	}

	/**
	 * A new temporary file name for data that is not encrypted.
	 */
	public final String getTempFilenameUncrypted()
	{
		return getTempFilename(tempExt, false);
	}

	/**
	 * A new temporary file name with the given extension for data that is not encrypted.
	 */
	public final String getTempFilenameUncrypted(String ext)
	{
		return getTempFilename(ext, false);
	}

	/**
	 * A temporary file name with the given extension for data that is not encrypted; see
	 * getTempFilename(String, boolean, long, String) for the key.
	 */
	public final String getTempFilenameUncrypted(String ext, long key, String extra)
	{
		return getTempFilename(ext, false, key, extra);
	}

	/**
	 * Deletes the temporary files of the cache directory.
	 */
	public final void emptyCache()
	{
		emptyCache(cachePath);
	}

	/**
	 * Deletes the temporary files (those named with the temporary file prefix) directly in the
	 * given directory; sub directories and other files are left.
	 * @return the number of files deleted
	 */
	public final int emptyCache(String directory)
	{
		if (directory == null)
		{
			return 0;
		}
		// listFiles gives null for a directory that is missing or can't be read; that counts as 0
		// deleted.
		File[] files = new File(directory).listFiles();
		if (files == null)
		{
			return 0;
		}
		int count = 0;
		for (File f : files)
		{
			if (f.isFile() && f.getName().startsWith(tempPrefix1))
			{
				try
				{
					// Deletion goes through the callback. A failure on one file is logged and the
					// rest are still tried.
					if (callback.delete(f.getAbsolutePath(), parentId))
					{
						count++;
					}
				}
				catch (IOException e)
				{
					jiLogManager.handleException(parentId, e);
				}
			}
		}
		if (isTraceCache())
		{
			jiLogManager.logText(parentId, "Deleted " + count + " working files from " + directory);
		}
		return count;
	}

	/**
	 * The stored preferences, or null when none are stored.
	 */
	public final String getPrefs() throws IOException
	{
		// Reads and writes through this object are serialized, so a read never sees a half-written
		// file from the same object.
		synchronized (prefsLock)
		{
			File f = new File(prefsFile());
			if (!f.isFile())
			{
				return null;
			}
			InputStream in = new FileInputStream(f);
			try
			{
				// The bytes are decoded with the platform default charset, the same one setPrefs
				// writes with.
				return new String(in.readAllBytes());
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Stores the preferences, replacing the stored ones; null deletes them.
	 */
	public final void setPrefs(String prefs) throws IOException
	{
		synchronized (prefsLock)
		{
			if (prefs == null)
			{
				deletePrefsFile();
				return;
			}
			File f = new File(prefsFile());
			File dir = f.getParentFile();
			// The result of mkdirs is not checked. If the directory can't be made, the
			// FileOutputStream below throws.
			if (dir != null && !dir.exists())
			{
				dir.mkdirs();
			}
			// FileOutputStream truncates an existing file, so the stored preferences are replaced,
			// not appended to.
			OutputStream out = new FileOutputStream(f);
			try
			{
				out.write(prefs.getBytes());
			}
			finally
			{
				out.close();
			}
		}
	}
}

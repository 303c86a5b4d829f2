/*
 * Finds and prepares the directories and resource locations the server works from.
 * getTemporaryDirectory makes sure a base directory and its optional subdirectories exist, then
 * proves the result writable with a throwaway file. validateWorkingPath turns a directory into a
 * canonical working path, checks that it is writable, sets up the viewer environment and the cache
 * file, and empties old cache contents. The jar lookup methods find a jar on the class path
 * through a signature file inside the resources folder and cut the resource base URL from that
 * file's location. The static cacheCleaned flag, guarded by cleanLock, allows the cache's parent
 * directory to be emptied at most once while the class is loaded.
 */
package ji.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import ji.util.jiCommonUtil;
import ji.util.jiViewerEnvironment;

import valritor.io.jiBaseCacheFile;
import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiVersionBaseUtils;
import valritor.util.jiVersionInfoUtil;

public class ServerPathUtil
{
	/**
	 * Null until the first cleanup check, and TRUE once the cache's parent directory has been
	 * emptied. It is read and written only inside the block synchronized on cleanLock.
	 */
	static Boolean cacheCleaned;
	static final String cleanLock = "cleanLock";
	/** This is the path INSIDE jars where resources are located.
	 */
	public static final String RESOURCES_SUBDIR_INJAR = "com/ibm/dv/resources";

	/**
	 * @param cacheFileLocation The directory to use as the starting point for the temporary
	 * directory; it is created if it does not exist. Passing null is invalid.
	 * @param subDirs Optional sub directories to create below the location.
	 * @return The usable, writable temporary directory
	 * @throws WorkingDirectoryException If there are any problems creating or writing to the temporary directory
	 */
	public static final File getTemporaryDirectory(String parentId, File cacheFileLocation, String subDirs, jiLogger logger, boolean trace)
																																																																		throws WorkingDirectoryException
	{
		// Progress messages need both a logger and trace, while failure messages further down need
		// only a logger.
		boolean traceOn = (logger != null && trace);

		if (traceOn)
		{
			logger.log("Request to find temporary directory with " + cacheFileLocation + (subDirs == null || subDirs.length() <= 0 ? "" : " and subdirs " + subDirs));
		}

		File checkedPath = null;

		if (cacheFileLocation != null)
		{
			try
			{
				if (cacheFileLocation.exists())
				{
					if (traceOn)
					{
						logger.log("Path " + cacheFileLocation + " already exists");
					}
					checkedPath = cacheFileLocation;
				}
				else
				{
					if (traceOn)
					{
						logger.log("Path " + cacheFileLocation + " does not exist, attempting to create it");
					}
					try
					{
						// The result of mkdirs is used only for tracing. The exists() check below
						// decides the outcome, so a directory created meanwhile by someone else
						// still counts.
						if (cacheFileLocation.mkdirs())
						{
							if (traceOn)
							{
								logger.log("Successful creation of " + cacheFileLocation);
							}
						}
					}
					catch (SecurityException sece)
					{
						if (logger != null)
						{
							logger.log("Unable to create path " + cacheFileLocation.getAbsolutePath() + " due to security problem: " + sece.getMessage());
						}
					}

					if (cacheFileLocation.exists())
					{
						checkedPath = cacheFileLocation;
					}
					else
					{
						if (logger != null)
						{
							logger.log("Path " + cacheFileLocation + " does not exist, and creation failed");
						}
					}
				}
			}
			catch (SecurityException sece)
			{
				if (logger != null)
				{
					logger.log("Unable to use path due to security problem: " + sece.getMessage());
				}
			}

			// checkedPath is still null here if creation failed or a SecurityException was thrown
			// while checking the location.
			if (checkedPath == null)
			{
				if (logger != null)
				{
					logger.log("Temporary directory " + cacheFileLocation + " cannot be used");
				}
				throw new WorkingDirectoryException("Temporary path is invalid");
			}

			if (subDirs != null && subDirs.length() > 0)
			{

				if (traceOn)
				{
					logger.log("Creating subdirs " + subDirs);
				}
				// subDirs is resolved below the checked base and may hold several levels, because
				// mkdirs creates every missing parent.
				checkedPath = new File(checkedPath, subDirs);
				try
				{
					if (!checkedPath.exists())
					{
						checkedPath.mkdirs();
						if (!checkedPath.exists())
						{
							// When plain mkdirs leaves nothing behind, a second attempt goes
							// through jiBaseIOUtil.mkdirs with the parent id. Only its true result
							// counts; if it throws, the error is only traced and real stays false.
							boolean real = false;

							try
							{
								real = jiBaseIOUtil.mkdirs(checkedPath.getAbsolutePath(), parentId);
							}
							catch (Exception comsE)
							{
								if (traceOn)
								{
									logger.log("Unable to create subdir problem: " + comsE.getMessage());
								}
							}

							if (!real)
							{
								if (logger != null)
								{
									logger.log("Unable to create temporary path sub dir: " + checkedPath);
								}
								throw new WorkingDirectoryException("Unable to create temporary path sub directory");
							}
						}
					}
					else
					{
						if (traceOn)
						{
							logger.log("Subdirs already exist");
						}
					}
				}
				catch (SecurityException sece)
				{
					// A security error while making the subdirectories is only logged, and the
					// write test below then decides whether the path is usable.
					if (logger != null)
					{
						logger.log("Unable to use path due to security problem: " + sece.getMessage());
					}
				}
			}

			if (traceOn)
			{
				logger.log("Got temporary directory: " + checkedPath);
				logger.log("Testing write permission");
			}

			File tempfile = null;
			try
			{
				try
				{
					// Creating a real, uniquely named file is the write test. An IOException here,
					// such as denied permission, becomes a WorkingDirectoryException.
					tempfile = File.createTempFile("writetest", "tmp", checkedPath);
					if (!tempfile.exists())
					{
						if (logger != null)
						{
							logger.log("Temporary directory is not writable");
						}
						throw new WorkingDirectoryException("Temporary path is not writable");
					}

					if (traceOn)
					{
						logger.log("Successful write test in " + checkedPath);
					}
				}
				catch (IOException ioe)
				{
					if (logger != null)
					{
						logger.log("Can't create test write file in temporary directory " + ioe.getMessage());
					}
					throw new WorkingDirectoryException("Temporary directory is not writable");
				}
			}
			finally
			{
				// The test file is always removed. A failed delete is only logged, but a
				// SecurityException on delete throws, and by Java finally rules that exception
				// replaces any one thrown in the try block.
				if (tempfile != null)
				{
					try
					{
						if (!tempfile.delete())
						{
							if (logger != null)
							{
								logger.log("Unable to delete test write file in temporary directory");
							}
						}
					}
					catch (SecurityException sece)
					{
						if (logger != null)
						{
							logger.log("Unable to delete test write file in temporary directory due to security exception");
						}
						throw new WorkingDirectoryException("Temporary directory is not fully writable (deletion)");
					}
				}
			}
		}
		else
		{
			if (logger != null)
			{
				logger.log("Invalid working path request supplied");
			}
			throw new WorkingDirectoryException("Invalid working path specified.");
		}
		return checkedPath;
	}

	public final static InputStream getVersionInfoStream(ClassLoader cl)
	{
		// Returns null when the loader has no version file under the resources folder.
		// ResourceSourcePath treats a non-null stream as proof that it runs from the single server
		// jar, and closes it.
		return cl.getResourceAsStream(RESOURCES_SUBDIR_INJAR + "/" + jiVersionInfoUtil.getV1VersionFilename());
	}

	/**
	 * Looks up the location of the signature file of the given jar on the
	 * class path.
	 *
	 * @throws ServerResourceExtractionException If the signature file
	 *                                           cannot be found.
	 */
	public final static URL getViewoneJarURL(String jar_name, ClassLoader cl, jiLogger log) throws ServerResourceExtractionException
	{
		// The signature file name comes from the jar name, so "main.jar" is looked up as
		// RESOURCES_SUBDIR_INJAR + "/main.v1".
		String sigFileName = getJarInternalFile(jar_name);
		URL url = cl.getResource(RESOURCES_SUBDIR_INJAR + "/" + sigFileName);

		if (url == null)
		{
			try
			{
				// File-system fallbacks are tried only when the jiv2 class reports a debug
				// version. The order is the resources folder under the resource path, then build
				// output folders for win32, linux, aix and sunos under ../projects, and the first
				// existing file is returned.
				if (jiVersionBaseUtils.isDebugVersion(cl.loadClass("ji.server.jiv2")))
				{
					File resFile = new File(jiCommonUtil.getResourcePath(), RESOURCES_SUBDIR_INJAR + "/" + sigFileName);
					if (resFile.exists())
					{
						return resFile.toURI().toURL();
					}

					resFile = new File(jiCommonUtil.getResourcePath(), "../projects/" + "pdfbox" + "/buildfiles/temp/win32/archive.source/" + RESOURCES_SUBDIR_INJAR + "/" + sigFileName);
					if (resFile.exists())
					{
						return resFile.toURI().toURL();
					}

					resFile = new File(jiCommonUtil.getResourcePath(), "../projects/" + "pdfbox"
							+ "/buildfiles/temp/linux/archive.source/" + RESOURCES_SUBDIR_INJAR + "/" + sigFileName);

					if (resFile.exists())
					{
						return resFile.toURI().toURL();
					}

					resFile = new File(jiCommonUtil.getResourcePath(), "../projects/" + "pdfbox"
							+ "/buildfiles/temp/aix/archive.source/" + RESOURCES_SUBDIR_INJAR + "/" + sigFileName);

					if (resFile.exists())
					{
						return resFile.toURI().toURL();
					}

					resFile = new File(jiCommonUtil.getResourcePath(), "../projects/" + "pdfbox"
							+ "/buildfiles/temp/sunos/archive.source/" + RESOURCES_SUBDIR_INJAR + "/" + sigFileName);

					if (resFile.exists())
					{
						return resFile.toURI().toURL();
					}
				}
			}
			catch (Exception e)
			{
				// Any fallback error, such as jiv2 failing to load, is only logged, and the method
				// then falls through to throw the extraction exception.
				if (log != null)
				{
					log.log("Looking for resource", e);
				}
			}

			if (log != null)
			{
				log.log("Failed to extract resources:  missing signature file - " + sigFileName);
			}

			// The exception names the missing signature file, not the jar.
			ServerResourceExtractionException srEx = new ServerResourceExtractionException(sigFileName);
			throw srEx;
		}
		else
		{
			if (log != null)
			{
				log.log("Jar File Location = " + sigFileName);
				log.log("Resource location = " + url.toExternalForm());
				log.log("Resource file = " + url.getFile());
				log.log("Protocol = " + url.getProtocol());
			}
		}
		return url;
	}

	/**
	 * Looks up the location of the given jar on the class path.
	 *
	 * @return A String which can be used as resourcePath, pointing to
	 *         the given jar
	 * @throws ServerResourceExtractionException If the signature file
	 *                                           of the jar cannot be found.
	 */
	public final static String getServerJarResourcePath(String jar_name, jiLogger log) throws ServerResourceExtractionException
	{
		// String is loaded by the bootstrap loader, which Java reports as null, so this lookup
		// ends up using the thread's context class loader.
		ClassLoader cl = java.lang.String.class.getClassLoader();
		if (cl == null)
		{
			cl = Thread.currentThread().getContextClassLoader();
		}

		URL url = getViewoneJarURL(jar_name, cl, log);

		String resourcePath = url.toExternalForm();

		resourcePath = jiServerBaseUtil.decodeURLWithPlus(resourcePath);

		String sigFileName = getJarInternalFile(jar_name);
		// Cutting the signature file name off the end leaves the folder URL. For "main.jar" found
		// at "jar:file:/lib/main.jar!/" + RESOURCES_SUBDIR_INJAR + "/main.v1", the result ends at
		// the resources folder followed by "/".
		resourcePath = resourcePath.substring(0, resourcePath.length() - sigFileName.length());

		return resourcePath;
	}

	public final static String getJarInternalFile(String jarName)
	{
		// jarName must contain ".jar"; otherwise indexOf gives -1 and substring throws. Only the
		// text before the first ".jar" is kept, so "a.jar" gives "a.v1".
		int index = jarName.indexOf(".jar");
		String subName = jarName.substring(0, index);
		return subName + "." + "v1";
	}

	public static void checkFile(File file, boolean isFile, boolean mustExist) throws WorkingDirectoryException
	{
		String error = null;
		// With mustExist false, a missing path passes. An existing path must match the requested
		// kind.
		if (mustExist && !file.exists())
		{
			if (isFile)
			{
				error = "File not found: " + file.getAbsolutePath();
			}
			else
			{
				error = "Directory not found: " + file.getAbsolutePath();
			}
		}

		if ((error == null) && file.exists())
		{
			if (isFile && !file.isFile())
			{
				error = file.getAbsolutePath() + " is not a file.";
			}
			else if (!isFile && file.isFile())
			{
				// For directories the test is only "not a regular file", so any other existing
				// entry passes.
				error = file.getAbsolutePath() + " is a file when it should be a directory.";
			}
		}

		if (error != null)
		{
			throw new WorkingDirectoryException(error);
		}
	}

	public static final String validateWritablePath(String paramName, File path)
	{

		// Returns null when the directory is usable, otherwise the message to show. The checks run
		// in order: null, existence, directory, then a test file that is created and removed.
		if (path == null)
			return "The " + paramName + " parameter must point to a valid directory.";

		if (!path.exists())
			return "The " + paramName + " parameter must point to a valid directory that exists.";

		if (!path.isDirectory())
			return "The " + paramName + " parameter must point to a valid directory, not a file.";

		// brittle way to try to uniquely name our test writable file
		long time = (long) (Math.random() * 1000) + System.currentTimeMillis();

		File testFile = new File(path, "writetest-" + time);

		try
		{
			// A false from createNewFile, meaning the name is already taken, is reported the same
			// way as a directory that is not writable.
			if (!testFile.createNewFile())
				return "The " + paramName + " parameter must point to a directory that is writable";
			else
				testFile.delete();// NOPMD
		}
		catch (Exception e)
		{
			return "The " + paramName + " parameter must point to a directory that is writable";
		}

		return null;
	}

	public static String setWorkingPath(String workingDirectoryStr, String parentId, jiLogger logger, boolean trace) throws WorkingDirectoryException
	{
		//get the working directory from a known location.
		File workingDirectory = null;
		File workingPathFile;
		if (jiBaseUtil.isEmpty(workingDirectoryStr))
		{
			workingPathFile = getTemporaryDirectory(parentId, workingDirectory, null, logger, trace);
		}
		else
		{
			// A supplied string is taken as is; validateWorkingPath does all checking and setup.
			workingPathFile = new File(workingDirectoryStr);
		}

		String workingPath = validateWorkingPath(workingPathFile, parentId);
		if (trace && logger != null)
		{
			logger.log("Working path is " + workingPath);
		}

		return workingPath;
	}

	public static final String validateWorkingPath(File cacheFilePath, String parentId) throws WorkingDirectoryException
	{
		String workingPath = null;
		if (cacheFilePath != null)
		{
			try
			{
				// The canonical form resolves "." and ".." segments. If that throws, the absolute
				// path is used instead.
				workingPath = cacheFilePath.getCanonicalPath();
			}
			catch (java.io.IOException ioe)
			{
				workingPath = cacheFilePath.getAbsolutePath();
			}
		}

		// A null path also fails here, with the "valid directory" message, so the setup below
		// never receives null.
		String errorMessage = ServerPathUtil.validateWritablePath("workingPath", cacheFilePath);
		if (errorMessage != null)
		{
			throw new WorkingDirectoryException(errorMessage);
		}

		/* Set up a viewer environment if none exists yet */
		jiViewerEnvironment viewer = jiViewerEnvironment.checkEnvironment(parentId);
		jiViewerEnvironment bitmapCache = null;
		// An existing viewer environment for this parent id is reused, and one is created only
		// when none is found.
		if (viewer == null)
		{
			bitmapCache = jiViewerEnvironment.initEnvironment(parentId, false, false, true,
																									false, null, null, null);
		}
		else
		{
			bitmapCache = viewer;
		}

		// This callback does the cache's file work directly through java.io.File. Messages are
		// dropped and no file is ever reported as active.
		jiBaseCacheFile.CacheFileCallback cfc = new jiBaseCacheFile.CacheFileCallback()
		{
			public void displayMessage(final String msg)
			{
				//no need to handle this
			}

			public boolean isObfuscate(final String name)
			{
				return true;
			}

			public boolean mkdirs(final String filePath, final String parentId) throws java.io.IOException
			{
				return new File(filePath).mkdirs();
			}

			public boolean isDirectory(final String filePath, final String parentId) throws java.io.IOException
			{
				return new File(filePath).isDirectory();
			}

			public boolean isActive(final String file)
			{
				return false;
			}

			public boolean exists(final String filePath, final String parentId)
			{
				return new File(filePath).exists();
			}

			public boolean delete(final String filePath, final String parentId, boolean obfuscateApprovedOnly) throws java.io.IOException
			{
				// The flag is ignored, and the call deletes exactly like the two-argument form.
				return delete(filePath, parentId);
			}

			public boolean delete(final String filePath, final String parentId) throws java.io.IOException
			{
				return new File(filePath).delete();
			}
		};

		jiCacheFile.initCacheFile(parentId, cacheFilePath.getAbsolutePath(), "viewone", cfc, bitmapCache);

		/*
		 * Empty the working files on start up.
		 */
		jiCacheFile cache = jiCacheFile.getCacheFile(parentId);

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE))
			jiLogManager.getLogger(parentId).log("Emptying working files from " + cache.getCachePath());

		synchronized (cleanLock)
		{
			// Null and FALSE both mean not yet cleaned; the null check only gives the unset field
			// a value before the test.
			if (cacheCleaned == null)
			{
				cacheCleaned = Boolean.FALSE;
			}
			if (!cacheCleaned)
			{
				// The cache's parent is emptied only when the cache path does not end in "cache",
				// and only then is the flag set. For example, ".../tmp/wd1" empties ".../tmp"
				// once, while ".../tmp/cache" is skipped on every call.
				if (!cache.getCachePath().endsWith("cache"))
				{
					cache.emptyCache(new File(cache.getCachePath()).getParentFile().getAbsolutePath());
					cacheCleaned = Boolean.TRUE;
				}
			}
		}
		// The cache directory itself is emptied on every call, outside the lock.
		cache.emptyCache();

		return workingPath;
	}
}

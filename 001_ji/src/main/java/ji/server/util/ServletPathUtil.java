package ji.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.logging.jiLogging;
import ji.server.util.cl.WorkingDirectoryException;
import ji.streamer.servlet.SizeUnitByte;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiURLUtils;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiResourceLocationBaseUtils;
import valritor.util.jiStringReplacer;

/**
 * This class contains path utility methods with a servlet context
 */
public class ServletPathUtil {

	/**
	 * Top-level folder under the servlet temp directory; every caller-specific subdir is nested
	 * beneath it.
	 */
	private static final String DEFAULT_TEMP_SUBDIR = "v1files";

	/**
	 * @param ctx
	 * @param loggerName
	 *            logger name
	 * @param subDir
	 *            String sub directory to create under the general temporary
	 *            directory
	 * @return File directory suitable to write temporary files to
	 * @throws WorkingDirectoryException
	 *             if there's an exception calculating the directory
	 */
	@SuppressWarnings("nls")
	public final static File getTemporaryDirectory(ServletContext ctx,
			String loggerName, String subDir) throws WorkingDirectoryException {
		jiLogger logger = jiLogManager.getLogger(loggerName);

		if (jiLogManager.isServerInitTracing()) {
			String suffix = ""; //$NON-NLS-1$
			if ((subDir != null) && (subDir.length() > 0)) {
				suffix = " and subdirs " + subDir; //$NON-NLS-1$
			}
			logger
					.log("Request to find temporary servlet directory" + suffix); //$NON-NLS-1$
		}
		File tempRoot = null;

		// The container publishes its per-application scratch directory under this attribute;
		// without it no working location can be derived, so the method fails rather than returning
		// null.
		File tempDir = (File) ctx
				.getAttribute("javax.servlet.context.tempdir"); //$NON-NLS-1$

		if (tempDir == null) {
			throw new WorkingDirectoryException(
					"Problem determining the servlet working directory"); //$NON-NLS-1$
		}

		if (jiLogManager.isServerInitTracing()) {
			logger.log("Retrieved javax.servlet.context.tempdir" //$NON-NLS-1$
					+ ": " + tempDir); //$NON-NLS-1$
		}
		// A missing directory is only logged, not created here; creation, if any, is left to
		// ServerPathUtil.getTemporaryDirectory below.
		try {
			if (!tempDir.exists()) {
				logger.log("Servlet working directory " //$NON-NLS-1$
						+ tempDir + " from attribute '" //$NON-NLS-1$
						+ "javax.servlet.context.tempdir"
						+ "' does not yet exist"); //$NON-NLS-1$
			}
		} catch (SecurityException ex) {
			logger.log("Servlet working directory " //$NON-NLS-1$
					+ tempDir
					+ " from attribute '" //$NON-NLS-1$
					+ "javax.servlet.context.tempdir"
					+ "' cannot be accessed due to security problem: " //$NON-NLS-1$
					+ ex.getMessage());
		}

		tempRoot = tempDir;

		String tempSubLocation = DEFAULT_TEMP_SUBDIR;
		// Null and empty subDir both yield just the default folder; otherwise for subDir "cache"
		// the location becomes "v1files/cache".
		if ((subDir != null) && (subDir.length() > 0)) {
			tempSubLocation = tempSubLocation + "/" + subDir; //$NON-NLS-1$
		}

		File result = ServerPathUtil.getTemporaryDirectory(loggerName,
				tempRoot, tempSubLocation, logger,
				jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE));

		if (jiLogManager.isServerInitTracing()) {
			logger.log("Temporary directory result " + result); //$NON-NLS-1$
		}
		return result;
	}

	@SuppressWarnings("nls")
	public static File resolveConfigPath(String path,
			ServletContext context, jiLogger logger, boolean mustExist,
			boolean createDir, String errorString) throws WorkingDirectoryException {
		// Both the URL lookup and its file-path decoding must succeed for a File to be returned; a
		// URL that is not a file: URL (for example a resource inside a packed WAR) gives null
		// here.
		URL url = resolveConfigPathURL(path, context, logger, mustExist,
				createDir, errorString);
		File file = null;
		String filePathString = decodeURLFileString(url, logger, errorString);
		if (filePathString != null) {
			file = new File(filePathString);
		}

		return file;
	}

	/**
	 * @param url
	 * @param logger
	 * @param errorString
	 * @return decoded file path of a file URL, otherwise null
	 */
	@SuppressWarnings("nls")
	private static String decodeURLFileString(URL url, jiLogger logger,
			String errorString) {
		String filePathString = null;
		boolean doTrace = (logger != null) && jiLogManager.isServerInitTracing();

		// Only file: URLs map onto a local path; any other protocol gives null. The path is
		// URL-unescaped so that an escape such as "%20" becomes a real space.
		if ((url != null) && (url.getProtocol().equals("file"))) { //$NON-NLS-1$
			filePathString = url.getFile();
			filePathString = jiURLUtils.decodeURLEscape(filePathString);

		}
		return filePathString;
	}

	/**
	 * @param path
	 * @param context
	 * @param logger
	 * @param mustExist
	 * @param createDir
	 * @param errorString
	 * @return at least a URL if not a File object
	 * @throws WorkingDirectoryException
	 */
	@SuppressWarnings("nls")
	public static URL resolveConfigPathURL(String path,
			ServletContext context, jiLogger logger, boolean mustExist,
			boolean createDir, String errorString)
			throws WorkingDirectoryException {
		boolean doTrace = (logger != null) && jiLogManager.isServerInitTracing();

		// A null errorString still produces the prefix "null: " in trace messages.
		String errorMessagePrefix = errorString + ": ";

		URL url = null;
		if (path != null) {
			// make sure there are no URL components in the path (url)
			path = jiResourceLocationBaseUtils.getLocalBase(path, false);
			try {
				File file = null;
				// An empty path leaves file null and falls into the web-application-relative
				// branch, which resolves "/", the application root.
				if (path.length() > 0) {
					file = new File(path);
				}

				// Absolute paths are used as they are; checkFile applies the mustExist and
				// createDir rules and may throw.
				if ((file != null) && file.isAbsolute()) {
					url = file.toURI().toURL();
					ServerPathUtil.checkFile(file, mustExist, createDir);
				} else {
					//If the path is relative, try to resolve it relative to
					// the web application resource path.
					String osIndependentFormat = jiStringReplacer.replace(path, "\\", "/");
					String regularFormat = "/"; //$NON-NLS-1$
					if (!osIndependentFormat.startsWith("/")) { //$NON-NLS-1$
					}
					// The leading "/" is always prepended, so a path that already starts with "/"
					// ends up with "//".
					regularFormat += osIndependentFormat;

					String realPath = null;
					try {
						// getRealPath may return null (for example when the application is not
						// expanded on disk) or reject the path; both cases fall back to
						// getResource.
						realPath = context.getRealPath(regularFormat);
					} catch (IllegalArgumentException iae) {
						realPath = null;
					}
					if (realPath == null) {
						if (doTrace) {
							logger.log(errorMessagePrefix
									+ "testing web app resource path"); //$NON-NLS-1$
						}
						// This result can be null, and it bypasses checkFile, so mustExist and
						// createDir are not enforced on this branch.
						url = context.getResource(regularFormat);

						if (doTrace) {
							logger.log(errorMessagePrefix
									+ "set to web app resource path"); //$NON-NLS-1$
						}
					} else {
						File realFile = new File(realPath);
						url = realFile.toURI().toURL();
						ServerPathUtil.checkFile(realFile, mustExist, createDir);
					}
				}
			} catch (MalformedURLException me) {
				if (doTrace) {
					logger.log(null, me);
				}
				throw new WorkingDirectoryException(me);
			} catch (RuntimeException re) {
				if (doTrace) {
					logger.log(null, re);
				}
				throw re;
			} catch (Error e) {
				if (doTrace) {
					logger.log(null, e);
				}
				throw e;
			}
		}

		return url;
	}

	/**
	 * Initialise the jiSharedState working path. Checks the servlet properties
	 * for a workingPath entry and uses this if it exists, otherwise calculates
	 * the automatic location based upon the servlet context
	 * 
	 * @param servletProperties
	 * @param loggerName
	 * @param context
	 * @throws WorkingDirectoryException
	 * @return String working path
	 */
	@SuppressWarnings("nls")
	public final static String initServletWorkingPath(
			Map<String, Object> servletProperties, String loggerName,
			ServletContext context) throws WorkingDirectoryException {
		String workingPathString = jiPropertyUtil.getString(servletProperties,
				"workingPath", null);
		String workingPathResult = null;
		File workingPathFile = null;

		jiLogger logger = jiLogManager.getLogger(loggerName);

		//Explicit workingPath not specified
		if (jiBaseUtil.isEmpty(workingPathString)) {

			if (jiLogManager.isServerInitTracing()) {
				jiLogManager.logText(loggerName,
						"No workingPath specified, using Servlet temporary area"); //$NON-NLS-1$
			}
			// With no explicit workingPath, the servlet temp area is used with the default
			// subfolder only.
			workingPathFile = ServletPathUtil.getTemporaryDirectory(context,
					loggerName, null);
			if (workingPathFile == null) {
				if (jiLogManager.isServerInitTracing()) {
					logger
							.log("Could not determine workingPath automatically, the \"" //$NON-NLS-1$
									+ "workingPath"
									+ "\" parameter in the properties file can be used as an alternative"); //$NON-NLS-1$
				}
			}
		} //end explicit work path is null or not
		else // workingPath specified
		{
			if (jiLogManager.isServerInitTracing()) {
				logger
						.log("Using workingPath specified in the properties file: " //$NON-NLS-1$
								+ workingPathString);
			}
			// The configured path is resolved neither as required to exist nor as to be created;
			// validateWorkingPath below decides whether it is usable.
			workingPathFile = ServletPathUtil.resolveConfigPath(
					workingPathString, context, logger, false, false,
					"Working Path"); //$NON-NLS-1$
		}

		if (workingPathFile != null) {
			workingPathResult = ServerPathUtil.validateWorkingPath(
					workingPathFile, loggerName);
			if ((workingPathResult != null)
					&& jiLogManager.isServerInitTracing()) {
				logger.log("Working path  is " + workingPathResult); //$NON-NLS-1$
			}
		}

		//check whether it's now valid
		if (workingPathResult == null) {
			throw new WorkingDirectoryException("Could not resolve working path"); //$NON-NLS-1$
		}

		//replace any calculatedWorkingPath if it's specified
		servletProperties.put("calculatedWorkingPath", workingPathResult); //$NON-NLS-1$

		return workingPathResult;
	}

	/**
	 * @param initParams
	 *            jiParameterConfig implementation
	 * @param propertiesDirContextKey
	 *            the context parameter from which to retrieve any directory
	 *            containing the properties file
	 * @param defaultPropertiesFileName
	 *            the default point within the config dir to which to look for
	 *            the properties
	 * @param context
	 * @param logger
	 * @return possibly null
	 */
	@SuppressWarnings("nls")
	public final static String getPropertiesPath(
			jiParameterConfig initParams, String propertiesDirContextKey,
			String defaultPropertiesFileName, ServletContext context,
			jiLogger logger) {
		File resolvedPropDir = null;
		String resultPath = null;
		boolean doTrace = (logger != null) && jiLogManager.isServerInitTracing();

		if (!jiBaseUtil.isEmpty(propertiesDirContextKey)) {
			if (doTrace) {
				logger
						.log("Retrieving config dir via context key: " + propertiesDirContextKey);
			}
			// context is dereferenced here without a null check, so a non-empty key needs a
			// non-null context.
			String propertiesDirLoc = context
					.getInitParameter(propertiesDirContextKey);
			if (doTrace) {
				logger
						.log("Retrieving config from dir: " + propertiesDirLoc);
			}
			if (!jiBaseUtil.isEmpty(propertiesDirLoc)) {
				resolvedPropDir = new File(propertiesDirLoc);
			}
		}

		String inputProperties = initParams
				.getInitParameter("properties");
		//allow override of location
		if (!jiBaseUtil.isEmpty(inputProperties)) {
			File propFile = new File(inputProperties);
			// An absolute name, or one with no configured directory, is forced under "WEB-INF/"
			// unless it already starts with it; for example "a.properties" becomes
			// "WEB-INF/a.properties". A relative name joined to a configured directory gives
			// "dir/a.properties".
			if (propFile.isAbsolute() || (resolvedPropDir == null)) {
				//make sure it starts with WEB-INF
				if (!inputProperties.startsWith("WEB-INF")) { //$NON-NLS-1$
					inputProperties = "WEB-INF/" + inputProperties; //$NON-NLS-1$
				}
				resultPath = inputProperties;
			} else {
				File resolvedPropFile = new File(resolvedPropDir, inputProperties);
				resultPath = resolvedPropFile.getPath();
			}
		}

		//No properties location was explicitly set so check on disk for a
		// properties file
		else {
			// With a null context, resolvedPropDir stays null and the default file name is used on
			// its own.
			if ((resolvedPropDir == null) && (context != null)) {
				resolvedPropDir = new File("WEB-INF"); //$NON-NLS-1$
			}

			File resolvedPropFile = new File(resolvedPropDir,
					defaultPropertiesFileName);
			String resolvedPropFilePath = resolvedPropFile.getPath();

			try {
				//Throws WorkingDirectoryException when the file cannot be
				// resolved
				resolveConfigPathURL(resolvedPropFilePath, context, logger, true,
						true, "Property file");
			} catch (WorkingDirectoryException e) {
				//no config file here
				return null;
			}
			resultPath = resolvedPropFilePath;
		}
		return resultPath;
	}

	/**
	 * @param logFileParameter
	 *            String logfile to use, as an absolute path (or search using working
	 *            path?
	 * @param loggerName
	 * @param logger
	 * @param ctx
	 * @return File log file, possibly null
	 * @throws Exception
	 *             if the log file path cannot be resolved
	 */
	private static File validateLogFile(String logFileParameter,
			String loggerName, jiLogger logger, ServletContext ctx)
			throws Exception {

		File logFile = resolveConfigPath(logFileParameter, ctx, logger, true,
				false, "Log File"); //$NON-NLS-1$

		if (logFile != null) {
			// getParentFile returns null for a bare file name, which would throw here.
			if (logFile.getParentFile().exists()) {
				File tempFile = new File(logFile.getParentFile(),
						"writetest.tmp"); //$NON-NLS-1$
				try {
					// Probes write access by creating and then deleting a temporary file; failures
					// are only reported and the log file is still returned.
					if (tempFile.createNewFile()) {
						tempFile.delete();
					}
				} catch (Exception e) {
					jiLogManager.handleException(loggerName, e);
				}
			}
		}

		return logFile;
	}

	/**
	 * @param logRequest
	 *            String logFile request
	 * @return boolean true of all log to stdout
	 */
	public static boolean isLogFileStandardOut(String logRequest) {
		// A null request also counts as standard output, so an absent setting sends logging to the
		// console.
		boolean logToStdOut = (logRequest == null)
				|| logRequest.equalsIgnoreCase("<stdout>") || logRequest.equalsIgnoreCase("stdout"); //$NON-NLS-1$ //$NON-NLS-2$
		return logToStdOut;
	}

	/**
	 * @param logFile
	 *            File must be existing and writeable, null to log all to standard
	 *            out
	 * @param loggerName
	 * @param props
	 * @param serverName
	 */
	@SuppressWarnings("nls")
	private synchronized static void initialiseLogging(File logFile,
			String loggerName, jiCaseInsensitivePropertyMap props,
			String serverName) {
		String exceptionMessage = null;

		// A null file leaves the current log writer untouched, which keeps logging on standard
		// output.
		if (logFile != null) {
			jiLogger logger = jiLogManager.getLogger(loggerName);

			try {
				File logDir = logFile.getParentFile();
				String logFileNamePrefix = logFile.getName();

				boolean debugLogging = props.getBooleanProperty("debugLogging", false);

				// File size defaults to 5mb and file count to 10; the extra arguments are passed
				// through to jiPropertyUtil as given.
				jiLogManager.setLogWriter(loggerName, jiLogging.getLogging(loggerName, props,
						serverName, debugLogging, logFileNamePrefix, logDir,
						jiPropertyUtil.getSize(props, "logFileSize",
								SizeUnitByte.KILO_BYTES, "5mb", "512", logger),
						jiPropertyUtil.getInt(props, "logFileCount",
								10, " file count", 2, logger)));

			} catch (FileNotFoundException ex) {
				exceptionMessage = "Can't create logger because " //$NON-NLS-1$
						+ logFile.toString() + " cannot be found"; //$NON-NLS-1$

				System.out.println(exceptionMessage);
				logger.log(exceptionMessage);
			} catch (Exception ex) {
				exceptionMessage = "Failed to create logger"; //$NON-NLS-1$
				System.out.println(exceptionMessage);
				ex.printStackTrace(System.out);
				ex.printStackTrace();
				logger.log(exceptionMessage, ex);
			}
		}
	}

	/**
	 * @param logDirProperty
	 *            String property specifying a logical grouping name for a
	 *            specific configuration of ViewONE
	 * @param logNamePrefix
	 *            String name prefix to use with logDirProperty for naming a log
	 *            file
	 * @param props
	 *            jiCaseInsensitiveProperties to read the logFile property from and
	 *            to use with initialiseLogging
	 * @param loggerName
	 * @param ctx
	 * @param serverName
	 * @return String log file location to report to users
	 */
	@SuppressWarnings("nls")
	public static String getLogFileNameAndProcessParam(
			String logDirProperty, String logNamePrefix,
			jiCaseInsensitivePropertyMap props, String loggerName,
			ServletContext ctx, String serverName) {

		jiLogger logger = jiLogManager.getLogger(loggerName);

		boolean doTrace = (logger != null) && jiLogManager.isServerInitTracing();

		//get the logFile property
		String logFileProp = jiPropertyUtil.getString(props,
				"logFile", null);

		try {
			if (logFileProp == null) {
				String logDirBase = jiPropertyUtil.getString(props,
						"logdir", null);
				if (logDirBase != null) {
					File logDir = new File(logDirBase, logDirProperty);
					// mkdirs returns false when the directory already exists, so the flat
					// "<logdir>/<property>_<prefix>.log" fallback is used only when the directory
					// is truly unusable; otherwise the path is "<logdir>/<property>/<prefix>.log".
					if (!logDir.mkdirs()
							&& (!logDir.exists() || !logDir.isDirectory())) {
						logFileProp = new File(logDirBase,
								logDirProperty
										+ "_"
										+ logNamePrefix
										+ ".log")
								.getAbsolutePath();
					} else {
						logFileProp = new File(logDir, logNamePrefix
								+ ".log")
								.getAbsolutePath();
					}
				}
			}
		} catch (Throwable e) {
			logger.log("Error setting up logFile location", e);
			//Ignore here, will fall over below with finding the logFile.
		}

		try {
			if (isLogFileStandardOut(logFileProp)) {
				if (logFileProp == null) {
					if (doTrace) {
						logger
								.log("logFile parameter not specified, sending all logging to standard out");
					}
				} else {
					if (doTrace) {
						logger.log("logFile parameter specified as "
								+ logFileProp + ", sending all logging to standard out");
					}
				}

				initialiseLogging(null, loggerName, props, serverName);
			} //end output logging to standard out
			else // Writing logging to a file
			{
				// validateLogFile requires the path to exist (mustExist is true).
				File logFile = validateLogFile(logFileProp, loggerName, logger,
						ctx);

				if (logFile == null) {
					if (doTrace) {
						logger
								.log("logFile parameter specified, but points to an invalid path");
					}
				} else {
					logFileProp = logFile.getAbsolutePath();

					if (logger != null) {
						logger.log("ViewONE logging is output to " + logFileProp);
					}

					initialiseLogging(logFile, loggerName, props, serverName);
					
					
					
				}

			} //end output logging to a file
		} catch (Throwable e) {
			jiLogManager.handleException(loggerName, e);
		}
		// Returns the absolute path when file logging was set up, otherwise the raw property value
		// or null.
		return logFileProp;
	}
}

/*
 * Works out the directory or URL that server resources are loaded from and caches it in
 * jiCommonUtil, so only the first successful call does any work. When ResourceSourcePath reports a
 * single server jar, the main and external resource paths come from the jar URLs found by the
 * class loader. Otherwise the optional resourcePath property is resolved through ServletPathUtil
 * and handed to ResourceSourcePath.setDebugResourcePath. getServerJarResourcePath tries up to
 * three ways in turn: the jar file on disk behind the class loader URL, the copy under
 * /WEB-INF/lib in the servlet context, and finally trimming the URL string itself.
 */
package ji.server.util;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import ji.util.jiCommonUtil;

/**
 * Manages the resource source path for servlets
 */
public class ServletResourceSourcePath extends ResourceSourcePath {

	/**
	 * This variable controls the extraction and location of server resources
	 * and where they are loaded from.
	 * 
	 * @param props
	 * @param ctx
	 * @param logger
	 * @return resource path string, never not null but can throw an exception
	 * @throws ServerResourceExtractionException
	 */
	@SuppressWarnings("nls")
	public final static String setResourcePath(Map<String, Object> props,
			ServletContext ctx, jiLogger logger)
			throws ServerResourceExtractionException, ResourcePathException {
		String resourcePathResult = null;

		// Once a path is cached, later calls return it at once and ignore props, ctx and logger.
		if (jiCommonUtil.getResourcePath() != null) {
			return jiCommonUtil.getResourcePath();
		}

		// String is loaded by the bootstrap loader, for which Java reports null, so in practice
		// the thread context class loader is used.
		ClassLoader clfr = String.class.getClassLoader();
		if (clfr == null)
			clfr = Thread.currentThread().getContextClassLoader();

		//In the single server jar case both the main jar and the external
		// resource jar must be found on the classpath.
		if (ResourceSourcePath.isSingleServerJar(clfr)) {
			// An exception for the main jar propagates without the log entry the external jar gets
			// below.
			resourcePathResult = getServerJarResourcePath(jiCommonUtil.getServerMainJar(),
					ctx, logger);

			String externalResourcePathString = null;
			try {
				externalResourcePathString = getServerJarResourcePath(jiCommonUtil.getServerExternalResourceJar(),
						ctx, logger);
			} catch (ServerResourceExtractionException sree) {
				if (logger != null) {
					logger.log("ERROR: Could not find required jar + " + jiCommonUtil.getServerExternalResourceJar() + " on the classpath.");
				}
				throw sree;
			}

			// Both paths are stored only after both jars resolve, so a missing external jar leaves
			// nothing cached and the next call tries again.
			jiCommonUtil.setResourcePath(resourcePathResult);
			ResourceSourcePath.setServerExternalResourcePath(externalResourcePathString);

			ResourceSourcePath.externalResourcePath = false;

		} //end allow singleServerJar capability
		else
		{
			File resourcePathFile = null;
			String resourcePathFileString = jiPropertyUtil.getString(props, 
					"resourcePath", null);

			if (resourcePathFileString != null) {
				try {
					// The directory is not required to exist (mustExist false) and may be created
					// (createDir true).
					resourcePathFile = ServletPathUtil.resolveConfigPath(
							resourcePathFileString, ctx, logger, false, true,
							"Resource Path"); //$NON-NLS-1$
				} catch (WorkingDirectoryException e) {
					throw new ServerResourceExtractionException(
							"Cannot resolve resource path: " + e.getMessage(), e); //$NON-NLS-1$
				}
				// resolveConfigPath gives null when the resolved URL is not a file URL, for
				// example a resource served only by the container.
				if (resourcePathFile == null) {
					throw new ServerResourceExtractionException(
							"Cannot resolve resource path"); //$NON-NLS-1$
				}
				resourcePathFileString = resourcePathFile.getAbsolutePath();
			}
			resourcePathResult =  ResourceSourcePath.setDebugResourcePath(resourcePathFileString, logger); 
		}

		if (logger != null) {
			logger.log("Servlet Resource path is " + resourcePathResult); //$NON-NLS-1$
		}

		return resourcePathResult;
	}

	/**
	 * @param jarName
	 * @param ctx
	 * @param logger
	 * @return resource path of the given jar
	 * @throws ServerResourceExtractionException
	 */
	@SuppressWarnings("nls")
	private final static String getServerJarResourcePath(String jarName,
			ServletContext ctx, jiLogger logger)
			throws ServerResourceExtractionException {

		ClassLoader clfr = String.class.getClassLoader();
		if (clfr == null)
			clfr = Thread.currentThread().getContextClassLoader();
		
		URL jarResource = ServerPathUtil.getViewoneJarURL(jarName, clfr, logger);

		// The external form keeps the URL scheme, while getPath on a jar URL starts at the nested
		// URL, e.g. "file:/opt/lib/main.jar!/…".
		String jarResourceString = jiServerBaseUtil.decodeURLWithPlus(jarResource.toExternalForm());
		String jarPathResult = jiServerBaseUtil.decodeURLWithPlus(jarResource.getPath());
		if (logger != null) {
			logger.log("Resource path from classloader URL: " + jarPathResult);
		}

		//The resource location inside the jar; everything before it is the
		// path to the jar itself
		String toSearch = "com/ibm/dv/resources"; //$NON-NLS-1$
		// Everything before the resource folder in toSearch is the jar location, e.g.
		// "file:/opt/lib/main.jar!/" followed by that folder.
		int searchStart = jarPathResult.indexOf(toSearch);
		
		if (searchStart > -1) {
			StringBuffer jarPathBuffer = new StringBuffer(jarPathResult.substring(0, searchStart));

			// Remove a trailing '/' and '!' so we are pointing at the
			// file.
			if (jarPathBuffer.charAt(jarPathBuffer.length() - 1) == '/') {
				// Continuing the example, "…main.jar!/" loses the '/' here and the '!' below,
				// leaving "file:/opt/lib/main.jar".
				jarPathBuffer.setLength(jarPathBuffer.length() - 1);
			}

			if (jarPathBuffer.charAt(jarPathBuffer.length() - 1) == '!') {
				jarPathBuffer.setLength(jarPathBuffer.length() - 1);
			}

			String jarFileString = jarPathBuffer.toString();
			if (logger != null) {
				logger.log("Jar file base location: " + jarFileString);
			}

			try {
				File jarResourceFile = null;
				if (jarFileString.startsWith("file:")) {
					// Spaces are re-escaped so the URL can be turned into a URI, whose decoded
					// path then gives the file.
					URL jarUrl = new URL(jarFileString.replaceAll(" ", "%20"));
					jarResourceFile = new File(jarUrl.toURI().getPath());
				} else {
					jarResourceFile = new File(jarFileString.replaceAll("%20", " "));
				}

				if (logger != null) {
					logger.log("File path to jar file: " + jarResourceFile.getAbsolutePath());
				}

				if (jarResourceFile != null
						&& jarResourceFile.exists()
						&& jarResourceFile.isFile()) {

					String extractedPath = ServerPathUtil.getJarInternalFile(jarName);
					// Drops the jar's internal file name from the end of the full URL, so the
					// result is the URL prefix where that entry starts.
					jarResourceString = jarResourceString.substring(0, jarResourceString.length() - extractedPath.length());
					if (logger != null) {
						logger.log("Resource path calculated from classloader URL: " + jarResourceString);
					}

					return jarResourceString;
				} else {
					if (logger != null) {
						logger.log("Could not find path to jar: "
								+ (jarResourceFile == null ? "null"
										: jarResourceFile.getAbsolutePath()));
					}
				}
			} catch (Exception ex) {
				if (logger != null) {
					logger.log("Error calculating resource path from classloader", ex);
				}
			}

			try {
				if (logger != null) {
					logger.log("Resource path could not be calculated from classloader, attempting to use servlet context");
				}

				String jarFileName = jarName;
				// When the path holds no '/', the plain jarName is used as the file name.
				int jarFileNameLocation = jarPathBuffer.lastIndexOf("/");
				if (jarFileNameLocation != -1) {
					jarFileName = jarPathBuffer.substring(jarFileNameLocation);
				}

				URL fileURL = ctx.getResource("/WEB-INF/lib/" + jarFileName);
				if (fileURL == null) {
					// Falls back to jarName when the name taken from the URL is not found under
					// /WEB-INF/lib.
					fileURL = ctx.getResource("/WEB-INF/lib/" + jarName);
				}

				// A null fileURL throws here; the catch below logs it and control moves on to the
				// last attempt.
				if (logger != null) {
					logger.log("Resource path - URL of the jar " + jarFileName
							+ " is " + fileURL.toExternalForm());
				}

				String filePath = jiServerBaseUtil.decodeURLWithPlus(fileURL.getPath());
				File fileFile = new File(filePath);

				if (fileFile.exists()) {
					String fileUrlString = fileFile.toURI().toURL().toExternalForm();
					// Builds a jar URL to the resource folder, e.g. "jar:file:/opt/lib/main.jar!/"
					// plus toSearch plus "/".
					jarResourceString = "jar:" + fileUrlString + "!/"
					+ toSearch + "/";

					if (logger != null) {
						logger.log("Resource path calculated from classloader URL: " + jarResourceString);
					}

					return jarResourceString;
				} else {
					if (logger != null) {
						logger.log("Resource path calculated from filesytem does not exist: "
								+ fileFile.getAbsolutePath());
					}
				}

			} catch (Exception ex) {
				if (logger != null) {
					logger.log("Error calculating resource path from servlet context", ex);
				}
			}
		}

		// Reached when the resource folder is not in the path or both attempts above failed; the
		// result is the full URL with the internal file name cut off.
		String extractedPath = ServerPathUtil.getJarInternalFile(jarName);
		String resourcePath = jarResourceString.substring(0, jarResourceString.length()	- extractedPath.length());
		if (logger != null) {
			logger.log("Standard URL extraction method server jar resource path: " + resourcePath);
		}

		return resourcePath;

	}
}

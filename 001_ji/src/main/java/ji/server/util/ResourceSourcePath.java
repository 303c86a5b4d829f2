package ji.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import ji.logging.jiLogger;
import ji.util.jiCommonUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiVersionBaseUtils;

/**
 * Records whether resources come from server jars on the classpath or from an external directory,
 * and where they are.
 */
public class ResourceSourcePath
{
	public static final String DEV_KEY = "ignorejicheck";

	private static String serverExternalResourceJarPath;

	protected static boolean externalResourcePath;

	/**
	 * Cached after the first check and never reset, so later calls ignore their source argument.
	 */
	private static Boolean isUsingSingleServerJar = null;

	/** Determines if the loading jar is the single server jar or not.
	 */
	public static final synchronized boolean isSingleServerJar(Object source)
	{
		if (isUsingSingleServerJar != null)
		{
			return isUsingSingleServerJar;
		}

		// The source may itself be a ClassLoader; otherwise its class's loader is probed.
		ClassLoader cl = source instanceof ClassLoader ? (ClassLoader) source : source.getClass().getClassLoader();

		InputStream rs = ServerPathUtil.getVersionInfoStream(cl);

		// The stream is opened only to test whether the version resource exists, then closed at
		// once.
		if (rs != null)
		{
			isUsingSingleServerJar = true;
			try
			{
				rs.close();
			}
			catch (IOException e)
			{
				//ignore
			}
		}
		else
		{
			isUsingSingleServerJar = false;
		}

		return isUsingSingleServerJar;
	}

	/** Sets up the path to the resources.
	   *  Uses the server jars on the classpath when they are present, otherwise
	   *  loads files from the given resource directory.
	   * @param resourcePath
	   * @param logger
	   * @throws ServerResourceExtractionException
	   */
	public static String setResourcePath(String resourcePath, jiLogger logger) throws ServerResourceExtractionException, ResourcePathException
	{
		if (isSingleServerJar(logger != null ? (Object) logger : ResourceSourcePath.class.getClassLoader()))
		{
			// The main jar path is resolved before the external resource jar; either failure
			// aborts before any global path is set.
			String path = ServerPathUtil.getServerJarResourcePath(jiCommonUtil.getServerMainJar(), logger);
			String externalResourceJarPath = null;
			try
			{
				externalResourceJarPath = ServerPathUtil.getServerJarResourcePath(jiCommonUtil.getServerExternalResourceJar(), logger);
			}
			catch (ServerResourceExtractionException e)
			{
				if (logger != null)
				{
					logger.log("ERROR: Could not find required jar + " + jiCommonUtil.getServerExternalResourceJar() + " on the classpath.");
				}
				throw e;
			}

			jiCommonUtil.setResourcePath(path);
			ResourceSourcePath.setServerExternalResourcePath(externalResourceJarPath);

			// Marks resources as jar-backed, which makes jar URLs get their in-jar suffix stripped
			// when resolved to files.
			externalResourcePath = false;

			return path;
		}
		else
		{
			return setDebugResourcePath(resourcePath, logger);
		}
	}

	public static String setDebugResourcePath(String resourcePath, jiLogger logger) throws ResourcePathException
	{
		if (resourcePath == null)
		{
			try
			{
				// The system property is used only when the caller passes null.
				resourcePath = System.getProperty("jiserver.resourcePath", null);
			}
			catch (Throwable t)
			{
				//ignore
			}
			if (resourcePath == null)
			{
				throw new ResourcePathException("resourcePath path is null");
			}
		}

		//set the serverResources path so core can initialize it's resources. 
		jiCommonUtil.setResourcePath(resourcePath);
		ResourceSourcePath.setServerExternalResourcePath(resourcePath);

		externalResourcePath = true;

		try
		{
			String resourcePathCopy = resourcePath;
			// The trailing slash makes the code base URL a directory, so relative resources
			// resolve inside it rather than beside it.
			if (resourcePathCopy.endsWith("/") == false)
			{
				resourcePathCopy = resourcePathCopy + "/";
			}

			if (resourcePathCopy.startsWith("file:"))
			{
				jiCommonUtil.setCodeBase(new URL(resourcePathCopy));
			}
			else
			{
				jiCommonUtil.setCodeBase(new File(resourcePathCopy).toURI().toURL());
			}
		}
		catch (java.net.MalformedURLException mue)
		{
			// A bad URL leaves the code base unchanged, but the resource path is still returned
			// and set.
			if (logger != null)
			{
				logger.log(null, mue);
			}
		}

		return resourcePath;
	}

	public static final boolean isExternalResourcePath()
	{
		return externalResourcePath;
	}

	/** Returns the external resource jar file, or null if it cannot be found.
	 */
	public static final File getClassLoaderExternalResourceJarPath() throws Exception
	{
		String path = ResourceSourcePath.getServerExtenalResourcePath();
		return getJarURLFromResourcePath(path);
	}

	public static final File getClassLoaderMainJarPath() throws Exception
	{
		String path = jiCommonUtil.getResourcePath();
		return getJarURLFromResourcePath(path);
	}

	/**
	 * Turns a resource URL or path into an existing File, or null when nothing exists there.
	 */
	private static File getJarURLFromResourcePath(String url) throws java.net.MalformedURLException
	{
		String path = url;
		URL jarURL = null;
		try
		{
			jarURL = new URL(url);
		}
		catch (MalformedURLException me)
		{
			try
			{
				//only the debug version may use a plain existing directory
				if (jiVersionBaseUtils.isDebugVersion(Class.forName("ji.server.jiv2")) == false)
				{
					// Any failure in this fallback, including a missing class, rethrows the
					// original MalformedURLException.
					throw me;
				}

				File f = new File(url);
				if (f.isDirectory() && f.exists())
				{
					path = f.toURL().toExternalForm();
				}
				else
				{
					throw me;
				}
			}
			catch (Throwable t)
			{
				throw me;
			}
		}

		if (jarURL != null && isExternalResourcePath() == false)
		{
			//strip the in-jar resource directory and the jar separator
			String urlPath = jarURL.getPath();
			// E.g. "file:/x/a.jar!/com/ibm/dv/resources/" becomes "file:/x/a.jar".
			int idx = urlPath.indexOf("com/ibm/dv/resources");
			if (idx > -1)
			{
				StringBuffer new_path = new StringBuffer(urlPath.substring(0, idx));
				if (new_path.charAt(new_path.length() - 1) == '/')
				{
					new_path.setLength(new_path.length() - 1);
				}
				if (new_path.charAt(new_path.length() - 1) == '!')
				{
					new_path.setLength(new_path.length() - 1);
				}
				path = new_path.toString();
			}
		}

		// create a URL object for that string and create the file.
		File 		f 	= null;
		try
		{
			if (path.startsWith("file:"))
			{
				// Spaces are escaped first, since toURI rejects an unescaped space.
				URL  f_url = new URL(path.replaceAll(" ", "%20"));
				try
				{
					 f = new File(f_url.toURI().getPath());
				}
				catch (Exception e2)
				{
					jiLogManager.handleException(null, e2);
				}
			}
		}
		catch (MalformedURLException e)
		{
			try
			{
				// Reverses the escaping so a plain path with encoded spaces still maps to a real
				// file.
				f = new File(path.replaceAll("%20", " "));
			}
			catch (Exception e2)
			{
				jiLogManager.handleException(null, e2);
			}
		}
		
		if (f != null && !f.exists())
		{
			f = null;
		}

		return f;
	}

	/** Sets the path to jiServerExternalResource.jar area for external use. 
	   * @param path
	   */
	public static final void setServerExternalResourcePath(String path)
	{
		serverExternalResourceJarPath = path;
	}

	/** Returns the path to the jiServerExternalResource.jar.
	 */
	public static final String getServerExtenalResourcePath()
	{
		return serverExternalResourceJarPath;
	}
}

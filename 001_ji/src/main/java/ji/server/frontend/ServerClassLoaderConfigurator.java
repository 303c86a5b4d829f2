package ji.server.frontend;

import java.io.File;

import ji.logging.jiLogger;
import ji.server.util.ResourceSourcePath;
import ji.server.util.ServerPathUtil;
import ji.server.util.jiServerBaseUtil;
import ji.util.jiCommonUtil;

import valritor.logging.jiLogManager;

/**
 * This class encapsulates all of the behaviour
 * for setting up the parameters to construct the
 * Viewone classloader. Those parameters are:
 * 	a) resource path (where jars and other resources
 * 		can be located)
 * 	b) jar file location
 * 	c) working path location
 * 
 * Each parameter can be set up and calculated using the
 * getter methods in the class and are used by the
 * construction of the classloader methods. 
 * The main method is constructClassLoader, which 
 * calls each of the getter methods and builds the class
 * loader.
 */
public class ServerClassLoaderConfigurator
implements ClassLoaderConfigurator
{
	/**
	 * Logging settings are copied into every classloader and jar fetcher built from this
	 * configurator.
	 */
	protected jiLogger logger;
	protected boolean logging;
	protected boolean loggingEx;
	protected boolean logExceptions;
	protected String parentId;
	
	private String[] overriddenClasspathJars = null;
	private File workingPath = null;

	/**
	 * Phase markers record how far constructClassLoader got, so the catch block can report which
	 * step failed.
	 */
	private static final int CCL_GETRESOURCE_PATH = 0;
	private static final int CCL_GETSERVERJAR_URL = 1;
	private static final int CCL_GETEXTERNAL_PATH = 2;
	private static final int CCL_GETEXTERNAL_URL = 3;
	private static final int CCL_VALIDATE_VERSION = 4;
	private static final int CCL_GETWORKING_PATH = 5;
	private static final int CCL_GET_PARENTCLASSLOADER = 6;
	private static final int CCL_NEW_CLASSLOADER = 7;

	
	/**
	 * Constructor for the ServerClassLoaderConfigurator
	 * Sets up the configuration settings 
	 * for this classloader, influences to logging functionality
	 * @param logger
	 * @param logging
	 * @param loggingEx
	 * @param logExceptions
	 */
	public ServerClassLoaderConfigurator( jiLogger logger, boolean logging, boolean loggingEx, boolean logExceptions, String parentId)
	{
		this.logger = logger;
		this.logging = logging;
		this.loggingEx = loggingEx;
		this.logExceptions = logExceptions;
		this.parentId = parentId;
	}
	
	public void setOverriddenClasspathJars( String[] jars)
	{
		this.overriddenClasspathJars = jars;
	}

	/**
	 * 	@see ji.server.frontend.ClassLoaderConfigurator#getOverriddenClasspathJars()
	 */
	@Override
	public String[] getOverriddenClasspathJars()
	{
		return overriddenClasspathJars;
	}

	/**
	 *	@see ji.server.frontend.ClassLoaderConfigurator#getResourcePath(String)
	 */
	@Override
	public String getResourcePath( String resourcesPath) throws Exception
	{
		return ResourceSourcePath.setResourcePath( resourcesPath, jiLogManager.isServerInitTracing()? logger: null);
	}

	/**	@see ji.server.frontend.ClassLoaderConfigurator#getServerJarPath()
	 */
	@Override
	public File getServerJarPath() throws Exception
	{
		return ResourceSourcePath.getClassLoaderMainJarPath();
	}

	/**	@see ji.server.frontend.ClassLoaderConfigurator#getServerExternalResourcePath()
	 */
	@Override
	public String getServerExternalResourcePath()
	{
		return ResourceSourcePath.getServerExtenalResourcePath();
	}

	/**	@see ji.server.frontend.ClassLoaderConfigurator#getServerExternalJarPath()
	 */
	@Override
	public File getServerExternalJarPath() throws Exception
	{
		return ResourceSourcePath.getClassLoaderExternalResourceJarPath();
	}

	/**
	 * 	@see ji.server.frontend.ClassLoaderConfigurator#getWorkingPath(String)
	 */
	@Override
	public final File getWorkingPath( String workingPath) throws Exception
	{
		// Computed once and cached; later arguments are ignored, and a null result is recomputed
		// on the next call.
		if( this.workingPath == null)
		{
			this.workingPath = getInternalWorkingPath( workingPath);
		}
		return this.workingPath;
	}

	/**
	 * Returns the working path (used by the classloader if required)
	 */
	protected File getInternalWorkingPath( String workingPath) throws Exception
	{
		File wrkPath = null;
		String wpath = ServerPathUtil.setWorkingPath( workingPath, parentId, logger, logging);
		if( wpath != null)
			wrkPath = new File( wpath);
		return wrkPath;
	}
	
	/**	Builds the Viewone classloader from the configured paths.
	 */
	public ClassLoader constructClassLoader(String resourcesPath, String workingPath) throws Exception
	{
		int phase = CCL_GETRESOURCE_PATH;
		try
		{
			// Jars count as embedded exactly when no external resource path is set.
			FrontendClassFactory.ServerJars serverJars = new FrontendClassFactory.ServerJars( !ResourceSourcePath.isExternalResourcePath());
			String path = getResourcePath( resourcesPath);
			serverJars.addResourcePath( path);

			// - get the main jar etc path used by the server implementation
			phase = CCL_GETSERVERJAR_URL;
			File filePath = getServerJarPath();
			if( filePath != null)
			{
				serverJars.addJarFile( filePath);
			}
			if( logging && logger != null)
			{
				logger.log( "ResourcePath: " + path);
				if( filePath == null)
				{
					logger.log( "No Main Jar File Path could be set");
				}
				else
				{
					logger.log( "Main Jar File Path: " + filePath.getAbsolutePath());
				}
			}

			// get the external resource and jar path used by the server implementation
			phase = CCL_GETEXTERNAL_PATH;
			String externalPath = getServerExternalResourcePath();
			// Added even when null. getPaths copies it through, and extractResource would then try
			// "null/" as a base path.
			serverJars.addResourcePath( externalPath);
			phase = CCL_GETEXTERNAL_URL;
			File externalJarFilePath = getServerExternalJarPath();
			if( externalJarFilePath != null)
			{
				serverJars.addJarFile( externalJarFilePath);
			}
			if( logging && logger != null)
			{
				logger.log( "External ResourcePath: " + externalPath);
				if( externalJarFilePath == null)
				{
					logger.log( "No external Jar File Path could be set");
				}
				else
				{
					logger.log( "External jar File Path: " + externalJarFilePath.getAbsolutePath());
				}
			}

			phase = CCL_VALIDATE_VERSION;
			// Setting the system property ignorejicheck=true skips the version validation of the
			// external jar.
			final boolean ignoreCheck = "true".equals( System.getProperty( "ignorejicheck"));
			if( !ignoreCheck)
			{
				String className = "com.ibm.dv.external.jiv2";
				jiServerBaseUtil.validateClassVersionNumber( className, jiCommonUtil.getServerExternalResourceJar());
			}

			phase = CCL_GETWORKING_PATH;
			File wrkPath = getWorkingPath( workingPath);

			// The subclass may override this to read servlet properties; both null and empty mean
			// no overrides.
			final String[] classpathJars = getOverriddenClasspathJars();
			if(logging && logger != null)
			{
				if (classpathJars != null && classpathJars.length != 0)
				{
					final StringBuffer buf = new StringBuffer();
					String sep = "";
					for (int i=0; i<classpathJars.length; ++i)
					{
						buf.append(sep);
						buf.append(classpathJars[ i]);
						sep = ", ";
					}
					logger.log("Overridden jars: " + buf.toString());
				}
				else
				{
					logger.log("No overridden jars");
				}
			}

			phase = CCL_GET_PARENTCLASSLOADER;
			// The loader that defined the logger class is preferred as the parent. Without a logger,
			// or when the result is null (the bootstrap loader), the context loader is used instead.
			ClassLoader parent = logger != null ? logger.getClass().getClassLoader() : null;
			if (parent == null) parent = Thread.currentThread().getContextClassLoader();

			phase = CCL_NEW_CLASSLOADER;
			// Returns the shared static loader, so these arguments take effect only on the first
			// successful construction in the JVM.
			ClassLoader cl = FrontendClassFactory.getClassLoader( parent
																													, serverJars
																												, classpathJars
																												, wrkPath
																												, isAlwaysExtractingJars()
																												, logger
																												, logging
																												, loggingEx
																												, logExceptions
																												, parentId
																												);

			return cl;
		}

		// - display the appropriate error message
		catch (Exception e) 
		{ 
			if( logging && logger != null)
			{
				String msg = null;
				switch( phase)
				{
					case CCL_GETRESOURCE_PATH: {
						msg = "Could not validate " + jiCommonUtil.getServerMainJar() + " or " + jiCommonUtil.getServerExternalResourceJar() + " resource path";
						break;
					}

					case CCL_GETSERVERJAR_URL: {
						msg = "Could not calculate the " + jiCommonUtil.getServerMainJar() + " URL";
						break;
					}

					// Both external steps share one message.
					case CCL_GETEXTERNAL_PATH:
					case CCL_GETEXTERNAL_URL: {
						msg = "Could not calculate the " + jiCommonUtil.getServerExternalResourceJar() + " URL";
						break;
					}

					case CCL_VALIDATE_VERSION: {
						msg = jiCommonUtil.getServerExternalResourceJar() + " version could not be validated";
						break;
					}

					case CCL_GETWORKING_PATH: {
						msg = "Could not validate/calculate the working path";
						break;
					}
					
					case CCL_GET_PARENTCLASSLOADER: {
						msg = "Could not retrieve parent classloader";
						break;
					}
					
					case CCL_NEW_CLASSLOADER: {
						msg = "Could not instantiate Viewone classloader";
						break;
					}

					default:
						msg = "Problem occured initialising the burner.";
				}
				logger.log( msg + ": " + e.toString(), e);
			}
			// Rethrown after logging, so callers still see the original failure.
			throw e;
		}
	}

	/** Allows a user to override the standard
	 * functionality whereby jars are referenced to server
	 * embedded jars if they exist.
	 */
	protected boolean isAlwaysExtractingJars()
	{
		return false;
	}
	
}

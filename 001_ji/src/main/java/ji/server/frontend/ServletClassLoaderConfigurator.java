package ji.server.frontend;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.ServletPathUtil;
import ji.server.util.ServletResourceSourcePath;
import ji.server.util.jiPropertyUtil;

/**	This class allows an upcasting of the ServerClassLoaderConfigurator
 * to certain methods so that the servlet properties can be interrogated.
 */
public class ServletClassLoaderConfigurator
extends ServerClassLoaderConfigurator
{
	private Map<String,Object> properties;
	private ServletContext context;

	/**
	 * Constructor for the ServletClassLoaderConfigurator
	 * @param logger
	 * @param logging
	 * @param loggingEx
	 * @param logExceptions
	 */
	public ServletClassLoaderConfigurator( ServletContext context, jiLogger logger, boolean logging, boolean loggingEx, boolean logExceptions, String parentId)
	{
		//	- call the super class constructor to pass the logging properties up the heirarchy
		super( logger, logging, loggingEx, logExceptions, parentId);

		//	- and store the servlet context within the class itself
		this.context = context;
	}
	
	/**
	 * 	Sets the properties to be used by the servlet
	 */
	public void setProperties( Map<String,Object> properties)
	{
		this.properties = properties;
	}
	
	/**
	 * 	@see ji.server.frontend.ServerClassLoaderConfigurator#getOverriddenClasspathJars()
	 */
	@Override
	public String[] getOverriddenClasspathJars()
	{
		return FrontendClassFactory.getOverriddenClasspathJars( properties);
	}

	/**
	 * 	@see ji.server.frontend.ServerClassLoaderConfigurator#getResourcePath(String)
	 */
	@Override
	public String getResourcePath( String ignored) throws Exception
	{
		// Uses servlet properties and context in place of the argument; the logger is passed only
		// when logging is on.
		return ServletResourceSourcePath.setResourcePath( properties, context, logging? logger: null);
	}

	/**
	 * Returns the working path (used by the classloader if required),
	 * calculated from the servlet properties and context.
	 */
	@Override
	protected File getInternalWorkingPath( String ignored) throws Exception
	{
		File wPath = null;
		// Resolved from servlet properties and context; the argument is ignored.
		String wpath = ServletPathUtil.initServletWorkingPath( properties, parentId, context);
		if( wpath != null)
			wPath = new File( wpath);
		return wPath;
	}
	
	/**
	 * Reads the "alwaysExtractJars" servlet property, which defaults to false.
	 */
	@Override
	protected boolean isAlwaysExtractingJars()
	{
		return jiPropertyUtil.getBoolean( properties, "alwaysExtractJars", false);
	}

	/**
	 * Accepts "yes" or "true" in any case, or exactly "1", after trimming. Null and anything else
	 * give false.
	 */
	static final public boolean getBooleanValue( String value)
	{
		if( value == null)	return false;
		value = value.trim();
		return value.equalsIgnoreCase( "yes") || value.equalsIgnoreCase( "true") || value.equals( "1");
	}
}

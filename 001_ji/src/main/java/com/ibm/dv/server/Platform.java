package com.ibm.dv.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.control.ViewOneClassLoaderPlatformService;
import ji.server.logging.jiLogging;
import ji.server.util.ServletPathUtil;
import ji.server.util.jiServletPropertyUtil;
import ji.util.jiCaseInsensitivePropertyMap;

import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingPropertyInitialisation;

/**
 * The servlet that the container calls. On init it reads its configuration (the properties file
 * named by the "properties" init parameter or WEB-INF/&lt;servlet name&gt;.properties, else the
 * init parameters), applies its defaults, sets up logging and tracing, and builds a
 * ViewOneClassLoaderPlatformService, which loads the server jar through the viewer's own class
 * loader. Every request is then handed to that service. When the service could not be built, each
 * request is answered with this servlet's own startup error, naming what could not be loaded.
 */
public class Platform extends HttpServlet
{
	private static final long serialVersionUID = 4101295834563376817L;

	/** Configuration key of the platform type, which selects the server's default modules. */
	public static final String PLATFORM_PROPERTY = "platform";

	/** Init parameter naming the context parameter that holds the configuration directory. */
	public static final String CONFIG_DIR_CONTEXT_KEY = "configDirContextKey";

	/** The configuration read on init; keys are lower case. */
	protected jiCaseInsensitivePropertyMap configuration;

	/**
	 * Volatile because it is written on the init thread and read by request threads without locks.
	 */
	private volatile ViewOneClassLoaderPlatformService platformService;

	private volatile String startupError;

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		final String parentId = getServletName();
		final jiLogger logger = jiLogManager.getLogger(parentId);
		try
		{
			configuration = jiServletPropertyUtil.retrieveConfigurationProperties(parentId, this, false, logger,
					getInitParameter(CONFIG_DIR_CONTEXT_KEY));
			// Defaults must be set before the next call, because getPlatformName reads the
			// platform type they may add to build the log file name.
			setDefaultConfigurationProperties();
			ServletPathUtil.getLogFileNameAndProcessParam(parentId, getPlatformName(), configuration, parentId,
					getServletContext(), getServletInfo());
			jiLoggingPropertyInitialisation.initTrace(configuration, logger);

			platformService = ViewOneClassLoaderPlatformService.getNewInstance(config, configuration, logger);
			startupError = null;
		}
		catch (Throwable t)
		{
			// Catching Throwable keeps init from failing, so the container keeps the servlet and
			// every request gets a 503 with this message.
			platformService = null;
			startupError = describeStartupError(t);
			logger.log("ERROR: " + parentId + " could not start: " + startupError, t);
		}
	}

	/**
	 * Adds the defaults of this entry servlet to the configuration, under keys that it does not
	 * set already: the platform type of getDefaultPlatformType(), when there is one. Subclasses may
	 * add their own defaults or refuse to start by throwing.
	 */
	protected void setDefaultConfigurationProperties()
	{
		String platformType = getDefaultPlatformType();
		if (platformType != null)
		{
			jiServletPropertyUtil.setDefault(configuration, PLATFORM_PROPERTY, platformType, "Default", getClass().getName(),
					jiLogManager.getLogger(getServletName()));
		}
	}

	/**
	 * The platform type that this entry servlet runs when the configuration names none; null lets
	 * the server choose (by the web application's name, else all modules).
	 */
	protected String getDefaultPlatformType()
	{
		return null;
	}

	/**
	 * Name used for this platform in the log file name.
	 */
	protected String getPlatformName()
	{
		String type = configuration != null ? configuration.getProperty(PLATFORM_PROPERTY) : null;
		// Before init, or when no platform type is configured, the log file is named with
		// "viewone".
		return type != null ? type : "viewone";
	}

	/**
	 * True once the platform service has been built.
	 */
	public boolean isPlatformAvailable()
	{
		return platformService != null;
	}

	/**
	 * Why the platform service could not be built, or null.
	 */
	public String getPlatformStartupError()
	{
		return startupError;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Read once into a local, because destroy may clear the field while a request is running.
		ViewOneClassLoaderPlatformService service = platformService;
		if (service == null)
		{
			sendStartupError(response, startupError);
			return;
		}
		// The service exists but the server inside it failed to start; its message follows the
		// request's locale and "op" parameter.
		if (service.isStartupError())
		{
			String lang = request.getLocale() != null ? request.getLocale().toString() : null;
			sendStartupError(response, service.getStartupError(lang, request.getParameter("op")));
			return;
		}
		service.service(request, response);
	}

	private void sendStartupError(HttpServletResponse response, String error) throws IOException
	{
		// Status and headers can no longer change once the response is committed.
		if (response.isCommitted())
		{
			return;
		}
		response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setContentType("text/plain;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = response.getWriter();
		out.println(getServletName() + " is not available: startup error");
		out.println(error != null ? error : "unknown error");
		out.flush();
	}

	/**
	 * A one line description of a startup failure that names the class or resource that could not
	 * be loaded, when a class loading problem is among the causes.
	 */
	static String describeStartupError(Throwable t)
	{
		// Example: an IllegalStateException "init failed" caused by NoClassDefFoundError "a/B"
		// gives "init failed - could not load NoClassDefFoundError: a/B". The outermost loading
		// error in the chain is the one named.
		String top = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		String missing = null;
		Throwable root = t;
		for (Throwable c = t; c != null; c = c.getCause())
		{
			root = c;
			if (missing == null && (c instanceof ClassNotFoundException || c instanceof LinkageError))
			{
				missing = c.getClass().getSimpleName() + ": " + c.getMessage();
			}
			// Stops a getCause that returns the throwable itself from looping forever.
			if (c.getCause() == c)
			{
				break;
			}
		}
		if (missing != null)
		{
			return top + " - could not load " + missing;
		}
		// The root cause is added only when its message is not already part of the top message.
		if (root != t && (root.getMessage() == null || !top.contains(root.getMessage())))
		{
			return top + " - " + root;
		}
		return top;
	}

	@Override
	public void destroy()
	{
		ViewOneClassLoaderPlatformService service = platformService;
		// Cleared before the service is destroyed, so later requests get the startup error
		// response instead of a stopped service.
		platformService = null;
		if (service != null)
		{
			service.destroy();
		}
		String parentId = getServletName();
		jiLogManager.removeLogWriter(parentId);
		jiLogging.closeLogging(parentId);
		super.destroy();
	}

	@Override
	public String getServletInfo()
	{
		return getClass().getName();
	}
}

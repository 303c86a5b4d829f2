package ji.server.control;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.CustomURLFactory;
import ji.server.frontend.ServletClassLoaderConfigurator;
import ji.util.jiPropertyMap;

import valritor.logging.jiLogManager;

/**
 * Internal servlet platform counterpart. This the interface to all web platform services for this plugin.
 * <p>
 * This servlet instantiates a classloader and uses reflection to call the real com.ibm.dv.server.ViewOnePlatformService.
 *
 */
public class ViewOneClassLoaderPlatformService extends HttpServlet implements ViewonePlatformServiceInterface, jiLogger {

	private static final long serialVersionUID = 8737907404132836828L;

	/**
	 * Shared single instance; creation and teardown both go through the synchronized static
	 * methods, but the plain getInstance() reads it without locking.
	 */
	private static ViewOneClassLoaderPlatformService platformService;

	private final ViewOnePlatformServiceReflectionsWrapper platform;

	/**
	 * Gets the single instance of ViewOneClassLoaderPlatform Server object.
	 * @return the single instance of ViewOneClassLoaderPlatform, may return null if it has not been initialized or has been destroyed.
	 * @see ViewOneClassLoaderPlatformService
	 */
	public static ViewOneClassLoaderPlatformService getInstance() {
		return platformService;
	}

	/**
	 * Destroy instance.
	 *
	 * @param uuid the uuid
	 * @param appContext the app context
	 * @throws Throwable the throwable
	 * @see ViewOneClassLoaderPlatformService
	 */
	public static synchronized void destroyInstance(String uuid, ServletContext appContext) throws Throwable {
		// Does nothing if the instance was never created, so calling it twice is harmless.
		if (platformService != null) {
			// The static destroy on the loaded class runs before the instance's own destroy; after
			// this, getInstance() returns null.
			ViewOnePlatformServiceReflectionsWrapper.destroyInstance(uuid, appContext);
			platformService.destroy();
			platformService = null;
		}
	}


	/**
	 * Gets the instance.
	 *
	 * @param servletConfig the servlet config
	 * @param configMap a {@link ji.util.jiPropertyMap} object.
	 * @param logger a {@link ji.logging.jiLogger} object.
	 * @return the instance
	 * @throws javax.servlet.ServletException the servlet exception
	 * @see ViewOneClassLoaderPlatformService
	 */
	public static synchronized ViewOneClassLoaderPlatformService getInstance(ServletConfig servletConfig, jiPropertyMap configMap, jiLogger logger) throws ServletException {
		// Creates the instance lazily and only once. Later calls return it and ignore the new
		// config, map and logger.
		if (platformService == null) {
			platformService = getNewInstance(servletConfig, configMap, logger);
		}
		return platformService;
	}

	/**
	 * Gets the new instance.
	 *
	 * @param servletConfig the servlet config
	 * @param configMap a {@link ji.util.jiPropertyMap} object.
	 * @param logger a {@link ji.logging.jiLogger} object.
	 * @return the new instance
	 * @throws javax.servlet.ServletException the servlet exception
	 * @see ViewOneClassLoaderPlatformService
	 */
	public static ViewOneClassLoaderPlatformService getNewInstance(ServletConfig servletConfig, jiPropertyMap configMap, jiLogger logger) throws ServletException {
		// Unlike getInstance, this always builds a new service and does not store it in the shared
		// field.
		return new ViewOneClassLoaderPlatformService(servletConfig, configMap, logger);
	}

	/**
	 * Instantiates a new view one class loader platform service.
	 *
	 * @param servletConfig the servlet config
	 * @param configMap a {@link ji.util.jiPropertyMap} object.
	 * @param logger a {@link ji.logging.jiLogger} object.
	 * @throws javax.servlet.ServletException the servlet exception
	 */
	public ViewOneClassLoaderPlatformService(ServletConfig servletConfig, jiPropertyMap configMap, jiLogger logger) throws ServletException {
		// A failure to load or create the real service is thrown here, so no half-built object is
		// ever returned.
		platform = new ViewOnePlatformServiceReflectionsWrapper(servletConfig, configMap, logger);
	}

	/**
	 * Service.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException the IO exception
	 */
	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		platform.service(request, response);
	}

	/**
	 * Destroy.
	 */
	@Override
	public void destroy() {
		platform.destroy();
		// The wrapped service is torn down before the servlet's own destroy runs.
		super.destroy();
	}

	/**
	 * Log.
	 *
	 * @param msg the msg
	 */
	@Override
	public void log(String msg) {
		platform.log(msg);
	}

	/**
	 * Log.
	 *
	 * @param msg the msg
	 * @param t the t
	 */
	@Override
	public void log(String msg, Throwable t) {
		platform.log(msg, t);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isStartupError() {
		return platform.isStartupError();
	}

	/**
	 * <p>
	 * getStartupError.
	 * </p>
	 *
	 * @param format a {@link java.lang.String} object.
	 * @param status a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	public String getStartupError(String format, String status) {
		return platform.getStartupError(format, status);
	}

	/**
	 * Do post request.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws ServletException the servlet exception
	 * @throws IOException the IO exception
	 */
	@Override
	public void doPostRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		platform.doPostRequest(request, response);
	}

	/**
	 * Gets the configuration.
	 *
	 * @return the configuration
	 */
	@Override
	public Map<String, Object> getConfiguration() {
		// platform is final and set in the constructor, so this guard only matters if the field
		// was never assigned.
		if (platform != null) {
			return platform.getConfiguration();
		}
		return null;
	}

	/**
	 * Returns the document download factory.
	 *
	 * @return the download url factory
	 * @see ViewOneClassLoaderPlatformService
	 */
	@Override
	public CustomURLFactory getDownloadURLFactory() {
		return platform.getDownloadURLFactory();
	}

	/**
	 * Returns the redaction service factory.
	 *
	 * @return the redaction url factory
	 * @see ViewOneClassLoaderPlatformService
	 */
	@Override
	public CustomURLFactory getRedactionURLFactory() {
		return platform.getRedactionURLFactory();
	}

	/**
	 * <p>
	 * getPlatformId.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	public String getPlatformId() {
		return platform.getPlatformId();
	}

	/**
	 * Returns the access url factory.
	 *
	 * @return the ticketed document url factory
	 * @see ViewOneClassLoaderPlatformService
	 */
	@Override
	public CustomURLFactory getTicketedDocumentURLFactory() {
		return platform.getTicketedDocumentURLFactory();
	}

	/**
	 * <p>
	 * getServletWorkingPath.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	public String getServletWorkingPath() {
		return platform.getServletWorkingPath();
	}

	/**
	 * <p>
	 * getParentId.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	public String getParentId() {
		return platform.getParentId();
	}

	/**
	 * <p>
	 * isReady.
	 * </p>
	 *
	 * @return a boolean.
	 */
	@Override
	public boolean isReady() {
		return platform.isReady();
	}

	/**
	 * <p>
	 * getDocumentObserver.
	 * </p>
	 *
	 * @return a {@link ji.server.control.RepositoryDocumentObserver} object.
	 */
	@Override
	public RepositoryDocumentObserver getDocumentObserver() {
		return platform.getDocumentObserver();
	}


	/** Proxy to the Platform Service. This is only used by the {@link ViewOneClassLoaderPlatformService}. */
	private static class ViewOnePlatformServiceReflectionsWrapper implements ViewonePlatformServiceInterface {

		/**
		 * Static, so every wrapper shares the class loaded by the most recent initialisation.
		 */
		private static Class<ViewonePlatformServiceInterface> serviceClass;

		private ViewonePlatformServiceInterface serviceObj;

		private String parentId;

		/**
		 * Looked up once per loaded class and then cached. The same goes for createPlatformMethod.
		 */
		private static Method destroyInstanceMethod;

		private static Method createPlatformMethod;

		public static void destroyInstance(String uuid, ServletContext appContext) throws Throwable {
			// Nothing was ever loaded, so there is nothing to destroy.
			if (serviceClass == null) {
				return;
			} else if (destroyInstanceMethod == null) {
				destroyInstanceMethod = serviceClass.getMethod("destroyInstance", new Class[] { String.class, ServletContext.class });
				// getMethod throws instead of returning null, so in practice a missing method
				// surfaces as NoSuchMethodException.
				if (destroyInstanceMethod == null) {
					return;
				}
			}
			// Switches the thread's context loader to the plugin loader before the reflective
			// call, and does not restore it afterwards.
			Thread.currentThread().setContextClassLoader(serviceClass.getClassLoader());
			try {
				destroyInstanceMethod.invoke(null, new Object[] { uuid, appContext });
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the exception the target method
				// actually threw.
				throw e.getTargetException();
			}
		}

		ViewOnePlatformServiceReflectionsWrapper(ServletConfig servletConfig, jiPropertyMap configMap, jiLogger logger) throws ServletException {
			// Must be set before initPlatform, because the classloader configurator receives
			// parentId.
			parentId = servletConfig.getServletName();
			try {
				initPlatform(servletConfig, configMap, logger);
			} catch (ServletException e) {
				// Logs the whole configuration to help diagnose startup, then rethrows the
				// original exception.
				String msg = (configMap != null) ? "ServletException detected during startup with the following configuration: " + Arrays.toString(configMap.entrySet().toArray()) : "ServletException detected during startup with a null configuration";
						if (logger != null) {
							logger.log(msg);
						}
						throw e;
			}
		}

		private void initPlatform(ServletConfig servletConfig, jiPropertyMap configMap, jiLogger logger) throws ServletException {

			initViewonePlatformServiceClass(servletConfig.getServletContext(), configMap, logger);
			if (serviceClass == null) {
				throw new ServletException("Could not initialize classloader platform service - class");
			}
			try {
				if (createPlatformMethod == null) {
					// Looks up the static create(ServletConfig, Map, String) on the loaded class;
					// the third argument is always passed as null.
					createPlatformMethod = serviceClass.getMethod("create", new Class[] { ServletConfig.class, Map.class, String.class});
				}
				if (createPlatformMethod != null) {
					Thread.currentThread().setContextClassLoader(serviceClass.getClassLoader());
					// The cast works only if the loaded class implements this interface as seen
					// from this class's own loader.
					serviceObj = (ViewonePlatformServiceInterface) createPlatformMethod.invoke(null, new Object[] { servletConfig, configMap, null });
				}
			} catch (InvocationTargetException e) {
				// Reports the real cause rather than the reflective wrapper.
				logger.log("Could not initialize classloader platform service - object", e.getCause());
				throw new ServletException("Could not initialize classloader platform service - object", e.getCause());
			} catch (Throwable e) {
				logger.log("Could not initialize classloader platform service - object", e);
				throw new ServletException("Could not initialize classloader platform service - object", e);
			}
			// A null result from create counts as a startup failure too.
			if (serviceObj == null) {
				logger.log("Could not initialize classloader platform service - object.");
				throw new ServletException("Could not initialize classloader platform service - object");
			}
		}

		/**
		 * Initializes the classloader and loads the platform service class with it.
		 */
		@SuppressWarnings("unchecked")
		private void initViewonePlatformServiceClass(ServletContext appContext, jiPropertyMap configMap, jiLogger logger) throws ServletException {
			ClassLoader classLoader = null;
			try {
				// Trace flags from the log manager decide how much the configurator reports about
				// classloading.
				ServletClassLoaderConfigurator slc = new ServletClassLoaderConfigurator(appContext, logger, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CLASSLOADER),
						jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CLASSLOADER_EX), jiLogManager.hasAnyTraceParametersSet(),
						parentId);
				slc.setProperties(configMap);
				// Any failure while building the loader becomes a ServletException; a null loader
				// is checked just below.
				classLoader = slc.constructClassLoader(null, null);
			} catch (Exception ex) {
				throw new ServletException(ex);
			}

			if (classLoader == null) {
				if (logger != null) {
					logger.log("ERROR: Could not load internal servlet as no classloader could be instantiated");
				}
				throw new ServletException("Failed to load internal Servlet - no classloader");
			}

			try {
				Thread.currentThread().setContextClassLoader(classLoader);
				// The class name is fixed; the class must be reachable through the constructed
				// loader, not the web application's loader.
				serviceClass = (Class<ViewonePlatformServiceInterface>) classLoader.loadClass("com.ibm.dv.server.ViewOnePlatformService");
				destroyInstanceMethod = null;
				createPlatformMethod = null;
			} catch (ClassNotFoundException cnfe) {
				if (logger != null) {
					logger.log("ERROR: Failed to load com.ibm.dv.server.ViewOnePlatformService", cnfe);
				}
				throw new ServletException("Failed to loaded com.ibm.dv.server.ViewOnePlatformService", cnfe);
			}
		}

		/**
		 * Service.
		 *
		 * @param request
		 *            the request
		 * @param response
		 *            the response
		 * @throws ServletException
		 *             the servlet exception
		 * @throws IOException
		 *             the IO exception
		 */
		@Override
		public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			try {
				// Request failures are logged and swallowed, so the container never sees the
				// exception and the response may be left incomplete.
				serviceObj.service(request, response);
			} catch (Exception ex) {
				log("ERROR: Failed to process the request ", ex);
			}
		}

		/**
		 * Destroy.
		 */
		@Override
		public void destroy() {
			try {
				// A failure during destroy is logged, never thrown, so shutdown goes on.
				serviceObj.destroy();
			} catch (Exception ex) {
				log("ERROR: Exception while destroying the service ", ex);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void log(String m) {
			try {
				serviceObj.log(m);
			} catch (Exception ex) {
				// A logging failure falls back to standard error so that logging itself never
				// throws.
				ex.printStackTrace();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void log(String m, Throwable t) {
			try {
				serviceObj.log(m, t);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/** {@inheritDoc} */
		@Override
		public boolean isStartupError() {
			try {
				return serviceObj.isStartupError();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached only if the call threw; an unreachable service is treated as a startup
			// error.
			return true;
		}

		/**
		 * <p>
		 * getStartupError.
		 * </p>
		 *
		 * @param format
		 *            a {@link java.lang.String} object.
		 * @param status
		 *            a {@link java.lang.String} object.
		 * @return a {@link java.lang.String} object.
		 */
		@Override
		public String getStartupError(String format, String status) {
			try {
				return serviceObj.getStartupError(format, status);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached only if the call threw.
			return null;
		}

		/**
		 * Do post request.
		 *
		 * @param request
		 *            the request
		 * @param response
		 *            the response
		 * @throws ServletException
		 *             the servlet exception
		 * @throws IOException
		 *             the IO exception
		 */
		@Override
		public void doPostRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			try {
				// Like service(), post failures are logged instead of being passed on to the
				// caller.
				serviceObj.doPostRequest(request, response);
			} catch (Exception ex) {
				this.log("ERROR: Failed to process the post request ", ex);
			}
		}

		/**
		 * Gets the configuration.
		 *
		 * @return the configuration
		 */
		@Override
		public Map<String, Object> getConfiguration() {
			// These getters have no guard, so exceptions from the loaded service reach the caller
			// directly.
			return serviceObj.getConfiguration();

		}

		/** {@inheritDoc} */
		@Override
		public CustomURLFactory getDownloadURLFactory() {
			return serviceObj.getDownloadURLFactory();
		}

		/** {@inheritDoc} */
		@Override
		public CustomURLFactory getRedactionURLFactory() {
			return serviceObj.getRedactionURLFactory();
		}

		/** {@inheritDoc} */
		@Override
		public String getPlatformId() {
			return serviceObj.getPlatformId();
		}

		/** {@inheritDoc} */
		@Override
		public CustomURLFactory getTicketedDocumentURLFactory() {
			return serviceObj.getTicketedDocumentURLFactory();
		}

		/** {@inheritDoc} */
		@Override
		public String getServletWorkingPath() {
			return serviceObj.getServletWorkingPath();
		}

		/**
		 * <p>
		 * getParentId.
		 * </p>
		 *
		 * @return a {@link java.lang.String} object.
		 */
		@Override
		public String getParentId() {
			// Asks the loaded service for its parent id instead of returning the parentId field
			// held here.
			return serviceObj.getParentId();
		}

		/**
		 * <p>
		 * isReady.
		 * </p>
		 *
		 * @return a boolean.
		 */
		@Override
		public boolean isReady() {
			return serviceObj.isReady();
		}

		/** {@inheritDoc} */
		@Override
		public RepositoryDocumentObserver getDocumentObserver() {
			return serviceObj.getDocumentObserver();
		}

	}

}

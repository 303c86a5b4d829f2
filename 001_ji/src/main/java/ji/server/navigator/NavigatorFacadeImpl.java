package ji.server.navigator;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.CustomURLFactory;
import ji.net.jiHtmlEncoder;
import ji.server.control.RepositoryDocumentObserver;
import ji.server.control.ViewOneClassLoaderPlatformService;
import ji.server.control.ViewonePlatformServiceInterface;
import ji.server.logging.jiLogging;
import ji.server.util.ServletPathUtil;
import ji.server.util.cl.jiServletConfig;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiCaseSensitivePropertyMap;

import valritor.logging.jiLogManager;

/**
 * NavigatorFacadeImpl class a concrete implementation of the NavigatorFacade interface.
 * It is a server side class that provides an API to initialize and control ViewONE.
 * 
 * @see NavigatorFacadeFactory
 * @see NavigatorFacade
 */
public class NavigatorFacadeImpl implements NavigatorFacade {

	private ViewonePlatformServiceInterface platformService;

	private CustomURLFactory downloadUrlFactory;

    private CustomURLFactory ticketedDocumentURLFactory;

	private static final String DEFAULT_LOGGER_PARENTID = "NavigatorFacadeImpl_default";

	private RepositoryDocumentObserver docObserver;

	/**
	 * Package-private so callers go through NavigatorFacadeFactory. If no platform instance
	 * exists, both URL factories stay null and the URL methods will throw NullPointerException.
	 */
	NavigatorFacadeImpl()
	{
		this.platformService = ViewOneClassLoaderPlatformService.getInstance();
		if(this.platformService != null)
		{
			this.downloadUrlFactory = this.platformService.getDownloadURLFactory();
	        this.ticketedDocumentURLFactory = this.platformService.getTicketedDocumentURLFactory();
	        this.docObserver = this.platformService.getDocumentObserver();
		}
		else
		{
			this.downloadUrlFactory = null;
			this.ticketedDocumentURLFactory = null;
		}
	}

	/**
	 * @return true if ViewONE framework is ready to be invoked.
	 */
	public boolean isReady()
	{
		// A null platform service means startup failed or releasePlatformService() has already
		// run.
		return this.platformService != null && this.platformService.isReady();
	}

	@SuppressWarnings("unchecked")
	NavigatorFacadeImpl(Properties params, String servletPath, ServletContext context) throws ServletException
	{
		//we need a serialized map for startup
		final jiCaseSensitivePropertyMap servletParams = new jiCaseSensitivePropertyMap();
		// The params are copied into both maps so that later changes to the caller's Properties do
		// not reach the startup configuration.
		servletParams.putAll(params);

		//case insensitive map will allow .get("FileName") or get("filename")
		jiCaseInsensitivePropertyMap lowParams = new jiCaseInsensitivePropertyMap();
		lowParams.putAll(params);

			//Get properties map for jiServletConfig
		jiServletConfig servletConfig =
			new jiServletConfig(servletParams, servletPath, "navigator", context, servletParams);

		//set up the default logger
			ServletPathUtil.getLogFileNameAndProcessParam( servletConfig.getServletName(), "navigator", lowParams, DEFAULT_LOGGER_PARENTID, context, "Default Logger" );
			// The log writer must be registered before the platform service starts, so that
			// startup messages go to this logger; releasePlatformService() removes it under the
			// same id.
			jiLogManager.setDefaultLogger( DEFAULT_LOGGER_PARENTID );
		

		// The anonymous logger writes to standard output and is used only by the platform startup.
		this.platformService = ViewOneClassLoaderPlatformService.getInstance( 
			servletConfig, servletParams,
			new jiLogger()
			{
				public void log(String pMessage)
				{
					System.out.println(pMessage);
				}

				public void log(String pMessage, Throwable pThrowable)
				{
					if ( pMessage != null )
						System.out.println( pMessage );

					if ( pThrowable != null )
						pThrowable.printStackTrace();
				}

			}
		);

		if(this.platformService != null)
		{
			this.downloadUrlFactory = this.platformService.getDownloadURLFactory();
	        this.ticketedDocumentURLFactory = this.platformService.getTicketedDocumentURLFactory();
	        this.docObserver = this.platformService.getDocumentObserver();
		}
		else
		{
			this.downloadUrlFactory = null;
			this.ticketedDocumentURLFactory = null;
		}
	}
	
	/**
	 *
	 * @param context
	 * @see NavigatorFacade#releasePlatformService(ServletContext)
	 */
	public void releasePlatformService(ServletContext context) 
	{
		if(this.platformService != null)
		{
			//shuts down the viewONE instance.
			try {
				// Any failure during shutdown, including Errors, is rethrown unchecked, so the
				// facade fields below are cleared only when the shutdown succeeds.
				ViewOneClassLoaderPlatformService.destroyInstance( this.platformService.getPlatformId(), context );
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		
		//release instance data in the facade
		this.platformService = null;

		this.downloadUrlFactory = null;
		
        this.ticketedDocumentURLFactory = null;
        
        // The logger is closed here, so this facade must not be used for logging after it is
        // released.
        jiLogManager.removeLogWriter(DEFAULT_LOGGER_PARENTID);
        jiLogging.closeLogging(DEFAULT_LOGGER_PARENTID);
	}

	/**
	 *
	 * @param productName
	 * @param servletPath
	 * @return boolean if error did occur or not
	 * @throws ServletException
	 * @see NavigatorFacade#isStartupError(String, String)
	 */
	public boolean isStartupError(String productName, String servletPath) throws ServletException 
	{
		// A missing platform service counts as a startup error; productName and servletPath are
		// not used here.
		return (this.platformService == null) || (this.platformService.isStartupError()); 
	}
	
    /**
     * Method is completely responsible for fulfilling any requests sent to it by passing them on
     * to the platform service.
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     * @see NavigatorFacade#processPost(HttpServletRequest, HttpServletResponse)
     */
	public void processPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException 
	{
		// This throws NullPointerException after release or after a failed startup; callers should
		// check isReady() first.
		this.platformService.doPostRequest(request, response);
	}

	/**
	 *
	 * @param productName
	 * @param servletPath
	 * @return error message grabbed from the platform service
	 * @see NavigatorFacade#getStartupError(String, String)
	 */
	public String getStartupError(String productName, String servletPath) 
	{
		// This fallback is returned only when there is no platform service. When one exists, its
		// message is HTML encoded, and a null message is passed through as null.
		String errorString = " loading error."; 
		if (platformService != null)
		{
			errorString = platformService.getStartupError(productName, servletPath);
			if (errorString != null)
				errorString = jiHtmlEncoder.getHTMLUnicodeString(errorString);
		}
		
		return errorString;
	}

	/**
	 *
	 * @param parms
	 * @param url
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @see NavigatorFacade#createDownloadURL(java.util.Map, String)
	 */
   	public URL createDownloadURL(Map<String,Serializable> parms, String url) throws ServletException, IOException
    {
   		// A time of -1 is passed on to the factory unchanged, as is a null string map.
   		return createDownloadURL(parms,null,url,-1);
    }

   	/**
   	 *
   	 * @param uri The URI for the item to be streamed.
     *
   	 * @param parameterMap
   	 * @param stringParamMap
   	 * @return
   	 * @throws IOException
   	 */
    public URL createDownloadURL(URI uri, Map<String,Serializable> parameterMap, Map<String,String> stringParamMap) throws IOException
    {
    	// toASCIIString() escapes non-ASCII characters, so the URL string handed to the factory is
    	// pure ASCII.
    	return createDownloadURL(parameterMap,stringParamMap,uri.toASCIIString(),-1);
    }

    private URL createDownloadURL(Map<String,Serializable> parms, Map<String,String> stringParams, String url, int time_millis) throws IOException
    {
    	return downloadUrlFactory.createURL(url, parms, stringParams, time_millis);
    }

    /**
     *
     * @param parms
     * @param url
     * @return
     * @throws MalformedURLException 
     * @see NavigatorFacade#createTicketetDocumentUrl(java.util.Map, String)
     */
   	public URL createTicketetDocumentUrl(Map<String,Serializable> parms, String url) throws MalformedURLException
    {
   		// The factory is given a null string map, unlike in createDownloadURL.
   		return ticketedDocumentURLFactory.createURL(url, parms, null);
    }
   	
   	public String getParentId() {
   		return platformService.getParentId();
   	}
   	
	public String getServletWorkingPath()
	{
		return platformService.getServletWorkingPath();
	}

	@Override
	public void documentModified(String documentId)
	{
		// Null when the platform service was not available.
		if(docObserver!=null)
		{
			docObserver.notifyListenersThatDocumentModifed(documentId);
		}
	}
}

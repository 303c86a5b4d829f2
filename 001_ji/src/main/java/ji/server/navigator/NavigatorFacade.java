package ji.server.navigator;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Facade interface to the ViewONE Standalone and Unity Module.
 * It is a server side class that provides an API to initialize and control ViewONE.
 */
public interface NavigatorFacade {

	/**
	 * @return true if ViewONE framework is ready to be invoked.
	 */
	public abstract boolean isReady();

	/**
	 * Release any external resources held by ViewONE Implementation.
	 * 
	 * @param context
	 */
	public abstract void releasePlatformService(ServletContext context);

	/**
	 * Method is used to see if the any errors occurred during initialization of the ViewONE Implementation.
	 * 
	 * @param productName
	 * @param servletPath
	 * @return boolean if error did occur or not. If this method returns true getStartupError(...) can be called
	 * to get the error occurred
	 * @throws ServletException
	 */
	public abstract boolean isStartupError(String productName, String servletPath) throws ServletException;
	
    /**
     * Method is completely responsible for fulfilling any requests sent to it.
     *
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
	public abstract void processPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException;

	/**
	 * Method used to create a download url to be used by the jiContentInstream to download a document.
	 * 
	 * @param parameterMap
	 * @param url
	 * @return URL to the ContentInstream servlet to download the document.
	 * @throws ServletException
	 * @throws IOException
	 */
	public abstract URL createDownloadURL(Map<String,Serializable> parameterMap, String url) throws ServletException, IOException;

    /**
     * Creates a download url to be used by the jiContentInstream to download a document.
     * 
     * @param uri The URI for the item to be streamed.
     * @param parameterMap the parameters to create download URL from.  This must contain the Serializable version 
     * of the StringParameters.
     * @param stringParamMap A map containing the string versions of the parameters.  This should hold the same values
     * as parameterMap.
     * @return URL to the ContentInstream servlet to download the document.
     * @throws IOException
     */
    public abstract URL createDownloadURL(URI uri, Map<String,Serializable> parameterMap, Map<String,String> stringParamMap) throws IOException;

	/**
	 * Method used to create a ticketed document url.
	 * 
	 * @param parameterMap
	 * @param url
	 * @return URL to the ticketed document.
	 * @throws MalformedURLException 
	 */
    public abstract URL createTicketetDocumentUrl (Map<String,Serializable> parameterMap, String url) throws MalformedURLException;

	/**
	 * Method used to get any error message if any error occurred during the initialization of the
	 * ViewONE Implementation.
	 *
	 * @param productName
	 * @param servletPath
	 * @return error message grabbed from the platform service
	 */
	public abstract String getStartupError(String productName, String servletPath);

    /**
     * Notify the ViewONE instance that the document with documentId has been updated and should be discarded.
     *
     * @param documentId - The documentId that we want to notify listeners on.
     */
	public void documentModified(String documentId);
}

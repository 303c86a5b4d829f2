package ji.server.control;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.CustomURLFactory;

/**
 * <p>ViewonePlatformServiceInterface interface.</p>
 *
 */
public interface ViewonePlatformServiceInterface extends jiLogger {

    /**
     * Constant <code>GALRANIX_REQUEST_ID="galranixRequestId"</code>
     */
    public static final String GALRANIX_REQUEST_ID = "galranixRequestId";

    /**
     * Constant <code>NAVIGATOR="navigator"</code>
     */
    public static final String NAVIGATOR = "navigator";

    /**
     * Service.
     *
     * @param request the request
     * @param response the response
     * @throws javax.servlet.ServletException the servlet exception
     * @throws java.io.IOException            the IO exception
     */
    public abstract void service(ServletRequest request, ServletResponse response) throws ServletException, IOException;

    /**
     * Destroy.
     */
    public abstract void destroy();

    /**
     * <p>isStartupError.</p>
     *
     * @return a boolean.
     */
    public abstract boolean isStartupError();

    /**
     * <p>getStartupError.</p>
     *
     * @param format a {@link java.lang.String} object.
     * @param status a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public abstract String getStartupError(String format, String status);

    /**
     * Do post request.
     *
     * @param request  the request
     * @param response the response
     * @throws javax.servlet.ServletException the servlet exception
     * @throws java.io.IOException            the IO exception
     */
    public abstract void doPostRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * Gets the configuration.
     *
     * @return the configuration
     */
    public abstract Map<String, Object> getConfiguration();

    /**
     * <p>getDownloadURLFactory.</p>
     *
     * @return a {@link ji.net.CustomURLFactory} object.
     */
    public abstract CustomURLFactory getDownloadURLFactory();

    /**
     * <p>getRedactionURLFactory.</p>
     *
     * @return a {@link ji.net.CustomURLFactory} object.
     */
    public abstract CustomURLFactory getRedactionURLFactory();

    /**
     * <p>getTicketedDocumentURLFactory.</p>
     *
     * @return a {@link ji.net.CustomURLFactory} object.
     */
    public abstract CustomURLFactory getTicketedDocumentURLFactory();

    /**
     * <p>getPlatformId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public abstract String getPlatformId();

    /**
     * <p>getParentId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public abstract String getParentId();

    /**
     * <p>getServletWorkingPath.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public abstract String getServletWorkingPath();

    /**
     * <p>isReady.</p>
     *
     * @return a boolean.
     */
    public abstract boolean isReady();

    /**
     * <p>getDocumentObserver.</p>
     *
     * @return a {@link ji.server.control.RepositoryDocumentObserver} object.
     */
    public abstract RepositoryDocumentObserver getDocumentObserver();
}

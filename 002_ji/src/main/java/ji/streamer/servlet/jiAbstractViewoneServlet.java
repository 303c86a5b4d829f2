/*
 * Provides a base servlet that, during init, loads the feature version and version strings, builds
 * case-insensitive configuration with logging and a working path, picks a license entitlement
 * validator and reads the allowed CORS origins, then fetches or creates a client store shared
 * through the servlet context. Subclasses serve requests and call the helpers here to add CORS and
 * server-version headers, check a client against that shared store, report errors through an
 * X-Error header, resolve web paths and query licenses. The license and CORS setup run after
 * initServlet because both read the configuration it produces, and destroy releases logging,
 * cache, client-store and environment resources in turn.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;
import com.ibm.dv.server.ServerVersionUtils;
import com.ibm.dv.server.ViewOnePlatformService;
import com.ibm.dv.server.info.FeatureVersionFactory;
import com.ibm.dv.server.info.FeatureVersionLoaderException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.jiAbstractConfig;
import ji.io.Entitlement;
import ji.io.FeatureVersion;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.net.jiNetCache;
import ji.res.jiVersionUtils;
import ji.server.logging.jiLogging;
import ji.server.platform.HasParentServlet;
import ji.server.request.PayLoadSizeException;
import ji.server.util.DevelopmentMode;
import ji.server.util.ServerPathUtil;
import ji.server.util.ServletPathUtil;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.cl.jiServletConfig;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiServerUtil;
import ji.server.util.jiServletPropertyUtil;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.util.AutoRedactionException;
import ji.util.CommonUtil;
import ji.util.ErrorImageCodes;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiStringUtil;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingPropertyInitialisation;
import valritor.res.jiMsgConstants;
import valritor.util.jiBaseUtil;
import valritor.util.jiStringReplacer;

/**
 * Implements the logger contract by sending every message to the log writer keyed by parentId, and
 * accepts a parent platform service that, if set before init, supplies the entitlement validator.
 */
public abstract class jiAbstractViewoneServlet extends HttpServlet implements
        jiLogger, HasParentServlet {

    // <editor-fold defaultstate="collapsed" desc="HEADERS AND COR">
    private boolean useCORS = false;
    /**
     * Holds the origins read from the corsorigin keys in init; CORS headers are produced only when
     * it has at least one entry, and an entry of "*" admits any origin header.
     */
    private final Set<String> corsOriginSet = new HashSet<>();

    /**
     * Matched case-insensitively against each name in a preflight's
     * Access-Control-Request-Headers, and also sent whole as Access-Control-Allow-Headers.
     */
    private static final String[] ALLOWED_HEADERS
            = new String[] {
                "Accept",
                "X-CDH", "X-CId", "X-CCH", "X-LCId", "X-Client-Version", "X-Client-Language", "X-Client-Type", "X-Error", "X-ClientRegistration", "X-ClientData",
                "X-Server-Version", "X-Server-UserVersion",
                "Content-Type",
                "Origin",
                "X-SCR", "X-NOC"
            };

    /**
     * Listed in Access-Control-Expose-Headers so browser scripts on another origin may read these
     * response headers, such as the X-Error text that sendError sets.
     */
    private static final String[] EXPOSED_HEADERS
            = new String[] {
                "X-ClientRegistration", "X-ClientData",
                "X-Server-Version", "X-Server-UserVersion",
                "X-Error"
            };

    /**
     * A preflight asking for any other method makes addCrossOriginResourceSharingHeaders throw.
     */
    private static final String[] ALLOWED_METHODS
            = new String[] { "GET", "POST", "HEAD", "OPTIONS" };

    /**
     * Joins with ", " and no trailing separator, e.g. the allowed methods become "GET, POST, HEAD,
     * OPTIONS"; an empty array gives "".
     */
    private static String concatenate(
            String[] strs ) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < strs.length; i++ ) {
            sb.append( strs[i] );
            if(i < strs.length - 1) {
                sb.append( ", " );
            }
        }
        return sb.toString();
    }

    /**
     * Case-insensitive linear search; a null v matches nothing, because equalsIgnoreCase returns
     * false for null.
     */
    private static boolean contains(
            String[] vals,
            String v ) {
        for(int i = 0; i < vals.length; i++ ) {
            if(vals[i].equalsIgnoreCase( v )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the CORS response headers only when origins were configured, the origin is admitted
     * and, for a non-preflight request, the client is registered; for a preflight it first checks
     * the requested method and headers and throws a RuntimeException if either is not allowed.
     */
    protected void addCrossOriginResourceSharingHeaders(
            HttpServletRequest request,
            HttpServletResponse response,
            boolean requestIsPreflight ) {
        if(!useCORS) {
            return;
        }

        // Preflight requests skip the client check because a browser sends them without the custom
        // X-CId and X-LCId headers that isValidClient reads.
        if(!requestIsPreflight && !isValidClient( request )) {
            if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
                log( "Not using CORS because the client is not recognised" );
            }
            return;
        }

        if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
            log( "Preparing to add CORS headers" );
        }
        if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
            jiHttpRequestUtil.analyze( request, this, true, true, true, false, false );
        }

        String origin = request.getHeader( "Origin" );
        // An origin outside the set is refused unless "*" was configured; a request with no Origin
        // header fails this test too when "*" is absent.
        if(corsOriginSet != null
                && !corsOriginSet.isEmpty()
                && !corsOriginSet.contains("*")
                && !corsOriginSet.contains( origin )) {
            if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
                log( "CORS not allowed for origin " + origin );
            }
            return;
        }

        // Without an Origin header nothing is added, even under "*".
        if(origin != null) {
            if(requestIsPreflight) {
                String reqMethod = request.getHeader( "Access-Control-Request-Method" );

                // check method is allowed

                if(!contains( ALLOWED_METHODS, reqMethod )) {
                    // A missing Access-Control-Request-Method header also lands here, since
                    // contains gives false for null.
                    throw new RuntimeException( "Method not allowed." );
                }

                // check headers are allowed

                String reqHeaders = request.getHeader( "Access-Control-Request-Headers" );

                if(reqHeaders != null) {

                    // Splits on commas and trims each name, so "Content-Type, X-CId" passes while
                    // any name outside ALLOWED_HEADERS, such as "Authorization", throws.
                    String[] hdrs = reqHeaders.split( "," );
                    for(int i = 0; i < hdrs.length; i++ ) {
                        if(!contains( ALLOWED_HEADERS, hdrs[i].trim() )) {
                            throw new RuntimeException( "Header not allowed " + hdrs[i] );
                        }
                    }
                }
            }

            if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
                log( "Adding CORS headers for Origin: " + origin );
            }

            // Echoes the request's origin instead of "*", which the CORS standard requires when
            // credentials are allowed as below.
            response.addHeader( "Access-Control-Allow-Origin", origin );
            response.addHeader( "Access-Control-Allow-Methods", concatenate( ALLOWED_METHODS ) );
            response.addHeader( "Access-Control-Expose-Headers", concatenate( EXPOSED_HEADERS ) );
            response.addHeader( "Access-Control-Allow-Headers", concatenate( ALLOWED_HEADERS ) );
            // Lets the browser cache this preflight answer for up to 600 seconds.
            response.addHeader( "Access-Control-Max-Age", "600" );
            response.addHeader( "Access-Control-Allow-Credentials", "true" );
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AJAXSTORE">
    protected boolean isValidClient(HttpServletRequest request ) {
        // Reads the client id and the local client id from headers, falling back to request
        // parameters of the same names, and asks the shared client store whether the id belongs to
        // this session.
        String clientId = request.getHeader( "X-CId" );
        if(clientId == null) {
            clientId = request.getParameter( "X-CId" );
        }

        String xLCId = request.getHeader( "X-LCId" );
        if(xLCId == null) {
            xLCId = request.getParameter( "X-LCId" );
        }
        // getSession() creates a session when none exists; the key joins its id and the local
        // client id, e.g. "A1B2:7", and becomes "A1B2:null" when X-LCId is absent in both places.
        String sessionId = request.getSession().getId() + ":" + xLCId;
        // ajaxClientStore is set at the end of init, so this must not run before init completes.
        return ajaxClientStore.isValidClientId( clientId, sessionId );
    }
    // </editor-fold>

    private static final long serialVersionUID = -2349752271510452874L;

    /**
     * Supplied by the map constructor or, when null, loaded in initServlet; destroy clears it and
     * sets it to null.
     */
    protected jiCaseInsensitivePropertyMap configurationProperties;
    private String moduleAlias;
    private String moduleName;

    public static final String CACHE_MANAGER_ATTRIBUTE = "galranixCacheManager";

    /**
     * Set to the servlet name at the start of init and used as the key for logging, cached files,
     * localization and exception handling.
     */
    protected String parentId;
    private String internalVersion;
    private String userVersion;
    private String userFullVersion;
    private String userProFullVersion;
    /**
     * May be assigned before init; initServlet then validates it instead of deriving one from the
     * configuration.
     */
    protected String servletWorkingPath;

    /**
     * Set through setParentServlet; when present at init, its entitlement validator is reused and
     * no license provider is built.
     */
    private ViewOnePlatformService parentServlet;

    protected EntitlementValidator entitlementValidator;
    protected LicenseProvider licenseProvider;

    /**
     * One instance is shared by every servlet of this class in the web application via a servlet
     * context attribute; see initialiseClientStore.
     */
    protected AjaxClientStoreImpl ajaxClientStore;

    private jiViewerEnvironment env;

    protected boolean developmentResourceMode;

    protected boolean developmentMode;
    

    /**
     * Wraps the given properties so initServlet keeps them and skips loading configuration files.
     */
    public jiAbstractViewoneServlet( Map<String, Object> properties ) {
        configurationProperties = new jiCaseInsensitivePropertyMap( properties );
    }
 
    /**
     * Leaves the configuration null so initServlet loads it with retrieveConfigurationProperties.
     */
    public jiAbstractViewoneServlet() {
        configurationProperties = null;
    }

    /**
     * Steps run in a fixed order: super.init first so getServletName and getServletContext work,
     * then version data, then initServlet, then the license and CORS setup that read its
     * configuration, and the client store last.
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        
        FeatureVersion featureVersion;
        parentId = config.getServletName();
        try {
            // A failure to load the feature version is logged under parentId and stops startup,
            // since the version strings and license provider below need it.
            featureVersion = FeatureVersionFactory.get();
            jiAbstractConfig.setFeatureVersion( featureVersion );
        } catch (FeatureVersionLoaderException ex) {
            jiLogManager.handleException( parentId, ex );
            throw new ServletException( "ERROR starting " + getServletName() + ". Please see log files for details" );
        }

        // Version strings are computed once here and returned by the getters and addServerHeaders.
        internalVersion = ServerVersionUtils.getInternalVersionNumber();
        userVersion = ServerVersionUtils.getUserDisplayVersion( featureVersion );
        userFullVersion = ServerVersionUtils.getFullUserDisplayVersion( featureVersion );
        userProFullVersion = ServerVersionUtils.getFullUserDisplayVersion( featureVersion );

        jiLogManager.setTrace( jiLogManager.TraceParameter.TRACE_EXCEPTION, true );

        CommonUtil.setServer( true );

        // A working-directory failure always aborts startup; any other exception is logged and
        // aborts only when isHosted is true, which is the default here, so a subclass returning
        // false keeps starting with partial setup.
        try {
            initServlet( config );
        } catch (WorkingDirectoryException ex) {
            throw new ServletException( ex );
        } catch (Exception e) {
            jiLogManager.handleException( parentId, e );
            if(isHosted()) {
                throw new ServletException( "ERROR starting " + getServletName() + ". Please see log files for details" );
            }
        }
        // With no parent, the provider comes from the static override when one is set; otherwise
        // the anonymous provider below builds each license on demand from the licensePath
        // property, the feature version, servlet name and context.
        if (parentServlet != null) {
            entitlementValidator = parentServlet.getEntitlementValidator();
        } else {
            if (ViewOnePlatformService.overrideLicenseProvider == null) {
                licenseProvider = new LicenseProvider() {
                    @Override
                    public Entitlement getLicense( final LicenseProvider.LicenseType type ) throws jiInvalidServerLicenseException {
                        // A null type is refused before anything is built.
                        if (type == null) {
                            throw new jiInvalidServerLicenseException( "Unable to return the license because the license type was null." );
                        }
                        String name = getServletName();
                        ServletContext context = config.getServletContext();
                        String path = jiPropertyUtil.getString( getConfigurationProperties(), "licensePath", null );
                        return type.createLicense( getParentId(), path, featureVersion, name, context );
                    }

                };
            } else {
                licenseProvider = ViewOnePlatformService.overrideLicenseProvider;
            }
            try {
                // A license problem while building the validator aborts startup.
                entitlementValidator = new ServletEntitlementValidator( getParentId(), getServletName(), licenseProvider );
            } catch (jiInvalidServerLicenseException ex) {
                throw new ServletException( ex );
            }
        }

        // <editor-fold defaultstate="collapsed" desc="CORS Init">
        Map propMap = getConfigurationProperties();
        // Guards against a missing configuration, for instance when initServlet failed before
        // loading it and isHosted returned false.
        if(propMap != null) {
            String key = "corsorigin";
            Object val;
            // Reads the unnumbered "corsorigin" key first; a key present with a null value is
            // skipped without ending the scan.
            if(propMap.containsKey( key )) {
                val = propMap.get( key );
                if(val != null) {
                    corsOriginSet.add( val.toString() );
                }
            }

            // String concatenation makes the key "corsorigin1"; the loop then tries corsorigin2,
            // corsorigin3 and so on, stopping at the first missing number, so with keys
            // corsorigin, corsorigin1 and corsorigin3 the last is never read.
            key += 1;
            for(int i = 1;; i++ ) {
                if(propMap.containsKey( key )) {
                    val = propMap.get( key );
                    if(val != null) {
                        corsOriginSet.add( val.toString() );
                    }
                } else {
                    break;
                }
                key = "corsorigin" + (i + 1);
            }
        }
        // Duplicate origins collapse in the set; CORS is on only if at least one value was found.
        useCORS = !corsOriginSet.isEmpty();

        if(useCORS) {
            if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
                log( "CORS available with origins: " + Arrays.toString( corsOriginSet.toArray() ) );
            }
        } else {
            if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
                log( "Not using CORS because it was not set up via the CORSOrigin parameter" );
            }
        }
        // </editor-fold>
        
        ajaxClientStore = initialiseClientStore();
    }

    /**
     * Looks up the store under this class's name in the servlet context and reuses it, so servlets
     * sharing the context share one store; an attribute of another type under that key is a name
     * clash and throws IllegalStateException. The lock held is this servlet instance, not the
     * context.
     */
    private synchronized AjaxClientStoreImpl initialiseClientStore() {
        String key = AjaxClientStoreImpl.class.getName();

        Object existing = getServletContext().getAttribute( key );
        AjaxClientStoreImpl impl = null;
        if(existing instanceof AjaxClientStoreImpl) {
            impl = (AjaxClientStoreImpl)existing;
        } else if(existing != null) {
            throw new java.lang.IllegalStateException( "Name clash for AjaxClientStore: object found with key " + key + " is " + existing.getClass().getName() );
        } else {
            // Client entries time out after clientInfoTimeout, read as milliseconds with a default
            // of "30m".
            long timeout = jiPropertyUtil.getTime( getConfigurationProperties(), "clientInfoTimeout", SizeUnitTime.MILLISECONDS, "30m", "5000", null );

            // Tracing in the store is on when clientConfigMgt contains "traceon" in any case, e.g.
            // "TraceOn"; an absent property reads as "notSet" and gives false.
            impl = new AjaxClientStoreImpl(
                    parentId,
                    timeout,
                    getConfigurationProperties()
                    .getProperty( "clientConfigMgt", "notSet" )
                    .toLowerCase( Locale.ENGLISH )
                    .indexOf( "traceon" ) != -1 );
            getServletContext().setAttribute( key, impl );
        }
        return impl;
    }

    /**
     * Releases resources in order: configuration, the log for parentId, the container's own
     * destroy, cached files keyed by parentId, the shared client store and its context attribute,
     * the viewer environment, and finally the log writer.
     */
    @Override
    public void destroy() {
        if (configurationProperties != null) {
            configurationProperties.clear();
            configurationProperties = null;
        }

        jiLogging.closeLogging( getParentId() );

        super.destroy();

        jiCacheFile.releaseResources( parentId );
        if (ajaxClientStore != null) {
            ajaxClientStore.releaseResources();
            getServletContext().removeAttribute( AjaxClientStoreImpl.class.getName() );
        }

        if(env != null) {
            env.releaseResources();
            env = null;
        }
        jiLogManager.removeLogWriter( getParentId() );
    }

    /**
     * Always sends the internal version; the user display version header is omitted when
     * customContentLengthWillBeAdded is true.
     */
    protected void addServerHeaders(
            HttpServletRequest request,
            HttpServletResponse response,
            boolean customContentLengthWillBeAdded ) {
        response.addHeader( "X-Server-Version", internalVersion );
        if(!customContentLengthWillBeAdded) {
            response.addHeader( "X-Server-UserVersion", getUserProFullVersion());
        }
    }

    protected String getInternalVersionNumber() {
        return internalVersion;
    }

    protected String getUserVersion() {
        return userVersion;
    }

    protected String getUserFullVersion() {
        return userFullVersion;
    }

    protected String getUserProFullVersion() {
        return userProFullVersion;
    }

    /**
     * Uses the servlet name for both name arguments and turns a working-directory failure into a
     * logged jiServerModuleException.
     */
    protected final File getTemporaryDirectory( ServletContext context, String servletName ) throws jiServerModuleException {
        try {
            return ServletPathUtil.getTemporaryDirectory( context, servletName, servletName );
        } catch (WorkingDirectoryException wde) {
            jiLogManager.handleException( parentId, wde );
            throw new jiServerModuleException( wde );
        }
    }

    /**
     * Must be called before init for the parent's entitlement validator to be used.
     */
    @Override
    public void setParentServlet( final ViewOnePlatformService parent ) {
        parentServlet = parent;
    }

    @Override
    public ViewOnePlatformService getParentServlet() {
        return parentServlet;
    }

    /**
     * May return null, in which case getServletInfo omits the build version line.
     */
    protected abstract String getVersionLabel();

    /**
     * Get the servlet info as a string.
     * @return the servlet info as a string
     */
    @Override
    public String getServletInfo() {
        return getServletInfo( false );
    }

    /**
     * Get the servlet info as a string.
     * @param forceHtml true if html should be forced.
     * @return the servlet info as a string
     */
    protected String getServletInfo( boolean forceHtml ) {
        // html is true unless the servlet is hosted and HTML was not forced: with the default
        // isHosted, getServletInfo() gives an h3 fragment, while getServletInfo(true) gives a full
        // document with an h1 heading.
        boolean html = !(isHosted() && !forceHtml);
        StringBuffer buffer = new StringBuffer();
        if(html) {
            buffer.append( "<!DOCTYPE html>" ).append( "<html><body>" ).append( "\n" );
            buffer.append( "<h1>" );
        } else
            buffer.append( "<h3>" );
        buffer.append( getServletName() );
        buffer.append( " - " ).append( getServerLicenseName() ).append( " available.  " );
        if(html) {
            buffer.append( "</h1>" ).append( "\n" );
        } else
            buffer.append( "</h3>" ).append( "\n" );
        if(getVersionLabel() != null) {
            buffer.append( "<p>" ).append( "Build version:  " ).append( getVersionLabel() ).append( "</p>" ).append( "\n" );
        }
        // Subclasses supply this paragraph's text by overriding getAdditionalInfo; the default is
        // empty.
        buffer.append( "<p>" ).append( getAdditionalInfo() ).append( "</p>" ).append( "\n" );
        if(html) {
            buffer.append( "</body></html>" );
        }
        return buffer.toString();
    }

    protected String getAdditionalInfo() {
        return "";
    }

    protected void logConfigError( String text ) {
        log( "CONFIG ERROR: " + text );
    }

    /**
     * Puts the numeric error code in an X-Error-Code header before the common error path, which
     * handles the rest like the other overloads.
     */
    public final void sendError(
            ErrorImageCodes errorCode,
            HttpServletRequest request,
            HttpServletResponse response,
            Exception exception ) throws ServletException {

        response.setHeader( "X-Error-Code", String.valueOf( errorCode.getId()) );
        sendError( request, response, false, exception );
    }

    public final void sendError(
            HttpServletRequest request,
            HttpServletResponse response,
            Throwable exception ) throws ServletException {
        sendError( request, response, false, exception );
    }

    /**
     * Reports the failure to the client through headers rather than an HTTP error status: it logs
     * the exception, picks a message, sets X-Error, answers 200 and writes the message as the body
     * only when streaming was chosen.
     */
    public final void sendError(
            HttpServletRequest request,
            HttpServletResponse response,
            boolean text,
            Throwable ex ) throws ServletException {

        // The default message is the unknown-error text localized for the raw client language
        // value.
        String cl = getClientLanguage( request );
        String message = jiServerUtil.clientLocalize( jiMsgConstants.unknownError, cl, parentId );
        boolean stream = false;

        response.setHeader( "Content-Type", "text/html; charset=UTF-8" );
        response.addHeader( "Cache-Control", "no-cache" );

        // With a null exception the client gets only the default message in X-Error and no body.
        if(ex != null) {
            jiLogManager.handleException( parentId, ex );

            // The checks run in order and the first matching type wins; a repository failure,
            // direct or as the immediate cause, adds its error code as X-Status-Code, and a
            // payload-size failure is streamed with the default message unless a service error
            // below replaces it.
            if(ex instanceof jiInvalidClientRequestException) {
                message = "Error: " + ex.getMessage();
                stream = ((jiInvalidClientRequestException)ex).isStreamErrorMessage();
            } else if(ex instanceof AutoRedactionException) {
                message = ex.getMessage();
            } else if(ex instanceof RepositoryAccessException) {
                response.addIntHeader( "X-Status-Code", ((RepositoryAccessException)ex).getErrorCode() ); 
                message = ex.getMessage();
            } else if(ex.getCause() instanceof RepositoryAccessException) {
                // a wrapped RepositoryAccessException also supplies the status code
                response.addIntHeader( "X-Status-Code", ((RepositoryAccessException)ex.getCause()).getErrorCode() ); 
                message = ex.getCause().getMessage();
            } else if(ex instanceof PayLoadSizeException) {
                stream = true;
            }
            
            // A ServiceException anywhere in the cause chain overrides the message above with its
            // localized text; if localizing fails the earlier message stays.
            ServiceException service = getServiceException(ex);
            if(service!=null) {
                try {
                  message = jiServerUtil.getLocalizedErrorMessage( service, cl, parentId );  
                } catch(Exception e) {
                    // keep the previous message
                }
            }            
            else if(ex instanceof jiInvalidClientRequestException && ((jiInvalidClientRequestException)ex).isStreamErrorMessage()) {
                    // Reached only without a ServiceException: a streamable client-request error
                    // is sent with its plain message, dropping the "Error: " prefix set earlier,
                    // e.g. "bad page" instead of "Error: bad page".
                    stream = true;  
                    message = ex.getMessage();                
            }
        }

        try {
            // Header values are encoded first; if encoding throws anything, a fixed message is
            // sent instead so the response still carries X-Error.
            response.addHeader( "X-Error", jiNetCache.encodeHTTPHeaderValue( message ) );
        } catch (Throwable t) {
            response.addHeader( "X-Error", "Unsendable error message" );
            if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
                log( "Unable to generate client error message" );
            }
        }
        if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
            log( "Sending error " + message + " to client " + (request == null ? "Unknown remote address" : request.getRemoteAddr()) );
        }
        if(jiLogManager.isTrace( jiLogManager.TraceParameter.TRACE_NET )) {
            System.out.println( "Sending error " + message + " to client " + (request == null ? "Unknown remote address" : request.getRemoteAddr()) );
        }


        // The status stays 200 in every case; clients must read X-Error to detect the failure.
        response.setStatus( HttpServletResponse.SC_OK );
        // When text is true the streamed message is wrapped in a minimal HTML page with each
        // newline turned into <br>.
        if(stream) {
            if(text)
                message = "<html><body>" + jiStringReplacer.replace( message, "\n", "<br>" ) + "</body></html>";
           
            try {
                byte[] b = message.getBytes();
                // A write failure is rethrown as a ServletException.
                response.getOutputStream().write( b );
            } catch (IOException e) {
                throw new ServletException(e);
            }
        }
    }
    
    /**
     * Walks the cause chain from ex itself and returns the first ServiceException found, or null
     * when none is present or ex is null.
     */
    private ServiceException getServiceException(Throwable ex) {
        ServiceException service = null;
        if(ex != null) {
            do {
                if(ex instanceof ServiceException) {
                    service = (ServiceException)ex;
                    ex = null;
                } else {
                    ex = ex.getCause();
                }
            } while(ex != null);
        }
        return service;
    }

    /**
     * getWebPath
     *
     * @param context ServletObject
     * @param value String
     * @return String
     */
    public static String getWebPath( final ServletContext context, String value ) {
        return getWebPath( context, value, false );
    }

    /**
     * getWebPath
     *
     * @param context ServletObject
     * @param value String
     * @param checkExists check that the web path refers to existing file system file or directory if not null
     * @return String
     */
    public static String getWebPath( final ServletContext context, String value, final boolean checkExists ) {
        // A non-empty absolute path is returned as an absolute file path without consulting the
        // context, or null when checkExists is set and nothing exists there.
        if(value != null && value.length() > 0) {
            File file = new File( value );
            if(file.isAbsolute()) {
                return (checkExists && !file.exists())
                        ? null
                        : file.getAbsolutePath();
            }
        }

        // Relative values are normalized to a context path, e.g. "conf\app.properties" becomes
        // "/conf/app.properties".
        if(value != null) {
            value = jiStringReplacer.replace( value, "\\", "/" ); // replace all backslashes with /
            if(!value.startsWith( "/" )) {
                value = "/" + value;
            }
        }
        // getRealPath gives null when the container cannot map the path to a file, and the
        // resource URL below is then tried.
        String result = context.getRealPath( value );
        if(result != null) {
            File file = new File( result );
            return (checkExists && !file.exists())
                    ? null
                    : file.getAbsolutePath();
        }

        URL url = null;
        try {
            if(value.startsWith( "/" )) {
                url = context.getResource( value );
            } else {
                url = context.getResource( "/" + value );
            }
        } catch (MalformedURLException e) {
            //ignore
        }
        // A resource URL is returned as its string form without the checkExists test; null means
        // neither lookup found the path.
        if(url != null) {
            return url.toString();
        }

        return null;
    }

    protected String getConfigDirContextKey() {
        return getInitParameter( "configDirContextKey" );
    }

    public jiCaseInsensitivePropertyMap getConfigurationProperties() {
        return configurationProperties;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Get the server license name.
     * @return the server license name
     */
    protected abstract String getServerLicenseName();

    public String getServletWorkingPath() {
        return servletWorkingPath;
    }

    /**
     * @before servlet must be in init()
     * @after properties are set including log file path and file name
     */
    protected final void initServlet( ServletConfig config ) throws Exception {
        // Development mode comes from DevelopmentMode.query; the resource mode is on only when the
        // system property ignorejicheck is exactly "true".
        developmentMode = DevelopmentMode.query( parentId, config );
        developmentResourceMode = "true".equals( System.getProperty( "ignorejicheck" ) );
        Map parentProperties = null;
        // Only a jiServletConfig provides module name, alias and parent properties; with a plain
        // container config they stay null.
        if(config instanceof jiServletConfig) {
            moduleName = ((jiServletConfig)config).getFunctionName();
            moduleAlias = ((jiServletConfig)config).getFunctionAlias();
            parentProperties = ((jiServletConfig)config).getParentProperties();
        }
        jiLogger startupLogger = jiLogManager.getLogger( parentId );

        // NOTE: get properties in configuration files must be case insensitive
        if(configurationProperties == null) {
            // Loaded here only when the map constructor did not supply properties.
            configurationProperties = jiServletPropertyUtil.retrieveConfigurationProperties( parentId, this, isHosted(), startupLogger, getInitParameter( "configDirContextKey" ) );
        }
        // Parent properties and module details are merged in before the subclass defaults, so
        // setDefaultProperties sees them.
        jiServletPropertyUtil.internalSetProperties( configurationProperties, parentProperties, getServletName(), startupLogger, isHosted(), moduleName, moduleAlias );
        setDefaultProperties( configurationProperties, startupLogger );

        if(configurationProperties.size() == 0) {
            startupLogger.log( "No property key value pairs found." );
        }

        // Opens the log file from the configuration, so the trace settings below and later log
        // calls write to it.
        ServletPathUtil.getLogFileNameAndProcessParam( getServletName(), getServerLicenseName(), configurationProperties, parentId, getServletContext(), getVersionInfo(parentId ));
        // log file open by now
        jiLoggingPropertyInitialisation.initTrace( configurationProperties, startupLogger );


        env = jiViewerEnvironment.initEnvironment( parentId, false, false, true, false, null, null, null );


        // A path assigned before init is validated for this parentId and fails startup if invalid;
        // otherwise one is derived from the configuration and context.
        if(servletWorkingPath == null) {
            servletWorkingPath = ServletPathUtil.initServletWorkingPath( configurationProperties, parentId, config.getServletContext() );
        } else {
            // throw an exception if the working path has not been validated for the parent
            ServerPathUtil.validateWorkingPath( new File(servletWorkingPath ), parentId );
        }
 
    }

    /**
     * Builds two lines joined by the platform line separator, the internal version number and the
     * full internal version string; any Throwable gives "No version info" instead.
     */
    public static final String getVersionInfo( final String parentId ) {
        try {
            StringBuffer builder = new StringBuffer();
            builder.append( "Version: " + ServerVersionUtils.getInternalVersionNumber() );
            builder.append( System.getProperty( "line.separator" ) );
            builder.append( "Version (internal): " + jiVersionUtils.getFullNonVersionStr() );
             return builder.toString();
        } catch (Throwable t) {
            return "No version info";
        }

    }

    /**
     * Defaults to true; the value decides whether init failures abort startup and whether servlet
     * info is a plain fragment or an HTML page, and it is passed to configuration loading.
     */
    protected boolean isHosted() {
        return true;
    }

    @Override
    public void log( String msg ) {
        jiLogManager.logText( getParentId(), msg );
    }

    @Override
    public void log( String msg, Throwable t ) {
        // Empty messages are not logged; the throwable's stack trace is written only when stack
        // tracing is enabled, otherwise it is dropped.
        if(!jiBaseUtil.isEmpty( msg )) {
            jiLogManager.logText( getParentId(), msg );
        }
        if(jiLogManager.isStackTrace()) {
            jiLogManager.logTraceStackTrace( getParentId(), t );
        }
    }

    /**
     * Delegates with the source label "Default" and this servlet's name, for use in overrides of
     * setDefaultProperties, which initServlet calls after the merge.
     */
    protected final void setDefault( jiCaseInsensitivePropertyMap map, String key, String value, jiLogger logger ) {
        jiServletPropertyUtil.setDefault( map, key, value, "Default", getServletName(), logger );
    }

    protected void setDefaultProperties( jiCaseInsensitivePropertyMap map, jiLogger logger ) {
        // nothing by default
    }

    /**
     * Delegates to the validator chosen in init, so it requires init to have completed; the two
     * methods below share that precondition.
     */
    public Entitlement getLicense( LicensedClientRequest clientRequest ) throws jiInvalidClientRequestException {
        return entitlementValidator.getLicense( clientRequest );
    }

    public LicenseProvider.LicenseType getLicenseType( LicensedClientRequest clientRequest ) throws jiInvalidClientRequestException {
        return entitlementValidator.getLicenseType( clientRequest );
    }

    protected void validateLicenseForRequest( Entitlement license, LicenseProvider.LicenseType requiredLicenseType, LicensedClientRequest clientRequest ) throws jiInvalidServerLicenseException, jiInvalidClientRequestException {
        entitlementValidator.validateLicenseForRequest( license, requiredLicenseType, clientRequest );
    }

    /**
     * Replaces only this field; the validator built in init keeps the provider it was given then.
     */
    public void setLicenseProvider( final LicenseProvider licenseProvider ) {
        this.licenseProvider = licenseProvider;
    }
    
    /**
     * Returns the raw Accept-Language value unparsed, e.g. "fr-CA,fr;q=0.9", falling back to the
     * viewer's X-Client-Language header and then to "en".
     */
    protected static String getClientLanguage(HttpServletRequest req) {
        Locale clientLocale = null;
        String requestedLang=req.getHeader("Accept-Language");
        if(jiStringUtil.isEmpty(requestedLang)) {
            // fall back to the language sent by the viewer
            requestedLang=req.getHeader("X-Client-Language");
        }

        if(jiStringUtil.isEmpty(requestedLang)) {
            requestedLang="en";
        }

        return requestedLang;
    }    

}

package com.ibm.dv.server;

import com.ibm.dv.net.DownloadURLFactoryInternal;
import com.ibm.dv.net.RedactionURLFactoryInternal;
import com.ibm.dv.net.TicketedDocumentURLFactoryInternal;
import com.ibm.dv.platform.PlatformInstallerFactory;
import com.ibm.dv.server.docbuilder.StandaloneDocBuilderServlet;
import com.ibm.dv.server.uploader.DirectUploader;
import com.ibm.dv.server.uploader.Uploader;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.io.jiFileImpl;
import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.logging.TraceLoggerLocal;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.net.CustomURLFactory;
import ji.net.jiInvalidClientRequestException;
import ji.net.multipart.jiMultipartParser;
import ji.net.multipart.jiMultipartReceiver;
import ji.net.multipart.jiMultipartResponse;
import ji.net.multipart.jiServerMimeHeaderFactory;
import ji.res.jiVersionUtils;
import ji.server.annotation.conversion.servlet.StandaloneAnnotConversionWorkerServlet;
import ji.server.annotation.jiAnnotationHandler;
import ji.server.burner.AnnotXSLStreamProviderImpl;
import ji.server.burner.PDFRedactionPlatformInstallerFactory;
import ji.server.burner.jiFilenetAnnotationHandler;
import ji.server.burner.jiPDFRedactionPlatformInstaller;
import ji.server.control.ControlServletURLFactory;
import ji.server.control.MultipartHandlerService;
import ji.server.control.RepositoryDocumentObserver;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.control.ViewOneMimeControlRequest;
import ji.server.control.ViewonePlatformServiceInterface;
import ji.server.control.jiControlContentHandlerFactory;
import ji.server.control.jiHostedServletProxy;
import ji.server.conversion.StandaloneConversionWorkerServlet;
import ji.server.platform.HasParentServlet;
import ji.server.platform.InsoExportPlatformInstaller;
import ji.server.platform.RequiresLicenseProvider;
import ji.server.platform.jiServerDestroyer;
import ji.server.protocol.daejaservlet.Handler;
import ji.server.repository.RepositoryObjectCacheFactory;
import ji.server.repository.jiControlDoc;
import ji.server.request.PayLoadSizeException;
import ji.server.request.ViewOneHttpServletRequestWrapper;
import ji.server.servlet.ClientEntryPointServlet;
import ji.server.servlet.ClientLoggerServlet;
import ji.server.servlet.ClientResourceServlet;
import ji.server.servlet.FileServlet;
import ji.server.servlet.FilterServlet;
import ji.server.util.ServletPathUtil;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.cl.XMLTransformerFactory;
import ji.server.util.cl.jiServletConfig;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiServerUtil;
import ji.streamer.cache.DocCache;
import ji.streamer.cache.DocInfoCache;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.EntitlementValidator;
import ji.streamer.servlet.SizeUnitByte;
import ji.streamer.servlet.SizeUnitTime;
import ji.streamer.servlet.StandalonePrintWorkerServlet;
import ji.streamer.servlet.StandaloneRedactionWorkerServlet;
import ji.streamer.servlet.TileStreamerServlet;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.documents.DocInfoInternal;
import ji.streamer.servlet.jiDocInfo;
import ji.streamer.servlet.jiDocumentHandlingServlet;
import ji.streamer.servlet.jiInternalDefaultStreamerServlet;
import ji.streamer.servlet.jiServerModuleServlet;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiParameterMap;
import ji.util.jiPropertyMap;
import ji.util.jiStringUtil;
import ji.util.jiSystemInfoUtil;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiBaseUtil;
import valritor.res.jiMsgConstants;

/**
 * The core ViewONE platform servlet.
 */
public class ViewOnePlatformService extends jiServerModuleServlet implements ViewonePlatformServiceInterface {
    public static final String SERVLET_RESOURCEDIR = "WEB-INF";

    public static final String SERVLET_LIBDIRECTORY = SERVLET_RESOURCEDIR + "/lib";

    private static final long serialVersionUID = -7920644287778309557L;

    private static final String PLATFORM_KEY = "Galranix_ViewOnePlatform_Service";
    public static final String GALRANIX_SERVLET = "daejaservlet://";

    /** Suffix applied if first key was already claimed by a different type of object. */
    private static final String PLATFORM_KEY_SUFFIX = "_ECMInterfacing_";

    /** Platform type for the ViewONE Workplace plugin. */
    public static final String WORKPLACE = "Workplace";

    /** Platform type for the ViewONE WorkplaceXT plugin. */
    public static final String WORKPLACE_XT = "WorkplaceXT";

    /** Platform type for the ViewONE Navigator. */
    public static final String NAVIGATOR = "navigator";

    /** Platform type for the ViewONE Redaction platform with default redaction support only, no streamer. */
    private static final String REDACTION_ONLY = "Redaction";
    /** Platform type for the ViewONE FileNet Redaction platform, no streamer. */
    public static final String FILENET_REDACTION_ONLY = "FileNET_Redaction";

    /** Platform type for the ViewONE Streamer Platform. */
    private static final String STREAMER_ONLY = "Streamer";

    private static final String MANUAL_ONLY = "manualConfiguration";

    private static final String MODULE = "module_";
    private static final String DEF_MODULE = "defaultModule";

    /** module code for main or full Streamer module. */
    public static final String STREAMER = "streamer";

    public static final String TILE_STREAMER = "tile";

    public static final String VIRTUAL = "virtual";

    /** Module code for ClientEntryPoint module. */
    public static final String JS_ENTRYPOINT = "com";

    /** Module code for FileServlet module. */
    public static final String FILE = "file";

    /** Module code for ClientResourceServlet module. */
    public static final String RESOURCE = "resource";

    /**
     * Module code for StandalonePrintWorkerServlet module.
     */
    public static final String STANDALONE_PRINT = "standalone_print";

    /**
     * Module code for StandaloneRedactionWorkerServlet module.
     */
    public static final String STANDALONE_REDACTION = "standalone_redaction";

    /**
     * Legacy module code for StandaloneRedactionWorkerServlet module.
     */
    public static final String LEGACY_REDACTION = "redact";

    /** Module code for ViewOneInternalUploadServlet module. */
    public static final String UPLOAD;

    /** Module code for ClientLoggerServlet module. */
    public static final String CLIENT_LOGGER = "clientlog";

    /** Module code for the server environment request. */
    public static final String SERVER_ENV = "serverenv";

    /** Module code for image grabbing. */
    public static final String GRAB_IMAGE = "grabImage";

    /** Module code for StandaloneConversionWorkerServlet module. */
    public static final String STANDALONE_CONVERSION = "standalone_conversion";

    /** Module code for StandaloneAnnotConversionWorkerServlet module. */
    public static final String STANDALONE_ANNOTCONVERSION = "standalone_annotconversion";

    /** Module code for StandaloneDocBuilderServlet module. */
    public static final String DOCBUILDER = "docbuilder";

    /**
     * Set of virtual modules available for this platform.
     */
    public static final List<String> VIRTUAL_MODULES;

    private static final String SLASH_STANDALONE_PRINT = "/" + STANDALONE_PRINT;
    private static final String SLASH_STANDALONE_REDACTION = "/" + STANDALONE_REDACTION;
    private static final String SLASH_STREAMER = "/" + STREAMER;
    private static final String SLASH_STANDALONE_CONVERSION = "/" + STANDALONE_CONVERSION;
    private static final String SLASH_STANDALONE_ANNOTCONVERSION = "/" + STANDALONE_ANNOTCONVERSION;
    private static final String SLASH_LEGACY_REDACTION = "/" + LEGACY_REDACTION;
    private static final String SLASH_DOCBUILDER = "/docbuilder";

    private static final String INSTANCE_NAME = "VIEWONE_PLATFORM_SERVICE_INSTANCE_COUNT";

    static {
        // The AWT toolkit is created once per class load with the system class loader as context
        // loader, so AWT's internal lookups do not bind to the web application's class loader. The
        // previous context loader is restored in the finally block even if toolkit creation fails.
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
            // Initialise the AWT toolkit with the system class loader as context loader.
            Toolkit.getDefaultToolkit();
        } finally {
            thread.setContextClassLoader(loader);
        }

        // UPLOAD must be assigned before VIRTUAL_MODULES is built, because the list includes it;
        // moving this line below the list would put null into the list.
        UPLOAD = ViewOnePlatformModule.UPLOAD.getModuleOp();

        // Add virtual modules.
        VIRTUAL_MODULES = Collections
                .unmodifiableList(Arrays.asList(TILE_STREAMER, JS_ENTRYPOINT, FILE, RESOURCE, UPLOAD, CLIENT_LOGGER,
                        STANDALONE_PRINT, STANDALONE_REDACTION, GRAB_IMAGE, STANDALONE_CONVERSION,
                        STANDALONE_ANNOTCONVERSION, DOCBUILDER));
    }

    private static final String EXTERNAL_RESOURCE_PATH_PARAMNAME = "externalresourcepath";

    public static LicenseProvider overrideLicenseProvider;

    private long maxPayLoadSize = 0L;

    private Map<String, jiHostedServletProxy> opTohostedServletMap;
    private Map<String, jiHostedServletProxy> urlToHostedServletMap;
    private Set<String> modulesAvailable;
    private String defaultModule;
    private boolean traceRequests;
    private HashMap<String, String> moduleAlias;

    private boolean testMode;
    private String platformType;
    private final String actualPlatformKey;
    private jiFilenetAnnotationHandler fnXmlHandler;
    private jiAnnotationHandler iniHandler;

    private final AtomicBoolean ready = new AtomicBoolean();

    private RepositoryDocumentObserver docModifiedObserver;

    private DocInfoCache cache;

    /**
     * Utility method for clients to destroy a service created for a given platform.
     * @param platformKey keys identifying service.
     * @param context overarching servlet context.
     */
    public static synchronized void destroyInstance(String platformKey, ServletContext context) {
        // A null key, or a key holding anything other than a platform service, is ignored.
        if (platformKey != null) {
            Object oldObject = context.getAttribute(platformKey);

            if (oldObject instanceof ViewOnePlatformService) {
                context.removeAttribute(platformKey);
                ((ViewOnePlatformService) oldObject).destroy();
            }
        }
    }

    /**
     * The creation and initialise of a ViewOnePlatformService instance.
     * @param config our servlet config.
     * @param configParams is an optional parameter map.
     * @param platformType is the platform type.
     * @return a service instance.
     * @throws ServletException if error occurs during initialisation.
     */
    public static synchronized ViewOnePlatformService create(ServletConfig config, Map<String, Object> configParams,
            String platformType) throws ServletException {
        ServletContext context = config.getServletContext();

        // See if we have already initialised our servlet
        ViewOnePlatformService service;
        // Create a platform name where appends servlet name to limit to context
        final String platformKey = PLATFORM_KEY + "_" + config.getServletName();

        // Check for any stale keys and ensure we have a clear namespace to use
        String derivedKey = platformKey;
        int count = 0;
        // Bounded search for a usable context key: a live service under the key is reused, a
        // destroyed one is evicted and the key retried, and a foreign object pushes the search
        // onto a suffixed key. After three passes without a free or live slot, null is returned.
        do {
            count++;
            Object existing = context.getAttribute(derivedKey);
            if (existing instanceof ViewOnePlatformService) {
                System.out.println("Existing ViewONEPlatform found in the servlet context");
                service = (ViewOnePlatformService) existing;
                // If 'stale' (shutdown earlier) replace with new object.
                if (service.isServiceAvailable()) {
                    return service;
                } else {
                    context.removeAttribute(derivedKey);
                    // Fall-through to try again
                    System.out.println("Context contained destroyed ViewONEPlatform service object");
                }
            } else if (existing != null) {
                System.out.println(
                        "Object stored with key " + derivedKey + " was not ViewONEPlatform:  " + existing.getClass()
                                .getName());
                // The first clash re-keys to the suffixed form and bumps the counter a second
                // time, so after one foreign object the loop has already used two of its three
                // passes; the new key is looked up straight away so that a free slot is taken on
                // this same pass.
                derivedKey = PLATFORM_KEY + PLATFORM_KEY_SUFFIX + count++;
                // Fall-through to try again
                existing = context.getAttribute(derivedKey);
            }

            // If nothing currently in the context, initialise a new service
            // and store it in the context
            if (existing == null) {
                service = null;
                try {
                    if (configParams != null) {
                        // Passed parameters take over from the servlet config, and server init
                        // tracing is switched off by default for this path before the service is
                        // built.
                        jiLogManager.setServerInitDefaultValue(false);
                        jiPropertyMap easyProperties = new jiCaseInsensitivePropertyMap();
                        easyProperties.putAll(configParams);
                        service = new ViewOnePlatformService(easyProperties, derivedKey);
                    } else {
                        service = new ViewOnePlatformService(derivedKey);
                    }
                    service.setPlatformType(platformType);
                    service.init(config);
                    // The service is published in the context only after init completes, so a
                    // concurrent or later create call never finds a half-initialised instance
                    // under this key.
                    context.setAttribute(derivedKey, service);
                } catch (Throwable initError) {
                    // Cleanup is keyed on the key the failed service was built with, so only an
                    // object stored under that exact key is removed and destroyed.
                    destroyQuietly(context, derivedKey);

                    initError.printStackTrace();
                    throw new ServletException(initError);
                }
                return service;
            }
            // Loop repeat limited to a small number to stop recreate/re-key looping forever
        } while (count < 3);

        return null;
    }

    /**
     * @param platformType the platform type mode to run in.
     */
    private void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    /**
     * The platform type mode running in.
     * @return the platformType
     */
    public String getPlatformType() {
        return platformType;
    }

    /**
     * @return true if the service was initialised successfully and still available (not destroyed)
     */
    private boolean isServiceAvailable() {
        // Ready alone is not enough: a service counts as available only when it also has at least
        // one hosted module.
        return ready.get() && opTohostedServletMap != null && !opTohostedServletMap.isEmpty();
    }

    // Standard non-throws form of destroyInstance
    private static void destroyQuietly(ServletContext context, String derivedKey) {
        try {
            destroyInstance(derivedKey, context);
        } catch (Exception couldNotDestroy) {
            couldNotDestroy.printStackTrace();
        }
    }

    /**
     * Constructor using standard parameters, such as from a servlet config.
     * @param config Configuration parameters
     * @param derivedKey is the key under which the global service instance used for this platform has been stored
     */
    private ViewOnePlatformService(Map<String, Object> config, String derivedKey) {
        super(config);
        this.testMode = "true".equals(config.get("testMode")) || "true".equals(config.get("virtual.testMode"));
        this.actualPlatformKey = derivedKey;
    }

    /**
     * Constructor using standard parameters, such as from a servlet config.
     * @param derivedKey is the key under which we store our global service as service instance.
     */
    private ViewOnePlatformService(String derivedKey) {
        super();
        this.testMode = false;
        this.actualPlatformKey = derivedKey;
    }

    /** A key identifying this platform in the servlet context. */
    public String getPlatformId() {
        return actualPlatformKey;
    }

    /**
     * Process a GET request.
     * @param request user request
     * @param response response to request
     * @throws ServletException error handling request.
     * @throws IOException problem sending response.
     */
    public void doGetRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Process a POST request.
     * @param request user request
     * @param response response to request
     * @throws ServletException error handling request.
     * @throws IOException problem sending response.
     */
    public void doPostRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * Init servlet, to be overridden by subclass, with it's own additional initialisation calling super.init()
     * @param config servlet configuration
     * @exception ServletException error during initialisation.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        try {
            jiLogManager.setLoading(true);

            // The maps are created fresh on each init, before super.init, which calls
            // initSubParameters and fills them.
            opTohostedServletMap = new HashMap<>();
            modulesAvailable = new HashSet<>();
            urlToHostedServletMap = new HashMap<>();
            moduleAlias = new HashMap<>();

            // Check whether we are running in a test mode.
            testMode = "true".equalsIgnoreCase(config.getInitParameter("testMode")) || "true"
                    .equalsIgnoreCase(config.getInitParameter("virtual.testMode"));
            if (testMode) {
                System.out.println("WARNING: ViewONEPlatform is running in test mode. ");
            }
            // Check for virtual modules
            String virtualAlias = config.getInitParameter("virtualAlias");

            // Virtual aliasing is enabled either by a servlet name containing ".navigator" or by
            // an explicit virtualAlias parameter; with no parameter the alias defaults to
            // "virtual". This runs before super.init because module configs built during that call
            // read the alias map.
            if (config.getServletName().indexOf(".navigator") != -1 || virtualAlias != null) {

                if (virtualAlias == null) {
                    virtualAlias = VIRTUAL;
                }

                for (String op : VIRTUAL_MODULES) {
                    moduleAlias.put(op, virtualAlias);
                    if (jiLogManager.isServerInitTracing()) {
                        jiLogManager.logText(parentId, "Virtual module alias configured:  " + op + " = " + virtualAlias);
                    }
                }
            }
            super.init(config);
            jiLogManager.logText(parentId,
                    "ViewOnePlatformService starting via init (already ready: " + ready.get() + ") for " + getParentId()
                            + ": " + hashCode());

            // Update location used by ImageIO for caching
            File workingDir = new File(servletWorkingPath);
            workingDir.mkdirs();
            if (workingDir.isDirectory()) {
                ImageIO.setCacheDirectory(workingDir);
            }

            // Configure the platform installer factories with the external resource path.
            String externalResourcePathString = jiPropertyUtil
                    .getString(getConfigurationProperties(), EXTERNAL_RESOURCE_PATH_PARAMNAME, null);

            // The installer factories are static and set up only by the first instance that finds
            // them unconfigured, so later instances cannot change their root path.
            if (!PlatformInstallerFactory.isConfigured()) {
                PlatformInstallerFactory.setRootPath(externalResourcePathString);
                PlatformInstallerFactory.setInstaller(new InsoExportPlatformInstaller());
            }
            if (!PDFRedactionPlatformInstallerFactory.isConfigured()) {
                PDFRedactionPlatformInstallerFactory.setRootPath(externalResourcePathString);
                PDFRedactionPlatformInstallerFactory.setInstaller(new jiPDFRedactionPlatformInstaller());
            }

            initializeRepositoryObjectCache();
        } finally {
            // Set to ready, even if init fails, so that destroy still runs.
            jiLogManager.setLoading(false);
            this.ready.set(true);
            createOrIncrementInstances(getServletContext());
        }
    }

    private void initializeRepositoryObjectCache() {
        // Expiry for the repository object cache, in milliseconds, defaulting to 120s with 5000 ms
        // as the lower bound passed to the helper.
        long expiryMs = jiPropertyUtil.getTime(getConfigurationProperties(), "autoRedactionCacheExpiryTime",
                SizeUnitTime.MILLISECONDS, "120s", "5000", null);

        RepositoryObjectCacheFactory.initialize(expiryMs);
    }

    /**
     * Counts live instances in the servlet context so shared resources are torn down only when the
     * last one goes. A missing or non-Integer attribute restarts the count at 1.
     */
    private static synchronized void createOrIncrementInstances(ServletContext servletContext) {
        Object t = servletContext.getAttribute(INSTANCE_NAME);
        if (t != null && t instanceof Integer) {
            servletContext.setAttribute(INSTANCE_NAME, ((Integer) t).intValue() + 1);
        } else {
            servletContext.setAttribute(INSTANCE_NAME, 1);
        }
    }

    /**
     * Returns true when this was the last instance, or when no count is present, which tells
     * destroy to release shared resources. For example a count of 2 becomes 1 and returns false; a
     * count of 1 removes the attribute and returns true.
     */
    private static synchronized boolean decrementOrRemoveInstance(ServletContext servletContext) {
        Object t = servletContext.getAttribute(INSTANCE_NAME);
        if (t != null && t instanceof Integer) {
            int i = ((Integer) t).intValue() - 1;
            if (i <= 0) {
                servletContext.removeAttribute(INSTANCE_NAME);
                return true;
            } else {
                servletContext.setAttribute(INSTANCE_NAME, i);
                return false;
            }
        }
        return true;
    }

    /**
     * doOptions handler; requests with an op are delegated to the module.
     * @param req request
     * @param resp response
     * @throws ServletException on error handling request
     * @throws IOException on I/O error
     */
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String op = getOp(req);
        if ((op) == null) {
            super.doOptions(req, resp);
        } else {
            // Delegate requests to appropriate sub module
            handleRequest(req, resp);
        }
    }

    /**
     * All server requests from clients are routed through here
     * @param req is the user's request.
     * @param resp is the user's response.
     * @throws ServletException if failure occurs.
     * @throws IOException if failure occurs.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // "platform" and "showerror" are answered here for GET only; every other op is processed
        // as a POST.
        String op = getOp(req);
        if ("platform".equals(op)) {
            handlePlatformDebug(req, resp);

        } else if (op == null) {
            // Default server page
            super.doGet(req, resp);

        } else if ("showerror".equals(op)) {
            handleStartupError(req, resp);

            // Handle as a post
        } else {
            doPost(req, resp);
        }
    }

    // Handle op=platform
    private void handlePlatformDebug(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        addServerHeaders(req, resp, true);
        resp.setContentType("text/html; charset=UTF-8");

        // Provide extended request analysis
        if (jiLogManager.isTrace(TraceParameter.TRACE_PLATFORM)) {
            jiHttpRequestUtil.analyze(req, this, true, true, true, true, true);
        }

        // Capture any operation, present when use testMode.
        String op = req.getParameter("viewoneOp");

        PrintWriter out = new PrintWriter(resp.getOutputStream(), true);
        out.print(getServletInfo() + "\n");

        // The viewoneOp actions only run in test mode; outside test mode this page just prints the
        // server information.
        if (testMode && op != null) {
            System.out.println("ViewONE testMode op = " + op);
            ServletContext context = req.getSession().getServletContext();
            if ("removePlatformFromContext".equalsIgnoreCase(op)) {
                // If testMode, clear service from context, simulate unload or
                // restart.
                Object possible = context.getAttribute(actualPlatformKey);
                if (possible instanceof ViewOnePlatformService) {
                    context.removeAttribute(actualPlatformKey);
                    System.out.println("ViewONEPlatform removed from servlet context.");
                }
            } else if ("shutdownplatform".equalsIgnoreCase(op)) {
                ViewOnePlatformService.destroyInstance(actualPlatformKey, context);
                System.out.println("ViewONEPlatform destroyed. ");
            } else if ("shutdownPlatformLeaveInContext".equalsIgnoreCase(op)) {
                // Call the service's destroy method directly, leaving it in the context.
                this.destroy();
                System.out.println("ViewONEPlatform destroyed, but left in context.");
            } else if ("purgeplatform".equalsIgnoreCase(op)) {
                System.out.println("purging platform.");

                // Destroy every platform service stored in the context.
                Enumeration<?> attributes = context.getAttributeNames();
                Object attributeObj = null;
                String propName = null;
                while (attributes.hasMoreElements()) {
                    attributeObj = attributes.nextElement();
                    propName = attributeObj.toString();
                    Object obj = context.getAttribute(propName);

                    try {
                        if (obj instanceof ViewOnePlatformService) {
                            System.out.println("Destroying " + attributeObj);

                            ((ViewOnePlatformService) obj).destroy();
                        }
                    } catch (Throwable sdError) {
                        System.out.println("Error shutting down ViewONEPlatform in testMode: " + propName);
                        sdError.printStackTrace();
                    }
                }
            } else if ("invalidateDoc".contentEquals(op)) {
                // The trace logger is bound to this thread only for the notification and is
                // cleared in the finally block so it does not leak to later requests on the same
                // thread.
                TraceLoggerLocal.setLogger(new TraceLoggerImpl(this, "TRACE_CACHE ", TraceParameter.TRACE_CACHE));
                TraceLoggerLocal.log(() -> "ViewOnePlatform.handlePlatformDebug: invalidateDoc");

                try {
                    getDocumentObserver().logState("pre notify ");

                    getDocumentObserver().notifyListenersThatDocumentModifed(req.getParameter("docId"));
                    getDocumentObserver().logState("post notify ");
                } finally {
                    TraceLoggerLocal.clearLogger();
                }

                resp.setHeader("Cache-Control", "no-store");
            }
            System.out.println("Post operation: viewoneOp= " + op);
            jiHttpRequestUtil.analyze(req, this, false, false, false, false, true);
        }
        out.flush();
        resp.flushBuffer();
    }

    /**
     * Handles POST requests, and GET requests forwarded from doGet, by delegating to the module for the op.
     * @param req user POST request.
     * @param resp to send response to.
     * @throws ServletException on misc. error
     * @throws IOException on I/O error
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The request id combines the servlet name with the request's hash code and is used to
        // register the request with the protocol handler for the duration of the call.
        String requestID = getServletName() + '/' + req.hashCode();

        // Track the request so it can be unregistered afterwards
        Handler.registerRequest(requestID, req, resp);

        // Associate the client id with this thread for logging.
        jiHttpRequestUtil.setClientIdForThread(req, parentId);
        try {
            String contentType = req.getHeader("Content-Type");
            // Every request is wrapped so reads beyond maxPayLoadSize are rejected; a zero limit
            // means init has not set one.
            HttpServletRequest request = new ViewOneHttpServletRequestWrapper(req, maxPayLoadSize);
            // Multipart form posts take the upload path, and all other bodies go straight to
            // module dispatch.
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                handleMultipartRequest(request, resp);
            } else {
                handleRequest(request, resp);
            }
        } catch (Exception anyError) {
            jiLogManager.handleException(parentId, anyError);
        } finally {
            // The thread's client id is cleared in all cases so pooled threads do not carry it
            // into the next request.
            jiLogManager.setClientIdForThread(null);

            if (requestID != null) {
                try {
                    Handler.unRegisterRequest(requestID);
                } catch (Exception stateException) {
                    jiLogManager.handleException(parentId, stateException);
                }
            }
        }
    }

    /**
     * Provides a startup error message to the user.
     * @param req request
     * @param resp response
     * @throws IOException if failure sending response
     */
    protected void handleStartupError(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Script requests get a JavaScript alert, others an HTML page
        boolean alert = "com.ibm.dv.client.VirtualViewer".equals(req.getParameter("source_op"))
                || req.getServletPath().indexOf("v1files") != -1
                || req.getQueryString().indexOf("viewer.js") != -1;

        StringBuffer buf = new StringBuffer();
        if (alert) {
            buf.append("window.alert('");
        } else {
            buf.append("<!DOCTYPE html>")
                    .append("<html><body>")
                    .append("<div style=\"padding: 1pt;\"><h1>");
        }

        buf.append(getServerLicenseName());
        buf.append(" version:  ").append(getUserFullVersion());

        if (!alert) {
            buf.append("</h1>");
            buf.append("<h3>");
        }

        if (alert) {
            buf.append("\\n");
        }

        if (alert) {
            buf.append("');");
        } else {
            buf.append("</h3>");
            buf.append("</div>");
            buf.append("</body></html>");
        }

        addServerHeaders(req, resp, true);
        PrintWriter out = new PrintWriter(resp.getOutputStream(), true);
        out.println(buf);
    }

    /** Shuts down the hosted modules and releases shared resources once the last instance is gone. */
    @Override
    public synchronized void destroy() {
        jiLogManager.logText(parentId,
                "ViewOnePlatformService shutting down via destroy (was ready: " + ready + ") for " + getParentId()
                        + ": " + hashCode());

        // The compare-and-set makes destroy run its shutdown path at most once per ready cycle,
        // even when called both by the context helper and by the container.
        if (ready.compareAndSet(true, false)) {
            try {
                jiLogManager.logText(parentId, "ViewOnePlatformService shutting down.");

                // Destroy the hosted servlet proxies, so that errors do not
                // stop the service from shutting down.
                if (!opTohostedServletMap.isEmpty()) {
                    jiHostedServletProxy proxy = null;
                    for (Iterator<jiHostedServletProxy> iter = opTohostedServletMap.values().iterator(); iter
                            .hasNext();) {
                        proxy = iter.next();
                        iter.remove();
                        try {
                            if (proxy != null) {
                                proxy.destroy();
                            }
                        } catch (Throwable destroyError) {
                            jiLogManager.handleException(parentId, destroyError);
                        }
                    }
                }

                super.destroy();
                
                RepositoryObjectCacheFactory.destroy();
            } finally {
                try {
                    // The document cache and server-wide resources are released only by the last
                    // live instance, so several servlets in one context share them until the final
                    // destroy.
                    if (decrementOrRemoveInstance(getServletContext())) {
                        if (cache != null) {
                            cache.releaseResources(getServletContext());
                            cache = null;
                        }

                        jiServerDestroyer.destroy();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {

                    // The log writer for this parent id is removed last, after the final shutdown
                    // message has been written through it.
                    jiLogManager.logText(parentId, "ViewOnePlatformService now shut down for " + getParentId() + ": "
                            + hashCode());

                    jiLogManager.removeLogWriter(parentId);
                }
            }
        } else {
            jiLogManager.logText(parentId, "Attempt to destroy " + getParentId() + ": " + hashCode()
                    + " prevented. It has already been destroyed");
        }
    }

    // Handles each request
    private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String op = getOp(req);

        // Ensure MIME type sniffing is turned off in browsers
        resp.setHeader("X-Content-Type-Options", "nosniff");

        // Rules below determine which requests are directed to our sub modules
        if ("platform".equals(op)
                && jiLogManager.isTrace(TraceParameter.TRACE_PLATFORM)) {
            // Delegate a 'op=platform' request on tracing to dedicated platform handler.
            handlePlatformDebug(req, resp);
        } else if (modulesAvailable.contains(op)) {
            // Invoke the requested sub module.
            jiHostedServletProxy proxy = opTohostedServletMap.get(op);
            if (proxy != null) {
                // Answer X-WPC platform checks without invoking the module.
                if (req.getHeader("X-WPC") != null && checkPlatforms(req.getHeader("X-WPC"), false)) {
                    resp.setHeader("X-WPC", "false");
                    resp.setStatus(HttpServletResponse.SC_OK);
                    return;
                }
                try {
                    proxy.service(req, resp);
                } catch (PayLoadSizeException e) {
                    jiLogManager.handleException(this.parentId, e);
                    resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
                }
            } else {
                log("ERROR: valid module request, but no module loaded for " + op);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } else {
            log("ERROR: invalid request, no module available for " + op);
            jiHttpRequestUtil.analyze(req, this, true, true, true, false, false);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    /**
     * Returns true only when every listed code is a mismatch; the checks are evaluated first so
     * every code is examined. For example "w,64" on 64-bit Linux gives true for "w" but false for
     * "64", so the result is false.
     */
    private boolean checkPlatforms(String platforms, boolean returnState) {
        boolean result = true;

        String delimiter = ",";
        if (platforms.contains(delimiter)) {
            String[] splitPlatforms = platforms.split(delimiter);
            for (int x = 0; x < splitPlatforms.length; x++) {
                result = checkPlatform(splitPlatforms[x], returnState) && result;
            }
        } else {
            result = checkPlatform(platforms, returnState);
        }

        return result;
    }

    /**
     * Returns true when this server does not match the code; unknown codes return returnState
     * unchanged, which callers pass as false.
     */
    private boolean checkPlatform(String platformCode, boolean returnState) {
        if ("w".equals(platformCode)) {
            if (!jiSystemInfoUtil.isWindows()) {
                returnState = true;
            }
        } else if ("l".equals(platformCode)) {
            if (!jiSystemInfoUtil.isLinux()) {
                returnState = true;
            }
        } else if ("s".equals(platformCode)) {
            if (!jiSystemInfoUtil.isSolaris()) {
                returnState = true;
            }
        } else if ("a".equals(platformCode)) {
            if (!jiSystemInfoUtil.isAIX()) {
                returnState = true;
            }
        } else if ("32".equals(platformCode)) {
            // Relies on the sun.arch.data.model system property being set by the JVM.
            if (!System.getProperty("sun.arch.data.model").equals("32")) {
                returnState = true;
            }
        } else if ("64".equals(platformCode)) {
            if (!System.getProperty("sun.arch.data.model").equals("64")) {
                returnState = true;
            }
        }

        return returnState;
    }

    // Handles each request where is pay-load is a multi-part *may* also be
    // binary upload.
    private void handleMultipartRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpServletRequest request = req;
        ViewOneMimeControlRequest controlReq = null;
        String op = null;

        // Guard against MIME type sniffing, not over-ridden by any submodules.
        resp.setHeader("X-Content-Type-Options", "nosniff");
        try {
            jiControlContentHandlerFactory factory = new jiControlContentHandlerFactory(parentId, request,
                    "iviewProControlDoc_");
            // Receiver that uploads the multipart content to the control document held in the session
            jiMultipartReceiver mr = new jiMultipartReceiver(parentId, factory, this) {
                @Override
                public String getOpModule() throws IOException {
                    return jiMultipartReceiver.getOpModule(request.getParameter("op"));
                }

                @Override
                public void handleMultipartInput(InputStream stream) throws Exception {
                    // With tracing on, the stream is echoed so the raw multipart input is logged
                    // while it is read.
                    if (trace) {
                        stream = echoInputStream(stream);
                    }
                    multipart = new jiMultipartParser(this, logger, parentId).readContent(headers, stream, true);
                    String docId = request.getParameter("docId");
                    if (docId == null) {
                        throw new IOException("Unknown doc id: " + docId);
                    }
                    // The control document must already be in the session under
                    // "iviewProControlDoc_" plus the doc id; otherwise the upload is refused.
                    jiControlDoc controlDoc = (jiControlDoc) request.getSession()
                            .getAttribute("iviewProControlDoc_" + docId);
                    if (controlDoc == null) {
                        throw new IOException("Unable to find document for doc id ref: " + docId);
                    }
                    Uploader uploader = new DirectUploader(docId, null);
                    UploadServletMetadata metadata = new UploadServletMetadata(docId,
                            controlDoc.getSourceFilename(), controlDoc.getMimeType(),
                            UploadServletMetadata.NO_AUTO_REDACTION_URI, null, null, null);
                    metadata.setUserUpload(true);
                    jiHostedServletProxy uploadProxy = ViewOnePlatformService.this.opTohostedServletMap
                            .get(getOpModule());
                    jiFileRead tempFile = new jiFileImpl(controlDoc.getTempFile().toString(), false, true, 4096,
                            ViewOnePlatformService.this.getParentId(), false, false, false);
                    try {
                        uploader.upload(tempFile,
                                ((jiDocumentHandlingServlet) uploadProxy.getServlet()).getDocInfos(), metadata,
                                logger);
                        controlDoc.setUploaded();
                    } catch (Exception uploadError) {
                        controlDoc.setInvalid();
                        throw uploadError;
                    } finally {
                        jiIOUtil.closeQuietly(tempFile);
                        tempFile.delete(ViewOnePlatformService.this.getParentId());
                    }
                }
            };

            // rediscover op
            op = mr.getOpModule();
            // An op with no loaded module is refused, except for serverenv, which is answered with
            // the list of loaded module ops under "serverfuncsavailable".
            if (op == null || !modulesAvailable.contains(op)) {

                // Only the server environment request is answered without a module.
                if (!SERVER_ENV.equals(op)) {
                    String message = "Module not available:  " + op;
                    throw new jiInvalidClientRequestException(message);
                } else {
                    addServerHeaders(req, resp, false);
                    jiMultipartResponse multiResponse = new jiMultipartResponse(parentId, factory, this, resp);

                    String serviceOffering = "getserverfuncs";
                    multiResponse.setServiceProvided(serviceOffering);

                    // Information on available server functions
                    for (String func : opTohostedServletMap.keySet()) {
                        multiResponse.addFormData("serverfuncsavailable", func);
                    }

                    multiResponse.sendResponse();
                }
            } else {
                mr.setHeaders(jiServerMimeHeaderFactory.buildHttpHeaders(req));
                mr.setTrace(traceRequests);
                InputStream in = request.getInputStream();
                // The whole body is read and uploaded before the module is checked, so the upload
                // has already happened even when the module cannot handle multipart.
                mr.handleMultipartInput(in);

                jiHostedServletProxy proxy = opTohostedServletMap.get(op);
                if (proxy == null || !proxy.isMultipartHandler()) {
                    // Invalid service available
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                } else {
                    addServerHeaders(req, resp, true);
                    // Add additional parts to control request
                    controlReq = new ViewOneMimeControlRequest(parentId, req, resp, this, traceRequests, mr, factory,
                            (jiDocumentHandlingServlet) proxy.getServlet());

                    proxy.handleMultipartRequest(req, resp, controlReq);
                }
            }

        } catch (PayLoadSizeException payloadException) {
            // Exceeded max payload size
            jiLogManager.handleException(this.parentId, payloadException);
            // The cause of a payload-size exception is expected to be a ServiceException, which
            // supplies the localized message.
            String msg = jiServerUtil.getLocalizedErrorMessage(
                    (ServiceException) payloadException.getCause(),
                    getClientLanguage(req),
                    this.parentId);

            resp.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, msg);
        } catch (AccessControlException acl) {
            log((op == null) ? "Access control error " : "Access control error for op " + op, acl);
            resp.addHeader("X-Server-Error", "Access denied");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (Exception e) {
            log((op == null) ? "Request error " : "Request error for op " + op, e);

            // Send a short error response; the detail is in the log.
            resp.addHeader("X-Server-Error", "Error occurred");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Request encountered and error.");
        } finally {
            // The control request is closed even when handling fails; a close error is only
            // logged.
            try {
                if (controlReq != null) {
                    controlReq.close();
                }
            } catch (Exception closeError) {
                jiLogManager.handleException(parentId, closeError);
            }
        }
    }

    /**
     * @param prop properties that may declare the platform type.
     */
    private void setupPlatformType(jiPropertyMap prop) {
        // Platform type falls back to the context display name, and an explicit "platform"
        // property overrides both; a leading slash is removed so a context path such as
        // "/navigator" matches NAVIGATOR.
        if (platformType == null) {
            ServletContext context = getServletContext();
            if (context != null) {
                platformType = context.getServletContextName();
            }
        }
        // A platform parameter declares the platform type explicitly,
        // rather than relying on the context name.
        platformType = jiPropertyUtil.getString(prop, "platform", platformType);

        // Strip a leading / from platform type if provided to us there
        if (platformType != null && platformType.startsWith("/")) {
            platformType = platformType.substring(1);
        }

    }

    /**
     * Can optionally be overridden by subclasses.
     * @param servletConfig wrapper of the init parameters
     * @throws jiServerModuleException if a serious error occurs.
     * @throws ServletException upon config error
     */
    @Override
    protected void initSubParameters(ServletConfig servletConfig) throws jiServerModuleException, ServletException {
        // Existing parameters take priority over the defaults set below.
        jiCaseInsensitivePropertyMap configProperties = new jiCaseInsensitivePropertyMap(getConfigurationProperties());

        setupPlatformType(configProperties);

        jiLogger trace = null;
        if (jiLogManager.isServerInitTracing()) {
            trace = jiLogManager.getLogger(parentId);
        }

        if (trace != null) {
            trace.log("Initialising sub-parameters: configProperties map size: " + configProperties.size()
                    + " (before adding module parameters)");
        }

        // Largest accepted request payload, defaulting to 100mb with 10 as the lower bound; it is
        // read before any module loads and is applied by the request wrapper in doPost.
        this.maxPayLoadSize = jiPropertyUtil.getSize(getConfigurationProperties(), "maxPayLoadSize", SizeUnitByte.BYTES,
                "100mb", "10", trace);

        // Each platform type selects its own set of default modules. "manualConfiguration" adds
        // none, so only explicitly configured modules and the filter module are loaded.
        if (NAVIGATOR.equals(platformType)) {
            // Navigator defaults, applied unless the modules are configured individually
            if (trace != null) {
                trace.log("Loading Navigator default settings");
            }

            setDefault(configProperties, MODULE + STANDALONE_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + LEGACY_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + UPLOAD, GALRANIX_SERVLET + ViewOneInternalUploadServlet.class.getName(),
                    trace);
            setDefault(configProperties, MODULE + STREAMER,
                    GALRANIX_SERVLET + jiInternalDefaultStreamerServlet.class.getName(), trace);

            // Printing
            setDefault(configProperties, MODULE + STANDALONE_PRINT,
                    GALRANIX_SERVLET + StandalonePrintWorkerServlet.class.getName(), trace);

            // Format conversions
            setDefault(configProperties, MODULE + STANDALONE_CONVERSION,
                    GALRANIX_SERVLET + StandaloneConversionWorkerServlet.class.getName(), trace);

            // Annotation conversions
            setDefault(configProperties, MODULE + STANDALONE_ANNOTCONVERSION,
                    GALRANIX_SERVLET + StandaloneAnnotConversionWorkerServlet.class.getName(), trace);

            // Required for docbuilder
            setDefault(configProperties, MODULE + DOCBUILDER,
                    GALRANIX_SERVLET + StandaloneDocBuilderServlet.class.getName(), trace);

        } else if (WORKPLACE.equals(platformType) || WORKPLACE_XT.equals(platformType)) {
            setDefault(configProperties, MODULE + STANDALONE_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + LEGACY_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + UPLOAD, GALRANIX_SERVLET + ViewOneInternalUploadServlet.class.getName(),
                    trace);
            setDefault(configProperties, MODULE + STREAMER,
                    GALRANIX_SERVLET + jiInternalDefaultStreamerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + STANDALONE_PRINT,
                    GALRANIX_SERVLET + StandalonePrintWorkerServlet.class.getName(), trace);
        } else if (REDACTION_ONLY.equals(platformType) || FILENET_REDACTION_ONLY.equals(platformType)) {

            // Redaction modules only, no streamer
            setDefault(configProperties, MODULE + STANDALONE_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + LEGACY_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + UPLOAD, GALRANIX_SERVLET + ViewOneInternalUploadServlet.class.getName(),
                    trace);
            // Set up the default module to be standalone_redaction
            setDefault(getConfigurationProperties(), DEF_MODULE, STANDALONE_REDACTION, trace);
        } else if (STREAMER_ONLY.equals(platformType)) {

            // Set up the streamer alone as the default, and the only module available.
            setDefault(configProperties, MODULE + STREAMER,
                    GALRANIX_SERVLET + jiInternalDefaultStreamerServlet.class.getName(), trace);
            setDefault(getConfigurationProperties(), DEF_MODULE, STREAMER, trace);
        } else if (!MANUAL_ONLY.equals(platformType)) {
            // No specific platform and not manual: apply the full set of defaults

            setDefault(configProperties, MODULE + UPLOAD, GALRANIX_SERVLET + ViewOneInternalUploadServlet.class.getName(),
                    trace);
            setDefault(configProperties, MODULE + STREAMER,
                    GALRANIX_SERVLET + jiInternalDefaultStreamerServlet.class.getName(), trace);

            setDefault(configProperties, MODULE + STANDALONE_PRINT,
                    GALRANIX_SERVLET + StandalonePrintWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + LEGACY_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + STANDALONE_REDACTION,
                    GALRANIX_SERVLET + StandaloneRedactionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + STANDALONE_CONVERSION,
                    GALRANIX_SERVLET + StandaloneConversionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + STANDALONE_ANNOTCONVERSION,
                    GALRANIX_SERVLET + StandaloneAnnotConversionWorkerServlet.class.getName(), trace);
            setDefault(configProperties, MODULE + DOCBUILDER,
                    GALRANIX_SERVLET + StandaloneDocBuilderServlet.class.getName(), trace);
        }

        // The filter module is configured for every platform type
        setDefault(configProperties, "module_filter",
                GALRANIX_SERVLET + FilterServlet.class.getName(), trace);

        if (trace != null) {
            trace.log(
                    "Initialising sub-parameters: creating the maps containing configParameters and case-insensitive properties");
        }

        // Collect all module_ entries from the configuration.
        jiParameterMap mapOfCaseSenstiveParameters = new jiParameterMap();
        mapOfCaseSenstiveParameters.putAll(configProperties);
        jiPropertyMap mapCaseInsensitiveMap = new jiCaseInsensitivePropertyMap(
                mapOfCaseSenstiveParameters.getPrefixedParameters(MODULE));

        this.traceRequests = configProperties.getBooleanProperty("traceRequest", false);
        // Default module (ie for redaction usage)
        defaultModule = jiPropertyUtil.getString(getConfigurationProperties(), DEF_MODULE, null);

        // Load all modules
        if (!mapCaseInsensitiveMap.isEmpty()) {
            String moduleName = null;
            String url = null;
            jiServletConfig newConfig = null;
            jiHostedServletProxy proxy = null;
            // Loop around all module_ entries viewing values as daejaservlet:// urls to
            // instantiate modules from.
            for (String name : (Set<String>) (Set) mapCaseInsensitiveMap.keySet()) {
                moduleName = name;
                url = mapCaseInsensitiveMap.getProperty(name, null);
                newConfig = new jiServletConfig(moduleName, getModuleAlias(moduleName), servletConfig,
                        getConfigurationProperties());
                if (trace != null) {
                    trace.log("Initialising " + moduleName + " host:  " + url);
                }
                // Where a single host may have multiple usages
                if (urlToHostedServletMap.containsKey(url)) {
                    opTohostedServletMap.put(moduleName, urlToHostedServletMap.get(url));
                    modulesAvailable.add(moduleName);
                } else {
                    try {
                        proxy = buildServletProxy(moduleName, newConfig, url);

                        if (proxy.getServlet() instanceof HasParentServlet) {
                            ((HasParentServlet) proxy.getServlet()).setParentServlet(this);
                        }
                        opTohostedServletMap.put(moduleName, proxy);
                        urlToHostedServletMap.put(url, proxy);
                        modulesAvailable.add(moduleName);
                    } catch (ServletException throwable) {
                        throw throwable;
                    } catch (Exception serverModuleError) {
                        // Log and continue without this module.
                        jiLogManager.handleException(parentId, serverModuleError);
                    }
                }
            }
        }
    }

    /**
     * Build the hosted servlet, currently only Galranix servlet protocol is support to host a servlet.
     * @param moduleId associated with servlet.
     * @param newConfig for servlet
     * @param hostUrl for servlet in question
     * @return the loaded servlet, or null if the URL is not a daejaservlet URL
     * @throws ServletException see getStatus() for error details.
     */
    private jiHostedServletProxy buildServletProxy(String moduleId, jiServletConfig newConfig, String hostUrl)
            throws ServletException {
        HttpServlet srvlt = null;
        jiHostedServletProxy retVal = null;
        try {
            // Only the daejaservlet protocol is handled
            if (hostUrl.startsWith("daejaservlet")) {
                // The url host is the class name of the servlet to load.
                URL url = ControlServletURLFactory.getURL(hostUrl);
                if (url != null) {
                    srvlt = createServlet(url.getHost());

                    // The license provider and parent servlet must be injected before init,
                    // because the hosted servlet may use them during its own initialisation.
                    if (srvlt instanceof RequiresLicenseProvider) {
                        ((RequiresLicenseProvider) srvlt).setLicenseProvider(licenseProvider);
                    }
                    if (srvlt instanceof HasParentServlet) {
                        ((HasParentServlet) srvlt).setParentServlet(this);
                    }
                    srvlt.init(newConfig);

                    // Register the servlet with the protocol handler under the proxy name
                    String proxyName = url.getHost() + "/" + this.getServletName();
                    retVal = new jiHostedServletProxy(proxyName, (srvlt instanceof MultipartHandlerService));
                    Handler.registerServlet(proxyName, srvlt);
                } else {
                    // Invalid galranix servlet URL
                    throw new ServletException("Invalid URL or missing resources:  " + hostUrl
                            + ".  Add java option to startup script:  -Djava.protocol.handler.pkgs=ji.server.protocol");
                }
            }

        } catch (Exception initError) {
            try {
                if (initError instanceof ServletException) {
                    throw (ServletException) initError;
                } else {
                    throw new ServletException("Unable to load servlet for " + hostUrl, initError);
                }
            } finally {
                if (srvlt != null) {
                    // Quietly close on error
                    srvlt.destroy();
                }
            }
        }

        return retVal;
    }

    /**
     * Create servlet to use from URL, ie class name hosted in servlet URL.
     * @param clsName that represents the servlet created.
     * @return the servlet, note type servlet (as distinct from proxy) requires clsName referring to subclass of
     *         HttpServlet.
     * @throws IllegalArgumentException if clsName is invalid.
     */
    private HttpServlet createServlet(String clsName) {
        Class<?> svltClass = null;
        HttpServlet newSrv = null;
        try {
            svltClass = Class.forName(clsName);
            newSrv = (HttpServlet) svltClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(clsName + " is not a subclass of javax.servlet.http.HttpServlet");
        }
        return newSrv;
    }

    /**
     * Sets default properties, which can be extended by subclasses.
     * @param defaultProperties the base default properties to set values on for none existing properties.
     * @param trace a trace.
     */
    @Override
    protected void setDefaultProperties(jiCaseInsensitivePropertyMap defaultProperties, jiLogger trace) {
        // Ensure any globally applied defaults also applied.
        super.setDefaultProperties(defaultProperties, trace);

        // Platform type is resolved here as well because default properties are set up before
        // initSubParameters runs.
        setupPlatformType(defaultProperties);

        // Streamer-only and redaction-only platforms get none of the client-facing modules (file,
        // com, resource, tile, clientlog) and do not default to the file module.
        if (!STREAMER_ONLY.equals(platformType) && !REDACTION_ONLY.equals(platformType)
                && !FILENET_REDACTION_ONLY.equals(platformType)) {
            // Set up default module and aliases
            setDefault(defaultProperties, "defaultModule", FILE, trace);

            setDefault(defaultProperties, "module_file", GALRANIX_SERVLET + FileServlet.class.getName(), trace);
            setDefault(defaultProperties, "module_com",
                    GALRANIX_SERVLET + ClientEntryPointServlet.class.getName(), trace);
            setDefault(defaultProperties, "module_resource",
                    GALRANIX_SERVLET + ClientResourceServlet.class.getName(), trace);
            setDefault(defaultProperties, "module_tile",
                    GALRANIX_SERVLET + TileStreamerServlet.class.getName(), trace);
            setDefault(defaultProperties, "module_clientlog",
                    GALRANIX_SERVLET + ClientLoggerServlet.class.getName(), trace);
        }
    }

    /**
     * Return the name of the server as marketed.
     * @return the name.
     */
    @Override
    protected String getServerLicenseName() {
        return "ViewONE Platform";
    }

    /**
     * Returns the operation on a request used to trigger service offering.
     * @param request user request.
     * @return the operation on a request used to trigger service offering.
     */
    private String getOp(HttpServletRequest request) {
        String op = jiMultipartReceiver.getOpModule(request.getParameter("op"));

        if (op == null) {
            // Path info is preferred, with the servlet path used when the servlet is mapped
            // without a trailing wildcard.
            String path = request.getPathInfo();
            if (path == null) {
                path = request.getServletPath();
            }

            // All four script paths are routed to the client entry point module.
            if ("/viewone.js".equals(path)) {
                // Handle ViewONE client Script request via special path:  /viewone.js
                op = JS_ENTRYPOINT;
            } else if ("/viewone-api.js".equals(path)) {
                // Handle ViewONE client Script request via special path:  /viewone-api.js
                op = JS_ENTRYPOINT;
            } else if ("/pdf.js".equals(path)) {
                // Handle ViewONE client Script request via special path:  /pdf.js
                op = JS_ENTRYPOINT;
            } else if ("/pdf.worker.js".equals(path)) {
                // Handle ViewONE client Script request via special path:  /pdf.worker.js
                op = JS_ENTRYPOINT;
            } else if (SLASH_STANDALONE_PRINT.equals(path)) {
                // Handle request via special path:  /standalone_print
                op = STANDALONE_PRINT;
            } else if (SLASH_STANDALONE_REDACTION.equals(path)) {
                // Handle request via special path:  /standalone_redaction
                op = STANDALONE_REDACTION;
            } else if (SLASH_STREAMER.equals(path)) {
                // Handle request via special path:  /streamer
                op = STREAMER;
            } else if (SLASH_STANDALONE_CONVERSION.equals(path)) {
                op = STANDALONE_CONVERSION;
            } else if (SLASH_STANDALONE_ANNOTCONVERSION.equals(path)) {
                op = STANDALONE_ANNOTCONVERSION;
            } else if (SLASH_LEGACY_REDACTION.equals(path)) {
                op = LEGACY_REDACTION;
            } else if (SLASH_DOCBUILDER.equals(path)) {
                op = DOCBUILDER;
            }
        }

        // Fall back to the default module if one is set up and no op
        // specified
        if (op == null && defaultModule != null) {
            op = defaultModule;
        }
        return op;
    }

    /**
     * Retrieve a servlet proxied for a given operation.
     * @param op to proxy servlet for.
     * @return servlet proxied for.
     */
    public jiHostedServletProxy getServletProxyFor(String op) {
        return opTohostedServletMap.get(op);
    }

    /**
     * Retrieve a servlet proxied for a given operation.
     * @param op to proxy servlet for.
     * @return servlet proxied for.
     */
    public jiHostedServletProxy getServletProxyFor(ViewOnePlatformModule op) {
        return opTohostedServletMap.get(op.getModuleOp());
    }

    @Override
    protected String getAdditionalInfo() {
        StringBuffer buf = new StringBuffer();
        buf.append("<br/>");

        buf.append("<br/>").append("<ul>Services:");

        // Lists every available op; aliased ops that share one servlet appear separately.
        for (String op : modulesAvailable) {
            buf.append("<li>").append("<a href=\"#").append(op).append("\" >").append(op).append("</a>")
                    .append("</li>");
        }

        buf.append("</ul>");

        // Details of each configured service.
        if (!opTohostedServletMap.isEmpty()) {
            jiHostedServletProxy proxy = null;
            String servicePath = null;
            for (Iterator<String> iter = opTohostedServletMap.keySet().iterator(); iter.hasNext();) {
                servicePath = iter.next();
                proxy = opTohostedServletMap.get(servicePath);
                buf.append("<a name=\"");
                buf.append(servicePath);
                buf.append("\"/>");

                buf.append(proxy.getServletInfo());
            }
        }

        return buf.toString();
    }

    /**
     * Adds a header marking responses as coming from the ViewONE platform.
     */
    @Override
    protected void addServerHeaders(HttpServletRequest request, HttpServletResponse response, boolean textOutput) {
        super.addServerHeaders(request, response, textOutput);
        response.addHeader("X-Galranix-ViewOnePlatform", "true");
    }

    /**
     * Returns a list of modules available.
     * @return the list.
     */
    public Set<String> getModulesAvailable() {
        // Returns a copy, so callers cannot change the set used for dispatch.
        return new HashSet<>(modulesAvailable);
    }

    /**
     * Returns the servlet's configuration
     * @return the config.
     */
    public Map<String, Object> getConfiguration() {
        // Returns a copy of the configuration; changes to it do not reach the service.
        return new jiCaseInsensitivePropertyMap(getConfigurationProperties());
    }

    /**
     * @param module module code
     * @return aliased name for this module, if any.
     */
    private String getModuleAlias(String module) {
        return moduleAlias.get(module);
    }

    /**
     * Return a configured annotation handler based on given annotation format, or null if the format is unrecognised.
     * @param annotFormat string with potential values ini or fnxml.
     * @param path to any resource files required by annotation handler (ie XSL files).
     * @return annotation handler.
     */
    public jiAnnotationHandler getAnnotationHandler(String annotFormat, String path) {
        TraceLoggerImpl tempLog = new TraceLoggerImpl(new jiLogManagerProxy(parentId), "", TraceParameter.TRACE_ANNOT);
        if (annotFormat != null) {
            annotFormat = annotFormat.toLowerCase(Locale.ENGLISH);
            if ("ini".equals(annotFormat)) {
                // Handlers are created lazily and cached per service, so later calls return the
                // same instance whatever logger they would have used.
                if (iniHandler == null) {
                    iniHandler = new jiAnnotationHandler(tempLog);
                }
                return iniHandler;
            }
            // only create the fnxml handler if we can get a path to the xsl to
            // perform the conversion.
            if ("fnxml".equals(annotFormat)) {
                if (fnXmlHandler == null) {

                    String xslFilePath = getWebPath(getServletConfig().getServletContext(),
                            "WEB-INF/xsl/Annot.xsl");

                    // Without the XSL file no fnxml handler is created and null is returned; the
                    // lookup is tried again on the next call.
                    if (jiBaseUtil.isEmpty(xslFilePath)) {
                        log("Unable to locate annot.xsl: WEB-INF/xsl/Annot.xsl");
                    } else {
                        if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)
                                || jiLogManager.isTrace(TraceParameter.TRACE_BURN)) {
                            log("Creating FNXML annotation handler, using XSL from " + xslFilePath);
                        }
                        fnXmlHandler = new jiFilenetAnnotationHandler(new AnnotXSLStreamProviderImpl(xslFilePath),
                                XMLTransformerFactory.getTransformerFactory(tempLog), tempLog);
                    }
                }
                return fnXmlHandler;
            }
            if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)
                    || jiLogManager.isTrace(TraceParameter.TRACE_BURN)) {
                log("Unrecognised annotation format, unable to create a handler");
            }
        }

        // Also reached when annotFormat is null.
        log("Unrecognised annotation format (" + annotFormat + "), unable to create a handler");

        return null;

    }

    /**
     * For testing purposes only
     * @param override provider
     */
    public static void setLicenseProviderForTesting(LicenseProvider override) {
        overrideLicenseProvider = override;
    }

    /**
     * Returns whether module tracing for this servlet enabled or not.
     * @return true if module tracing enabled.
     */
    @Override
    public boolean isTraceModule() {
        return jiLogManager.isTrace(TraceParameter.TRACE_PLATFORM);
    }

    /**
     * @return a DownloadURLFactory for use when building URLs to download the main document.
     */
    public CustomURLFactory getDownloadURLFactory() {
        try {
            return new DownloadURLFactoryInternal(this);
        } catch (jiServerModuleException e) {
            jiLogManager.handleException(parentId, e);
            throw new IllegalStateException("Could not create DownloadURLFactory object:  " + e.getMessage());
        }
    }

    /**
     * @return a URL factory for ticketed documents of the upload module.
     */
    public CustomURLFactory getTicketedDocumentURLFactory() {
        // Assumes the upload module is loaded; without it the proxy lookup returns null.
        ViewOneInternalUploadServlet uploadServlet = (ViewOneInternalUploadServlet) getServletProxyFor(
                ViewOnePlatformModule.UPLOAD).getServlet();
        DocInfoManager docInfos = uploadServlet.getDocInfos();

        return new TicketedDocumentURLFactoryInternal(docInfos, uploadServlet);
    }

    /**
     * @return a RedactionURLFactory for use when building redaction URLs.
     */
    public CustomURLFactory getRedactionURLFactory() {
        try {
            return new RedactionURLFactoryInternal(this);
        } catch (jiServerModuleException e) {
            jiLogManager.handleException(parentId, e);
            throw new IllegalStateException("Could not create RedactionURLFactory object:  " + e.getMessage());
        }
    }

    /**
     * @return entitlement validator.
     */
    public EntitlementValidator getEntitlementValidator() {
        return entitlementValidator;
    }

    public synchronized DocCache createCache(final jiLogger logger, jiCaseInsensitivePropertyMap configParams,
            jiDocInfo.DocInfoCreator<? extends DocInfoInternal> infoCreator) throws jiServerModuleException {

        // The document cache is built once per service and reused on later calls whatever
        // parameters they pass; the document observer is created alongside it.
        if (cache == null) {
            jiLogger logTrace = jiLogManager.getLogger(parentId);

            // Durations are in milliseconds and sizes in bytes; the two strings after the unit are
            // the default and the lower bound passed to the helper, for example cacheSizeLimit
            // defaults to 100mb with a 10mb floor.
            long docExpiryTimeMs = jiPropertyUtil.getTime(configParams, "documentExpiryTime", SizeUnitTime.MILLISECONDS,
                    "120s", "-1", logTrace);

            boolean enablePeriodicDocPopulation = configParams.getBooleanProperty(
                    "cachePopulatePeriodically", true);

            boolean useCachePurge = configParams.getBooleanProperty("cacheEmptyOnRestart",
                    false);

            boolean advancedBandwidthOptimization = configParams.getBooleanProperty("advancedBandwidthOptimization",
                    true);

            String currentVersion = jiVersionUtils.getCodeVersionNoNull(parentId, true);
            long cacheCheckTimeMs = jiPropertyUtil.getTime(configParams, "cacheCheckTime",
                    SizeUnitTime.MILLISECONDS, "1h", "30s", logTrace);

            long cacheSizeLimitB = jiPropertyUtil.getSize(configParams, "cacheSizeLimit",
                    SizeUnitByte.BYTES, "100mb", "10mb", logTrace);

            long cacheAgeLimitMs = jiPropertyUtil.getTime(configParams, "cacheAgeLimit",
                    SizeUnitTime.MILLISECONDS, "1d", "5ms", logTrace);

            long uploadCacheAgeLimitMs = jiPropertyUtil.getTime(configParams, "uploadedDocCacheAgeLimit",
                    SizeUnitTime.MILLISECONDS, "1d", "5ms", logTrace);

            File documentCacheRoot = getDocCacheRoot(logTrace, logger, configParams, getServletContext(),
                    servletWorkingPath);

            cache = DocInfoCache.create(getServletContext(), useCachePurge, documentCacheRoot, currentVersion, logger,
                    logTrace, advancedBandwidthOptimization, configParams, cacheCheckTimeMs, docExpiryTimeMs,
                    cacheAgeLimitMs, cacheSizeLimitB, uploadCacheAgeLimitMs, infoCreator,
                    enablePeriodicDocPopulation);

            docModifiedObserver = new RepositoryDocumentObserverImpl(this);
        }
        return cache;
    }

    public RepositoryDocumentObserver getDocumentObserver() {
        return this.docModifiedObserver;
    }

    /**
     * Finds the cache root if not specified otherwise.
     * @param trace to use for tracing actual resolved location.
     * @param logger is the access logger to use.
     * @param configParams that may specify location of cacheRoot.
     * @param servletContext to use when resolving relative paths, ie falls back to WEB-INF.
     * @param servletWorkingPath to use when deriving a location of the last resort for resolving the cache root folder.
     * @return location of cache root
     * @throws jiServerModuleException if failure occurs.
     */
    private File getDocCacheRoot(jiLogger trace, jiLogger logger, jiCaseInsensitivePropertyMap configParams,
            ServletContext servletContext, String servletWorkingPath) throws jiServerModuleException {
        String clientCacheRoot = jiPropertyUtil.getString(configParams, "cacheRoot", null);

        // Trace only when server init and streamer tracing are both on.
        if (!(jiLogManager.isServerInitTracing()
                && jiLogManager.isTrace(TraceParameter.TRACE_STREAMER))) {
            trace = null;
        }

        // Resolve an unspecified cacheRoot, falling back to WEB-INF/data/viewone if possible.
        if (jiStringUtil.isEmpty(clientCacheRoot)) {
            // Resolve web inf directory relative to this webapp
            File relWEBINFDirectory = null;
            try {
                relWEBINFDirectory = ServletPathUtil.resolveConfigPath("WEB-INF/", servletContext, trace, false, false,
                        "Default cache location");
            } catch (WorkingDirectoryException e) {
                // Error, but carry on with the fallbacks below
                if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                    logConfigError("Default cache location: " + e.getMessage(), logger);
                }
            }
            if (relWEBINFDirectory != null) {
                try {
                    if (relWEBINFDirectory.exists()) {
                        // We found the WEB-INF directory
                        File dataDir = new File(relWEBINFDirectory, "data/viewone");

                        try {
                            if (!dataDir.exists()) {
                                dataDir.mkdirs();
                                if (!dataDir.exists()) {
                                    logger.log("Unable to create data directory: " + dataDir.getAbsolutePath());
                                } else {
                                    clientCacheRoot = dataDir.getAbsolutePath();
                                }
                            } else {
                                clientCacheRoot = dataDir.getAbsolutePath();
                            }
                        } catch (SecurityException se) {
                            logger.log(
                                    "Unable to automatically determine document cache directory due to a security problem accessing "
                                            + dataDir.getAbsolutePath() + ": " + se.getMessage());
                        }
                    } else {
                        logger.log("Unable to find WEB-INF directory.");
                    }
                } catch (SecurityException se) {
                    logger.log(
                            "Unable to automatically determine document cache directory due to a security problem accessing "
                                    + relWEBINFDirectory.getAbsolutePath() + ": " + se.getMessage());
                }
            } else {
                logger.log("Potential problem trying to resolve WEB-INF directory under web application.");
            }
        }

        // Last resort: a temporary directory under the servlet working path
        if (jiStringUtil.isEmpty(clientCacheRoot)) {
            clientCacheRoot = jiServerUtil
                    .getTemporaryDirectory("initstserv", new File(servletWorkingPath), "cache", trace)
                    .getAbsolutePath();
        }

        // The 'resolved' cache root...
        boolean errorOccurred = false;
        File documentCacheRoot = null;

        // The chosen root must resolve and be writable; any failure ends in
        // jiServerModuleException, which stops startup.
        if (!jiStringUtil.isEmpty(clientCacheRoot)) {
            File folder = null;
            try {
                folder = ServletPathUtil.resolveConfigPath(clientCacheRoot, servletContext, trace, false, false,
                        "Defined Cache Path");
            } catch (WorkingDirectoryException e) {
                // Error, log this out
                if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                    logConfigError("Defined Cache Path: " + e.getMessage(), logger);
                }
            }

            // Validate the resolved folder is writable
            if (folder != null) {
                String cacheRoot = folder.getAbsolutePath();
                String cacheRootError = jiServerUtil.validateWritablePath("cacheRoot", folder);
                if (cacheRootError != null) {
                    errorOccurred = true;
                    logConfigError(cacheRootError + ". Not found:  " + cacheRoot, logger);
                }
            } else {
                errorOccurred = true;
            }

            if (!errorOccurred) {
                documentCacheRoot = folder;

                try {
                    // Put the resource handler disk cache beside the cache root.
                    File textImproverRoot = folder.getParentFile();

                    textImproverRoot.mkdirs();
                    System.setProperty("ViewoneResourceHandlerDiskCacheLocation",
                            new File(textImproverRoot, "ViewoneResourceHandlerDiskCache").getAbsolutePath());

                } catch (Throwable t) {
                    logger.log("Failed to set up document cache location", t);
                }

                if (trace != null) {
                    trace.log("Document cache root cacheRoot set up as "
                            + documentCacheRoot);
                }
            }
        } else {
            errorOccurred = true;
            logConfigError("Unable to create Streamer cache folder.", logger);

        }

        // No usable cache root: fail startup.
        if (errorOccurred) {
            logger.log("Unable to start servlet due to problems with the properties file (see Servlet logs)");
            throw new jiServerModuleException(jiMsgConstants.serverGenericStartError,
                    "Unable to intialise document cache root.");
        }

        return documentCacheRoot;
    }

    /**
     * Log a configuration error.
     * @param message description of error.
     * @param logger to use on the error.
     */
    private void logConfigError(String message, jiLogger logger) {
        logger.log("CONFIG ERROR: " + message);
    }

    public boolean isReady() {
        return isServiceAvailable();
    }

    /**
     * @return false, this service is not hosted.
     */
    @Override
    protected boolean isHosted() {
        return false;
    }

    public boolean isStartupError() {
        // This service reports no startup error.
        return false;
    }

    public String getStartupError(String localization, String op) {
        // This service reports no startup error.
        return null;
    }
}

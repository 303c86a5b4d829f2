/*
 * Abstract servlet base that sets up and tears down the shared document machinery for subclasses.
 * In init it gathers document settings into a config map, reads pool limits and wait times, builds
 * a jiDefaultPoolItemFactory and sets up the pool. In initSubParameters it creates the doc-id
 * prototype handler, URL remapper, protocol-handler cache and DocInfoManager. The pool (when it is
 * a RepositoryDocumentListener) and the DocInfoManager listen on the parent servlet's document
 * observer, and destroy removes the pool's listener and releases both. Requests borrow pool items
 * through getDocPoolItem and give them back with returnToPool.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.ViewOnePlatformService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import ji.conversation.control.jiInputRequiredException;
import ji.document.jiAbstractConfig;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.pool.jiDefaultPoolItemFactory;
import ji.pool.jiPool;
import ji.pool.jiPoolItem;
import ji.pool.jiPoolItemCriteria;
import ji.pool.jiPoolItemDefaults;
import ji.pool.jiPoolItemFactory;
import ji.pool.jiPoolJava5Impl;
import ji.res.jiMsg;
import ji.server.annotation.AnnotationHandler;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.server.control.RepositoryDocumentListener;
import ji.server.platform.RequiresLicenseProvider;
import ji.server.repository.jiDefaultURLRepositoryDocumentManager;
import ji.server.repository.prototype.DocIdPrototypeHandler;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.response.jiResponseServer;
import ji.server.util.DocIdUtil;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiURLRemapper;
import ji.server.util.jiURLRequestUtil;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.util.CustomProtocolHandlerCache;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiPropertyMap;
import ji.util.jiStringUtil;
import ji.util.jiURLUtils;

import org.apache.commons.jcs.JCS;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;
import valritor.net.jiRemoteConnectionUtil;
import valritor.res.jiMsgConstants;

public abstract class jiDocumentHandlingServlet extends jiServerModuleServlet
implements AnnotationHandlerFactory, RequiresLicenseProvider
{
    private static final long serialVersionUID = -6330879450729910098L;

    /**
     * Used both as the default for the originalDocURL property and as the fallback prototype given
     * to DocIdPrototypeHandler.
     */
    private static final String DEFAULT_DOCIDPROTOTYPE
    = "${originalDocURL}";

    private MultiplePrototypeRegexHandler docIdPrototypeHandler;
    private String docIdPrototype;
    /**
     * Created in initSubParameters from configuration and handed to connectToURL when opening
     * proxied connections.
     */
    protected jiURLRemapper urltoExternalRemapper;

    /**
     * Created lazily by setupPool and nulled by destroy; while it is null, getDocPoolItem throws
     * and returnToPool does nothing.
     */
    private jiPool poolMan;
    /**
     * Built in initSubParameters, added as a document observer listener there, and released in
     * destroy.
     */
    protected DocInfoManager docInfoManager;

    public static final String DEFAULT_CLIENT_CONFIG_EXPIRY = "30m";
    /**
     * DEFAULT_OPEN_DOC_EXPIRY is the fallback duration string for documentExpiryTime in init.
     */
    public static final String DEFAULT_OPEN_DOC_EXPIRY = "120s";

    /**
     * Fallbacks for the pool sizing properties; in init the two maxima reach the factory only when
     * positive.
     */
    private static final int DEFAULT_POOL_INITIALENTRYCOUNT = 1;
    private static final int DEFAULT_POOL_MAXENTRYCOUNT = 1_000_000;
    private static final int DEFAULT_POOL_MAXENTRYCOUNTPERDOC = 10;

    /**
     * Wait-time fallbacks in milliseconds: 1 ms to open a document, 60 * 1000 = 60000 ms (one
     * minute) per document and 10 * 60 * 1000 = 600000 ms (ten minutes) per page.
     */
    private static final long DEFAULT_OPEN_DOC_WAIT_TIME = 1L;
    private static final long DEFAULT_CORRECT_PAGE_WAIT_TIME = 10 * 60 * 1000L;
    private static final long DEFAULT_CORRECT_DOCUMENT_WAIT_TIME = 60 * 1000L;

    public static final String STRICT_REGEX_PROTOTYPE = "strictPrototypeRegex";

    protected jiPoolItemDefaults defaults;
    
    /**
     * Read from modifiedDocumentsUniquelyIdentified in init, defaulting to false, and reported by
     * isDocumentsUniquelyIdentified.
     */
    private boolean modifiedDocumentsUniquelyIdentified;
    
    /**
     * Built from protocol.handler.pkgs in initSubParameters and shared with DocInfoManager and
     * with URL creation in getProxiedConnection.
     */
    protected CustomProtocolHandlerCache customProtocolHandlerCache;

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // The superclass is initialised before any configuration property is read below.
        super.init(config);

        final jiPropertyMap configurationProperties = getConfigurationProperties();

        int poolInitialEntryCount = DEFAULT_POOL_INITIALENTRYCOUNT;
        int poolMaxEntryCount = DEFAULT_POOL_MAXENTRYCOUNT;
        int poolMaxEntryCountPerDocument = DEFAULT_POOL_MAXENTRYCOUNTPERDOC;

        // Holds the document-level settings; later steps add the temporary file and font entries,
        // and the font entries go in only after the pool has been set up.
        final Map<String,String> initConfigs = initDocConfigs(configurationProperties, this);

        // get the jcs configuration property value
        // must be set prior to first use of JCS.
        final String jcsConfigName = jiPropertyUtil.getString(configurationProperties, "jcs.config", null);
        if (jcsConfigName != null){
            // Overrides the JCS config file only when jcs.config is present; otherwise JCS keeps
            // its own default.
            JCS.setConfigFilename(jcsConfigName);
        }

        final jiLogger logger = jiLogManager.getLogger(parentId);

        modifiedDocumentsUniquelyIdentified
        = configurationProperties.getBooleanProperty("modifiedDocumentsUniquelyIdentified", false);

        // Expiry in milliseconds from documentExpiryTime, with DEFAULT_OPEN_DOC_EXPIRY as the
        // fallback string.
        long keepDocInCacheTime =
            jiPropertyUtil.getTime(configurationProperties,
                                   "documentExpiryTime",
                                   SizeUnitTime.MILLISECONDS,
                                   DEFAULT_OPEN_DOC_EXPIRY,
                                   "-1",
                                   logger);

        // The inner lookup reads openDocumentWaitTime (default 1 ms) and its result becomes the
        // default of the outer anyDocumentWaitTime lookup. So with neither set the wait is 1 ms,
        // with only openDocumentWaitTime of 500 ms it is 500 ms, and anyDocumentWaitTime wins
        // whenever it is present.
        long explicitOpenDocWaitTime = jiPropertyUtil.getTime(configurationProperties, 
                "anyDocumentWaitTime", 
                (jiPropertyUtil.getTime(  configurationProperties,
                 "openDocumentWaitTime",
                 DEFAULT_OPEN_DOC_WAIT_TIME,
                 SizeUnitTime.MILLISECONDS,
                 0,
                 logger)), 
                SizeUnitTime.MILLISECONDS, 0, logger);

        // Per-document and per-page waits, defaulting to one minute and ten minutes.
        long correctDocumentWaitTime = jiPropertyUtil.getTime(  configurationProperties,
                                                               "correctDocumentWaitTime",
                                                               DEFAULT_CORRECT_DOCUMENT_WAIT_TIME,
                                                               SizeUnitTime.MILLISECONDS,
                                                               0,
                                                               logger);

        long correctPageWaitTime = jiPropertyUtil.getTime(  configurationProperties,
                                                           "correctPageWaitTime",
                                                           DEFAULT_CORRECT_PAGE_WAIT_TIME,
                                                           SizeUnitTime.MILLISECONDS,
                                                           0,
                                                           logger);

        // Each pool size falls back to its DEFAULT_ constant when the property is absent.
        poolInitialEntryCount = jiPropertyUtil.getInt(configurationProperties, "poolInitialEntryCount",
                                                      DEFAULT_POOL_INITIALENTRYCOUNT,
                                                      null,
                                                      0,
                                                      this);

        poolMaxEntryCount = jiPropertyUtil.getInt(configurationProperties, "poolMaxEntryCount",
                                                  DEFAULT_POOL_MAXENTRYCOUNT,
                                                  null,
                                                  1,
                                                  this);

        poolMaxEntryCountPerDocument
            = jiPropertyUtil.getInt(configurationProperties, "poolMaxEntryCountPerDocument",
                                    DEFAULT_POOL_MAXENTRYCOUNTPERDOC,
                                    null,
                                    1,
                                    this);

        // Copied into the map only when configured, so an absent property leaves no entry at all
        // rather than a null value.
        String tempFileConfig = jiPropertyUtil.getString(configurationProperties, "TemporaryFileConfiguration", null);
        if (tempFileConfig != null)
        {
            initConfigs.put("TemporaryFileConfiguration", tempFileConfig);
        }

        // initPoolItemDefaults runs first because the factory is built with the defaults field.
        // Any failure here, including one from the subclass hook, is wrapped in a ServletException
        // so that init fails.
        try {
            initPoolItemDefaults(resPath, servletWorkingPath, initConfigs);

            jiDefaultPoolItemFactory poolItemFactory =
                new jiDefaultPoolItemFactory( keepDocInCacheTime,
                                              explicitOpenDocWaitTime,
                                              correctDocumentWaitTime,
                                              correctPageWaitTime,
                                              defaults );

            poolItemFactory.setInitialEntryCount(poolInitialEntryCount);

            // A non-positive maximum leaves the factory's own limit as it is.
            if (poolMaxEntryCount > 0)
            {
                poolItemFactory.setMaxEntryCount(poolMaxEntryCount);
            }
            if (poolMaxEntryCountPerDocument > 0)
            {
                poolItemFactory.setMaxEntryCountPerDoc(poolMaxEntryCountPerDocument);
            }
            // setupPool creates a pool only when none exists, so a repeated init keeps the
            // existing pool and its original factory.
            setupPool(poolItemFactory, initConfigs);
        } catch (Exception e) {
            throw new ServletException(e);
        }

        // fontResourcesSupplied is always written, as the string true or false, while
        // PDFfontResourcesIndex is added only when configured.
        initConfigs.put( "fontResourcesSupplied", 
                         configurationProperties.getBooleanProperty("fontResourcesSupplied", false) 
                          ? "true" : "false" );

        String fontResourceIndex
        = configurationProperties.getProperty("PDFfontResourcesIndex", null);

        if (fontResourceIndex != null)
        {
            initConfigs.put( "PDFfontResourcesIndex", fontResourceIndex );
        }


        // Hands PROCESS_NO_CACHE_HEADER and the configuration to jiAbstractConfig.initConfigString
        // for this parentId, apart from the copy that initDocConfigs may have put into the map.
        jiAbstractConfig.initConfigString( jiDocumentConfig.PROCESS_NO_CACHE_HEADER, 
                                           configurationProperties, null, parentId );

    }

    protected abstract boolean isLicensed(Entitlement entitlement);
    
    /**
     * Called from init with the document config map, just before the pool item factory is
     * constructed with the defaults field.
     */
    protected abstract void initPoolItemDefaults(String resPath, String workingPath, Map<String, String> initConfigs);

    @Override
    public void destroy() {
        super.destroy();
        // The pool and the DocInfoManager are released in separate try blocks, so a failure in one
        // still lets the other be released; errors are printed, not thrown.
        try {
            if (poolMan != null) {
                // Removed from the document observer before its resources are released, undoing
                // the registration made in setupPool.
                if(poolMan instanceof RepositoryDocumentListener) {
                    getParentServlet().getDocumentObserver().removeListener((RepositoryDocumentListener) poolMan);
                }
                poolMan.releaseResources();
                // Clearing the field lets a later setupPool create a new pool.
                poolMan = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (docInfoManager != null) {
                docInfoManager.releaseResources();
            }
            // Reached only when release succeeded or there was no manager; if releaseResources
            // throws, the field keeps its value.
            docInfoManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized and guarded by the null check, so repeated or concurrent calls create at most
     * one pool. A pool that is also a RepositoryDocumentListener is added to the document observer
     * as a priority listener.
     */
    protected synchronized void setupPool( jiPoolItemFactory poolItemFactory,
                                           Map<String, String> initConfigs )
    {
        if (poolMan == null)
        {
            poolMan = new jiPoolJava5Impl(getParentId(), poolItemFactory);
            if(poolMan instanceof RepositoryDocumentListener) {
                getParentServlet().getDocumentObserver().addPriorityListener((RepositoryDocumentListener) poolMan);
            }
         }
    }

    /**
     * Borrows an item that matches the criteria, passing false and the demand flags to the pool. A
     * null pool and a null result both end in jiSplitPageGenerationException. On success the log
     * writer is registered with jiLogManager under the item's id before the item is returned.
     */
    public static jiPoolItem getDocPoolItem( final jiPoolItemCriteria docCriteria,
                                             final Integer demandFlags,
                                             final jiPool poolMan,
                                             final jiLogWriter logWriter )
            throws jiSplitPageGenerationException
    {
        jiPoolItem poolItem = null;
        if (poolMan != null)
        {
            poolItem = poolMan.getPoolItem(docCriteria, false, demandFlags);
        }

        if (poolItem == null)
        {
            throw new jiSplitPageGenerationException("Can't get pool item");
        }

        jiLogManager.setLogWriter(poolItem.getId(), logWriter);
        return poolItem;
    }

    public jiPoolItem getDocPoolItem(
    		jiPoolItemCriteria docCriteria,
    		Integer poolDemandFlags)
    		throws jiSplitPageGenerationException
    {
        // Uses this servlet's pool and a new writer from getLogWriter.
        return getDocPoolItem(docCriteria, poolDemandFlags, poolMan, getLogWriter());
    }

    /**
     * Each call returns a new anonymous writer that reports the PARENT_ID format and sends text
     * and stack traces to jiLogManager under this servlet's parent id.
     */
    public jiLogWriter getLogWriter() {
        return new jiLogWriter() {
            @Override
            public LogFormat getExpectedLogFormat() {
                return LogFormat.PARENT_ID;
            }

            @Override
            public void logStackTrace(Throwable t) {
                jiLogManager.handleException(getParentId(), t);
            }

            @Override
            public void logText(String s) {
                jiLogManager.logText(getParentId(), s);
            }
        };
    }

    /**
     * Does nothing for a null item or when no pool exists, for example before init or after
     * destroy.
     */
    public void returnToPool(jiPoolItem item) {
        if (item != null && poolMan != null) {
            poolMan.returnToPool(item);
        }
    }

    /**
     * Always true in this class; subclasses can override it.
     */
    public boolean isDocIdMandatory() {
        return true;
    }

    @Override
    protected void setDefaultProperties(
    		jiCaseInsensitivePropertyMap defaultProperties,
    		jiLogger logger)
    {
        // These two defaults are set before the superclass call adds its own.
        setDefault(defaultProperties, "originalDocURL", DEFAULT_DOCIDPROTOTYPE, logger);
        setDefault(defaultProperties, "sessionCookieList", "JSESSIONID", logger);


        super.setDefaultProperties(defaultProperties, logger);
    }

    @Override
    public void initSubParameters(ServletConfig config)
    throws Exception
    {
        // Falls back to DEFAULT_DOCIDPROTOTYPE; the resulting prototype list is logged only when
        // server init tracing is on.
        docIdPrototypeHandler = new DocIdPrototypeHandler(getConfigurationProperties(),
                                                          DEFAULT_DOCIDPROTOTYPE,
                                                          this );
        
        if (jiLogManager.isServerInitTracing())
        {
            log("Using docIdPrototypes of " + docIdPrototypeHandler.getPrototypesAsString());
        }

        urltoExternalRemapper = jiURLRemapper.createNew(parentId, getConfigurationProperties());

        // DocInfoManager receives the flattened properties, while the protocol-handler cache reads
        // protocol.handler.pkgs from the unflattened configuration.
        final jiCaseInsensitivePropertyMap allProperties
            = jiPropertyUtil.flattenProperties( getConfigurationProperties() );
        customProtocolHandlerCache = new CustomProtocolHandlerCache( getConfigurationProperties()
                                                                     .getProperty( "protocol.handler.pkgs" ));
        docInfoManager = new DocInfoManager( allProperties, 
                                             getParentId(), 
                                             getParentServlet(), 
                                             getServletWorkingPath(), 
                                             this, 
                                             isAllowedToRenderText(), 
                                             customProtocolHandlerCache);
        // Added as an ordinary listener, whereas setupPool adds the pool as a priority listener.
        getParentServlet().getDocumentObserver().addListener(docInfoManager);
    }

    @Override
    public AnnotationHandler getAnnotationHandler(final String annotUrl, final String imgWidth) {
        AnnotationHandler annotationHandler = null;

        if (getParentServlet() instanceof ViewOnePlatformService) {
            annotationHandler =
                getParentServlet().getAnnotationHandler(annotUrl, imgWidth);
        }
        return annotationHandler;
    }


    /**
     * Informs the client that input is required instead of returning an exception if the given
     * exception is a jiInputRequiredException or has one as its cause.
     * @param e the thrown exception
     * @param resServer the response server to which data is being sent
     * @return true if data was sent to inform the client that input is required
     * @throws IOException
     */
    protected boolean sendInputRequired(final Exception e, final jiResponseServer resServer) throws IOException
    {
        // this will be set (maybe) if the exception given was a jiInputRequiredException or an exception
        // chain has a jiInputRequiredException
        jiInputRequiredException jiInputRequired = null;
        // flag to tell calling method whether input required was sent to client
        boolean doneReturn = false;
        
        // get jiInputRequiredException if given one
        if (e instanceof jiInputRequiredException)
        {
            jiInputRequired = (jiInputRequiredException) e;
        }
        // look in the given exception chain (if any) for a jiInputRequiredException
        else
        {
            Throwable throwable = e;
            // Walks outward through getCause and stops at the first match. For example, a
            // ServletException wrapping an IOException that wraps a jiInputRequiredException is
            // matched on the second step.
            while ((throwable = throwable.getCause()) != null)
            {
               if (throwable instanceof jiInputRequiredException)
               {
                   jiInputRequired = (jiInputRequiredException) throwable;
                   break;
               }
            }
        }
        
        // see if we have a jiInputRequiredException
        if (jiInputRequired != null)
        {
            // send data to client to prompt for user input
            sendInputRequired(jiInputRequired.getConversationId(), resServer);
            doneReturn = true;
        }
        
        return doneReturn;
    }

    /**
     * Send data to the client to prompt for user input
     * @param conversationId the converstaion id of the server side conversation that needs input
     * @param resServer the response server to which data is being sent
     * @throws IOException
     */
    protected void sendInputRequired(final String conversationId, final jiResponseServer resServer) throws IOException
    {
        // Sends the conversation id first and then the localised prompt text; both messages use
        // TYPE_INPUT.
        resServer.sendMessage(jiResponseServer.CLASS_DATA,
                               jiResponseServer.TYPE_INPUT,
                               conversationId);
        resServer.sendMessage(jiResponseServer.CLASS_COMPLETION,
                               jiResponseServer.TYPE_INPUT,
                               jiMsg.strRes(jiMsgConstants.INPUT_REQUIRED, getParentId()));
    }

    public DocInfoManager getDocInfos() {
        return docInfoManager;
    }

    /**
     * Each of the four jiDocumentConfig settings is copied under its primary name or one
     * alternative. An explicit advancedbandwidthoptimization of false turns off stripResources and
     * calculatePixelDepth, and calculatepagepixeldepth, when present, then sets the latter either
     * way. For example, advancedbandwidthoptimization=false with calculatepagepixeldepth=true
     * yields stripResources=false and calculatePixelDepth=true.
     */
    private Map<String,String> initDocConfigs( jiPropertyMap configuration, jiLogger logger )
    {
        final Map<String,String> initConfigs = new HashMap<>();

        initDocConfig( configuration,
                       initConfigs,
                       jiDocumentConfig.DISABLE_JAVAIO_PDF,
                       logger );
                       
        initDocConfig( configuration,
            initConfigs,
            jiDocumentConfig.JAVA_PDF_DECODER_ENABLED,
            logger );
            
        initDocConfig( configuration, 
                        initConfigs,
                        jiDocumentConfig.PROCESS_NO_CACHE_HEADER,
                        logger );
                        
        initDocConfig(configuration, 
            initConfigs, 
            jiDocumentConfig.EXCLUSIVE_FONT_DIRECTORY,
            logger );

        // Only an explicit false changes the two options; an absent key or a true value leaves
        // them out of the map.
        if (  configuration.containsKey( "advancedbandwidthoptimization" ) &&
            !configuration.getBooleanProperty( "advancedbandwidthoptimization", true ))
        {
            initConfigs.put("stripResources", "false");
            initConfigs.put("calculatePixelDepth", "false");
        }

        // user provided property takes precedence over everything
        if (configuration.containsKey( "calculatepagepixeldepth" ))
        {
            final boolean calcPixelDepth = configuration.getBooleanProperty( "calculatepagepixeldepth", false );
            // Overwrites any calculatePixelDepth=false written just above.
            initConfigs.put("calculatePixelDepth", calcPixelDepth ? "true" : "false");
        }
        

        
        return initConfigs;
    }

    /**
     * Tries the setting's primary name first. Only when that stores nothing does it scan the
     * alternative names from last to first and use the first one for which properties.contains is
     * true. For example, with alternatives {a, b} both matching, b is used. If that alternative
     * yields no value, nothing is stored and no earlier alternative is tried.
     */
    private void initDocConfig( jiPropertyMap properties,
                                Map<String,String> config,
                                jiAbstractConfig.Config setting,
                                jiLogger logger )
    {
        if (!putIntoConfig( properties, config, setting.getName(), logger ))
        {
            final String[] alternativeNames = setting.getNames();
            if (alternativeNames != null)
            {
                for (int i = alternativeNames.length-1; i >= 0; i--)
                {
                    final String alternative = alternativeNames[i];
                    if (properties.contains( alternative ))
                    {
                        putIntoConfig( properties, config, alternative, logger );
                        break;
                    }
                }
            }
        }
    }


    /**
     * Reads the value under the lowercased name but stores it under the name as given; for
     * example, Foo is read from foo and stored as Foo. It stores only a non-empty value whose name
     * jiDocumentConfig recognises, and any exception is traced and counts as not stored. Returns
     * whether an entry was written.
     */
    private boolean putIntoConfig( jiPropertyMap properties,
                                   Map<String,String> config,
                                   String name,
                                   jiLogger logger )
    {
        boolean didOperation = false;

        if (properties != null && name != null)
        {
            try
            {
                final String value
                = properties.getProperty( name.toLowerCase(Locale.ENGLISH) );

                if (!jiStringUtil.isEmpty( value ) && jiDocumentConfig.isPropertyName( name ))
                {
                    if (logger != null)
                    {
                        logger.log( "Setting " + name + "=" + value );
                    }
                    config.put( name, value );
                    didOperation = true;
                }
            }
            catch (Exception e)
            {
                jiLogManager.logTraceStackTrace("", e);
            }
        }

        return didOperation;
    }

    public String getDocIdPrototype()
    {
        return docIdPrototype;
    }

    public MultiplePrototypeRegexHandler getDocIdPrototypeHandler() {
        return docIdPrototypeHandler;
    }

    
    public boolean isDocumentsUniquelyIdentified() {
        return modifiedDocumentsUniquelyIdentified;
    }
    
    
    /**
     * Returns false here; the result is passed to DocInfoManager when initSubParameters builds it.
     */
    protected boolean isAllowedToRenderText() {
        return false;
    }
    
    

    public jiPool getPoolManager() {
        return poolMan;
    }
    
    

    /**
     * Rewrites the URL through the external prototype when one exists and the URI scheme allows
     * substitution, then opens it through connectToURL with the session map, remapper and
     * configuration. A malformed URL gets one fallback attempt through jiURLUtils.attemptedURL.
     * Prototype parse or configuration failures are logged and rethrown as annotation-load
     * ServiceExceptions. An HTTP status other than 200 closes the connection and throws, so a
     * returned connection is either non-HTTP or answered 200.
     */
    public URLConnection getProxiedConnection(final String url,
                                              final MultiplePrototypeRegexHandler proxyPrototypeHandler,
                                              final jiDefaultStreamerRequest request)
        throws Exception
    {
        URL fetchURL = null;
        String address = url;
        try {
            URI newUri = jiURLUtils.createURI( address, this );
            if (proxyPrototypeHandler.isExternalPrototypeExists() &&
                jiDefaultURLRepositoryDocumentManager.uriSchemeCanBeSubstituted(newUri))
            {
                // The URI is rebuilt from the rewritten address so that the protocol choice below
                // uses the substituted form.
                address
                    = DocIdUtil.getAddressWithAppliedPrototype( parentId,
                                                                address,
                                                                true,
                                                                proxyPrototypeHandler,
                                                                this);
                newUri = jiURLUtils.createURI( address, this );
            }
            // This servlet is passed as the tracer only when network tracing is on; otherwise null
            // is passed.
            fetchURL
             = jiURLRequestUtil.createURLByProtocol(newUri,
                                                    request.getSessionMap(),
                                                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ? this
                                                                                         : null,
                                                    customProtocolHandlerCache,
                                                    getDocInfos());
        } catch (MalformedURLException mfue) {
            // Uses address as last assigned, which is already the substituted one if the rebuild
            // after substitution was what failed.
            fetchURL = jiURLUtils.attemptedURL(null, address, true, false, false, null);
            if (fetchURL == null) {
                throw mfue;
            }
        } catch (ParseException pe) {
            jiLogManager.logText(parentId, "Could not apply any urlPrototype of " + proxyPrototypeHandler.getPrototypesAsString());
            throw new ServiceException(jiMsgConstants.annLoadFailed, null, "Unable to fetch annotation data", pe);
        } catch (InvalidPrototypeConfigurationException e) {
            jiLogManager.logText(parentId, "Could not apply any urlPrototype of " + proxyPrototypeHandler.getPrototypesAsString());
            throw new ServiceException(jiMsgConstants.annLoadFailed, null, "Unable to fetch annotation data", e);
        }

        if (fetchURL == null) {
            // at this point, we can't attempt to open the url anymore.
            throw new ServiceException(jiMsgConstants.annLoadFailed, null, "Failed to create the annotation URL.", null);
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            log("Retrieving Editable Annotations from URL: " + fetchURL.toString());
        }

        URLConnection conn = jiAbstractHTMLViewerServlet.connectToURL(getParentId(),
                                                                      fetchURL,
                                                                      request,
                                                                      urltoExternalRemapper,
                                                                      getConfigurationProperties(),
                                                                      this,
                                                                      1);

        // Only HTTP connections are checked for status; connections over other protocols are
        // returned as opened.
        if (conn instanceof HttpURLConnection && !jiRemoteConnectionUtil.hasResponseCode(200, conn)) {
            jiRemoteConnectionUtil.close(conn);
            throw new ServiceException(jiMsgConstants.annLoadFailed, null, "Failed to retrieve auto generated annotations.", null);
        }
        return conn;
    }



}

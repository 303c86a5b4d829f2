/*
 * Builds, from configuration properties, the document cache, the repository resource factory, an
 * optional authenticated-cookie store and one document-info retriever, then hands render requests
 * and purge notifications to that retriever. The constructor's order matters: the logger comes
 * first because the cache and factory take it, and the cache, factory and cookie store must exist
 * before the retriever is built from them. The factory receives this manager as its document
 * listener, so repository modification events come back through documentModified and purge entries
 * via the retriever. getRenderInfo puts the logger in a thread-local only for the length of each
 * retriever call.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.RepositoryFactoryBuilder;
import com.ibm.dv.server.ViewOnePlatformService;
import com.ibm.dv.server.virtual.TileServlet;

import java.io.IOException;

import ji.logging.TraceLogger;
import ji.logging.TraceLoggerLocal;
import ji.server.control.RepositoryDocumentListener;
import ji.server.repository.ModifiedCheckType;
import ji.server.repository.RepositoryAnnotations;
import ji.server.repository.RepositoryDocumentManager;
import ji.server.repository.jiRepositoryResourceFactory;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.streamer.cache.DocCache;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.documents.DocInfoImpl;
import ji.streamer.servlet.documents.DocInfoInternal;
import ji.streamer.servlet.documents.DocInfoRetriever;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.servlet.documents.FilterDocInfoRetriever;
import ji.streamer.servlet.documents.PoolItemDocInfoRetriever;
import ji.util.CustomProtocolHandlerCache;
import ji.util.HasResources;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiUtil;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * This class manages (creates, purges) jiDocInfo's for jiDocInfoRetriever.
 */
public class DocInfoManager implements RepositoryDocumentListener
{
	/**
	 * Default minimum interval between repository modification-time queries, used when
	 * modifiedDocumentMinimumCheckTime is not configured.
	 */
	private static final String DEFAULT_MODIFIEDDOCUMENT_MINIUMUMCHECKTIME = "120s"; //$NON-NLS-1$
	
	/**
	 * Instance of the document cache used by this DocInfoManager
	 */
	private final DocCache cache;
	/**
	 * Chosen once in the constructor by servlet type; every render lookup, purge and resource
	 * release goes through it.
	 */
	private final DocInfoRetriever retriever;
	private final jiRepositoryResourceFactory resourceFactory;
	/**
	 * Handed to the platform when the cache is created, so cache entries are built as DocInfoImpl
	 * instances.
	 */
	private final jiDocInfo.DocInfoCreator<? extends DocInfoInternal> infoCreator;
	private final TraceLogger logger;
	/**
	 * Null when session authentication caching is off (a negative timeout), so every use checks
	 * for null first.
	 */
	private final AuthenticatedCookies authenticatedCookies;
	
	/**
	 * Throws jiServerModuleException when the resource factory yields no repository document
	 * manager, leaving no usable manager.
	 */
	public DocInfoManager(jiCaseInsensitivePropertyMap props, String propertyPrefix, ViewOnePlatformService platformEnvironment, String tempDir, jiDocumentHandlingServlet servlet, boolean supportRangeHeader, CustomProtocolHandlerCache protocolHandlerCache) throws Exception
	{
		// Assigned before the logger and cache because the cache creation call below needs it.
		this.infoCreator = DocInfoImpl.getCreator();
		
		// create and cache the logger
		this.logger = new TraceLoggerImpl(jiLogManager.getLogger(propertyPrefix), "TRACE_CACHE ", jiLogManager.TraceParameter.TRACE_CACHE); //$NON-NLS-1$
	
		// create and cache the cache
		this.cache = platformEnvironment.createCache(logger, props, infoCreator); 
		
		// create and cache the resource factory
		resourceFactory = RepositoryFactoryBuilder.createRepositoryResourceFactory(propertyPrefix, jiPropertyUtil.getString(props, "repositoryType", null), props, logger, platformEnvironment, this, protocolHandlerCache); //$NON-NLS-1$
		
		// Get repository document manager. If it is null then give up (throw an error)
		RepositoryDocumentManager repositoryDocumentManager = resourceFactory.getRepositoryDocumentManager();
		// Nothing can be served without a repository document manager, so construction fails here
		// instead of failing later on every request.
		if (repositoryDocumentManager == null) {
			logger.log("Repository manager is null, unable to continue."); //$NON-NLS-1$
			throw new jiServerModuleException(jiMsgConstants.serverGenericStartError);
		}
		else if (jiLogManager.isServerInitTracing()) {
			logger.log("Created with repository type of " + resourceFactory.getType()); //$NON-NLS-1$
		}
		

		// The result is in milliseconds: negative means never query, zero means query on every
		// access, positive is the minimum gap, as the tracing below reports.
		long minimumCheckTimeMillis = jiPropertyUtil.getTime(props, "modifiedDocumentMinimumCheckTime", SizeUnitTime.MINUTES, DEFAULT_MODIFIEDDOCUMENT_MINIUMUMCHECKTIME, "-1", logger.getTraceBareLogger()); //$NON-NLS-1$

		//	If this flag is set, then no need to query the repository modified-since time as it will never be called again for any given document.
		if (props.getBooleanProperty("modifiedDocumentsUniquelyIdentified", false)) { //$NON-NLS-1$
			// Uniquely identified documents never change under the same id, so modification checks
			// are switched off whatever interval was configured.
			minimumCheckTimeMillis = -1;
		}
		
		if (jiLogManager.isServerInitTracing()) {
			if (minimumCheckTimeMillis < 0) {
				logger.log("Repository will never be queried for document modification time"); //$NON-NLS-1$
			}
			else if (minimumCheckTimeMillis == 0) {
				logger.log("Repository will be queried for document modification time at every access"); //$NON-NLS-1$
			}
			else {
				logger.log("Repository will be queried for document modification time no more often than "+minimumCheckTimeMillis+"ms"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		long authsessiontimeoutmillis ;
		// Lower-cased so that "False" or "OFF" also disable caching; an absent property defaults
		// to "true" and falls through to the time parsing below.
		String sessionAuthenticationTimeout = jiUtil.toLowerCase(jiPropertyUtil.getString(props, "sessionAuthenticationTimeout", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		if (sessionAuthenticationTimeout.equals("false") || sessionAuthenticationTimeout.equals("off")) { //$NON-NLS-1$ //$NON-NLS-2$
			logger.traceLog(() -> "Session authentication caching explicitly disabled.");  //$NON-NLS-1$
			authsessiontimeoutmillis = -1;
		}
		else {
			// Any other value is parsed as a time; a negative result means no caching, and zero
			// still enables the cookie store below.
			authsessiontimeoutmillis = jiPropertyUtil.getTime(props, "sessionAuthenticationTimeout", 1, SizeUnitTime.MINUTES, -1, logger); //$NON-NLS-1$
			if (jiLogManager.isServerInitTracing()) {
				if (authsessiontimeoutmillis < 0) {
					logger.log("No session authentication caching configured"); //$NON-NLS-1$
				}
				else {
					logger.log("Session authentication caching configured, with a timeout of "+authsessiontimeoutmillis+"ms"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		// create and cache the authenticated cookie manager (if configured)
		if (authsessiontimeoutmillis >= 0) {
			// The cookie store checks authentication against the repository manager fetched above
			// and expires entries after the given timeout.
			authenticatedCookies = new AuthenticatedCookies(authsessiontimeoutmillis, repositoryDocumentManager, propertyPrefix, logger);
		}
		else {
			authenticatedCookies = null;
		}

		// create an instance of the retriever
		if (servlet instanceof TileServlet) {
			final TileServlet tileServlet = (TileServlet) servlet;
			retriever = new FilterDocInfoRetriever(resourceFactory, propertyPrefix, this.cache, minimumCheckTimeMillis, authenticatedCookies, authsessiontimeoutmillis, supportRangeHeader, tileServlet);
		}
		else {
			retriever = new PoolItemDocInfoRetriever(resourceFactory, propertyPrefix, this.cache, minimumCheckTimeMillis, servlet, authenticatedCookies, authsessiontimeoutmillis, supportRangeHeader);
		}
	}
	
	/**
	 * The key is the upload id with a fixed prefix, so uploadId "42" becomes
	 * "UPLOAD_RESOURCE_KEY42"; this passes true where getUploadResourceHandler passes false, and
	 * only that method guards against a null entry.
	 */
	public ResourceHandler createUploadResourceHandler(String uploadId, boolean userUploadedImage) {
		final String uDocId = "UPLOAD_RESOURCE_KEY" + uploadId; //$NON-NLS-1$
		DocInfoInternal docInfo = this.getCache().retrieveFromRegistry(uDocId, true);
		docInfo.setUserUploadedImage(userUploadedImage);
		return docInfo.getResourceHandler();
	}

	/**
	 * Uses the same key scheme as createUploadResourceHandler and returns null when no entry is
	 * registered under it.
	 */
	public ResourceHandler getUploadResourceHandler(String uploadId) {
		final String uDocId = "UPLOAD_RESOURCE_KEY" + uploadId; //$NON-NLS-1$
		DocInfoInternal docInfo = this.getCache().retrieveFromRegistry(uDocId, false);
		return docInfo != null ? docInfo.getResourceHandler() : null;
	}

	/**
	 * Obtain the document cache
	 * @return Returns the cache.
	 */
	public DocCache getCache() {
		return cache;
	}

	/**
	 * Releases the repository manager only when it implements HasResources, then the retriever,
	 * then the cookie store when one was created.
	 */
	public void releaseResources() {
		RepositoryDocumentManager repositoryDocumentManager = resourceFactory.getRepositoryDocumentManager();
		if ( repositoryDocumentManager != null && repositoryDocumentManager instanceof HasResources) {
			HasResources hr = (HasResources) repositoryDocumentManager;
			hr.releaseResources();
		}
		if (retriever != null) {
			retriever.releaseResources();
		}
		if (authenticatedCookies != null) {
			authenticatedCookies.releaseResources();
		}
	}

	public RepositoryDocumentManager getRepositoryDocumentManager()
	{
		return resourceFactory.getRepositoryDocumentManager();
	}

	/**
	 * The logger is stored per thread for the retriever's use and cleared in the finally block, so
	 * a reused request thread never keeps it, even when the call throws.
	 */
	public RenderInformation getRenderInfo(DocumentRequest request, DocInfoRetrieverBase.DocRetrieverFilter docFilter) throws ServiceException, IOException {
		TraceLoggerLocal.setLogger(logger);
		try {
			return this.retriever.getRenderInfo(request, docFilter);
		}
		finally {
			TraceLoggerLocal.clearLogger();
		}
	}
	
	/**
	 * Every failure reaches the caller as an IOException; a null annotations result means
	 * auto-redaction is disabled and yields false.
	 */
	public boolean hasAutoRedactionAnnotations(DocumentRequest request) throws IOException {
		final RepositoryAnnotations annotations;
		try {
			annotations = resourceFactory.getRepositoryDocumentManager().getAutoRedactionManager().getAutoRedactionAnnotations(request);
		}
		catch (Exception e) {
			logger.log("Failed to retrieved the auto redaction annotations", e); //$NON-NLS-1$
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			else {
				throw new IOException("Failed to retrieved the auto redaction annotations."); //$NON-NLS-1$
			}
		}
		
		// Stays false unless the repository returned annotations and at least one visible
		// redaction is among them.
		boolean hasVisibleRedactionAnnotations = false;
		if (annotations != null) {
			hasVisibleRedactionAnnotations = annotations.hasVisibleRedactionAnnotations();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REDACTION)) {
				logger.log("Auto-redaction for this request: " + hasVisibleRedactionAnnotations); //$NON-NLS-1$
			}
		}
		else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REDACTION)) {
				logger.log("Auto-redaction for this request is disabled"); //$NON-NLS-1$
			}
		}
		return hasVisibleRedactionAnnotations;
	}
	
	/**
	 * The check method is resolved per request with the repository's handler, so the answer can
	 * differ between requests.
	 */
	public boolean isUniquelyIdentified(DocumentRequest request) throws InvalidPrototypeConfigurationException {
		return ModifiedCheckType.getModifiedDocumentCheckMethod(request, resourceFactory.getRepositoryDocumentManager().getModifiedDocumentCheckMethodHandler()).isUniquelyIdentified();
	}

	@Override
	public void documentModified(String... docIds) throws IllegalStateException {
		for (String docId: docIds) {
			try {
				retriever.purgeResources(docId);
			}
			catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}

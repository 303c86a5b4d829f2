/*
 * Resolves render information for a requested document. If the cache registry already holds a
 * populated entry, it is served from there; otherwise the repository document is fetched, its
 * bytes are copied into the cache, and a subclass parses it through getDocInfoFromDocument.
 * getRenderInfo is the entry point. It may rewrite the request through a DocRetrieverFilter, then
 * looks up and locks the registry entry and switches to an auto-redaction child when needed. It
 * then populates or revalidates that entry and finally checks authentication against a
 * cookie-based cache or the repository. Population runs while the entry is locked, and
 * populateRenderInfo releases the lock only while parsing. An upload ticket's usage count in
 * ViewOneInternalUploadServlet's shared map is raised before population and lowered afterwards.
 */
package ji.streamer.servlet.documents;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URI;
import java.security.AccessControlException;
import java.util.ArrayList;

import ji.decoder.pdf.jiPdfBoxDecoder;
import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiAttachmentData;
import ji.filter.pagination.PaginationModel;
import ji.image.jiImageHeaderInterface;
import ji.image.jiImageHeaderInterfaceExt;
import ji.io.Entitlement;
import ji.io.jiIOUtil;
import ji.logging.TraceLogger;
import ji.logging.TraceLoggerLocal;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.repository.ModifiedCheckType;
import ji.server.repository.RepositoryAnnotations;
import ji.server.repository.RepositoryDocumentManager;
import ji.server.repository.jiDefaultURLRepositoryDocumentManager;
import ji.server.repository.jiRepositoryDocument;
import ji.server.repository.jiRepositoryResourceFactory;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.cache.AnnotationHash;
import ji.streamer.cache.DocCache;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.OutputStreamProviderIterable;
import ji.streamer.cache.RenderHash;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.AuthenticatedCookies;
import ji.streamer.servlet.ClientDocumentFetchRequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.TicketedDocRetrieverFilter;
import ji.streamer.servlet.jiAttachmentInfo;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.util.AutoRedactionException;
import ji.util.ServiceException;
import ji.util.UUIDExpiredException;
import ji.util.jiUtil;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.logging.jiLogWriter;
import valritor.res.jiMsgConstants;

public abstract class DocInfoRetrieverBase implements DocInfoRetriever {

    /**
     * Asked for the repository document manager afresh on every getRenderInfo and populateDocInfo
     * call instead of caching the manager here.
     */
    private final jiRepositoryResourceFactory resourceFactory;
    /**
     * Names the owner for logging, for the log writer lookup, for exception reporting and for the
     * PDF access-info lookup.
     */
    private final String parentId;
    /**
     * Registry of cached doc info entries looked up by document id; entries are purged through it
     * when population fails, when they go stale or when they turn out empty.
     */
    private final DocCache cacheManager;
    /**
     * Milliseconds that must pass since the last repository modification query before a cached
     * entry is revalidated; a negative value turns the time-based check off. With 60000, an entry
     * last queried 90000 ms ago is rechecked and one queried 30000 ms ago is not.
     */
    private final long modifiedDocumentMinimumCheckTime;
    /**
     * May be null, in which case no cached authentication result is read or stored.
     */
    private final AuthenticatedCookies authenticatedCookies;
    /**
     * Milliseconds a cached authentication result stays usable; with a negative value, the age
     * comparison cannot pass for a past timestamp and new results are not stored.
     */
    private final long authenticationTimeout;
    protected final TraceLogger logger;
    /**
     * When true, a document whose detected mime type contains "text" is forced renderable once its
     * page count is positive.
     */
    protected final boolean allowedToRenderText;
    protected final jiLogWriter logWriter;

    public DocInfoRetrieverBase(jiRepositoryResourceFactory resourceFactory, String parentId, DocCache cacheManager,
                                long modifiedDocumentMinimumCheckTime, AuthenticatedCookies authenticatedCookies,
                                long authenticationTimeout, boolean allowedToRenderText) {
        this.resourceFactory = resourceFactory;
        this.parentId = parentId;
        this.cacheManager = cacheManager;
        this.modifiedDocumentMinimumCheckTime = modifiedDocumentMinimumCheckTime;
        this.authenticatedCookies = authenticatedCookies;
        this.authenticationTimeout = authenticationTimeout;
        this.logger = new TraceLoggerImpl(parentId, "DocInfoRetrieverBase ", TraceParameter.TRACE_CACHE);
        this.logWriter = jiLogManager.getLogWriter(parentId);
        this.allowedToRenderText = allowedToRenderText;
    }

    /**
     * Subclass hook called by populateRenderInfo for every request that is not a client document
     * fetch. It receives the resource handler holding the cached bytes and the content type
     * reported by the repository or the cached doc info, and must fill in renderInformationImpl.
     * It runs while the doc info lock is released.
     */
    protected abstract void getDocInfoFromDocument(ResourceHandler resourceHandler, DocumentRequest docRequest, String mimeType, RenderInformationImpl renderInformationImpl) throws IOException, ServiceException;

    /**
     * Keeps a usage count per upload ticket in ViewOneInternalUploadServlet.authorizations.
     * authorize=true adds one and creates the entry at 1; false subtracts one and removes the
     * entry when its count is 1 or missing. It returns true only when a ticket was found and its
     * count changed, so the caller undoes exactly one increment. It is synchronized on this
     * retriever, which serialises the read-then-write updates made through it.
     */
    private synchronized boolean processDownloadAuthorization(DocumentRequest docRequest, RepositoryDocumentManager rdm, boolean authorize) {
        boolean authorized = false;

        jiDefaultURLRepositoryDocumentManager durdm = (jiDefaultURLRepositoryDocumentManager)rdm;
        if (null != durdm) {
            try {
                URI uri = null;

                // Get the URI from the request depending on the type of file it is.
                jiDocumentDataSource dataSource = docRequest.getDocumentDataSource();
                if (null != dataSource) {
                    if ((null != dataSource.getDocumentSource()) && (dataSource.getDocumentSource().size() > 0)) {
                        // Only the first document source is considered; it is copied into a list
                        // just to read that element, so the remaining sources of a multi-source
                        // request play no part here.
                        uri = durdm.processDocURI(new ArrayList<>(dataSource.getDocumentSource()).get(0));
                    }
                }

                // A null data source, an empty source list or a null processed URI all end here
                // with false, so no release is needed later.
                if (null == uri) {
                    // Failed to find a valid URI
                    return false;
                }

                // If it's not a user uploaded document then exit now
                if (!TicketedDocRetrieverFilter.isTicketedUri(uri)) {
                    // Non-ticketed URIs return before the map is touched.
                    return false;
                }

                // Extract the ticket from the URI and use it as the map entry identifier.
                String token = TicketedDocRetrieverFilter.extractTicketParameter(uri.toString());

                // An empty ticket leaves authorized false and the map unchanged.
                if (!jiUtil.isEmpty(token)) {
                    // If the current entry is null or 1 then removing the record is a fine operation. However, if the value is
                    // 2 or greater reduce the count and update the map entry.
                    if (!authorize) {
                        // Two overlapping fetches with the same ticket take the count from absent
                        // to 1 and then 2; their releases take it from 2 to 1, then remove the
                        // entry.
                        Integer tokenUsage = ViewOneInternalUploadServlet.authorizations.get(token);

                        if (null != tokenUsage) {

                            // If the usage is exactly equal to 1 then remove the record.
                            if (tokenUsage == 1) {
                                // Remove the record.
                                ViewOneInternalUploadServlet.authorizations.remove(token);
                                log(docRequest, "Removed auth token.");
                            } else {
                                // Decrement the count and update the map entry.
                                ViewOneInternalUploadServlet.authorizations.put(token, tokenUsage - 1);
                                log(docRequest, "Decremented auth token usage.");
                            }
                        } else {
                            // A release without a stored count still clears the key so the map
                            // never keeps a null count.
                            ViewOneInternalUploadServlet.authorizations.remove(token);
                            log(docRequest, "Null counter - clear authorisation");
                        }

                    } else {
                        // If the record does not exist then create a new one.
                        if (!ViewOneInternalUploadServlet.authorizations.containsKey(token)) {
                            ViewOneInternalUploadServlet.authorizations.put(token, 1);
                            log(docRequest, "Added auth token.");
                        } else {
                            // Get the current value and increment the count by one.
                            Integer tokenUsage = ViewOneInternalUploadServlet.authorizations.get(token);
                            ViewOneInternalUploadServlet.authorizations.put(token, tokenUsage + 1);
                            log(docRequest, "Incremented auth token usage.");
                        }
                    }

                    // True in both directions, which tells the caller that the matching release
                    // call is due.
                    authorized = true;

                }
            }
            catch (Exception e) {
                // Any failure, including a failure to extract the ticket, is only logged and
                // reported as false.
                log(docRequest, "Failed to manage authorization for downloading user uploaded document " + docRequest.getDocumentId() + ". Authorize option=" + authorize);
            }
        }

        return authorized;
    }


    /**
     * Fetch document information for the document associated to the identifier from either the cache or repository if not found.
     *
     * @return Render information associated with the document, or null if no document information is available.
     */
    @Override
    public final RenderInformation getRenderInfo(DocumentRequest docRequest, DocRetrieverFilter filter) throws ServiceException, IOException {
        // Read once so that all trace messages in this call follow the same setting.
        final boolean tracingStreamer = jiLogManager.isTrace(TraceParameter.TRACE_STREAMER);
        // Kept because the filter may return a different request; the populated entry is
        // re-registered under this original id after population.
        final DocumentRequest originalRequest = docRequest;

        if (filter != null) {
            //NOTE: These methods could be updated to support stackable filter objects.
            try {
                docRequest = filter.filter(docRequest);
            } catch (Exception e) {
                // This can leak other exceptions. We wrap them into IOExceptions
                throw new IOException("Failure filtering request", e);
            }
        }

        // Checked before the registry lookup so that nothing is locked when the manager is
        // missing.
        RepositoryDocumentManager rdm = resourceFactory.getRepositoryDocumentManager();

        if (null == rdm)
            throw new IOException("The repository document manager is null.");

        // A null entry means nothing can be rendered, and the caller receives null instead of an
        // exception.
        DocInfoInternal mdi = cacheManager.retrieveFromRegistry(docRequest.getDocumentId(), true);

        if (null == mdi)
            return null;

        // The lock is held until the final finally block, or the catch path, unlocks
        // activeDocInfo; during a stale-entry refresh it may move to a newer entry.
        mdi.lock();

        // Standard doc info object
        DocInfoInternal activeDocInfo = mdi;

        // Rendering specific information.
        RenderInformationImpl renderInfo = null;

        boolean isAnnotationsOnlyChild = false;

        try {

            // Thread-local logger so that code called below logs through this retriever; it is
            // cleared in the finally block on every exit.
            TraceLoggerLocal.setLogger(logger);

            RepositoryAnnotations rds =
                    rdm.getAutoRedactionManager().getAutoRedactionAnnotations(docRequest);

            // Auto-redaction applies only when the annotations contain visible redactions. The
            // entry then becomes a child keyed by a hash of those annotations, so redacted output
            // is cached apart from the plain document.
            boolean isAutoRedaction = rds != null && rds.hasVisibleRedactionAnnotations();

            if (isAutoRedaction) { // <-- Auto redaction further checks
                rdm.getAutoRedactionManager().validateAutoRedactionConfiguration(docRequest);
                activeDocInfo = activeDocInfo.getChildDocInfo(new AnnotationHash(rds));
            }

            // Picks the render variant of the active entry for this request's render hash.
            renderInfo = createDocChild(docRequest, activeDocInfo);

            // Two cases need work. If the doc info itself is blank, a full repository fetch and
            // cache write happens. If the doc info is filled but this render variant is new, the
            // cached bytes are only parsed again under the stored content type.
            if (renderInfo.needsPopulating()) {

                // The ticket count is raised for the whole population and lowered in the finally
                // block, even if population throws.
                boolean isAuthorized = processDownloadAuthorization(docRequest, rdm, true);

                try {

                    if (renderInfo.getDocInfo().needsPopulating()) {
                        isAnnotationsOnlyChild = populateDocInfo(docRequest, renderInfo);
                        // Resets the clock that the time-based revalidation measures against.
                        activeDocInfo.setRepositoryLastQueryTimeForModification(System.currentTimeMillis());
                    } else {
                        isAnnotationsOnlyChild = false;
                        populateRenderInfo(renderInfo, docRequest, renderInfo.getResourceHandler(), renderInfo.getDocInfo().getContentType());
                    }
                } finally {
                    if (isAuthorized) {
                        processDownloadAuthorization(docRequest, rdm, false);
                    }

                    // Re-register the current entry under the original request's document id.
                    DocInfoInternal updatedMdi = cacheManager.retrieveFromRegistry(docRequest.getDocumentId(), true);
                    // Runs even when population failed, so the entry found under the filtered id
                    // is also registered under the unfiltered id.
                    cacheManager.putInRegistry(originalRequest.getDocumentId(), originalRequest.getDocumentId(), updatedMdi);

                }
            } else {
                // Already populated: the entry is refreshed only when the time-based check finds
                // it no longer valid, or when the top-level entry is marked no-cache.
                boolean mustCheckIsStillValid = false;

                if (modifiedDocumentMinimumCheckTime > -1) {
                    // For example, with a minimum check time of 60000, a last query at 1000000 and
                    // a current time of 1070000, delta is 70000 and the repository is asked again.
                    long delta = System.currentTimeMillis() - activeDocInfo.repositoryLastQueryTimeForModification();

                    if (delta > modifiedDocumentMinimumCheckTime)
                        mustCheckIsStillValid = true;
                }

                if (mustCheckIsStillValid)
                    activeDocInfo.setRepositoryLastQueryTimeForModification(System.currentTimeMillis());

                // && binds tighter than ||, so the no-cache flag forces a refresh even when the
                // time-based check is not due.
                if (mustCheckIsStillValid && !rdm.isDocumentStillValid(activeDocInfo.getModifiedObject(), docRequest) || mdi.isNoCache()) {
                    ResourceHandler documentResourceHandler = renderInfo.getResourceHandler();

                    // releaseDocument purges the registry entry for this id unless a subclass
                    // overrides it; the handler is read first so its cached files can still be
                    // removed afterwards.
                    releaseDocument(docRequest, renderInfo);

                    // Removal failures are only logged so that the refresh can go on.
                    if (null != documentResourceHandler) {
                        try {
                            documentResourceHandler.removeAll(false);
                        } catch (Exception e) {
                            logger.log(null, e);
                        }
                    }

                    DocInfoInternal newMdi = cacheManager.retrieveFromRegistry(docRequest.getDocumentId(), true);
                    // When purging produced a new registry entry, the lock moves from the old
                    // entry to the new one, so the final unlock releases the object actually held,
                    // and the render child is rebuilt from it.
                    if (activeDocInfo != newMdi) {
                        activeDocInfo.unlock();
                        newMdi.lock();
                        activeDocInfo = newMdi;
                        renderInfo = createDocChild(docRequest, activeDocInfo);
                    }

                    isAnnotationsOnlyChild = populateDocInfo(docRequest, renderInfo);
                } else {
                    //No need to repopulate
                    isAnnotationsOnlyChild = false;
                }
            }

            // Checked after population because the module name is only known once the document has
            // been parsed; inside the try, this exception skips the registry purge in the catch
            // block.
            if ("Office".equals(renderInfo.getOriginalModule()) && isAutoRedaction) {
                throw new AutoRedactionException("Auto-redaction of office documents is not supported.");
            }

        } catch (Throwable t) {
            // Every failure except auto-redaction purges the registry entry so the next request
            // starts fresh. Checked types are rethrown unchanged and anything else is wrapped. The
            // inner finally unlocks here because the normal-path unlock is never reached.
            try {
                if (t instanceof AutoRedactionException) {
                    throw (AutoRedactionException) t;
                }

                removeFromRegistry(docRequest);
                if (t instanceof ServiceException) {
                    throw (ServiceException) t;
                }

                if (t instanceof IOException) {
                    throw (IOException) t;
                }

                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }

                if (t instanceof Error) {
                    throw (Error) t;
                }

                throw new RuntimeException(t);
            } finally {
                if (activeDocInfo != null)
                    activeDocInfo.unlock();
            }
        } finally {
            // Cleared on both success and failure so that a pooled thread does not keep this
            // logger.
            TraceLoggerLocal.clearLogger();
        }
        try {
            // An entry still blank after population is purged, and the caller receives null.
            if (!activeDocInfo.needsPopulating()) {

                if (tracingStreamer)
                    log(docRequest, "requested document " + docRequest.getDocumentId());

                // Now check to see whether this document can be viewed from this service.
                boolean isAuthenticated;

                // Whether the request has already authenticated itself.
                AuthenticatedCookies.AuthCookieResult auth = (authenticatedCookies == null) ? null
                        : authenticatedCookies.getAlreadyAuthenticated(docRequest);

                // Checks if the authentication is from cookies and if the cache is valid.
                // If it is then authentication follows from the result of reading the cookies.
                if ((auth != null) && ((System.currentTimeMillis() - auth.getTimestamp()) < authenticationTimeout)) {
                    // With a timeout of 300000, a cached result 120000 ms old is reused, while one
                    // 400000 ms old sends the request on to a fresh check.
                    isAuthenticated = auth.isAuthenticated();
                    if (tracingStreamer) {
                        if (isAuthenticated)
                            log(docRequest, "is authenticated from auth cache");
                        else
                            log(docRequest, "is not authenticated from auth cache");
                    }
                } else {

                    // If the previous step populated the doc info from the repository, the user
                    // is treated as authorized, so no need to check with the document manager
                    // in this situation.
                    if (isAnnotationsOnlyChild) {
                        if (tracingStreamer)
                            log(docRequest, "is authenticated due to repository fetch");
                        isAuthenticated = true;
                    } else {
                        // Only reached when this call did not itself reinitialise the doc info
                        // from the repository.
                        isAuthenticated = rdm.isUserAuthorizedToView(docRequest);
                        if (tracingStreamer)
                            if (isAuthenticated)
                                log(docRequest, "is authenticated from repository");
                            else
                                log(docRequest, "is NOT authenticated from repository");
                    }

                    // Either cache authentication status if caching occurs
                    // or disallow.
                    if (authenticationTimeout > -1) {
                        // A failure to store the result denies access even to a user the
                        // repository accepted, by throwing AccessControlException.
                        try {
                            if (authenticatedCookies != null)
                                authenticatedCookies.addAuthenticationResult(docRequest, isAuthenticated);
                        } catch (Exception e) {
                            String errMsg = "Unable to cache authentication result";
                            log(docRequest, errMsg);

                            if (isAuthenticated) {
                                String errMsg2 = "The Streamer was able to authenticate this user " +
                                        "with the repository but has denied access due " +
                                        "to the value of the sessionCookieList parameter";
                                log(docRequest, errMsg2);
                            }
                            throw new AccessControlException(e.getMessage());
                        }
                    } else {
                        if (tracingStreamer)
                            log(docRequest, "Session authentication caching disabled, not caching result");
                    }
                }

                // Access refreshes the resource handler's timestamp before the render information
                // is handed back still registered.
                if (isAuthenticated) {
                    ResourceHandler resourceHandler = renderInfo.getResourceHandler();
                    if (resourceHandler != null) {
                        resourceHandler.updateTimestamp();
                    }

                    return renderInfo;
                } else {
                    throw new AccessControlException("Access denied");
                }
            } else {
                // A blank entry at this point is purged rather than returned.
                removeFromRegistry(docRequest);
                return null;
            }
        } finally {
            // Releases the lock on the normal path, covering both the returned result and an
            // access-denied exception.
            activeDocInfo.unlock();
        }
    }

    /**
     * Returns the render child of the given entry keyed by the request's render hash; one doc info
     * can hold several such children.
     */
    private RenderInformationImpl createDocChild(DocumentRequest docRequest, DocInfoInternal activeDocInfo) throws IOException {
        return activeDocInfo.getRenderInfo(new RenderHash(docRequest.getRenderHash()));
    }

    /**
     * Populates docInfo. Returns true if the doc info was (re)populated from the repository document.
     *
     * @param docRequest - The request information for the document who's docInfo is about to being assembled
     * @param renderInfo   - The structure to be filled in
     */
    private boolean populateDocInfo(DocumentRequest docRequest, RenderInformationImpl renderInfo) throws ServiceException, IOException {

        // Returns true only when the doc info itself was reinitialised from the repository
        // document, not when only the render variant was filled in. getRenderInfo treats that
        // return value as proof of access.
        boolean isAnnotationOnlyChild = false;

        String documentId = docRequest.getDocumentId();
        // The message refers to the parent document because the id and structure describe the
        // document the pages come from.
        if (documentId == null || renderInfo == null) {
            throw new jiSplitPageGenerationException("Unable to generate page as parent document specified incorrectly", null);
        }

        // The thread name is extended with the cached filename for the duration of the fetch and
        // restored in the outer finally block.
        String originalName = Thread.currentThread().getName();
        try {
            if (renderInfo.getDocInfo() != null) {
                Thread.currentThread().setName(originalName + "_" + renderInfo.getDocInfo().getFilename());
            }
            jiRepositoryDocument doc = null;
            ResourceHandler resourceHandler = renderInfo.getResourceHandler();

            try {

                RepositoryDocumentManager repdoc = resourceFactory.getRepositoryDocumentManager();

                boolean repopulateDocInfo = false;

                // Repopulation happens when the doc info is blank; or when the request's check
                // method is not uniquely identified and the repository says the cached object is
                // no longer valid; or when the entry is marked no-cache.
                if (renderInfo.getDocInfo().needsPopulating()) {
                    //The DocInfo is blank, we need to fully populate it
                    repopulateDocInfo = true;
                } else if (!ModifiedCheckType.getModifiedDocumentCheckMethod(docRequest, repdoc.getModifiedDocumentCheckMethodHandler())
                        .isUniquelyIdentified()) {

                    //Make sure we check at this point that the document still exists...
                    renderInfo.getDocInfo().setRepositoryLastQueryTimeForModification(System.currentTimeMillis());
                    if (!repdoc.isDocumentStillValid(renderInfo.getDocInfo().getModifiedObject(), docRequest)) {
                        //This forces a doc info repopulation
                        repopulateDocInfo = true;
                    }
                }
                // The non-short-circuit OR adds the no-cache flag without changing the earlier
                // result.
                repopulateDocInfo = repopulateDocInfo | renderInfo.getDocInfo().isNoCache();

                // The repository document is also fetched when only the render variant is new, to
                // obtain its content type and flags, but its bytes are then not cached again.
                if (repopulateDocInfo || renderInfo.needsPopulating()) {

                    doc = repdoc.getRepositoryDocument(docRequest);

                    if (doc == null) {
                        throw new jiSplitPageGenerationException("Unable to generate page due to repository document problem");
                    }

                    if (repopulateDocInfo) {
                        renderInfo.getDocInfo().init(doc);
                        // The content is written to the cache before parsing, because
                        // populateRenderInfo reads the document through the resource handler.
                        cacheDocumentData(resourceHandler, doc, documentId);

                        isAnnotationOnlyChild = true;
                    }

                    // A non-cacheable document is flagged no-cache, which makes the next
                    // getRenderInfo refresh it.
                    if (!doc.isCacheable()) {
                        renderInfo.getDocInfo().setNoCache(true);
                    }

                    // A remote URI with the data scheme marks the document as a user-uploaded
                    // image.
                    if (doc.getRemoteUri() != null && doc.getRemoteUri().getScheme() != null &&
                            "data".equals(doc.getRemoteUri().getScheme())) {
                        renderInfo.getDocInfo().setUserUploadedImage(true);
                    }

                    populateRenderInfo(renderInfo, docRequest, resourceHandler, doc.getContentType() );

                }

            } catch (UUIDExpiredException e) {
                // These exception types pass through unchanged; connection failures and any other
                // exception are wrapped with the repository-connection message constant.
                throw e;
            } catch (AutoRedactionException e) {
                throw e;
            } catch (RepositoryAccessException e) {
                throw e;
            } catch (ServiceException e) {
                throw e;
            } catch (ConnectException ce) {
                throw new jiSplitPageGenerationException(jiMsgConstants.unableToConnectToRepo, null, "Unable to connect to document repository", ce);
            } catch (Exception e) {
                throw new jiSplitPageGenerationException(jiMsgConstants.unableToConnectToRepo, null, "Unable to retrieve document due to repository access error.", e);
            } finally {
                // The fetched repository document releases its resources whether or not caching
                // and parsing succeeded.
                if (doc != null)
                    doc.releaseResources();
            }
        } finally {
            Thread.currentThread().setName(originalName);
        }

        return isAnnotationOnlyChild;

    }

    /**
     * Used for client document fetch requests. It marks the render variant renderable with its
     * page count complete, and records the caller's content type as both the original and the
     * cached type without parsing the content. The caller has released the doc info lock, so this
     * method takes it only around the setters.
     */
    private void getDocInfoFromDocumentForClientRender(ResourceHandler resourceHandler,
                                                      DocumentRequest docRequest, String mimeType,
                                                      RenderInformationImpl renderInfo) throws IOException, ServiceException {


        /*
         * Records the document as renderable without parsing its content; the
         * content type is the one given by the caller.
         */

        try {

            // The document source is acquired here and always released in the finally block; its
            // value is not read.
            resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);

            // Set appropriate mime type information
            renderInfo.getDocInfo().lock();
            renderInfo.setRenderable(true);
            renderInfo.setPageCountComplete(true);
            renderInfo.setOriginalMimeType(mimeType);
            renderInfo.getDocInfo().setContentType(mimeType);
            renderInfo.getDocInfo().unlock();

        } finally {
            resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
        }

    }

    /**
     * Precondition: the caller holds the doc info lock. The lock is released while parsing and
     * taken again in the finally block, so the caller's later unlock stays balanced.
     */
    private void populateRenderInfo(RenderInformationImpl renderInfo, DocumentRequest docRequest,
                                    ResourceHandler resourceHandler, String docType) throws IOException,
            ServiceException {

        renderInfo.getDocInfo().unlock();
        try {

            // Client document fetch requests are not parsed; the content type comes from the request.
            if (docRequest instanceof ClientDocumentFetchRequest) {

                // Extracting the content type for this document fetch.
                final String contentTypeParameterValue
                        = ((ClientDocumentFetchRequest)docRequest).getParameter("contentType");

                // If the value is blank or null then throw an exception.
                if (jiUtil.isEmpty(contentTypeParameterValue)) {
                    // This IOException still passes through the finally block, so the variant is
                    // marked populated and saved before the exception propagates.
                    throw new IOException("[DocInfoRetriever]: The request for retrieving the document does not have the content type parameter specified.");
                }

                getDocInfoFromDocumentForClientRender(resourceHandler, docRequest, contentTypeParameterValue, renderInfo);
            }

            // Otherwise process the document normally
            else {
                // docType is the repository content type after a fetch, or the cached doc info's
                // type when only a new render variant is being filled.
                getDocInfoFromDocument(resourceHandler, docRequest, docType, renderInfo);
            }

            if (jiLogManager.isTrace(TraceParameter.TRACE_NET))
                logger.log("[DocInfoRetriever]: Retrieved document from the repository. Storing some document metadata in the cache for request type: "
                        + docRequest.getClass().getSimpleName());

        } finally {
            // We have to flag 'stop populating' even if this generic rendering
            // information is *not* spotted as Renderable.
            // This avoids multiple attempts to do it.
            renderInfo.getDocInfo().lock();
            // Marked populated and saved even on failure, so a failed parse is not attempted again
            // through this variant.
            renderInfo.setPopulated();
            // Record document's metadata within the cache
            renderInfo.getDocInfo().save(logger);
        }

    }

    /**
     * Overridable hook; the default ignores the render information and purges the registry entry
     * for the request's id.
     */
    protected void releaseDocument(DocumentRequest docRequest, RenderInformation renderInformation) {
        releaseDocument(docRequest);
    }

    protected void releaseDocument(DocumentRequest docRequest) {
        removeFromRegistry(docRequest);
    }


    private void removeFromRegistry(DocumentRequest docRequest) {

        if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
            logger.log("Removing document registry entry for " + docRequest.getDocumentId());
        }

        // Purges the cached resources registered under the request's document id.
        cacheManager.purgeResources(docRequest.getDocumentId());

    }

    protected void log(DocumentRequest docRequest, String text) {

        try {
            // Any throwable, including one from building the prefix, is swallowed so that logging
            // can never break the request path.
            this.logger.log(docRequest.getLoggingPrefix() + " " + text);
        } catch (Throwable e) {
            // Do nothing.
        }
    }


    /**
     * Download the actual document content and write it to the output stream we would cache it in.
     *
     * @param resourceHandler    - The repository resource that results need to be populated into
     * @param document             - The repository representation of this document
     * @param documentId           - The identifier of the document, used for logging.
     */

    private void cacheDocumentData(ResourceHandler resourceHandler, jiRepositoryDocument document, String documentId)
            throws IOException, InvalidPrototypeConfigurationException, ServiceException {

        // A multi-file document is stored as an index under the DOCUMENT key plus one output
        // stream per content part. The index has a header line and then one line per part in the
        // form remote URI, comma, mime type. A single-file document streams straight into the
        // DOCUMENT resource.
        if (document.isMultiFileDocument()) {

            final int contentPartCount = document.getContentPartCount();

            if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                logger.log("Creating an index file");
            }

            // This provider is finished in the outer finally block, with the invalid flag raised
            // if any part stream was missing.
            OutputStreamProvider filelistProvider = resourceHandler.getOutputStreamProvider(ResourceKey.DOCUMENT, logger);
            PrintWriter filelistWriter = null;
            boolean docInfoInvalid = false;
            try {
                try {
                    OutputStream filelistOut = filelistProvider.get();
                    // A null index stream returns before any part is written; the finally block
                    // still closes the writer and finishes the provider.
                    if (filelistOut == null) {
                        return;
                    }

                    filelistWriter = new PrintWriter(new BufferedOutputStream(filelistOut));

                    filelistWriter.println("#v1-filelist");

                    // Each loop step takes the next part stream from this iterator, so parts are
                    // stored in the same order as their index lines.
                    OutputStreamProviderIterable.OutputStreamProviderIterator outputStreamProviderIterator = new OutputStreamProviderIterable(resourceHandler, logger).iterator();

                    for (int i = 0; i < contentPartCount; i++) {
                        OutputStream out = null;
                        long bytesFetched = 0;
                        long totalByteCount = 0;
                        long cachePerfTime = System.currentTimeMillis();
                        OutputStreamProvider nextOutputStreamProvider = outputStreamProviderIterator.next();
                        try {
                            out = nextOutputStreamProvider.get();
                            // A missing part stream marks the doc info invalid and aborts with an
                            // IOException, which is rethrown below as a ServiceException.
                            if (out == null) {
                                docInfoInvalid = true;
                                throw new IOException("Already cached a document part but not the document index for PageN");
                            }
                            out = new BufferedOutputStream(out);

                            jiRepositoryDocument pagedoc = document.getContentPart(i);
                            String originalDocumentDownloadUri = pagedoc.getRemoteUri().toString();


                            // A part is copied from an existing registry entry instead of being
                            // downloaded when that entry exists for the part's remote URI and the
                            // part reports a content length of 0; for example, a zero-length part
                            // whose URI is already cached.
                            if ((cacheManager.retrieveFromRegistry(originalDocumentDownloadUri, false) != null) &&  (pagedoc.getContentLength() == 0)) {
                                DocInfoInternal mdiChild = cacheManager.retrieveFromRegistry(document.getContentPart(i).getRemoteUri().toString(), true);

                                InputStream documentSourceInputStream = null;

                                try {
                                    LocalDocumentSource localDocSource = mdiChild.getResourceHandler().getDocumentSource(ResourceKey.DOCUMENT);

                                    documentSourceInputStream = localDocSource.getInputStream();

                                    bytesFetched += jiIOUtil.streamContentQuietly(out, localDocSource.getLength(), documentSourceInputStream);

                                    // The byte counts only feed the PERF trace message.
                                    totalByteCount += localDocSource.getContentBytes(null).length;

                                    // Set the content type for this source.
                                    nextOutputStreamProvider.setMimeType(localDocSource.getMimeType());

                                    filelistWriter.println(pagedoc.getRemoteUri() + "," + localDocSource.getMimeType());
                                } finally {
                                    if (documentSourceInputStream != null) {
                                        documentSourceInputStream.close();
                                    }
                                }
                            }
                            else {

                                // Otherwise the part is downloaded from the repository, and its
                                // reported content type is used for both the stream and the index
                                // line.
                                bytesFetched += pagedoc.streamContent(out);
                                totalByteCount += pagedoc.getContentLength();

                                // Set the content type for this source.
                                nextOutputStreamProvider.setMimeType(pagedoc.getContentType());

                                filelistWriter.println(pagedoc.getRemoteUri() + "," + pagedoc.getContentType());

                            }

                        } finally {
                            // Each part stream is closed and reported finished, even when the part
                            // failed, with the invalid flag as it stands at that moment.
                            jiIOUtil.closeQuietly(out);
                            outputStreamProviderIterator.finishedWriting(docInfoInvalid);
                        }

                        if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                            cachePerfTime = System.currentTimeMillis() - cachePerfTime;
                            logger.log("PERF: Time taken to download " + documentId
                                    + " part " + (i + 1) + " ("
                                    + bytesFetched + "/" + totalByteCount
                                    + ")from repository: " + cachePerfTime
                                    + "ms - excludes connection time");
                        }
                    }

                } catch (AutoRedactionException t) {
                    throw t;
                } catch (IOException e) {
                    // IOExceptions become ServiceExceptions; AutoRedactionException is caught
                    // first so that it passes through unchanged.
                    throw new ServiceException(e);
                }
            } finally {
                // The index writer is closed before the provider is finished, so the buffered
                // index lines are flushed first.
                jiIOUtil.closeQuietly(filelistWriter);
                filelistProvider.finished(docInfoInvalid);
            }

        } else {

            // The value is -1 when streamer tracing is off; it is only read when tracing is on.
            long cacheDocumentPerfTime = jiLogManager.isTrace(TraceParameter.TRACE_STREAMER) ? System.currentTimeMillis() : -1;
            long totalByteCount = 0;
            long bytesFetched = 0;

            // Starts invalid and becomes valid only after the full content has been streamed, so a
            // null stream or a failed download finishes the provider as invalid.
            boolean docInfoInvalid = true;

            OutputStreamProvider documentOutputStreamProvider = resourceHandler.getOutputStreamProvider(ResourceKey.DOCUMENT, logger);
            OutputStream documentOutputStream = null;

            try {
                documentOutputStream = documentOutputStreamProvider.get();
                // A null stream skips the download without raising an error and leaves the
                // provider invalid.
                if (documentOutputStream != null) {
                    documentOutputStream = new BufferedOutputStream(documentOutputStream);
                    bytesFetched = document.streamContent(documentOutputStream);
                    totalByteCount = document.getContentLength();

                    String contentType = document.getContentType();

                    // The mime type is recorded only when the repository reports a non-empty
                    // content type.
                    if ((contentType != null) && (contentType.length() > 0)) {
                        documentOutputStreamProvider.setMimeType(contentType);
                    }
                    docInfoInvalid = false;
                }
            } finally {
                jiIOUtil.closeQuietly(documentOutputStream);
                documentOutputStreamProvider.finished(docInfoInvalid);
            }

            // The timing is logged only when the content was actually cached.
            if (!docInfoInvalid && jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                long cacheTime = System.currentTimeMillis() - cacheDocumentPerfTime;

                logger.log("Time taken to retrieve "
                        + documentId
                        + " (bytecount: " + bytesFetched
                        + "/ content-length: " + totalByteCount
                        + ")from repository: " + cacheTime + "ms");
            }

        }

    }


    /**
     * A utility method used for saving information about child attachments of the document away into the doc info.
     */
    protected static void saveAttachmentData(DocInfoInternal mdi, jiAttachmentData[] attachments) {
        if (attachments != null && attachments.length > 0) {
            // Each attachment is converted in its original order, keeping display name, external
            // index, extension and mime type; a null or empty array leaves the doc info's
            // attachments unchanged.
            int k = attachments.length;
            jiAttachmentInfo[] ais = new jiAttachmentInfo[k];

            for (int i = 0; i < k; i++) {
                jiAttachmentData aData = attachments[i];
                ais[i] = new jiAttachmentInfo(
                        aData.getDisplayName(),
                        aData.getExternalIndex(),
                        aData.getFileExtension(),
                        aData.getMimetype()
                );
            }

            // Replaces the attachment list held by the given doc info with the converted array.
            mdi.setAttachments(ais);
        }
    }


    /**
     * Records information from the image header about the document.
     *
     * @param resourceHandler        - The cache location to store data in.
     * @param docRequest                - The details of the document we are interested in.
     * @param renderHeaderInfo - A reference to an object which can give us information about
     *                                 the document once it has been downloaded completely.
     * @param renderInfo     - A reference to the object this method is to add more stuff onto.
     */

    protected void getDocInfoFromImageHeader(ResourceHandler resourceHandler,
                                             DocumentRequest docRequest,
                                             jiImageHeaderInterfaceExt renderHeaderInfo,
                                             RenderInformationImpl renderInfo,
                                             Entitlement entitlement)
            throws IOException, jiSplitPageGenerationException {

        // Fills the render variant from a parsed image header: page count, renderability, search
        // support, filter identity, mime types and document access permissions. Any exception
        // marks the variant not renderable and is rethrown as jiSplitPageGenerationException.
        boolean tracing = jiLogManager.isTrace(TraceParameter.TRACE_NET) ||
                jiLogManager.isTrace(TraceParameter.TRACE_TIME);
        boolean tracingStreamer = jiLogManager.isTrace(TraceParameter.TRACE_STREAMER);
        try {
            // Without a header, the variant is marked not renderable and the method returns; the
            // finally block still logs.
            if (renderHeaderInfo == null) {
                renderInfo.setRenderable(false);
                return;
            }

            final jiImageHeaderInterfaceExt filter = renderHeaderInfo;

            // Three page-count cases: no delayed provider means the count is final now; a running
            // pagination model gives a provisional count; a finished model gives its final count.
            if (filter.getDelayedPageCountProvider() == null) {
                // So the filter class IS fully formed, we can get the page count
                // right away
                renderInfo.setPageCountComplete(true);
                renderInfo.setPageCount(filter.getNumPages());
            } else if (filter.getDelayedPageCountProvider().getPaginationModel().getState() == PaginationModel.State.RUNNING) {
                // Not calculated yet. we will get a cb later when the infos are there
                if (renderInfo.getNumPages() <= 0)
                    renderInfo.setPageCount(1);
                // Gives a provisional count of 1 only if no count is known yet, and registers the
                // render variant as a listener so later pagination results reach it.
                filter.getDelayedPageCountProvider().getPaginationModel().addPageModelListener(renderInfo);
            } else {
                // The rendering class supports delayed pagination and it is done for this document
                renderInfo.setPageCountComplete(true);
                renderInfo.setPageCount(filter.getDelayedPageCountProvider().getPaginationModel().getPageCount());
            }

            // Renderability first comes from the filter; it may be forced to true later for text
            // documents.
            renderInfo.setRenderable(filter.isRenderable());
            renderInfo.setSearchable(filter.supportsFind());
            String originalMimeType = filter.getFullMimeType();
            renderInfo.getDocInfo().setContentType(originalMimeType);
            renderInfo.setOriginalFilter(filter.getFilterName());
            renderInfo.setOriginalMimeType(originalMimeType);
            renderInfo.setOriginalModule(filter.getModuleName());

            renderInfo.setOriginalFormat(filter.getFormat());
            renderInfo.setOriginalFilterId(filter.getFilterId());
            renderInfo.setOriginalFilterVersion(filter.getFilterVersion());
            renderInfo.setOriginalFilterUserVisibleVersion(filter.getFilterUserVisibleVersion());
            renderInfo.setOriginalFilterConfig(filter.getFilterConfig());
            renderInfo.setHasNativeAnnotations(filter.hasNativeAnnotations());
            // The mime type used for file extensions comes from the header's plain mime type,
            // while the original mime type above is the filter's full mime type.
            renderInfo.setOriginalMimeTypeForfileExt(renderHeaderInfo.getMimeType());

            // Document Access Permissions
            DocumentAccessInfo documentAccessInfo = null;

            // Document permissions are only fetched for non-legacy entitlements; otherwise all permissions are denied.
            boolean fetchDocumentPermissions = entitlement != null && !entitlement.isLegacyFeatures();

            // Permissions are read only for non-legacy entitlements; a null or legacy entitlement
            // denies all four permissions.
            if (fetchDocumentPermissions) {
                try {

                    // PDFs whose full mime type is exactly application/pdf get their permissions
                    // through jiPdfBoxDecoder from the cached document; other formats ask the
                    // filter.
                    if (filter.getImageType() == jiImageHeaderInterface.ImageType.PDF &&
                            "application/pdf".equalsIgnoreCase(originalMimeType)) {

                        if (!docRequest.getDocumentDataSource().isMultiSource()) {

                            // The document source is released in the finally block even when the
                            // permission lookup throws.
                            LocalDocumentSource document = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
                            try {
                                documentAccessInfo = jiPdfBoxDecoder.getDocumentAccessInfo(parentId, null, document);
                            } finally {
                                // Release the document source when we are done.
                                resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
                            }

                        } else {
                            // Default to all permission denied on multi source PDF documents.
                            documentAccessInfo = new DocumentAccessInfo(false, false, false, false);
                        }
                    } else {
                        documentAccessInfo = filter.getDocumentAccessInfo();
                    }
                } catch (Throwable t) {
                    // Any failure, including errors, is logged and falls back to all permissions
                    // denied instead of failing the whole header step.
                    logger.log("Failed to get document access info.", t);

                    // Default to no permission access if access permissions could not be retrieved.
                    documentAccessInfo = new DocumentAccessInfo(false, false, false, false);
                }
            } else {
                documentAccessInfo = new DocumentAccessInfo(false, false, false, false);
            }

            // Stored on the shared doc info rather than on the render variant.
            renderInfo.getDocInfo().setDocumentAccessInfo(documentAccessInfo);

            renderInfo.setTransformable(renderHeaderInfo.isTransformable());

            long startTime = 0;
            if (tracingStreamer || tracing) {
                startTime = System.currentTimeMillis();
                logger.log("Retrieving page count");

            }

            // Only act once the page count is known.
            if (renderHeaderInfo.getNumPages() > 0) {
                // Only a positive page count triggers the text override and the content type
                // update.
                if (this.allowedToRenderText && originalMimeType != null && originalMimeType.contains("text")) {
                    renderInfo.setRenderable(true);
                }
                if (tracing) {
                    long totalTime = System.currentTimeMillis() - startTime;
                    logger.log("Time taken to obtain page count: " + totalTime + "ms");
                }
                // && binds tighter than ||, so the content type is written when the mime type is
                // known, or when the request is a complete-document viewer request.
                if (originalMimeType != null || docRequest instanceof jiViewONERequest && ((jiViewONERequest) docRequest).getRequestType() == RequestType.REQUEST_COMPLETE_DOC) {
                    // We know a little more about the document - apply it to the
                    // cache
                    renderInfo.getDocInfo().setContentType(originalMimeType);
                }
            }
        } catch (Exception e) {

            // The variant is marked not renderable before the exception is reported and wrapped.
            renderInfo.setRenderable(false);
            jiLogManager.handleException(this.parentId, e);

            throw new jiSplitPageGenerationException(e);
        } finally {

            if (tracingStreamer || tracing) {
                logger.log("Cache Repository document");
            }
        }
    }

    /**
     * Default no-op; subclasses that hold resources override it.
     */
    @Override
    public void releaseResources() {
     //Subclasses can override to do something here
    }

    /**
     * One request rewrite applied at the start of getRenderInfo. The returned request replaces the
     * original for lookup, population and authentication, and any exception it throws reaches the
     * caller as an IOException.
     */
    public interface DocRetrieverFilter{
        public DocumentRequest filter(DocumentRequest docRequest) throws Exception;
    }
}

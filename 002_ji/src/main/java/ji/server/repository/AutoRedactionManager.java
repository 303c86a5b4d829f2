/*
 * Decides whether a requested document needs automatic redaction, fetches its redaction
 * annotations from a repository URL built through configured prototypes, and encodes them into an
 * XML burn specification that is written to a connection for the redaction protocol handler.
 * getURLConnection is the main entry: for a daejaredact URI it calls getAutoRedactionAnnotations,
 * then createAutoRedactBurnSpec, then getRedactionURLConnection. Other URIs go to an upload
 * handler, a servlet-context connection, or a plain URL connection that follows at most one 302
 * redirect. Annotations are read through readAutoRedactAnnotationsFromURL, which caches them by
 * URL string in the shared auto redaction cache and revalidates a hit with a HEAD request for the
 * ETag. The mutable supportsHead flag can switch from true to false at runtime, and from then on
 * both ETag checks and HEAD requests are skipped for this instance.
 */
package ji.server.repository;

import com.ibm.dv.net.RedactionURLFactoryInternal;
import com.ibm.dv.server.ViewOnePlatformService;
import com.ibm.dv.server.uploader.url.UploadUrlHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.document.RenderConfigFilter;
import ji.document.RenderConfigWriter;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.http.jiHttpHeaders;
import ji.info.LicenseInfo;
import ji.io.Entitlement;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.res.jiVersionUtils;
import ji.server.annotation.jiAnnotationHandler;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.util.DocIdUtil;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiRemapUrlDocumentDataSource;
import ji.server.util.jiURLRemapper;
import ji.server.util.jiURLRequestUtil;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.UploadMetadataKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.HttpViewONERequest;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.TicketedDocRetrieverFilter;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.jiHttpServletContextConnection;
import ji.streamer.servlet.jiLoginAnalysis;
import ji.streamer.servlet.jiSessionConnection;
import ji.util.AutoRedactionException;
import ji.util.CustomProtocolHandlerCache;
import ji.util.DocBuilderUtil;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiCommonUtil;
import ji.util.jiConnectionUtil;
import ji.util.jiStringUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.net.jiRemoteConnectionUtil;
import valritor.util.jiStringReplacer;
import valritor.res.jiMsgConstants;

/**
 * Every field is set once in the constructor from the given properties and collaborators, except
 * supportsHead, which getURLConnectionInternal may later change to false.
 */
public class AutoRedactionManager {
    /**
     * Wrapped by Collections.unmodifiableList, so any add or remove through this public list
     * throws UnsupportedOperationException.
     */
    public static final List<String> SUPPORTED_AUTOREDACT_TYPES = Collections.unmodifiableList(Arrays.asList(
        "application/pdf", "image/tiff"));
    /**
     * Read timeout in milliseconds (120000 ms is two minutes), applied to the annotation read, the
     * ETag HEAD request, the redaction connection and the plain repository connections.
     */
    private final static int HTTP_READ_TIMEOUT = 120000;
    /**
     * Its name gives the default content encoding for annotations when the response has no
     * Content-Type header.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * When this header is present, the annotation body is read only if its value parses as true;
     * without it, a 200 response is read.
     */
    private static final String READ_PERMISSION_HEADER = "Read-Permission";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    /**
     * The file name and the Annotation-Format header value are read from annotation responses when
     * present.
     */
    private static final String CONTENT_FILENAME_HEADER = "Content-Filename";
    private static final String ANNOT_FORMAT_HEADER = "Annotation-Format";
    /**
     * The ETag value takes priority over Last-Modified as the change marker stored with cached
     * annotations.
     */
    private static final String ETAG_HEADER = "ETag";
    /**
     * Property key for the flag that lets getURLConnection try a jiHttpServletContextConnection
     * before a plain URL connection.
     */
    private static final String SERVLET_CONTEXT_CONNECTION = "servletContextConnection";

    /**
     * Passed to ModifiedCheckType.getModifiedDocumentCheckMethod; the resulting
     * isUniquelyIdentified value controls prototype application and the servlet-context path.
     */
    private final MultiplePrototypeRegexHandler modifiedCheckTypeMultiplePrototypeRegexHandler;

    /**
     * Whether this handler has an external prototype decides whether auto redaction is active at
     * all; it also maps document addresses to annotation addresses.
     */
    private final MultiplePrototypeRegexHandler autoRedactionMultiplePrototypeRegexHandler;
    /**
     * Same role as the handler above, but used only by createPassThroughAutoRedactionURL and
     * isPassThroughAutoRedactionPrototypeSet.
     */
    private final MultiplePrototypeRegexHandler passThroughAutoRedactionMultiplePrototypeRegexHandler;

    // URI handled by the galranix redaction protocol handler
    public final static URI GALRANIX_REDACTION_URI = URI.create("daejaredact://redact");

    /**
     * Read from the servletContextConnection property, default false.
     */
    private final boolean servletContextConnection;

    /**
     * When false, createAutoRedactBurnSpec also sets REDACTION_LIMIT_AUTOREDACTION_FILTERIDS on
     * the burn configuration.
     */
    private final boolean allowAutoRedactAllTypes;
    /**
     * When true, getInvalidConfig reports no invalid keys, and the burn-spec filter is built with
     * this flag.
     */
    private final boolean ignoreUnlistedConfigurations;
    /**
     * Null when configurationOverridesList is empty or absent; otherwise the comma-split entries,
     * given to every RenderConfigFilter built here.
     */
    private final List<String> configurationWhiteList;

    private final jiLogger logger;
    /**
     * Passed to prototype application, version lookup, connection reads and exception logging as
     * the identifying parent id.
     */
    private final String parentId;
    private final ViewOnePlatformService viewOnePlatformService;
    /**
     * Applied by remapWrapper to every data source returned from getContentURLs.
     */
    private final jiURLRemapper urlRemapper;

    // Turned off at runtime if a HEAD request fails but a GET request succeeds.
    private boolean supportsHead;
    /**
     * May be null or empty; it is passed to jiLoginAnalysis.checkResponse after upload and http(s)
     * connections.
     */
    private final String signInResource;

    // Forward certain client headers to the document repository.
    // Default is no forwardable headers. A list can be specified in the configuration.
    private final boolean forwardClientHeaders;
    /**
     * Null when forwarding is off, the empty string when it is on with no list, otherwise the
     * comma-wrapped list with spaces removed.
     */
    private final String forwardClientHeadersList;

    private final DocInfoManager docInfoManager;
    private final CustomProtocolHandlerCache customProtocolHandlerCache;

    /**
     * Reads all configuration once, so later changes to properties are not seen. logger and the
     * auto redaction handler are assigned before the first log and isAutoRedactionPrototypeSet
     * calls, which depend on them.
     */
    public AutoRedactionManager(String parentId, ViewOnePlatformService viewOnePlatformService, jiCaseInsensitivePropertyMap properties, DocInfoManager docInfoManager, MultiplePrototypeRegexHandler autoRedactionMultiplePrototypeRegexHandler, MultiplePrototypeRegexHandler passThroughAutoRedactionMultiplePrototypeRegexHandler, MultiplePrototypeRegexHandler modifiedCheckTypeMultiplePrototypeRegexHandler, jiLogger logger, CustomProtocolHandlerCache customProtocolHandlerCache) throws InvalidPrototypeConfigurationException {
        this.customProtocolHandlerCache = customProtocolHandlerCache;
        this.parentId = parentId;
        this.viewOnePlatformService = viewOnePlatformService;
        this.logger = logger;
        this.autoRedactionMultiplePrototypeRegexHandler = autoRedactionMultiplePrototypeRegexHandler;
        this.passThroughAutoRedactionMultiplePrototypeRegexHandler = passThroughAutoRedactionMultiplePrototypeRegexHandler;

        allowAutoRedactAllTypes = jiPropertyUtil.getBoolean(properties, "allowAutoRedactAllTypes", false);

        ignoreUnlistedConfigurations = jiPropertyUtil.getBoolean(properties, "ignoreUnlistedConfigurations", false);

        // The split below keeps entries exactly as written between commas; for example, "a,b"
        // yields the list ["a", "b"].
        String whiteListStr = jiPropertyUtil.getString(properties, "configurationOverridesList", null);
        if (!jiUtil.isEmpty(whiteListStr)) {
            String[] whitelistArr = whiteListStr.split(",");
            configurationWhiteList = Collections.unmodifiableList(Arrays.asList(whitelistArr));
        } else {
            configurationWhiteList = null;
        }

        // URL Remapping - the remapper only gets the logger when net tracing is on
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) && logger != null) {
            this.urlRemapper = new jiURLRemapper(properties, logger);
        } else {
            this.urlRemapper = new jiURLRemapper(properties, null);
        }

        this.modifiedCheckTypeMultiplePrototypeRegexHandler = modifiedCheckTypeMultiplePrototypeRegexHandler;

        // Defaults to true; getETag and getURLConnectionInternal both read this value on every
        // call.
        supportsHead = properties.getBooleanProperty("serverSupportsHeadRequestMethod", true);
        if (supportsHead) {
            log("Server configured as supporting HEAD request method.");
        } else {
            log("Server not configured as supporting HEAD request method, will use GET method.");
        }

        // Only logged here; its value is later handed to jiLoginAnalysis.checkResponse.
        signInResource = jiPropertyUtil.getString(properties, "signInResource", null);
        // Check if the sign in page is set
        if (signInResource != null && signInResource.length() > 0) {
            log("signInResource set to " + signInResource);
        } else {
            log("No signInResource specified, extra checks to discover if a user has logged out will not be performed.");
        }

        forwardClientHeaders = properties.getBooleanProperty("forwardClientHeaders", false);
        if (forwardClientHeaders) {
            // An empty value is stored as-is, so forwarding stays enabled with nothing to match.
            String s = jiPropertyUtil.getString(properties, "forwardClientHeadersList", "");
            if (jiStringUtil.isEmpty(s)) {
                log("No forward client header list (forwardClientHeadersList) specified (no headers will be forwarded)");
            } else {
                log("Headers from the client will be forwarded to the document repository.");
                log("Forward client header list (forwardClientHeadersList): " + s);
                // Wrap in commas and remove spaces from the header names to avoid things like hdr and hdr_2 both matching.
                s = jiStringReplacer.replace("," + s + ",", " ", "");
            }
            forwardClientHeadersList = s;
        } else {
            forwardClientHeadersList = null;
        }

        servletContextConnection = properties.getBooleanProperty(SERVLET_CONTEXT_CONNECTION, false);

        // A missing prototype only logs here; the constructor still succeeds, and
        // getAutoRedactionAnnotations later returns null.
        if (!isAutoRedactionPrototypeSet()) {
            log("Auto redaction not configured");
        }

        // Logged even when no prototype is set, so the message then shows whatever
        // getPrototypesAsString reports for an empty handler.
        log("Auto redaction annotations will be retrieved based on prototypes " + this.autoRedactionMultiplePrototypeRegexHandler.getPrototypesAsString());

        this.docInfoManager=docInfoManager;
    }

    /**
     * Check that document data source URL scheme would support Auto Redaction
     *
     * @param rawRequest The DocumentRequest to check
     * @return true if Auto Redaction should be done - note that the configuration could be set but auto redaction could be off.
     * false if Auto Redaction should never be done based on URL scheme.
     * @throws AutoRedactionException if the source document data source is not found or not valid
     */
    private boolean calculateDocumentSupportsAutoRedaction(DocumentRequest rawRequest) throws AutoRedactionException {
        boolean documentSupportsAutoRedaction = true;

        jiDocumentDataSource docDataSource = null;
        try {
            // Uses the remapped data source, so the scheme tested is the one after any URL
            // remapping.
            docDataSource = getContentURLs(rawRequest);
        } catch (IOException e) {
            throw new AutoRedactionException("No document data source was specified.", e);
        }

        // Only the first source URI is tested, even when the data source lists several page URIs.
        final String scheme = docDataSource.getDocumentSource().get(0).getScheme();
        // Don't allow auto redaction for data: and uuid: sources
        if (scheme.equals("data") || scheme.equals("uuid"))
            documentSupportsAutoRedaction = false;

        return documentSupportsAutoRedaction;
    }

    /**
     * Check protocol and prototype for Auto Redaction.
     *
     * @param request The DocumentRequest to check
     * @return true if Auto Redaction should be done - note that the configuration could be set but auto redaction could be off.
     * false if Auto Redaction should never be done based on protocol.
     * @throws AutoRedactionException if the source document data source is not found or not valid
     */
    public boolean calculateDocumentRequiresAutoRedaction(DocumentRequest request) throws AutoRedactionException {
        jiDocumentDataSource docDataSource = null;
        try {
            docDataSource = getContentURLs(request);
        } catch (IOException e) {
            throw new AutoRedactionException("No document data source was specified.", e);
        }

        final String scheme = docDataSource.getDocumentSource().get(0).getScheme();
        // Compared on the remapped first source URI, the same one
        // calculateDocumentSupportsAutoRedaction inspects.
        boolean docAlreadyRedacted =
                jiURLUtils.isGalranixProtocolPrefix(scheme, "unredacted+") ||
                scheme.equals("upload") ||
                scheme.equals("data") ||
                scheme.equals("uuid");

        return !docAlreadyRedacted;
    }

    /**
     * A null result means no auto redaction for this request. getURLConnection then leaves the
     * redaction connection unset and falls through to its other connection paths.
     */
    public RepositoryAnnotations getAutoRedactionAnnotations(DocumentRequest request) throws IOException, InvalidPrototypeConfigurationException, ServiceException {
        // Read once so the trace check and the later log call agree within this call.
        boolean traceOn = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        if (!isAutoRedactionPrototypeSet()) {
            return null;
        }

        if (!calculateDocumentRequiresAutoRedaction(request)) {
            if (traceOn)
                log(request, "Auto redaction ignored based on URL scheme");

            return null;
        }

        // Reached only when a prototype exists and the scheme requires redaction; the repository
        // read can still return null on a 204 response.
        return readAutoRedactionAnnotationsFromRepository(request);
    }

    /**
     * Builds the annotation URL, reads and validates the annotations, then requires a full
     * role-based redaction license if any of them are visible redactions.
     */
    private RepositoryAnnotations readAutoRedactionAnnotationsFromRepository(DocumentRequest request) throws IOException, InvalidPrototypeConfigurationException, ServiceException {

        // Exclude from Auto redaction to leave annotations alone based on protocol
        if (!calculateDocumentRequiresAutoRedaction(request)) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                log("Not processing Auto Redaction annotations URL - ignored based on URL scheme");
            }
            return null;
        }

        // Null here becomes an IOException naming the document sources, so callers see a failure
        // rather than an unredacted document.
        URL annotationURL = getURLForAutoRedactionAnnotations(request);
        if (annotationURL == null) {
            jiDocumentDataSource docDataSource = getContentURLs(request);
            throw new IOException("Unable to retrieve annotations for " + docDataSource.getDocumentSource());
        }

        // Null only when the repository answered 204 No Content; that result passes back as "no
        // annotations" instead of an error.
        DefaultURLRepositoryAnnotations annotations = readAutoRedactAnnotationsFromURL(annotationURL);
        if (annotations == null)
            return null;

        // Rejected before any licensing check, so unsupported types fail even on a licensed
        // installation.
        if (annotations.hasUnsupportedRedactionAnnotations())
            throw new AutoRedactionException("There are unsupported redaction types in the annotations to be burned.");

        // check document URI
        URI uri = request.getDocumentDataSource().getDocumentSource().get(0);
        // A fragment is refused only together with visible redactions; for example, doc#page2 with
        // only hidden annotations is still accepted.
        if (uri.getFragment() != null && !uri.getFragment().isEmpty()
                && annotations.hasVisibleRedactionAnnotations())
            throw new AutoRedactionException("URI fragments are not supported");

        if (annotations.hasVisibleRedactionAnnotations()) {

            Entitlement entitlement;
            try {
                // The license lookup is done only when visible redactions exist, so hidden-only
                // annotations need no entitlement.
                entitlement = viewOnePlatformService.getLicense(request);
            } catch (jiInvalidClientRequestException e) {
                throw new IOException(e);
            }

            if (entitlement == null)
                throw new IOException("Unable to retrieve entitlement information");

            LicenseInfo rbrLicenseInfo = entitlement.getLicensedModuleInfo(Entitlement.Module.RBR);
            // A trial license fails this test even when isLicensed is true.
            boolean rbrLicensed  =  rbrLicenseInfo.isLicensed() && !rbrLicenseInfo.isTrial();
            if (!rbrLicensed)
                throw new AutoRedactionException("This installation is not entitled to use the role based redaction feature");
        }

        return annotations;
    }


    /**
     * Given a URI and an already created repository caching prototype, create the URL to get the auto redaction annotations.
     *
     * @param sessionMap the session map, must not be null
     * @param documentURI the document URI
     * @param logger logger used for tracing, may be null
     * @return the URL for the auto redaction annotations
     * @throws IOException if the URL cannot be created
     */
    public URL createAutoRedactionURL(Map<String, Serializable> sessionMap, URI documentURI, jiLogger logger) throws IOException {
        try {
            if (logger != null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    logger.log("Creating auto redaction URL from URI: " + documentURI);
                }
            }

            if (sessionMap == null)
                throw new IllegalArgumentException("sessionMap must not be null");

            return jiURLRequestUtil.createURLByProtocol(URI.create(DocIdUtil.getAddressWithAppliedPrototype(parentId,
                                                                                                       TicketedDocRetrieverFilter.transformToInternalIfTicketed(documentURI).toASCIIString(),
                                                                                                       true, autoRedactionMultiplePrototypeRegexHandler, logger)),
                                                     sessionMap, logger,customProtocolHandlerCache, docInfoManager);
        } catch (Exception e){
            throw new IOException("Unable to create auto redaction URL from URI: " + documentURI, e);
        }
    }


    /**
     * Given a URI and an already created repository caching prototype, create the URL to get the auto redaction annotations (pass-through/unredacted).
     *
     * @param sessionMap the session map, must not be null
     * @param documentURI the document URI
     * @param logger logger used for tracing, may be null
     * @return the URL for the pass-through auto redaction annotations
     * @throws IOException if the URL cannot be created
     */
    public URL createPassThroughAutoRedactionURL(Map<String, Serializable> sessionMap, URI documentURI, jiLogger logger) throws IOException {
        try {
            if (logger != null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    logger.log("Creating pass-through auto redaction URL from URI: " + documentURI);
                }
            }

            if (sessionMap == null)
                throw new IllegalArgumentException("sessionMap must not be null");

            return jiURLRequestUtil.createURLByProtocol(URI.create(DocIdUtil.getAddressWithAppliedPrototype(parentId,
                                                                                                       TicketedDocRetrieverFilter.transformToInternalIfTicketed(documentURI).toASCIIString(),
                                                                                                       true, passThroughAutoRedactionMultiplePrototypeRegexHandler, logger)),
                                                     sessionMap, logger, customProtocolHandlerCache, docInfoManager);
        } catch (Exception e){
            throw new IOException("Unable to create pass-through auto redaction URL from URI: " + documentURI, e);
        }
    }

    /**
     * Read redaction annotations from URL.
     * Annotations read are stored in the auto redaction cache, keyed by the URL.
     *
     * @param annotationURLToCheck URL to get annotations from - for example the document repository URL
     * @return Redaction annotations
     * @throws IOException
     * @throws ServiceException
     */
    public DefaultURLRepositoryAnnotations readAutoRedactAnnotationsFromURL(final URL annotationURLToCheck) throws IOException, ServiceException {
        final boolean tracingOn = (logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET));

        // May issue a HEAD request to revalidate; a stale or unverifiable entry is removed and
        // null is returned.
        DefaultURLRepositoryAnnotations annotations = getAutoRedactionAnnotationCache(annotationURLToCheck);
        if (annotations != null)
            return annotations;

        if (tracingOn) {
            log("Retrieving redactions from URL: " + annotationURLToCheck.toExternalForm());
        }

        // Opened before the try block, so a failure here surfaces as the raw IOException, not as a
        // ServiceException.
        URLConnection conn = annotationURLToCheck.openConnection();
        try {
            conn.setReadTimeout(HTTP_READ_TIMEOUT);

            // Basic authentication is applied only to HTTP connections; custom protocol handlers
            // get none here.
            if (conn instanceof HttpURLConnection) {
                jiConnectionUtil.handleBasicAuthentication(conn, logger);
            }

            conn.connect();

            jiHttpHeaders headerMap = new jiHttpHeaders(conn);

            int resCode;
            // Non-HTTP protocol handlers report their status through the parsed headers instead of
            // getResponseCode.
            if (conn instanceof HttpURLConnection) {
                resCode = ((HttpURLConnection) conn).getResponseCode();
            } else {
                resCode = headerMap.getServerResponseCode();
            }

            // The finally block below still closes the connection on this early return.
            if (resCode == HttpURLConnection.HTTP_NO_CONTENT) {
                if (tracingOn) {
                    log("No Content response for annotation request: " + annotationURLToCheck);
                }
                annotations = null;
                return annotations;
            }

            // For example, 404 or 500 throws here; the ServiceException passes unchanged through
            // the catch below.
            if (resCode != HttpURLConnection.HTTP_OK) {
                throw new ServiceException(jiMsgConstants.autoGenAnnotFailed, null,
                                           "Failed to retrieve auto generated annotations. resCode=" + resCode,
                                           null);
            }

            boolean shouldReadContent = false;

            long length = 0;

            String contentEncoding = UTF8.name();
            String fileName = null;
            String format = "ini";
            String contentType = null, tempType = null;
            DocumentModified modified = null;

            // If the header map is not OK, nothing is read, annotations stays null, and the check
            // after the finally block throws ServiceException.
            if (headerMap.isOK()) {
                if (headerMap.isHeaderPresent(READ_PERMISSION_HEADER)) {
                    final String value = headerMap.getHeaderValue(READ_PERMISSION_HEADER);
                    // Boolean.valueOf ignores case, so "TRUE" allows reading, while "false", "yes"
                    // or an empty value block it.
                    shouldReadContent = (!(value == null || value.isEmpty()) && Boolean.valueOf(value));
                } else if (resCode == HttpURLConnection.HTTP_OK) {
                    shouldReadContent = true;
                }

                // Stays 0 when the header is absent; the value is passed to the annotations object
                // unchanged.
                if (headerMap.isHeaderPresent(CONTENT_LENGTH_HEADER))
                    length = headerMap.getLongHeader(CONTENT_LENGTH_HEADER);

                if (headerMap.isHeaderPresent(CONTENT_FILENAME_HEADER))
                    fileName = headerMap.getHeaderValue(CONTENT_FILENAME_HEADER);

                if (headerMap.isHeaderPresent(ETAG_HEADER)) {
                    modified = new DocumentETag(headerMap.getHeaderValue(ETAG_HEADER));
                } else if (headerMap.isHeaderPresent("Last-Modified")) {
                    long lastModified = headerMap.getDateHeader("Last-Modified");
                    // A -1 means the header date could not be parsed, so the URLConnection's own
                    // last-modified value is used instead.
                    if (lastModified == -1)
                        lastModified = conn.getLastModified();
                    modified = new DocumentModifiedDate(lastModified);
                }

                if (headerMap.isHeaderPresent("Content-Type")){
                    // Takes the charset attribute of Content-Type, such as ISO-8859-1 from
                    // "text/plain; charset=ISO-8859-1"; a missing attribute falls back to UTF-8.
                    contentEncoding = headerMap.getHeaderAttribute("Content-Type", "charset");
                    if (contentEncoding == null)
                        contentEncoding = "UTF-8";
                }

                if (headerMap.isHeaderPresent(ANNOT_FORMAT_HEADER)) {
                    format = headerMap.getHeaderValue(ANNOT_FORMAT_HEADER);
                }

                // Falls back to the connection's own content type when the header value is empty
                // or only whitespace.
                tempType = headerMap.getHeaderValueNoAttributes("Content-Type");
                if(jiUtil.isEmptyNoWhiteSpace(tempType)){
                    tempType = conn.getContentType();
                }

                // Drops parameters, so "application/xml; charset=UTF-8" becomes "application/xml"
                // before the type lookup.
                if (!jiUtil.isEmpty(tempType) && tempType.indexOf(';') != -1) {
                    contentType = tempType.substring(0, tempType.indexOf(';'));
                } else {
                    contentType = tempType;
                }

                // An unknown or missing type throws IllegalStateException, which the Throwable
                // catch below turns into a ServiceException.
                if (AnnotationContentType.getType(contentType) == AnnotationContentType.UNDEFINED){
                    if(tempType == null){
                        throw new IllegalStateException("No annotation Content-Type was supplied by protocol handler.");
                    }
                    throw new IllegalStateException("Invalid annotation Content-Type:  " + tempType);
                }

                if (shouldReadContent) {

                    final byte[] bytes = jiConnectionUtil.readFromConnection(conn, null, null, parentId, true);

                    // The status is checked again after the body read, so a 204 here also returns
                    // null without caching anything.
                    if (conn instanceof HttpURLConnection) {
                        resCode = ((HttpURLConnection) conn).getResponseCode();
                    } else {
                        resCode = headerMap.getServerResponseCode();
                    }

                    if (resCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        if (tracingOn) {
                            log("No Content response for annotation request: " + annotationURLToCheck);
                        }
                        annotations = null;
                        return annotations;
                    }

                    // An empty body leaves annotations null, which the post-finally check turns
                    // into a ServiceException.
                    if (bytes != null && bytes.length > 0) {
                        if (tracingOn) {
                            log("Read annotations, content length:" + bytes.length);
                        }

                        // The string is used only to detect the annotation format and encoding for
                        // choosing a handler; the raw bytes are what get stored.
                        final String content = new String(bytes);
                        final jiAnnotationHandler annotationHandler = viewOnePlatformService.getAnnotationHandler(DocBuilderUtil.getAnnotationsFormat(content),
                                                                                      DocBuilderUtil.getAnnotationsEncoding(content));

                        annotations = new DefaultURLRepositoryAnnotations(annotationHandler, bytes, length, contentEncoding,
                                                                          fileName, contentType, modified);

                        // Stored under the same URL string that getAutoRedactionAnnotationCache
                        // looks up.
                        RepositoryObjectCache cache = RepositoryObjectCacheFactory.getAutoRedactionCache();
                        cache.add(annotationURLToCheck.toString(), annotations);
                    }
                }
            }

        } catch (ServiceException e){
            // ServiceExceptions, such as the non-200 failure above, pass through as they are; all
            // other throwables are logged and wrapped.
            throw e;
        } catch (Throwable e){
            jiLogManager.handleException(parentId, e);
            throw new ServiceException(jiMsgConstants.autoGenAnnotFailed, null,
                    "Failed to retrieve auto generated annotations.",
                    e);
        } finally {
            // Runs on every exit from the try block, including the 204 early returns.
            jiRemoteConnectionUtil.close(conn);
        }

        // Also reached with null annotations when Read-Permission was false or the header map was
        // not OK; both cases end in the ServiceException below.
        if (annotations != null && !jiUtil.isEmpty(annotations.getContent())) {

            if (annotations != null) {
                URI uri = null;
                try {
                    // A URL that cannot convert to a URI fails the whole read with
                    // AutoRedactionException, even when no fragment is present.
                    uri = annotationURLToCheck.toURI();
                } catch (Exception e) {
                    throw new AutoRedactionException("Unable to check URI for fragments");
                }
                if (uri != null) {
                    if (uri.getFragment() != null && !uri.getFragment().isEmpty()
                            && annotations.hasVisibleRedactionAnnotations())
                        throw new AutoRedactionException("URI fragments are not supported");
                }
            }

            if (tracingOn) {
                log("Auto redaction annotations read successfully");
            }
        } else {
            throw new ServiceException(jiMsgConstants.autoGenAnnotFailed, null,
                                       "Failed to retrieve auto generated annotations. No annotations retrieved.",
                                       null);
        }
        return annotations;
    }

    /**
     * A cached entry survives only if getETag returns a marker and isModified reports no change
     * against the stored marker. Otherwise the entry is removed and null is returned. While
     * supportsHead is false, getETag returns null, so every hit is discarded and refetched.
     */
    private DefaultURLRepositoryAnnotations getAutoRedactionAnnotationCache(URL annotationURL) {
        DefaultURLRepositoryAnnotations annotations;
        RepositoryObjectCache cache = RepositoryObjectCacheFactory.getAutoRedactionCache();
        String annotationCacheKey = annotationURL.toString();
        annotations = (DefaultURLRepositoryAnnotations) cache.get(annotationCacheKey);
        if (annotations != null) {
            log("Cache found for " + annotationCacheKey);

            DocumentModified freshModifiedObject = null;
            try {
                // An IOException, for example a response without an ETag, is only logged;
                // freshModifiedObject stays null and the entry is invalidated.
                freshModifiedObject = getETag(annotationURL);
            } catch (IOException e) {
                log("Failed to get the ETag HTTP header", e);
            }
            if (freshModifiedObject == null || freshModifiedObject.isModified(annotations.getModifiedObject())) {
                log("Invalidate cache: " + annotationCacheKey);
                cache.remove(annotationCacheKey);
                annotations = null;
            }
        }
        return annotations;
    }

    /**
     * Returns null without any network call when HEAD is disabled. Otherwise it sends a HEAD
     * request without following redirects and returns the ETag value as a DocumentETag. A response
     * with no ETag header throws IOException.
     */
    private DocumentModified getETag(URL url) throws IOException {
        URLConnection conn;
        if (!supportsHead) {
            return null;
        }

        log("Calling " + jiURLUtils.truncate(url) + "; headOnly");

        long millis = System.currentTimeMillis();

        conn = url.openConnection();

        if (conn instanceof HttpURLConnection) {
            log("Set HTTP Connection settings");
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            // Redirects are not followed, so a redirect response is judged on its own headers, and
            // any missing ETag throws below.
            httpConn.setInstanceFollowRedirects(false);

            httpConn.setRequestMethod("HEAD");
            jiConnectionUtil.handleBasicAuthentication(conn, logger);
        }

        // Set on every connection type, so non-HTTP protocol handlers can also see that only
        // headers are wanted.
        conn.setRequestProperty("Method", "HEAD");
        conn.setReadTimeout(HTTP_READ_TIMEOUT);

        conn.connect();

        log("PERF: Connected to url, took " + (System.currentTimeMillis() - millis) + "ms");

        String eTagValue = conn.getHeaderField(ETAG_HEADER);
        if (eTagValue != null) {
            log("From document repository, " + ETAG_HEADER + ": " + eTagValue);
            return new DocumentETag(eTagValue);
        }

        throw new IOException("Unable to retrieve the ETag HTTP header");
    }

    /**
     * Returns null when no prototype is set or the scheme is data or uuid. Otherwise it applies
     * the auto redaction prototype to the request's own data source, strips the unredacted prefix,
     * and builds the URL by protocol. If building the address fails for an upload source that
     * already had redactions applied, a fixed inline data URI is used instead.
     */
    private URL getURLForAutoRedactionAnnotations(DocumentRequest documentRequest) throws IOException, InvalidPrototypeConfigurationException {
        if (!isAutoRedactionPrototypeSet()) {
            log(documentRequest, "Auto-redaction is disabled - getting the source document");
            return null;
        }

        jiDocumentDataSource docDataSource;

        // The unremapped data source is used for the address, while
        // calculateDocumentSupportsAutoRedaction below tests the remapped one.
        docDataSource = documentRequest.getDocumentDataSource();
        if (docDataSource == null)
            throw new IOException("Unable to create the annotation URI because there is no document data source.");


        if (!calculateDocumentSupportsAutoRedaction(documentRequest)) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                log("Not processing Auto Redaction annotations URL - ignored based on URL scheme");
            }
            return null;
        }


        URI annotationURI = null;
        try {
            // Uniqueness from the modified-check handler decides how the prototype is applied to
            // the document address.
            ModifiedCheckType modifiedCheckType = ModifiedCheckType.getModifiedDocumentCheckMethod(documentRequest, modifiedCheckTypeMultiplePrototypeRegexHandler);

            // Only the first element of the returned address array is used below.
            String[] docAddress = DocIdUtil.getWithPrototypeApplied(parentId, docDataSource,
                                                                    modifiedCheckType.isUniquelyIdentified(), autoRedactionMultiplePrototypeRegexHandler, logger);

            // Strip the unredacted protocol prefix from the document address
            docAddress[0] = DocIdUtil.getRemovedUnredactionProtocolPrefixURI(docAddress[0]);
            annotationURI = jiURLUtils.createURI(docAddress[0], logger);

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                log("Repository Annotation URL: " + annotationURI);
            }
        } catch (Exception e) {
            // Documents that already had auto redactions applied get a fixed annotation data URI instead
            try {
                if (hasAlreadyHadAutoRedactionsApplied(docDataSource.getDocumentSource().get(0))) {
                    // A fixed data URI, so such uploads get built-in annotation content instead of
                    // a repository request.
                    annotationURI = new URI("data:text/vnd.ibm.viewone-annotations+ant;base64,W0VNUFRZXQ==");
                }
            } catch (Throwable t) {
                // ignored, falls through to the error below
            }

            // The original exception is reported, not any failure from the fallback check, which
            // the inner catch discards.
            if (annotationURI == null) {
                jiLogManager.handleException(parentId, e);
                log("Unable to create annotation URI");
                throw new IOException("Unable to create annotation URI", e);
            }
        }

        URL annotationURL = null;

        // The tracing logger is passed only while net tracing is on, matching the other URL
        // builders in this class.
        annotationURL = jiURLRequestUtil.createURLByProtocol(annotationURI, documentRequest.getSessionMap(),
                                                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ? logger : null,
                                                    customProtocolHandlerCache, docInfoManager);
        return annotationURL;
    }


    /**
     * Builds a URL for GALRANIX_REDACTION_URI through RedactionURLFactoryInternal and writes the
     * burn specification as the request body. The connection is returned with its body already
     * sent, for the caller to read the response. The cast to HttpURLConnection and every other
     * failure are wrapped in a single IOException.
     */
    public URLConnection getRedactionURLConnection(Map<String, Serializable> sessionMap, String xmlBurnConfig,
                                                   boolean headOnly) throws IOException {

        boolean traceOn = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
        if (traceOn)
            log("Setting up a galranix URL protocol handler connection");

        HttpURLConnection redactionConnection = null;

        try {
            RedactionURLFactoryInternal factory = new RedactionURLFactoryInternal(viewOnePlatformService);

            URL redactionURL = factory.createURL(GALRANIX_REDACTION_URI.toString(), sessionMap, null);

            redactionConnection = (HttpURLConnection) redactionURL.openConnection();
            redactionConnection.setReadTimeout(HTTP_READ_TIMEOUT);
            // The method must be set before getOutputStream, which connects; HttpURLConnection
            // rejects setRequestMethod once connected.
            redactionConnection.setRequestMethod(headOnly ? "HEAD" : "GET");

            OutputStream os = redactionConnection.getOutputStream();
            // The burn specification must be written before the caller reads any response from
            // this connection.
            os.write(xmlBurnConfig.getBytes());
            os.flush();

            if (traceOn)
                log("Created a RedactionURLConnection and xmlBurn spec was set.");
        } catch (Exception e) {
            String msg = "Failed to setup a connection to the galranix protocol handler.";

            if (traceOn)
                log(msg);

            throw new IOException(msg, e);
        }

        return redactionConnection;
    }


    /**
     * Copies documentConfig into a new config and forces the auto redaction settings. It then
     * builds a filtered RenderConfigWriter and encodes the annotations with
     * jiWrappedXMLAnnotationEncoder. Either a single document URI or a page list is given;
     * getURLConnection passes exactly one and sets the other to null. Returns null when the
     * encoder yields no buffer.
     */
    public String createAutoRedactBurnSpec(final String jiServerCommaParentID, final jiDocumentConfig documentConfig, final RepositoryAnnotations vdomAnnotations, final URI originalGALRANIX ,
                                             List<URI> pageList, final String redactDocUriStartWith) throws IOException {
        final String content = vdomAnnotations.getContent();
        final String encoding = vdomAnnotations.getCharset();
        final String annotationContentType = vdomAnnotations.getMimeType();
        final String annotationFormat = vdomAnnotations.getFormat();

        if (annotationFormat == null) {
            throw new IOException("Annotation format is null.");
        }

        // The version string is used both by the config writer and by the encoder.
        String codeVersion = jiVersionUtils.getCodeVersionNoNull(jiServerCommaParentID, true);

        // Stays null for a single-document request, where originalGALRANIX carries the address
        // instead.
        Object[] pageNumbers = null;
        if (pageList != null) {
            pageNumbers = pageList.toArray();
        }

        final URI jiDAJAURLConverter;
        try {
            if (originalGALRANIX == null) {
                jiDAJAURLConverter = null;
            } else if (redactDocUriStartWith != null) {
                jiDAJAURLConverter = new URI(redactDocUriStartWith + originalGALRANIX.toASCIIString());
            } else {
                jiDAJAURLConverter = new URI(originalGALRANIX.toASCIIString());
            }
        } catch (URISyntaxException e) {
            throw new IOException("Unabled to created the auto redaction burn specification.", e);
        }

        // The forced settings below are applied to this new config object rather than directly to
        // documentConfig.
        final jiDocumentConfig buildAutoRedactConfig = jiDocumentConfig.createNew("", false);

        if (documentConfig != null) {
            buildAutoRedactConfig.copyFrom(documentConfig);
        }

        //
        // Auto-redaction specific settings
        //
        buildAutoRedactConfig.setBoolean(jiDocumentConfig.REDACTION_CHECK_ANNOTINFO_FILTER, true);
        if (!allowAutoRedactAllTypes)
            buildAutoRedactConfig.setBoolean(jiDocumentConfig.REDACTION_LIMIT_AUTOREDACTION_FILTERIDS, true);


        //
        // Process relative admin settings
        //

        boolean burnToPdf = buildAutoRedactConfig.isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF) ||
            buildAutoRedactConfig.isSet(jiDocumentConfig.ANNOTATION_BURN_DOCX_TO_PDF) ||
            buildAutoRedactConfig.isSet(jiDocumentConfig.ANNOTATION_BURN_PPTX_TO_PDF);


        // Filter is required
        RenderConfigFilter documentXMLConfigFilter = new RenderConfigFilter(configurationWhiteList,
        OverrideParameterMapFactory.RbrOverrideConfigurations.getIgnoredOverriddenConfigurationNames(),
        ignoreUnlistedConfigurations, jiServerCommaParentID);

        RenderConfigWriter documentXMLConfigWriter = new RenderConfigWriter(jiServerCommaParentID, codeVersion, encoding, documentXMLConfigFilter);

        // Set specific settings for the output format
        AnnotationContentType.getType(annotationContentType).setDefaultConfig(buildAutoRedactConfig);


        // Takes the annotation bytes, the optional document URI and page list, the format, the
        // encoding, burnToPdf and the config writer.
        final jiWrappedXMLAnnotationEncoder encoder = new jiWrappedXMLAnnotationEncoder(buildAutoRedactConfig, null, content.getBytes(),
                                                                                        jiDAJAURLConverter, pageNumbers, null,
                                                                                        annotationFormat, encoding, null, burnToPdf, codeVersion, null,
                                                                                        documentXMLConfigWriter);


        final StringBuffer preWrapped = encoder.getAnnotationStringBuffer();

        String redactionURL = null;
        if (preWrapped != null)
            redactionURL = preWrapped.toString();

        return redactionURL;
    }

    /**
     * Returns each raw config key that an RBR-override filter rejects. It returns an empty set
     * when ignoreUnlistedConfigurations is true or rawConfig is null. For example, {a=1, b=2}
     * where only b is rejected gives {"b"}.
     */
    public Set<String> getInvalidConfig(Map<String, String> rawConfig) {

        final Set<String> invalidConfigs = new HashSet<String>();

        // Set up a filter as if we're using RBR override
        RenderConfigFilter documentXMLConfigFilter = new RenderConfigFilter(configurationWhiteList,
        OverrideParameterMapFactory.RbrOverrideConfigurations.getIgnoredOverriddenConfigurationNames(),
        false, parentId);
        // The filter itself is built with false for the unlisted flag, so the instance flag only
        // matters through this guard.
        if (!ignoreUnlistedConfigurations  && rawConfig != null){
            for (String property: rawConfig.keySet()) {
                if (!documentXMLConfigFilter.isValidConfig(property)) {
                    invalidConfigs.add(property);
                }
            }
        }
        return invalidConfigs;
    }

    /**
     * Get datasource for document from request, throw if empty.
     * remapWrapper applies any configured URL remapping.
     *
     * @param documentRequest The document request
     * @return datasource for document from request
     * @throws IOException
     */
    public jiDocumentDataSource getContentURLs(DocumentRequest documentRequest) throws IOException {
        jiDocumentDataSource docDataSource = documentRequest.getDocumentDataSource();

        if (docDataSource == null) {
            throw new IOException("No document data source was specified.");
        }

        return remapWrapper(docDataSource);
    }


    /**
     * Wraps only when a remapping is configured, and never wraps a data source twice, which would
     * otherwise remap the same URL again.
     */
    protected  jiDocumentDataSource remapWrapper(jiDocumentDataSource docDataSource) {
        jiDocumentDataSource ret = docDataSource;
        if (urlRemapper.isConfigured() && !(docDataSource instanceof jiRemapUrlDocumentDataSource)) {
            ret = new jiRemapUrlDocumentDataSource(docDataSource, urlRemapper, parentId);
        }
        return ret;
    }


    /**
     * Ends with a space; log(DocumentRequest, String) adds another before the message.
     */
    private String getLogPrefix(DocumentRequest request) {
        return request.getLoggingPrefix() + " ";
    }

    /**
     * Checks whether the document source is an uploaded document (op=upload.getdocwithticket) whose
     * upload metadata records an original document URI, meaning auto redactions were already applied.
     */
    private boolean hasAlreadyHadAutoRedactionsApplied(URI docSource) {
        final String docSourceUri = docSource.toString();

        final String op = jiURLParameterUtil.getParameter(docSourceUri, "op");
        if (!"upload.getdocwithticket".equals(op)) {
            return false;
        }

        final String docId = jiURLParameterUtil.getParameter(docSourceUri, "docId");
        if (null == docId || docId.isEmpty()) {
            return false;
        }


        // Null when the upload is no longer held or does not exist yet.
        final ResourceHandler docResourceHandler = this.docInfoManager.getUploadResourceHandler(docId);
        if (null == docResourceHandler) {
            // The uploaded document has been removed from the cache or doesn't exist yet.
            return false;
        }

        final UploadMetadataKey docMetadataKey = UploadMetadataKey.createUploadMetadataKey(docId);
        final UploadServletMetadata docMetadata = docResourceHandler.getMetaData(docMetadataKey, logger);
        if (null == docMetadata) {
            return false;
        }

        final URI originalDocumentURI = docMetadata.getOrignalDocumentURI();
        if (null == originalDocumentURI) {
            return false;
        }

        return true;
    }

    /**
     * Silent unless net tracing is on and a logger was given, including for the constructor's
     * messages.
     */
    public void log(String message) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) && logger != null) {
            logger.log(message);
        }
    }

    /**
     * Any exception while building the prefix is swallowed, so logging never fails the caller.
     */
    public void log(DocumentRequest request, String message) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
            try {
                log(getLogPrefix(request) + " " + message);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Only the throwable's message is logged, not its stack trace, and the same tracing gate
     * applies.
     */
    public void log(String message, Throwable throwable) {
        log(message + ":  " + throwable.getMessage());
    }

    /**
     * Works out which connection to use for the URI: the galranix redaction protocol handler, the upload protocol handler,
     * a servlet context connection, or a standard URL connection (following a single 302 redirect).
     */
    protected URLConnection getURLConnection(DocumentRequest request, URI galranixUri, boolean headOnly) throws IOException, InvalidPrototypeConfigurationException, ServiceException {

        URLConnection conn = null;

        // Matches the scheme of GALRANIX_REDACTION_URI.
        if (jiURLUtils.getProtocol(galranixUri).equals("daejaredact")) {
            jiDocumentDataSource docDataSource = getContentURLs(request);

            if (docDataSource == null || docDataSource.getDocumentSource() == null ) {
                throw new ServiceException("Failed to setup a connection to the galranix protocol handler - no datasource found.");
            }

            // Null when auto redaction is not configured or the scheme excludes it; conn then
            // stays null and the later branches take over.
            RepositoryAnnotations annots = getAutoRedactionAnnotations(request);
            if (annots != null) {
                String burnSpec = null;
                try {
                    // A single source goes in as the document URI; several go in as the page list,
                    // where the unredacted+ prefix is not applied.
                    if (docDataSource.getDocumentSource().size() == 1) {
                        burnSpec = createAutoRedactBurnSpec(parentId,
                                request.getDocumentConfig(), annots, docDataSource.getDocumentSource().get(0), null, "unredacted+");
                    } else {
                        burnSpec = createAutoRedactBurnSpec(parentId,
                                request.getDocumentConfig(), annots, null, docDataSource.getDocumentSource(), "unredacted+");

                    }
                } catch (IOException e) {
                    // IOExceptions keep their type; any other failure becomes a ServiceException.
                    throw e;
                } catch (Exception e) {
                    throw new ServiceException("Failed to generate the xml burn specification to auto redact the document.", e);
                }

                conn = getRedactionURLConnection(request.getSessionMap(), burnSpec, headOnly);
            }

        } else if (jiURLUtils.getProtocol(galranixUri).trim().equals("upload")) {

            UploadUrlHandler handler = new UploadUrlHandler(this.docInfoManager, request.getSessionMap(), this.logger);

            // The handler is passed directly to URL, so the upload scheme is resolved without a
            // registered protocol handler.
            conn = new URL(null, galranixUri.toASCIIString(), handler).openConnection();

            conn.connect();
            jiSessionConnection sessionCon = new jiSessionConnection(request.getCookies(), conn);
            // Checks the response against the request cookies and signInResource, as is done for
            // http(s) in getURLConnectionInternal.
            jiLoginAnalysis.checkResponse(sessionCon, logger, signInResource, request.getLoggingPrefix());
        } 

        // Computed on every path, even when a connection was already made above.
        ModifiedCheckType modifiedCheckType = ModifiedCheckType.getModifiedDocumentCheckMethod(request, modifiedCheckTypeMultiplePrototypeRegexHandler);
        // Tried only when no connection exists, the flag is on, the platform service is present,
        // the document is uniquely identified, and the request wraps a servlet request.
        if (conn == null && servletContextConnection
                && viewOnePlatformService != null && modifiedCheckType.isUniquelyIdentified()
                && request instanceof HttpViewONERequest) {
            try {
                HttpServletRequest httpRequest = ((HttpViewONERequest) request).getHttpRequest();
                HttpServletResponse httpResponse = ((HttpViewONERequest) request).getHttpResponse();
                String contextPath = httpRequest.getContextPath();

                URL requestURLAddress = jiURLUtils.attemptedURL(null, (httpRequest.getRequestURL().append("?").append(httpRequest.getQueryString()).toString()), true, false, false, null);
                if (requestURLAddress == null) {
                    log("Couldn't determine request URL (invalid URL)");
                    throw new MalformedURLException("Couldn't determine request URL (invalid URL)");
                }

                URL annotationURL = jiURLUtils.attemptedURL(null, galranixUri.toString(), true, false, false, null);

                jiHttpServletContextConnection connection = new jiHttpServletContextConnection(annotationURL, contextPath, requestURLAddress, httpRequest, httpResponse, viewOnePlatformService, logger);

                log("Using HTTP (with web app context) based document repository");
                // Returns early, so the 302 handling below is never applied to this connection.
                return connection;
            } catch (Exception e) {
                // Any failure in this path is logged, and the plain HTTP path below is used
                // instead.
                log("Unable to use same context", e);
                log("Fallback to HTTP based document repository");
            }
        }

        if (conn == null) {
            log("Using standard HTTP repository manager for document fetch");
            conn = getURLConnectionInternal(request, galranixUri, headOnly);

            // Only one redirect is followed; a second 302 is returned to the caller as-is.
            if (jiRemoteConnectionUtil.hasResponseCode(HttpURLConnection.HTTP_MOVED_TEMP, conn)) {
                String redirectLoc = conn.getHeaderField("Location");
                if (redirectLoc != null) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        log("Redirect from [" + galranixUri + "] to [" + redirectLoc + "]");
                    }
                    conn = getURLConnectionInternal(request, galranixUri.resolve(redirectLoc), headOnly);
                } else {
                    log("Protocol error: Response code 302 was sent without a Location header.");
                }
            }
        }

        return conn;
    }



    /**
     * Builds the URL by protocol, sets HEAD or GET, and turns off automatic redirects. For http(s)
     * schemes it adds cookies and forwarded headers; it then applies basic authentication and the
     * timeout before connecting. A -1 response to HEAD triggers a retry with a new connection and
     * may turn HEAD off for this instance. Login analysis runs for http(s) schemes, and HEAD
     * connections are closed after it.
     */
    private URLConnection getURLConnectionInternal(DocumentRequest request, URI to, boolean headOnly) throws FileNotFoundException, AccessControlException, IOException {
        URL url;
        HttpURLConnection httpConn;
        URLConnection conn;

        final boolean isTracing = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        url = jiURLRequestUtil.createURLByProtocol(to, request.getSessionMap(),
                                                     isTracing ? logger : null, customProtocolHandlerCache, this.docInfoManager);

        if (url == null) {
            throw new IOException("Failed to create a URL for: " + jiURLUtils.truncate(to));
        }

        if (isTracing)
            log(request, "Calling " + jiURLUtils.truncate(url) + "; headOnly=" + headOnly);

        // Timing values are meaningful only when tracing, since millis stays -1 otherwise.
        long millis = -1;
        if (isTracing) {
            millis = System.currentTimeMillis();
        }

        conn = url.openConnection();

        if (conn instanceof HttpURLConnection) {
            httpConn = (HttpURLConnection) conn;
        } else {
            httpConn = null;
        }

        if (httpConn != null) {
            // Redirects are left to getURLConnection, which follows a single 302 itself.
            httpConn.setInstanceFollowRedirects(false);            
        }

        // HEAD is used only when asked for and not yet turned off; otherwise the request falls
        // back to GET.
        if (headOnly && supportsHead) {
            if (httpConn != null) {
                httpConn.setRequestMethod("HEAD");
            }

            // Set on any connection type, so custom protocol handlers can see the intended method.
            conn.setRequestProperty("Method", "HEAD");

            if (isTracing) {
                log("Using HEAD request.");
            }
        } else {

            if (httpConn != null) {
                httpConn.setRequestMethod("GET");
            }

            conn.setRequestProperty("Method", "GET");

            if (isTracing) {
                log("Using GET request.");
            }
        }


        final Cookie[] cookies = request.getCookies();

        // Covers both http and https; for example, "ftp" or "upload" gets no cookies, forwarded
        // headers or login check.
        boolean setCookies = to.getScheme().startsWith("http");
        if (setCookies) {
            jiHttpRequestUtil.addCookiesFromRequest(conn, cookies, logger);

            if (isTracing) {
                log(request, "Cookies added: " + (conn.getRequestProperty("Cookie") != null ? "yes" : "none"));
            }

            processClientHeaders(request, conn);
        }

        jiConnectionUtil.handleBasicAuthentication(conn, logger);

        conn.setReadTimeout(HTTP_READ_TIMEOUT);

        conn.connect();

        if (isTracing)
            log(request, "PERF: Connected to url, took " + (System.currentTimeMillis() - millis) + "ms");

        // If the HEAD request gets a -1 response, check with a GET request and turn HEAD off if that works
        if (httpConn != null && httpConn.getResponseCode() == -1 && headOnly && supportsHead) {
            millis = -1;
            if (isTracing) {
                millis = System.currentTimeMillis();
            }

            jiRemoteConnectionUtil.close(httpConn);
            // A fresh connection uses HttpURLConnection's default GET method, which tests whether
            // the server answers without HEAD.
            httpConn = (HttpURLConnection)url.openConnection();
            conn = httpConn;
            jiConnectionUtil.handleBasicAuthentication(httpConn, logger);

            if (isTracing) {
                log("-1 response from server for HEAD request - checking with GET request");
            }

            httpConn.connect();

            int responseCode = httpConn.getResponseCode();
            if (responseCode != -1) {
                if (isTracing) {
                    log("GET request response:  " + responseCode);         
                }

                // Changes state for the whole instance, so later getETag calls return null and
                // later headOnly requests use GET. If GET also returns -1, HEAD stays on.
                supportsHead = false;
                log("WARNING - HEAD request method is not supported and has been turned off.");

                if (isTracing)
                    log(request, "PERF: Due to HEAD request failure, connecting to url now took an additional " + (System.currentTimeMillis() - millis) + "ms");
            }
        }

        // Only for http(s) schemes
        if (setCookies) {
            // Only cookie names, domains and paths are logged, never values.
            if (!isTracing) {
                // Do Nothing
            } else if (cookies == null || cookies.length == 0) {    
                log(request, "No cookies supplied on request from client " + request.getLoggingPrefix());
            } else {    
                log(request, "Cookies (" + cookies.length + ") supplied on request from client " + request.getLoggingPrefix());
                //Log the cookies, without their values
                for (Cookie c : cookies) {
                    if (null == c) {
                        //do nothing
                    } else {
                        log(request, "Cookie name: " + c.getName());
                        log(request, "Cookie domain: " + c.getDomain());
                        log(request, "Cookie path: " + c.getPath());
                    }
                }
            }

            // Login analysis runs on the HTTP connection; an IOException from it closes the
            // connection before it is rethrown.
            boolean error = false;
            try {
                jiSessionConnection sessionCon = new jiSessionConnection(cookies, httpConn);
                jiLoginAnalysis.checkResponse(sessionCon, logger, signInResource, request.getLoggingPrefix());
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                if (error) {
                    jiRemoteConnectionUtil.close(httpConn);
                } else if (headOnly && supportsHead) {
                    jiRemoteConnectionUtil.close(httpConn);
                }
            }
        }

        return conn;
    }

    /**
     * With forwarding on but an empty list, forwardHeaders receives the empty string.
     */
    private void processClientHeaders(DocumentRequest request, URLConnection conn) {
        boolean isTracing = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        if (this.forwardClientHeaders) {
            jiURLRequestUtil.forwardHeaders(request.getHeaders(), conn,
                                            forwardClientHeadersList, isTracing ? logger : null);
        }
    }

    /**
     * Auto redaction counts as configured exactly when this handler reports an external prototype.
     */
    public boolean isAutoRedactionPrototypeSet() {
        return autoRedactionMultiplePrototypeRegexHandler.isExternalPrototypeExists();
    }

    public boolean isPassThroughAutoRedactionPrototypeSet() {
        return passThroughAutoRedactionMultiplePrototypeRegexHandler.isExternalPrototypeExists();
    }


    /**
     * Checks the raw configuration carried by the request.
     */
    public void validateAutoRedactionConfiguration(final DocumentRequest request) throws AutoRedactionException {
        validateAutoRedactionConfiguration(request.getRawConfig());
    }


    /**
     * Throws when the joined invalid-key string is non-null; for example, keys x and y give a
     * message listing both in HashSet order.
     */
    public void validateAutoRedactionConfiguration(final Map<String, String> rawConfig) throws AutoRedactionException {
        String invalidConfigKeys = jiCommonUtil.getStringFromCollection(getInvalidConfig(rawConfig),", ");
        if (invalidConfigKeys != null)
            throw new AutoRedactionException("Invalid Auto Redaction configuration: " + invalidConfigKeys);
    }
}

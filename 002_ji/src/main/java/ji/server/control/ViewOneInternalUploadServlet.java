/*
 * Runs a servlet that hands out upload tickets, stores uploaded documents under a repository
 * directory, serves them back and reports whether tickets are still live. Requests enter through
 * doPost, which calls handleRequest; that method picks a path from the normalised "op" parameter,
 * and the multipart operations are dispatched again in handleMultipartRequest. Each ticket is a
 * random 32-hex-character key that is both a file name under docPath and part of a session
 * attribute named "iviewProControlDoc_" plus the key. Uploads and downloads look up that session
 * attribute, and downloads can also be authorised through the static authorizations map.
 * initSubParameters must finish before requests are served, because it sets docPath and
 * autoRedactionManager.
 */
package ji.server.control;

import com.ibm.dv.server.uploader.url.UploadUrlConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.jiDocumentConfig;
import ji.http.jiHttpHeaders;
import ji.io.Entitlement;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.net.multipart.Multipart;
import ji.net.multipart.jiFormData;
import ji.net.multipart.jiMultipartReceiver;
import ji.net.multipart.jiMultipartResponse;
import ji.parser.xml.jiParser;
import ji.server.annotation.jiAnnotationHandler;
import ji.server.repository.AutoRedactionManager;
import ji.server.repository.DefaultURLRepositoryAnnotations;
import ji.server.repository.RepositoryAnnotations;
import ji.server.repository.jiControlDoc;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.repository.prototype.PrototypeSetupValidator;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.cl.jiServletConfig;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiServerUtil;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.UploadMetadataKey;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.jiDefaultStreamerRequest;
import ji.streamer.servlet.jiDocumentHandlingServlet;
import ji.util.DocBuilderUtil;
import ji.util.ServiceException;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiException;
import ji.util.jiMessage;
import ji.util.jiMessageImpl;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Servlet for the local upload service; it also receives multipart callbacks through
 * MultipartHandlerService.
 */
public class ViewOneInternalUploadServlet extends jiDocumentHandlingServlet implements MultipartHandlerService {
    private static final long serialVersionUID = 1L;
    /**
     * Private temp directory, created in initSubParameters only when the config is not a
     * jiServletConfig; destroy deletes it recursively.
     */
    private File tempDir;
    /**
     * Canonical repository root. Every ticket key is resolved against it, and isFileValid checks
     * that the result stays inside it before any read or write.
     */
    private File docPath;
    /**
     * Lifetime setting from "docidtimeout", parsed with a default of -1 and passed to every
     * jiControlDoc that createNewControlDoc builds.
     */
    private int timeout;
    private static final String DOC_ID_TIMEOUT_KEY = "docidtimeout";
    private AutoRedactionManager autoRedactionManager;
    /**
     * Base of the document URI used in auto-redaction burn specs; the upload id is appended, so id
     * "abc" gives "...&ticket=abc".
     */
    protected static final String DOWNLOAD_BASE_URL = "upload://internal/viewone?doctype=document&ticket=";
    protected static final String DEFAULT_MODIFIEDDOCUMENTCHECKMETHOD = "lastmodified";
    public static final String POST_URL = "upload.URL";
    /**
     * Keyed by ticket. getTicketedDocument only checks whether a key is present; a present key
     * lets a user-uploaded document be downloaded without a matching session control doc.
     */
    public static final ConcurrentMap<String /* ticket */, Integer> authorizations = new ConcurrentHashMap<String, Integer>();

    public ViewOneInternalUploadServlet() {
    }

    @Override
    public void initSubParameters(ServletConfig config) throws Exception {
        // Read first so the timeout is set whichever repository branch below is taken.
        timeout = jiUtil.parseInt(this.getConfigurationProperties().getProperty(DOC_ID_TIMEOUT_KEY), -1);
        if (!(config instanceof jiServletConfig)) {
            File file = null;
            try {
                // The throwaway temp file only reveals the system temp directory; the finally
                // block deletes it. The new directory is named "upload" plus the UUID with its
                // four dashes removed, which leaves 32 hex characters.
                file = File.createTempFile("test", ".tmp");
                tempDir = new File(file.getParentFile(), "upload" + UUID.randomUUID().toString().replace("-", ""));
                tempDir.mkdir();
            } catch (IOException e) {
                throw new ServletException("Temp space error", e);
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }
        // set the document repository path - it defaults to <workingpath>/upload if not
        // specifically set in properties. If set to a servlet root directory, the value
        // should begin with "<servletroot>" and that beginning substring will be removed
        // before lookup in the servlet context resource paths
        String docRepoPath = jiPropertyUtil.getString(this.getConfigurationProperties(), "docRepositoryRoot", null);
        // The prefix test ignores case. Only the prefix's length is cut off, so
        // "<ServletRoot>/WEB-INF/upload" becomes "/WEB-INF/upload", which is then mapped to a real
        // path by the servlet context.
        if (docRepoPath != null && docRepoPath.toLowerCase().startsWith("<servletroot>")) {
            String path = docRepoPath.substring("<servletroot>".length(), docRepoPath.length());
            this.docPath = new File(this.getServletContext().getRealPath(path)).getCanonicalFile();
        } else {
            String workingPath = jiServerUtil.getWorkingPath(this.getConfigurationProperties(), "docRepositoryRoot", null);
            // Writability is checked only for a non-temporary repository; setDefaultProperties
            // makes temporaryRepository default to true.
            if (!this.getConfigurationProperties().getBooleanProperty("temporaryRepository", false)) {
                String errorMessage = jiServerUtil.validateWritablePath("docRepositoryRoot", new File(workingPath));
                if (errorMessage != null) {
                    this.log("Failure setting up file based document repository: " + errorMessage);
                    throw new jiServerModuleException(
                            "Invalid local file upload repository setting:  type=file; location=" + workingPath);
                }
            }
            // The canonical form is needed because isFileValid compares canonical path strings
            // against this root.
            this.docPath = new File(workingPath).getCanonicalFile();
            if (!this.docPath.exists()) {
                if (!this.docPath.mkdirs()) {
                    throw new ServletException("Unable to create document repository path:  " + workingPath);
                } else if (!this.docPath.exists()) {
                    throw new ServletException("Unable to read directory after creation:  " + workingPath);
                }
            } else if (!this.docPath.isDirectory()) {
                throw new ServletException("Invalid document repository path (already exists as a file): " + workingPath);
            }
        }
        // The superclass initialisation runs only after docPath is settled; the prototype handlers
        // below are built after it.
        super.initSubParameters(config);

        // Three regex handlers, for auto-redaction, pass-through auto-redaction and the
        // modified-check type, are built from the configuration and handed to
        // AutoRedactionManager.
        List autoRedactPrototypeEntries = PrototypeSetupValidator
                .createInternalPrototypeEntries(CacheAffectingPrototype.AUTO_REDACT_PROTOTYPE);
        MultiplePrototypeRegexHandler autoRedactPrototypeRegexHandler = new MultiplePrototypeRegexHandler(
                getConfigurationProperties(), CacheAffectingPrototype.AUTO_REDACT_PROTOTYPE.getKey(),
                autoRedactPrototypeEntries, this);
        MultiplePrototypeRegexHandler modCheckRegexHandler = new MultiplePrototypeRegexHandler(getConfigurationProperties(),
                CacheAffectingPrototype.MODIFIED_CHECK_TYPE_PROTOTYPE.getKey(),
                jiServerUtil.getDefaultModifiedCheckTypePrototype(this.getParentServlet()), null, this);

        List passThroughAutoRedactPrototypeEntries = PrototypeSetupValidator
                .createInternalPrototypeEntries(CacheAffectingPrototype.PASSTHROUGH_AUTO_REDACT_PROTOTYPE);
        MultiplePrototypeRegexHandler passthroughAutoRedactPrototypeRegexHandler = new MultiplePrototypeRegexHandler(
                getConfigurationProperties(), CacheAffectingPrototype.PASSTHROUGH_AUTO_REDACT_PROTOTYPE.getKey(),
                passThroughAutoRedactPrototypeEntries, this);
        // A bad prototype configuration is logged in detail and then stops servlet start-up with a
        // generic message.
        try {
            autoRedactionManager = new AutoRedactionManager(getParentId(), getParentServlet(), getConfigurationProperties(),
                    docInfoManager, autoRedactPrototypeRegexHandler, passthroughAutoRedactPrototypeRegexHandler,
                    modCheckRegexHandler, this, customProtocolHandlerCache);
        } catch (InvalidPrototypeConfigurationException e) {
            jiLogManager.logText(this.parentId, e.getMessage());
            jiLogManager.handleException(this.parentId, e);
            throw new ServletException("Server initialisation error");
        }
    }

    @Override
    public boolean isDocIdMandatory() {
        // A request without a docId is not rejected up front; the ticket operations read docId
        // themselves.
        return false;
    }

    @Override
    protected void setDefaultProperties(jiCaseInsensitivePropertyMap propertyMap, jiLogger logger) {
        // These defaults are registered before the superclass's own defaults are applied on the
        // last line. The upload POST URL defaults to this class through the daejaservlet scheme.
        setDefault(propertyMap, "serverFunctions", "localupload,redacttofile,redacttofilepolling", logger);
        setDefault(propertyMap, "docRepositoryRoot", "<workingpath>/upload", logger);
        setDefault(propertyMap, "temporaryRepository", "true", logger);
        setDefault(propertyMap, POST_URL, "daejaservlet://" + ViewOneInternalUploadServlet.class.getName(), logger);
        setDefault(propertyMap, "originalDocURL", "${originalDocURL}", logger);
        setDefault(propertyMap, "tiffSaveColor", "true", logger);
        setDefault(propertyMap, "emptyBurntDocsOnRestart", "true", logger);
        setDefault(propertyMap, "repositoryType", "HTTP", logger);
        setDefault(propertyMap, "redactionResponseType", "statusAndImage", logger);
        setDefault(propertyMap, "tiffSaveMonoG4", "true", logger);
        setDefault(propertyMap, "ticketedDocumentScope", "session", logger);
        super.setDefaultProperties(propertyMap, logger);
    }

    @Override
    protected void initPoolItemDefaults(String sessionData, String sessionDocId, Map<String, String> parameterMap) {
        // Session data and parameters are ignored; pool items get no defaults from this servlet.
        defaults = null;
    }

    @Override
    public String getAdditionalInfo() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<p>End of ").append(this.getServletName()).append("</p>");
        return buffer.toString();
    }

    @Override
    protected boolean isValidClient(HttpServletRequest request) {
        // Every client passes this check; download access is decided per ticket in
        // getTicketedDocument.
        return true;
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The full request is logged only when network tracing is on.
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
            jiHttpRequestUtil.analyze(req, this, true, true, true, false, false);
        }
        // Any failure, including the ServletException that handleRequest wraps around every
        // Throwable, is logged and turned into an error response instead of propagating.
        try {
            this.addCrossOriginResourceSharingHeaders(req, resp, false);
            this.handleRequest(req, resp);
        } catch (Exception e) {
            log("Caught exception: " + e.getMessage());
            jiLogManager.handleException(parentId, e);
            sendError(req, resp, e);
        }
    }

    @Override
    public void destroy() {
        try {
            if (tempDir != null) {
                // Destroying the servlet deletes its own temp directory and document repository
                // recursively; each deletion is guarded separately so one failure does not stop
                // the rest or the superclass shutdown.
                jiFileUtils.delete(tempDir.getAbsolutePath(), parentId, true);
            }
        } catch (Throwable t) {
            jiLogManager.handleException(parentId, t);
        }
        // docPath is removed whatever the temporaryRepository setting is, so uploaded files do not
        // outlive the servlet.
        try {
            if (docPath != null) {
                jiFileUtils.delete(docPath.getAbsolutePath(), parentId, true);
            }
        } catch (Throwable t) {
            jiLogManager.handleException(parentId, t);
        }
        try {
            super.destroy();
        } catch (Throwable t) {
            jiLogManager.handleException(parentId, t);
        }
    }

    /**
     * Returns true only for "getdocwithticket"; the other ops return false even when handled, and
     * an unrecognised op returns false without writing a response.
     */
    protected boolean handleRequest(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException, jiInvalidClientRequestException, jiException, ParseException {
        try {
            String opMethod = jiMultipartReceiver.getOpMethod(req.getParameter("op"));
            if ("getdocwithticket".equals(opMethod)) {
                getTicketedDocument(req, resp);
                return true;
            } else if ("localuploadticket".equals(opMethod)) {
                // The prefix given to the factory matches the session attribute prefix used by
                // createNewControlDoc and ticketedUpload.
                jiControlContentHandlerFactory factory = new jiControlContentHandlerFactory(this.parentId, req,
                        "iviewProControlDoc_");
                jiMultipartReceiver receiver = new jiMultipartReceiver(this.parentId, factory, this);
                ViewOneMimeControlRequest mimeReq = new ViewOneMimeControlRequest(this.parentId, req, resp, this, false,
                        receiver, factory, this);
                // The multipart request is closed even when handling throws.
                try {
                    this.handleMultipartRequest(req, resp, mimeReq);
                } finally {
                    mimeReq.close();
                }
            } else if ("validateuploadtickets".equals(opMethod)) {
                this.validateUploadTickets(req, resp);
            }
            return false;
        } catch (Throwable t) {
            throw new ServletException(t);
        }
    }

    protected String getAnnotationSaveFormat() {
        return "xml";
    }

    public void getTicketedDocument(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String attachment = request.getParameter("download_type");
        // Only the exact value "1" requests an attachment; any other value or no value serves
        // inline.
        boolean isAttachment = "1".equals(attachment);
        getTicketedDocument(request, response, request.getParameter("docId"), isAttachment,
                jiDefaultStreamerRequest.createUnmodifiableSessionMap(request.getSession()));
    }

    /**
     * Steps run in order: find the resource, read its upload metadata, check authorisation for
     * user uploads, choose the document or its annotations, decide on auto-redaction, write the
     * headers, then stream the body. A missing resource or missing metadata returns 404, and an
     * unauthorised user upload returns 403.
     */
    public void getTicketedDocument(HttpServletRequest request, HttpServletResponse response, String docId,
            boolean isAttachment, Map<String, Serializable> sessionMap) throws ServletException, IOException {
        if (this.isTraceModule()) {
            jiLogManager.logText(this.parentId, "Attachment download requested: " + isAttachment);
            jiLogManager.logText(this.parentId, "docId requested requested: " + docId);
            jiLogManager.logText(this.parentId, "Session map: " + sessionMap);
        }
        // The output stream is taken before any check, and the outer finally closes it on every
        // path, including the early returns after sendError.
        ServletOutputStream out = response.getOutputStream();
        try {
            ResourceHandler resourceHandler = getDocInfos().getUploadResourceHandler(docId);
            if (resourceHandler == null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, "No resource found for document. docId=" + docId);
                }
                response.setHeader("X-Error", "Not found");
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            UploadServletMetadata uploadServletMetadata = resourceHandler
                    .getMetaData(UploadMetadataKey.createUploadMetadataKey(docId), this);
            if (uploadServletMetadata == null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, "No upload metadata found for document. docId=" + docId);
                }
                response.setHeader("X-Error", "Not found");
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Only user uploads are checked. They need an authorizations entry or a jiControlDoc
            // in this session under the ticket's attribute name.
            if (uploadServletMetadata.isUserUpload()) {
                boolean found = authorizations.get(docId) != null;
                if (!found) {
                    found = request.getSession().getAttribute("iviewProControlDoc_" + docId) instanceof jiControlDoc;
                }
                if (!found) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                        jiLogManager.logText(parentId,
                                "Access Denied (no authorization found) for downloading user uploaded document. docId=" + docId);
                    }
                    response.setHeader("X-Error", "Downloading of uploaded file is not authorized.");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
            boolean annotationRequest = isAnnotationResourceType(request);
            boolean applyAutoRedaction = this.autoRedactionManager.isAutoRedactionPrototypeSet();
            // When an auto-redaction prototype is configured, a missing original document URI
            // fails the request, even for annotation requests. Redaction is then applied only if
            // the metadata flags annotations and the request is not for annotations.
            if (applyAutoRedaction) {
                if (uploadServletMetadata.getOrignalDocumentURI() == null) {
                    throw new IOException("Auto-redaction annotations was not set in the resource metadata.");
                }
                applyAutoRedaction = applyAutoRedaction && uploadServletMetadata.isAutoRedactionAnnotationsSetForDocument()
                        && !annotationRequest;
            }
            String mimeType;
            if (annotationRequest) {
                mimeType = uploadServletMetadata.getAnnotationMimetype() + "; charset=UTF-8";
            } else {
                mimeType = uploadServletMetadata.getMimetype();
                if (applyAutoRedaction) {
                    // The burned output is PDF only when the source is PDF, compared without
                    // regard to case. For example, "image/jpeg" becomes "image/tiff", matching the
                    // ANNOTATION_BURN_PDF_TO_PDF flag set in autoRedactDocument.
                    mimeType = "application/pdf".equalsIgnoreCase(mimeType) ? "application/pdf" : "image/tiff";
                }
            }
            // Headers have to be set before any body bytes are piped.
            writeResponseHeaderInformation(response, uploadServletMetadata.getFilename(), mimeType,
                    uploadServletMetadata.getLastModified(), isAttachment);
            InputStream is1;
            if (annotationRequest) {
                is1 = UploadUrlConnection.retrieveAnnotationsFromDocSource(resourceHandler);
            } else {
                is1 = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT).getInputStream();
            }
            try {
                if (applyAutoRedaction) {
                    if (this.isTraceModule()) {
                        jiLogManager.logText(this.parentId, "Performing auto redaction with map: " + sessionMap);
                    }
                    // A null result means there was nothing to burn, so the original stream is
                    // kept. Otherwise the original is closed and replaced by the redacted stream.
                    InputStream is2 = autoRedactDocument(uploadServletMetadata, sessionMap);
                    if (is2 != null) {
                        jiIOUtil.closeQuietly(is1);
                        is1 = is2;
                    }
                }
                // Copies with a 16384-byte buffer until the source ends.
                jiIOUtil.pipe(is1, out, 16384);
            } finally {
                jiIOUtil.closeQuietly(is1);
                // The document source is released even for annotation requests, which read through
                // the resource handler instead.
                resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
            }
        } catch (Exception e) {
            jiLogManager.handleException(this.parentId, e);
            sendError(request, response, e);
            return;
        } finally {
            jiIOUtil.closeQuietly(out);
        }
    }

    /**
     * Apply a dynamic redaction to this document. If there are no redaction annotations to burn, null is returned.
     *
     * @param uploadServletMetadata
     * @param sessionMap
     *            Map in which parameters are looked up.
     * @return InputStream representing redaction changes which will have to be closed externally, or null.
     * @throws IOException 
     */
    private InputStream autoRedactDocument(UploadServletMetadata uploadServletMetadata, Map<String, Serializable> sessionMap)
            throws IOException, ServiceException {
        InputStream returnValue = null;
        String docMime = uploadServletMetadata.getMimetype();
        // Checked again here because this method can be called without the caller's check.
        if (uploadServletMetadata.getOrignalDocumentURI() == null) {
            throw new ServiceException(jiMsgConstants.serverResourceError, null, "Auto-redaction annotations was not set in the resource metadata.",
                    null);
        }
        String annotations = null;
        String annotMime = null;
        // Annotations are fetched only when the metadata says redaction annotations exist for this
        // document; otherwise null is returned.
        if (uploadServletMetadata.isAutoRedactionAnnotationsSetForDocument()) {
            if (this.isTraceModule()) {
                jiLogManager.logText(this.parentId,
                        "Detected auto redaction annotations in metadata, creating URL using map: " + sessionMap);
            }
            // The URL is built from the session map and the original document URI; this servlet is
            // passed as a tracer only when module tracing is on.
            URL annotRemoveURL = this.autoRedactionManager.createAutoRedactionURL(sessionMap,
                    uploadServletMetadata.getOrignalDocumentURI(), this.isTraceModule() ? this : null);
            if (this.isTraceModule()) {
                jiLogManager.logText(this.parentId, "Received auto redaction annotation URL: " + annotRemoveURL);
            }
            RepositoryAnnotations repositoryAnnotations = this.autoRedactionManager
                    .readAutoRedactAnnotationsFromURL(annotRemoveURL);
            // The content is kept only when visible redactions exist, and only after the stored
            // raw configuration passes validation.
            if (repositoryAnnotations != null) {
                annotMime = repositoryAnnotations.getMimeType();
                if (repositoryAnnotations.hasVisibleRedactionAnnotations()) {
                    this.autoRedactionManager.validateAutoRedactionConfiguration(uploadServletMetadata.getRawConfig());
                    annotations = repositoryAnnotations.getContent();
                }
            }
        }
        if (annotations != null) {
            // The document's conversion history is checked only once there is something to burn.
            if (!uploadServletMetadata.isDocumentValidForAutoRedaction()) {
                throw new ServiceException(jiMsgConstants.docNotSupportedForRBR, null,
                        "This document was converted from a document type that is not supported for role-based redaction.",
                        null);
            }
            URI docURI = URI.create(DOWNLOAD_BASE_URL + uploadServletMetadata.getId());
            // The handler is chosen from the format and encoding detected in the annotation text
            // itself.
            jiAnnotationHandler handler = this.getParentServlet()
                    .getAnnotationHandler(DocBuilderUtil.getAnnotationsFormat(annotations),
                            DocBuilderUtil.getAnnotationsEncoding(annotations));
            DefaultURLRepositoryAnnotations defaultURLRepositoryAnnotations = new DefaultURLRepositoryAnnotations(handler,
                    annotations.getBytes(), 0L, "UTF-8", uploadServletMetadata.getFilename(), annotMime, null);
            // One unsupported redaction type rejects the whole burn rather than burning part of
            // it.
            if (defaultURLRepositoryAnnotations.hasUnsupportedRedactionAnnotations()) {
                throw new ServiceException(jiMsgConstants.annBurnExcludedAnnots1, null,
                        "There are unsupported redaction types in the annotations to be burned.", null);
            }
            if (defaultURLRepositoryAnnotations != null
                    && defaultURLRepositoryAnnotations.hasVisibleRedactionAnnotations()) {
                boolean is_pdf = "application/pdf".equalsIgnoreCase(docMime);
                jiDocumentConfig config = jiDocumentConfig.createNew("", false);
                String annotationsFormat = DocBuilderUtil.getAnnotationsFormat(annotations);
                // The document's raw configuration is copied only for the "fnxml" annotation
                // format.
                if ("fnxml".equals(annotationsFormat)) {
                    config.setProperties(uploadServletMetadata.getRawConfig());
                }
                config.setBoolean(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF, is_pdf);
                String burnSpec = this.autoRedactionManager.createAutoRedactBurnSpec(this.parentId, config,
                        defaultURLRepositoryAnnotations, docURI, null, null);
                // The redacted stream comes from a connection built from the burn spec; the caller
                // must close it.
                URLConnection docURL = this.autoRedactionManager.getRedactionURLConnection(sessionMap, burnSpec, false);
                docURL.connect();
                returnValue = docURL.getInputStream();
            }
        }
        return returnValue;
    }

    private void writeResponseHeaderInformation(HttpServletResponse response, String filename, String mimeType, long lastModified,
            boolean isAttachment) {
        // An attachment always goes out as application/octet-stream, so the chosen mime type is
        // used only for inline responses. The filename is inserted unquoted.
        jiHttpHeaders headers = new jiHttpHeaders();
        // Set headers for download or for attachment
        if (isAttachment) {
            headers.addRequestHeader("Content-Disposition", "attachment" + "; filename=" + filename);
            headers.addRequestHeader("Content-Type", "application/octet-stream");
        } else {
            headers.addRequestHeader("Content-Disposition", "inline; filename=" + filename);
            headers.addRequestHeader("Content-Type", mimeType);
        }
        headers.addRequestDateHeader("Last-Modified", lastModified);
        setResponseHeaders(response, headers);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A preflight request gets only the CORS headers, with the preflight flag set.
        this.addCrossOriginResourceSharingHeaders(req, resp, true);
    }

    @Override
    public void handleMultipartRequest(HttpServletRequest request, HttpServletResponse servletResponse,
            ViewOneMimeControlRequest mimeReq) throws IOException, ServletException, jiInvalidClientRequestException {
        // Server headers are added before dispatch, so every op below gets them.
        addServerHeaders(request, servletResponse, true);
        String opMethod = mimeReq.getOpMethod();
        if ("localuploadticket".equals(opMethod)) {
            getUploadTicket(request, servletResponse, mimeReq);
        } else if ("localupload".equals(opMethod)) {
            // CORS headers are added here only for "localupload".
            this.addCrossOriginResourceSharingHeaders(request, servletResponse, false);
            ticketedUpload(request, servletResponse, mimeReq);
        } else if ("getdocwithticket".equals(opMethod)) {
            getTicketedDocument(request, servletResponse);
        } else if ("upload".equals(opMethod)) {
            saveDocument(mimeReq);
        } else if ("validateuploadtickets".equals(opMethod)) {
            this.validateUploadTickets(request, servletResponse);
        } else {
            // An unrecognised op is rejected as an invalid client request.
            throw new jiInvalidClientRequestException("Unknown op request: " + opMethod);
        }
    }

    /**
     * Copies each collected header onto the response; setHeader replaces any value already set
     * under that name.
     */
    private void setResponseHeaders(HttpServletResponse response, jiHttpHeaders headers) {
        Enumeration<?> headerNames = headers.getHeaderNames();
        String headerName = null;
        while (headerNames.hasMoreElements()) {
            headerName = (String) headerNames.nextElement();
            response.setHeader(headerName, headers.getHeader(headerName));
        }
    }

    @Override
    protected boolean isLicensed(Entitlement entitlement) {
        // The HTML viewer licence or an available burn module licence is enough to enable this
        // service.
        return entitlement.getLicensedModuleInfo(Entitlement.Module.HTMLVIEWER).isLicensed()
                || entitlement.isModuleLicenseAvailable(Entitlement.Module.BURN);
    }

    @Override
    protected String getServerLicenseName() {
        return "Upload Service";
    }

    @Override
    public boolean isTraceModule() {
        return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_UPLOAD);
    }

    /**
     * Returns null after sending an error when the key is null (404), cannot be resolved (404) or
     * resolves outside the repository (401). Otherwise it stores a new control doc in the session
     * and returns it.
     */
    private jiControlDoc createNewControlDoc(String key, HttpServletRequest req, HttpServletResponse response)
            throws IOException {
        if (key == null) {
            response.setHeader("X-Error", "Not found (null)");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        // unique key should be 32 characters of hexadecimal
        // check that if passed the key, must be in the repository path
        File f = new File(this.docPath, key);
        boolean fileValid;
        try {
            fileValid = this.isFileValid(f);
        } catch (IOException e) {
            response.setHeader("X-Error", "Not found");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        if (!fileValid) {
            response.setHeader("X-Error", "Access denied");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        // The control doc is given the repository file and the configured timeout.
        jiControlDoc controlDoc = new jiControlDoc(f, this.timeout);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
            jiLogManager.logText(this.parentId, "Created control doc "
                    + "iviewProControlDoc_" + key + " in session "
                    + req.getSession().getId());
        }
        // ticketedUpload and getTicketedDocument look up this session attribute by the same name.
        req.getSession().setAttribute("iviewProControlDoc_" + key, controlDoc);
        return controlDoc;
    }

    private boolean isFileValid(File f) throws IOException {
        // return true if the file lies inside the document repository path
        String basePath = this.docPath.getCanonicalPath();
        // Canonical paths resolve ".." and links. With base /data/upload, key "abc" gives
        // /data/upload/abc and is accepted, while "../etc" gives /data/etc and is rejected.
        String filePath = f.getCanonicalPath();
        // The appended separator stops a sibling such as /data/upload2/x from matching the base
        // /data/upload.
        if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The acknowledgement is sent before the file part is read and written to disk.
     */
    private void saveDocument(ViewOneMimeControlRequest mimeRequest) throws IOException {
        jiMultipartResponse response = mimeRequest.getMultipartResponse();
        response.setServiceProvided("upload");
        jiFormData formData = mimeRequest.getMultipartReciever().getFormData();
        response.setServiceProvided("upload");
        response.addFormData("message", "File upload called");
        response.sendResponse();
        // The "docId" form field is the repository key, and the "newDocument" part holds the
        // bytes.
        String uniqueKey = formData.getParameterValue("docId");
        Multipart mp = formData.getFileContent("newDocument");
        if (mp == null) {
            throw new IOException("Missing input stream for document");
        }
        saveDocument(uniqueKey, mp.getInputStream());
    }

    /**
     * Save the document contents to the local repository
     *
     * @throws IOException
     * @throws IllegalArgumentException
     *             if input location for document is outside the repository
     */
    private void saveDocument(String uniqueKey, InputStream input) throws IOException {
        File f = new File(this.docPath, uniqueKey);
        if (!this.isFileValid(f)) {
            throw new IllegalArgumentException(
                    "Attempted to use " + f.getAbsolutePath() + " which is not within " + this.docPath.getAbsolutePath());
        }
        // Written only after the containment check above has passed.
        jiIOUtil.saveToFile(input, f, parentId);
    }

    /**
     * Convenience form that asks for one ticket and returns the first.
     */
    public String getUploadTicket(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] tickets = this.getUploadTicket(req, resp, 1);
        if (tickets != null) {
            return tickets[0];
        } else {
            return null;
        }
    }

    public String[] getUploadTicket(HttpServletRequest req, HttpServletResponse resp, int count) throws IOException {
        // limit the number of tickets created per call
        int ticketCount = Math.max(1, Math.min(count, 2000));
        String[] tickets = new String[ticketCount];
        String ticket;
        for (int i = 0; i < ticketCount; i++) {
            // A random UUID without its dashes gives a 32-hex-character key; each key gets its own
            // session control doc.
            ticket = UUID.randomUUID().toString().replace("-", "");
            this.createNewControlDoc(ticket, req, resp);
            tickets[i] = ticket;
        }
        return tickets;
    }

    private void getUploadTicket(HttpServletRequest req, HttpServletResponse resp, ViewOneMimeControlRequest mimeReq)
            throws IOException, ServletException {
        // The "count" parameter is parsed with a default of 1 and then clamped by the method
        // above.
        String tickets[] = this.getUploadTicket(req, resp, jiUtil.parseInt(req.getParameter("count"), 1));
        if (tickets != null) {
            jiMultipartResponse response = mimeReq.getMultipartResponse();
            response.setServiceProvided("localuploadticket");
            response.setFormName("localupload");
            // Each ticket becomes its own "docId" form field in the "localupload" form.
            for (String ticket : tickets) {
                response.addFormData("docId", ticket);
            }
            response.sendResponse();
        }
    }

    private void ticketedUpload(HttpServletRequest req, HttpServletResponse resp, ViewOneMimeControlRequest mimeReq)
            throws IOException, ServletException {
        // The query parameter wins; the multipart form field is read only when it is absent.
        String docId = req.getParameter("docId");
        if (docId == null) {
            docId = mimeReq.getMultipartReciever().getFormData().getParameterValue("docId");
        }
        jiMessage error = null;
        if (docId == null) {
            error = new jiMessageImpl(jiMsgConstants.INVALID_DOC_ID);
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
            jiLogManager.logText(this.parentId,
                    "Seeking control doc " + "iviewProControlDoc_" + docId);
        }
        // No file is written here; the method reports on the session control doc that the ticket
        // request created.
        jiControlDoc cd = (jiControlDoc) (req.getSession()
                .getAttribute("iviewProControlDoc_" + docId));
        if (cd == null) {
            error = new jiMessageImpl(jiMsgConstants.INVALID_DOC_ID);
        }
        jiMultipartResponse response = mimeReq.getMultipartResponse();
        // The service name comes from a parameter named "localupload" and falls back to
        // "localupload".
        String op = req.getParameter("localupload");
        if (op == null) {
            op = "localupload";
        }
        response.setServiceProvided(op);
        response.addFormData("docId", jiUtil.escape(docId));
        response.setFormName("getdocwithticket");
        // cd is non-null here because a missing control doc already set error. Empty data
        // additionally gives status 400 and an error entry in the body.
        if (error == null && cd.isInvalid()) {
            mimeReq.setErrorType(HttpServletResponse.SC_BAD_REQUEST);
            error = new jiMessageImpl(this.parentId, jiMsgConstants.INVALID_INPUT_FOR, new int[] { jiMsgConstants.document, jiMsgConstants.NO_DATA },
                    "No data found for parameter " + op);
            response.addError(error, mimeReq.getLanguage());
        }
        // Other errors reach the client only as the X-Server-Error header; the response is always
        // sent.
        if (error != null) {
            response.addHttpHeader("X-Server-Error", error.getLogMessage());
        }
        response.sendResponse();
    }

    /**
     * This test determine if we are in a annotation resource type retrieval
     *
     * @param request
     *            HttpServletRequest obtained after each request to this servlet
     * @return true if a get is sent with a resourcetype being annotation
     */
    private boolean isAnnotationResourceType(HttpServletRequest request) {
        // Compares the raw "op" parameter, not the normalised op, and needs resourcetype
        // "annotation"; both comparisons ignore case.
        if ("upload.getdocwithticket".equalsIgnoreCase(request.getParameter("op"))
                && "annotation".equalsIgnoreCase(request.getParameter("resourcetype"))) {
            return true;
        }
        return false;
    }

    private void validateUploadTickets(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The XML body is parsed into a map from ticket to renew flag.
        TicketParser parser = new TicketParser();
        ServletInputStream inputStream = request.getInputStream();
        try {
            jiParser.parse(parser, new InputStreamReader(inputStream));
        } catch (Exception e) {
            // An unparsable payload gets an error response and also raises a ServletException.
            sendError(request, response, e);
            throw new ServletException("Unabled to parse the xml payload");
        } finally {
            jiIOUtil.closeQuietly(inputStream);
        }
        response.setContentType("text/xml; charset=UTF-8");
        ServletOutputStream out = response.getOutputStream();
        PrintWriter pw = new PrintWriter(out);
        try {
            ResourceHandler resourceHandler;
            pw.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            pw.println("<response>");
            for (String ticket : parser.getTickets().keySet()) {
                boolean renew = parser.getTickets().get(ticket);
                resourceHandler = getDocInfos().getUploadResourceHandler(ticket);
                // An unknown ticket is reported with valid and refreshed both false.
                if (resourceHandler == null) {
                    this.addTicketInformation(pw, ticket, false, false);
                    continue;
                }
                try {
                    boolean valid = true;
                    // Acquiring the source is the liveness check; an exception here escapes the
                    // loop, and the finally still releases the source.
                    resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
                    boolean refreshed = false;
                    // Update timestamp if required
                    if (renew) {
                        // A failed timestamp update does not fail the ticket; it is reported as
                        // not refreshed.
                        try {
                            resourceHandler.updateTimestamp();
                            refreshed = true;
                        } catch (Exception e) {
                            refreshed = false;
                        }
                    }
                    // Add ticket information to the XML payload
                    this.addTicketInformation(pw, ticket, refreshed, valid);
                } finally {
                    resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
                }
            }
            pw.println("</response>");
            // The flush pushes the buffered XML into the stream before the finally closes it.
            pw.flush();
        } finally {
            jiIOUtil.closeQuietly(out);
            pw.close();
        }
    }

    private void addTicketInformation(PrintWriter pw, String ticket, boolean refreshed, boolean valid) {
        // Writes one element per ticket, for example <data name="docId" value="abc" valid="true"
        // refreshed="false"/>, with the ticket escaped.
        pw.print("<data name=\"");
        pw.print("docId");
        pw.print("\" value=\"");
        pw.print(jiUtil.escape(ticket));
        pw.print("\" valid=\"");
        pw.print(valid);
        pw.print("\" refreshed=\"");
        pw.print(refreshed);
        pw.println("\"/>");
    }
}

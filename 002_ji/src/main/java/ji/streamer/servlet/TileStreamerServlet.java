/*
 * Serves rendered page tiles, grabbed page regions, license data and proxied annotation and DocN
 * files to an HTML viewer client, on top of the shared streamer servlet base class.
 * handleRequestInternal checks the request flags in a fixed order and sends each kind of request
 * down its own path. Tiles go through sendTileFromDoc and then streamTile. streamTile either
 * serves a stored copy via sendCachedTile or renders a new one through streamImageTile inside
 * sendNewTileAndCacheIt, which also stores the result through the document's ResourceHandler.
 * Rendering borrows a pooled toolkit item and returns it in a finally block, and each document
 * source that is acquired is released the same way. Settings read once in initSubParameters (JPEG
 * tiles, compression, modified-check time, auto-redaction scope, the DocN URL prototype) live in
 * instance fields shared by every request.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;
import com.ibm.dv.server.LicenseProvider.BuiltinLicenseType;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.image.ImageOutputStreamGetter;
import ji.info.LicDTOFactory;
import ji.info.LicenseInfo;
import ji.info.LicenseInfoDTO;
import ji.info.jiLicDTO;
import ji.io.Entitlement;
import ji.io.Entitlement.Module;
import ji.io.EntitlementImpl;
import ji.io.jiFileImpl;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.pool.PoolException;
import ji.res.jiVersionUtils;
import ji.server.platform.RequiresLicenseProvider;
import ji.server.repository.AutoRedactionManager;
import ji.server.repository.RepositoryAnnotations;
import ji.server.repository.jiDefaultURLRepositoryDocumentManager;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.servlet.LicenseProvidingServlet;
import ji.server.util.DocIdUtil;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiPropertyUtil;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.TileKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.splitter.TileStreamerToolkitPoolItem;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.util.AutoRedactionException;
import ji.util.ErrorImageCodes;
import ji.util.JSONCreator;
import ji.util.ServiceException;
import ji.util.UUIDExpiredException;
import ji.util.jiBase64;
import ji.util.jiSuspendableFilterOutputStream;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiBaseUtil;

/**
 * A licensed servlet whose license provider is wrapped in setLicenseProvider. Per-request license
 * and annotation-module checks are made in handleRequestInternal and validateLicenseForRequest.
 */
public class TileStreamerServlet extends jiAbstractHTMLViewerServlet
        implements RequiresLicenseProvider, LicenseProvidingServlet {
    private static final long serialVersionUID = 1873261987813481846L;
    /**
     * Check interval passed to addDateHeaders for cacheable tiles and annotation resources. It
     * stays -1 until initSubParameters reads modifiedTileCheckTime, in minutes.
     */
    private int imageModifiedCheckTime = -1;
    /**
     * Three-state setting. null leaves the document config's JPEG-tile flag untouched in
     * streamImageTile, while true or false overrides it; it is set only when allowJpegTiles is
     * configured.
     */
    private Boolean allowJpegTiles = null;
    /**
     * A negative value means not configured, so streamImageTile copies it into the document config
     * only when it is zero or more.
     */
    private int jpegCompressionPercent = -1;

    /**
     * When false, streamImageTile rejects role-based redaction for any original MIME type outside
     * AutoRedactionManager.SUPPORTED_AUTOREDACT_TYPES.
     */
    protected boolean allowAutoRedactAllTypes = false;

    /**
     * Built once at init and reused for every DocN request. The annotations handler, by contrast,
     * is built anew for each request in handleRequestInternal and postAnnotationData.
     */
    private MultiplePrototypeRegexHandler docNConfigUrlPrototypeHandler;

    /**
     * Default value handed to jiPropertyUtil.getTime together with the modifiedTileCheckTime key,
     * which is read in minutes.
     */
    private static final String DEFAULT_IMAGE_MODIFIED_MINIUMUMCHECKTIME = "30m";

    /**
     * Fixed name this servlet reports as its server license.
     */
    @Override
    protected String getServerLicenseName() {
        return "Image Tile Service";
    }

    /**
     * Wraps the supplied provider so that each Entitlement it returns has Module.UV blocked before
     * the base class sees it. The wrapper calls the original provider on each lookup and keeps
     * nothing between calls.
     */
    @Override
    public void setLicenseProvider(final LicenseProvider licenseProvider) {

        super.setLicenseProvider(new LicenseProvider() {

            @Override
            public Entitlement getLicense(LicenseType licType)
                    throws jiInvalidServerLicenseException {
                Entitlement ret = licenseProvider.getLicense(licType);
                ret.blockLicense(Module.UV);
                return ret;
            }
        });
    }

    /**
     * Reports the servlet as licensed unconditionally; module-level checks are made separately per
     * request.
     */
    protected boolean isLicensed() {
        return true;
    }

    /**
     * Runs after the base class has read its own settings. Each optional key overwrites its field
     * only when present, so absent keys keep the defaults declared on the fields. Only
     * imageModifiedCheckTime is reset to -1 first, so a re-init without that key drops an earlier
     * value.
     */
    @Override
    public void initSubParameters(ServletConfig config) throws Exception {
        // A logger is passed to the property helpers only while server-init tracing is on;
        // otherwise they receive null.
        jiLogger logger = jiLogManager.isServerInitTracing() ? jiLogManager
                .getLogger(this.parentId) : null;
        super.initSubParameters(config);
        imageModifiedCheckTime = -1;
        if (getConfigurationProperties().containsProperty(
                "modifiedTileCheckTime")) {
            imageModifiedCheckTime = (int) jiPropertyUtil.getTime(
                    getConfigurationProperties(),
                    "modifiedTileCheckTime",
                    SizeUnitTime.MINUTES,
                    DEFAULT_IMAGE_MODIFIED_MINIUMUMCHECKTIME, "-1", logger);
        }

        if (getConfigurationProperties().containsProperty(
                "allowAutoRedactAllTypes")) {
            allowAutoRedactAllTypes = getConfigurationProperties()
                    .getBooleanProperty(
                            "allowAutoRedactAllTypes",
                            false);
        }

        if (getConfigurationProperties().containsProperty(
                "allowJpegTiles")) {
            allowJpegTiles = getConfigurationProperties().getBooleanProperty(
                    "allowJpegTiles", false);
        }

        if (getConfigurationProperties().containsProperty(
                "jpegCompressionPercent")) {
            // Reads jpegCompressionPercent as an int with -1 as the fallback, and -1 keeps the
            // tile path from applying it.
            jpegCompressionPercent = jiPropertyUtil.getInt(
                    getConfigurationProperties(),
                    "jpegCompressionPercent", -1,
                    "", -1, logger);
        }

        // A bad DocN prototype configuration aborts initialisation with a ServletException after
        // the cause is logged, so the servlet does not start without this handler.
        try {
            docNConfigUrlPrototypeHandler = new MultiplePrototypeRegexHandler(
                    getConfigurationProperties(),
                    CacheAffectingPrototype.DOCN_CONFIG_URL_PROTOTYPE.getKey(),
                    null, this);
        } catch (InvalidPrototypeConfigurationException e) {
            jiLogManager.logText(this.parentId, e.getMessage());
            jiLogManager.handleException(this.parentId, e);
            throw new ServletException("Server initialisation error");
        }

    }

    /**
     * Every response that gets the standard headers also gets cross-origin headers. false is
     * passed here, while doOptions passes true for preflight requests.
     */
    @Override
    protected void addServerHeaders(HttpServletRequest request,
            HttpServletResponse response, boolean addSessionHeader) {
        super.addServerHeaders(request, response, addSessionHeader);
        addCrossOriginResourceSharingHeaders(request, response, false);
    }

    /**
     * A preflight request is recognised by a non-empty Origin header and answered with
     * cross-origin headers only. An OPTIONS request without Origin falls through to the default
     * handling.
     */
    @Override
    protected void doOptions(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        if (!jiUtil.isEmpty(request.getHeader("Origin"))) {
            addCrossOriginResourceSharingHeaders(request, response, true);
        } else {
            super.doOptions(request, response);
        }
    }

    /**
     * Returns false so requests reach handleRequestInternal without a document id. The tile and
     * image paths check for one themselves and throw jiInvalidClientRequestException when it is
     * null.
     */
    @Override
    public boolean isDocIdMandatory() {
        return false;
    }

    /**
     * Dispatches on the request flags in a fixed order: ping, metadata, DocN, annotation,
     * annotation resource, license, grab image, tile. A request with several flags set is handled
     * only by the first branch that matches, and one with none of them gets no body.
     * UUIDExpiredException from any branch becomes an expired-upload error image for image
     * requests and an error response otherwise.
     */
    @Override
    protected void handleRequestInternal(HttpServletRequest request,
            HttpServletResponse response, jiViewONERequest viewOneRequest)
            throws jiInvalidClientRequestException, ServletException,
            ServiceException, IOException {

        if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
            log("Request is a ViewONE Virtual Request");
        }
        // The cast relies on the base class having built the request as an
        // AbstractHTMLViewerStreamerRequest; any other type throws ClassCastException here.
        AbstractHTMLViewerStreamerRequest vonReq = (AbstractHTMLViewerStreamerRequest) viewOneRequest;
        try {

            // Pings get no-cache headers and an empty 200, so a stored copy is not reused for
            // later pings.
            if (vonReq.isPing()) {
                response.addHeader("Cache-Control", "no-cache");
                response.addHeader("Expires", "0");

                // handle ping request
                // don't do anything, just send a 200 response
                return;
            }

            if (vonReq.isMetaDataRequest()) {
                if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                    log("Meta data request received");
                }
                // processClientConfig may write the whole response itself; when it returns true,
                // nothing more may be written.
                if (processClientConfig(request, response, vonReq)) {
                    return; // already made the response
                }
                sendMetaData(response, vonReq);
                return;
            }

            // DocN files are refused while an auto-redaction prototype is configured. Otherwise
            // the file is fetched through the DocN URL prototype and copied to the client with the
            // pass-through stream.
            if (vonReq.isDocNParameterRequest()) {
                AutoRedactionManager autoRedactionManager = getDocInfos()
                        .getRepositoryDocumentManager()
                        .getAutoRedactionManager();
                if (autoRedactionManager.isAutoRedactionPrototypeSet()) {
                    throw new jiInvalidClientRequestException(
                            "DocN is not supported when auto-redaction is enabled.");
                }
                if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                    log("DocN parameter file request received");
                }
                sendProxiedData(vonReq, response,
                        new DataStream.PassThroughDataStream(),
                        docNConfigUrlPrototypeHandler);
                return;
            }

            // Annotation reads and posts require the annotations module in the request's license;
            // without it the client gets a ServiceException error instead.
            if (vonReq.getIsAnnotationRequest()) {
                // check if annotation module is licensed
                if (getLicense(viewOneRequest)
                        .getLicensedModuleInfo(Module.ANNOTATIONS)
                        .isLicensed()) {
                    if (vonReq.isAnnotationPostRequest()) {
                        if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                            log("Annotation data post received");
                        }
                        postAnnotationData(vonReq, response, this);
                    } else {
                        if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                            log("Annotation data request received");
                        }

                        // A new annotations prototype handler is built for each read, so a
                        // configuration error surfaces here as a ServletException rather than at
                        // init.
                        MultiplePrototypeRegexHandler annotationPrototypeHandler = null;
                        try {
                            annotationPrototypeHandler = new MultiplePrototypeRegexHandler(
                                    getConfigurationProperties(),
                                    CacheAffectingPrototype.ANNOTATIONS_URL_PROTOTYPE
                                            .getKey(), null, this);
                        } catch (InvalidPrototypeConfigurationException e) {
                            jiLogManager.logText(this.parentId,
                                    e.getMessage());
                            jiLogManager.handleException(this.parentId, e);
                            throw new ServletException(
                                    "Server initialisation error");
                        }

                        // Annotation data is streamed through AnnotationDateParserDataStream,
                        // whereas DocN files use the pass-through stream.
                        sendProxiedData(vonReq, response,
                                new DataStream.AnnotationDateParserDataStream(
                                        this.parentId),
                                annotationPrototypeHandler);
                    }
                } else {
                    sendError(request, response, new ServiceException(
                            "Annotations not licensed"));
                }
            } else if (vonReq.getIsAnnotationResourceRequest()) {
                if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                    log("Annotation resource request");
                }
                try {
                    // Annotation resources are rendered as a whole first page by sendImage. A
                    // render failure becomes a 500 with no-cache headers rather than an error
                    // tile.
                    sendImage(request, vonReq, response);
                } catch (jiSplitPageGenerationException e) {
                    log("Returning an error tile.", e);
                    response.addHeader("Cache-Control", "no-cache");
                    response.addHeader("Expires", "0");
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else if (vonReq.isRequestingLicense()) {
                if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                    log("L MetaData Request received.");
                }
                // License data is written as JSON by sendLicense straight to the response stream.
                sendLicense(vonReq, response.getOutputStream());
            } else if (vonReq.isGrabImageRequest()) {
                // Grab requests use the same client-config short cut as metadata and tile
                // requests.
                if (processClientConfig(request, response, vonReq)) {
                    return;
                }

                // The unredacted retrieval filter from createDocRetrievalFilter is applied when
                // looking up the render information.
                RenderInformation renderInfo = getDocInfos().getRenderInfo(
                        vonReq,
                        createDocRetrievalFilter(vonReq
                                .getDocumentDataSource()));

                // A null result means the document and its metadata could not be prepared, and it
                // is reported as a bad client request.
                if (renderInfo == null) {
                    throw new jiInvalidClientRequestException(
                            "Failed to generate and cache the document and "
                                    + "metadata, docInfo is null");
                }
                if (renderInfo.isRenderable()) {
                    ResourceHandler resourceHandler = renderInfo
                            .getResourceHandler();
                    // The DOCUMENT source is acquired before rendering and released in the finally
                    // block, so the acquisition is undone even when generateGrabbedImage throws.
                    LocalDocumentSource documentSource = resourceHandler
                            .getDocumentSource(ResourceKey.DOCUMENT);
                    try {
                        generateGrabbedImage(renderInfo, resourceHandler,
                                request, response, vonReq);
                    } finally {
                        resourceHandler
                                .releaseDocumentSource(ResourceKey.DOCUMENT);
                    }
                } else {
                    // In the grab path a document that cannot be rendered raises
                    // jiSplitPageGenerationException, which this method does not catch.
                    throw new jiSplitPageGenerationException(
                            "Document is not renderable");
                }
            } else if (vonReq.isTileRequest()) {

                // A tile is produced only when processClientConfig has not already answered the
                // request.
                if (!processClientConfig(request, response, vonReq)) {
                    // send the tile back to the client

                    try {

                        // When the request carries auto-redaction annotations, the redaction
                        // configuration is validated first. The burn module must then be licensed;
                        // if it is not, AutoRedactionException is thrown, and the catch below
                        // turns it into an error tile.
                        if (getDocInfos().hasAutoRedactionAnnotations(vonReq)) {
                            AutoRedactionManager autoRedactionManager = getDocInfos()
                                    .getRepositoryDocumentManager()
                                    .getAutoRedactionManager();
                            autoRedactionManager
                                    .validateAutoRedactionConfiguration(vonReq);

                            // Check that the user is licensed to have redactions
                            LicenseInfo burnLicenseInfo = getLicense(vonReq).getLicensedModuleInfo(
                                    Module.BURN);

                            // Both conditions are required, so a trial burn license is refused
                            // even though it reports itself as licensed.
                            if (!(burnLicenseInfo.isLicensed() && !burnLicenseInfo.isTrial())) {
                                throw new AutoRedactionException(
                                        "This server does not have the entitlement to perform redactions.");
                            }

                            if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                                log("Tile request with annots received");
                            }

                            // Passing true makes the tile uncacheable and has the redaction
                            // annotations applied during rendering.
                            sendTileFromDoc(vonReq, response, true);
                        } else {
                            if (jiLogManager.isTrace(TraceParameter.TRACE_STREAMER)) {
                                log("Tile request received");
                            }
                            sendTileFromDoc(vonReq, response, false);
                        }
                    } catch (PoolException e) {
                        // Each handler below writes an error only while the response is still
                        // uncommitted. Once bytes have gone out, the failure can only be logged.
                        if (!response.isCommitted()) {
                            log(e.getMessage());
                            response.addHeader("Cache-Control", "no-cache");
                            response.addHeader("Expires", "0");
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        } else {
                            log("Streaming error, unable to send error, response committed: "
                                    + e.getMessage());
                        }

                    } catch (jiSplitPageGenerationException e) {
                        if (!response.isCommitted()) {
                            log("Returning an error.", e);
                            response.addHeader("Cache-Control", "no-cache");
                            response.addHeader("Expires", "0");
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        } else {
                            log("Streaming error, unable to send error, response committed",
                                    e);
                        }
                    } catch (AutoRedactionException e) {
                        if (!response.isCommitted()) {
                            log("Auto redaction error, returning an error tile",
                                    e);
                            // The exception message is copied into an X-Error header before the
                            // auto-redaction error image is sent in place of the tile.
                            response.addHeader("X-Error", e.getMessage());
                            sendErrorImage(
                                    ErrorImageCodes.ERROR_AUTO_REDACTION_FAILED,
                                    response);
                        } else {
                            log("Auto redaction error, unable to send error tile, response committed",
                                    e);
                        }
                    }
                }
            }
        } catch (UUIDExpiredException e) {
            // Image requests receive the expired-upload error image. Other requests receive an
            // error response with the same code and the original exception as its cause.
            if (vonReq.isImgRequest()) {
                jiAbstractStreamerServlet.sendErrorImage(
                        ErrorImageCodes.ERROR_UPLOADED_IMAGE_EXPIRED, response);
            } else {
                sendError(ErrorImageCodes.ERROR_UPLOADED_IMAGE_EXPIRED, request,
                        response, new ServiceException(
                                "Uploaded image has expired", e));
            }
        }
    }

    /**
     * Renders a region of one page and writes it to the response as base64 text. The request JSON
     * supplies page, roi, state.scale, state.rot and format, and the roi rectangle, scale and
     * rotation go straight to grabImage. Failures during rendering are rethrown as
     * jiInvalidClientRequestException, while malformed JSON produces a ServiceException error
     * response instead.
     */
    protected void generateGrabbedImage(RenderInformation docInfo,
            ResourceHandler resourceHandler, HttpServletRequest request,
            HttpServletResponse response,
            AbstractHTMLViewerStreamerRequest streamRequest)
            throws ServletException, jiInvalidClientRequestException {
        String grabImageXml = streamRequest.getXmlData();
        //
        // {
        // "page":4,
        // "roi":{"x":2113,"y":1098,"width":1696,
        // "height":1509},
        // "state":{"scale":0.25,"rot":0},
        // "transparentColor":"FFFFFF",
        // "format":"jpg",
        // "id":"jiImageJsp-2"} <- ignore - client ID
        // }
        try {
            // roi and state are read with getString and parsed again as objects, so each must be
            // parseable JSON text. With the sample above, the region is Rectangle(2113, 1098,
            // 1696, 1509) at scale 0.25 and rotation 0.
            JSONObject jsonReq = new JSONObject(grabImageXml);
            int pageNumber = jsonReq.getInt("page");
            JSONObject roi = new JSONObject(jsonReq.getString("roi"));
            Rectangle grabRoi = new Rectangle(roi.getInt("x"), roi.getInt("y"),
                    roi.getInt("width"), roi.getInt("height"));
            JSONObject renderState = new JSONObject(jsonReq.getString("state"));
            String grabFormat = jsonReq.getString("format");

            double grabScale = renderState.getDouble("scale");
            int grabRotation = renderState.getInt("rot");

            // The pool criteria are built from the render information, resource handler, render
            // hash and data source. The page-count flag is true only for
            // REQUEST_SPLIT_PAGE_WITH_PAGECOUNT.
            jiSplittableDocPoolItemCriteria docPoolCriteria = new jiSplittableDocPoolItemCriteria(
                    docInfo, resourceHandler, false,
                    streamRequest.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT,
                    streamRequest.getRenderHash(),
                    streamRequest.getDocumentDataSource());

            TileStreamerToolkitPoolItem docPoolItem = null;
            try {
                docPoolItem = (TileStreamerToolkitPoolItem) getDocPoolItem(
                        docPoolCriteria, pageNumber);
                jiDocumentConfig config = streamRequest.getDocumentConfig();

                // The render resolution falls back to jiUtil.defaultResolution unless the request
                // gives an x resolution of zero or more; the y resolution is not consulted here.
                int renderRes = jiUtil.defaultResolution;
                if (streamRequest.getRenderXResolution() > -1) {
                    renderRes = streamRequest.getRenderXResolution();
                }

                docPoolItem.getDocument(getLicense(streamRequest), config,
                        renderRes, true, docInfo, null,
                        streamRequest.getLanguage());

                // If setPage returns false, grabbing stops with an invalid-request error before
                // any header is written.
                if (!docPoolItem.setPage(pageNumber)) {
                    throw new jiInvalidClientRequestException(
                            "Unable to set page to " + pageNumber);
                }

                // A missing image header after setPage is only logged, and grabbing continues.
                if (docPoolItem.getItem().getImageHeader(
                        pageNumber, true) == null) {
                    jiLogManager.logText(this.parentId,
                            "imageHeader null after setPage");
                }

                // Headers are set before the filter stream is created, because the base64 filter
                // writes straight into the response output stream.
                addServerHeaders(request, response, true);
                response.addHeader("Cache-Control", "no-cache");
                response.setHeader("Content-Type", "text/plain; charset=UTF-8");

                jiSuspendableFilterOutputStream outStream = null;

                outStream = jiBase64.getFilterOutputStream(
                        response.getOutputStream(), 9);

                // grabImage is asked for base64 output in the requested format; when it reports
                // false, an IO-failure error is sent.
                if (!docPoolItem.getItem().grabImage(outStream, grabFormat,
                        "base64", grabScale, grabRoi, grabRotation)) {
                    sendError(
                            ErrorImageCodes.ERROR_IO_FAILURE,
                            request,
                            response,
                            new ServiceException(
                                    "Could not write base64 image"));
                }

            } catch (Throwable e) {
                // Any Throwable is logged and converted, including Errors. A
                // jiInvalidClientRequestException passes through unchanged, so its own message
                // reaches the caller.
                log(null, e);
                if (e instanceof jiInvalidClientRequestException)
                    throw (jiInvalidClientRequestException) e;
                else {
                    throw new jiInvalidClientRequestException(
                            "When generating grabbed image data", e);
                }
            } finally {
                // returnToPool is called on every path; docPoolItem is still null here if
                // getDocPoolItem threw.
                returnToPool(docPoolItem);
            }
        } catch (JSONException e) {

            // JSON errors are treated as bad client input: logged, traced when JavaScript tracing
            // is on, and answered with an error response rather than thrown.
            jiLogManager.handleException(parentId, e);

            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager
                        .logText(
                                this.parentId,
                                "getImage : Exception caught while parsing the request arguments from the client.");
            }

            sendError(
                    request,
                    response,
                    new ServiceException(
                            "Exception caught while parsing the request arguments from the client."));
        }
    }

    /**
     * Forwards the client's annotation data as an HTTP POST to the annotation address and relays
     * the remote status, headers and body to the client. The address comes from originalDocURL,
     * rewritten by the annotations URL prototype when one exists and the URI scheme allows
     * substitution.
     */
    @SuppressWarnings("boxing")
    private void postAnnotationData(AbstractHTMLViewerStreamerRequest vonReq,
            HttpServletResponse response, jiLogger logger) throws IOException {
        boolean traceNet = jiLogManager.isTrace(TraceParameter.TRACE_NET);
        boolean traceAnnot = jiLogManager.isTrace(TraceParameter.TRACE_ANNOT);

        String docURL = vonReq.getParameter("originalDocURL");
        // The post goes only where the annotation read goes: through the annotations URL
        // prototype, applied as getProxiedConnection applies it.
        try {
            MultiplePrototypeRegexHandler annotationPrototypeHandler = new MultiplePrototypeRegexHandler(
                    getConfigurationProperties(),
                    CacheAffectingPrototype.ANNOTATIONS_URL_PROTOTYPE.getKey(), null, this);
            if (annotationPrototypeHandler.isExternalPrototypeExists()
                    && jiDefaultURLRepositoryDocumentManager.uriSchemeCanBeSubstituted(jiURLUtils.createURI(docURL, this))) {
                docURL = DocIdUtil.getAddressWithAppliedPrototype(parentId, docURL, true,
                        annotationPrototypeHandler, this);
            }
        } catch (Exception e) {
            throw new IOException("Unable to apply the annotations URL prototype", e);
        }
        // The remap runs whether or not the prototype was applied, so an unmodified originalDocURL
        // is remapped as well.
        docURL = this.urltoExternalRemapper.remapExternalURL(docURL);

        URL url = new URL(docURL);

        if (traceNet) {
            logger.log("Annotation URL: " + url.toExternalForm());
        }
        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();

        // Method, output and caching are configured before connect, since HttpURLConnection
        // accepts them only before the request is sent.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        setConnectionHeaders(vonReq, connection, getConfigurationProperties(),
                true, logger);

        String xmlData = vonReq.getXmlData();

        connection.setRequestProperty("Content-Length", String.valueOf(xmlData.length()));
        connection.setRequestProperty("Content-Type", vonReq.getDataContentType());
        // The body is written after connect, and the writer is closed before getResponseCode,
        // which then waits for the remote reply.
        connection.connect();

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                connection.getOutputStream());
        outputStreamWriter.write(xmlData);
        outputStreamWriter.close();

        // get the response from the connection
        int respCode = connection.getResponseCode();
        String response_msg = connection.getResponseMessage();
        if (traceAnnot)
            logger.log("Annotation save response:  " + respCode + "; "
                    + response_msg);

        // A non-200 reply is passed back through sendError with the remote code and message. For
        // 200, the remote content encoding, content type and transfer encoding are copied when
        // present, and the body is piped in 2048-byte blocks.
        if (respCode != HttpServletResponse.SC_OK) {
            response.addHeader("Cache-Control", "no-cache");
            response.addHeader("Expires", "0");
            response.sendError(respCode, response_msg);
        } else {
            String contentEncoding = connection.getContentEncoding();
            String transferEncoding = connection
                    .getHeaderField("Transfer-Encoding");
            String contentType = connection.getContentType();
            if (contentEncoding != null)
                response.setHeader("Content-Encoding", contentEncoding);
            if (contentType != null)
                response.setContentType(contentType);
            if (transferEncoding != null)
                response.setHeader("Transfer-Encoding", transferEncoding);
            response.setStatus(respCode);

            if (traceNet) {
                // With network tracing on, the pipe also receives the logger.
                jiIOUtil.pipe(connection.getInputStream(),
                        response.getOutputStream(), 2048, true, logger, null);
            } else {
                jiIOUtil.pipe(connection.getInputStream(),
                        response.getOutputStream(), 2048, true);
            }
        }
    }

    /**
     * Fetches a file through getProxiedConnection and streams it to the client with the given
     * DataStream. Any result other than an HTTP 200 whose content type does not mention pdf or tif
     * ends in a 204 No Content; replies typed application/pdf or image/tiff, for example, are not
     * forwarded. Connection errors are rethrown as IOException.
     */
    @SuppressWarnings("boxing")
    private void sendProxiedData(AbstractHTMLViewerStreamerRequest vonReq,
            HttpServletResponse response, DataStream stream,
            MultiplePrototypeRegexHandler urlPrototypeHandler)
            throws IOException {
        boolean traceNet = jiLogManager.isTrace(TraceParameter.TRACE_NET);
        // No-cache headers are set up front, so both the data path and the 204 path carry them.
        response.addHeader("Expires", "0");
        response.addHeader("Cache-Control", "no-cache");

        String docURL = vonReq.getParameter("originalDocURL");
        boolean success = false;
        HttpURLConnection connection = null;
        IOException ioe = null;
        URLConnection conn;
        try {
            conn = getProxiedConnection(docURL, urlPrototypeHandler, vonReq);

        } catch (Exception e) {
            log("Unable send proxied annotation data", e);
            // Exceptions that are not IOException are wrapped, so callers see a single checked
            // type.
            if (e instanceof IOException)
                ioe = (IOException) e;
            else
                ioe = new IOException("Unable send proxied annotation data", e);
            throw ioe;
        }

        if (conn instanceof HttpURLConnection) {
            connection = (HttpURLConnection) conn;
            success = connection.getResponseCode() == HttpServletResponse.SC_OK;
            if (success) {
                String contentType = connection.getContentType();
                if (contentType != null) {
                    String lowercaseContentType = contentType
                            .toLowerCase(Locale.ENGLISH);
                    // The check is a case-insensitive substring match, so image/tif and image/tiff
                    // both count as filtered types.
                    if (lowercaseContentType.contains("pdf")
                            || lowercaseContentType.contains("tif")) {
                        success = false;
                    }
                }
                if (success) {
                    response.setContentType(contentType);
                    // The servlet is passed as the logger only while annotation tracing is on, and
                    // null otherwise.
                    stream.stream(connection, response, 1024,
                            jiLogManager.isTrace(TraceParameter.TRACE_ANNOT) ? this
                                    : null);
                }
            } else {
                if (traceNet)
                    log("Unexpected response code: "
                            + connection.getResponseCode());
            }
        } else {
            if (traceNet)
                log("Unexpected connection type: " + (conn == null ? "null" : conn
                        .getClass().getName()));
        }

        // success stays false for non-HTTP connections, non-200 codes and filtered content types
        // alike, and all three lead to the same 204.
        if (!success) {
            if (traceNet)
                log("Sending 204 response");

            // Something went wrong then 204.
            response.addHeader("Cache-Control", "no-cache");
            response.addHeader("Expires", "0");
            response.sendError(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Handles two GET cases itself before the base class: a debug listing of open files, and
     * license requests with tileop=lic.
     */
    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {

        // Add the standard server HTTP headers
        addServerHeaders(request, response, true);

        // With file tracing on and a print_debug parameter present, the response lists the
        // creation stack trace of each jiFileImpl still in jiFileUtils.openFiles, then returns
        // without normal processing.
        if (jiLogManager.isTrace(TraceParameter.TRACE_FILE) && request.getParameter("print_debug") != null) {
            response.setContentType("text/plain; charset=UTF-8");
            PrintWriter pw = null;
            try {
                pw = response.getWriter();
            } catch (IOException e) {
                throw new ServletException(e);
            }
            pw.println("jiFileImpl objects still open:");
            Collection<jiFileImpl> set = jiFileUtils.openFiles.values();
            for (jiFileImpl f : set) {
                pw.println(f.thisCreationStackTrace);
                pw.println();
            }
            pw.println("Finished printing jiFileObjects still open.");
            pw.close();
            return;
        }

        // check if this a license request
        String tileop = request.getParameter("tileop");
        // License requests are answered directly, bypassing the base class's GET dispatch. The
        // request's thread-local state is released in finally whether or not sending succeeds.
        if ("lic".equals(tileop)) {

            AbstractHTMLViewerStreamerRequest sr = null;
            try {
                sr = (AbstractHTMLViewerStreamerRequest) getViewONERequest(
                        request, response);
                sendLicense(sr, response.getOutputStream());
            } catch (jiInvalidClientRequestException e) {
                jiLogManager.handleException(this.parentId, e);
                // Only the message travels in the ServletException; the original exception is
                // logged by handleException first.
                throw new ServletException(e.getMessage());
            } finally {
                if (sr != null) {
                    sr.releaseThreadLocals();
                    sr = null;
                }
            }
        } else {
            super.doGet(request, response);
        }
    }

    /**
     * Adds the standard headers and, with network tracing on, logs an analysis of the request
     * before the base class handles the post.
     */
    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        addServerHeaders(request, response, true);

        if (jiLogManager.isTrace(TraceParameter.TRACE_NET)) {
            jiHttpRequestUtil.analyze(request, this, true, true, true, false, false);
        }

        super.doPost(request, response);
    }

    /**
     * A page needs generating only when there is no page info or no render information yet; the
     * request and page number do not affect the answer.
     */
    @Override
    protected boolean pageGenerationRequired(RenderInformation docInfo,
                                             jiPageInfo currentPageInfo, DocumentRequest request, int pageNumber)
            throws IOException {
        if (currentPageInfo == null)
            return true;
        if (docInfo == null) {
            return true;
        }
        return false;
    }


    /**
     * Ignores the data source and builds an unredacted filter from the runtime class. If
     * construction throws, null is returned and the lookup proceeds with no filter.
     */
    @Override
    protected DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(
            jiDocumentDataSource dataSource) {
        try {
            return new UnredactedDocRetrieverFilter(this.getClass());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serves one tile for the request's document and page. Annotated tiles are marked Expires 0
     * and get no tile info, so sendCachedTile skips the cache and sendNewTileAndCacheIt does not
     * store them; plain tiles get date headers and are looked up and stored by their tile info.
     * Every failure inside the render block is rethrown as jiSplitPageGenerationException,
     * including invalid-request errors.
     */
    private void sendTileFromDoc(
            AbstractHTMLViewerStreamerRequest streamerRequest,
            HttpServletResponse response, boolean withAnnotations)
            throws ServiceException, IOException,
            jiInvalidClientRequestException {
        boolean traceStreamer = jiLogManager.isTrace(
                jiLogManager.TraceParameter.TRACE_STREAMER);
        RenderInformation docInfo = null;

        String documentId = streamerRequest.getDocumentId();
        int pageNumber = streamerRequest.getPageNumber();

        boolean cacheable = !withAnnotations;
        if (documentId != null) {
            docInfo = getDocInfos().getRenderInfo(
                    streamerRequest,
                    createDocRetrievalFilter(streamerRequest
                            .getDocumentDataSource()));

            if (docInfo == null) {
                throw new jiInvalidClientRequestException(
                        "Failed to generate and cache the document and "
                                + "metadata, docInfo is null");
            }
            if (docInfo.isRenderable()) {
                try {
                    if (!cacheable) {
                        response.addHeader("Expires", "0");
                    } else {
                        addDateHeaders(streamerRequest, response, docInfo,
                                this.imageModifiedCheckTime);
                    }

                    jiPageInfo curPageInfo = docInfo.getPageInfo(pageNumber);
                    // The stored page info is refreshed through generatePageInfo before its width
                    // and height drive the zoom calculation.
                    curPageInfo = generatePageInfo(docInfo, curPageInfo,
                            streamerRequest, false, pageNumber);
                    double renderZoomLevel = calculateTileRenderZoomLevel(
                            streamerRequest, curPageInfo.getWidth(),
                            curPageInfo.getHeight());
                    if (traceStreamer) {
                        log("Generating tiledPage with zoomLevel: "
                                + renderZoomLevel);
                    }

                    int t_startX   = streamerRequest.getTileStartX();
                    int t_startY   = streamerRequest.getTileStartY();
                    int t_width    = streamerRequest.getTargetWidth();
                    int t_height   = streamerRequest.getTargetHeight();

                    // A height of 1 or less is raised to 2, so a requested height of 0 renders as
                    // a 2-pixel-tall region; the width is left as given.
                    if ( t_height <= 1 ) {
                        t_height = 2;
                    }

                    Rectangle regionOfInterest = new Rectangle(t_startX, t_startY, t_width ,t_height );

                    if (traceStreamer) {
                        log("Requested tile with regionOfInterest: startX:" +
                                regionOfInterest.x + ", startY:" + regionOfInterest.y
                                + ", width:" + t_width + ", height:" + t_height);
                    }


                    ResourceHandler resourceHandler = docInfo
                            .getResourceHandler();
                    LocalDocumentSource documentSource = resourceHandler
                            .getDocumentSource(ResourceKey.DOCUMENT);

                    try {
                        // Only cacheable tiles get a tile info
                        jiTileInfo tileInfo = null;
                        // The tile info is built from the region, zoom, page, dpi, enhance mode,
                        // invert flag and filter configuration hash. sendCachedTile and cacheImage
                        // both derive their TileKey from it.
                        if (cacheable) {

                            int dpi = streamerRequest.getDpi();
                            int enhanceMode = streamerRequest.getEnhanceMode();
                            boolean invert = streamerRequest.getInvert();
                            String filterConfigHash = streamerRequest
                                    .getFilterConfigHash();

                            tileInfo = new jiTileInfo(regionOfInterest.x, regionOfInterest.y,
                                    regionOfInterest.width, regionOfInterest.height,
                                    renderZoomLevel, pageNumber, dpi,
                                    enhanceMode, invert, filterConfigHash );

                            if (jiLogManager.isTrace(
                                    jiLogManager.TraceParameter.TRACE_STREAMER)) {
                                log("Tile name: " + tileInfo.getFilename());
                            }
                        }

                        streamTile(streamerRequest, docInfo, renderZoomLevel,
                                regionOfInterest, tileInfo, resourceHandler,
                                documentSource, response, curPageInfo,
                                withAnnotations);

                    } finally {
                        // The DOCUMENT source taken above is released even when streaming throws.
                        resourceHandler
                                .releaseDocumentSource(ResourceKey.DOCUMENT);
                    }
                } catch (PoolException e) {
                    // PoolException is caught separately so that only its message is logged,
                    // without a stack trace; both branches wrap the cause the same way.
                    log("Error trying to send tile: " + e.getMessage());
                    throw new jiSplitPageGenerationException(e);
                } catch (Throwable t) {
                    log("Error trying to send tile: ", t);
                    throw new jiSplitPageGenerationException(t);
                }
            } else {
                throw new jiSplitPageGenerationException(
                        "Document is not renderable");
            }
        } else {
            throw new jiInvalidClientRequestException(
                    "Cannot find document id in the request:"
                            + streamerRequest);
        }
    }

    /**
     * Computes the scale from page size to requested image size, first shrinking the image
     * dimension on the axis with the lower resolution. For a 1000x2000 page, a 500x800 image, x
     * resolution 200 and y resolution 100, the height becomes 800*100/200 = 400. The ratios are
     * then 400/2000 = 0.2 and 500/1000 = 0.5, and 0.5 is returned. Taking the larger ratio makes
     * the scaled page at least as large as the image in both directions.
     */
    protected double calculateTileRenderZoomLevel(
            AbstractHTMLViewerStreamerRequest streamerRequest, int pageWidth,
            int pageHeight) {
        double pWidth = pageWidth;
        double pHeight = pageHeight;
        double iWidth = streamerRequest.getImageWidth();
        double iHeight = streamerRequest.getImageHeight();
        double xResolution = streamerRequest.getRenderXResolution();
        double yResolution = streamerRequest.getRenderYResolution();
        if (xResolution > yResolution) {
            iHeight *= yResolution / xResolution;
        } else if (yResolution > xResolution) {
            iWidth *= xResolution / yResolution;
        }

        return Math.max(iHeight / pHeight, iWidth / pWidth);
    }

    /**
     * Tries the cache first and renders a new tile only when sendCachedTile reports that nothing
     * was sent.
     */
    private void streamTile(AbstractHTMLViewerStreamerRequest streamerRequest,
                            RenderInformation docInfo, double zoomLevel,
                            Rectangle regionOfInterest, jiTileInfo tileInfo,
                            ResourceHandler resourceHandler, LocalDocumentSource tileDocumentFile,
                            HttpServletResponse response, jiPageInfo curPageInfo,
                            boolean withAnnotations) throws Throwable {
            if (!sendCachedTile(tileInfo, resourceHandler, curPageInfo,
                    docInfo, streamerRequest, response)) {
                sendNewTileAndCacheIt(tileInfo, curPageInfo, streamerRequest, response,
                        docInfo, resourceHandler, tileDocumentFile, zoomLevel,
                        regionOfInterest, withAnnotations);
            }
    }

    /**
     * Looks for a cached tile under each image output type in enum order and sends the first one
     * found with that type's MIME type. Each key that is tried is released in finally, including
     * the one that was sent. A null tile info, as for annotated tiles, returns false without
     * touching the cache.
     */
    private boolean sendCachedTile(jiTileInfo tileInfo,
                                   ResourceHandler resourceHandler, jiPageInfo pageInfo,
                                   RenderInformation docInfo, AbstractHTMLViewerStreamerRequest streamerRequest,
                                   HttpServletResponse response) throws jiSplitPageGenerationException,
            IOException {

        boolean traceStreamer = jiLogManager.isTrace(
                jiLogManager.TraceParameter.TRACE_STREAMER);


        if (tileInfo != null) {
            for (ImageOutputStreamGetter.Type type : ImageOutputStreamGetter.Type.values()) {

                TileKey tileKey = new TileKey(tileInfo, type.getExtension());
                try {
                    LocalDocumentSource cachedTileFile = resourceHandler
                            .getDocumentSource(tileKey);
                    if (cachedTileFile != null) {
                        if (traceStreamer) {
                            log("Tile in cache");
                        }

                            sendPage(cachedTileFile, pageInfo, docInfo, response,
                                    streamerRequest, true, type.getMimeType());

                        if (traceStreamer) {
                            log("Tile file is sent");
                        }
                        return true;
                    }
                } finally {
                    resourceHandler.releaseDocumentSource(tileKey);
                }
            }
        }
        return false;
    }

    /**
     * Renders the tile into memory, sends it with an exact content length, and stores it in the
     * cache only after the response has been flushed.
     */
    private void sendNewTileAndCacheIt(jiTileInfo tileInfo,
                                       jiPageInfo pageInfo, AbstractHTMLViewerStreamerRequest streamerRequest,
                                       HttpServletResponse response, RenderInformation docInfo,
                                       ResourceHandler resourceHandler, LocalDocumentSource tileDocumentFile,
                                       double zoomLevel, Rectangle regionOfInterest,
                                       final boolean withAnnotations) throws Throwable {

        boolean traceStreamer = jiLogManager.isTrace(
                jiLogManager.TraceParameter.TRACE_STREAMER);
        ByteArrayOutputStream buf = null;
        // The renderer reports the image type it writes by calling get, and typeHolder records
        // that type for the MIME type and the cache key. If get is never called, the MIME type
        // defaults to image/png.
        final AtomicReference<ImageOutputStreamGetter.Type> typeHolder = new AtomicReference<ImageOutputStreamGetter.Type>();
        try {
            buf = new ByteArrayOutputStream();
            final OutputStream outputStream = buf;
            streamImageTile(new ImageOutputStreamGetter() {

                @Override
                public OutputStream get(ImageOutputStreamGetter.Type type) {
                    typeHolder.set(type);
                    return outputStream;
                }

                @Override
                public void close() throws IOException {
                    outputStream.close();
                }
            }, streamerRequest, docInfo, resourceHandler,
                    tileDocumentFile, zoomLevel, pageInfo.getPageNumber(),
                    regionOfInterest, withAnnotations);
        } finally {
            // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray below
            // still returns the rendered bytes.
            jiIOUtil.closeQuietly(buf);
        }

        byte[] data = buf.toByteArray();

        String mimeType = (typeHolder.get() == null) ? "image/png"
                : typeHolder.get().getMimeType();
        if (traceStreamer) {
            log("Tile in memory");
        }
        // data.length is passed as the content length, which is known only because the whole tile
        // was buffered first.
        addHeaders(pageInfo, docInfo, new jiAbstractStreamerServlet.ResponseHeaderSink(
                        response), streamerRequest, false, data.length,
                false, false, mimeType);
        response.getOutputStream().write(data);
        if (traceStreamer) {
            log("Tile file is sent");
        }
        // The response is flushed before caching, so the client receives the tile without waiting
        // for the cache write.
        response.getOutputStream().flush();

        if (tileInfo != null) {
            // cache the image received
            cacheImage(resourceHandler, tileInfo, typeHolder.get(), data);
            if (traceStreamer) {
                log("Tile cached");
            }
        }
    }

    /**
     * Writes tile bytes to the cache stream for the tile's key and type. finished is told whether
     * the write failed, and a null stream from the provider counts as success. Exceptions raised
     * during the write are logged and not rethrown, so they do not reach the response.
     */
    private void cacheImage(ResourceHandler resourceHandler,
                            jiTileInfo tileInfo, ImageOutputStreamGetter.Type type, byte[] data) {

        OutputStreamProvider prov = resourceHandler
                .getOutputStreamProvider(new TileKey(tileInfo, type
                        .getExtension()), this);
        boolean success = false;
        OutputStream os = null;
        try {
            try {
                os = prov.get();
                if (os != null) {

                    os.write(data);
                    // An exception from this close leaves success false, so finished reports the
                    // write as failed.
                    os.close();
                    success = true;
                } else {
                    success = true;
                }
            } finally {
                jiIOUtil.closeQuietly(os);
                prov.finished(!success);
            }
        } catch (Throwable e) {
            jiLogManager.handleException(this.parentId, e);
        }
    }

    /**
     * Renders one region of a page into the stream supplied by streamGetter, using a pooled
     * toolkit item. The item is configured in this order: document opened at the render
     * resolution, page selected, annotations set or cleared, PDF resolution, scale, then
     * enhancement and inversion. saveAreaToImage then draws regionOfInterest. Any configured JPEG
     * settings are written into the request's document config before the document is opened.
     */
    protected void streamImageTile(ImageOutputStreamGetter streamGetter,
                                   AbstractHTMLViewerStreamerRequest streamerRequest,
                                   RenderInformation docInfo, ResourceHandler resourceHandler,
                                   LocalDocumentSource tileDocumentFile, double zoomLevel,
                                   int pageNumber, Rectangle regionOfInterest,
                                   boolean withAnnotations) throws Throwable {

        // A null document source from the resource handler is treated as a bad request before any
        // pool item is borrowed.
        if (tileDocumentFile == null) {
            throw new jiInvalidClientRequestException(
                    "Document file is null from the " + "resourceHandler:"
                            + resourceHandler);
        }
        boolean traceStreamer = jiLogManager.isTrace(
                jiLogManager.TraceParameter.TRACE_STREAMER);

        String tileDocId = streamerRequest.getDocumentId();
        if (traceStreamer) {
            log("Opening document with docID: " + tileDocId);
        }

        // The pool criteria are built exactly as in generateGrabbedImage.
        jiSplittableDocPoolItemCriteria docPoolCriteria = new jiSplittableDocPoolItemCriteria(
                docInfo, resourceHandler, false, streamerRequest.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT,
                streamerRequest.getRenderHash(),
                streamerRequest.getDocumentDataSource());

        TileStreamerToolkitPoolItem docPoolItem = null;
        try {

            docPoolItem = (TileStreamerToolkitPoolItem) getDocPoolItem(
                    docPoolCriteria, pageNumber);


            jiDocumentConfig config = streamerRequest.getDocumentConfig();

            if(allowJpegTiles != null) {
                config.setBoolean( jiDocumentConfig.ALLOW_JPEG_TILES, allowJpegTiles );
            }

            if(jpegCompressionPercent >= 0) {
                config.setInt( jiDocumentConfig.JPEG_COMPRESSION_PERCENT, jpegCompressionPercent );
            }

            // Same resolution rule as the grab path: the default applies unless the x resolution
            // is zero or more.
            int renderRes = jiUtil.defaultResolution;
            if (streamerRequest.getRenderXResolution() > -1) {
                renderRes = streamerRequest.getRenderXResolution();
            }

            docPoolItem.getDocument(getLicense(streamerRequest), config,
                    renderRes, true, docInfo, null, streamerRequest.getLanguage());


            // Check the page number and set the page
            if (!docPoolItem.setPage(pageNumber)) {
                throw new jiInvalidClientRequestException("Unable to set page to " + pageNumber);
            }

            if (docPoolItem.getItem().getImageHeader(pageNumber, true) == null) {
                jiLogManager.logText(this.parentId, "imageHeader null after setPage");
            }

            String newAnnotations = null;
            if (withAnnotations) {
                // Unless allowAutoRedactAllTypes is set, redaction is limited to the supported
                // original MIME types.
                if (!allowAutoRedactAllTypes) {
                    String mimeType = docInfo.getOriginalMimeType();
                    if (!AutoRedactionManager.SUPPORTED_AUTOREDACT_TYPES.contains(mimeType)) {
                        throw new jiInvalidClientRequestException(
                                "This document type is not supported for role based redaction.");
                    }
                }

                AutoRedactionManager autoRedactionManager = getDocInfos()
                        .getRepositoryDocumentManager()
                        .getAutoRedactionManager();

                RepositoryAnnotations annotations = autoRedactionManager
                        .getAutoRedactionAnnotations(streamerRequest);
                // The annotation content is split on newlines for parsing. When it contains an
                // ANNOTINFO item, its FILTERID line must equal the filter used when the document
                // was opened, and a missing FILTERID is rejected as well.
                String content = annotations.getContent();
                jiAnnotations expectedAnnotations = docPoolItem
                        .getAnnotationsFromString(content.split("\n"),
                                annotations.getCharset(),
                                streamerRequest.getUserId(),
                                streamerRequest.isUserAdmin());
                if (expectedAnnotations != null) {
                    jiAnnotationItem item = expectedAnnotations
                            .getAnnotationByLabel("ANNOTINFO");
                    if (item != null) {
                        // Check the annotation filter is the same as filter
                        // specified when opening the document
                        String expectedFilterId = docInfo.getOriginalFilterId();
                        String actualFilterId = item.getCustomLine("FILTERID");
                        if (actualFilterId == null
                                || !actualFilterId.equals(expectedFilterId)) {
                            throw new jiInvalidClientRequestException("A different filter was "
                                    + "specified in the annotInfo than the filter being used to "
                                    + "redact the document. AnnotFilter:" + actualFilterId
                                    + ", filterId:" + expectedFilterId);
                        }
                    }
                }
                // The pool item receives this prefixed raw content, not the annotations parsed
                // above, which serve only the filter check.
                newAnnotations = "V!RF" + content;

                docPoolItem.setAnnotations(newAnnotations,
                        annotations.getCharset(), streamerRequest.getUserId(),
                        streamerRequest.isUserAdmin());
            } else {
                // Make sure there are no annots
                docPoolItem.setAnnotations(null, null, null, false);
            }

            String fileType = docInfo.getDocInfo().getContentType();
            if (traceStreamer) {
                log("File Type Found:" + fileType);
            }

            // The PDF resolution is set only for application/pdf, compared case-insensitively,
            // using the request's zoom level and x resolution.
            if ("application/pdf".equals(fileType.toLowerCase(Locale.ENGLISH))) {
                docPoolItem.setPDFResolution(
                        streamerRequest.getZoomLevel(),
                        streamerRequest.getRenderXResolution());
            }

            int currentWidth = streamerRequest.getImageWidth();
            int currentHeight = streamerRequest.getImageHeight();
            // When the request gives neither width nor height, the region size is used instead, so
            // a 256x256 region resizes the document to 256x256. If only one of them is zero, both
            // are passed as given.
            if (currentWidth == 0 && currentHeight == 0) {
                currentWidth = regionOfInterest.width;
                currentHeight = regionOfInterest.height;
            }
            docPoolItem.resizeScalarDocument(currentWidth, currentHeight);

            if (traceStreamer) {
                log("New file size: " + docPoolItem.getDisplayBounds());
            }

            if (traceStreamer) {
                log("ToolkitPoolItem:" + docPoolItem + " is retrieved");
            }

            // An enhance mode of -1 turns enhancement off with mode 0; any other value turns it on
            // with that mode.
            if ( streamerRequest.getEnhanceMode() == -1 ) {
                docPoolItem.setEnhanceStateAndMode( false, 0 );
            } else {
                docPoolItem.setEnhanceStateAndMode( true, streamerRequest.getEnhanceMode() );
            }

            docPoolItem.setInvert( streamerRequest.getInvert() );

            // tcolor is parsed with a null default, so a request without it passes null as the
            // color.
            docPoolItem.saveAreaToImage(streamGetter, regionOfInterest,
                    jiBaseUtil.getColor(streamerRequest.getParameter("tcolor"),
                            null));
        } finally {
            // The pool item is returned on every path, whether the image was written or
            // configuration threw. Because the item is reused, the annotation clearing above keeps
            // one request's annotations off the next.
            returnToPool(docPoolItem);
        }
    }

    /**
     * Writes the request's license as UTF-8 JSON, falling back to the entitlement from
     * createUnLicensed when getLicense returns null. IO errors are logged and not rethrown, so the
     * caller cannot tell a partial write from success.
     */
    @SuppressWarnings("boxing")
    @Override
    public void sendLicense(LicensedClientRequest streamerRequest,
                            OutputStream outputStream) throws jiInvalidClientRequestException {
        Entitlement license = getLicense(streamerRequest);
        if (license == null) {
            license = createUnLicensed();

        }

        jiLicDTO licenseDTO = LicDTOFactory.produceLicenseDTO(this.parentId,
                license);

        JSONCreator creator;
        try {
            creator = new JSONCreator(licenseDTO, new Class<?>[]{
                    LicenseInfoDTO.class, LicenseInfoDTO[].class},
                    new Class<?>[]{String.class, boolean.class, int.class});

            creator.setOutputNull(false);
            outputStream.write(creator.createJSON(true).getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            log(null, e);
        }
    }

    /**
     * Builds the fallback entitlement for sendLicense from the VIRTUAL license name and the
     * current code version, then turns it into an instance license for this servlet.
     */
    private Entitlement createUnLicensed() {
        return new EntitlementImpl(BuiltinLicenseType.VIRTUAL.getLicenseName(),
                "", false,
                jiVersionUtils.getCodeVersionNoNull(this.parentId, true), null).createInstanceLicense(this.parentId);
    }

    /**
     * Renders page 1 of the requested document at zoom 1.0 as a single whole-page tile for
     * annotation resource requests. Unlike sendTileFromDoc, it builds the data source from the
     * HTTP request and looks up render information without a retrieval filter. It also builds a
     * tile info on every renderable path, so the image is cached and served from cache.
     */
    @SuppressWarnings("boxing")
    private void sendImage(HttpServletRequest request,
                           AbstractHTMLViewerStreamerRequest streamerRequest,
                           HttpServletResponse response)
            throws jiInvalidClientRequestException, IOException, ServiceException {
        boolean traceStreamer = jiLogManager.isTrace(
                jiLogManager.TraceParameter.TRACE_STREAMER);

        RenderInformation docInfo = null;

        String fileId = streamerRequest.getDocumentId();
        if (fileId != null) {

            streamerRequest.setDataSource(jiDefaultStreamerRequest
                    .createDataSourceInternal(request,
                            traceStreamer ? this : null, this, false));
            docInfo = getDocInfos().getRenderInfo(streamerRequest, null);

            if (docInfo == null) {
                throw new jiInvalidClientRequestException(
                        "Failed to generate and cache the document and "
                                + "metadata, docInfo is null");
            }
            if (docInfo.isRenderable()) {
                try {

                    int pageNumber = 1;
                    addDateHeaders(streamerRequest, response, docInfo,
                            this.imageModifiedCheckTime);

                    jiPageInfo curPageInfo = docInfo.getPageInfo(pageNumber);

                    curPageInfo = generatePageInfo(docInfo, curPageInfo,
                            streamerRequest, false, pageNumber);
                    double renderZoomLevel = 1.0D;

                    int t_startX = 0;
                    int t_startY = 0;
                    int t_width = curPageInfo.getWidth();
                    int t_height = curPageInfo.getHeight();
                    // The tile info uses dpi 96, enhance mode 0 and no inversion, while the region
                    // spans the full page size from generatePageInfo.
                    int dpi = 96;

                    Rectangle regionOfInterest = new Rectangle(t_startX,
                            t_startY, t_width, t_height);

                    if (traceStreamer) {
                        log("Requested tile with regionOfInterest: startX:"
                                + regionOfInterest.x + ", startY:"
                                + regionOfInterest.y + ", width:" + t_width
                                + ", height:" + t_height);
                    }

                    jiTileInfo tileInfo = new jiTileInfo(regionOfInterest.x, regionOfInterest.y,
                            regionOfInterest.width, regionOfInterest.height,
                            renderZoomLevel, pageNumber, dpi,
                            0, false, null);

                    ResourceHandler resourceHandler = docInfo
                            .getResourceHandler();

                    // A transparent color from tcolor is stored in the tile info, and
                    // streamImageTile reads tcolor again when it draws.
                    Color transparentColor = jiBaseUtil.getColor(
                            streamerRequest.getParameter("tcolor"), null);
                    if (transparentColor != null) {
                        tileInfo.setTransparentColor(transparentColor);
                    }

                    if (traceStreamer) {
                        log("Tile name: " + tileInfo.getFilename());
                    }
                    try {
                        streamTile(streamerRequest, docInfo, renderZoomLevel,
                                regionOfInterest, tileInfo, resourceHandler,
                                resourceHandler.getDocumentSource(ResourceKey.DOCUMENT),
                                response, curPageInfo, false);
                    } finally {
                        resourceHandler
                                .releaseDocumentSource(ResourceKey.DOCUMENT);
                    }

                } catch (Throwable t) {
                    // Every failure here is converted to jiSplitPageGenerationException, including
                    // a failed document source lookup, and handleRequestInternal turns that into a
                    // 500.
                    log("Error trying to send tile: ", t);
                    throw new jiSplitPageGenerationException(t);
                }
            } else {
                throw new jiSplitPageGenerationException(
                        "Document is not renderable");
            }
        } else {
            throw new jiInvalidClientRequestException(
                    "Cannot find document id in the request:"
                            + streamerRequest);
        }
    }

    /**
     * Returns true unconditionally, allowing text rendering.
     */
    @Override
    protected boolean isAllowedToRenderText() {
        return true;
    }

    /**
     * Adds one rule on top of the base validation: for the VIRTUAL license type, annotation
     * requests need the annotations module, otherwise jiInvalidServerLicenseException is thrown.
     * Other license types and request classes get only the base checks.
     */
    @Override
    protected void validateLicenseForRequest(Entitlement license,
                                             com.ibm.dv.server.LicenseProvider.LicenseType licType,
                                             LicensedClientRequest streamerRequest)
            throws jiInvalidServerLicenseException,
            jiInvalidClientRequestException {
        super.validateLicenseForRequest(license, licType, streamerRequest);
        if (licType == BuiltinLicenseType.VIRTUAL
                && streamerRequest instanceof AbstractHTMLViewerStreamerRequest) {
            AbstractHTMLViewerStreamerRequest vonReq = (AbstractHTMLViewerStreamerRequest) streamerRequest;
            if (vonReq.getIsAnnotationRequest()) {
                LicenseInfo annotLicense = license
                        .getLicensedModuleInfo(Module.ANNOTATIONS);
                if (!annotLicense.isLicensed()) {
                    throw new jiInvalidServerLicenseException("Annotation module is not licensed.");
                }
            }
        }
    }

    /**
     * Module tracing follows the tile-service trace flag.
     */
    @Override
    public boolean isTraceModule() {
        return jiLogManager
                .isTrace(jiLogManager.TraceParameter.TRACE_TILE_SERVICE);
    }

    /**
     * Any tileop value containing the substring reg is accepted without the base class's client
     * check, whatever else the value contains. Everything else, including a missing tileop, goes
     * to the base check.
     */
    @Override
    protected boolean isValidClient(HttpServletRequest request) {
        String tileop = request.getParameter("tileop");
        if (tileop != null && tileop.contains("reg")) {
            return true;
        } else {
            return super.isValidClient(request);
        }
    }
}

package ji.streamer.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocument;
import ji.document.jiSearchingCriteria;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.image.jiImageHeaderInterfaceExt;
import ji.io.Entitlement;
import ji.io.jiFileFormatException;
import ji.io.jiIOUtil;
import ji.io.jiTemporaryFileCreator;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.net.multipart.MultipartHeader;
import ji.net.multipart.MultipartHeaders;
import ji.net.multipart.jiContentHeaderImpl;
import ji.net.multipart.jiContentHeadersImpl;
import ji.net.multipart.jiMimeHeaderFactory;
import ji.net.multipart.jiMimeTypes;
import ji.pool.jiPoolItem;
import ji.secure.EncryptionFilterInputStream;
import ji.server.conversion.ConversionDocument;
import ji.server.response.jiResponseServer;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.PageKey;
import ji.streamer.cache.PageResourceKey;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.ThumbnailResourceKey;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiStreamedSearchResults;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.client.jiViewONEStreamerRequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.splitter.PageNumberOutOfBoundsException;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.streamer.splitter.jiSplittableDocument;
import ji.streamer.splitter.jiSplittableDocumentDefaults;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.streamer.splitter.jiToolkitWrapper;
import ji.util.AutoRedactionException;
import ji.util.ErrorImageCodes;
import ji.util.ErrorImageImages;
import ji.util.ServiceException;
import ji.util.jiUtil;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public abstract class jiAbstractStreamerServlet extends jiDocumentHandlingServlet
{
    private static final long serialVersionUID = 4763288424435816880L;

    /*
    Constants
    */
    private final static byte[] CRLF = "\r\n".getBytes();
    private static final int MAX_CLIENT_SEARCHES = 1;
    private static final int TIME_TO_WAIT_BEFORE_PRUNING_SEARCHES = 300; // ms
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String TYPE_PDF = "pdf";
    protected static final String MIME_TYPE_TEXT = "text";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /*
    Variables
    */
    /** should we compress the data we send */
    protected boolean gzip = true;
    /** mime streaming flag, reported to the client in the page headers */
    protected boolean enableStreamerMimeLogic = true;
    /** thumdnail size in pixels, used to cache images */
    protected int thumbSize = 120;
    /** can be used to kill a document that is taking too long to parse */
    protected long tokenParsingTimeout = -1;
    /** enable sending of pixeldepth information for pages */
    private boolean calculatePagePixelDepth;
    /** where to record performance information, if at all */
    private PrintWriter performanceLog;
    /** restricting list of accepted configuration overrides */
    protected List<String> configurationWhiteList;
    /** Should we ignore all configuration overrides other than those in the white list */
    protected boolean ignoreUnlistedConfigurations;
    /** Should the "noenc" content encoding be sent for unobfuscated content */
    private boolean sendNoEncHeader;

    /**
     * Get sub parameters for use elsewhere in server
     * @param config contains the servlet's configuration and initialization parameters
     */
    @Override
    public void initSubParameters(ServletConfig config) throws Exception
    {
        super.initSubParameters(config);

        jiLogger logger = jiLogManager.getLogger(parentId);

        ignoreUnlistedConfigurations = getConfigurationProperties().getBooleanProperty("ignoreUnlistedConfigurations", false);
        sendNoEncHeader = getConfigurationProperties().getBooleanProperty("sendNoEncHeader", true);

        String configurationWhiteListProperty = getConfigurationProperties().getProperty("configurationOverridesList", null);
        if (!jiUtil.isEmpty(configurationWhiteListProperty))
        {
            configurationWhiteList = Arrays.asList(configurationWhiteListProperty.split(","));
        }
        else
        {
            configurationWhiteList = null;
        }

        calculatePagePixelDepth = getConfigurationProperties().getBooleanProperty("calculatePagePixelDepth", false);

        thumbSize = jiPropertyUtil.getInt(getConfigurationProperties(), "thumbSize", thumbSize, "pixels", 10, logger);

        gzip = getConfigurationProperties().getBooleanProperty("gzip", gzip);
        enableStreamerMimeLogic = getConfigurationProperties().getBooleanProperty("enableStreamerMimeLogic", enableStreamerMimeLogic);

        tokenParsingTimeout = jiPropertyUtil.getTime(getConfigurationProperties(), false, "tokenParsingTimeout", tokenParsingTimeout, SizeUnitTime.MILLISECONDS, 0L, logger);

        // Read the authentication type
        String authentication = jiPropertyUtil.getString(getConfigurationProperties(), "authentication",
                                                      "session");

        // Only session authentication is supported
        if (authentication != null && !"session".equals(authentication.toLowerCase(Locale.ENGLISH)))
        {
            logConfigError("Invalid authentication parameter:  " + authentication + ".");
            log("Unable to start servlet due to problems with the properties file (see Servlet logs)");
            throw new jiServerModuleException(jiMsgConstants.serverGenericStartError);
        }

        String performanceLogFile = getConfigurationProperties().getProperty("performanceLogFile", null);
        try
        {
            if (performanceLogFile != null && performanceLogFile.length() > 0)
            {
                final File file = new File(performanceLogFile);
                File dir = file.getParentFile();
                if (dir.exists() && dir.isDirectory())
                {
                    logger.log("creating performance log file in " + file.getAbsolutePath());
                    performanceLog = new PrintWriter(new FileOutputStream(file));
                }
            }
        }
        catch (java.io.FileNotFoundException fnf)
        {
            log("couldn't create performance log");
        }

        logPerformance(new Date().toString());
        logPerformance("----------------------------\n");
    }

    abstract protected DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(jiDocumentDataSource docDataSource);

    private void logPerformance(String msg)
    {
        if (performanceLog != null)
        {
            performanceLog.write(msg);
            performanceLog.write("\n");
            performanceLog.flush();
        }
    }

    @Override
    public void destroy()
    {
        if (performanceLog != null)
        {
            performanceLog.close();
        }
        super.destroy();
    }

    private LocalDocumentSource getPageResource(RenderInformation renderInfo, jiViewONEStreamerRequest request, String resource)
        throws IOException, jiSplitPageGenerationException
    {
        if (renderInfo != null)
        {
            final ResourceHandler resourceCache = renderInfo.getResourceHandler();

            if (resourceCache != null)
            {
                final PageResourceKey resourceKey = new PageResourceKey(resource);

                // obtain and try to read resource
                LocalDocumentSource resourceSource = resourceCache.getDocumentSource(resourceKey);

                if (resourceSource == null || !resourceSource.exists(parentId))
                {
                    // generate the page, which also generates its resources
                    generatePageInfo(renderInfo, null, request, true, request.getPageNumber());

                    resourceSource = resourceCache.getDocumentSource(resourceKey);
                }
                return resourceSource;
            }
            else
            {
                throw new IOException("Unable to obtain resource handler.");
            }
        }
        return null;
    }

    private void releasePageResource(RenderInformation renderInfo, jiViewONEStreamerRequest request, String resource)
        throws IOException, jiSplitPageGenerationException
    {
        if (renderInfo != null)
        {
            final ResourceHandler resourceCache = renderInfo.getResourceHandler();

            if (resourceCache != null)
            {
                final PageResourceKey resourceKey = new PageResourceKey(resource);

                // release
                resourceCache.releaseDocumentSource(resourceKey);
            }
            else
            {
                throw new IOException("Unable to obtain resource handler.");
            }
        }
    }


    protected void handleRequest(HttpServletRequest req, HttpServletResponse resp, jiViewONERequest viewRequest)
        throws jiInvalidClientRequestException, ServletException, ServiceException, IOException, InvalidPrototypeConfigurationException
    {
        try
        {
            validateLicenseForRequest(getLicense(viewRequest), getLicenseType(viewRequest), viewRequest);
            addServerHeaders(req, resp);

            if (!(viewRequest instanceof jiDefaultStreamerRequest))
            {
                throw new jiServerModuleException("Incorrect config type");
            }
            jiDefaultStreamerRequest request = (jiDefaultStreamerRequest)viewRequest;
            RequestType rt = request.getRequestType();
            String subOperation = req.getParameter("sub_op");
            if ("info".equals(subOperation))
            {
                rt = RequestType.REQUEST_GET_META_XML;
            }

            switch (rt)
            {
                case REQUEST_COMPLETE_DOC:
                    sendWholeDoc(null, req, resp, request);
                    break;

                case REQUEST_SPLIT_PAGE:
                case REQUEST_SPLIT_PAGE_WITH_PAGECOUNT:
                case REQUEST_THUMBNAIL:
                    sendPageFromDoc(req, resp, request);
                    break;

                case REQUEST_PAGE_RESOURCE:
                    sendPageResourceFromDoc(resp, request);
                    break;

                case REQUEST_BULK_RESOURCES:
                    sendBulkResourcesFromDoc(req, resp, request);
                    break;

                case REQUEST_SEARCH_TEXT:
                    sendSearchResult(req, resp, request);
                    break;

                case REQUEST_SEARCH_CANCEL:
                    cancelSearch(req, resp, request);
                    break;

                case REQUEST_GET_META_XML:
                    sendMetaData(resp, request);
                    break;

                default:
                    throw new jiInvalidClientRequestException("Unknown request type");
            }
        }
        catch (jiServerModuleException ex)
        {
            log("Problem serving client request: " + ex.getMessage());
            throw ex;
        }
        catch (jiInvalidClientRequestException ex)
        {
            log("Invalid client request: " + ex.getMessage());
            log("Request URI: " + req.getRequestURI() + "?" + req.getQueryString());
            throw ex;
        }
    }

    /**
     * This method is used to add any server specific headers.
     * @param req          the request
     * @param resp         the response
     */
    protected abstract void addServerHeaders(HttpServletRequest req, HttpServletResponse resp);

    private void savePage(int pageNum,
                          ResourceHandler resourceCache,
                          DocumentRequest request,
                          jiSplittableDocument doc)
        throws IOException, jiSplitPageGenerationException
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);

        boolean renderImage = isThumbnail(request);

        if (renderImage && !doc.isRenderable())
        {
            renderImage = false;
            if (trace)
                log("Generating page instead of thumb (unable to render) for " + pageNum + " of " + request.getDocumentId());
        }

        boolean saved;

        if (!renderImage)
        {
            // saving page
            final PageKey pageKey = new PageKey(pageNum, gzip);
            saved = false;
            OutputStreamProvider outStreamProvider = resourceCache.getOutputStreamProvider(pageKey, this);
            try
            {
                OutputStream tempStream = outStreamProvider.get();
                if (tempStream != null)
                {
                    try
                    {
                        if (trace) log("Generation of page " + pageNum + " required for doc " + request.getDocumentId());
                        saved = doc.savePage(pageNum, tempStream, resourceCache);
                    }
                    finally
                    {
                        jiIOUtil.closeQuietly(tempStream);
                    }
                    if (trace) log("Generated page " + pageNum + " of " + request.getDocumentId());
                }
            }
            finally
            {
                outStreamProvider.finished(!saved);
            }
            LocalDocumentSource basePage = resourceCache.getDocumentSource(pageKey);
            try
            {
                if (basePage == null)
                {
                    log("There was a problem saving page " + pageNum + " as a new image for doc " + request.getDocumentId());
                    throw new jiSplitPageGenerationException("There was a problem saving page " + pageNum
                                                             + " as a new image for doc " + request.getDocumentId());
                }
            }
            finally
            {
                resourceCache.releaseDocumentSource(pageKey);
            }
        }
        else
        {
            // saving thumbnail for page
            saved = false;
            int personalThumbSize = jiPropertyUtil.getInt(getConfigurationProperties(), "thumbsize", 120, "pixels", 20, null);

            ThumbnailResourceKey thumbKey = new ThumbnailResourceKey(pageNum, personalThumbSize);
            OutputStreamProvider provider = resourceCache.getOutputStreamProvider(thumbKey, this);
            OutputStream outStream = null;
            try
            {
                outStream = provider.get();
                if (outStream != null)
                {
                    saved = doc.saveThumbnail(pageNum, outStream, resourceCache, personalThumbSize);
                }
                if (trace) log("Generated thumbnail " + pageNum + " of " + request.getDocumentId());
            }
            finally
            {
                jiIOUtil.closeQuietly(outStream);
                provider.finished(!saved);
            }
            LocalDocumentSource thumbnail = resourceCache.getDocumentSource(thumbKey);
            try
            {
                if (!saved || thumbnail == null)
                {
                    log("******* there was a problem saving the page as a thumbnail for doc " + request.getDocumentId());
                    throw new jiSplitPageGenerationException("there was a problem saving the page as a thumbnail for doc " + request.getDocumentId());
                }
            }
            finally
            {
                resourceCache.releaseDocumentSource(thumbKey);
            }

        }
    }


    /**
     * Populate a jiPageInfo using the info from the given image header.
     * @param info The jiPageInfo object to start from. May be null, though, in which case a populated
     *             jiPageInfo object will be created and returned. This means the caller must check the
     *             method's return value.
     * @param currentPageNum the page number being worked with.
     * @param request the document request.
     * @param source the source of information used to populate the jiPageInfo object.
     * @throws jiSplitPageGenerationException if the info could not be populated.
     * @return the updated copy of the page info, or null if the data from source hasn't changed it.
     */
    protected static jiPageInfo populateNewPageInfo(jiPageInfo info,
                                                    int currentPageNum,
                                                    DocumentRequest request,
                                                    jiImageHeaderInterfaceExt source)
            throws jiSplitPageGenerationException
    {
        jiPageInfo newPageInfo;
        boolean pageInfoChanged = false;

        boolean renderImage = isThumbnail(request);

        if (info == null)
        {
            newPageInfo = new jiPageInfo(currentPageNum);
            pageInfoChanged = true;
        }
        else
        {
            newPageInfo = new jiPageInfo(info);
        }

        boolean newBool = source.isRenderable();
        if (newPageInfo.isRenderable() != newBool)
        {
            pageInfoChanged = true;
            newPageInfo.setRenderable(newBool);
        }

        int newInt = source.getPixelDepth();
        if (newPageInfo.getPixelDepth() != newInt)
        {
            pageInfoChanged = true;
            newPageInfo.setPixelDepth(newInt);
        }

        newInt = 0;
        if (source.getRotation() != null)
        {
            newInt = source.getRotation().getDegrees();
        }
        if (newPageInfo.getRotation() != newInt)
        {
            pageInfoChanged = true;
            newPageInfo.setRotation(newInt);
        }

        newInt = source.getWidth();
        int newHeight = source.getHeight();
        double newResX = source.getXResolution();
        double newResY = source.getYResolution();
        if (newPageInfo.getWidth() != newInt)
        {
            pageInfoChanged = true;
            newPageInfo.setWidth(newInt);
        }
        if (newPageInfo.getHeight() != newHeight)
        {
            pageInfoChanged = true;
            newPageInfo.setHeight(newHeight);
        }
        if (newPageInfo.getXResolution() != newResX)
        {
            pageInfoChanged = true;
            newPageInfo.setXResolution(newResX);
        }
        if (newPageInfo.getYResolution() != newResY)
        {
            pageInfoChanged = true;
            newPageInfo.setYResolution(newResY);
        }
        if (newPageInfo.getEntityType() != source.getPageEntity())
        {
            pageInfoChanged = true;
            newPageInfo.setEntityType(source.getPageEntity());
        }

        String newStr = source.getFullMimeType();
        if ((newPageInfo.getMimeType() == null) || !newPageInfo.getMimeType().equals(newStr))
        {
            pageInfoChanged = true;
            newPageInfo.setMimeType(newStr);

            // assume that if you can render from this mime type then the resulting image is also buildable
            newPageInfo.setBuildable(jiMimeTypes.isBuildable(newStr));
        }

        String thumbMime = renderImage ? "image/tiff" : null;

        if ((thumbMime != null) && ((newPageInfo.getThumbMimeType() == null) || !newPageInfo.getThumbMimeType().equals(thumbMime)))
        {
            pageInfoChanged = true;
            newPageInfo.setThumbMimeType(thumbMime);
        }

        boolean filterIdChanged = false;
        if (newPageInfo.getFilterId() == null)
        {
            if (source.getFilterId() != null)
            {
                filterIdChanged = true;
            }
        }
        else
        {
            if (source.getFilterId() == null)
            {
                filterIdChanged = true;
            }
            else
            {
                filterIdChanged = !newPageInfo.getFilterId().equals(source.getFilterId());
            }
        }
        if (filterIdChanged)
        {
            pageInfoChanged = true;
            newPageInfo.setFilterId(source.getFilterId());
        }

        boolean filterVersionChanged = false;
        if (newPageInfo.getFilterVersion() == null)
        {
            if (source.getFilterVersion() != null)
            {
                filterVersionChanged = true;
            }
        }
        else
        {
            if (source.getFilterVersion() == null)
            {
                filterVersionChanged = true;
            }
            else
            {
                filterVersionChanged = !newPageInfo.getFilterVersion().equals(source.getFilterVersion());
            }
        }
        if (filterVersionChanged)
        {
            pageInfoChanged = true;
            newPageInfo.setFilterVersion(source.getFilterVersion());
        }

        boolean userVisibleVersionChanged = false;
        if (newPageInfo.getFilterUserVisibleVersion() == null)
        {
            if (source.getFilterUserVisibleVersion() != null)
            {
                userVisibleVersionChanged = true;
            }
        }
        else
        {
            if (source.getFilterUserVisibleVersion() == null)
            {
                userVisibleVersionChanged = true;
            }
            else
            {
                userVisibleVersionChanged = !newPageInfo.getFilterUserVisibleVersion().equals(source.getFilterUserVisibleVersion());
            }
        }
        if (userVisibleVersionChanged)
        {
            pageInfoChanged = true;
            newPageInfo.setFilterUserVisibleVersion(source.getFilterUserVisibleVersion());
        }

        if (pageInfoChanged)
            return newPageInfo;

        return null;
    }

    int getThumbnail(jiViewONERequest request)
    {
        int thumbInt = 0;
        if (request instanceof jiViewONEStreamerRequest)
        {
            boolean thumbnail  = ((jiViewONEStreamerRequest)request).getRequestType() == RequestType.REQUEST_THUMBNAIL;
            if (thumbnail)
            {
                thumbInt = 1;
            }
            else if (((jiViewONEStreamerRequest)request).getPageCountRequest())
            {
                thumbInt = 2;
            }
        }
        return thumbInt;
    }


    public static boolean isThumbnail(DocumentRequest request)
    {
        boolean isThumb = false;
        if (request instanceof jiViewONEStreamerRequest)
        {
            isThumb = ((jiViewONEStreamerRequest)request).getRequestType() == RequestType.REQUEST_THUMBNAIL;
        }
        return isThumb;
    }

    /** Method for generating page meta info, saving the page image data only if requested */
    protected jiPageInfo generatePageInfo(RenderInformation renderInformation, jiPageInfo pageInfo, DocumentRequest request, boolean savePage, int pageNum)
        throws jiSplitPageGenerationException
    {
        return generatePageInfo(renderInformation, pageInfo, request, savePage, pageNum, ((jiViewONERequest)request).getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT);
    }

    protected jiPageInfo generatePageInfo(RenderInformation renderInformation, jiPageInfo pageInfo, DocumentRequest request, boolean savePage, int pageNum, boolean forPageCount)
        throws jiSplitPageGenerationException
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);

        if (trace)
        {
            log("Generating page meta info ("+pageNum+") without saving the page itself");
        }

        try
        {
            if (pageGenerationRequired(renderInformation, pageInfo, request, pageNum))
            {
                jiPageInfo pi = getPageInfo(renderInformation, pageInfo, request, savePage, pageNum, forPageCount);
                if (pi != null)
                {
                    if (trace)
                    {
                        log("Got pageInfo: "+pi);
                    }
                    // save information about this page and document to file
                    renderInformation.getDocInfo().lock();
                    try
                    {
                        renderInformation.addPageInfo(pageNum, pi);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER)) jiLogManager.logText(getParentId(), "Cache doc info to disc");
                        renderInformation.getDocInfo().save(this);
                    }
                    finally
                    {
                        renderInformation.getDocInfo().unlock();
                    }
                    return pi;
                }
                else
                {
                    if (pageInfo == null)
                    {
                        throw new jiSplitPageGenerationException("Unable to generate cached page");
                    }
                }
            }
            else if (trace)
            {
                log("page info already generated");
            }
        }
        catch (Exception ex)
        {
            if (ex instanceof jiSplitPageGenerationException)
            {
                throw (jiSplitPageGenerationException)ex;
            }
            throw new jiSplitPageGenerationException(ex);
        }

        return pageInfo;
    }

    protected jiPageInfo getPageInfo(RenderInformation renderInformation, jiPageInfo pageInfo, DocumentRequest request, boolean savePage, int pageNum, boolean forPageCount)
        throws Exception
    {
        jiPoolItem poolItem = null;
        jiSplittableDocumentPoolItem poolItem2 = null;
        try {
            poolItem = getDocPoolItem(
                    new jiSplittableDocPoolItemCriteria(
                        renderInformation,
                        renderInformation.getResourceHandler(),
                        isThumbnail(request), forPageCount,
                        request.getRenderHash(), request.getDocumentDataSource()),
                    pageNum);
            if (poolItem instanceof jiSplittableDocumentPoolItem)
            {
                poolItem2 = (jiSplittableDocumentPoolItem)poolItem;
            }
            if (poolItem2 == null)
            {
                throw new jiSplitPageGenerationException("Can't get pool item");
            }
            int dpi = jiUtil.defaultResolution;
            if (request.getRenderXResolution() > -1)
            {
                dpi = request.getRenderXResolution();
            }

            jiSplittableDocument doc = null;

            // get the open doc
            try
            {
                doc = poolItem2.getDocument(
                        getLicense(request),
                        request.getDocumentConfig(),
                        dpi, true,
                        renderInformation, null, request.getLanguage());
                if(!poolItem2.isStreamable())
                    throw new jiSplitPageGenerationException("Not a streamable mimetype");
            }
            catch (Throwable t)
            {
                jiLogManager.handleException(parentId, t);
                throw new jiSplitPageGenerationException("Can't retrieve doc.", t);
            }

            if (doc == null)
            {
                throw new jiSplitPageGenerationException("Can't retrieve doc");
            }

            // save the page
            try
            {
                if (savePage)
                {
                    savePage(pageNum,
                             renderInformation.getResourceHandler(),
                             request,
                             doc);
                }

                // Get various image data
                jiImageHeaderInterfaceExt imageHeader = doc.getImageHeader(pageNum);
                if(imageHeader == null && doc.getNumPages() < pageNum)
                {
                    throw new PageNumberOutOfBoundsException("Requested data on page " + pageNum + "  that does not exist - document has " + doc.getNumPages() + " pages.");
                }
                // Update the information variables
                pageInfo = populateNewPageInfo(pageInfo, pageNum, request, imageHeader);
            }
            catch(IOException ioEx)
            {
                log("******* there was an IO problem saving the page as a new image: "+request.getDocumentId() + " page "+pageNum);
                throw ioEx;
            }
            catch (Exception e)
            {
                log("******* there was a problem saving the page as a new image "+request.getDocumentId() + " page "+pageNum);
                throw e;
            }
        }
        // return the pool item back to the pool
        finally
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER)) log("Return item to pool");
            if (poolItem != null) returnToPool(poolItem);
        }
        return pageInfo;
    }

    protected boolean pageGenerationRequired(RenderInformation renderInformation, jiPageInfo pageInfo, DocumentRequest request, int pageNum)
            throws IOException
    {
        if (pageInfo == null)
        {
            return true;
        }

        ResourceHandler resourceCache;

        if (renderInformation == null || ((resourceCache = renderInformation.getResourceHandler()) == null))
        {
            return true;
        }

        boolean renderImage = isThumbnail(request);
        if (renderImage)
        {
            int personalThumbSize = jiPropertyUtil.getInt(getConfigurationProperties(), "thumbsize", 120, "pixels", 20, null);
            return !resourceCache.hasResourceAvailable(new ThumbnailResourceKey(pageNum, personalThumbSize));
        }
        else
        {
            return !resourceCache.hasResourceAvailable(new PageKey(pageNum, gzip));
        }
    }


    /**
     *  init pool item defaults
     */
    @Override
    protected void initPoolItemDefaults(String appName, String appVersion, Map<String, String> properties)
    {
        if (defaults == null)
        {
            jiTemporaryFileCreator temporaryFileCreator = getTempFileCreator(properties);
            defaults = new jiSplittableDocumentDefaults(appName,
                                                        appVersion,
                                                        thumbSize, true,
                                                        tokenParsingTimeout, properties,
                                                        temporaryFileCreator);
        }
    }


    protected final void sendPage(LocalDocumentSource pageSource,
                                  jiPageInfo info,
                                  RenderInformation renderInformation,
                                  HttpServletResponse resp,
                                  jiDefaultStreamerRequest request,
                                  boolean unobfuscated)
            throws jiSplitPageGenerationException, IOException
    {
        String pageMimeType = null;
        if (isThumbnail(request))
        {
            pageMimeType = info.getThumbMimeType();
            if (pageMimeType == null)
            {
                pageMimeType = info.getMimeType();
            }
        }
        else
        {
            pageMimeType = info.getMimeType();
        }
        sendPage(pageSource, info, renderInformation, resp, request, unobfuscated, pageMimeType);
    }

    protected final void sendPage(LocalDocumentSource pageSource,
                                  jiPageInfo info,
                                  RenderInformation renderInformation,
                                  HttpServletResponse resp,
                                  jiDefaultStreamerRequest request,
                                  boolean unobfuscated,
                                  String pageMimeType)
        throws jiSplitPageGenerationException, IOException
    {
        if (pageSource != null)
        {
            boolean mime =
                    "text/v1-multipart-response".equals(request.getResponseType()) ||
                    "text/v1-streamer-multipart-response".equals(request.getResponseType());

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
                log("[sendPage] Sending page " + pageSource.getLoggingName());
            }

            boolean zipped = pageSource.isZipped() && gzip;
            if (mime)
            {
                sendPageMime(pageSource, info, renderInformation, resp, request, zipped, unobfuscated, pageMimeType);
            }
            else
            {
                sendPageLegacy(pageSource, info, renderInformation, resp, request, zipped, unobfuscated, pageMimeType);
            }
        }
        else
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
                log("[sendPage] Couldn't send page (null)");
            }
            throw new jiSplitPageGenerationException("unable to send page");
        }
    }

    private final void sendPageMime(LocalDocumentSource pageSource,
                                    jiPageInfo info,
                                    RenderInformation renderInformation,
                                    HttpServletResponse resp,
                                    jiDefaultStreamerRequest request,
                                    boolean zipped,
                                    boolean unobfuscated,
                                    String pageMimeType)
        throws jiSplitPageGenerationException, IOException
    {
        if (pageSource != null)
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
                log("[sendPageMime] Sending page " + request.getPageNumber());
            }
            jiResponseServer responseServer = request.getAndStartResponseServer();

            // send initial "processing document" message
            responseServer.sendMessage(jiResponseServer.CLASS_LOG, jiResponseServer.TYPE_LOGGING, "Processing document");

            MultipartHeaders headers = new jiContentHeadersImpl(this);

            HeaderSink sink = new HeaderSink()
            {
                @Override
                public void setHeader(String name, String value)
                {
                    jiMimeHeaderFactory.addHeader(headers, name, value);
                }

                @Override
                public void setContentLength(int length)
                {
                    jiMimeHeaderFactory.addHeader(headers, "Content-Length", String.valueOf(length));
                }
            };
            int length = (int)pageSource.getLength();
            addHeaders(info, renderInformation, sink, request, zipped, length, true, !unobfuscated, pageMimeType);
            MultipartHeader disposition = new jiContentHeaderImpl("Content-Disposition", "attachment");
            headers.addHeader(disposition);
            disposition.addAttribute("filename", renderInformation.getDocInfo().getDocumentId());
            disposition.addAttribute("size", Long.toString(length));
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
                log("[sendPageMime] headers:" + headers.toString());
            }

            // wrap the stream in the encryption filter unless unobfuscated content is to be sent
            InputStream in = pageSource.getInputStream();
            if (!unobfuscated)
            {
                in = new EncryptionFilterInputStream(in);
            }

            try
            {
                sendMimeData(headers, in, responseServer, renderInformation, request.getPageCountRequest());
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception ex)
                {
                    jiLogManager.handleException(parentId, ex);
                }
            }
        }
        else
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
                log("[sendPageMime] Couldn't send page (null)");
            }
            throw new jiSplitPageGenerationException("[sendPageMime] Unable to send page");
        }
    }

    private void sendMimeData(MultipartHeaders headers, InputStream bodyStream, jiResponseServer responseServer, RenderInformation renderInformation, boolean sendPageCount)
            throws IOException
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);

        // stream document data to client
        responseServer.streamContent(headers, bodyStream);

        responseServer.sendMessage(jiResponseServer.CLASS_LOG, jiResponseServer.TYPE_LOGGING, "Document send complete");

        if(trace)
            jiLogManager.logText(parentId, "[sendMimeData] Document send complete on: " + renderInformation.getDocInfo().getDocumentId());

        if (sendPageCount)
        {
            sendPageCountUpdates(responseServer, renderInformation);
        }
        else
        {
            if (trace)
                log("[sendMimeData] Page count not requested");

            responseServer.sendMessage(jiResponseServer.CLASS_COMPLETION, jiResponseServer.TYPE_SUCCESS, "Completion");
        }

        // now end response
        responseServer.endResponse();
    }

    private void sendPageCountUpdates(jiResponseServer responseServer, RenderInformation renderInformation)
            throws IOException
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);

        if (!renderInformation.isPageCountComplete())
        {
            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
                jiLogManager.logText(parentId, "[sendMimeData] Page counting in progress on: " + renderInformation.getDocInfo().getDocumentId());

            int lastNumPages = renderInformation.getNumPages();
            long lastUpdate = System.currentTimeMillis();
            while (!renderInformation.isPageCountComplete())
            {
                long elapsed = System.currentTimeMillis() - lastUpdate;
                if (elapsed > 500 && lastNumPages != renderInformation.getNumPages())
                {
                    elapsed = 0;
                    lastUpdate = System.currentTimeMillis();
                    lastNumPages = renderInformation.getNumPages();
                    if(trace)
                        jiLogManager.logText(parentId, "numpages at pagecount check: " + lastNumPages);
                    responseServer.sendMessage(jiResponseServer.CLASS_DATA, jiResponseServer.TYPE_PAGECOUNT, Integer.toString(lastNumPages));
                    if (trace) log("[sendMimeData] Cache Repository document following page update");
                }
                else
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ex)
                    {
                        // nothing
                    }
                }

                // give up when the page count has not changed for about 20 seconds
                if (elapsed > 20000)
                {
                    if(trace)
                    {
                        jiLogManager.logText(parentId, "[sendMimeData] Page fetch not occured in last 20 seconds; aborting streaming of " + renderInformation.getDocInfo().getDocumentId());
                    }
                    break;
                }
            }

            if (renderInformation.isPageCountComplete())
            {
                if(trace)
                    log("[sendMimeData] Page count complete on: " + renderInformation.getDocInfo().getDocumentId() +
                            ", page count: " + renderInformation.getNumPages());

                responseServer.sendMessage(jiResponseServer.CLASS_DATA, jiResponseServer.TYPE_PAGECOUNT_COMPLETE, Integer.toString(renderInformation.getNumPages()));

                responseServer.sendMessage(jiResponseServer.CLASS_COMPLETION, jiResponseServer.TYPE_SUCCESS, "Completion");
            }
            else
            {
                if(trace)
                    log("[sendMimeData] *** Page count failed on: " + renderInformation.getDocInfo().getDocumentId() + " ***");

                responseServer.sendMessage(jiResponseServer.CLASS_DATA, jiResponseServer.TYPE_PAGECOUNT_COMPLETE, Integer.toString(-1));

                // extra details on page count error
                responseServer.sendMessage(jiResponseServer.CLASS_COMPLETION, jiResponseServer.TYPE_FAILED, "page count incomplete");
            }
        }
        else
        {
            if (trace)
                log("[sendMimeData] Page count already completed");

            responseServer.sendMessage(jiResponseServer.CLASS_COMPLETION, jiResponseServer.TYPE_SUCCESS, "Completion");
        }
    }

    private final void sendPageLegacy(LocalDocumentSource pageSource,
                                      jiPageInfo info,
                                      RenderInformation renderInformation,
                                      HttpServletResponse resp,
                                      jiViewONEStreamerRequest request,
                                      boolean zipped,
                                      boolean unobfuscated,
                                      String pageMimeType)
        throws jiSplitPageGenerationException, IOException
    {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
        {
            log("[sendPageLegacy] Sending page " + pageSource.getLoggingName());
        }

        addHeaders(info, renderInformation, new ResponseHeaderSink(resp), request, zipped, (int)pageSource.getLength(), false, !unobfuscated, pageMimeType);
        sendFile(pageSource, resp, zipped, unobfuscated);
    }

    protected void addHeaders(jiPageInfo info, RenderInformation renderInformation, HeaderSink sink, jiViewONEStreamerRequest request, boolean zipped, int length, boolean mime, boolean unobfuscated, String pageMimeType)
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);
        // note what the content is encoded in (also set mime type)
        String contentEncoding = "";

        if (unobfuscated)
        {
            contentEncoding = addContentEncoding(contentEncoding, "v1enc");
        }
        else if (this.sendNoEncHeader)
        {
            contentEncoding = addContentEncoding(contentEncoding, "noenc");
        }

        if (zipped)
        {
            contentEncoding = addContentEncoding(contentEncoding, "gzip");
        }

        if (contentEncoding != null && contentEncoding.length() > 0)
        {
            if (!mime){
                sink.setHeader("Content-Encoding", contentEncoding);
            }else{
                sink.setHeader("Content-Transfer-Encoding", contentEncoding);
            }
        }

        if (pageMimeType != null){
            sink.setHeader("Content-Type", pageMimeType);
        }
        else
        {
            sink.setHeader("Content-Type", "application/octet-stream");
        }

        if (!mime && length > 0)
        {
            sink.setContentLength(length);
        }

        // Send document information

        /* An unset client is treated like an applet */
        if (request.getClientType() == ClientTypeEnum.APPLET ||request.getClientType() == ClientTypeEnum.UNSET )
        {
            int headerCount = 1;
            addInfoOp(sink, headerCount++);
            sink.setHeader("X-Custom-Param" + headerCount++, "mimeStreaming=" + enableStreamerMimeLogic);
            int pageCount = renderInformation.getNumPages();
            // pageCount info

            if (pageCount > 0)
            {
                if (trace) log("[addHeaders] Page count " + (renderInformation.isPageCountComplete()?"complete":"in progress"));
                sink.setHeader("X-Custom-Param" + headerCount++, "pageCountComplete=" + (renderInformation.isPageCountComplete()?"true":"false"));
                if (trace) log("[addHeaders] Current page count: "+pageCount);
                sink.setHeader("X-Custom-Param" + headerCount++, "pageCount=" + pageCount);
                sink.setHeader("X-Custom-Param" + headerCount++, "page=" + request.getPageNumber());

                if (jiDefaultStreamerRequest.getModeFlag(request.getModeFlags(), jiDefaultStreamerRequest.MODE_SEPARATE_THUMBS))
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "separateThumbs=yes");
                }
                if (calculatePagePixelDepth)
                {
                    // Getting the image pixel depth from the cached info object.
                    if (info != null && info.getPixelDepth() != -1)
                    {
                        sink.setHeader("X-Custom-Param" + headerCount++, "pixeldepth=" + info.getPixelDepth());
                    }
                    else
                    {
                        if (trace && !isThumbnail(request))
                        {
                            log("[addHeaders] Not sending page pixel depth, because we don't appear to have it for this page");
                        }
                    }
                }

                /* Add source length */
                if (renderInformation.getDocInfo().getContentLength() > 0)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "sourcelength=" + renderInformation.getDocInfo().getContentLength());
                }

                if (renderInformation.isSearchable())
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "searchable=true");
                }

                String originalMimeType = renderInformation.getOriginalMimeType();
                if (originalMimeType != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalMimeType=" + originalMimeType);
                }

                String filter = renderInformation.getOriginalFilter();
                if (filter != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalFilter=" + filter);
                }

                filter = renderInformation.getOriginalModule();
                if (filter != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalModule=" + filter);
                }

                String originalFormat = renderInformation.getOriginalFormat();
                if (originalFormat != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalFormat=" + originalFormat);
                }

                filter = renderInformation.getOriginalFilterId();
                if (filter != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalFilterId=" + filter);
                }

                filter = renderInformation.getOriginalFilterVersion();
                if (filter != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalFilterVersion=" + filter);
                }

                filter = renderInformation.getOriginalFilterUserVisibleVersion();
                if (filter != null)
                {
                    sink.setHeader("X-Custom-Param" + headerCount++, "originalFilterUserVisibleVersion=" + filter);
                }
            }
            else
            {
            	if (trace) log("[addHeaders] Number of pages = 0");
            }
        }
    }

    protected final void sendPageResourceFromDoc(HttpServletResponse resp, jiViewONEStreamerRequest request)
            throws ServiceException, IOException
    {
        // simply send  back the resource
        sendResourceFromDoc(resp, request);
    }

    protected final void sendBulkResourcesFromDoc(HttpServletRequest req, HttpServletResponse resp, jiViewONEStreamerRequest request)
            throws ServiceException, IOException
    {
        // get and check input
        String resourceUrlList = request.getResource();

        BufferedReader bf = new BufferedReader(new StringReader(resourceUrlList));

        // get multipart boundary.
        int rand1 = (int)(Math.random() * 10000);
        int rand2 = (int)(Math.random() * 10000);
        int rand3 = (int)(Math.random() * 10000);
        int rand4 = (int)(Math.random() * 10000);
        String boundary = "XcViwKl-" + rand1 + "-isiad-" + rand2 + "-" + rand3 + "-" + rand4;

        // set content type
        resp.setHeader("Content-Type", "multipart/related; boundary=" + boundary);

        OutputStream respOut = resp.getOutputStream();

        // set once all lines have been read
        boolean done = false;

        RenderInformation renderInformation = getDocInfos().getRenderInfo(request, null);
        do // for each URL,
        {
            String resLoc = bf.readLine();

            if (resLoc != null)
            {
                // begin stream part by writing part header
                respOut.write(CRLF);
                respOut.write(("--" + boundary).getBytes());
                respOut.write(CRLF);

                String utf7 = resLoc;

                // give up this part if it isn't a URL
                URL thisUrl;
                try
                {
                    thisUrl = new URL(utf7);
                }
                catch (MalformedURLException mal)
                {
                    thisUrl = null;
                }

                // valid url ?
                if (thisUrl != null)
                {
                    // first, try to parse the request
                    String query = thisUrl.getQuery();

                    boolean tokenExtracted = false;
                    String resName = null;

                    StringTokenizer stringtokenizer = new StringTokenizer(query, "&");
                    while (!tokenExtracted && stringtokenizer.hasMoreTokens())
                    {
                        String curTok = stringtokenizer.nextToken();
                        if (curTok != null && curTok.length() > 0)
                        {
                            int eqPos = curTok.indexOf("=");
                            if (eqPos > 0 && (eqPos < (curTok.length() - 1)))
                            {
                                String key = curTok.substring(0, eqPos);
                                String value = curTok.substring(eqPos + 1, curTok.length());
                                if (key != null)
                                {
                                    if (key.equalsIgnoreCase("resource"))
                                    {
                                        resName = value;
                                        tokenExtracted = true;
                                    }
                                }
                            }
                        }
                    }

                    // try get resource
                    LocalDocumentSource pageResource = getPageResource(renderInformation, request, resName);

                    if (pageResource != null)
                    {
                        try
                        {
                            // did it succeed ?
                            if (pageResource.exists(parentId))
                            {
                                // encoding connector
                                String contentEncoding = "";

                                // tell client about encryption method in use
                                contentEncoding = addContentEncoding(contentEncoding, "v1enc");

                                // flag compression
                                contentEncoding = addContentEncoding(contentEncoding, "gzip");

                                if (contentEncoding != null)
                                {
                                    // okay to set content encoding ?
                                    if (contentEncoding.length() > 0)
                                    {
                                        // set header
                                        respOut.write(("Content-Encoding:" + contentEncoding).getBytes());
                                        respOut.write(CRLF);
                                    }
                                }

                                long pageResLength = pageResource.getLength();

                                // send string version of length
                                respOut.write(
                                        ("Content-Length:" +
                                         String.valueOf(pageResLength)).getBytes());
                                respOut.write(CRLF);

                                respOut.write(("Content-Location: " + resLoc).getBytes());
                                respOut.write(CRLF);

                                // end standard header set
                                respOut.write(CRLF);

                                // send file
                                sendFile(pageResource, respOut);
                            }
                            else
                            {
                                throw new jiSplitPageGenerationException(
                                        "Problem generating page resource");
                            }
                        }
                        finally
                        {
                            // no longer using the resource
                            releasePageResource(renderInformation, request, resName);
                        }
                    }
                    else
                    {
                        throw new FileNotFoundException("can't find document resource");
                    }
                }
            }
            else
            {
                // end loop
                done = true;
            }
        }
        while (!done);

        respOut.write(CRLF);
        respOut.write(("--" + boundary + "--").getBytes());
        respOut.write(CRLF);

        respOut.flush();
    }

    protected final void sendResourceFromDoc(HttpServletResponse resp, jiViewONEStreamerRequest request)
            throws ServiceException, FileNotFoundException, IOException
    {
        String resource = request.getResource();
        if (resource != null)
        {
            RenderInformation renderInformation = getDocInfos().getRenderInfo(request, null);
            LocalDocumentSource resourceSource = getPageResource(renderInformation, request, resource);

            if (resourceSource != null)
            {
                try
                {
                    // did it succeed ?
                    if (resourceSource.exists(parentId))
                    {
                        // encoding connector
                        String contentEncoding = "";

                        // tell client about encryption method in use
                        contentEncoding = addContentEncoding(contentEncoding, "v1enc");

                        // returned resource zipped ?
                        boolean zipped = gzip && resourceSource.isZipped();

                        if (zipped)
                        {
                            // flag compression
                            contentEncoding = addContentEncoding(contentEncoding, "gzip");
                        }

                        if (contentEncoding != null && contentEncoding.length() > 0)
                        {
                            // set header
                            resp.setHeader("Content-Encoding", contentEncoding);
                        }

                        // send page
                        long pageResLength = resourceSource.getLength();
                        resp.setHeader("Content-Length", String.valueOf(pageResLength));

                        sendFile(resourceSource, resp, zipped, false);
                    }
                    else
                    {
                        throw new jiSplitPageGenerationException("Problem generating page resource");
                    }
                }
                finally
                {
                    releasePageResource(renderInformation, request, resource);
                }
            }
            else
            {
                throw new FileNotFoundException("can't find document resource");
            }
        }
        else
        {
            throw new jiSplitPageGenerationException("Invalid resource specified");
        }
    }

    public static void sendErrorImage(ErrorImageCodes animation, HttpServletResponse resp)
            throws IOException
    {
        resp.setContentType("image/png");
        resp.addHeader("Cache-Control", "no-cache no-store");
        resp.addHeader("Expires", "0");

        byte[] imageData = ErrorImageImages.getImage(animation);
        if (imageData != null)
        {
            // send error image
            resp.getOutputStream().write(imageData);
        }
    }

    /**
     * Send the requested page to the response stream
     */
    protected final void sendPageFromDoc(HttpServletRequest req, HttpServletResponse resp, jiDefaultStreamerRequest request)
            throws ServiceException, IOException
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);
        boolean sendWholeDoc = false;

        // whether to send a stream with obfuscated data or not
        TransferEncoding transferEncoding = new TransferEncoding(req, request);

        RenderInformation renderInformation = null;
        try
        {
            renderInformation = getDocInfos().getRenderInfo(request, null);
            boolean thumbnail = isThumbnail(request);

            if (renderInformation != null)
            {
                SendType st = null;

                if (thumbnail && renderInformation.isRenderable())
                {
                    st = SendType.RENDER;
                }
                else
                {
                    if (renderInformation.isSplittable())
                    {
                        st = SendType.SPLIT;
                    }
                    else
                    {
                        if (renderInformation.isTransformable())
                        {
                            st = SendType.TRANSFORM;
                        }
                        else
                        {
                            // else just return the doc
                            st = SendType.WHOLEDOC;
                            sendWholeDoc = true;
                        }
                    }
                }
                if (st == SendType.WHOLEDOC)
                {
                    if (trace) log("Sending entire document " + request.getDocumentId() + " because it's not splittable or transformable.");
                    sendWholeDoc(renderInformation, req, resp, request);
                    return;
                }
                if (st == SendType.TRANSFORM)
                {
                    if (trace) log("Sending transformed page " + request.getPageNumber() + " of " + request.getDocumentId());
                    sendTransformedPage(renderInformation,request,resp);
                    return;
                }
                else
                {
                    // Get information about the page to send - will generate and save the page as required
                    jiPageInfo pi = generatePageInfo(renderInformation, renderInformation.getPageInfo(request.getPageNumber()), request,
                            st == SendType.RENDER || st == SendType.SPLIT, request.getPageNumber()
                            );

                    if (pi != null)
                    {
                        // gain access to resources cache
                        ResourceHandler resourceCache = renderInformation.getResourceHandler();
                        if (resourceCache != null)
                        {
                            // send page
                            if (!thumbnail)
                            {
                                // obtain page source
                                PageKey pageKey = new PageKey(request.getPageNumber(), gzip);

                                // obtain and try to read page
                                LocalDocumentSource pageSource = resourceCache.getDocumentSource(pageKey);

                                try
                                {
                                    if (pageSource.exists(parentId))
                                    {
                                        sendPage(pageSource, pi, renderInformation, resp, request,
                                                 !transferEncoding.isSendObfuscatedContent());
                                    }
                                }
                                finally
                                {
                                    // we have finished with resource
                                    resourceCache.releaseDocumentSource(pageKey);
                                }
                            }
                            else
                            {
                                // obtain thumb source

                            ThumbnailResourceKey thumbnailResourceKey = new ThumbnailResourceKey(request.getPageNumber(), request.getThumbWidth(getConfigurationProperties()));
                            LocalDocumentSource thumbnailSource = resourceCache.getDocumentSource(thumbnailResourceKey);
                            try
                            {
                                // send the cached thumbnail
                                sendPage(thumbnailSource, pi, renderInformation, resp, request,
                                         !transferEncoding.isSendObfuscatedContent());
                            }
                            finally
                            {
                                resourceCache.releaseDocumentSource(thumbnailResourceKey);
                            }
                            }
                        }
                        else
                        {
                            throw new jiSplitPageGenerationException("Unable to generate cached page");
                        }
                    }
                    else
                    {
                        throw new jiSplitPageGenerationException("Unable to generate cached page");
                    }
                }
            }
        }
        catch (jiSplitPageGenerationException ex)
        {
            // if the page could not be split and the first page was requested,
            // send the whole document as a fallback
            if (!sendWholeDoc && request.getPageNumber() <= 1)
            {
                if (trace) log("Sending entire document because we failed to split a page, and page " + request.getPageNumber() + " has been requested");
                sendWholeDoc(renderInformation, req, resp, request);
            }
            else
            {
                throw ex;
            }
        }
    }

    private void addInfoOp(HttpServletResponse resp, int headerCount)
    {
        resp.setHeader("X-Custom-Param" + headerCount, "meta"+"="+"sub_op"+"="+"info");
    }

    private void addInfoOp(HeaderSink sink, int headerCount)
    {
        sink.setHeader("X-Custom-Param" + headerCount, "meta"+"="+"sub_op"+"="+"info");
    }


    @SuppressWarnings("unchecked")
    protected final void sendWholeDoc(RenderInformation renderInformation, HttpServletRequest req, HttpServletResponse resp, jiViewONERequest request)
            throws FileNotFoundException, ServiceException, AutoRedactionException
    {
        boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);

        if (trace) log("Sending whole document");
        TransferEncoding transferEncoding = new TransferEncoding(req, request);
        try
        {
            if(renderInformation == null)
            {
                renderInformation = getDocInfos().getRenderInfo(request, null);
            }

            LocalDocumentSource fileToUse = null;
            ResourceHandler resourceCache = null;
            String parentId = this.parentId;

            if (renderInformation != null)
            {
                // lock the document info while the source file is resolved
                renderInformation.getDocInfo().lock();
                try
                {
                    resourceCache = renderInformation.getResourceHandler();
                    String url = "";

                    /* If the granularity of the fetch is DOCUMENT then use the first document source URI */
                    if (request.getDocumentDataSource().getCompositeGranularity() == jiDocumentDataSource.Granularity.DOCUMENT)
                    {
                        if (request.getDocumentDataSource() != null && request.getDocumentDataSource().getDocumentSource() != null)
                        {
                            url = request.getDocumentDataSource().getDocumentSource().get(0).toString();
                        }
                    }
                    else
                    {
                        url = request.getDocumentId();
                    }

                    /* This process only works for email attachments, so check this or not */
                    if (url.indexOf("#attach=") >= 0)
                    {
                        if (request.getDocumentDataSource().getCompositeGranularity() == jiDocumentDataSource.Granularity.PAGE)
                        {
                            throw new IllegalArgumentException("Email attachments are not supported with PageN");
                        }

                        jiSplittableDocPoolItemCriteria poolItemCriteria =
                            new jiSplittableDocPoolItemCriteria(
                                renderInformation,
                                resourceCache,
                                isThumbnail(request),
                                (request.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT),
                                request.getRenderHash(),
                                request.getDocumentDataSource());

                        LocalDocumentSource nativeFile = resourceCache.getDocumentSource(ResourceKey.DOCUMENT);
                        jiSplittableDocumentPoolItem poolItem2 = null;
                        jiPoolItem docItem = getDocPoolItem(poolItemCriteria, null);
                        try
                        {
                            if (docItem instanceof jiSplittableDocumentPoolItem)
                            {
                                poolItem2 = (jiSplittableDocumentPoolItem)docItem;
                            }
                            else
                            {
                                throw new jiSplitPageGenerationException("Unable to obtain pool item to retrieve attachment data");
                            }
                            int dpi = jiUtil.defaultResolution;

                            if (request.getRenderXResolution() > -1)
                            {
                                dpi = request.getRenderXResolution();
                            }

                            try
                            {
                                poolItem2.getDocument(
                                    getLicense(request),
                                    request.getDocumentConfig(),
                                    dpi, true,
                                    renderInformation, null, request.getLanguage());
                            }
                            catch (jiFileFormatException e)
                            {
                                // Attachments actually require the parent to be opened in order for the attachment to be fetched
                                // therefore it is fine and expected to catch a jiFileFormatException here
                            }

                            fileToUse = poolItem2.getItem().getAttachmentFile(url, nativeFile);

                            // use the parent id of the pool item for the rest of the stream operations
                            parentId = poolItem2.getItem().getParentId();
                        }
                        finally
                        {
                            returnToPool(docItem);
                        }
                    }
                    else
                    {
                        fileToUse = resourceCache.getDocumentSource(ResourceKey.DOCUMENT);
                    }
                }
                finally
                {
                    renderInformation.getDocInfo().unlock();
                }
            }

            try
            {
                if (fileToUse == null || !fileToUse.exists(parentId))
                {
                    if(trace && fileToUse != null)
                        log("Unable to send document " + fileToUse.getLoggingName() + ", not found on file system.");
                    throw new FileNotFoundException("Unable to send document, not found on file system.");
                }

                String plainMimeType = null;
                if (renderInformation != null)
                {
                    plainMimeType = renderInformation.getDocInfo().getContentType();
                }

                if (plainMimeType != null)
                {
                    resp.setHeader("Content-Type", plainMimeType);
                }
                else
                { // No mimetype
                    plainMimeType = "application/octet-stream";
                    resp.setHeader("Content-Type", plainMimeType);
                }

                // Send document information
                addInfoOp(resp, 1);

                sendFile(
                    fileToUse,
                    resp,
                    transferEncoding.isSendZippedContent(),
                    !transferEncoding.isSendObfuscatedContent());
            }
            finally
            {
                if (resourceCache != null)
                {
                    resourceCache.releaseDocumentSource(ResourceKey.DOCUMENT);
                }
            }
        }
        catch (FileNotFoundException fnf)
        {
            throw fnf;
        }
        catch(AutoRedactionException arEx)
        {
            throw arEx;
        }
        catch(AccessControlException acEx)
        {
            throw acEx;
        }
        catch(ServiceException sEx)
        {
            throw sEx;
        }
        catch (Throwable ex)
        {
            throw new ServiceException(ex);
        }
    }

    protected final void cancelSearch(HttpServletRequest req, HttpServletResponse resp, jiViewONEStreamerRequest request)
            throws IOException
    {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
        {
            log("Processing request to cancel search for client id " + request.getClientSearchId());
        }

        // Cancel search (pass on request response - will be needed if had to cancel existing search)
        boolean success = cancelSearch(request, req, resp);

        // Write return response
        try
        {
            // stream complete message
            OutputStream os = resp.getOutputStream();
            os.write("Completion".getBytes());
            os.write(":".getBytes());
            if (success)
            {
                os.write("OK".getBytes());
            }
            else
            {
                os.write("FAILED".getBytes());
            }
            os.write(":".getBytes());
            os.write(String.valueOf(request.getClientSearchId()).getBytes());
            os.write("\n".getBytes());

            os.flush();
        }
        catch (Exception ex)
        {
            jiLogManager.handleException(parentId, ex);
        }
        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
        {
            log("Search found to cancel: "+success);
        }
    }

    private boolean cancelSearch(jiViewONEStreamerRequest request, HttpServletRequest req, HttpServletResponse resp)
    {
        boolean success = false;
        jiStreamedSearchResults srr = getSearchResultsObject(request, req, resp, true);
        if (srr != null)
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
            {
                log("Request to cancel search: " + srr.getClientFindId() + ": " + srr.isFinished());
            }
            synchronized (srr)
            {
                if (!srr.isFinished())
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        log("Cancelling search: " + srr.getClientFindId() + ": " + srr.isFinished());
                    }
                    success = true;
                    srr.cancelFind(true);
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        log("Search successfully cancelled: " + srr.getClientFindId() + ": " + srr.isFinished());
                    }
                }
                else
                {
                    success = true;
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        log("Search already cancelled: " + srr.getClientFindId());
                    }
                }
            }
        }
        return success;
    }

    private final void failedSearch(jiViewONEStreamerRequest request, jiStreamedSearchResults srr, int resultType)
    {
        if (srr != null)
        {
            jiSearchCriteria sc = srr.getCurrentSearchingCriteria();
            if (sc instanceof jiSearchingCriteria)
            {
                ((jiSearchingCriteria)sc).setLocalFindId(request.getClientSearchId());
            }
            srr.findFinished(sc, -1, resultType);
        }
    }


    @SuppressWarnings("unchecked")
    private jiStreamedSearchResults getSearchResultsObject(jiViewONEStreamerRequest request, HttpServletRequest req, HttpServletResponse resp, boolean cancelling)
    {
        HttpSession session = req.getSession(true);
        jiStreamedSearchResults srr = null;

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
        {
            log("Search, about to the lock session: " + (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ? session.getId() : "StubSession"));
        }

        Map<Integer, jiStreamedSearchResults> allSearches = null;
        synchronized (session)
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
            {
                log("Search, locked session: " + (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ? session.getId() : "StubSession"));
            }
            Object o = session.getAttribute("search");
            if (o == null)
            {
                o = new HashMap<Integer, jiStreamedSearchResults>();
                session.setAttribute("search", o);
            }
            if (o instanceof Map)
            {
                allSearches = (Map<Integer, jiStreamedSearchResults>)o;
            }
        }

        if (allSearches != null)
        {
            synchronized (allSearches)
            {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                {
                    log("Known search count" + (cancelling ? " (cancelling)" : "") + ": " + allSearches.size());
                }

                // Do not prune if cancelling
                if (!cancelling)
                {
                    // Prune finished searches (iterate over a copy, closing removes from the map)
                    for (jiStreamedSearchResults search : new ArrayList<jiStreamedSearchResults>(allSearches.values()))
                    {
                        if (search.isFinished())
                        {
                            closeSearchResults(req, search);
                        }
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        log("Known search count after pruning finished: " + allSearches.size());
                    }

                    // Wait until fewer than the allowed number of searches are running
                    int previousSearchCount = allSearches.size();
                    long timeStarted = System.currentTimeMillis();
                    while (previousSearchCount >= MAX_CLIENT_SEARCHES)
                    {
                        if (System.currentTimeMillis() - timeStarted > TIME_TO_WAIT_BEFORE_PRUNING_SEARCHES)
                        {
                            for (jiStreamedSearchResults search : new ArrayList<jiStreamedSearchResults>(allSearches.values()))
                            {
                                if (!search.isCancelled() && !search.isFinished())
                                {
                                    search.cancelFind(false);
                                    break;
                                }
                                if (search.isFinished())
                                {
                                    closeSearchResults(req, search);
                                }
                            }
                        }

                        try
                        {
                            allSearches.wait(100);
                        }
                        catch (InterruptedException ex)
                        {
                            // nothing
                        }
                        previousSearchCount = allSearches.size();
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        log("Known search count after pruning: " + allSearches.size());
                    }
                }

                int currentSearchId = request.getClientSearchId();
                jiStreamedSearchResults currentSearch = allSearches.get(currentSearchId);
                if (currentSearch != null)
                {
                    srr = currentSearch;
                }
                else
                {
                    srr = new jiStreamedSearchResults(request.getClientSearchId(), getParentId());
                    // When cancelling an unknown search, register it as already cancelled
                    if (cancelling)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                        {
                            log("Pre-emptively cancelling search: " + srr.getClientFindId());
                        }
                        srr.preEmptiveCancel();
                    }
                    allSearches.put(currentSearchId, srr);
                }
            }
        }

        // only associate a response when not cancelling
        if (!cancelling && srr != null && srr.getClientFindId() == request.getClientSearchId())
        {
            srr.setResponse(resp);
        }
        return srr;
    }

    private void closeSearchResults(HttpServletRequest req, jiStreamedSearchResults searchResults)
    {
        if (searchResults != null)
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
            {
                log("Closing search: "+ searchResults.getClientFindId());
            }
            int oldSearchId = searchResults.getClientFindId();
            if (searchResults != null)
            {
                searchResults.finish();
            }
            HttpSession session = req.getSession(true);
            Map<Integer, jiStreamedSearchResults> allSearches = null;

            if (session != null)
            {
                synchronized (session)
                {
                    Object o = session.getAttribute("search");
                    if (o instanceof Map)
                    {
                        allSearches = (Map<Integer, jiStreamedSearchResults>)o;
                    }
                }
                if (allSearches != null)
                {
                    synchronized (allSearches)
                    {
                        allSearches.remove(oldSearchId);
                        allSearches.notify();
                    }
                }
            }
        }
    }


    /**
     * Send the search result matches to the client on the response stream
     */
    protected final void sendSearchResult(HttpServletRequest req, HttpServletResponse resp, jiViewONEStreamerRequest request)
            throws IOException, ServiceException
    {
        // If there is no object then one will be created
        jiStreamedSearchResults srr = getSearchResultsObject(request, req, resp, false);
        try
        {
            // Was it cancelled before it got going?
            if (srr.isCancelled())
            {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                {
                    log("Looks like we have already been cancelled: " + request.getClientSearchId() + ": " + srr.getClientFindId());
                }
                failedSearch(request, srr, jiSearchCallback.STATUS_CANCELLED);
                return;
            }

            // Get search info
            RenderInformation renderInformation = getDocInfos().getRenderInfo(request, null);
            if (renderInformation == null)
            {
                failedSearch(request, srr, jiSearchCallback.STATUS_FAILED);
                return;
            }

            if (renderInformation.isSearchable())
            {
                // Start search
                jiSplittableDocumentPoolItem poolItem2  =null;

                // get document
                try
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        log("Search, about to retrieve the document to search");
                    }

                    jiSplittableDocPoolItemCriteria poolItemCriteria =
                            new jiSplittableDocPoolItemCriteria(
                                renderInformation,
                                renderInformation.getResourceHandler(),
                                isThumbnail(request),
                                (request.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT),
                                request.getRenderHash(),
                                request.getDocumentDataSource());
                    jiPoolItem o = getDocPoolItem(poolItemCriteria, null);
                    if (o instanceof jiSplittableDocumentPoolItem)
                    {
                        poolItem2 = (jiSplittableDocumentPoolItem)o;
                    }
                    else
                    {
                        returnToPool(o);
                    }
                    if (poolItem2 == null)
                    {
                        failedSearch(request, srr, jiSearchCallback.STATUS_FAILED);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                        {
                            log("Can't get pool item");
                        }
                        return;
                    }
                    else
                    {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                        {
                            log("Search, retrieved the document to search");
                        }
                    }

                    if (!srr.isFinished())
                    {
                        jiToolkitWrapper tk = null;

                        try
                        {
                            int dpi = jiUtil.defaultResolution;

                            if (request.getRenderXResolution() > -1)
                            {
                                dpi = request.getRenderXResolution();
                            }

                            // get the open doc
                            tk = (jiToolkitWrapper)poolItem2.getDocument(
                                    getLicense(request),
                                    request.getDocumentConfig(),
                                    dpi, true,
                                    renderInformation,
                                    null, request.getLanguage());
                            if(poolItem2 != null && !poolItem2.isStreamable())
                                tk = null;
                        }
                        catch (Throwable t)
                        {
                            tk = null;
                        }

                        if (tk == null)
                        {
                            failedSearch(request, srr, jiSearchCallback.STATUS_FAILED);
                            return;
                        }
                        try
                        {
                            ((jiDocument)tk.getToolkit()).singleFindAction(srr, request.getSearchCriteria(), true, -1, true);
                        }
                        catch (Exception ex)
                        {
                            // Error in doc
                            failedSearch(request, srr, jiSearchCallback.STATUS_FAILED);
                            return;
                        }
                        jiSearchCriteria sc = srr.getCurrentSearchingCriteria();
                        if (sc instanceof jiSearchingCriteria)
                        {
                            ((jiSearchingCriteria)sc).setLocalFindId(request.getClientSearchId());
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH)) log("Searching " + sc.toString());
                        }
                    }
                    else
                    {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                        {
                            log("This search was already cancelled, not executing " + srr.getClientFindId());
                        }
                    }

                    // wait for search to finish (in separate thread)
                    boolean finished = false;
                    while (!finished)
                    {
                        synchronized (srr)
                        {
                            finished = srr.isFinished();

                            if (!finished)
                            {
                                try
                                {
                                    srr.wait();
                                }
                                catch (InterruptedException intEx)
                                {
                                    jiLogManager.handleException(getParentId(), intEx);
                                }
                            }
                        }
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SEARCH))
                    {
                        jiSearchCriteria sc = srr.getCurrentSearchingCriteria();
                        if (sc != null)
                        {
                            log("Finished searching: " + sc.toString());
                        }
                        else
                        {
                            log("Finished searching");
                        }
                    }
                }
                finally
                {
                    // return item to the pool, even for error
                    returnToPool(poolItem2);
                }
            }
        }
        catch (jiSplitPageGenerationException traceEx)
        {
            jiLogManager.handleException(parentId, traceEx);
        }
        finally
        {
            closeSearchResults(req, srr);
            jiIOUtil.closeQuietly(resp.getOutputStream());
        }
    }

    private final void sendTransformedPage(RenderInformation renderInformation, jiDefaultStreamerRequest request,
            HttpServletResponse resp) throws IOException
    {
        try
        {
            boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);
            if (renderInformation == null)
            {
                throw new jiSplitPageGenerationException("[sendTransformedPage] Unable to generate transformed page");
            }

            try
            {
                ResourceHandler resourceCache = renderInformation.getResourceHandler();
                int pageNum = request.getPageNumber();


                if(trace)
                    log("[sendTransformedPage] About to transform page "+pageNum);
                // obtain page source
                PageKey pageKey = new PageKey(pageNum, gzip);
                boolean loadFile = !resourceCache.hasResourceAvailable(pageKey);
                if (loadFile)
                {
                    // transform the page from the source document
                    jiPoolItem o = null;
                    try
                    {
                        jiSplittableDocPoolItemCriteria poolItemCriteria =
                                new jiSplittableDocPoolItemCriteria(
                                    renderInformation,
                                    renderInformation.getResourceHandler(),
                                    isThumbnail(request),
                                    (request.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT),
                                   request.getRenderHash(),
                                    request.getDocumentDataSource());
                        if(trace)
                            log("[sendTransformedPage] Search, about to retrieve the document to transform");
                        o = getDocPoolItem(poolItemCriteria, request.getPageNumber());
                        if(trace)
                            log("[sendTransformedPage] Retrieved the document to transform");
                        if (o == null)
                        {
                            throw new jiSplitPageGenerationException("[sendTransformedPage] Unable to generate transformed page - can't get pool item");
                        }
                        // get the open doc
                        ConversionDocument converter = null;
                        if (o instanceof jiSplittableDocumentPoolItem)
                        {
                            if(trace)
                                log("[sendTransformedPage] About to retrieve the pool item");
                            int dpi = jiUtil.defaultResolution;
                            if (request.getRenderXResolution() > -1)
                            {
                                dpi = request.getRenderXResolution();
                            }
                            converter = (ConversionDocument)
                                ((jiSplittableDocumentPoolItem)o).
                                    getDocument(
                                        getLicense(request),
                                        request.getDocumentConfig(), dpi, true, renderInformation,
                                        null, request.getLanguage());
                            if(!((jiSplittableDocumentPoolItem)o).isStreamable())
                                throw new jiSplitPageGenerationException("Not a streamable mimetype");
                        }
                        // must have a document to transform
                        if (converter == null)
                        {
                            if(trace)
                                log("[sendTransformedPage] Can't retrieved the pool item");
                            throw new jiSplitPageGenerationException("[sendTransformedPage] Unable to generate transformed page - can't get doc from pool item");
                        }
                        boolean converted = false;

                        // get stream from cache
                        OutputStreamProvider streamProvider = resourceCache.getOutputStreamProvider(pageKey, this);
                        OutputStream os = null;
                        try
                        {
                            os = streamProvider.get();
                            if(os != null)
                            {
                                converter.transformTo(os, pageNum);
                                converted = true;
                            }
                        }
                        finally
                        {
                            jiIOUtil.closeQuietly(os);
                            streamProvider.finished(!converted);
                        }
                        if(trace)
                            log("[sendTransformedPage] Finished page transform");
                    }
                    finally
                    {
                        // return item to pool (even for error)
                        if (o != null)
                        {
                            if(trace)
                                log("[sendTransformedPage] Returning pool item");
                            returnToPool(o);
                        }
                    }
                }

                // obtain page source
                LocalDocumentSource fSource = resourceCache.getDocumentSource(pageKey);

                try
                {
                    if (fSource.exists(parentId))
                    {
                        jiPageInfo pageInfo = new jiPageInfo(pageNum);
                        pageInfo.setMimeType(MIME_TYPE_PDF);
                        pageInfo.setPixelDepth(24);
                        pageInfo.setRenderable(true);
                        pageInfo.setThumbMimeType(MIME_TYPE_PDF);
                        sendPage(fSource, pageInfo, renderInformation, resp, request, false);
                    }
                    else
                    {
                        // the file could not be found
                        if(trace)
                            log("Cannot find file: "+fSource.getLoggingName());
                    }
                }
                finally
                {
                    // we have finished with resource
                    resourceCache.releaseDocumentSource(pageKey);
                }
            }
            catch(Throwable t)
            {
                jiLogManager.handleException(parentId, t);
            }
        }
        catch(jiSplitPageGenerationException pg)
        {
            jiLogManager.handleException(parentId, pg);
        }
        finally
        {
            try
            {
                resp.getOutputStream().flush();
                resp.getOutputStream().close();
            }
            catch(Exception ex)
            {
                jiLogManager.handleException(parentId, ex);
            }
        }
    }

    /**
     * Function to determine if a license specifies the right capabilities for this servlet.
     * @param cust An Entitlement instance, initialized with a client license. If this license
     * provides capabilities sufficient for running the streamer then true will be returned.
     * @return true if the given level of capabilities are sufficient for this servlet to run.
     */
    @Override
    protected boolean isLicensed(Entitlement cust)
    {
        return cust.getLicensedModuleInfo(Entitlement.Module.STREAM).isLicensed();
    }

    /**
     * Method to get the name of this server as it should appear in a license.
     * @return readable name of this server.
     */
    @Override
    protected String getServerLicenseName()
    {
        return "Streamer";
    }

    /**
     * determine whether the requested mime type should be saved to text cache
     * @param mimeType the mime type to test
     * @return true subclass specifies
     */
    public boolean checkTextMimeType(String mimeType)
    {
        // Don't save to text cache by default
        return false;
    }


    /**
     * Write the document meta data as xml to the response stream.
     */
    protected void sendMetaData(HttpServletResponse resp, jiViewONEStreamerRequest request)
            throws ServiceException, IOException, jiInvalidClientRequestException
    {
        RenderInformation renderInformation = getDocInfos().getRenderInfo(request, createDocRetrievalFilter(request.getDocumentDataSource()));
        if (renderInformation == null)
        {
            throw new jiSplitPageGenerationException("Unable to determine meta data");
        }
        if (!renderInformation.isRenderable())
        {
            if(renderInformation.getMessageCode() > 0)
            {
                throw new ServiceException(renderInformation.getMessageCode(), renderInformation.getMessageArgs(), null , null);
            }
            throw new ServiceException();
        }
        int pageCount = renderInformation.getNumPages();

        if (pageCount > 0)
        {
            // OK to send data

            // no cache of this response
            resp.addHeader("Cache-Control", "no-cache, no-store");

            resp.setContentType("text/xml; charset=UTF-8");

            // OK to get OS now
            OutputStream os = resp.getOutputStream();

            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?>");

            // get filter id if present
            String strFilterPhrase = "";
            String filterId = renderInformation.getOriginalFilterId();
            if (filterId != null)
            {
                strFilterPhrase = " filterid=\"" + filterId + "\"";
            }

            // get filter version if present
            filterId = renderInformation.getOriginalFilterVersion();
            if (filterId != null)
            {
                strFilterPhrase = strFilterPhrase + " filterversion=\"" + filterId + "\"";
            }

            String filterConfigs = "";
            List<String> configs = renderInformation.getOriginalFilterConfigs();
            if(configs != null && !configs.isEmpty())
            {
                filterConfigs = filterConfigs + "<filterConfig>";
                for ( String config : configs )
                {
                    filterConfigs = filterConfigs + "<param name=\"" + config + "\" />";
                }
                filterConfigs = filterConfigs + "</filterConfig>";
            }
            jiAttachmentInfo[] attachments = renderInformation.getDocInfo().getAttachments();
            int attachmentCount = 0;
            if(attachments != null)
            {
                attachmentCount  = attachments.length;
            }

            xml.append("<document mimeType=\"");
            xml.append(jiUtilSimple.strInsertEscapeCodes(renderInformation.getDocInfo().getContentType()));
            xml.append("\" pageCount=\"");
            xml.append(pageCount);
            DocumentAccessInfo docAccessInfo = renderInformation.getDocInfo().getDocumentAccessInfo();
            boolean isBuildable = jiMimeTypes.isBuildable(renderInformation.getOriginalMimeType()) &&
                                  docAccessInfo.isCopyPermitted();
            if(isBuildable)
            {
                xml.append("\" buildable=\"").append("true").append("\"");
            }
            else
            {
                xml.append("\" buildable=\"").append("false").append("\"");
                xml.append(" mimeBuildable=\"").append(jiMimeTypes.isBuildable(renderInformation.getOriginalMimeType())).append("\"");
                xml.append(" edit=\"").append(docAccessInfo.isEditable()).append("\"");
                xml.append(" copy=\"").append(docAccessInfo.isCopyPermitted()).append("\"");
            }
            xml.append(" annotEdit=\"").append(renderInformation.isAnnotationEditSupported()).append("\"").append(" pwdrequired=\"").append(docAccessInfo.isPasswordRequired()).
                 append("\"").append(" print=\"").append(docAccessInfo.isPrintPermitted()).append("\"");
            xml.append(" nativeAnnotations=\"").append(renderInformation.hasNativeAnnotations()).append("\"");
            xml.append(" attachmentCount=\"");
            xml.append(attachmentCount);
            xml.append("\"");
            xml.append(" complete=\"").append(renderInformation.isPageCountComplete()).append("\"");
            xml.append(" sourceLength=\"").append(renderInformation.getDocInfo().getContentLength()).append("\"");
            xml.append(strFilterPhrase);
            xml.append(">");
            xml.append(filterConfigs);
            xml.append("<pages>");
            Iterator itor = request.getPageSetIterator();
            if (itor != null)
            {
                while (itor.hasNext())
                {
                    xml.append(getPageMetaDataXmlFragment(request, renderInformation, (Integer)itor.next()));
                }
            }
            else
            {
                xml.append(getPageMetaDataXmlFragment(request, renderInformation, request.getPageNumber()));
            }
            xml.append("</pages>");

            xml.append("<attachments>");
            if(attachmentCount > 0)
            {
                // Attachments
                for(int i = 0; i < attachmentCount; i++)
                {
                    jiAttachmentInfo info = attachments[i];
                    if(info != null)
                    {
                        String attachName = info.getDisplayName();
                        attachName = jiUtil.strUnicodeStream(attachName);
                        xml.append("<attachment displayName=\"");
                        xml.append(attachName);
                        xml.append("\" attachIndex=\"");
                        xml.append(info.getIndex());
                        xml.append("\" extension=\"");
                        xml.append(info.getFileExtension());
                        xml.append("\" mimetype=\"");
                        xml.append(info.getMimeType());
                        xml.append("\" iconbase=\"");
                        xml.append(info.getIconBase());
                        xml.append("\"/>");
                    }
                }
            }
            xml.append("</attachments>");

            xml.append("</document>");
            // send xml
            os.write(xml.toString().getBytes(UTF8));
            os.close();
        }
        else
        {
            // tell client about the document page count error
            throw new jiSplitPageGenerationException("Document page count error");
        }
    }

    private String getPageMetaDataXmlFragment(jiViewONEStreamerRequest request, RenderInformation renderInformation, int pageNum)
            throws IOException, jiSplitPageGenerationException
    {
        // Send page information
        boolean pageCountComplete = renderInformation.isPageCountComplete();

        int pageCountReported = renderInformation.getNumPages();

        // While the page count is still in progress, the first pages are sent even beyond the current count
        if ((pageNum > 0) && ((pageNum <= pageCountReported) || (!pageCountComplete && (pageNum < 3))))
        {
            jiPageInfo pageInfo;

            try
            {
                pageInfo = generatePageInfo(renderInformation, renderInformation.getPageInfo(pageNum) , request, false, pageNum);


                int width = pageInfo.getWidth();
                int height = pageInfo.getHeight();

                double xRes = pageInfo.getXResolution();
                double yRes = pageInfo.getYResolution();

                int orientation = pageInfo.getRotation();
                int pageEntity = pageInfo.getEntityType();

                // assemble text for significant set of page info
                StringBuilder finalMessage = new StringBuilder();
                finalMessage.append(" filterId=\"").append(pageInfo.getMetaDataString("filterId")).append("\"");
                finalMessage.append(" filterVersion=\"").append(pageInfo.getMetaDataString("filterVersion")).append("\"");
                finalMessage.append(" filterUserVisibleVersion=\"").append(pageInfo.getMetaDataString("filterUserVisibleVersion")).append("\"");
                finalMessage.append(" buildable=\"").append(pageInfo.getMetaDataBooleanString("buildable")).append("\"");

                String intStream =
                        "<page number=\""+pageNum+"\" width=\""+width+"\" height=\""+height+"\" rotation=\""+orientation+"\" xResolution=\""+xRes+"\" yResolution=\""+yRes+"\" entityType=\""+pageEntity+"\"" +
                        finalMessage + " />";
                return intStream;
            }
            catch (PageNumberOutOfBoundsException e)
            {
                // missing pages are skipped - the clients should expect missing pages
            }
        }
        return "";
    }


    /**
     * The purpose of this method to allow the docInfos to be injected rather than internally created.
     * Important if the docs need to be reused between different servlets.
     * @param docInfos the doc infos to use.
     */
    public void setDocInfos(DocInfoManager docInfos)
    {
        docInfoManager = docInfos;
    }

    public enum SendType
    {
        SPLIT, RENDER, TRANSFORM, WHOLEDOC
    }

    // TCP/IP stream functions
    protected void sendFile(LocalDocumentSource fileToUse,
                            HttpServletResponse resp,
                            boolean unzip,
                            boolean unobfuscated)
            throws FileNotFoundException, IOException
    {
        if (fileToUse != null)
        {
            InputStream is = null;

            LocalDocumentSource sourceFileToUse = fileToUse;
            String contentEncoding = "";

            if (!unobfuscated)
            {
                contentEncoding = addContentEncoding(contentEncoding, "v1enc");
            }
            else if (this.sendNoEncHeader)
            {
                contentEncoding = addContentEncoding(contentEncoding, "noenc");
            }

            try
            {
                is = sourceFileToUse.getInputStream();
                if (!unzip && sourceFileToUse.isZipped())
                {
                    is = jiIOUtil.getUnzippedStream(is, parentId);
                }

                if (!unobfuscated)
                {
                    is = new EncryptionFilterInputStream(is);
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                {
                    log("Sending file stream " + fileToUse.getLoggingName());
                }

                // unzip
                if (!unzip && sourceFileToUse.isZipped())
                {
                    is = jiIOUtil.getUnzippedStream(is, parentId);
                }
                // seek and send zipped
                else if (unzip && !sourceFileToUse.isZipped())
                {
                    // try and seek a gzipped version
                    try
                    {
                        LocalDocumentSource gzipFile = sourceFileToUse.getGZippedVersion(false, parentId);
                        if (gzipFile != null && gzipFile.exists(parentId))
                        {
                            jiIOUtil.closeQuietly(is);
                            contentEncoding = addContentEncoding(contentEncoding, "gzip");
                            sourceFileToUse = gzipFile;
                            is = sourceFileToUse.getInputStream();
                            if (!unobfuscated)
                            {
                                is = new EncryptionFilterInputStream(is);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // gzip version unavailable
                        jiLogManager.handleException(parentId, ex);
                    }
                }
                // simply state we are sending a gzipped buffer
                else if (unzip)
                {
                    contentEncoding = addContentEncoding(contentEncoding, "gzip");
                }

                // actually set up encoding header now
                if (contentEncoding != null && contentEncoding.length() > 0)
                {
                    resp.setHeader("Content-Encoding", contentEncoding);
                }

                // seek length
                int len = (int)sourceFileToUse.getLength();

                if (len > 0)
                {
                    resp.setContentLength(len);
                }
                ServletOutputStream os = resp.getOutputStream();
                try
                {
                    sendStream(is, (int)sourceFileToUse.getLength(), os);
                }
                finally
                {
                    jiIOUtil.closeQuietly(os);
                }
            }
            finally
            {
                jiIOUtil.closeQuietly(is);
            }
        }
        else
        {
            log("Couldn't find " + ((fileToUse == null) ? "null file" : fileToUse.toString()) + " to send to client");
            throw new FileNotFoundException("Can't find file to send.");
        }
    }

    protected void sendFile(LocalDocumentSource fileToUse, OutputStream os)
            throws FileNotFoundException, IOException
    {
        if (fileToUse != null && fileToUse.exists(parentId))
        {
            EncryptionFilterInputStream is = null;
            try
            {
                is = new EncryptionFilterInputStream(fileToUse.getInputStream());
                int len = (int)fileToUse.getLength();
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                {
                    log("Sending file " + fileToUse.getLoggingName() + ", size " + len);
                }
                sendStream(is, len, os);
            }
            finally
            {
                jiIOUtil.closeQuietly(is);
            }
        }
        else
        {
            log("Couldn't find " + ((fileToUse == null) ? "null file" : fileToUse.getLoggingName()) + " to send to client");
            throw new FileNotFoundException("Can't find file to send.");
        }
    }

    protected void sendStream(InputStream is, long len, OutputStream os)
            throws FileNotFoundException, IOException
    {
        int max = 16 * 1024;
        if (len > 0)
        {
            max = Math.min((int)len, max);
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
        {
            log("Sending stream length " + len + " bytes, buffer size " + max);
        }

        long bytesPiped = jiIOUtil.pipe(is, os, max);

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
        {
            log("Sent " + bytesPiped + " bytes");
        }
    }

    protected interface HeaderSink
    {
        void setHeader(String name, String value);

        void setContentLength(int size);
    }

    protected static class ResponseHeaderSink
        implements HeaderSink
    {
        private final HttpServletResponse response;

        public ResponseHeaderSink(HttpServletResponse _response)
        {
            response = _response;
        }

        @Override
        public void setHeader(String name, String value)
        {
            response.setHeader(name, value);
        }

        @Override
        public void setContentLength(int size)
        {
            response.setContentLength(size);
        }
    }
}

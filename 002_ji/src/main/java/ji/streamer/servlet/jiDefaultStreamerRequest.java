package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.document.datasource.jiDefaultDocumentDataSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiAbstractConfig;
import ji.document.jiDocumentConfig;
import ji.document.jiSearchCriteria;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.server.response.jiResponseServer;
import ji.server.util.DocIdUtil;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiLanguageUtil;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerUtil;
import ji.server.util.jiURLRequestUtil;
import ji.streamer.client.HttpViewONERequest;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.client.jiViewONEStreamerRequest;
import ji.util.jiCommonUtil;
import ji.util.jiIntegerRangeParser;
import ji.util.jiParameterMap;
import ji.util.jiQuotedPrintable;
import ji.util.jiStringUtil;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.NamesParameterProvider;

/**
 * Encapsulates streamer request, parsing the headers and parameters
 */
public class jiDefaultStreamerRequest implements jiViewONEStreamerRequest, HttpViewONERequest
{
    /** Flag requests separate thumbsheet from rendered page */
    public static final int MODE_SEPARATE_THUMBS = 0x04;
    /** Flag requests optimization for display in partial pixmap space */
    public static final int MODE_PARTIAL_OPTIMIZATION = 0x08;

    /**
     * Constant that represents a request for resource data for a native file (i.e. gif)
     */
    public static final int FORMAT_NATIVE = 0;
    /**
     * Constant that represents a request for TIFF data
     */
    public static final int FORMAT_TIFF = 1;

    private boolean thumbnail;
    private final int thumbWidth;

    /** the requested page number */
    private int pageNumber;

    /** the requested page numbers */
    private Set<Integer> pageNumbers;

    /** the requested resource name */
    private String resource;

    /** the contents of a bulk resource request */
    private String bulkResourceRequest;

    private int modeFlags;

    private jiSearchCriteria searchCriteria;

    private int clientSearchId;

    private boolean pageCountRequest;

    // allows us to detect recursion and prevent infinite loops
    private int recursion;

    /** the request cookies */
    private final Cookie[] cookies;

    /** the remote address portion of loggingPrefix */
    private final String remoteAddress;

    /** the session id portion of loggingPrefix */
    private final String sessionId;

    /** the parameter map */
    protected jiParameterMap parameterMap;

    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    private final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

    /** the language */
    protected String language;

    /** the logger */
    protected jiLogger logger;

    boolean serverLogToClient;

    protected String docId;

    protected final RequestType requestType;

    private String clientVersion;

    /** the response server */
    protected jiResponseServer responseServer;

    /** the response type requested by the client */
    protected String responseType;

    /** flag for whether request is invalid */
    protected boolean validRequest;

    /** the error code */
    protected int errorCode;

    /** the error args */
    protected String[] errorArgs;

    /** the error args for integer types */
    protected int[] errorArgsInt;

    private int errorType;

    private final String clientCodebase;

    private final String parentId;

    protected final Map<String, List<String>> headers;

    protected jiDocumentConfig config;

    private final Map<String, Serializable> sessionMap;

    protected jiDocumentDataSource dataSource;
    protected boolean traceModule;
    private final LicenseProvider.LicenseType licenseType;
    private final Map<String, String> rawConfig;

    /**
     * Constructor.
     *
     * @param request request to parse (from the servlet request)
     * @param response the the response (needed to get at session)
     * @param logger the logger
     * @param servlet the servlet used to access document URL prefix
     * @throws jiInvalidClientRequestException for an invalid request
     */
    public jiDefaultStreamerRequest(HttpServletRequest request, HttpServletResponse response,
                                    jiLogger logger, jiDocumentHandlingServlet servlet, boolean allowInternalURLs)
            throws jiInvalidClientRequestException, ParseException, InvalidPrototypeConfigurationException, PayLoadSizeException
    {
        boolean trace = logger!=null &&
                jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE);
        boolean traceInfo = logger!=null &&
                jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
        this.parentId = servlet.getParentId();
        traceModule = false;
        // intentional lack of if for logger
        this.logger = logger;
        this.request.set(request);
        this.response.set(response);
        if(trace) {
            log("About to get cookies from request");
        }
        this.cookies = jiHttpRequestUtil.getCookiesFromRequest(request, logger);
        headers = jiURLRequestUtil.getHeadersFromRequest(request);
        long time = System.currentTimeMillis();
        if(trace) {
            log("Retrieved cookies from request");
        }
        if(trace) {
            log("About to retrieve Remote address from request");
        }
        this.remoteAddress = request.getRemoteAddr();
        if(traceInfo) {
            log("Retrieved remote address from request: " + this.remoteAddress);
        }
        time = System.currentTimeMillis() - time;
        if(time > 300) {
            log("WARNING: Retrieving remote address took "+time+"ms. You may have a DNS problem.");
        }
        if(trace) {
            log("About to retrieve request session id");
        }
        if((request.getSession()) != null && traceInfo) {
            this.sessionId = request.getSession().getId();
            log("Retrieved request session id:  " + this.sessionId);
        } else {
            this.sessionId = null;
        }
        parameterMap = new jiParameterMap();

        if(null != request.getParameterMap())

        {
            parameterMap.putAll(request.getParameterMap());
        }

        if(request.getHeader("X-Proxy-Redaction") !=null)

        {
            parameterMap.put("X-Proxy-Redaction", "true");
        }

        this.clientVersion = getClientVersionString(request);

        this.clientCodebase = getClientCodebase(request);

        this.responseType = getResponseType(request);

        this.

                serverLogToClient = request.getHeader("X-Server-Loggging")
                        !=null;

        // determine language for request

        this.language = jiLanguageUtil.getLanguage(request, this.logger);

        this.requestType = configRequestType(request, servlet);

        this.dataSource=createDataSource(request, logger, servlet, allowInternalURLs);

        this.docId = buildDocId(request, logger, servlet, dataSource);

        if (this.requestType == RequestType.REQUEST_INVALID) {
            throw new jiInvalidClientRequestException("Reason unknown");
        }

        this.licenseType = getLicenseType(request);

        this.

                errorType = -100;

        sessionMap =

                createUnmodifiableSessionMap(request.
                        getSession());

        this.config =

                jiDocumentConfig.

                        createNew("" +request.hashCode(), false);

        final Map<String, String> configs = parseXDocumentConfigHeaders(request);

        final HashMap<String, String> parsedConfigs = new HashMap<>();

        if(configs !=null)

        {
            NamesParameterProvider provider = new NamesParameterProvider() {

                @Override
                public String getParameterWithDefault(String name, String def) {
                    if(configs.containsKey(name)) {
                        String val = configs.get(name);
                        if(!allowInternalURLs) {
                            jiURLUtils.validateNotUnredactPrototypes(val);
                        }
                        parsedConfigs.put(name,val);
                        return val;
                    }
                    return def;
                }

                @Override
                public Iterator<String> namesIterator() {
                    return configs.keySet().iterator();
                }
            };

            config.parse(provider);
            this.rawConfig = Collections.unmodifiableMap(parsedConfigs);
        } else

        {
            rawConfig = null;
        }

        if(isThumbnail())

        {
            // thumbnail size from the request, -1 if not given
            thumbWidth = jiPropertyUtil.getInt(parameterMap, "thumbsize", -1, null, 1, logger);
        } else

        {
            thumbWidth = -1;
        }
    }

    public static LicenseProvider.LicenseType getLicenseType(HttpServletRequest request)
    {
        String clientId = request.getHeader("cl");
        if(clientId == null) {
            clientId = request.getParameter("cl");
        }
        if(clientId == null) {
            return LicenseProvider.BuiltinLicenseType.PRO_SERVER;
        }
        if(clientId.equals("a")) {
            return LicenseProvider.BuiltinLicenseType.PRO_SERVER;
        }
        else if(clientId.equals("v")) {
            return LicenseProvider.BuiltinLicenseType.VIRTUAL;
        }
        else if(clientId.equals("p")) {
            return LicenseProvider.BuiltinLicenseType.PRINT;
        }
        else {
            return null;
        }
    }

    protected Map<String,String> parseXDocumentConfigHeaders(HttpServletRequest request)
    {
        Map<String, String> finalMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final String headerName = "X-DocumentConfig";
        Enumeration<String> headers =
                request.getHeaders(headerName);
        while(headers.hasMoreElements()) {
            String header = headers.nextElement();
            if(header!=null) {
                String[] parms = header.split("=");
                if(parms.length == 2) {
                    if(!jiUtil.isEmpty(parms[0]) && !jiUtil.isEmpty(parms[1])) {
                        finalMap.put(parms[0], parms[1]);
                    }
                }

            }
        }
        if(!jiDocumentConfig.isLegacy() &&
                !finalMap.containsKey(jiDocumentConfig.EMAIL_RENDERER.getName())) {
            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, "Setting Email renderer to 1.");
            }
            finalMap.put(jiDocumentConfig.EMAIL_RENDERER.getName(),String.valueOf(jiDocumentConfig.EMAIL_RENDERER_JAVA_HTML_EDITORKIT));
        }
        return finalMap;
    }

    @Override
    public LicenseProvider.LicenseType getLicenseType()
    {
        return licenseType;
    }

    /**
     * The main configuration library for interpreting the request from the client
     * @param request  request to parse
     * @param servlet  servlet that received the request
     *
     * @throws jiInvalidClientRequestException for an invalid request
     * @throws PayLoadSizeException
     */
    protected RequestType configRequestType(HttpServletRequest request, jiDocumentHandlingServlet servlet)
            throws jiInvalidClientRequestException, PayLoadSizeException
    {
        RequestType localRequestType = RequestType.REQUEST_TYPE_NOT_SET;
        StringBuffer errors = new StringBuffer();
        boolean existsErrors = false;

        // determine mode
        setThumbnail(getFlag("thumb", false, request));

        this.pageCountRequest = request.getHeader("X-ReceivePageCount") != null;

        this.modeFlags = parseMode(request);

        // get the file number
        String n = request.getParameter("page");

        int pageNumberParam = -1;
        this.pageNumber = -1;
        try
        {
            if(null==n)
            {
                this.pageNumbers = jiIntegerRangeParser.evaluateForPageNumbers(request.getParameter("pages"));
            }
            else
            {
                pageNumberParam = Integer.parseInt(n);
            }
        }
        catch (NumberFormatException nfe)
        {
            pageNumberParam = -1;
        }

        // treat page numbers below 1 as unset
        if (pageNumberParam < 1) {
            pageNumberParam = -1;
        }
        this.pageNumber = pageNumberParam;

        // determine type of request
        if (parameterMap.containsKey("resource"))
        {
            if (pageNumberParam != -1) {
                localRequestType = RequestType.REQUEST_PAGE_RESOURCE;
            }
            else
            {
                localRequestType = RequestType.REQUEST_INVALID;
                errors = addErrorReason(errors, "No page number specified");
                existsErrors = true;
            }

            // save resource name
            this.resource = request.getParameter("resource");
        }
        else if (parameterMap.containsKey("bulkresourcerequest"))
        {
            // save resource name
            this.resource = request.getParameter("bulkresourcerequest");
            try
            {
                StringBuffer sb = getBulkData(request, checkForGZippedContent(request),
                        jiPropertyUtil.getSize(servlet.getConfigurationProperties(), "maxPayLoadSize",
                                SizeUnitByte.BYTES, "100mb", "10", null));

                if (sb != null && sb.length() > 0)
                {
                    // keep the bulk resource data
                    this.bulkResourceRequest = sb.toString();
                    localRequestType = RequestType.REQUEST_BULK_RESOURCES;
                }
                else
                {
                    // no bulk data: flag an error
                    localRequestType = RequestType.REQUEST_INVALID;
                    errors = addErrorReason(errors, "Unable to retrieve bulk resource data");
                    existsErrors = true;
                }
            }
            catch (IOException e)
            {
                // reading the bulk data failed: flag an error
                localRequestType = RequestType.REQUEST_INVALID;
                errors = addErrorReason(errors, "Unable to retrieve bulk resource data #2");
                existsErrors = true;
            }
        }
        // update searching text
        else if (parameterMap.containsKey("search"))
        {
            this.clientSearchId = jiUtil.parseInt(request.getParameter("lid"), -1);

            String searchText = request.getParameter("search");
            localRequestType = RequestType.REQUEST_SEARCH_TEXT;

            if (parameterMap.containsKey("searchEnc"))
            {
                String searchEnc = request.getParameter("searchEnc");
                if ("qp".equals(searchEnc))
                {
                    try
                    {
                        searchText = jiQuotedPrintable.decodeString(searchText);
                    }
                    catch (IOException e)
                    {
                        if (jiLogManager.hasAnyTraceParametersSet())
                        {
                            logger.log("Error decoding quotedprintable: " + searchText, e);
                        }
                    }
                    searchCriteria = new jiSearchCriteria(searchText);
                    searchCriteria.setEncodeOnWire(true);
                }
                else
                {
                    searchCriteria = new jiSearchCriteria(searchText);
                }
            }
            else
            {
                searchCriteria = new jiSearchCriteria(searchText);
            }

            // Setting search criteria.
            String caseSensitive = request.getParameter("casesensitive");
            boolean caseSensitiveBool = false;
            if (caseSensitive != null)
            {
                caseSensitiveBool = jiCommonUtil.getBooleanValue(caseSensitive);
            }
            searchCriteria.setCaseSensitivity(caseSensitiveBool);

            String wholeWord = request.getParameter("wholeword");
            boolean wholeWordBool = false;
            if (wholeWord != null)
            {
                wholeWordBool = jiCommonUtil.getBooleanValue(wholeWord);
            }
            searchCriteria.setWholeWord(wholeWordBool);

            String multiple = request.getParameter("multiple");

            boolean multipleBool = false;
            if(multiple!=null) {
                multipleBool = jiCommonUtil.getBooleanValue(multiple);
            }
            searchCriteria.setMultiple(multipleBool);
        }
        // cancel a running search
        else if (parameterMap.containsKey("cancelsearch"))
        {
            localRequestType = RequestType.REQUEST_SEARCH_CANCEL;
            int canceledId = jiUtil.parseInt(request.getParameter("cancelsearch"),-1); // deprecated
            clientSearchId = jiUtil.parseInt(request.getParameter("lid"),-1);  // new way
            if (clientSearchId == -1 && canceledId > -1)
                clientSearchId = canceledId;
        }
        else if (pageNumber == -1 && this.pageNumbers==null)
        {
            localRequestType = RequestType.REQUEST_COMPLETE_DOC;
        }
        else if (pageNumberParam == -1 && this.pageNumbers==null)
        {
            localRequestType = RequestType.REQUEST_INVALID;
            errors = addErrorReason(errors, "No page number specified");
            existsErrors = true;
        }
        else if (isThumbnail())
        {
            // handle return of thumbnail
            localRequestType = RequestType.REQUEST_THUMBNAIL;
        }
        else if (this.pageCountRequest)
        {
            localRequestType = RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT;
        }
        else
        {
            localRequestType = RequestType.REQUEST_SPLIT_PAGE;
        }

        // all done.  If we found errors, throw an exception and let it be handled upstream
        if (existsErrors)
        {
            // uh oh.  Something bad happened.  Throw exception.
            throw new jiInvalidClientRequestException(errors.toString(), false);
        }
        else if(localRequestType == RequestType.REQUEST_INVALID)
        {
            throw new jiInvalidClientRequestException("Reason unknown");
        }
        // all done.
        return localRequestType;
    }

    /**
     * Retrieve user information/parameters from the POST section
     *
     * @param maxSize the most bytes accepted once unpacked (the maxPayLoadSize setting)
     * @return StringBuffer containing all of the POST data retrieved
     * @throws IOException when the data is larger than maxSize
     */
    private StringBuffer getBulkData(HttpServletRequest request, boolean bGzip, long maxSize)
            throws IOException
    {
        StringBuffer theString = null;

        InputStream is2 = null;
        InputStream is = request.getInputStream();

        if (is != null)
        {
            if (bGzip)
            {
                is2 = new GZIPInputStream(is);
            }
            else
            {
                is2 = is;
            }
        }

        if (is2 != null)
        {
            try
            {
                // set up the data structures
                theString = new StringBuffer();

                int bytesRead = 0;
                int bufSize = 102400;
                byte[] buf = new byte[bufSize];

                // read in the data
                while ((bytesRead = is2.read(buf)) != -1)
                {
                    if (theString.length() + bytesRead > maxSize)
                    {
                        throw new IOException("Request payload size exceeded limit of " + maxSize + " bytes.");
                    }
                    for (int i = 0; i < bytesRead; i++)
                    {
                        theString.append((char) (buf[i] & 0xFF));
                    }
                }
            }
            // always close the input stream
            finally
            {
                if (is2 != null)
                {
                    is2.close();
                }
            }
        }
        // all done
        return (theString);
    }

    /**
     * Retrieve the requested resource, or the bulk resource request data for bulk requests
     */
    public String getResource()
    {
        if(this.requestType == RequestType.REQUEST_BULK_RESOURCES) {
            return this.bulkResourceRequest;
        } else {
            return this.resource;
        }
    }

    /**
     * Retrieve a boolean flag setting from the request
     */
    private boolean getFlag(String name, boolean defaultVal, HttpServletRequest request)
    {
        boolean val = defaultVal;
        String value = request.getParameter(name);

        if (value != null && value.length() > 0)
        {
            if (value.toLowerCase(Locale.ENGLISH).equals("yes"))
            {
                val = true;
            }
            else if (value.toLowerCase(Locale.ENGLISH).equals("true"))
            {
                val = true;
            }
            else if (value.toLowerCase(Locale.ENGLISH).equals("1"))
            {
                val = true;
            }
        }

        // all done
        return (val);
    }

    /**
     * Utility function for determining if the specified bit flag
     * is set on the given mode int.
     */
    public static boolean getModeFlag(int mode, int flag)
    {
        return (mode & flag) == flag;
    }

    /**
     * Parse the mode from http request
     */
    private int parseMode(HttpServletRequest request)
    {
        int mode = 0;

        // get mode
        String modeStr = request.getParameter("mode");

        if (modeStr != null)
        {
            try
            {
                mode = Integer.parseInt(modeStr);
            } catch (NumberFormatException e)
            {
                mode = 0;
            }
        }

        // all done
        return (mode);
    }

    /**
     * Retrieve the page number to render
     *
     * @return int, page number to render, -1 if not set
     */
    public int getPageNumber()
    {
        return (this.pageNumber);
    }

    /**
     * Save the page number to render
     *
     * @param pageNumber page number to render
     */
    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * getter for mode flags, which let client optimize server image generation
     */
    public int getModeFlags()
    {
        return (this.modeFlags);
    }

    public String getBulkRequest()
    {
        return this.bulkResourceRequest;
    }

    /**
     * Return requested width of thumbnail image, in pixels
     */
    public int getThumbWidth(Map configMap)
    {
        if (this.thumbWidth == -1)
        {
            return jiPropertyUtil.getInt(configMap, "thumbsize", 120, "pixels", 20, null);
        }
        else
        {
            return this.thumbWidth;
        }
    }

    /**
     * Return text-string to search for, or null if there is no search
     */
    public jiSearchCriteria getSearchCriteria()
    {
        return searchCriteria;
    }

    /**
     * Get client-defined search ID
     * @return ID set by client to identify this search.  Can be used later to cancel this search
     */
    public int getClientSearchId()
    {
        return clientSearchId;
    }

    /**
     * getter for page count request
     */
    public boolean getPageCountRequest()
    {
        return (this.pageCountRequest);
    }

    /**
     * determines where page numbers is multiple or single
     * @return
     */
    public boolean isPageRange()
    {
        return this.pageNumbers!=null;
    }

    /**
     * determines if this page number is required.  Applies only if the range method is used
     * @param pageNumber
     * @return
     */
    public boolean isPageRequired(int pageNumber)
    {
        return this.pageNumbers.contains(new Integer(pageNumber));
    }

    /**
     * returns the number of pages in set.  applied with page range requests
     * @return
     */
    public int getPageSetSize()
    {
        if (this.pageNumbers == null) {
            return -1;
        } else {
            return this.pageNumbers.size();
        }
    }

    /**
     * returns the iterator over the page set, null if no page range was requested
     * @return
     */
    public Iterator<Integer> getPageSetIterator()
    {
        if(this.pageNumbers!=null) {
            return pageNumbers.iterator();
        } else {
            return null;
        }
    }

    public boolean isThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(boolean thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public int getRecursion()
	{
		return recursion;
	}

	public void incrementRecursion()
	{
		this.recursion = recursion + 1;
	}

    /**
     * Creates a data source from the information present within
     * the request
     *
     * @param request the servlet request to examine
     * @param logger the logger
     * @param servlet the servlet processing the request.  May be used
     *          to access header info.
     * @return the data source, never <code>null</code>
     * @throws jiInvalidClientRequestException if the request contains
     *          invalid client parameters relating to the data source
     */

    protected jiDocumentDataSource createDataSource(HttpServletRequest request, jiLogger logger,
                                                    jiDocumentHandlingServlet servlet, boolean allowInternalURLs) throws jiInvalidClientRequestException
    {
        return createDataSourceInternal(request, logger, servlet, allowInternalURLs);
    }

    /**
     * Creates the data source.
     *
     * @param request the servlet request to examine
     * @param logger the logger
     * @param servlet the servlet processing the request.  May be used
     *          to access information
     * @return the data source, never <code>null</code>
     * @throws jiInvalidClientRequestException if the request contains
     *          invalid client parameters relating to the data source
     */
    public static jiDocumentDataSource createDataSourceInternal(HttpServletRequest request, jiLogger logger,
                                                                jiDocumentHandlingServlet servlet, boolean allowInternalURLs) throws jiInvalidClientRequestException
    {
        // retrieve document URL from request, quit if it's not specified or invalid
        String[] urlList = request.getParameterValues("originalDocURL");
        if (urlList == null)
        {
            // no document URL given
            throw new jiInvalidClientRequestException("originalDocURL parameter has not been specified");
        }
        else if (urlList.length > 1)
        {
            throw new jiInvalidClientRequestException("originalDocURL parameter has multiple values");
        }

        String docUrlStr = urlList[0];

        if (jiUtil.isEmpty(docUrlStr))
        {
            throw new jiInvalidClientRequestException("originalDocURL parameter value is empty");
        }

        // unless internal URLs are allowed, reject URLs to unredact prototypes
        if(!allowInternalURLs)
        {
            jiURLUtils.validateNotUnredactPrototypes(docUrlStr);
        }

        return new jiDefaultDocumentDataSource(null, jiURLUtils.createURI(docUrlStr, logger));
    }

    /**
     * Builds the document ID for a request
     * @return the document ID, may be <code>null</code>
     * @throws java.text.ParseException
     * @throws jiInvalidClientRequestException
     * @throws InvalidPrototypeConfigurationException
     */
    protected String buildDocId(HttpServletRequest request, jiLogger logger, jiDocumentHandlingServlet servlet,
                                jiDocumentDataSource dataSource) throws ParseException, jiInvalidClientRequestException, InvalidPrototypeConfigurationException
    {
        String matching = null;
        String[] docIds = DocIdUtil.getDocIdPrototypeAppliedValue(parentId, dataSource, servlet);
        if(docIds != null) {
            matching = DocIdUtil.getExpectedSingleSource(docIds);
        }

        if(matching == null) {
            if(isDocIdMandatory(servlet, request))
            {
                throw new jiInvalidClientRequestException("Invalid document ID specified");
            }
        }

        return matching;
    }

    protected boolean isDocIdMandatory(jiDocumentHandlingServlet servlet, HttpServletRequest request)
    {
        return servlet.isDocIdMandatory();
    }

    protected void checkDocId()
    {
        // no check by default
    }

    /**
     * @see jiViewONEStreamerRequest#setTraceModule(boolean)
     */
    public void setTraceModule(boolean traceModule)
    {
        this.traceModule = traceModule && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);
    }

    /**
     * @see ji.streamer.client.jiViewONERequest#getSessionMap()
     */
    public Map<String, Serializable> getSessionMap()
    {
        return sessionMap;
    }

    public jiDocumentConfig getDocumentConfig()
    {
        return this.config;
    }

    /**
     * get cookie
     */
    public Cookie[] getCookies()
    {
        return this.cookies;
    }

    /**
     * get a parameter from the request
     */
    public String getParameter(String name)
    {
        return parameterMap.getParameter(name);
    }


    /**
     * return logging prefix
     */
    public String getLoggingPrefix()
    {
        return this.sessionId + " " + this.remoteAddress;
    }

    /**
     * return client language
     */
    public String getLanguage()
    {
        return this.language;
    }

    /**
     * get client version
     */
    public String getClientVersionString()
    {
        return this.clientVersion;
    }

    public String getResponseType()
    {
        return responseType;
    }

    /**
     * get request type
     */
    public RequestType getRequestType()
    {
        return this.requestType;

    }
    /**
     * get document ID
     */
    public String getDocumentId()
    {
        return this.docId;
    }

    /**
     * set the response server
     */
    public void setResponseServer(jiResponseServer responseServer)
    {
        this.responseServer = responseServer;
        if (this.serverLogToClient)
        {
            this.responseServer.setLoggingToClient(true);
        }
    }

    /**
     * start and get the response server
     */
    public jiResponseServer getAndStartResponseServer()
            throws IOException
    {
        if ("text/v1-multipart-response".equals(getResponseType())) {
            final HttpServletResponse httpResponse = this.response.get();
            httpResponse.addHeader("Content-Type", "text/v1-multipart-response; charset=UTF-8");
        }
        else if("text/v1-streamer-multipart-response".equals(getResponseType())) {
            final HttpServletResponse httpResponse = this.response.get();
            httpResponse.addHeader("Content-Type", "text/v1-streamer-multipart-response; charset=UTF-8");
        }
        else if("SingleLayerMulti".equals(getResponseType())) {
            this.response.get().addHeader("Content-Type", "SingleLayerMulti; charset=UTF-8");
        } else {
            throw new RuntimeException("Invalid response type "+getResponseType());
        }
        responseServer.startResponse();
        return responseServer;
    }

    /**
     * set the validity of the request
     */
    public void setValidRequest(boolean validRequest)
    {
        this.validRequest = validRequest;
    }

    /**
     * is request valid?
     */
    public boolean isValidRequest()
    {
        return this.validRequest;
    }

    /**
     * get the render hash
     */
    public String getRenderHash()
    {
        return getRenderHash(getDocumentConfig(), getClass());
    }

    /**
     * calculate the render hash for document config and class, instance independent
     * @param config
     * @param theClass
     * @return
     */
    public static String getRenderHash(jiDocumentConfig config, Class<? extends jiViewONERequest> theClass)
    {
        if(config==null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            for(jiAbstractConfig.Config localConfig : jiDocumentConfig.STREAMER_CONFIG_PARAMETERS)
            {
                builder.append(localConfig.getName());
                if(localConfig instanceof jiAbstractConfig.IntegerConfig) {
                    builder.append(config.getInt((jiAbstractConfig.IntegerConfig) localConfig));
                } else if(localConfig instanceof jiAbstractConfig.BooleanConfig) {
                    builder.append(config.isSet((jiAbstractConfig.BooleanConfig) localConfig));
                } else {
                    throw new IllegalStateException("Programming error in STREAMER_CONFIG_PARAMETERS");
                }
            }
            builder.append(theClass.getName());
            return builder.toString();
        }
    }

    /**
     * Set internal error code, indicating the problem with this request
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Set internal error code, indicating the problem with this request
     */
    public void setErrorCode(int errorCode, String[] errorArgs)
    {
        this.errorCode = errorCode;
        this.errorArgs = errorArgs;
    }

    /**
     * Set internal error code, indicating the problem with this request
     */
    public void setErrorCode(int errorCode, int[] errorArgs)
    {
        this.errorCode = errorCode;
        this.errorArgsInt = errorArgs;
    }

    /**
     * Set the error type
     *
     * @param errorType ERROR_TYPE_* constant
     */
    public void setErrorType(int errorType)
    {
        this.errorType = errorType;
    }

    public int getErrorType()
    {
        return this.errorType;
    }

    /**
     * get localized error message
     */
    public String getLocalizedErrMsg()
    {
        return getLocalizedErrMsg(null);
    }

    /**
     * get localized error message
     */
    public String getLocalizedErrMsg(String override)
    {
        String msg = "";

        if (this.errorCode != -1)
        {
            if (this.errorArgs != null)
            {
                msg = jiServerUtil.clientLocalize(this.errorCode, this.errorArgs, this.language, override == null ? parentId
                        : override);
            }
            else
            {
                msg = jiServerUtil.clientLocalize(this.errorCode, this.errorArgsInt, this.language, override == null ? parentId
                        : override);
            }
        }

        return (msg);
    }

    public String translate(int errorCode, String[] args)
    {
        return jiServerUtil.clientLocalize(errorCode, args, this.language, parentId);
    }

    /**
     * get log string
     *
     * @param str string to be logged
     */
    protected void log(String str)
    {
        if (this.logger != null)
        {
            this.logger.log(str);
        }
    }

    private String getClientVersionString(HttpServletRequest request)
    {
        String ans = null;
        if (request != null)
        {
            ans = request.getHeader("X-Client-Version");
        }
        if (ans == null)
        {
            ans = request.getParameter("v");
        }
        return ans;
    }

    private String getClientCodebase(HttpServletRequest request)
    {
        String value = null;
        if (request != null)
        {
            value = request.getHeader("X-Client-Codebase");

            if(!jiStringUtil.isEmpty(value))
            {
                try
                {
                    value = jiQuotedPrintable.decodeString(value);
                }
                catch (IOException e)
                {
                    return null;
                }
            }
            else
            {
                value = null;
            }
        }

        return value;
    }


    private String getResponseType(HttpServletRequest request)
    {
        String ans = null;
        if (request != null)
        {
            ans = request.getHeader("X-Feedback-Type");

            if (!"SingleLayerMulti".equals(ans)) {
                ans = request.getHeader("Accept");
            }
        }
        return (ans);
    }

    public String getClientCodebase()
    {
        return clientCodebase;
    }

    public String getParentId()
    {
        return parentId;
    }

    /**
     * Utility for determining if the request content is gzip encoded.
     *
     * @return <code>true</code> if the Content-Encoding header of the
     *         request is gzip. Default value is <code>false</code>
     */
    protected boolean checkForGZippedContent(HttpServletRequest request)
    {
        boolean gzip = false;
        if(request!=null)
        {
            final String hdr = request.getHeader("Content-Encoding");
            if(hdr!=null && hdr.equalsIgnoreCase("gzip"))
            {
                gzip = true;
            }
        }

        return gzip;
    }

    protected StringBuffer addErrorReason(StringBuffer errors, String msg)
    {
        if(msg==null) {
            return errors;
        }

        if(errors==null) {
            errors = new StringBuffer();
        }
        if(errors.length()>0) {
            errors.append("\n");
        }
        errors.append(msg);

        return errors;
    }

    /**
     * Retrieve any information/parameters from the POST section
     *
     * @return StringBuffer containing all of the section data retrieved
     */
    protected StringBuffer getInputStreamData(HttpServletRequest request, boolean bGzip) throws IOException
    {
        return readStream(request.getInputStream(), bGzip);
    }

    protected StringBuffer readStream(InputStream inputStream, boolean bGzip) throws IOException
    {
        StringBuffer theString = null;

        BufferedInputStream bis = new BufferedInputStream(inputStream);
        InputStream is = bis;
        InputStream is2 = is;
        is.mark(1024);

        if (is != null)
        {
            if (bGzip)
            {
                try
                {
                    is2 = new GZIPInputStream(is);
                }
                catch (Exception e)
                {
                    // try to handle case where requestor isn't actually
                    // sending gzipped content despite header saying so
                    bis.reset();
                    log(e.getMessage()); // for debugging purposes
                }
            }

            // set up the data structures
            byte[] buf = new byte[1024*100];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead  = 0;
            while ((bytesRead = is2.read(buf)) != -1)
            {
                baos.write(buf, 0, bytesRead);
            }
            jiIOUtil.closeQuietly(is2);
            theString = new StringBuffer(new String(baos.toByteArray(), "UTF-8"));
            if(logger != null && traceModule) {
                logger.log(theString.toString());
            }
        }

        // all done
        return (theString);
    }

    public jiDocumentDataSource getDocumentDataSource()
    {
        return this.dataSource;
    }

    @Override
    public int getRenderXResolution()
    {
        return -1;
    }

    @Override
    public int getRenderYResolution()
    {
        return -1;
    }

    @Override
    public Map<String, List<String>> getHeaders()
    {
        return headers;
    }

    @Override
    public HttpServletRequest getHttpRequest()
    {
        return request.get();
    }

    @Override
    public HttpServletResponse getHttpResponse()
    {
        return response.get();
    }

    public void releaseThreadLocals() {
        request.remove();
        response.remove();
    }

    /**
     * Ends the use of this request: releases its thread locals.
     */
    public void close() {
        releaseThreadLocals();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(getClass().getCanonicalName()+":  ");
        builder.append("docid=").append(docId);
        return builder.toString();
    }

    public static Map<String,Serializable> createUnmodifiableSessionMap(HttpSession session)
    {
        Map<String,Serializable> map = new HashMap<String,Serializable>();

        if(session!=null) {
            Enumeration enu = session.getAttributeNames();
            while(enu.hasMoreElements())
            {
                String name = (String)enu.nextElement();
                Object value = session.getAttribute(name);
                if(value instanceof Serializable) {
                    map.put(name, (Serializable)value);
                }
            }
        }

        return map;
    }

    /**
     * Retrieves the document configuration parameters sent from the client
     * @return configuration parameters, {@code null} if no parameters were sent
     */
    public Map<String, String> getRawConfig()
    {
        return rawConfig;
    }

    public static String getClientId(Map<String, List<String>> headers, String clientId)
    {
        String clientIdFromHeader = getClientIdFromHeaders(headers);
        if (clientIdFromHeader == null)
        {
            return clientId;
        }
        else
        {
            return clientIdFromHeader;
        }
    }

    private static String getClientIdFromHeaders(Map<String, List<String>> headers)
    {
        List<String> valueStrings = headers.get("X-CId");
        String value = null;
        if(valueStrings != null && !valueStrings.isEmpty()) {
            value = valueStrings.get(0);
        }
        return value;
    }

    /**
     * get the client id
     */
    public static String getClientId(Map<String, List<String>> headers, jiParameterMap parms)
    {
        String clientIdFromHeader = getClientIdFromHeaders(headers);

        if (clientIdFromHeader == null)
        {
            return parms.getParameter("X-CId");
        }
        else
        {
            return clientIdFromHeader;
        }
    }

    public ClientTypeEnum getClientType()
    {
        return ClientTypeEnum.UNSET;
    }


}

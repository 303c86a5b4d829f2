package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.net.jiURLEncoder;
import ji.printer.jiPrintSettings;
import ji.server.request.PayLoadSizeException;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServletPropertyUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Abstract class for AJAX/ HTML5 Streamer Requests.
 */
public abstract class AbstractHTMLViewerStreamerRequest extends jiDefaultStreamerRequest implements ViewONERenderCreationRequest {

    private final boolean isAnnotationRequest;
    private final boolean docNParameterRequest;
    private final boolean post, showAnnotations, isAnnotationResourceRequest;
    private final String clientId;
    private final String localClientId;
    private final int tileOp;
    private final static int
            TILEOP_CONFIG = 0x1,
            TILEOP_DATASOURCE = 0x2,
            TILEOP_LICENSE = 0x4,
            TILEOP_REGISTRATION = 0x8;

    private final String clientConfigHash;
    private final String clientDocumentHash;
    private URL clientCodebase;
    private final jiPrintSettings printSettings;

    private final int renderXDpi, renderYDpi;
    private final String xmlData;
    private String dataContentType;

    private Map<String, String> rawConfig;

    private final boolean imgRequest;

    /**
     * Constructor.
     *
     * @param request Input HttpServletRequest.
     * @param response Output Response.
     * @param logger the jiLogger to which to send logging messages.
     * @param servlet the jiDocumentHandlingServlet handling this streamer
     * request.
     * @throws jiInvalidClientRequestException if the client request is invalid.
     * @throws ParseException if the streamer request or document config cannot
     * be parsed.
     * @throws InvalidPrototypeConfigurationException if an error occurs with
     * initialization.
     */
    public AbstractHTMLViewerStreamerRequest(HttpServletRequest request, HttpServletResponse response,
            jiLogger logger, jiDocumentHandlingServlet servlet)
            throws jiInvalidClientRequestException, ParseException, InvalidPrototypeConfigurationException, PayLoadSizeException {
        super(request, response, logger, servlet, false);

        // A non-numeric "sa" value makes Integer.parseInt throw NumberFormatException out of the
        // constructor; only the value 1 turns annotations on, any other number leaves them off.
        if (request.getParameter("sa") != null) {
            showAnnotations = Integer.parseInt(request.getParameter("sa")) == 1;
        } else {
            showAnnotations = false;
        }

        // Only the exact string "1" marks an img request; "true" or "01" do not.
        imgRequest = "1".equals(request.getParameter("img"));

        docNParameterRequest = request.getParameter("docn") != null;
        isAnnotationRequest = request.getParameter("annot") != null;
        isAnnotationResourceRequest = request.getParameter("annotres") != null;

        // The client ID comes from the headers and parameter map the superclass constructor has
        // already captured, so this must run after super().
        clientId = jiDefaultStreamerRequest.getClientId(headers, parameterMap);

        // Each client hash value prefers the header and falls back to a request parameter of the
        // same name; when both are missing the field stays null.
        String lcId = request.getHeader("X-LCId"); // local client ID
        if (lcId == null) {
            lcId = request.getParameter("X-LCId");
        }
        localClientId = lcId;

        String cch = request.getHeader("X-CCH");
        if (cch == null) {
            cch = request.getParameter("X-CCH");
        }
        this.clientConfigHash = cch;

        String cdh = request.getHeader("X-CDH");
        if (cdh == null) {
            cdh = request.getParameter("X-CDH");
        }
        this.clientDocumentHash = cdh;

        {
            // The flags are found by substring, not by token, so one "tileop" value can set
            // several bits at once: "reg,cfg" gives 0x8 | 0x1 = 0x9. Any value that contains none
            // of the four markers, such as "ping" or "grabImage", leaves tileOp at 0.
            String tileOpStr = request.getParameter("tileop");
            int tileOp = 0;
            if (tileOpStr != null) {
                tileOp |= tileOpStr.contains("reg") ? TILEOP_REGISTRATION : 0;
                tileOp |= tileOpStr.contains("cfg") ? TILEOP_CONFIG : 0;
                tileOp |= tileOpStr.contains("ds") ? TILEOP_DATASOURCE : 0;
                tileOp |= tileOpStr.contains("lic") ? TILEOP_LICENSE : 0;

            }
            this.tileOp = tileOp;
        }

        this.post = (request.getParameter("post") != null);
        printSettings = new jiPrintSettings(request);

        // The default render DPI is 300 when the property is unset, and the bound of 50 keeps it
        // at 50 or more. Explicit "rxr" and "ryr" values skip that bound; a fractional value is
        // rounded, so "149.5" gives 150.
        int defaultRenderDpi = jiPropertyUtil.getInt(servlet.getConfigurationProperties(), "VectorDocumentRenderDpi", jiServletPropertyUtil.DEFAULT_VECTOR_DOCUMENT_RENDER_DPI, null, jiServletPropertyUtil.MIN_VECTOR_DOCUMENT_DPI, null);
        if (request.getParameter("rxr") != null) {
            this.renderXDpi = Math.round(Float.parseFloat(request.getParameter("rxr")));
        } else {
            this.renderXDpi = defaultRenderDpi;
        }
        if (request.getParameter("ryr") != null) {
            this.renderYDpi = Math.round(Float.parseFloat(request.getParameter("ryr")));
        } else {
            this.renderYDpi = defaultRenderDpi;
        }

        // An IOException while reading the body leaves xmlData null, and dataContentType then
        // stays unset as well; it is assigned only after the body was read.
        String xmlString;
        try {
            xmlString = getInputStreamData(request, checkForGZippedContent(request)).toString();
            this.dataContentType = request.getContentType();
        } catch (IOException ioe) {
            xmlString = null;
        }
        xmlData = xmlString;

    }

    /**
     * Returning null means this request type takes no document config from X-headers; the config
     * is supplied later through setDocumentConfig.
     */
    @Override
    protected Map<String, String> parseXDocumentConfigHeaders(HttpServletRequest request) {
        return null;
    }

    @Override
    protected jiDocumentDataSource createDataSource(
            HttpServletRequest req,
            jiLogger logger,
            jiDocumentHandlingServlet servlet,
            boolean existingDatasourceFoundElsewhere)
            throws jiInvalidClientRequestException {
        // The data source is not built from the request here; a caller must supply it through
        // setDataSource.
        return null; // do nothing
    }

    @Override
    public LicenseProvider.LicenseType getLicenseType() {
        return LicenseProvider.BuiltinLicenseType.VIRTUAL;
    }

    /**
     * Set the document data source.
     *
     * @param dataSource the jiDocumentDataSource.
     */
    public void setDataSource(jiDocumentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Get the data contained in the input stream of the HttpServletRequest.
     *
     * @param req Request
     * @param useGZip tells whether to apply the GZIP filter.
     * @return the InputStream contents as a StringBuffer.
     * @throws IOException for I/O errors.
     */
    @Override
    protected StringBuffer getInputStreamData(HttpServletRequest req, boolean useGZip)
            throws IOException {
        // Servlet containers parse form-encoded bodies into parameters, so the body stream may
        // already be consumed. The parameters are therefore rebuilt into a "name=value&" string.
        // Every value is HTML-encoded, the string always ends with a trailing "&", and the
        // query-string parameters are mixed in with the body ones.
        String contentType = req.getContentType();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            StringBuffer sb = new StringBuffer();
            Enumeration eParams = req.getParameterNames();
            while (eParams.hasMoreElements()) {
                String paramName = (String) eParams.nextElement();
                String[] paramValues = req.getParameterValues(paramName);
                int vindex = 0;
                try {
                    // One pair is appended per value, so a parameter that appears twice is written
                    // twice.
                    for (; vindex < paramValues.length; vindex++) {
                        sb.append(paramName).append("=");
                        sb.append(jiURLEncoder.getHtmlEncoded(paramValues[vindex], "UTF-8", false, false));
                        sb.append("&");
                    }
                } catch (Exception uee) {
                    String msg = "Encoding error for paramName=" + paramName;
                    throw new IOException(msg);
                }
            }

            // getBytes() uses the platform default charset.
            byte[] b = sb.toString().getBytes();

            return super.readStream(new ByteArrayInputStream(b), false); // no gzip for these params
        }

        return super.readStream(req.getInputStream(), useGZip);
    }

    /**
     * A request for an annotation.
     *
     * @return <code>true</code> if an annotation request,
     * <code>false</code> otherwise.
     */
    public boolean getIsAnnotationRequest() {
        return isAnnotationRequest;
    }

    /**
     * Request is to get the document n parameter.
     *
     * @return True if the given docn parameter is set in the request (it's
     * value is ignored)
     */
    public boolean isDocNParameterRequest() {
        return docNParameterRequest;
    }

    /**
     * A request for an annotation resource.
     *
     * @return <code>true</code> if an annotation resource request,
     * <code>false</code> otherwise.
     */
    public boolean getIsAnnotationResourceRequest() {
        return isAnnotationResourceRequest;
    }

    /**
     * Get the user ID.
     *
     * @return User ID retrieved from the document configuration.
     */
    public String getUserId() {
        return this.getDocumentConfig().getStr(jiDocumentConfig.USERID);
    }

    /**
     * Is the user an administrator.
     *
     * @return <code>true</code> if the user is an administrator.
     */
    public boolean isUserAdmin() {
        return this.getDocumentConfig().isSet(jiDocumentConfig.USER_ADMIN);
    }

    /**
     * Get the target scale.
     *
     * @return The target scale.
     */
    public String getTargetScale() {
        return getParameter("ts");
    }

    /**
     * Get the target width.
     *
     * @return The target width.
     */
    public int getTargetWidth() {
        // The target and tile getters throw NumberFormatException when their parameter is missing
        // or not an integer; callers should read them only for tile requests.
        return Integer.parseInt(getParameter("tw"));
    }

    /**
     * Get the target height.
     *
     * @return The target height.
     */
    public int getTargetHeight() {
        return Integer.parseInt(getParameter("th"));
    }

    /**
     * Get the tile start X.
     *
     * @return The tile start X value.
     */
    public int getTileStartX() {
        return Integer.parseInt(getParameter("x"));
    }

    /**
     * Get the tile start Y.
     *
     * @return The tile start Y value.
     */
    public int getTileStartY() {
        return Integer.parseInt(getParameter("y"));
    }

    /**
     * Get the page to return.
     *
     * @return The selected page name.
     */
    public String getPageName() {
        return getParameter("PAGE_NAME");
    }

    /**
     * Get the zoom level.
     *
     * @return the zoom level.
     */
    public double getZoomLevel() {
        String ts = getParameter("ts");
        // A missing or non-numeric "ts" gives a zoom of 1.
        if (jiUtil.isNumber(ts)) {
            return Double.parseDouble(ts);
        }
        return 1.;
    }

    /**
     * Obtain the image width.
     *
     * @return The image width.
     */
    public int getImageWidth() {
        // A missing or unparseable width or height gives 0.
        return jiUtil.parseInt(getParameter("w"), 0);
    }

    /**
     * Obtain the image height.
     *
     * @return The image height.
     */
    public int getImageHeight() {
        return jiUtil.parseInt(getParameter("h"), 0);
    }

    /**
     * Get the DPI.
     *
     * @return the dots-per-inch value specified in the request. Defaults to 200
     * if none specified.
     */
    public int getDpi() {
        String dpi = getParameter("DPI");
        if (jiUtil.isNumber(dpi)) {
            return Integer.parseInt(dpi);
        }
        return 200;
    }

    @Override
    public int getRenderXResolution() {
        return renderXDpi;
    }

    @Override
    public int getRenderYResolution() {
        return renderYDpi;
    }

    /**
     * A missing or non-integer "iv" means no inversion; any nonzero integer turns it on.
     */
    public boolean getInvert() {
        String invertParam = getParameter("iv");
        try {
            int invertInt = Integer.parseInt(invertParam);
            return invertInt != 0;
        } catch (NumberFormatException nfe) {
            // no inversion parameter specified
        }
        return false;
    }

    /**
     * Get the mode for midtone enhancement.
     *
     * @return the mode for midtone enhancement, 0 if none specified.
     */
    public int getEnhanceMode() {

        String enhMode = getParameter("enh");

        // A missing or non-integer "enh" gives mode 0; the trace message calls that mode auto.
        try {
            return Integer.parseInt(enhMode);
        } catch (NumberFormatException nfe) {
            // no enhance mode specified
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER)) {
                log("No enhance mode specified. Defaulting to auto.");
            }
        }
        return 0;
    }

    /**
     * Is this a metadata request for all pages.
     *
     * @return <code>true</code> if this is a metadata request,
     * <code>false</code> otherwise.
     */
    public boolean isMetaDataRequest() {
        String onePageMetaDataRequest = getParameter("info");
        return "true".equalsIgnoreCase(onePageMetaDataRequest);
    }

    public boolean isAnnotationPostRequest() {
        return post;
    }

    /**
     * Annotation-resource, annotation-post and ping requests still count as tile requests unless
     * one of the three checked flags is also set.
     */
    public boolean isTileRequest() {
        return (!isMetaDataRequest()) && (!isAnnotationRequest) && (!isDocNParameterRequest());
    }

    public boolean isShowAnnotationsOnPrint() {
        return showAnnotations;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public String getLocalClientId() {
        return localClientId;
    }

    public boolean isRequestingRegistration() {
        return (this.tileOp & TILEOP_REGISTRATION) == TILEOP_REGISTRATION;
    }

    public boolean isRequestingConfig() {
        return (this.tileOp & TILEOP_CONFIG) == TILEOP_CONFIG;
    }

    public boolean isRequestingDataSource() {
        return (this.tileOp & TILEOP_DATASOURCE) == TILEOP_DATASOURCE;
    }

    public boolean isRequestingLicense() {
        return (this.tileOp & TILEOP_LICENSE) == TILEOP_LICENSE;
    }

    public String getClientConfigHash() {
        return clientConfigHash;
    }

    public String getClientDocumentHash() {
        return clientDocumentHash;
    }

    /**
     * Callers must not pass a null map, since Collections.unmodifiableMap throws on null. The
     * wrapper only blocks writes through getRawConfig; changes made through the caller's map stay
     * visible.
     */
    public void setDocumentConfig(jiDocumentConfig config, Map<String, String> rawConfig) {
        this.config = config;
        this.rawConfig = Collections.unmodifiableMap(rawConfig);
    }

    @Override
    public Map<String, String> getRawConfig() {
        return this.rawConfig;
    }

    public URL getCodebase() {
        return clientCodebase;
    }

    public void setCodebase(URL clientCodebase) {
        this.clientCodebase = clientCodebase;
    }

    public jiPrintSettings getPrintSettings() {
        return printSettings;
    }

    /**
     * Is this a ping request.
     *
     * @return True if a ping request
     */
    public boolean isPing() {
        // Ping and grabImage match the whole "tileop" value, ignoring case, unlike the substring
        // flags parsed in the constructor.
        return "ping".equalsIgnoreCase(getParameter("tileop"));
    }

    /**
     * If the viewer is asking to grab the entire document as a single image.
     *
     * @return True if the tileop parameter is grabImage.
     */
    public boolean isGrabImageRequest() {
        return "grabImage".equalsIgnoreCase(getParameter("tileop"));
    }

    public String getAnnotationData() {
        return getXmlData();
    }

    public String getFilterConfigHash() {
        return getParameter("fch");
    }

    @Override
    public ClientTypeEnum getClientType() {
        return ClientTypeEnum.VIRTUAL;
    }

    /**
     * Get the data read from the request body.
     *
     * @return the xmlData
     */
    public String getXmlData() {
        return xmlData;
    }

    public String getDataContentType() {
        return dataContentType;
    }

    public void setDocumentId(String docId) {
        this.docId = docId;
    }

    /**
     * Tells if this request is an img request from the HTML viewer.
     *
     * @return True if this is an img request out of the HTML viewer.
     */
    public boolean isImgRequest() {
        return this.imgRequest;
    }

}

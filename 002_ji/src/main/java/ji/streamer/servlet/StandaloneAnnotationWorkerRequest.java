/*
 * Reads a worker request whose settings arrive as an XML body rather than as servlet parameters.
 * The constructor takes a client id and a one-letter client type from headers or parameters.
 * configRequestType reads the body, gzipped or not, and parseXML hands it to the subclass's
 * delegate, which yields the annotation data, config, user id and admin flag. The client type
 * selects the license type, and the request is valid only when that type is set.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.datasource.jiDocumentDataSourceFactory;
import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.streamer.client.RequestType;
import ji.util.jiConfig;

import valritor.logging.jiLogManager;

/**
 * Worker request that takes the XML data as input instead of the servlet
 * parameters
 * 
 */
public abstract class StandaloneAnnotationWorkerRequest extends jiDefaultStreamerRequest implements ViewONERenderCreationRequest {

    protected String annotationData;
    protected boolean isUserAdmin;
    protected String userId;
    protected jiConfig docConfig;
    private String xmlData;
    private final String clientId;
    private final ClientTypeEnum clientType;
    protected WorkerRequestDelegate delegate;
    private boolean statusrequest;

    public StandaloneAnnotationWorkerRequest(HttpServletRequest request, HttpServletResponse response, jiLogger logIn,
            jiDocumentHandlingServlet servlet, boolean validateDocId) throws Exception {
        super(request, response, logIn, servlet, validateDocId);

        // Client ID is read from the header, or else from the parameters list
        String id = request.getHeader("X-CId");
        // The header wins; the parameter is read only when no X-CId header is sent, and clientId
        // stays null if neither exists.
        if (id == null) {
            // checking it as a parameter.
            id = request.getParameter("X-CId");
        }
        clientId = id;

        // client type can be sent as header
        String cl = request.getHeader("cl");
        if (cl == null) {
            // client type can also be sent as url parameter
            cl = request.getParameter("cl");
        }

        // "a" gives APPLET, "v" VIRTUAL and "p" PRINT; a missing or any other value gives UNSET,
        // so isValidRequest is false and getLicenseType returns null. Matching is case-sensitive,
        // so "A" gives UNSET.
        if (cl == null) {
            clientType = ClientTypeEnum.UNSET;
        } else if (cl.equals("a")) {
            clientType = ClientTypeEnum.APPLET;
        } else if (cl.equals("v")) {
            clientType = ClientTypeEnum.VIRTUAL;
        } else if (cl.equals("p")) {
            clientType = ClientTypeEnum.PRINT;
        } else {
            clientType = ClientTypeEnum.UNSET;
        }

    }

    /**
     * Returns null, so no config is taken from headers; this request type gets its config from the
     * XML body.
     */
    @Override
    protected Map<String, String> parseXDocumentConfigHeaders(HttpServletRequest request) {
        // No header operations
        return null;
    }

    @Override
    protected boolean isDocIdMandatory(jiDocumentHandlingServlet servlet, HttpServletRequest request) {
        // statusrequest is set in configRequestType; a status poll never needs a doc id, even when
        // the servlet requires one.
        return servlet.isDocIdMandatory() && !statusrequest;
    }

    @Override
    protected RequestType configRequestType(HttpServletRequest request, jiDocumentHandlingServlet servlet) throws jiInvalidClientRequestException, PayLoadSizeException {
        try {
            // A workerid parameter with any value marks a status poll, for which the body is
            // neither read nor parsed.
            statusrequest = request.getParameter("workerid") != null;
            if (!statusrequest) {
                boolean gZipped = checkForGZippedContent(request);
                StringBuilder builder = new StringBuilder(getInputStreamData(request, gZipped));
                setOverrideXMLData(builder.toString());
            }
        } catch (PayLoadSizeException e) {
            // Rethrown as is so an oversized body reaches the caller as a size error; other IO
            // errors are only logged, and processing goes on to parseXML.
            throw e;
        } catch (IOException e) {
            jiLogManager.handleException(getParentId(), e);
        }
        
        if (!statusrequest) {
            try {
                parseXML(servlet);
            } catch (Exception e) {
                // Any parse failure, including one raised inside the delegate, is reported as an
                // invalid client request with its cause kept.
                throw new jiInvalidClientRequestException("Unable to parse request", e);
            }
        }
        return RequestType.REQUEST_TYPE_NOT_SET;
    }

    @Override
    protected jiDocumentDataSource createDataSource(HttpServletRequest request, jiLogger logIn, jiDocumentHandlingServlet servlet,
            boolean requireCachedDocumentConfig) {

        // this form of caching doesnt use servlet data.

        jiConfig config = null;
        // With no delegate or no parsed config, null is returned instead of a data source. The
        // network trace logger is passed only while TRACE_NET tracing is on.
        if (getDelegate() != null) {
            config = getDelegate().getConfig();
        }
        if (config != null) {
            return jiDocumentDataSourceFactory.create(config.getCodebase(), getDelegate(), jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ? logIn : null,
                    logIn, requireCachedDocumentConfig);
        } else {
            return null;
        }
    }

    /**
     * @return the delegate that parses the request XML
     */
    protected abstract WorkerRequestDelegate getDelegate();

    /**
     * @see ji.streamer.servlet.jiDefaultStreamerRequest#getDocumentConfig()
     */
    @Override
    public jiDocumentConfig getDocumentConfig() {
        // Starts from the parent's config and copies in the one parsed from the XML. It reads the
        // delegate field directly, so getDelegate must already have run.
        jiDocumentConfig config = super.getDocumentConfig();
        config.copyFrom(delegate.getConfig());
        return config;
    }

    protected void setOverrideXMLData(String data) {
        xmlData = data;
    }

    public String getXMLRequestData() {
        return xmlData;
    }

    @Override
    public String getClientId() {
        return clientId;
    }
    
    @Override
    public ClientTypeEnum getClientType(){
        return clientType;
    }


    @Override
    public final LicenseProvider.LicenseType getLicenseType() {
        // Only VIRTUAL, APPLET and PRINT map to a license, with APPLET using the PRO_SERVER
        // license; UNSET falls through to null.
        switch (getClientType()) {
        
        case VIRTUAL:
          return LicenseProvider.BuiltinLicenseType.VIRTUAL;
          
        case APPLET:
          return LicenseProvider.BuiltinLicenseType.PRO_SERVER;
          
        case PRINT:
          return LicenseProvider.BuiltinLicenseType.PRINT;
        }
        return null;
    }

    @Override
    public boolean isValidRequest() {
        return super.isValidRequest() && clientType != ClientTypeEnum.UNSET;
    }

    /**
     * Method used to create and parse the XML.
     * 
     * @param servlet
     *            the servlet for which parsing is done.
     */
    protected void parseXML(jiDocumentHandlingServlet servlet) throws Exception {
        // The delegate must parse first, because the annotation data and config are read from it
        // afterwards.
        getDelegate().parseXML(servlet, getXMLRequestData());
        annotationData = getDelegate().getAnnotationData();
        docConfig = getDelegate().getConfig();

        // With no parsed config, userId and isUserAdmin keep their earlier values, null and false
        // if never set.
        if (docConfig != null) {
            userId = docConfig.getStr(jiDocumentConfig.USERID);
            isUserAdmin = docConfig.isSet(jiDocumentConfig.USER_ADMIN);
        }
    }
    
    @Override
    public Map<String, String> getRawConfig() {
        return delegate.getRawConfig();
    }
}

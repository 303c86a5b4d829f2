/*
 * Wraps an HTTP control request whose arguments arrive either in a multipart body, read through
 * jiMultipartReceiver, or in the query string. The constructor resolves the response type and
 * builds the matching jiMultipartResponse writer once. getResponseType and getOpMethod both prefer
 * the multipart value and fall back to the query parameters. close closes the receiver and then
 * releases the thread locals.
 */
package ji.server.control;

import com.ibm.dv.server.LicenseProvider;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.net.multipart.jiContentHandlerFactory;
import ji.net.multipart.jiMultipartNullResponse;
import ji.net.multipart.jiMultipartReceiver;
import ji.net.multipart.jiMultipartResponse;
import ji.net.multipart.jiMultipartResponseDispatcher;
import ji.net.multipart.jiMultipartXMLResponse;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.servlet.jiDefaultStreamerRequest;
import ji.streamer.servlet.jiDocumentHandlingServlet;

import valritor.util.jiBaseUtil;

/**
 * Represents a control request.
 */
public class ViewOneMimeControlRequest extends jiDefaultStreamerRequest {

    private final jiMultipartReceiver multipartReceiver;
    private final jiMultipartResponse multipartResponse;    
    // could be html, xml or empty
    private final String queryResponseType;
    private final String queryOp;
    
    public ViewOneMimeControlRequest(String encoding,
                                HttpServletRequest Hrequest,
                                HttpServletResponse Hresponse,
                                jiLogger logger,
                                boolean isHtml,
                                jiMultipartReceiver multipartReceiver,
                                jiContentHandlerFactory factory,
                                jiDocumentHandlingServlet servlet)
    throws jiInvalidClientRequestException, ParseException,
            ServletException,InvalidPrototypeConfigurationException, IOException {
        
        // isHtml is ignored; the base class always gets false
        super(Hrequest, Hresponse, logger, servlet, false);
        this.multipartReceiver = multipartReceiver;
        this.queryResponseType = Hrequest.getParameter("clienttype");
        // The op from the query string, normalised, kept as the fallback for getOpMethod.
        this.queryOp = jiMultipartReceiver.getOpMethod(Hrequest.getParameter("op"));
        
        // The overridden getResponseType reads multipartReceiver and queryResponseType, so both
        // fields must be assigned before this call.
        String stype = getResponseType();
        
        if("empty".equals(stype)) {
            multipartResponse = new jiMultipartNullResponse(encoding, logger, Hresponse);
            
        } else if("multipart/form-data".equals(stype)) {
            multipartResponse = new jiMultipartResponse(
                                        encoding, factory, logger, Hresponse);

        } else if("html".equals(stype) || 
                    (stype != null && stype.indexOf("text/html") != -1)) {
            multipartResponse = new jiMultipartResponseDispatcher(
                                        encoding, logger, Hrequest, Hresponse);
            String client = this.multipartReceiver.getFormData().getParameterValue("clienttype");
            multipartResponse.setFormName(this.multipartReceiver.getOpMethod());
            multipartResponse.setViewFormat(client);
            
        } else if("xml".equals(stype) || (stype != null && stype.indexOf("text/xml") != -1)) {
            multipartResponse = new jiMultipartXMLResponse(
                    encoding, logger, Hresponse);
        } else {
            // Unrecognised types fail the construction of the request, and so does null when no
            // source supplies a type.
            throw new IllegalArgumentException("Invalid response type " + stype);
        }  
    }

    protected jiDocumentDataSource createDataSource(
                                HttpServletRequest request,
                                jiLogger logger,
                                jiDocumentHandlingServlet servlet,
                                boolean closeDataSource) 
    throws jiInvalidClientRequestException {
        // does nothing
        return null;
    }
    
    /**
     * Resolution order is the multipart client type, then the query clienttype, then the base
     * class. An IOException from the receiver is swallowed and treated as no value.
     */
    @Override
    public String getResponseType() {
        String stype = null;
        try {
            stype = this.multipartReceiver.getClientType();
        } catch (IOException e) {
        }
        
        if(stype == null) {
            stype = queryResponseType;
        }
        
        if(stype == null) {
            stype = super.getResponseType();
        }
        
        return stype;
    }
    
    public jiMultipartReceiver getMultipartReciever() {
        return multipartReceiver;
    }

    public jiMultipartResponse getMultipartResponse() {
        return multipartResponse;
    }

    /**
     * The body's op wins. One that jiBaseUtil.isEmpty rejects falls back to the query op resolved
     * in the constructor.
     */
    public String getOpMethod() throws IOException {
        String op = multipartReceiver.getOpMethod();
    	if (jiBaseUtil.isEmpty(op)){
    		op = queryOp;
    	}
        
    	return op;
    }
    
    @Override
    public LicenseProvider.LicenseType getLicenseType() {
    	return null;
    }
    
    @Override
    public void close() {
        if(multipartReceiver != null) {
            multipartReceiver.close();
        }
        releaseThreadLocals();
    }
}

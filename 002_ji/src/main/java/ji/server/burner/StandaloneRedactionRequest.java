/*
 * Adapts an annotation worker request so it works as a burner request for standalone redaction. It
 * uses a RedactionRequestDelegate to classify the incoming request. Requests with no type, or
 * complete-document requests, are turned into single-file burns. The XML payload is exposed
 * through getXMLRequest.
 */
package ji.server.burner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiViewONEBurnerRequest;
import ji.streamer.servlet.RedactionRequestDelegate;
import ji.streamer.servlet.StandaloneAnnotationWorkerRequest;
import ji.streamer.servlet.jiDocumentHandlingServlet;
import valritor.res.jiMsgConstants;

public class StandaloneRedactionRequest extends StandaloneAnnotationWorkerRequest implements jiViewONEBurnerRequest {
	public StandaloneRedactionRequest(jiDocumentHandlingServlet servlet, HttpServletRequest myRequest, HttpServletResponse myResponse, jiLogger logger, boolean fromInternal) throws Exception {
		super(myRequest, myResponse, logger, servlet, fromInternal);
	}
	
	@Override
	protected RedactionRequestDelegate getDelegate() {
		// Assumes the delegate is a RedactionRequestDelegate; configRequestType creates one when
		// none is set.
		return (RedactionRequestDelegate) delegate;
	}
	
	@Override
	protected RequestType configRequestType(HttpServletRequest req, jiDocumentHandlingServlet servlet) throws jiInvalidClientRequestException, PayLoadSizeException {
		// The delegate is created lazily here and configured before the superclass classifies the
		// request, so the superclass sees the delegate's setup.
		if (delegate == null) {
			delegate = new RedactionRequestDelegate(servlet, this, logger);
		}	
		
		getDelegate().configRequestType(req);
		
		RequestType objtype = super.configRequestType(req, servlet);
		
		// A request with no type, or a complete-document request, is treated as a valid
		// single-file burn; BURN_FAILED_STR is the error code kept for that request.
		if (objtype == RequestType.REQUEST_TYPE_NOT_SET || objtype == RequestType.REQUEST_COMPLETE_DOC) {
			errorCode = jiMsgConstants.BURN_FAILED_STR;
			validRequest = true;
			objtype = RequestType.REQUEST_BURN_SINGLE_FILE_DOC;
		}
		
		return objtype;
	}

	@Override
	public String getXMLRequest() {
		// Returns the request's XML data, which the burner reads as its redaction instructions.
		return super.getXMLRequestData();
	}

}

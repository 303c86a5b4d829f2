package ji.streamer.servlet;

import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.server.util.InvalidPrototypeConfigurationException;

/**
 * This class represents the client information that is required for the Streamer to fulfill a request.
 * <p>
 * It determines the type of request from the HttpServletRequest and populates the fields necessary. It uses
 * "raw" input from the HTTP request given to it at construction time and formulates a valid request from it,
 * or throws an error
 */
public class HTMLViewerStreamerRequest extends AbstractHTMLViewerStreamerRequest {
	/**
	 * All request parsing and validation happen in the superclass constructor.
	 */
	public HTMLViewerStreamerRequest(HttpServletRequest httpReq, HttpServletResponse httpResp, jiLogger jiLog, jiDocumentHandlingServlet servlet) throws jiInvalidClientRequestException, ParseException, InvalidPrototypeConfigurationException, PayLoadSizeException {
		super(httpReq, httpResp, jiLog, servlet);
	}
}

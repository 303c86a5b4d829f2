/*
 * Streamer request for HTML viewer annotation resources, differing from its base class only in how
 * it builds the document data source.
 */
package ji.streamer.servlet;

import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.server.util.InvalidPrototypeConfigurationException;

public class HTMLViewerAnnotationResourceRequest extends AbstractHTMLViewerStreamerRequest {

	public HTMLViewerAnnotationResourceRequest(HttpServletRequest httpReq, HttpServletResponse httpResp, jiLogger jiLog, jiDocumentHandlingServlet servlet) throws jiInvalidClientRequestException, ParseException, InvalidPrototypeConfigurationException, PayLoadSizeException {
		super(httpReq, httpResp, jiLog, servlet);
	}

	/**
	 * Passes its arguments straight to the base class's createDataSourceInternal, so both request
	 * kinds build the data source the same way.
	 */
	@Override
	protected jiDocumentDataSource createDataSource(HttpServletRequest httpRequest, jiLogger jiLog, jiDocumentHandlingServlet servlet, boolean usePreambleStatistics) throws jiInvalidClientRequestException {
		return createDataSourceInternal(httpRequest, jiLog, servlet, usePreambleStatistics);
	}

}

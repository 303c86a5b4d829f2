/*
 * Runs a standalone doc builder request through the alternative annotation worker request flow
 * without any document id. buildDocId returns null and the id is declared optional. The work goes
 * to a DocBuilderRequestDelegate that is created on first use, and getOutputs returns that
 * delegate's results.
 */
package com.ibm.dv.server.docbuilder;

import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.net.jiInvalidClientRequestException;
import ji.streamer.servlet.StandaloneAlternativeAnnotationWorkerRequest;
import ji.streamer.servlet.jiDocumentHandlingServlet;

public class StandaloneDocBuilderRequest extends StandaloneAlternativeAnnotationWorkerRequest {
	public StandaloneDocBuilderRequest(HttpServletRequest request, HttpServletResponse response, jiLogger logger, jiDocumentHandlingServlet servlet) throws Exception {
		super(request, response, logger, servlet);
	}

	@Override
	protected String buildDocId(HttpServletRequest request, jiLogger logger, jiDocumentHandlingServlet servlet, jiDocumentDataSource ds)
			throws ParseException, jiInvalidClientRequestException {
		// No document id is taken from the request.
		return null;
	}

	@Override
	protected boolean isDocIdMandatory(jiDocumentHandlingServlet servlet, HttpServletRequest request) {
		return false;
	}

	@Override
	protected DocBuilderRequestDelegate getDelegate() {
		// Built once with the parent id and logger, then reused on later calls.
		if (delegate == null) {
			delegate = new DocBuilderRequestDelegate(getParentId(), logger);
		}
		// The cast relies on the inherited delegate field holding a DocBuilderRequestDelegate.
		return (DocBuilderRequestDelegate) delegate;
	}

	public List<DocBuilderViewInfo> getOutputs() {
		return getDelegate().getOutputs();
	}
}

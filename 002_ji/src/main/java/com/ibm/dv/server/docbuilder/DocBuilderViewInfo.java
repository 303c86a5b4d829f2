/*
 * Describes one requested DocBuilder output (id, type, mime type, label) from the inherited
 * fields, and adds an uploader for delivering the result. The uploader is created separately
 * through UploaderFactory from the servlet request context.
 */
package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.DocModelViewInfo;
import com.ibm.dv.server.uploader.Uploader;
import com.ibm.dv.server.uploader.UploaderFactory;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.util.jiURLRemapper;
import ji.streamer.client.jiViewONERequest;

public class DocBuilderViewInfo extends DocModelViewInfo {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until createUploader has been called, so getUploader returns null before then.
	 */
	private Uploader uploader;

	public DocBuilderViewInfo(String id, String type, String mimeType, String label) {
		super(id, type, mimeType, label);
	}

	public Uploader getUploader() {
		return uploader;
	}

	public void createUploader(
		ViewOneInternalUploadServlet handler,
	    HttpServletRequest request, 
	    jiViewONERequest viewoneRequest, 
	    ServletContext servletContext,
	    String uploadDir, 
	    jiURLRemapper urlRemapper, 
	    jiLogger logger,
	    HttpServletResponse res
	) throws IOException {
		// The response is listed last among this method's parameters but is passed third to the
		// factory.
		this.uploader = UploaderFactory.createUploader(handler, request, res, viewoneRequest, servletContext, uploadDir, urlRemapper, logger);
	}
}

package com.ibm.dv.server.uploader.url;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

import ji.logging.jiLogger;
import ji.streamer.servlet.DocInfoManager;

/**
 * URL stream handler that opens an UploadUrlConnection for each URL.
 */
public class UploadUrlHandler extends URLStreamHandler{
	
	/**
	 * Shared by every connection this handler opens.
	 */
	private final DocInfoManager docInfoManager;
	private final jiLogger logger;
	private final Map<String,Serializable> contextData;
			
	/**
	 * Creates a handler whose connections use the given doc info manager, context data and logger.
	 *
	 * @param docInfoManager the doc info manager
	 * @param contextData the context data
	 * @param logger the logger
	 */
	public UploadUrlHandler(DocInfoManager docInfoManager, Map<String,Serializable> contextData, jiLogger logger) {
		this.logger = logger;
		this.docInfoManager = docInfoManager;
		this.contextData = contextData;
	}


	/**
	 * Each URL gets a fresh connection that reads ticket and types from its own query parameters.
	 */
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new UploadUrlConnection(u, docInfoManager,contextData,logger);
	}
}

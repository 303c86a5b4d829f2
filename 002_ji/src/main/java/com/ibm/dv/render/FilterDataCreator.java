/*
 * Initialises the viewer environment, cache file, optional document config and log writer for the
 * context's parent id, then opens the document, detects its filter and wraps the resulting header
 * in a FilterData. The open file is handed to the FilterData to close. If detection or
 * construction throws, the file is closed here and the exception is rethrown.
 */
package com.ibm.dv.render;

import java.awt.Dimension;
import java.util.concurrent.Callable;

import ji.document.jiCacheFileCallbackImpl;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterFactory;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.util.jiMimeTypes;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class FilterDataCreator implements  Callable<FilterData>{
	
	/**
	 * The page requested from detection; it is also the key under which FilterData first caches
	 * the header.
	 */
	protected final int page;
	protected final SimpleFilterContext context;

	public FilterDataCreator(SimpleFilterContext context, int thumbnailPage) {
		this.page = thumbnailPage;
		this.context = context;
	}

	public FilterData call() throws Exception {
		//initialize the environment 
		jiViewerEnvironment environment = jiViewerEnvironment.initEnvironment(context.getParentId(), false, false, true, false, context.getTemporaryFileCreator(), context.getPrefs(), null);
		environment.setLicense(context.getLicense());
		jiCacheFile.initCacheFile(context.getParentId(), context.getCachePath(), null, new jiCacheFileCallbackImpl(context.getParentId()), environment);

		if (context.getDocumentConfig() != null) {
			jiDocumentConfig.saveConfig(context.getParentId(), context.getDocumentConfig());
		}
		
		//initialize logger
		jiLogManager.setLogWriter(context.getParentId(), context.getLogWriter());
		
		FilterData ret = null;
		jiFileRead jir = context.getLocalDocumentSource().getJIFile(false, true, 4096, context.getParentId(),
				false, false, false);
	
		try {
			String filename = jiMimeTypes.getFileExtension(context.getMimeType());
			jiImageHeader ih = getImageHeader(jir, filename);
			// A null header from detection makes the constructor throw, which closes the file
			// through the catch below.
			ret = new FilterData(ih, context);
			ret.addFileToClose(jir);
		}
		catch(Exception e) {
			jiIOUtil.closeQuietly(jir);
			
			throw e;
		}
		return ret;
	}
	
	protected jiImageHeader getImageHeader(jiFileRead jir, String f2Open) throws Exception {
		jiImageHeader ret = jiFilterFactory.detectFilter( 
				context.getCurrentDoc(), jir, context.getDocId(), 
				context.getLocalDocumentSource(), context, context, f2Open, 
				context.getMimeType(), context.getParentId(), 
				false, -1, -1, page, false, -1, new Dimension(0,0), false, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE),
				false, null, false, false, false, null, null, null, null, null);
		
		// The requested page overrides the detected header's pageNumber so that FilterData caches
		// it under that key.
		if(ret != null) {
			ret.pageNumber = page;
		}
		
		return ret;	
	}


}

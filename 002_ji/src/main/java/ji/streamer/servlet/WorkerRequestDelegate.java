/*
 * Answers a worker request's parameters by name: the delegate filename, document metadata values
 * and numbered page entries. Subclasses parse the request XML and supply annotation data, and
 * populateConfig builds the document config, copies the raw config and parses the metadata URI.
 * Until it runs, config, rawConfig and metaData stay null, and metadata names fall through to the
 * page and default cases.
 */
package ji.streamer.servlet;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.util.jiConfig;
import ji.util.jiURLUtils;

import valritor.util.jiParameterProvider;

public abstract class WorkerRequestDelegate implements jiParameterProvider
{

	protected final jiLogger logger;
    protected final String parentId;
	
    protected String delegateFilename;
	protected String[] pages;
	protected boolean singleFileOutput;
	protected jiConfig config;
	protected Map<String,String> rawConfig;
	public Map<String,String> metaData;
	
	public WorkerRequestDelegate(final String logParentIdentifier, final jiLogger logger)
	{
		this.logger = logger;
		this.parentId = logParentIdentifier;
	}

	public abstract void parseXML(final AnnotationHandlerFactory annotationHandlerFactory, final String sourceXML) throws Exception;

	public String[] getPages()
	{
		return pages;
	}

	public boolean isSingleFileOutput()
	{
		return singleFileOutput;
	}
	
	public jiConfig getConfig()
	{
		return config;
	}

	public Map<String,String> getRawConfig()
	{
		return rawConfig;
	}
	
	public abstract String getAnnotationData();
	
	public void populateConfig(URL codebaseURL, Map<String,String> toPassConfig, String metaDataURI) {
		config = jiDocumentConfig.createNew (parentId, false);
		config.setCodebase (codebaseURL);
		config.setProperties(toPassConfig);
		// The HashMap copy keeps rawConfig apart from later changes to the caller's map.
		this.rawConfig = new HashMap<String,String>(toPassConfig);
		metaData = jiURLUtils.parseMetaDataURI(metaDataURI, logger);
	}
	
	
	@Override
    public String getParameterWithDefault(String name, String defaultValue)
    {
    		String ret = defaultValue;
    		if (name != null){
    			// Returns delegateFilename even when it is null, ignoring the default.
    			if ("filename".equals(name)){
    				ret = delegateFilename;
    			} else{
	    			// A recognised metadata name returns the stored value directly, which is null
	    			// when absent, never the default.
	    			if (metaData != null && jiDocumentDataSource.MetaData.isMetaData(name)) {
	    				return metaData.get(name);
	    			}
	        		// Page names are one-based: with three pages, "page2" returns pages[1],
	        		// "page5" keeps the default, and "pagex" or bare "page" fails to parse and
	        		// keeps the default.
	        		if (name.startsWith("page") && pages != null){
	        			int page = 1;
	        			String pageNumber = name.substring("page".length());
	        			try{
	        				page = Integer.parseInt(pageNumber);
	        				if (pages.length >= page){
	        					ret = pages[page-1];
	        				}
	        			} catch(NumberFormatException e){
	        				
	        			}
	        		}
    			}
    		}
    		return ret;
    }
}

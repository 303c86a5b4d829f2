/*
 * Parses burn-specification XML for a worker request and writes what it finds straight into the
 * WorkerRequestDelegate it was given. It handles pages and page elements itself and passes every
 * other element to BurnSpecXMLDocHandler. The page list is created in startDocument, filled by
 * startElement, and turned into the delegate's sorted page array in endDocument, so the calls must
 * come in that order.
 */
package ji.streamer.servlet;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import ji.logging.jiLogger;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.server.burner.BurnSpecXMLDocHandler;
import ji.util.jiUtil;

public class QuickParser extends BurnSpecXMLDocHandler {

	private final WorkerRequestDelegate workerRequestDelegate;

	/**
	 * Null outside a parse: created in startDocument and dropped in endDocument.
	 */
	ArrayList<XMLPage> hsPagesInXML;
	
	public QuickParser(WorkerRequestDelegate workerRequestDelegate, 
			AnnotationHandlerFactory annotationHandlerFactory, jiLogger logger, boolean condensed)
	{
		super(annotationHandlerFactory, logger, condensed);
		this.workerRequestDelegate = workerRequestDelegate;
	}
			
	
	/* (non-Javadoc)
	 * @see ji.server.burner.BurnSpecXMLDocHandler#endDocument()
	 */
	@Override
	public void endDocument() throws Exception {
		super.endDocument();
		
        // Copies the filename collected by the base handler during the parse into the delegate.
        workerRequestDelegate.delegateFilename = filename;
                
        // Pages are ordered by XMLPage's natural ordering, not by their order in the XML.
        Collections.sort(hsPagesInXML);
        workerRequestDelegate.pages = new String[hsPagesInXML.size()];
        
        for( int i = 0; i < workerRequestDelegate.pages.length; i++ )
        	workerRequestDelegate.pages[i] = hsPagesInXML.get(i).strPageURL;

        // Dropping the list after copying means a second endDocument without a new startDocument
        // would fail.
        hsPagesInXML.clear();
        hsPagesInXML = null;
	}

	/* (non-Javadoc)
	 * @see ji.server.burner.BurnSpecXMLDocHandler#startDocument()
	 */
	@Override
	public void startDocument() throws Exception {
		hsPagesInXML = new ArrayList<>();
	}

	/* (non-Javadoc)
	 * @see ji.server.burner.BurnSpecXMLDocHandler#startElement(java.lang.String, java.util.Map<String, String>)
	 */
	@Override
	public void startElement(String elementName, Map<String, String> attributes) throws Exception
	{
		// When a merge attribute is present, it sets single-file output to true only for "true" in
		// any case; without it, the delegate's setting is left as it was.
		if(elementName.equalsIgnoreCase("pages")) { //$NON-NLS-1$
			validateStartTagLocation(elementName);
			metaData = jiUtil.unescape(attributes.get("metadata")); //$NON-NLS-1$
			String merge = jiUtil.unescape(attributes.get("merge")); //$NON-NLS-1$
			if (merge != null) {
				workerRequestDelegate.singleFileOutput = "true".equalsIgnoreCase(merge); //$NON-NLS-1$
			}
		}
		
		else if(elementName.equalsIgnoreCase("page")) { //$NON-NLS-1$
			validateStartTagLocation(elementName);
			// A missing or non-numeric number attribute throws NumberFormatException and ends the
			// parse.
			int pn = Integer.parseInt( attributes.get("number") ); //$NON-NLS-1$
			
			int subPage;
			
			try {
				// A missing or non-numeric subPage falls back to 1, because Integer.parseInt(null)
				// also throws NumberFormatException.
				subPage = Integer.parseInt(attributes.get("subPage")); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				subPage = 1;
			}
			
			// The url attribute wins; file is used only when url is absent, and if both are absent
			// the page is still added with a null location.
			String strURL = jiUtil.unescape(attributes.get("url")); //$NON-NLS-1$
			if( strURL == null ) {
				String strFile = jiUtil.unescape(attributes.get("file")); //$NON-NLS-1$
				if( strFile != null ) strURL = strFile;
			}
			hsPagesInXML.add( new XMLPage(strURL, pn, subPage) );
		} else {
			super.startElement(elementName, attributes);
		}
	}


	/* (non-Javadoc)
	 * @see ji.server.burner.BurnSpecXMLDocHandler#setDocumentParameters(java.net.URL, java.util.Map)
	 */
	@Override
	public void setDocumentParameters(URL url, Map<String, String> customConfigPath) {
		// Passes the metadata taken from the pages element so the delegate can build its
		// configuration from it.
		workerRequestDelegate.populateConfig(url, customConfigPath, metaData);
	}


	/**
	 * Returns the string of dynamic annotation data  
	 *
	 *	@return annotation data
	 */
	public String getAnnotData()
	{
		return annotData;
	}


	/**
	 * Returns the conversion format of the document
	 *
	 *	@return the conversion format
	 */
	public String getConversionFormat() {
		return this.conversionFormat;
	}
}

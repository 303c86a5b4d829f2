/*
 * Data source that does the default URL and parameter parsing, then reads two extra parameters: a
 * template resource turned into a URI and a document ID marker. It also clears the inherited hash
 * field. appendConfiguration writes both values after the base configuration, using the same
 * parameter names.
 */
package ji.document.datasource;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import ji.logging.jiLogger;
import ji.util.jiURLUtils;

import valritor.util.jiParameterProvider;

/**
 * Extends jiDefaultDocumentDataSource, but for COLD documents
 */
public class jiCOLDDocumentDataSource extends jiDefaultDocumentDataSource
{

	/**
	 * Parameter names used both to read values and to write them back in appendConfiguration.
	 */
	private static final String TEMPLATE = "fileNetCOLDTemplateResource";
	private static final String DOCIDMARKER = "docIDMarker";

	private URI fileNetCOLDTemplateResource;
	private String docIDMarker; 
	
	/**
	 * Package-private, so only code in this package can create it.
	 */
	jiCOLDDocumentDataSource()
	{
	}
	
	@Override
	public void parse(URL url,
            jiParameterProvider params,
            jiLogger applicationLog,
            jiLogger debugLog,
            boolean spaceCheckEnabled)
	{	    
        // The base parse runs first, so the COLD values and the cleared hash replace anything it
        // set.
        super.parse(url, params, applicationLog,
                debugLog, spaceCheckEnabled);
        parseCOLDParams(url, params, applicationLog, debugLog);
        
	}

    private void parseCOLDParams(URL url, jiParameterProvider params,
            jiLogger applicationLog, jiLogger debugLog)
    {
        // Clears the hash field inherited from the default data source.
        this.hash = null;
        
        String templatePathS = params.getParameterWithDefault(TEMPLATE, null);
        // A missing or bad template, or any failure converting it to a URI, leaves the resource
        // null instead of failing the parse.
        try
        {
            this.fileNetCOLDTemplateResource = jiURLUtils.parseURL(
                    TEMPLATE, 
                    templatePathS, url, applicationLog, debugLog, null).toURI();
        }
        catch (Exception e)
        {
            this.fileNetCOLDTemplateResource = null;
        }
        this.docIDMarker = params.getParameterWithDefault(DOCIDMARKER, null);
    }
    
    @Override
    protected void appendConfiguration(StringBuffer sb) throws MalformedURLException
    {
        super.appendConfiguration(sb);
        
        // A null resource is passed as null, so addConfigParam decides how an absent value
        // appears.
        addConfigParam(TEMPLATE, this.fileNetCOLDTemplateResource == null ? null : this.fileNetCOLDTemplateResource.toString(), sb);
        addConfigParam(DOCIDMARKER, this.docIDMarker, sb);
    }
    
}

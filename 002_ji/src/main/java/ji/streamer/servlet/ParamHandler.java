package ji.streamer.servlet;

import java.util.HashMap;
import java.util.Map;

import ji.document.ServerConfigFilter;
import ji.parser.xml.jiXMLDocHandler;

/**
 * Collects name/value "parameter" elements found under the first element named rootNode, matched
 * without regard to case. Parameters outside that element are ignored.
 */
public class ParamHandler implements jiXMLDocHandler {
    private boolean processingConfig;
    /**
     * Set once the first root element closes, so later root elements never reset or add to the
     * collected parameters.
     */
    boolean gotConfig; 
    protected final Map<String, String> docConfig = new HashMap<>();  
    private final String rootNode;
    
    public ParamHandler(String rootNode) {
    	this.rootNode = rootNode;
    }

	protected String getRootNode() {
		return this.rootNode;
	}
    
	/** jiXMLDocHandler class methods **/
    
	/** startDocument
	 *
	 * 	Called only once right after the start of the document
	 */
	@Override
	public void startDocument() throws Exception {
	}
	
	/**
	 * ###	endDocument
	 *
	 *	Called only once right after the end of the document;
	 *	replaces the collected parameters with the filtered ones
	 *
	 */
	@Override
	public void endDocument() throws Exception {
		// The raw parameters are replaced in place by the filtered set, so callers only ever see
		// filtered values.
		Map filteredConfigs = new ServerConfigFilter().getFilteredConfigs(docConfig);
		docConfig.clear();
		docConfig.putAll(filteredConfigs);
	}
	
	/**
	 * ### startElement
	 *
	 *	Called whenever a new tag starts
	 *
	 *	@param elementName
	 *			Name of the element
	 *	@param attributes
	 *			Map of the attributes of this element
	 */
	@Override
	public void startElement(String elementName, Map<String, String> attributes) throws Exception  {
		String configKey;
		String configValue;
		
		
		if(!gotConfig && elementName.equalsIgnoreCase(rootNode)) { 
			processingConfig = true; 
			// Clears any earlier entries so that only the first root element's parameters are
			// kept.
			docConfig.clear();
		} else if(elementName.equalsIgnoreCase("parameter"))
		{
			configKey = attributes.get("name");
			configValue = attributes.get("value");
			
			// Parameters with a missing name or value are skipped. A repeated name keeps the last
			// value.
			if(processingConfig && configKey!=null && configValue!=null)
				docConfig.put(configKey, configValue);
		}
	}
	
	
	/** 
	 * ###	endElement
	 * 
	 * 	Called whenever an end tag occurs
	 *  
	 *  @param elementName
	 *  		name of the ended element
	 */
	@Override
	public void endElement(String elementName) throws Exception {
		if(!gotConfig && elementName.equalsIgnoreCase(rootNode)) { 
			processingConfig = false; 
			gotConfig = true;
		}
	}
	
	/**
	 * ###	text
	 *
	 * 	Called when text is refernenced -- may be called any number of times
	 * 	between start and end tags
	 */
	@Override
	public void text(String chars) throws Exception {
	}
	
}

/*
 * Represents a redaction element that carries a name attribute plus optional template,
 * parameterList and documentConfig children. Parameter lookups go through the parameterList
 * child's property map, and the document configuration is read from the documentConfig child in
 * the same way. Every accessor tolerates a missing child by returning false or null rather than
 * failing.
 */
package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;
import ji.parser.xml.tag.jiParameterList;
import ji.util.jiCaseSensitivePropertyMap;

public class jiRedaction extends jiXMLNode {
	private static final long serialVersionUID = 2366440605572044046L;

	public static final String TAGNAME = "redaction";

    private static final Object[][] classArgs =
	{
	    { jiTemplate.TAGNAME, new jiTemplate().getClass() },
	    { "parameterList", new jiParameterList().getClass() },
	    { "documentConfig", new jiDocumentConfigNode().getClass() },
	};

    public jiRedaction()
    {
	super(TAGNAME);
	setTagClasses(classArgs);
    }

    public void setName(String name) {
    	addAttribute("name", name);
    }
    
    public String getName() {
    	return getAttribute("name");
    }
    
    public boolean isParameterPresent(String key) {
    	jiParameterList paramList = (jiParameterList)getNode("parameterList");
    	
    	if (paramList == null)
    		return false ;
    	
    	return paramList.isParameterPresent(key);
    }
    
	/**
	 * Delegates to getPropertyMap; a missing parameterList yields null without consulting any map.
	 */
	public String getParameter(String key) {
    	jiCaseSensitivePropertyMap propMap = getPropertyMap();
    	
    	if (propMap == null)
    		return null;
    	
    	return propMap.getProperty(key);
    }
    
    /**
     * Return the properties in a property map
     */
    public jiCaseSensitivePropertyMap getPropertyMap()	{
    	jiParameterList paramList = (jiParameterList)getNode("parameterList");
    	
    	if (paramList == null)
    		return null;
    	
    	return paramList.getPropertyMap();
    }

    /**
     * Reads the documentConfig child as a parameter list, so it has the same property-map format
     * as parameterList.
     */
    public jiCaseSensitivePropertyMap getDocumentConfigMap() {
    	jiParameterList docConfig = (jiParameterList)getNode("documentConfig");
    	
    	if (docConfig == null)
    		return null;
    	
    	return docConfig.getPropertyMap();
    }
    
	public boolean equals(Object obj) {
        boolean isEqual = false;
        if(obj instanceof jiRedaction) {
        	isEqual = true;
        }
        return isEqual;
    }
}

package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.parser.xml.tag.jiParameterList;
import ji.util.jiCaseSensitivePropertyMap;

/**
 * Burn spec XML schema:
 * 
	burnspec(REQ)
		documentConfig(OPT) [ Service specific configuration data ]
		pages(OPT) [ Pages from the document to burn
			page(OPT) [ Each page to burn
				@number=xx
				@url=<url>
			]
		]
		annotations(OPT) [ Annotations for the document ]
		filename(OPT) [ Filename of the burned document
			@url=<url>
		]
		documentParameter(OPT) [ Document input parameters ]
 *
 */
public class jiBurnSpecNode extends jiXMLNode {
	public static final String TAGNAME="burnspec";
	/**
	 * Tag name to node class table used when parsing a burnspec; the documentParameter tag has no
	 * TAGNAME constant here, so the literal must match getDocumentInputParams.
	 */
	private static final Object[][] classArgs={
		{jiDocumentConfigNode.TAGNAME,	new jiDocumentConfigNode().getClass()},
		{jiPagesNode.TAGNAME,					new jiPagesNode().getClass()},
		{jiAnnotationsNode.TAGNAME,			new jiAnnotationsNode().getClass()},
		{jiFilenameNode.TAGNAME,				new jiFilenameNode().getClass()},
		{"documentParameter",		new jiDocumentParameterNode().getClass()},
	};


	public jiBurnSpecNode() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
		configMap=null;
	}

	/**
	 * Returns null, not defaultValue, when there is no documentConfig section; the default applies
	 * only when the section exists but lacks the key.
	 */
	public String getDocumentConfigVal(String key, String defaultValue) {
		String value=null;
		// Re-read on every call, so the cached field always reflects the current tree rather than
		// a value from construction.
		configMap=getDocumentConfig();
		if(configMap!=null) {
			value=configMap.getProperty(key, defaultValue);
		}
		return value;
	}

	/**
	 * Gets configuration parameters from the documentConfig section.
	 * 
	 * @return the configuration parameters from documentConfig, or null
	 */
	public jiCaseSensitivePropertyMap getDocumentConfig() {
		jiCaseSensitivePropertyMap map=null;
		jiDocumentConfigNode docConfigNode;
		// The cast assumes the documentConfig tag was built as a jiDocumentConfigNode through the
		// class table.
		docConfigNode=(jiDocumentConfigNode)(getNode(jiDocumentConfigNode.TAGNAME));
		if(docConfigNode!=null) { 
			map=docConfigNode.getPropertyMap();
		}
		return map;
	}


	private jiCaseSensitivePropertyMap configMap;

	/** 
	 * Returns the value of the named parameter from the
	 * documentParameter section.
	 * 
	 * @return the parameter value, or null
	 */
	public String getDocumentInputValue(String name) {
		String rVal=null;
		jiCaseSensitivePropertyMap inputMap;
		inputMap=getDocumentInputParams();
		if(inputMap!=null) {
			rVal=inputMap.getProperty(name);
		}
		return rVal;
	}

	/**
	 * returns: the set of parameters from the documentParameter section, or null
	 */
	public jiCaseSensitivePropertyMap getDocumentInputParams() {
		jiCaseSensitivePropertyMap rVal=null;
		jiParameterList inputParms;
	
		// Must use the same tag literal as the class table entry, or the section is never found.
		inputParms=(jiParameterList)getNode("documentParameter");

		if(inputParms==null) {
			return rVal;
		}else {
			// Add the parameterList child into the property Map
			rVal=inputParms.getPropertyMap();
		}
		return rVal;
	}

	/**
	 * A parameter whose value is null counts as absent even if its element exists.
	 */
	public boolean isDocumentInputParameterPresent(String name) {
		boolean present=false;
		String inputValue=getDocumentInputValue(name);
		if(inputValue!=null) {
			present=true;
		}
		return present;
	}

}

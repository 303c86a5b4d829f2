/*
 * Holds the documentroot element's text, which jiDocumentDataNode.getDocRoot reads by this tag
 * name.
 */
package ji.server.burner.xml;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * The documentroot element.
 *
 */
public class jiDocRootNode extends jiXMLDataNode {
	
	private static final long serialVersionUID = 1379447632765454475L;
	public final static String TAGNAME="documentroot";
	

	public jiDocRootNode() {
		super(TAGNAME);
	}
	
}

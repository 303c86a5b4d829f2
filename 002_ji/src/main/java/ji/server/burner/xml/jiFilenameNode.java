package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;

/**
 * The filename element with an optional url attribute.
 *
 */
public class jiFilenameNode extends jiXMLNode {
	
	public final static String TAGNAME="filename";

	public jiFilenameNode() {
		super(TAGNAME);
	}
	
	public String getUrl() {
		return getAttribute("url");
	}
}

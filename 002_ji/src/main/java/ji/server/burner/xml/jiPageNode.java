/*
 * Models one page element of a burn spec and exposes its number and url attributes; it is flagged
 * multiple through setMultiple(true).
 */
package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;

public class jiPageNode extends jiXMLNode {

	private static final long serialVersionUID = -6180041825640741905L;
	public final static String TAGNAME="page";

	public jiPageNode() {
		super(TAGNAME);
		super.setMultiple(true);
	}
	
	public int getPageNumber() {
		// Retrieve the number attribute as an int
		return getAttributeInt("number");
	}
	
	public String getUrl() {
		return getAttribute("url");
	}
	
}

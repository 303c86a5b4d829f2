/*
 * Data node for the parentid element; its constructor only fixes the tag name.
 */
package ji.server.burner.xml;

import ji.parser.xml.type.jiXMLDataNode;

public class jiParentIdNode extends jiXMLDataNode {

	private static final long serialVersionUID = 1230307703803204484L;
	public final static String TAGNAME="parentid";

	public jiParentIdNode() {
		super(TAGNAME);
	}
	

}

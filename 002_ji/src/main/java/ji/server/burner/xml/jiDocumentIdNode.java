/*
 * Holds the documentId text, which jiDocumentDataNode fills with the document URL; the node is
 * flagged multiple through setMultiple(true).
 */
package ji.server.burner.xml;

import ji.parser.xml.type.jiXMLDataNode;

public class jiDocumentIdNode extends jiXMLDataNode {
	

	private static final long serialVersionUID = -6251818205937837609L;
	
	public final static String TAGNAME="documentId";

	public jiDocumentIdNode() {
		super(TAGNAME);
		super.setMultiple(true);
	}
	
}

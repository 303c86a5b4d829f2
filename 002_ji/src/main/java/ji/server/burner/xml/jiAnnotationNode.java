/*
 * Defines the annotation element as a Base64 data node whose tag name is fixed when it is built.
 */
package ji.server.burner.xml;

import ji.parser.xml.type.jiBase64DataNode;

public class jiAnnotationNode extends jiBase64DataNode {

	private static final long serialVersionUID = -1460189527018350212L;
	public final static String TAGNAME="annotation";


	public jiAnnotationNode() {
		super(TAGNAME);
	}
	
}

/*
 * Defines the annotations element as a Base64 data node and registers a tag-to-class table, so the
 * parser can build typed child nodes.
 */
package ji.server.burner.xml;

import ji.parser.xml.type.jiBase64DataNode;

public class jiAnnotationsNode extends jiBase64DataNode {

	private static final long serialVersionUID = -1460189527018350212L;
	public final static String TAGNAME="annotations";

	private static final Object[][] classArgs={
		{jiAnnotationsNode.TAGNAME,new jiAnnotationNode().getClass()}
	};


	public jiAnnotationsNode() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
	}
	
}

/*
 * Parameter-list subclass for the pages element that maps page children to jiPageNode, so each
 * parsed page exposes its number and url.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiParameterList;

/**
 * The pages element; holds the page nodes.
 *
 */
public class jiPagesNode extends jiParameterList {
	public final static String TAGNAME="pages";
	
	private static final Object[][] classArgs={
		{jiPageNode.TAGNAME,	new jiPageNode().getClass()},
	};
	
	public jiPagesNode() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
	}
	
}

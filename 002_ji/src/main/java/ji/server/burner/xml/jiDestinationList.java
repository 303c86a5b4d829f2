/*
 * Represents the destinationlist element and registers jiDestination as the class built for each
 * destination child.
 */
package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;

public class jiDestinationList extends jiXMLNode {
	
	
	private static final long serialVersionUID = 1735122427668804811L;

	public final static String TAGNAME="destinationlist";
	private static final Object[][] classArgs={
		{jiDestination.TAGNAME,	new jiDestination().getClass()},
	};

	
	public jiDestinationList() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
	}

	/**
	 * Any two destinationlist nodes compare equal, whatever destinations they hold.
	 */
	public boolean equals(Object listNode) {
		return (listNode instanceof jiDestinationList);
	}


}

/*
 * Container element named permissionlist; its tag-class table makes each permission child parse as
 * a jiPermission node, which carries the actual grant data.
 */
package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;

public class jiPermissionList extends jiXMLNode {
    /**
	 * Default serial version id
	 */
	private static final long serialVersionUID = 2670806929033017995L;
	public static final String TAGNAME = "permissionlist";

    private static final Object[][] classArgs = 
	{
	    { "permission", new jiPermission().getClass() },
	};

    public jiPermissionList()
    {
	super(TAGNAME);
	setTagClasses(classArgs);
    }
    
    public boolean equals(Object obj) {
    	return obj instanceof jiPermissionList;
    }
}

/*
 * Models a permission XML element whose type, id and name are child text nodes, while the inherit,
 * delete, read, write and execute flags are boolean attributes. The typed getters and setters map
 * straight onto the inherited getText/setText and getAttributeBoolean/setAttribute calls, so the
 * node holds all of its own state. Two permissions are equal when their id texts match.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.tag.jiTypeNode;
import ji.parser.xml.type.jiXMLDataNode;

public class jiPermission extends jiXMLDataNode {

    /**
	 * Default serial version id
	 */
	private static final long serialVersionUID = -4720539743138050480L;

	public static final String TAGNAME = "permission";

    /**
     * Maps each child tag name to the node class used to parse it; the constructor installs this
     * table with setTagClasses.
     */
    private static final Object[][] classArgs = 
	{
	    { "type", new jiTypeNode().getClass() },
	    { "id", new jiIdNode().getClass() },
	    { "name", new jiNameNode().getClass() },
	};

    public static final String TYPE_USER = "user";
    public static final String TYPE_ROLE = "role";
    public static final String PARAMETER = "parameter";
    
    public static final String INHERIT = "inherit";
    public static final String DELETE = "delete";
    public static final String READ = "read";
    public static final String WRITE = "write";
    public static final String EXECUTE = "execute";
    
    public jiPermission()
    {
	super(TAGNAME);
	setTagClasses(classArgs);
	setMultiple(true);
    }

    public String getType() {
    	return getText("type");
    }

    public void setType(String type) throws Exception {
    	setText("type", type);
    }

    public String getId() {
    	return getText("id");
    }

    public void setId(String id) throws Exception {
    	setText("id", id);
    }
    
    @Override
    public String getName() {
    	return getText("name");
    }

    public void setName(String name) throws Exception {
    	setText("name", name);
    }

    public boolean isInherit(){
    	return getAttributeBoolean(INHERIT);
    }
    
    public void setInherit(boolean b){
    	setAttribute(INHERIT, b);
    }
    
    
    public boolean isWrite(){
    	return getAttributeBoolean(WRITE);
    }
    
    public void setWrite(boolean b){
    	setAttribute(WRITE, b);
    }

    public boolean isDelete(){
    	return getAttributeBoolean(DELETE);
    }
    
    public void setDelete(boolean b){
    	setAttribute(DELETE, b);
    }
    
    public boolean isExecute() {
    	return getAttributeBoolean(EXECUTE);
    }
    
    public void setExecute(boolean b){
    	setAttribute(EXECUTE, b);
    }
    
    /**
     * Generic flag access by attribute name. READ has no dedicated accessor, so it is read and
     * written through this pair, e.g. isPermitted(READ).
     */
    public boolean isPermitted(String executionPermission) {
        return getAttributeBoolean(executionPermission);
    }
    
    public void setPermission(String executionPermission, boolean b){
        setAttribute(executionPermission, b);
    }
    
    /**
     * Compares only the id child through the inherited two-argument equals helper; type, name and
     * flags are ignored, so a user and a role with the same id compare equal.
     */
    public boolean equals(Object obj) {
    	boolean b = false;
    	if (obj instanceof jiPermission) {
    		b = equals(getText("id"), ((jiPermission)obj).getText("id"));
    	}
    	return b;
    }
}

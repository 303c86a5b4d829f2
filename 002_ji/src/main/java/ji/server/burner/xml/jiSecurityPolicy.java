/*
 * Describes a security policy element identified by id and name child nodes. Equality is keyed on
 * the id and falls back to the name only when neither side has an id. getName likewise falls back
 * to the id, so a policy works with just one of the two set.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;

public class jiSecurityPolicy extends jiXMLDataNode {
	private static final long serialVersionUID = 6593679914284446691L;
	public static final String TAGNAME = "policy";
    private static final boolean DEBUG = false;
    private static final Object[][] classArgs = new Object[][]
                                     { { "id", new jiIdNode().getClass() },
                                       { "name", new jiNameNode().getClass() }
    };

    public jiSecurityPolicy() {
        super(TAGNAME);
        setTagClasses(classArgs);
    }

    public boolean equals(Object obj) {
        boolean isEqual = false;
        
        if(obj instanceof jiSecurityPolicy) {
            jiSecurityPolicy other = (jiSecurityPolicy)obj;
            
            String id = getText("id");
            String otherId = other.getText("id");
            // Null-safe id comparison. Two null ids count as a match here so that the name check
            // below can decide: ids null/null with names "a"/"a" end up equal, while ids null/"x"
            // are unequal.
            if(id == null) {
                isEqual = otherId == null;
            } else {
                isEqual = id.equals(otherId);
            }
            
            // if both ids are null, check the names
            if(id == null && isEqual) {
                String name = getText("name");
                String otherName = other.getText("name");
                if(name == null) {
                    isEqual = otherName == null;
                } else {
                    isEqual = name.equals(otherName);
                }
            }
        }
        
        return isEqual;
    }

    public String getId() {
        return getText("id");
    }

    public String getName() {
        // default to id if name is not set
        String name = getText("name");
        if(name == null) {
            name = getId();
        }
        return name;
    }
}

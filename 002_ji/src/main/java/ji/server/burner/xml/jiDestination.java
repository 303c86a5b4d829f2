package ji.server.burner.xml;

import java.util.List;

import ji.parser.xml.jiXMLNode;
import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;
import ji.util.jiStringUtil;

/**
 * One destination entry; setMultiple allows several destination elements under the same parent.
 */
public class jiDestination extends jiXMLDataNode {
	

	private static final long serialVersionUID = 1162157022208164976L;

	public final static String TAGNAME="destination";
	private static final Object[][] classArgs={
		{"name",			new jiNameNode().getClass()},
		{"id",			new jiIdNode().getClass()},
		{"policy",	new jiSecurityPolicy().getClass()},
		{"permissionlist",	new jiPermissionList().getClass()},
	};

	// Destination types
	public static final String FILE="file";
	/**
	 * Matched case sensitively by setType and isHttp, so "http" is not accepted.
	 */
	public static final String HTTP="HTTP"; // Uppercase
	public static final String FILENET="FilenetCE";

	// Actions
	public static final String DELETE="delete";
	public static final String DEREF="dereference";
	public static final String REF="reference";
	public static final String CREATE="create";
	public static final String MOVE="move";
	public static final String UPDATE="update";

	public static final String NEW="new";
	public static final String INHERIT="inherit";

	public static final String ORIGINAL="original";

	public static final String TYPE="type";
	public static final String ACTION="action";
	public static final String SECURITY="security";
	

	public jiDestination() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
		super.setMultiple(true);
	}


	/**
	 * Sets the type attribute; values other than file, FilenetCE
	 * and HTTP are ignored.
	 * @param type
	 */
	public void setType(String type) {
		// Unknown or null types are dropped silently, leaving any earlier type attribute in place.
		if(
			   jiDestination.FILE.equals(type)
			|| jiDestination.FILENET.equals(type)
			|| jiDestination.HTTP.equals(type)
		) {
			addAttribute(TYPE, type);
		}
	}

	public String getType() {
		return getAttribute(TYPE);
	}

	/**
	 * If destination is the same as the folder id
	 * then the action is set to update.
	 * @param destination
	 */
	public void setDestinationAction(String destination) {
		// Only switches to update on an exact, case sensitive match with the folder part of the
		// id; otherwise the action is left unchanged.
		String destFolderId=getFolderId();
		if(destFolderId!=null) {
			if(destFolderId.equals(destination))
				setAction(UPDATE);
		}
	}

	public void setAction(String action) {
		// Unlike setType, an unrecognised or null action throws instead of being ignored.
		if(jiDestination.CREATE.equals(action)
		|| jiDestination.DELETE.equals(action)
		|| jiDestination.REF.equals(action)
		|| jiDestination.DEREF.equals(action)
		|| jiDestination.MOVE.equals(action)
		|| jiDestination.UPDATE.equals(action)) {
			addAttribute("action", action);
		}else {
			throw new IllegalArgumentException("Invalid action value: "+action);
		}
		
	}
	public String getAction() {
		return getAttribute("action");
	}

	public String getId() {
		return getText("id");
	}
	public void setId(String id)  throws Exception {
		setText("id",id);
	} 
	/**
	 * Sets the id as objectStoreName/id.
	 * @param objectStoreName
	 * @param id
	 * @throws Exception 
	 */
	public void setId(String objectStoreName, String id) throws Exception {
		// Produces objectStoreName/id, which getObjectStoreName and getFolderId split again at the
		// first separator.
		setId(objectStoreName+"/"+id);
	}

	public String getName() {
		// Falls back to the last path segment of the folder id when no name is set, for example
		// "os/a/b" gives "b".
		String name=getText("name");
		if(jiStringUtil.isEmpty(name)) {
			String fid=getFolderId();
			name=fid;
			if(fid!=null) {
				// A backslash wins over a forward slash; only if no backslash exists is the slash
				// searched.
				int fidx=fid.lastIndexOf('\\');
				if(fidx==-1) {
					fidx=fid.lastIndexOf('/');
				}
				fidx++; // Remove char
				// A trailing separator would leave an empty segment, so the whole folder id is
				// kept instead.
				if(fidx<fid.length()) {
					name=fid.substring(fidx);
				}
			}
		}
		return name;
	}

	public void setName(String name) throws Exception {
		setText("name",name);
	}
	
	public boolean isFile() {
		return jiDestination.FILE.equals(getType());
	}

	public boolean isFilenet() {
		return jiDestination.FILENET.equals(getType());
	}

	
	public boolean isHttp() {
		return jiDestination.HTTP.equals(getType());
	}

	

	/**
	 * Sets the security attribute to "inherit", or to "new" when false.
	 * @param inherit
	 */
	public void setInherit(boolean inherit) {
		setAttribute(SECURITY,inherit?INHERIT:NEW);
	}
	/**
	 * @return true if the security attribute is "inherit"
	 */
	public boolean isInheritSecurity() {
		return jiDestination.INHERIT
			.equals(getAttribute("security"));
	}

	/**
	 * @return true if a policy or a permission list is present.
	 */
	public boolean isNewSecurity() {
		return isNodePresent("policy") 
		|| isNodePresent("permissionlist");
	}

	/**
	 * Returns the part of the id before the first separator,
	 * or the whole id if it has none.
	 */
	public String getObjectStoreName() {
		String objectStoreName=null;
		String id=getText("id");
		if(id!=null) {
			// A backslash anywhere takes precedence over a slash, even one that appears earlier.
			int idx=id.indexOf('\\');
			if(idx==-1)
				idx=id.indexOf('/');
			if(idx!=-1) {
				objectStoreName=id.substring(0, idx);
			}else {
				objectStoreName=id;
			}
		}
		return objectStoreName;
	}
	public String getFolderId() {
		String folderId=null;
		String id=getText("id");
		if(id!=null) {
			int idx=id.indexOf('\\');
			if(idx==-1)
				idx=id.indexOf('/');
			// With no separator idx is -1, so the whole id is returned as the folder id, and also
			// as the object store name.
			folderId=id.substring(idx+1);
		}
		return folderId;
	}

	public jiSecurityPolicy getSecurityPolicy() {
		return (jiSecurityPolicy)getNode("policy");
	}
	public void setSecurityPolicy(jiSecurityPolicy policy) {
		addNode(policy);
	}

	public boolean hasPermissions() {
		return isNodePresent("permissionlist");
	}
	public void addPermission(jiPermission perm) {
		// Throws NullPointerException when there is no permissionlist node; check hasPermissions
		// first.
		jiXMLNode pl=getNode("permissionlist");
		pl.addNode(perm);
	}
	public List getPermissions() {
		List rVal=null;
		jiPermissionList permList;
		permList=(jiPermissionList)getNode("permissionlist");
		if(permList!=null) {
			rVal=permList.getNodeList("permissionlist");
		}
		return rVal;
	}
	
	/**
	 * @return true if action = "update"
	 */
	public boolean isUpdateOnly() {
		// Action checks here ignore case, while setAction only stores exact lower case values.
		return  UPDATE.equalsIgnoreCase(getAttribute("action"));
	}
	public boolean isReference() {
		return  REF.equalsIgnoreCase(getAttribute("action"));
	}
	public boolean isCreate() {
		boolean rVal=false;
		String rval=getAttribute("action");
		// A missing action counts as create, so a destination with no action defaults to create.
		if(rval==null || CREATE.equalsIgnoreCase(rval)) {
			rVal=true;
		}
		return rVal;
	}
	
	public boolean isDelete() {
		// The only action check that is case sensitive.
		return DELETE.equals(getAttribute("action"));
	}
	public boolean isDeReference() {
		return DEREF.equalsIgnoreCase(getAttribute("action"));
	}
	
	public boolean isMove() {
		return MOVE.equalsIgnoreCase(getAttribute("action"));
	}

	/**
	 * Equality is by id alone; hashCode is not overridden here.
	 */
	public boolean equals(Object dest) {
		boolean rVal=false;
		if(dest instanceof jiDestination) {
			rVal=equals(this.getId(), ((jiDestination)dest).getId());
		}
		return rVal;
	}


	/**
	 * If the id is present and no action is set, the default action
	 * is applied; without an id an existing action becomes update.
	 * @param defaultAction
	 */
	public void validateAction(String defaultAction) {
		// If the id is present and the action is not, then
		// set the given default action
		if(isNodePresent("id")) {
			if(!isAttributePresent(jiDestination.ACTION)) {
				addAttribute(jiDestination.ACTION,defaultAction);
			}

		}else if(isAttributePresent(jiDestination.ACTION)) {
			addAttribute(jiDestination.ACTION,jiDestination.UPDATE);
		}
	}

	public String getMatchData() {
		return getElementMatch("id");
	}




}

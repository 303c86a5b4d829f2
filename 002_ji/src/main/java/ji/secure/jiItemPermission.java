/*
 * Represents one permission entry: a principal name with its name type, plus either a numeric
 * permission type or a string client permission level with an id, and a change state from the
 * STATUS_ codes. Public static finals list the allowed codes, while the non-final public statics
 * hold defaults that any code can reassign for the whole process; this class never reads them.
 * Each argument constructor takes the next number from a class-wide counter as the instance id,
 * which only toString shows. getSignature and getCopy work from the public fields alone.
 */
package ji.secure;

/**
 * ITEM Permission Class
 *
 */
public class jiItemPermission {

	// Permission Types
	public static final int IS_PERMISSION_TYPE_READ         = 0;
	public static final int IS_PERMISSION_TYPE_WRITE        = 1;
	public static final int IS_PERMISSION_TYPE_APPEND       = 2;
  
	public static final int CLIENT_PERMISSION_TYPE          = 99;
  
	public static final String CLIENT_PERMISSION_TYPE_NONE   = "none";
	public static final String CLIENT_PERMISSION_TYPE_CHANGE = "change";
	public static final String CLIENT_PERMISSION_TYPE_ADMIN  = "admin";
  
	// Client Permission Levels
	public static final String CLIENT_PERMISSION_LEVEL_NONE         = "none";
	public static final String CLIENT_PERMISSION_LEVEL_VIEWER       = "viewer";
	public static final String CLIENT_PERMISSION_LEVEL_AUTHOR       = "author";
	public static final String CLIENT_PERMISSION_LEVEL_OWNER        = "owner";
	public static final String CLIENT_PERMISSION_LEVEL_ADMIN        = "admin";

	/**
	 * Not final, so an assignment anywhere changes this default for every later reader in the
	 * process.
	 */
	public static String fnDefaultClientPermission                 = CLIENT_PERMISSION_LEVEL_ADMIN;
  
	// Permission Name Types
	public static final int NAME_TYPE_USER                  = 0;
	public static final int NAME_TYPE_GROUP                 = 1;
	public static final int NAME_TYPE_CLIENT_PERMISSION     = 2;

	// Permission States
	public static final int STATUS_NO_CHANGE                = 0;
	public static final int STATUS_CHANGED                  = 1;
	public static final int STATUS_NEW                      = 2;
	public static final int STATUS_DELETED                  = 3;

	// Psuedo XML Accounts
	public static final String fnDefaultAnyone             = "(ANYONE)";
	public static final String fnDefaultNone               = "(NONE)";

	// Defaults Permissions
	public static String fnDefaultRead                     = fnDefaultAnyone;
	public static int fnDefaultReadType                    = IS_PERMISSION_TYPE_READ;

	public static String fnDefaultWrite                    = fnDefaultAnyone;
	public static int fnDefaultWriteType                   = IS_PERMISSION_TYPE_READ;

	public static String fnDefaultAppend                   = fnDefaultAnyone;
	public static int fnDefaultAppendType                  = IS_PERMISSION_TYPE_READ;


	// Public Members
	public String name = fnDefaultAnyone;
	public int nameType = NAME_TYPE_USER;
	public int permissionType = IS_PERMISSION_TYPE_READ;
	/**
	 * An object from the no-argument constructor keeps these values: (ANYONE), NAME_TYPE_USER,
	 * read type, owner level, empty id and STATUS_NEW.
	 */
	public int state = STATUS_NEW;
	
   	public String permissionLevel = CLIENT_PERMISSION_LEVEL_OWNER;
   	public String permissionId = "";	
	
  public static boolean fnDefaultEditSecurity            = true;
  public static boolean fnDefaultDelete                  = true;
	public static String fnDefaultSecurityXML              = "";

	// Permission XML Types
	public static final int CE_PERMISSION_TYPE_SECURITYXML      = 0;
	public static final int STANDARD_PERMISSION_TYPE_SECURITYXML = 1;

	/**
	 * Shared by all instances. Each argument constructor copies it into myId and then increments
	 * it, so ids run 0, 1, 2 in construction order. The no-argument constructor leaves both the
	 * counter and myId at 0.
	 */
	private static int uniqueID = 0;

	private int myId = 0;


	public jiItemPermission() {
	}

	public jiItemPermission(String name, int nameType, int permissionType, int status) {
	  // Make instance Count unique
	  myId = uniqueID;
	  uniqueID++;
	  this.name           = name;
	  this.nameType       = nameType;
	  this.permissionType = permissionType;
	  this.state          = status;
	}

	public jiItemPermission(String name, String id, int nameType, String level, int status) {
	  // permissionType is not set here, so it keeps IS_PERMISSION_TYPE_READ.
	  myId = uniqueID;
	  uniqueID++;
	  this.name                 = name;
	  this.nameType           = nameType;
	  this.permissionLevel = level;
	  this.permissionId      = id;
	  this.state                = status;
	}

	/**
	 *  Client Permission Constructor
	 *
	 *
	 **/
	public jiItemPermission(String name, int permType, int status) {
	  // nameType stays NAME_TYPE_USER, and permissionLevel and permissionId keep their field
	  // defaults.
	  myId = uniqueID;
	  uniqueID++;
	  this.name       = name;
	  this.permissionType = permType;
	  this.state              = status;
	}

	/**
	 *  Return Object signature
	 *
	 *
	 **/
	public String getSignature() {

	  // Create new StringBuffer, and append values for name, name type, permission type,
	  //  permission level, permission id and state.
	  StringBuffer buf = new StringBuffer("");
	
	  // Values are joined with no separator. For the defaults, the result is "(ANYONE)" + "0" +
	  // "0" + "owner" + "" + "2" = "(ANYONE)00owner2". A null name or level appears as the text
	  // "null".
	  buf.append(""+name);
  	buf.append(""+nameType);
  	buf.append(""+permissionType);
  	buf.append(""+permissionLevel);
  	buf.append(""+permissionId);
  	buf.append(""+state);

	  return buf.toString();
	}

	/**
	 *  Returns a copy of this object.
	 *
	 * @return returns a copy of this object.
	 */
	public jiItemPermission getCopy(){

	  // The copy has the same signature as this object, but its myId is 0 and the shared counter
	  // is not advanced.
	  jiItemPermission retValue = new jiItemPermission();

		retValue.name             = name;
		retValue.nameType         = nameType;
		retValue.permissionType   = permissionType;

		retValue.permissionLevel  = permissionLevel;
		retValue.permissionId     = permissionId;
		retValue.state            = state;

		return retValue;
	}

	/**
	 * Dump Method
	 */
	public String toString(){
	  // myId is 0 for objects built by the no-argument constructor, including every copy from
	  // getCopy.
	  return "jiItemPermission " + myId + ", '" +  name + "', '" + permissionId + "', " +
	    nameType + ", " + permissionType + ", " + permissionLevel + ", " + state;
	}
}

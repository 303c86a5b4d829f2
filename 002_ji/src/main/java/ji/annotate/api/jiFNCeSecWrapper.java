package ji.annotate.api;

/**
 * The two editSecurity overloads differ only in the last parameter: a boolean isGroup versus a
 * String removeOthers. The argument type decides which one runs, so a String "true" and a boolean
 * true reach different methods.
 */
public interface jiFNCeSecWrapper
{

	/**
	 * Wrap method used to edit the FileNet document security, most of the time the goal
	 * is to return the ACL (Access Control List) related to the given accessPolicy.
	 * @param secToEditId - Security Item Id to edit.
	 * @param accessPolicy - User or Group NT name.
	 * @param namespace - Name of the domain (OD for example for Group IDs).
	 * @param isGroup - True whether this is a group false otherwise.
	 * @return - ACL id (most of the time).
	 * @throws Exception - Thrown if any error occurred.
	 */
	String editSecurity(String secToEditId, String accessPolicy, String namespace, boolean isGroup) throws Exception;
	
	/**
	 * Wrap method used to edit the FileNet document security, a semicolon separates the NTAccounts
	 * allocated to the current security id id (ACL most of the time).
	 * @param secToEditId - Security Item Id to edit.
	 * @param docAccessPolicy - User or Group NT name.
	 * @param namespace - Name of the domain (OD for example for Group IDs).
	 * @param removeOthers - True whether other document securities must be removed false otherwise.
	 * @return - ACL id (most of the time).
	 * @throws Exception - Thrown if any error occurred.
	 */
	String editSecurity(String secToEditId, String docAccessPolicy, String namespace, String removeOthers) throws Exception;
	
	/**
	 * Wrap method used to release any resources allocated by the class of this interface.
	 */
	void releaseResources();
}

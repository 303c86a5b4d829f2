package ji.io;

import ji.res.jiMsg;
import ji.util.jiConfig;
import valritor.res.jiMsgConstants;

/**
 * Class used to indicate problems instantiating the filter library
 */
public class jiFilterLibraryException extends Exception {
	  
	  private String parentId;

	/**
	 * toString implementation.
	 * @return String value of the exception
	 */
	@Override
	public String toString() {
	  // The text shown comes from message resource 1761 for the parent, not from the exception
	  // message.
	  return jiMsg.strRes(jiMsgConstants.ioOpenErrorLibrary, parentId);
	}
	

	/**
	 * Constructor
	 * @param throwable Throwable exception that led to this exception.
	 * @param parentId Name/id of the parent toolkit class
	 */
	public jiFilterLibraryException(Throwable throwable, String parentId) {
		super("Error in viewer deployment, possibly caused by a partial update to viewer archives.  ", throwable);
		this.parentId = parentId;
	}
	/**
	 * Creates the body text of the filter library error message
	 * @return error template if error files are not being used
	 */
	public String getErrorTemplate() {
		String message = null;
		// Returns null when error files are configured for this parent.
		if (!jiConfig.isSet(jiConfig.USE_ERROR_FILES, parentId)) {
		    message = "\n" + jiMsg.strRes(jiMsgConstants.ioOpenError1, parentId)
		    + "\n \n" + jiMsg.strRes(jiMsgConstants.ioOpenError2, parentId)
		    + "\n \n" + jiMsg.strRes(jiMsgConstants.LIBRARY_ERROR, parentId)
		    + "\n \n" + jiMsg.strRes(jiMsgConstants.dotNetSecurityError6, parentId) + "\n \n";
		}		
		return message;
	}
}

package ji.io;

import ji.util.ServiceException;

/**
 * Exception thrown by the filter library when an unlicensed function
 * is needed.
 */
public class jiFilterUnlicensedException extends ServiceException
{

	/**
	 * toString implementation.
	 * @return String value of the exception
	 */	
	@Override
	public String toString() {
		// Adds the message to the label only when one was given.
		if (this.getMessage() != null) {
			return "Filter Unlicensed Exception: "+this.getMessage();
	  	} else {
	  		return "Filter Unlicensed Exception";
	  	}
	}

	public jiFilterUnlicensedException(int errorcode, String[] errorParams,
            String customText) {
      super(errorcode, errorParams, customText, null);
    }
}

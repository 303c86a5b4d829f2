package ji.io;

/**
 * Class thrown when a conversion process should be stopped.
 */
public class jiFilterCancelled extends Exception {
	  
	/**
	 * toString implementation.
	 * @return String value of the exception
	 */
	@Override
	public String toString() {
		// Adds the message to the label only when one was given.
		if (getMessage() != null) {
			return "Cancel Exception: "+getMessage();
		} else {
		    return "Cancel Exception";
		}
	}

	/**
	 * Constructor
	 * @param s The reason the exception is being thrown
	 */
	public jiFilterCancelled(String s) 
	{
    super(s);
	}
}

package ji.net;

/**
 * Exception reporting an error from the server
 */
public class jiServerException extends Exception
{
	/**
	 * @see Exception#Exception(String)
	 */
	public jiServerException(String errorMsg)
	{
		super(errorMsg);
	}

	/**
	 * @see Exception#getMessage
	 */
	public String getMessage()
	{
		// Only returns what the superclass holds.
		return super.getMessage();
	}
}

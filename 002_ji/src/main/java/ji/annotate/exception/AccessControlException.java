package ji.annotate.exception;

/**
 * This exception is thrown when the user does not have permission.
 */
public class AccessControlException extends Exception
{
	/**
	 * Message-only constructor; java.security.AccessControlException shares this simple name.
	 */
	public AccessControlException(String message)
	{
		super(message);
	}
}

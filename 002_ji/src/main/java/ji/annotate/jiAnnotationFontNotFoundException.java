package ji.annotate;

import ji.util.jiException;
import ji.util.jiMessage;

/**
 * Exception that gets thrown if a requested font cannot be found.
 *
 */
public class jiAnnotationFontNotFoundException extends jiException
{
	/**
	 * Creates an instance of this exception.
	 *
	 * @param msg 	The error message to be associated with this exception.
	 *
	 */
	public jiAnnotationFontNotFoundException(jiMessage msg)
	{
		// The message is handed unchanged to jiException.
		super(msg);
	}
}

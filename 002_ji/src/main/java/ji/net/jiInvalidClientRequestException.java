/*
 * Exception for a rejected client request, built from a message key with parameters, from plain
 * text, or from text with a cause.
 */
package ji.net;

public class jiInvalidClientRequestException extends ji.util.jiException
{
	private boolean streamErrorMessage;

public jiInvalidClientRequestException(String pattern, int key, String params[], String message)
{
	super(new ji.util.jiMessageImpl(pattern, key, params, message), (Throwable)null);
}

public jiInvalidClientRequestException(int key, String message)
{
	super(new ji.util.jiMessageImpl(key, (String[])null, message), (Throwable)null);
}

public jiInvalidClientRequestException(String message)
{
	super(message, (Throwable)null);
}
public jiInvalidClientRequestException(String message, boolean errorMessage)
{
	super(message, (Throwable)null);
	// This is the only constructor that sets the flag; all others leave it false.
	streamErrorMessage = errorMessage;
}

public jiInvalidClientRequestException(String s, Throwable th) {
	super(s, th);
}

    @Override
    public String getMessage()
    {
        // A cause is appended after ": " using its toString form.
        return super.getMessage() + (getCause() == null ? "" : ": " + getCause());
    }

	public boolean isStreamErrorMessage() {
		return streamErrorMessage;
	}

}

package ji.util;

import java.util.Arrays;

/**
 * Error raised by a server service. It carries a message code (a number into the message
 * resources, -1 when there is none) with its string or int arguments, and optionally a plain log
 * text and a cause. Localised texts are looked up by code and arguments elsewhere; getMessage only
 * gives the log text, or the code and arguments when no text was given.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = -2894316532427655109L;

	/** No message code. */
	public static final int NO_CODE = -1;

	private final int messageCode;
	private final String[] messageArgs;
	private final int[] messageCodeArgs;

	public ServiceException()
	{
		this(NO_CODE, null, null, null);
	}

	public ServiceException(String msg)
	{
		this(NO_CODE, null, msg, null);
	}

	public ServiceException(String msg, Throwable cause)
	{
		this(NO_CODE, null, msg, cause);
	}

	public ServiceException(Throwable cause)
	{
		this(NO_CODE, null, null, cause);
	}

	public ServiceException(int code, Throwable cause)
	{
		this(code, null, null, cause);
	}

	/**
	 * @param code message code
	 * @param args message arguments that are themselves message codes
	 */
	public ServiceException(int code, int[] args)
	{
		// The cast picks Exception(String), since a bare null would match both the String and the
		// Throwable constructor. The null message makes getMessage build the text from the code.
		super((String) null);
		this.messageCode = code;
		this.messageArgs = null;
		// Only one kind of argument is ever set. This constructor keeps int arguments, the other
		// keeps string ones, and getMessage looks at the string ones first.
		this.messageCodeArgs = args;
	}

	/**
	 * @param code message code
	 * @param args message arguments, may be null
	 * @param msg log text, may be null
	 * @param cause cause, may be null
	 */
	public ServiceException(int code, String[] args, String msg, Throwable cause)
	{
		super(msg, cause);
		this.messageCode = code;
		this.messageArgs = args;
		this.messageCodeArgs = null;
	}

	public int getMessageCode()
	{
		return messageCode;
	}

	/**
	 * The string arguments of the message, or null.
	 */
	public String[] getMessageArgs()
	{
		return messageArgs;
	}

	/**
	 * The arguments that are message codes themselves, or null.
	 */
	public int[] getMessageCodeArgs()
	{
		return messageCodeArgs;
	}

	/**
	 * The log text; without one, the message code and its arguments (or the cause's message).
	 */
	@Override
	public String getMessage()
	{
		String msg = super.getMessage();
		if (msg != null)
		{
			return msg;
		}
		// The order is log text, then code, then cause. For example, code 12 with args {"a"} gives
		// "Error 12 [a]". With no text, no code and no cause the result is null.
		if (messageCode != NO_CODE)
		{
			StringBuilder sb = new StringBuilder("Error ").append(messageCode);
			if (messageArgs != null)
			{
				sb.append(' ').append(Arrays.toString(messageArgs));
			}
			else if (messageCodeArgs != null)
			{
				sb.append(' ').append(Arrays.toString(messageCodeArgs));
			}
			return sb.toString();
		}
		return getCause() != null ? getCause().toString() : null;
	}
}

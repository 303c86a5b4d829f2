package ji.filter.output;

/**
 * Thrown if the save of an image failed.
 */
public class jiImageSaveFailedException extends Exception
{
	/** Indicates an unknown reason for the failure. */
	public final static int UNKNOWN = 0;
	/** Indicates that the image could not be saved because the format does not support multi-page. */
	public final static int WRITER_NO_MULTI_PAGE_SUPPORT = 1;

	/** Holds the identifier for the reason for the save failure. */
	private int reason;

	/**
	 * Creates an exception whose reason is UNKNOWN and that has no cause.
	 */
	public jiImageSaveFailedException(String detail)
	{
		this(detail, UNKNOWN, null);
	}

	public jiImageSaveFailedException(String detail, Throwable cause)
	{
		this(detail, UNKNOWN, cause);
	}

	/**
	 * The reason is stored unchecked, so callers may pass values other than the constants declared
	 * here.
	 */
	public jiImageSaveFailedException(String detail, int reason, Throwable cause)
	{
		super(detail, cause);
		this.reason = reason;
	}

	/** Returns an identifier for the reason of the error. */
	public int getReason() { return reason; }
}

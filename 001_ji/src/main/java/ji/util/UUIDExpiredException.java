package ji.util;

import java.io.IOException;

/**
 * Thrown when a "uuid:" URL names an uploaded document that is no longer held (it expired or was
 * never uploaded).
 */
public class UUIDExpiredException extends IOException
{
	private static final long serialVersionUID = 4436310934325116522L;

	/**
	 * The id is kept apart from the message so callers can use it without parsing text.
	 */
	private final String uuid;

	public UUIDExpiredException(String uuid)
	{
		super("Uploaded document " + uuid + " has expired");
		this.uuid = uuid;
	}

	public String getUUID()
	{
		return uuid;
	}
}

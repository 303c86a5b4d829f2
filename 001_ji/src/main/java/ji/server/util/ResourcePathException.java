/*
 * Checked, message-only exception, raised when no resource path is supplied or configured.
 */
package ji.server.util;

public class ResourcePathException extends Exception
{
	public ResourcePathException(String msg)
	{
		super(msg);
	}
}

/*
 * Checked exception carrying a message and, through the second constructor, a wrapped cause.
 */
package ji.server.util;

public class PropertyLoadException extends Exception
{
	private static final long serialVersionUID = -500727349239249358L;

	public PropertyLoadException(String msg)
	{
		super(msg);
	}

	public PropertyLoadException(String msg, Exception e)
	{
		super(msg, e);
	}
}

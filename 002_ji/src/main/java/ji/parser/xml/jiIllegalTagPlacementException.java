package ji.parser.xml;

/**
 * A tag found where its parent node does not allow it.
 */
public class jiIllegalTagPlacementException extends Exception
{
	/**
	 * Fixed version for the serialized form of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public jiIllegalTagPlacementException(String message)
	{
		super(message);
	}
}

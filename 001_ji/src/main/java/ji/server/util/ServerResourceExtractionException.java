/*
 * Checked exception that keeps the name of the resource file that could not be retrieved.
 * getMessage rebuilds its text from that name, so the message is the same whichever constructor
 * was used.
 */
package ji.server.util;

public class ServerResourceExtractionException extends Exception
{
	private static final long serialVersionUID = 4434253826193900780L;
	private final String resourceFile;

	/**
	 * Package-private constructor that also keeps the underlying cause.
	 */
	ServerResourceExtractionException(String resourceFile, Throwable cause)
	{
		super("Could not retrieve file " + resourceFile, cause);
		this.resourceFile = resourceFile;
	}

	public ServerResourceExtractionException(String resourceFile)
	{
		super("Could not retrieve file " + resourceFile);
		this.resourceFile = resourceFile;
	}

	public String getResourceFile()
	{
		return this.resourceFile;
	}

	@Override
	public String getMessage()
	{
		return "Could not retrieve file " + getResourceFile();
	}
}

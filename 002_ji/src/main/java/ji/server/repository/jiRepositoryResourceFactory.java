package ji.server.repository;

public interface jiRepositoryResourceFactory
{

	/**
	 * May return null if the factory failed to set up its manager.
	 */
	public RepositoryDocumentManager getRepositoryDocumentManager();

	/**
	 * Retrieves the type of resource factory (e.g. url, db, file).
	 *
	 * @return The factory type.
	 */
	public String getType();

}

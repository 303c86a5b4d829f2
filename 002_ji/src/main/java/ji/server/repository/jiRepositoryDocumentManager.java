/*
 * Base document manager that holds only the parent identifier given at construction.
 */
package ji.server.repository;

abstract public class jiRepositoryDocumentManager implements RepositoryDocumentManager
{

	protected final String parentId;


	public jiRepositoryDocumentManager(String parentId)
	{
		this.parentId = parentId;
	}


}

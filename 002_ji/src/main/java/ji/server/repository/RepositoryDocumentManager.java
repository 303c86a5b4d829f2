package ji.server.repository;

import java.io.IOException;

import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.streamer.client.DocumentRequest;

/**
 * Interface class for main dae jo request 
 */
public interface RepositoryDocumentManager {

	public jiRepositoryDocument getRepositoryDocument(DocumentRequest documentRequest) throws Exception;

	/**
	 * Checks the incoming modification value against the repository's current state.
	 */
	public boolean isDocumentStillValid(DocumentModified incomingModifiedCheck, DocumentRequest documentRequest) throws Exception ;
 
	public boolean isUserAuthorizedToView(DocumentRequest galraNixDownloadService) throws IOException; 
	
	/**
	 * returns a unique hash of the user associated with the supplied request. If more than one repository constructs a
	 * hash for the same user they MUST return the same result.
	 *   
	 * @param documentRequest
	 * @return
	 */
	public String getUniqueUserHash(DocumentRequest documentRequest);
	
	/**
	 * Supplies the prototype matching used by ModifiedCheckType.getModifiedDocumentCheckMethod.
	 */
	public MultiplePrototypeRegexHandler getModifiedDocumentCheckMethodHandler();
 
	public AutoRedactionManager getAutoRedactionManager();

}

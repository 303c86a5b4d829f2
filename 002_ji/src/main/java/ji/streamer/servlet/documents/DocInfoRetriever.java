package ji.streamer.servlet.documents;

import java.io.IOException;

import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.RenderInformation;
import ji.util.ServiceException;

/**
 * This interface defines methods for retrieving the document and render
 * information for an object.
 *
 *
 */
public interface DocInfoRetriever {

	/**
	 * Returns the RenderInformation for a document.
	 *
	 * @param docRequest the incoming request for rendering
	 * @param filter a call back to determine if the cache information is valid.
	 * @return a RenderInformation for the provided request.
	 * @throws ServiceException if the repository is unavailable.
	 * @throws IOException if there's a problem with the configuration.
	 */
	public abstract RenderInformation getRenderInfo(DocumentRequest docRequest,
			DocInfoRetrieverBase.DocRetrieverFilter filter) throws ServiceException,IOException;
	
	/**
	 * Purges resources. 
	 * @param documentId the document identifier to purge resources for. 
	 */
	public void purgeResources(String documentId);
	
	/**
	 * This releases resources held internally.
	 * 
	 */
	public void releaseResources();
}

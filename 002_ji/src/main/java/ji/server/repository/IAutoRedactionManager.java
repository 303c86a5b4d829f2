package ji.server.repository;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.streamer.client.DocumentRequest;

/**
 * Interface class
 */
public interface IAutoRedactionManager {

	RepositoryAnnotations getAutoRedactionAnnotations
		(DocumentRequest documentRequest) throws IOException;

	URL getURLForAutoRedactionAnnotations(DocumentRequest documentRequest)
			throws IOException;

	/**
	 * 
	 * @param contextDataMap
	 * @param endpointKey
	 * @param useAnnotationDefinedModule
	 * @return
	 * @throws IOException
	 */

	URLConnection getRedactionURLConnection(
			Map<String, Serializable> contextDataMap, String endpointKey,
			boolean useAnnotationDefinedModule) throws IOException;

	String createAutoRedactBurnSpec(String saveInfo,
			jiDocumentConfig documentConfig,
			RepositoryAnnotations repositoryAnnotations, URI fileUri,
			List<URI> redactUris, String annotationUri) throws IOException;

	/**
	 * retrieve a list of URIs for the redaction source
	 * 
	 * @param documentRequest
	 */
	jiDocumentDataSource getContentURLs(DocumentRequest documentRequest);

	/**
	 * transform dae jadownload URI to VQW URI
	 * 
	 * @param contentUri
	 * @return
	 * @throws ParseException
	 */
	URI processDocURI(URI contentUri) throws ParseException;

}

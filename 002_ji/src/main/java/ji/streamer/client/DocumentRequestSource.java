/*
 * Names the document to act on and the data source that supplies it.
 */
package ji.streamer.client;

import ji.document.datasource.jiDocumentDataSource;

public interface DocumentRequestSource {
	String getDocumentId();

	jiDocumentDataSource getDocumentDataSource();
}

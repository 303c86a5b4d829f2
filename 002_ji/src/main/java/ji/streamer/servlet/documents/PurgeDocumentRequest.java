/*
 * A DocumentRequest that carries only a document id, used by purgeResources in both retrievers to
 * drive their release paths. Every other accessor returns null, and getRenderXResolution returns
 * 0, so code reading those fields from it gets nothing.
 */
package ji.streamer.servlet.documents;

import com.ibm.dv.server.LicenseProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.streamer.client.DocumentRequest;

public class PurgeDocumentRequest implements DocumentRequest {
	
	/**
	 * Set once by the constructor and never changed.
	 */
	private String documentId;
	public PurgeDocumentRequest(String documentId) {
		this.documentId = documentId;
	}
	@Override
	public String getDocumentId() {
		return this.documentId;
	}

	@Override
	public jiDocumentDataSource getDocumentDataSource() {
		return null;
	}

	@Override
	public LicenseProvider.LicenseType getLicenseType() {
		return null;
	}

	@Override
	public Cookie[] getCookies() {
		return null;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		return null;
	}

	@Override
	public String getLoggingPrefix() {
		return null;
	}

	@Override
	public String getRenderHash() {
		return null;
	}

	@Override
	public jiDocumentConfig getDocumentConfig() {
		return null;
	}

	@Override
	public Map<String, String> getRawConfig() {
		return null;
	}

	@Override
	public Map<String, Serializable> getSessionMap() {
		return null;
	}

	/**
	 * Returns 0, not a negative value. Under the "> -1" test used for resolution, 0 would count as
	 * a requested resolution.
	 */
	@Override
	public int getRenderXResolution() {
		return 0;
	}

	@Override
	public String getLanguage() {
		return null;
	}

}

/*
 * Partial DocumentRequest that keeps the render hash, data source, document configuration, raw
 * configuration, license type and cookies passed at construction, and returns them unchanged.
 * Subclasses supply the remaining methods, such as the document id, headers, session map and
 * language.
 */
package ji.streamer.client;

import com.ibm.dv.server.LicenseProvider;

import java.util.Map;

import javax.servlet.http.Cookie;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;

public abstract class InternalDocumentRequest implements DocumentRequest {

	protected final jiDocumentDataSource dataSource;
	protected final String renderHash;
	protected final jiDocumentConfig docConfig;
	private final LicenseProvider.LicenseType licenceType;
	private final Map<String, String> rawConfig;
	private final Cookie[] cookies;

	public InternalDocumentRequest(String renderHash, jiDocumentDataSource dataSource, jiDocumentConfig docConfig, Map<String, String> rawConfig,
						   LicenseProvider.LicenseType licenceType, Cookie[] cookies) {
		this.renderHash = renderHash;
		this.dataSource = dataSource;
		this.rawConfig = rawConfig;
		this.docConfig = docConfig;
		this.licenceType = licenceType;
		// The map and the cookie array are stored by reference, not copied.
		this.cookies = cookies;
	}

	@Override
	public Map<String, String> getRawConfig() {
		return this.rawConfig;
	}

	@Override
	public LicenseProvider.LicenseType getLicenseType() {
		return licenceType;
	}

	@Override
	public int getRenderXResolution() {
		// Returns a fixed -1, so this class supplies no render resolution.
		return -1;
	}

	@Override
	public String getLoggingPrefix() {
		// An empty prefix, so log lines for these requests carry no request tag.
		return ""; //$NON-NLS-1$
	}

	@Override
	public jiDocumentDataSource getDocumentDataSource() {
		return dataSource;
	}

	@Override
	public String getRenderHash() {
		return renderHash;
	}

	@Override
	public jiDocumentConfig getDocumentConfig() {
		return docConfig;
	}

	@Override
	public Cookie[] getCookies() {
		return cookies;
	}

}

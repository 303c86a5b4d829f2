/*
 * Contract for a document request. It combines the document source and the licensed-request
 * contract with access to cookies, headers, session values, configuration, render settings and
 * language.
 */
package ji.streamer.client;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import ji.document.jiDocumentConfig;
import ji.streamer.servlet.LicensedClientRequest;

public interface DocumentRequest extends DocumentRequestSource, LicensedClientRequest {

	Cookie[] getCookies();

	Map<String, List<String>> getHeaders();

	String getLoggingPrefix();

	String getRenderHash();

	jiDocumentConfig getDocumentConfig();

	Map<String, String> getRawConfig();

	Map<String, Serializable> getSessionMap();

	int getRenderXResolution();

	String getLanguage();
}

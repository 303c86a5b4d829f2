/*
 * Carries a document request whose parts are all supplied to the constructor. The data source,
 * config, query parameters, license type and cookies go to InternalDocumentRequest, while the
 * document id, headers, session map and language are kept here and returned by the overridden
 * getters.
 */
package com.ibm.dv.server.docbuilder;

import com.ibm.dv.server.LicenseProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.streamer.client.InternalDocumentRequest;

public class DocBuilderDocumentRequest extends InternalDocumentRequest {

    private final Map<String, List<String>> headers;
    private final Map<String, Serializable> sessionMap;
    private final String docId;
    private final String language;

    public DocBuilderDocumentRequest(String requestId, jiDocumentDataSource dataSource, String docId,
                                     Cookie[] cookies, Map<String, List<String>> headers,
                                     Map<String, Serializable> sessionMap, jiDocumentConfig docConfig,
                                     Map<String, String> queryParameters, LicenseProvider.LicenseType licenseType, String language) {
        // The maps are stored as given, without copying, so later changes the caller makes to them
        // show through the getters.
        super(requestId, dataSource, docConfig, queryParameters, licenseType, cookies);
        this.headers = headers;
        this.docId = docId;
        this.sessionMap = sessionMap;
        this.language = language;
    }

    @Override
    public String getDocumentId() {
        return docId;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, Serializable> getSessionMap() {
        return sessionMap;
    }

    @Override
    public String getLanguage() {
        return language;
    }
}

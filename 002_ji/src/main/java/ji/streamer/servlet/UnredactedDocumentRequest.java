/*
 * Internal document request whose id is the source request's id with the unredacted+ prefix.
 * Everything else, from license type and headers to session map and language, is read from the
 * wrapped source request on each call.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.InternalDocumentRequest;

/**
 * creates an internal document request that has a document id for unredated documents.
 * forwards all other request elements to the original external request
 *
 */
public final class UnredactedDocumentRequest extends InternalDocumentRequest {

    /**
     * Held for every forwarding getter and returned by getSourceDocumentRequest.
     */
    private final DocumentRequest sourceRequest;

    UnredactedDocumentRequest(String doc, jiDocumentDataSource input, jiDocumentConfig docConfig, Map<String, String> docConfigMap, DocumentRequest sourceRequest) {
        // License type and cookies are copied at construction; getLicenseType still reads the
        // source request each time.
        super(doc, input, docConfig, docConfigMap, sourceRequest.getLicenseType(), sourceRequest.getCookies());
        this.sourceRequest = sourceRequest;
    }

    @Override
    public LicenseProvider.LicenseType getLicenseType() {
        return this.sourceRequest.getLicenseType();
    }

    /**
     * prefix document Id with unredacted+
     */
    @Override
    public String getDocumentId() {
        // The prefix is added at most once: doc1 becomes unredacted+doc1, while unredacted+doc1 is
        // returned unchanged. A null source id throws NullPointerException here.
        if (this.sourceRequest.getDocumentId().startsWith("unredacted+")) {
            return this.sourceRequest.getDocumentId();
        } else {
            return "unredacted+" + this.sourceRequest.getDocumentId();
        }
    }

    @Override
    public int getRenderXResolution() {
        return this.sourceRequest.getRenderXResolution();
    }

    @Override
    public Map<String, Serializable> getSessionMap() {
        return this.sourceRequest.getSessionMap();
    }

    @Override
    public String getLoggingPrefix() {
        return this.sourceRequest.getLoggingPrefix();
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return this.sourceRequest.getHeaders();
    }

    public DocumentRequest getSourceDocumentRequest() {
        return this.sourceRequest;
    }

    @Override
    public String getLanguage() {
        return this.sourceRequest.getLanguage();
    }

}

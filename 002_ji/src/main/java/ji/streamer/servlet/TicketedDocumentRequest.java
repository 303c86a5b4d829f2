/*
 * Internal document request that carries the ticket's docId and a rewritten data source, while
 * license type, resolution, session, logging prefix, headers and language all come from the
 * wrapped source request.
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

public class TicketedDocumentRequest extends InternalDocumentRequest {
    private final DocumentRequest sourceRequest;
    private final String docId;

    TicketedDocumentRequest(String doc, jiDocumentDataSource input, String docId, jiDocumentConfig docConfig, Map<String, String> docConfigMap, 
            DocumentRequest sourceRequest) {
        // License type and cookies are taken from the source request at construction;
        // getLicenseType still reads the source each time.
        super(doc, input, docConfig, docConfigMap, sourceRequest.getLicenseType(), sourceRequest.getCookies());
        this.sourceRequest = sourceRequest;
        this.docId = docId;
    }

    @Override
    public LicenseProvider.LicenseType getLicenseType() {
        return this.sourceRequest.getLicenseType();
    }

    @Override
    public String getDocumentId() {
        return this.docId;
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

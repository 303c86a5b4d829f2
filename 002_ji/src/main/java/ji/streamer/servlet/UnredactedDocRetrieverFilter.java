/*
 * Filter that only permits five listed servlet classes and swaps a request's data source and id
 * for their unredacted+ forms.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.docbuilder.StandaloneDocBuilderServlet;
import com.ibm.dv.server.virtual.TileServlet;

import ji.server.conversion.StandaloneConversionWorkerServlet;
import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;

public final class UnredactedDocRetrieverFilter implements DocInfoRetrieverBase.DocRetrieverFilter {

    public UnredactedDocRetrieverFilter(Class<?> callingClass) throws Exception {
        validateCallingClass(callingClass);
    }

    /**
     * Classes are compared by identity, so a subclass of a listed servlet is rejected and the
     * constructor throws.
     */
    private final void validateCallingClass(Class<?> callingClass) throws Exception {
        if (callingClass != StandaloneConversionWorkerServlet.class &&
            callingClass != StandaloneRedactionWorkerServlet.class &&
            callingClass != StandaloneDocBuilderServlet.class &&
            callingClass != TileStreamerServlet.class &&
            callingClass != TileServlet.class) {
            throw new Exception(callingClass.getName() + " is not allowed to retrieved the unredacted document from the repository");
        }
    }

    /**
     * creates a new document request with an unredacted document data source
     */
    @Override
    public DocumentRequest filter(DocumentRequest docRequest) {
        // Render hash, config and raw config are copied from the incoming request, which is kept
        // for the remaining getters.
        return new UnredactedDocumentRequest(docRequest.getRenderHash(),
            new UnredactedDocumentDataSource(docRequest.getDocumentDataSource()),
            docRequest.getDocumentConfig(), docRequest.getRawConfig(), docRequest);
    }

}

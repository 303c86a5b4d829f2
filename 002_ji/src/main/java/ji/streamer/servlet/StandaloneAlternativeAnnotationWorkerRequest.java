/*
 * Exposes the fields that StandaloneAnnotationWorkerRequest fills while parsing the XML body: user
 * id, admin flag, parsed config and annotation data. It passes false to the parent so the doc id
 * is not validated, and getDocumentConfig returns the parsed config as is instead of the merged
 * one.
 */
package ji.streamer.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.jiDocumentConfig;
import ji.logging.jiLogger;

/**
 * Worker request similar to the {@link StandaloneAnnotationWorkerRequest}
 */
public abstract class StandaloneAlternativeAnnotationWorkerRequest extends StandaloneAnnotationWorkerRequest {

    public StandaloneAlternativeAnnotationWorkerRequest(HttpServletRequest request, HttpServletResponse response, jiLogger logIn,
            jiDocumentHandlingServlet servlet) throws Exception {
        super(request, response, logIn, servlet, false);
    }

    public String getUserId() {
        return userId;
    }

    public boolean isUserAdmin() {
        return isUserAdmin;
    }

    @Override
    public jiDocumentConfig getDocumentConfig() {
        return docConfig;
    }

    public String getAnnotationData() {
        return annotationData;
    }

}

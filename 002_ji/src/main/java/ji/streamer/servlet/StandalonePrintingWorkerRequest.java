/*
 * Builds a standalone print request. The parent classes read the client details and the XML body,
 * and this class adds print settings, the annotation flag and the enhance and invert options taken
 * from request parameters. For multi-source data it rewrites docId so that each id carries its
 * source's page fragment. Parsing goes through a PrintingRequestDelegate that is created on first
 * use.
 */
package ji.streamer.servlet;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.printer.jiPrintSettings;

import valritor.logging.jiLogManager;

/**
 * 
 * Worker request to be used for standalone printing. The request data is taken
 * from the call parameters and/or the StandaloneAnnotationWorkerservlet logic.
 * 
 */
public class StandalonePrintingWorkerRequest extends StandaloneAlternativeAnnotationWorkerRequest implements
        ViewONEPrintingCreationRequest {

    private final jiPrintSettings settings;
    private final boolean showAnnotations;

    public StandalonePrintingWorkerRequest(HttpServletRequest request, HttpServletResponse response, jiLogger log,
            jiDocumentHandlingServlet servlet) throws Exception {
        super(request, response, log, servlet);

        // Get a list of the docIds taken from the input data.
        if (dataSource != null && dataSource.isMultiSource()) {// make sure the
            // docs are
            // correctly
            // formatted.
            String[] docIds = docId.split("\n");
            List documentSource = dataSource.getDocumentSource();
            int index;
            String sep = "";
            String newDocIdNoPages = "";
            for (index = 0; index < documentSource.size() && index < docIds.length; index++) {
                URI source = (URI) documentSource.get(index);
                String id = docIds[index];// Get the docid.
                String fragment = source.getFragment();
                if (fragment == null) {
                    fragment = "1";
                }
                newDocIdNoPages += sep + id + "#" + fragment;
                sep = "\n";
            }
            docId = newDocIdNoPages;
        }

        settings = new jiPrintSettings(request);

        String showAnnos = request.getParameter("sa");
        if (showAnnos != null) {
            // Only 1 turns annotations on; 0 or any other number turns them off, and a missing sa
            // parameter means off.
            showAnnotations = Integer.parseInt(showAnnos) == 1;
        } else {
            showAnnotations = false;
        }
    }

    @Override
    protected WorkerRequestDelegate getDelegate() {
        // Created once and reused, so the annotation data and config read after parsing come from
        // the same instance.
        if (delegate == null) {
            delegate = new PrintingRequestDelegate(this, logger);
        }
        return delegate;
    }

    @Override
    public jiPrintSettings getPrintSettings() {
        return settings;
    }

    @Override
    public int getEnhanceMode() {
        String enhanceMode = getParameter("enh");
        try {
            // A missing or non-numeric enh value throws NumberFormatException, which gives 0, the
            // auto mode named in the trace message.
            return Integer.parseInt(enhanceMode);
        } catch (NumberFormatException e) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
                log("No enhance mode specified. Defaulting to auto.");
            }
            return 0;
        }
    }

    @Override
    public boolean getInvert() {
        String invertMode = getParameter("iv");
        try {
            int inv = Integer.parseInt(invertMode);
            // Any non-zero number inverts, so "2" gives true; a missing or non-numeric value gives
            // false.
            return !(inv == 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean isShowAnnotationsOnPrint() {
        return showAnnotations;
    }
}

/*
 * Redirects a ticketed document request to an internal upload URI built from the ticket's docId,
 * but only for a fixed set of calling servlets. isTicketedUri decides whether a source qualifies,
 * filter builds the replacement request, and transformToInternalIfTicketed gives the same rewrite
 * for a bare URI.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.docbuilder.StandaloneDocBuilderServlet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ji.document.datasource.jiDefaultDocumentDataSource;
import ji.server.conversion.StandaloneConversionWorkerServlet;
import ji.streamer.client.DocumentRequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.util.jiURLParameterUtil;
import ji.util.jiURLUtils;

public class TicketedDocRetrieverFilter implements DocInfoRetrieverBase.DocRetrieverFilter {

    /**
     * Callers are matched by fully qualified class name, so a subclass of a listed servlet is
     * rejected.
     */
    private static final List<String> SUPPORTS_UNREDACTED_FILTER = Collections.unmodifiableList(Arrays.asList(
            StandaloneDocBuilderServlet.class.getName(),
            StandaloneConversionWorkerServlet.class.getName(),
            StandaloneRedactionWorkerServlet.class.getName()));

    private Class<?> callingClass;

    public TicketedDocRetrieverFilter(Class<?> callingClass) {
        this.callingClass = callingClass;
    }

    @Override
    public DocumentRequest filter(DocumentRequest docRequest) throws Exception {
        if (!SUPPORTS_UNREDACTED_FILTER.contains(callingClass.getName())) {
            throw new Exception(callingClass.getName() + " is not allowed to retrieved ticketed documents from the repository");
        }
        List<URI> newDocSrc = new ArrayList<URI>();
        String docId = docRequest.getDocumentId();
        // Any string the URL constructor accepts counts as a ticket URL and has its docId
        // parameter extracted; a bare id such as T1 has no protocol, throws MalformedURLException
        // and is used unchanged.
        if (isTicketUrl(docId)) {
            docId = extractTicketParameter(docId);
        }
        final String internalDocumentURI = getInternalTicketedDocumentUri(docId);
        newDocSrc.add(new URI(internalDocumentURI));

        // The new data source keeps the original annotation source and replaces only the document
        // URI.
        final jiDefaultDocumentDataSource defaultDataSrc = new jiDefaultDocumentDataSource(
                docRequest.getDocumentDataSource().getAnnotationSource(),
                new URI(internalDocumentURI));

        return new TicketedDocumentRequest(docRequest.getRenderHash(), defaultDataSrc, docId, docRequest.getDocumentConfig(), docRequest.getRawConfig(), docRequest);
    }

    /**
     * The URL is decoded before the docId parameter is read, so an encoded docId is returned in
     * readable form.
     */
    public static String extractTicketParameter(String ticketUrl) {
        ticketUrl = jiURLUtils.decodeURIData(ticketUrl);
        return jiURLParameterUtil.getParameter(ticketUrl, "docId");
    }

    private boolean isTicketUrl(String urlStr) {
        try {
            final URL url = new URL(urlStr);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static String getInternalTicketedDocumentUri(String ticketId) {
        return "upload://internal/viewone?doctype=document&ticket=" + ticketId;
    }

    /**
     * Both conditions are required: op must equal upload.getdocwithticket ignoring case, and a
     * docId parameter must be present.
     */
    public static boolean isTicketedUri(final URI docSourceUri) {
        final String decodedUri = jiURLUtils.decodeURIData(docSourceUri.toASCIIString());
        final boolean hasOp = "upload.getdocwithticket".equalsIgnoreCase(jiURLParameterUtil.getParameter(decodedUri, "op"));
        final boolean hasDocId = jiURLParameterUtil.getParameter(decodedUri, "docId") != null;
        return hasOp && hasDocId;
    }

    /**
     * Non-ticketed URIs are returned unchanged; ticketed ones become the internal URI with the
     * ticket id appended after ticket=.
     */
    public static URI transformToInternalIfTicketed(URI documentURI) {
        if (isTicketedUri(documentURI)) {
            final String ticketId = extractTicketParameter(documentURI.toASCIIString());
            return URI.create(getInternalTicketedDocumentUri(ticketId));
        }
        return documentURI;
    }

}

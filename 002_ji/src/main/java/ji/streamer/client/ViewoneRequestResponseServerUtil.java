/*
 * Picks and configures the response writer for a viewer request, based on the response type the
 * request asks for. Multipart types get a MIME-style server with a generated boundary, a From
 * header holding the document id, and plain-text quoted-printable headers for each message. Every
 * other type gets a default server whose only header sets quoted-printable transfer encoding. The
 * configured server is then handed to the request.
 */
package ji.streamer.client;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.multipart.jiContentHeadersImpl;
import ji.net.multipart.jiMimeHeaderFactory;
import ji.server.response.jiDefaultResponseServer;
import ji.server.response.jiMimeStyleResponseServer;
import ji.server.response.jiResponseServer;

public class ViewoneRequestResponseServerUtil {
	
	public static void configureResponseServer(jiLogger logger, jiViewONERequest viewoneRequest, HttpServletRequest request, HttpServletResponse response, String documentId) throws IOException {
		
		jiContentHeadersImpl responseHeader = new jiContentHeadersImpl(logger);
		
		jiResponseServer responseServer;
		
		// Exactly three response types select multipart output. Matching is exact and
		// case-sensitive, and a null type falls through to the default branch.
		if ("text/v1-multipart-response".equals(viewoneRequest.getResponseType()) //$NON-NLS-1$
				|| "text/v1-streamer-multipart-response".equals(viewoneRequest.getResponseType()) //$NON-NLS-1$
				|| "SingleLayerMulti".equals(viewoneRequest.getResponseType())) { //$NON-NLS-1$
			// Multipart responses get a MIME boundary plus per-message headers
			responseServer = new jiMimeStyleResponseServer(response.getOutputStream());
			// The boundary comes from the server that will write the parts, so this header can
			// only be built once that server exists.
			jiMimeHeaderFactory.addMultipartHeader(responseHeader, responseServer.createBoundary());
			jiMimeHeaderFactory.addHeader(responseHeader, "From", documentId); //$NON-NLS-1$
			responseServer.setResponseHeader(responseHeader);
			jiContentHeadersImpl messageResponseHeader = new jiContentHeadersImpl(logger);
			responseServer.setMessageHeaders(messageResponseHeader);
			jiMimeHeaderFactory.addHeader(messageResponseHeader, "Content-Type", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
			jiMimeHeaderFactory.addHeader(messageResponseHeader, "Content-Transfer-Encoding", "quoted-printable"); //$NON-NLS-1$ //$NON-NLS-2$
			jiMimeHeaderFactory.addHeader(messageResponseHeader, "Content-Disposition", "inline"); //$NON-NLS-1$ //$NON-NLS-2$
			// This feedback header is set for all three multipart types, not only for
			// SingleLayerMulti.
			response.addHeader("X-Feedback-Type", "SingleLayerMulti"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Just set the transfer encoding as quoted-printable
			responseServer = new jiDefaultResponseServer(response.getOutputStream());
			jiContentHeadersImpl messageResponseHeader = new jiContentHeadersImpl(logger);
			jiMimeHeaderFactory.addHeader(messageResponseHeader, "Content-Transfer-Encoding", "quoted-printable"); //$NON-NLS-1$ //$NON-NLS-2$
			responseServer.setResponseHeader(messageResponseHeader);
		}

		// Set the logger
		if (logger != null) {
			responseServer.setLogger(logger);
		}

		// Both branches reach this point with the server's response headers already set.
		viewoneRequest.setResponseServer(responseServer);
	}
}

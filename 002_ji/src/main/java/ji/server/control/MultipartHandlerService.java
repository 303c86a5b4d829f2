/*
 * Contract for code that handles a multipart servlet request; jiHostedServletProxy looks an
 * implementation up by id and passes the raw request, the response and the wrapping
 * ViewOneMimeControlRequest.
 */
package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.jiInvalidClientRequestException;

public interface MultipartHandlerService {
    void handleMultipartRequest(HttpServletRequest request, HttpServletResponse response, ViewOneMimeControlRequest viewTwoMimeRequest)
        throws IOException, ServletException, jiInvalidClientRequestException;
}

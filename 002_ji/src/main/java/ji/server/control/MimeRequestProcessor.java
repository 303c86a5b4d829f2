package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.jiInvalidClientRequestException;

/** Process an HTTP request.  The request may contain a multipart
 *  mime message as its content, or the request URL string may contain
 *  the arguments.
 */

public interface MimeRequestProcessor {

    /** Process the incoming request.
     */
    public void processRequest(HttpServletRequest Hrequest,
                               HttpServletResponse Hresponse,
                               ViewOneMimeControlRequest request)
        throws ServletException, IOException, jiInvalidClientRequestException;
}

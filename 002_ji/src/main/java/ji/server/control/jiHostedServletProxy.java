/*
 * Names a hosted servlet by id and forwards calls to whatever servlet or multipart handler service
 * the daejaservlet Handler has registered under that id. Nothing is cached: each method repeats
 * the lookup, so registration changes are seen at once, and an unregistered id makes service and
 * handleMultipartRequest do nothing. The multipartHandler flag is only stored and reported here.
 */
package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.jiInvalidClientRequestException;
import ji.server.protocol.daejaservlet.Handler;

public class jiHostedServletProxy {

    final private String id;
    final private boolean multipartHandler;
    
    public jiHostedServletProxy(String id, boolean multipartHandler)
    {
        this.id = id;
        this.multipartHandler = multipartHandler;
    }
    
    public String getName() {
        return id;
    }
    
    public boolean isMultipartHandler() {
        return multipartHandler;
    }
     
    public void service(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        HttpServlet servlet = ji.server.protocol.daejaservlet.Handler.getServlet(id);
        if(servlet != null) {
            servlet.service(req, resp);
        }
    }
    
    public HttpServlet getServlet() {
        return ji.server.protocol.daejaservlet.Handler.getServlet(id);
    }
    
    public void handleMultipartRequest(HttpServletRequest request,
                                       HttpServletResponse response,
                                       ViewOneMimeControlRequest viewTwoMimeRequest)
    throws IOException, ServletException, jiInvalidClientRequestException {
        MultipartHandlerService service = Handler.getMultipartHandlerServlet(id);
        if(service != null) {
            service.handleMultipartRequest(request, response, viewTwoMimeRequest);
        }
    }
    
    /**
     * Destroys only the servlet returned by the unregister call; nothing happens when that call
     * returns null.
     */
    public void destroy() {
        HttpServlet servlet = ji.server.protocol.daejaservlet.Handler.unRegisterServlet(id);
        if(servlet != null) {
            servlet.destroy();
        }
    }
    
    public String toString() {
        return "id=" + id;
    }
    
    /**
     * Empty when no servlet is registered; otherwise the servlet's info, then "id=" plus the id,
     * then an HTML rule, e.g. "Info id=abc<hr>".
     */
    public String getServletInfo() {
        StringBuffer buf = new StringBuffer();
        HttpServlet servlet = Handler.getServlet(id);
        if(servlet != null) {
            buf.append(servlet.getServletInfo());
            buf.append(toString());
            buf.append("<hr>");
        }
        return buf.toString();
    }
}

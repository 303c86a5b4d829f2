/*
 * Resolves daejaservlet URLs to in-process servlet calls. Servlets and request/response pairs are
 * registered in two static synchronized maps that all handler instances share. openConnection
 * takes the URL host and the first two path segments and builds a servlet key "host/servletName"
 * and a request key "servletName/requestId". When the protocol matches and both keys are
 * registered, it wraps the matching servlet, request and response in a
 * jiGalranixServletConnection. Registration must therefore come before the URL is opened, and
 * entries stay until the unRegister methods remove them.
 */
package ji.server.protocol.daejaservlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.control.MultipartHandlerService;
import ji.server.http.jiGalranixServletConnection;

/**
 * Galranix Servlet URL Stream Handler
 */
public class Handler extends URLStreamHandler
{
    /**
     * Compared by exact, case-sensitive equality with URL.getProtocol().
     */
    public static final String PROTOCOL = "daejaservlet";

    private static final boolean DEBUG = false;

    /**
     * openConnection looks servlets up by "host/servletName", so registerServlet must receive a
     * name in that form for a lookup to succeed.
     */
    private static Map<String, HttpServlet> servletsRegistered = 
        Collections.synchronizedMap(new HashMap<String, HttpServlet>());

    /**
     * Keyed by "servletName/requestId"; each value holds the request and response that a
     * connection will be bound to.
     */
    private static Map<String, ReqResp> requestsRegistered = 
        Collections.synchronizedMap(new HashMap<String, ReqResp>());


    public static void registerServlet(String servletName, HttpServlet servlet)
    {
        servletsRegistered.put(servletName, servlet);
    }


    public static HttpServlet getServlet(String servletName)
    {
        return servletsRegistered.get(servletName);
    }


    /**
     * Returns null both when nothing is registered under the name and when the registered servlet
     * is not a MultipartHandlerService.
     */
    public static MultipartHandlerService getMultipartHandlerServlet(String servletName)
    {
        Object obj = servletsRegistered.get(servletName);
        if (obj instanceof MultipartHandlerService)
        {
            return (MultipartHandlerService)obj;
        }
        return null;
    }


    /**
     * Returns the removed servlet, or null if nothing was registered under the name.
     */
    public static HttpServlet unRegisterServlet(String servletName)
    {
        return servletsRegistered.remove(servletName);
    }


    /**
     * Also stores the key on the request as "galranixRequestId" so the caller can later pass it to
     * unRegisterRequest; a second registration under the same key replaces the first.
     */
    public static void registerRequest(String servletName, 
      HttpServletRequest req, HttpServletResponse resp){
        requestsRegistered.put(servletName, new ReqResp(req,resp));
        req.setAttribute("galranixRequestId", servletName);

    }


    /**
     * A null id is ignored; removing an id that is not registered has no effect.
     */
    public static void unRegisterRequest(String requestId)
    {
        if (requestId == null) 
        {
            return;
        }

        requestsRegistered.remove(requestId);
    }


    protected URLConnection openConnection(URL u)
        throws IOException
    {
        jiGalranixServletConnection ret = null;
        String galranixProtocol = u.getProtocol();
        String galranixUrl = u.getHost();

        String galranixServletName = null;
        String galranixRequestId = null;

        StringTokenizer st = new StringTokenizer(u.getPath(), "/");

        if (st.hasMoreTokens())
        {
            galranixServletName = st.nextToken();
        }
        if (st.hasMoreTokens())
        {
            galranixRequestId = st.nextToken();
        }

        // A missing path segment turns the key into the literal "error", which matches nothing
        // unless an entry was registered under that name.
        String servletKey = galranixServletName == null ? "error" : galranixUrl + "/" + galranixServletName;
        String requestKey = galranixRequestId == null ? "error" : galranixServletName + "/" + galranixRequestId;

        // All three conditions must hold; otherwise every failed condition is reported in one
        // IOException message, joined by "; ".
        if (PROTOCOL.equals(galranixProtocol) &&
            servletsRegistered.containsKey(servletKey) && 
            requestsRegistered.containsKey(requestKey))
        {
            HttpServlet servlet = servletsRegistered.get(servletKey);
            ReqResp rr = requestsRegistered.get(requestKey);

            ret = new jiGalranixServletConnection(
                servlet, rr.req, rr.resp, u);
        }
        else
        {
            StringBuffer errorBuf = new StringBuffer("Invalid URL:  ");
            boolean needSeparator = false;
            if (!PROTOCOL.equals(galranixProtocol))
            {
                errorBuf.append("invalid protocol " + galranixProtocol);
                needSeparator = true;
            }
            if (!servletsRegistered.containsKey(servletKey)) 
            {
                if (needSeparator) errorBuf.append("; ");
                errorBuf.append("servlet not registerd - ").append(servletKey);
                needSeparator = true;
            }
            if (!requestsRegistered.containsKey(requestKey)) 
            {
                if (needSeparator) errorBuf.append("; ");
                errorBuf.append("request not registered - ").append(requestKey);
            }
            throw new IOException(errorBuf.toString());
        }
        return ret;
    }


    /**
     * Pairs the request and response passed to registerRequest so that one key looks up both.
     */
    private static class ReqResp
    {
        HttpServletRequest req;
        HttpServletResponse resp;

        ReqResp(HttpServletRequest req, HttpServletResponse resp)
        {
            this.req = req;
            this.resp = resp;
        }
    }
}

package ji.server.util;

import com.ibm.dv.server.uploader.url.UploadUrlHandler;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ji.logging.jiLogger;
import ji.streamer.servlet.DocInfoManager;
import ji.util.CustomProtocolHandlerCache;
import ji.util.jiStringUtil;
import ji.util.jiURLUtils;

import valritor.logging.jiLogManager;

/**
 * A util class to help with requests coming to the server for URLs
 */
public class jiURLRequestUtil
{
    /**
     * Get a map containing all the HTTP headers from the server request (e.g. from the browser). The
     * returned map will contain all headers even those that aren't to be forwarded, filtering
     * is done when setting the headers in forwardHeaders().
     *
     * @param req The request received from the client, e.g. from a browser
     * @return Map a map of key-value pairs containing the headers found in the client request.
     */
    public static Map<String, List<String>> getHeadersFromRequest(HttpServletRequest req)
    {
        return jiHttpRequestUtil.getHeadersFromRequest(req);
    }

    /**
     * Forward headers to the web server from the ViewONE servlet.
     *
     * @param requestHeaders Map of headers to forward, obtained from the original servlet request
     * @param connection URLConnection to which we will forward headers, must not be null
     * @param forwardHeadersListActualValue "ALL" or a comma delimited list of the header names to forward
     * @param logger jiLogger to use for logging or null for no logging
     */
    public static void forwardHeaders(Map<String, List<String>> requestHeaders,
                                      URLConnection connection,
                                      String forwardHeadersListActualValue,
                                      jiLogger logger)
    {
        try
        {
            // A null or empty list forwards nothing, but the headers are still logged. "ALL" must
            // match exactly, including case.
            boolean anyHeaders = !jiStringUtil.isEmpty(forwardHeadersListActualValue);
            boolean allHeaders = "ALL".equals(forwardHeadersListActualValue);

            //For each header.
            for(Map.Entry<String, List<String>> entry : requestHeaders.entrySet())
            {
                String headerName = entry.getKey();
                if(! jiStringUtil.isEmpty(headerName))
                {
                    //For each header value.
                    for(String value : entry.getValue())
                    {
                        if(! jiStringUtil.isEmpty(value))
                        {
                            if(logger != null)
                            {
                                logger.log("Got header from client request: " + headerName + ": " + value);
                            }
                            //Add in the requested header to the outgoing
                            //request.
                            if(anyHeaders)
                            {
                                //Only forward the "allowed" headers
                                if(allHeaders ||
                                        forwardHeadersListActualValue.indexOf("," + headerName + ",") > -1)
                                {
                                    String exists = connection.getRequestProperty(headerName);
                                    // Headers already on the connection are never overwritten.
                                    // Only the first value of a repeated client header is set.
                                    if(exists == null)
                                    {
                                        connection.setRequestProperty(headerName, value);

                                        //Only log if a set occurred.
                                        if(logger != null)
                                        {
                                            logger.log("Adding \"" + headerName + ": " + value + "\" to outgoing request");
                                        }
                                    }
                                    else
                                    {
                                        if(logger != null)
                                        {
                                            logger.log("Header already exists on outgoing request, value: " +
                                                    connection.getRequestProperty(headerName));
                                        }
                                    }
                                }
                                else
                                {
                                    if(logger != null)
                                    {
                                        logger.log("Header did not match forwardClientHeaderList");
                                    }
                                }
                            }
                        }
                        else
                        {
                            if(logger != null)
                            {
                                logger.log("Invalid header value");
                            }
                        }
                    }
                }
                else
                {
                    if(logger != null)
                    {
                        logger.log("Empty header name");
                    }
                }
            }

            if(logger != null)
            {
                // The connection's request properties can only be read before it connects. Once
                // connected, reading them throws, and that lands in the catch below.
                Map<String, List<String>> outgoingReqProps = connection.getRequestProperties();
                if(!outgoingReqProps.isEmpty())
                {
                    logger.log("Summary of headers set on outgoing request:");
                    for(Map.Entry<String, List<String>> entry : outgoingReqProps.entrySet())
                    {
                        for(String value : entry.getValue())
                        {
                            logger.log(entry.getKey() + ": " + value);
                        }
                    }
                }
                else
                {
                    logger.log("No request headers set on outgoing request");
                }
            }
        }
        catch(Exception e)
        {
            if(logger != null)
            {
                logger.log("Failure processing client HTTP headers: " + e.getMessage());
            }
        }
    }


/**
     *
     * creates URL from protocol handler map.
     *
     *
     * @param uri URI for the file.
     * @param sessionMap The session map to help find the files protocol handler.
     * @param traceLogger The trace logger to use
     * @param handlerCache Handler cache which caches protocol handlers.
     * @param diManager DocInfoManager passed to the upload handler.
     *
     *
     * @return the created URL
     * @throws MalformedURLException if the URI uses the 'file' or 'daejaredact'
     * protocol.
     */
    public static URL createURLByProtocol(URI uri,
            Map<String, Serializable> sessionMap,
            jiLogger traceLogger,
            CustomProtocolHandlerCache handlerCache,
            DocInfoManager diManager) throws IOException
    {
        // Tracing needs both a logger and the network trace flag.
        boolean isNetTrace = (traceLogger != null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        if(isNetTrace)
        {
            traceLogger.log("Creating URL by protocol on URI: " + uri);
        }

        Map<String,Serializable> usedMap = sessionMap;

        String protocol = jiURLUtils.getProtocol(uri);
        if ("file".equalsIgnoreCase(protocol))
        {
            throw new MalformedURLException("The 'file' protocol is not " +
                    "supported for repository access." );
        }
        else if ("daejaredact".equalsIgnoreCase(protocol))
        {
            throw new MalformedURLException("The 'daejaredact' protocol is not " +
                    "supported for repository access.");
        }

        if(isNetTrace)
        {
            traceLogger.log("Using protocol handler cache with session map: " +
                    usedMap);
        }

        URL ret;
        if ("upload".equalsIgnoreCase(protocol))
        {
            if(isNetTrace)
            {
                traceLogger.log("Using upload handler, due to protocol");
            }
            UploadUrlHandler handler = new UploadUrlHandler(diManager, usedMap, traceLogger);
            ret = jiURLUtils.attemptedURL(null, uri.toASCIIString(),
                    true, false, false, null, handler);

            if(isNetTrace)
            {
                traceLogger.log("URL from upload handler: " + ret);
            }
        }
        else
        {
            if(isNetTrace)
            {
                traceLogger.log("Attempting to locate custom handler");
            }

            URLStreamHandler handler = handlerCache.getHandler(uri,
                    usedMap, traceLogger);

            if(handler == null)
            {
                if(isNetTrace)
                {
                    traceLogger.log("No custom handler found for - " +
                            uri.getScheme() + ", using default");
                }
                //If we get here assume the use of the default protocol handlers
                //not ours.
                ret = jiURLUtils.attemptedURL(null, uri.toASCIIString(),
                        true, false, false, null);
            }
            else
            {
                if(isNetTrace)
                {
                    traceLogger.log("Found a custom handler for " + uri.getScheme() +
                            " - " + handler.getClass().getSimpleName());
                }

                // The custom handler is bound to the URL, so openConnection goes through it rather
                // than through the JVM's protocol lookup.
                ret = new URL(null, uri.toASCIIString(), handler);

            }
        }

        return ret;
    }


}

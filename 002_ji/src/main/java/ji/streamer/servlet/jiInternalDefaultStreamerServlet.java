/*
 * Serves streamer requests over GET and POST, both of which go through processRequest. A
 * trace-only debug branch lists file objects that are still open. Requests with no parameters,
 * with only "op", or with any "ping" get the servlet info text. Every other request is turned into
 * a jiViewONERequest by getViewONERequest and passed to handleRequest, and the request's
 * thread-locals are released afterwards. Failures are logged and turned into error responses
 * through sendError, and addDateHeaders sets the caching headers from an override in minutes and
 * the repository's modified-check type.
 */
package ji.streamer.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.io.jiFileImpl;
import ji.io.jiFileUtils;
import ji.net.jiInvalidClientRequestException;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.server.repository.DocumentModified;
import ji.server.repository.DocumentModifiedDate;
import ji.server.repository.ModifiedCheckType;
import ji.server.repository.RepositoryDocumentManager;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiServerModuleException;
import ji.streamer.client.ViewoneRequestResponseServerUtil;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.util.ServiceException;
import ji.util.jiStringUtil;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Default streamer servlet. Streams content as requested by a client and sends an error HTTP response if
 * something goes wrong.
 */
public class jiInternalDefaultStreamerServlet extends jiAbstractStreamerServlet implements AnnotationHandlerFactory {

    private static final long serialVersionUID = 9175976599103975382L;
    
    /**
     * Process the client request
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        
        // Dump open file streams if trace parameter used
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILE) && request.getParameter("print_debug") != null) {
            // The dump needs both the TRACE_FILE trace flag and a print_debug parameter; the value
            // of print_debug is not checked.
            response.setContentType("text/plain; charset=UTF-8");
            PrintWriter out;
            try {
                // A getWriter failure is wrapped in ServletException because that is the only
                // checked type processRequest declares.
                out = response.getWriter();
            } catch (IOException e) {
                throw new ServletException(e);
            }
            out.println("jiFileImpl objects still open:");
            // Prints the creation stack trace recorded by each file object still held in
            // jiFileUtils.openFiles, with a blank line after each one.
            for (jiFileImpl f: jiFileUtils.openFiles.values()) {
              out.println(f.thisCreationStackTrace);
              out.println();
            }
            out.println("Finished printing jiFileObjects still open.");
            out.close();
            // Returning here skips the normal request path, so a debug dump never streams a
            // document.
            return;
        }
        
        String language = request.getHeader("Accept-Language");
        if (jiStringUtil.isEmpty(language)) {
            language = request.getHeader("X-Client-Language");
        }

        try {
            // Because && binds tighter than ||, the test reads: no parameters, or exactly one
            // parameter named op, or a ping parameter alongside anything else. For example, ?op=x
            // and ?ping=1&doc=a both get the info page, while ?op=x&doc=a is streamed.
            final Map<?,?> pnames = request.getParameterMap();
            // No parameters, only "op", or a "ping": reply with the servlet information
            if (pnames.size() == 0 || pnames.size() == 1 && pnames.containsKey("op") || pnames.containsKey("ping")) {
                addServerHeaders(request, response);
                // Headers can no longer change once the response is committed, so the content type
                // is set only before that point.
                if (!response.isCommitted()) {
                    response.setHeader("Content-Type", "text/html;UTF-8");
                }
                // Autoflush is on, so println pushes the info text to the output stream at once.
                final PrintWriter out = new PrintWriter(response.getOutputStream(),true);
                out.println(getServletInfo(true));
            } else {
                jiViewONERequest item = null;
                try {
                    item = getViewONERequest(request, response);
                    // A null request ends processing and nothing more is written.
                    if (item == null) {
                        return;
                    }
                    handleRequest(request, response, item);
                    
                } finally {
                    if (item != null) {
                        // This runs in finally so that per-thread state set up for the request is
                        // cleared even when handleRequest throws, because container threads are
                        // reused for later requests.
                        item.releaseThreadLocals();
                    }
                }
            }
            
        } catch (AccessControlException ace) {
            // Access denials are logged as a plain message without a stack trace before the error
            // response is sent.
            log("Not streaming document to client: AccessControlException: " + ace.getMessage());
            
            sendError(request, response,  ace);
            
        } catch (FileNotFoundException ex) {
            // A missing file is logged against parentId through the log manager rather than the
            // servlet log.
            jiLogManager.handleException(parentId, ex);
            try {
                // The error is first built from a localized message constant. If building or
                // sending it fails, a plain "file not found" ServiceException wrapping the
                // original is sent instead.
                sendError(request, response,  new ServiceException(jiMsgConstants.ioNotFoundError2, new int[] {260}));
            } catch (Exception ex2) {
                sendError(request, response,  new ServiceException("Error: file not found", ex));
            }
        } catch (Throwable e) {
            // Any other throwable, including errors, is logged with its stack trace and reported
            // through sendError.
            log(null, e);
            sendError(request, response, e);
        }
    }
    
    @Override
    protected void addServerHeaders(final HttpServletRequest request, final HttpServletResponse response) {
        super.addServerHeaders(request, response, false);
    }

    /**
     * No document retrieval filter.
     */
    @Override
    protected DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(jiDocumentDataSource dataSource) {
        return null;
    }

    /**
     * True if streamer tracing is enabled.
     */
    @Override
    public boolean isTraceModule() {
        return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER);
    }

    /**
     * Get a viewONE request from this HTTP request.
     * @param req HTTP request
     * @return viewONE request
     */
    protected jiViewONERequest getViewONERequest(HttpServletRequest req, HttpServletResponse response) throws jiInvalidClientRequestException, IOException {
        try {
            // The servlet is passed twice, since it is both the streamer servlet and, through this
            // class, an AnnotationHandlerFactory. Construction may throw the checked exceptions
            // that are mapped below.
            final jiViewONERequest item = new jiDefaultStreamerRequest(req, response,  this, this, false);
            item.setTraceModule(isTraceModule());
            // The response server is configured from this servlet, the HTTP request and response,
            // and the servlet name before the item is handed back.
            ViewoneRequestResponseServerUtil.configureResponseServer(this, item, req, response, getServletName());
            return item;
            
        } catch (final IOException iOException) {
            // An IOException on the output is reported to the caller as an invalid client request,
            // and its original message is kept only in the log.
            log("Unable to access servlet response output:  " + iOException.getMessage());
            throw new jiInvalidClientRequestException("Response output stream unavailable.");
            
        } catch (final jiInvalidClientRequestException invalidClientRequestException) {
            log("Invalid client request: " + invalidClientRequestException.getMessage());
            log("Request URI: " + req.getRequestURI() + "?" + req.getQueryString());
            // This exception is already the declared type, so it is rethrown unchanged after the
            // full request URI and query are logged.
            throw invalidClientRequestException;
            
        } catch (final IllegalArgumentException illegalArgumentException) {
            log("Invalid client request: " + illegalArgumentException.getMessage());
            log("Request URI: " + req.getRequestURI() + "?" + req.getQueryString());
            // Argument, parse and prototype configuration failures all become a generic
            // jiInvalidClientRequestException, and their details survive only in the log.
            throw new jiInvalidClientRequestException("Invalid client request");
            
        } catch (final ParseException parseException) {
            log("Invalid client request: " + parseException.getMessage());
            log("Request URI: " + req.getRequestURI() + "?" + req.getQueryString());
            throw new jiInvalidClientRequestException("Invalid client request");
            
        } catch (InvalidPrototypeConfigurationException ex) {
            log("Invalid client request: " + ex.getMessage());
            log("Request URI: " + req.getRequestURI() + "?" + req.getQueryString());
            throw new jiInvalidClientRequestException("Invalid client request");
        }
    }

    /**
     * Process a client GET request
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Exceptions from a GET propagate to the container.
        processRequest(req, resp);
    }

    /**
     * Process a client POST request
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException{
        try {
            processRequest(req, resp);
        } catch (Exception e) {
            // POST wraps processRequest so that any exception escaping it still becomes an error
            // response.
            sendError(req, resp, e);
        }
    }

    /**
     * Picks the caching headers for a rendered response. An override of 0 forbids storing and
     * expires at once, and a positive override is added to the current millisecond time. A
     * negative override falls back to the check type: a uniquely identified check gets a long
     * fixed offset, and any other check gets no Expires header. Last-Modified is added only for
     * the LAST_MODIFIED check, and only when the document's modified object carries a date.
     */
    protected void addDateHeaders(jiViewONERequest request, final HttpServletResponse response, RenderInformation model, int expiresHeaderOverrideMinutes) throws jiServerModuleException, InvalidPrototypeConfigurationException {
        final RepositoryDocumentManager documentManager = getDocInfos().getRepositoryDocumentManager();
        final long time = System.currentTimeMillis();
        // The check type is resolved from the request and the document manager's handler. It is
        // needed both for the negative-override branch and for Last-Modified.
        final ModifiedCheckType checkType = ModifiedCheckType.getModifiedDocumentCheckMethod(request, documentManager.getModifiedDocumentCheckMethodHandler());
        if (expiresHeaderOverrideMinutes == 0) {
            // Sending no-store together with an Expires equal to now keeps clients from reusing
            // the response.
            response.addHeader("Cache-Control", "no-store");
            response.addDateHeader("Expires", time); // Prevents client caching the image 
        } else if (expiresHeaderOverrideMinutes > 0) {
            response.addDateHeader("Expires", (time + expiresHeaderOverrideMinutes)); // Allow client to cache the image for a time
        } else  if (checkType.isUniquelyIdentified()) {
            response.addDateHeader("Expires", (time + 1471228928L)); // longer cache period for unique uri
        } else {
            // computed, but no Expires header is sent in this case
            long expires = time + 1800000L;
        }
        if (checkType == ModifiedCheckType.LAST_MODIFIED) {
            // Any exception while reading the modified object is swallowed, so the response simply
            // goes out without Last-Modified.
            try {
                final DocumentModified modified = model.getDocInfo().getModifiedObject();
                // Only date-based modified objects supply a timestamp; other DocumentModified
                // kinds add no header.
                if (modified instanceof DocumentModifiedDate) {
                    response.addDateHeader("Last-Modified",((DocumentModifiedDate)modified).getTime());
                }
            }catch (Exception ex) {
     
            }
        }
    }
    
}

package ji.streamer.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.jiDocumentConfig;
import ji.io.jiTemporaryFileCreator;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.logging.jiLogger;
import ji.res.jiMessagesCryptLoader;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.res.jiVersionUtils;
import ji.server.util.ServletPathUtil;
import ji.server.util.ServletResourceSourcePath;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.jiHttpRequestUtil;
import ji.server.util.jiServerInitialisation;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiServerUtil;
import ji.streamer.client.jiViewONERequest;
import ji.util.CommonUtil;
import ji.util.jiException;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * An abstract servlet based implementation for the server module.
 */
public abstract class jiServerModuleServlet extends jiAbstractViewoneServlet {

    private static final long serialVersionUID = -3392377869402969422L;

    /**
     * Same pairs as the jiPageInfo table, with a "doc" entry added at the end.
     */
    static final String[] mimeTypes = { "txt", "text/plain", "tif", "image/tiff",
            "tiff", "image/tiff", "bmp", "image/bmp", "gif", "image/gif", "jpg",
            "image/jpg", "jp2", "image/jp2", "png", "image/png", "djv",
            "image/djvu", "djvu", "image/djvu", "pdf", "application/pdf", "jpf",
            "application/pdf", "dib", "application/dib", "fob",
            "application/fob", "ant", "text/plain", "doc", "application/msword" };

    protected String resPath;

    public jiServerModuleServlet() {}

    public jiServerModuleServlet(Map<String, Object> responseHeaderParams) {
        super(responseHeaderParams);
    }

    /**
     * Initialize global variables
     *
     * @param config
     *            the servlet config object
     *
     * @throws ServletException
     *             if an error occurs
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The per-instance document config is created before any other init step, and destroy
        // releases it.
        jiDocumentConfig.createNew(parentId);
        final jiLogger log = jiLogManager.getLogger(parentId); // Log the errors
        try {
            // Any failure that is not a ServletException is wrapped below into one that names the
            // servlet, so the container marks init as failed.
            initServer(config.getServletContext(), "WEB-INF/lib", parentId);
            jiServerUtil.checkAwtHeadless(log, parentId);

            try {
                resPath = ServletResourceSourcePath.setResourcePath(
                        configurationProperties, config.getServletContext(),
                        log);
            } catch (Exception e) {
                throw new ServletException(e);
            }

            jiMsg.setLoader(new jiMessagesCryptLoader());
            jiRepository.initRepository(parentId);
            
            // A non-null result describes a resource jar version mismatch, and startup is aborted.
            String error = jiServerUtil.isResourceJarVersionError(getParentId());
            if (error != null) {
                throw new jiServerModuleException(error);
            }
            // initialise sub classes
            initSubParameters(config);

        } catch (Exception e) {
            if (e instanceof ServletException) {
                throw (ServletException) e;

            } else {
                throw new ServletException("ERROR starting " + getServletName() + ". Please see log files for details.", e);
            }
        }
    }

    /**
     * Get a temporary file creator. The creator is retrieved from the passed map using the key
     * "TemporaryFileConfiguration". If that is not present in the map, a default creator is returned.
     * @param configurationMap Configuration map
     * @return Temporary file creator
     */
    protected jiTemporaryFileCreator getTempFileCreator(final Map<String, String> configurationMap) {
        final String tempFileConfig = configurationMap.get("TemporaryFileConfiguration");
        // The instanceof check is true exactly when the map returns non-null, so a missing key
        // yields the null config.
        return tempFileConfig instanceof String ? new jiTemporaryFileCreatorImpl(tempFileConfig) : jiTemporaryFileCreatorImpl.getNullConfig();
    }

    @Override
    protected String getVersionLabel() {
        return jiVersionUtils.getCodeVersionWithNull(parentId, true);
    }

    /**
     * Starts the server environment.
     *
     * @param c
     *            servlet context
     * @param defaultLibsPath
     *            default libs path
     * @param parentId
     *            parent ID
     * @throws jiServerModuleException
     */
    public static void initServer(final ServletContext c, final String defaultLibsPath, String parentId)
            throws jiServerModuleException {
        CommonUtil.setServer(true);

        // Exception tracing is always switched on when the server starts.
        jiLogManager.setTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION, true);
        final jiLogger log = jiLogManager.getLogger(parentId);
        File libsDirectory;
        try {
            libsDirectory = ServletPathUtil.resolveConfigPath(defaultLibsPath, c, log, false, true, "Library path");
        } catch (WorkingDirectoryException e) {
            throw new jiServerModuleException(e);
        }
        if (!jiServerInitialisation.isValidSingleServerJar(log, libsDirectory)) {
            // Check the user had ignored the isValidSingleServerJar(..) error..
            if (System.getProperty("ignorejicheck") == null) {
                throw new jiServerModuleException(jiMsgConstants.serverResourceError,
                        "Since version 1.1.106, using ji.jar in a server environment is no longer supported. Please refer to upgrade instructions in the latest Permanent Redaction Manual that can be downloaded from http://www.docs.example/manuals.");
            }
        }
    }

    /**
     * Handle a client request to this servlet.
     */
    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Request analysis runs before dispatch, and only when module or source tracing is on; the
        // other flags choose which parts are dumped.
        if (isTraceModule() || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SOURCE)) {
            jiHttpRequestUtil.analyze(request, this,
                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REQUEST_HEADERS),
                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REQUEST_META_DATA),
                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REQUEST_PARAMS),
                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SESSION_DATA),
                    jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CONTEXT_DATA));
        }
        super.service(request, response);
    }

    /**
     * Handle an HTTP get request to this servlet.
     */
    @Override
    protected void doGet(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException,
            IOException {
        // A GET with no parameters returns the servlet info page; any other GET is handled as a
        // POST.
        if (req.getParameterMap().size() == 0) {
            addServerHeaders(req, resp, false);
            final PrintWriter out = new PrintWriter(resp.getOutputStream(), true);
            out.println(getServletInfo(true));
        } else {
            doPost(req, resp);
        }
    }

    /**
     * Initialise sub parameters. The descendant class should implement this method in order to
     * initialise any specific operations.
     * @param config Configuration
     * @throws Exception Exception if cannot handle sub parameters
     */
    protected abstract void initSubParameters(ServletConfig config)
            throws Exception;

    /**
     * Release resources for this servlet module
     */
    @Override
    public void destroy() {
        // Each release step is guarded on its own so one failure doesn't stop the later ones; the
        // repository release is not guarded.
        try {
            jiDocumentConfig.release(parentId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        jiRepository.releaseResources(getParentId());
        try {
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle an exception during processing
     *
     * @param response
     *            Http response
     * @param exc
     *            Viewone exception
     * @return true If handled, otherwise false
     * @throws IOException
     *             if unable to write to response
     */
    protected boolean handleException(HttpServletResponse response,
            jiViewONERequest actiondata, jiException exc) throws IOException {
        try {
            // The message is localized with the request's language; a NullPointerException when
            // actiondata is null is caught here and results in false.
            response
                    .sendError(500, exc.getMessageWithParentId(actiondata.getLanguage()));
            return true;
        } catch (final Exception e) {
            log("Unable to send error response error to client", e);
        }
        return false;
    }

    protected String addContentEncoding(String oldValue, String toAdd) {
        final String contentEncodingValue;
        // Appends to an existing Content-Encoding list, so null or "" with "gzip" gives "gzip" and
        // "br" with "gzip" gives "br,gzip".
        if (oldValue == null || oldValue.length() == 0) {
            contentEncodingValue = toAdd;
        } else {
            contentEncodingValue = oldValue + "," + toAdd;
        }
        return contentEncodingValue;
    }

    /**
     * Check if this module will log trace or not.
     * @return True if this module will log trace
     */
    public abstract boolean isTraceModule();

}

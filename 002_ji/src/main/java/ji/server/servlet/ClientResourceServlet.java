/*
 * Serves client-side scripts, images, JSON, help pages and localization XML over HTTP. init works
 * out a set of root directories: in development mode they come from init parameters or
 * configuration, and otherwise they are fixed relative roots. It registers each root with the
 * inherited resourceSender along with an extension list, then builds an ordered list of
 * ResourceConverter regex rules. A GET is first checked against If-Modified-Since and then handled
 * by doPost, which sends server info when there are no parameters and no path, an XML translation
 * for a language parameter, an assembled page for a help parameter, and otherwise a resource. For
 * a resource, getResourceData and findResource map the request to candidate file paths, and
 * getResource streams the first one that succeeds. The converter list and the language cache are
 * built or filled once and then shared by all requests.
 */
package ji.server.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.http.jiHttpHeaders;
import ji.io.SizedInputStream;
import ji.io.jiIOUtil;
import ji.res.jiMessages;
import ji.res.jiMessagesCrypt;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.server.util.jiHttpRequestUtil;
import ji.util.ServiceException;
import ji.util.jiResourceLocationUtils;
import ji.util.jiURLParameterUtil;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Provides resources to the browser, providing different
 * versions of different files based on URL and parameters.
 *
 */
public class ClientResourceServlet extends ClientResourceBaseServlet
{
    private static final long serialVersionUID = -606375986120669095L;
    /**
     * Stored script name served when a client asks for HTMLVIEWER_EXTERNALREFERENCE_JSFILE; the
     * first converter in init maps the external name onto this file under the ajax root.
     */
    private static final String HTMLVIEWER_STORED_JSFILE = "viewone_ajax.nocache.js";
    private static final String HTMLVIEWER_EXTERNALREFERENCE_JSFILE = "viewone.cache.js";
    private static final String PDFJS_JSFILE = "pdf.js";
    private static final String PDFJS_WORKER_JSFILE = "pdf.worker.js";
    private static final String MARKJS_JSFILE = "mark.js";
    private static final String SEARCHBAR_JSFILE = "searchBar.js";
    /**
     * Same pairing as the viewer files: a request for JSLOGGER_EXTERNALREFERENCE_JSFILE is
     * answered with this stored file under the logger root.
     */
    private static final String JSLOGGER_STORED_JSFILE = "jslogger.nocache.js";
    private static final String JSLOGGER_EXTERNALREFERENCE_JSFILE = "jslogger.cache.js";

    /**
     * Built once in init and only read afterwards. Order matters, because findResource walks the
     * rules in sequence and a single-match rule ends the walk.
     */
    private List<ResourceConverter> resourceConverters; // A list of resources converters
    /**
     * Set at the end of init to the resolved help root; getHelp builds helpheader.html and
     * language/help.html paths from it.
     */
    private String helpLocation;

    /**
     * Keys are normalized language codes (lower case, '-' turned into '_'); values are the
     * complete XML bytes. Two concurrent first requests for one language can both build the
     * document, and the later put simply replaces the earlier entry.
     */
    private final Map<String, byte[]> cachedLanguages = new ConcurrentHashMap<>(); // Cached Languages (Languages are only cached if cacheLanguages is true)
    /**
     * True when the cacheResources property is absent, or when its lower-cased value contains
     * "languages" or "all". For example, "Images,Languages" gives true and "images" gives false.
     */
    private boolean cacheLanguages;


    /**
     * Resolves the resource roots, registers them, and builds the converter rules in the order
     * that findResource depends on; any root that cannot be located in development mode aborts
     * initialization with a ServletException.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
        // Runs before anything else so that whatever the base class sets up during init is in
        // place before the inherited members below are read.
        super.init(servletConfig);

        // Path tracing during init needs both TRACE_RESOURCE and TRACE_DEBUG, whereas the
        // per-request tracing in getResource and findResource needs only TRACE_RESOURCE.
        final boolean traceresource=jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RESOURCE) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG);

        resourceConverters=new ArrayList<>();
        String cacheResources=getConfigurationProperties().getProperty("cacheResources", null);
        // With no setting, caching of language documents is on by default.
        if(cacheResources==null)
        {
            cacheLanguages=true;
        }
        else
        {
            cacheResources=cacheResources.toLowerCase(Locale.ENGLISH);
            cacheLanguages=cacheResources.contains("languages") || cacheResources.contains("all");
        }


        // All roots start as null; only the development-mode block below can set them, and any
        // still null afterwards get fixed defaults.
        String ajaxroot=null;
        String loggerroot=null;
        String helproot=null;
        String pdfjsroot=null;
        String markjsroot=null;
        String searchjsroot=null;
        if(developmentMode)
        {
            String jiserverlocation, loggerlocation, helppacklocation, pdfjslocation, markjslocation, searchjslocation;

            // For each location the servlet init parameter wins over the configuration property of
            // the same name. Only jiserverLocation has a leading "./" stripped.
            jiserverlocation=servletConfig.getInitParameter("jiserverLocation");
            if(jiserverlocation==null)
            {
                jiserverlocation=(String)getConfigurationProperties().get("jiserverLocation");
            }
            if(jiserverlocation!=null && jiserverlocation.startsWith("./"))
            {
                jiserverlocation=jiserverlocation.substring(2);
            }
            if(traceresource)
            {
                jiLogManager.logText(parentId, "jiserverLocation: "+jiserverlocation);
            }

            loggerlocation=servletConfig.getInitParameter("loggerLocation");
            if(loggerlocation==null)
            {
                loggerlocation=(String)getConfigurationProperties().get("loggerLocation");
            }
            if(traceresource)
            {
                jiLogManager.logText(parentId, "loggerLocation: "+loggerlocation);
            }

            helppacklocation=servletConfig.getInitParameter("helpLocation");
            if(helppacklocation==null)
            {
                helppacklocation=(String)getConfigurationProperties().get("helpLocation");
            }
            if(traceresource)
            {
                jiLogManager.logText(parentId, "helpLocation: "+helppacklocation);
            }

            pdfjslocation=servletConfig.getInitParameter("pdfjsLocation");
            if(pdfjslocation==null)
            {
                pdfjslocation=(String)getConfigurationProperties().get("pdfjsLocation");
            }
            if(traceresource)
            {
                jiLogManager.logText(parentId, "pdfjsLocation: "+pdfjslocation);
            }

            markjslocation=servletConfig.getInitParameter("markjsLocation");
            if(markjslocation==null)
            {
                markjslocation=(String)getConfigurationProperties().get("markjsLocation");
            }
            if(traceresource)
            {
                jiLogManager.logText(parentId, "markjsLocation: "+markjslocation);
            }

            searchjslocation=servletConfig.getInitParameter("markjsLocation");
            if(searchjslocation==null)
            {
                searchjslocation=(String)getConfigurationProperties().get("markjsLocation");
            }
            if(traceresource)
            {
                jiLogManager.logText(parentId, "searchjsLocation: "+searchjslocation);
            }
            // Each configured location has a fixed subfolder appended and is then looked up in
            // three steps: as a local resource base, then relative to the catalina.base system
            // property (default "."), then through the servlet context real path. For example,
            // "./web" becomes "web/viewone_ajax", which is tried with getLocalBase, then as
            // <catalina.base>/web/viewone_ajax, then with getRealPath("web/viewone_ajax").
            if(jiserverlocation!=null)
            {
                // Find ajax root
                // Try the location as a resource
                jiserverlocation=jiserverlocation+"/"+"viewone_ajax";
                File f=new File(jiResourceLocationUtils.getLocalBase(jiserverlocation, false));

                // Try the location relative to catalina.base
                if(!f.exists() || !f.isDirectory())
                {
                    f=new File(System.getProperty("catalina.base", "."), jiserverlocation);
                    // Try the relative path in the webapp
                    if(!f.exists() || !f.isDirectory())
                    {
                        // getRealPath can return null; f then keeps the catalina.base candidate,
                        // which has already failed the existence check, so the exception below is
                        // thrown.
                        String realPath=servletConfig.getServletContext().getRealPath(jiserverlocation);
                        if(realPath!=null)
                        {
                            f=new File(realPath);
                        }
                        if(!f.exists() || !f.isDirectory())
                        {
                            throw new ServletException("Ajax Path does not exist at "+jiserverlocation+" ("+f.getAbsolutePath()+").");
                        }
                    }

                }
                // Stored as an absolute path, so the converter destinations become absolute file
                // paths; getLastModified relies on this when it opens them with new File.
                ajaxroot=f.getAbsolutePath();
                if(traceresource)
                {
                    jiLogManager.logText(parentId, "ajaxRoot: "+ajaxroot);
                }
            }
            // The logger root uses the same three-step lookup with the "jslogger" subfolder; its
            // failure message carries no path.
            if(loggerlocation!=null)
            {
                // Find logger root
                // Try the location as a resource
                loggerlocation=loggerlocation+"/"+"jslogger";
                File f=new File(jiResourceLocationUtils.getLocalBase(loggerlocation, false));

                // Try the location relative to catalina.base
                if(!f.exists() || !f.isDirectory())
                {
                    f=new File(System.getProperty("catalina.base", "."), loggerlocation);
                    // Try the relative path in the webapp
                    if(!f.exists() || !f.isDirectory())
                    {
                        String realPath=servletConfig.getServletContext().getRealPath(loggerlocation);
                        if(realPath!=null)
                        {
                            f=new File(realPath);
                        }
                        if(!f.exists() || !f.isDirectory())
                        {
                            throw new ServletException("Logger path does not exist");
                        }
                    }

                }
                loggerroot=f.getAbsolutePath();
                if(traceresource)
                {
                    jiLogManager.logText(parentId, "loggerRoot: "+loggerroot);
                }
            }
            // The help root is looked up under "viewone_help"; the resolved directory also becomes
            // helpLocation.
            if(helppacklocation!=null)
            {
                // Find help root
                // Try the location as a resource
                helppacklocation=helppacklocation+"/"+"viewone_help";
                File f=new File(jiResourceLocationUtils.getLocalBase(helppacklocation, false));

                // Try the location relative to catalina.base
                if(!f.exists() || !f.isDirectory())
                {
                    f=new File(System.getProperty("catalina.base", "."), helppacklocation);
                    // Try the relative path in the webapp
                    if(!f.exists() || !f.isDirectory())
                    {
                        String realPath=servletConfig.getServletContext().getRealPath(helppacklocation);
                        if(realPath!=null)
                        {
                            f=new File(realPath);
                        }
                        if(!f.exists() || !f.isDirectory())
                        {
                            throw new ServletException("Help path does not exist: "+helppacklocation);
                        }
                    }

                }
                helproot=f.getAbsolutePath();
                if(traceresource)
                {
                    jiLogManager.logText(parentId, "helpRoot: "+helproot);
                }
            }
            // The pdfjs root is looked up under "viewonepdfjs".
            if(pdfjslocation!=null)
            {
                // Find pdfjs root
                // Try the location as a resource
                pdfjslocation=pdfjslocation+"/"+"viewonepdfjs";
                File f=new File(jiResourceLocationUtils.getLocalBase(pdfjslocation, false));

                // Try the location relative to catalina.base
                if(!f.exists() || !f.isDirectory())
                {
                    f=new File(System.getProperty("catalina.base", "."), pdfjslocation);
                    // Try the relative path in the webapp
                    if(!f.exists() || !f.isDirectory())
                    {
                        String realPath=servletConfig.getServletContext().getRealPath(pdfjslocation);
                        if(realPath!=null)
                        {
                            f=new File(realPath);
                        }
                        if(!f.exists() || !f.isDirectory())
                        {
                            throw new ServletException("PDFJS path does not exist: "+pdfjslocation);
                        }
                    }

                }
                pdfjsroot=f.getAbsolutePath();
                if(traceresource)
                {
                    jiLogManager.logText(parentId, "pdfjsRoot: "+pdfjsroot);
                }
            }
            // The mark.js root is looked up under "viewonesearch".
            if(markjslocation!=null)
            {
                // Find markjs root
                // Try the location as a resource
                markjslocation=markjslocation+"/"+"viewonesearch";
                File f=new File(jiResourceLocationUtils.getLocalBase(markjslocation, false));

                // Try the location relative to catalina.base
                if(!f.exists() || !f.isDirectory())
                {
                    f=new File(System.getProperty("catalina.base", "."), markjslocation);
                    // Try the relative path in the webapp
                    if(!f.exists() || !f.isDirectory())
                    {
                        String realPath=servletConfig.getServletContext().getRealPath(markjslocation);
                        if(realPath!=null)
                        {
                            f=new File(realPath);
                        }
                        if(!f.exists() || !f.isDirectory())
                        {
                            throw new ServletException("Markjs path does not exist: "+markjslocation);
                        }
                    }

                }
                markjsroot=f.getAbsolutePath();
                if(traceresource)
                {
                    jiLogManager.logText(parentId, "markjsRoot: "+markjsroot);
                }
            }
            // The search-bar root uses the same "viewonesearch" subfolder as the mark.js root, so
            // both can resolve to the same directory.
            if(searchjslocation!=null)
            {
                // Find searchjs root
                // Try the location as a resource
                searchjslocation=searchjslocation+"/"+"viewonesearch";
                File f=new File(jiResourceLocationUtils.getLocalBase(searchjslocation, false));

                // Try the location relative to catalina.base
                if(!f.exists() || !f.isDirectory())
                {
                    f=new File(System.getProperty("catalina.base", "."), searchjslocation);
                    // Try the relative path in the webapp
                    if(!f.exists() || !f.isDirectory())
                    {
                        String realPath=servletConfig.getServletContext().getRealPath(searchjslocation);
                        if(realPath!=null)
                        {
                            f=new File(realPath);
                        }
                        if(!f.exists() || !f.isDirectory())
                        {
                            throw new ServletException("Searchjs path does not exist: "+searchjslocation);
                        }
                    }

                }
                searchjsroot=f.getAbsolutePath();
                if(traceresource)
                {
                    jiLogManager.logText(parentId, "searchRoot: "+searchjsroot);
                }
            }
        }
        // These relative defaults apply outside development mode, and also in development mode for
        // any location left unset.
        if(ajaxroot==null)
        {
            ajaxroot="ji/server/viewone_ajax";
        }
        if(loggerroot==null)
        {
            loggerroot="ji/server/jslogger";
        }
        if(helproot==null)
        {
            helproot="ji/server/help/viewone_help";
        }
        if(pdfjsroot==null)
        {
            pdfjsroot="ji/server/viewonepdfjs";
        }
        if(markjsroot==null)
        {
            markjsroot="ji/server/viewonesearch";
        }
        if(searchjsroot==null)
        {
            searchjsroot="ji/server/viewonesearch";
        }
        // Kept in a field because getHelp reads the help root at request time; the other roots are
        // only captured inside the converters.
        helpLocation=helproot;

        // Each root is registered with its own extension list. The ajax root gets the widest list,
        // the help root only .png and .html, and the script roots only .js and .v1.
        resourceSender.addPermittedResource(ajaxroot, new String[]{".js", ".v1", ".gif",
            ".html", ".json", ".bmp", ".map"});
        resourceSender.addPermittedResource(loggerroot, new String[]{".js", ".html", ".v1"});
        resourceSender.addPermittedResource(helproot, new String[]{".png", ".html"});
        resourceSender.addPermittedResource(pdfjsroot, new String[]{".js", ".v1"});
        resourceSender.addPermittedResource(markjsroot, new String[]{".js", ".v1"});
        resourceSender.addPermittedResource(searchjsroot, new String[]{".js", ".v1"});
        /**
         * Resource converters
         */
        // Converts [/]viewone.cache.js to ajaxroot+"/"+HTMLVIEWER_STORED_JSFILE.
        resourceConverters.add(new ResourceConverter("viewone", "[/]?"+HTMLVIEWER_EXTERNALREFERENCE_JSFILE, ajaxroot+"/"+HTMLVIEWER_STORED_JSFILE, null, true));
        // Converts [/]pdf.js to pdfjsroot+"/"+PDFJS_JSFILE.
        resourceConverters.add(new ResourceConverter("viewone", "[/]?"+PDFJS_JSFILE, pdfjsroot+"/"+PDFJS_JSFILE, null, true));
        // Converts [/]pdf.worker.js to pdfjsroot+"/"+PDFJS_WORKER_JSFILE.
        resourceConverters.add(new ResourceConverter("viewone", "[/]?"+PDFJS_WORKER_JSFILE, pdfjsroot+"/"+PDFJS_WORKER_JSFILE, null, true));
        // Converts [/]jslogger.cache.js to loggerroot+"/"+JSLOGGER_STORED_JSFILE.
        resourceConverters.add(new ResourceConverter("logger", "[/]?"+JSLOGGER_EXTERNALREFERENCE_JSFILE, loggerroot+"/"+JSLOGGER_STORED_JSFILE, null, true));
        // Converts [/]mark.js to markjsroot+"/"+MARKJS_JSFILE.
        resourceConverters.add(new ResourceConverter("viewone", "[/]?"+MARKJS_JSFILE, markjsroot+"/"+MARKJS_JSFILE, null, true));
        // Converts [/]searchBar.js to searchjsroot+"/"+SEARCHBAR_JSFILE.
        resourceConverters.add(new ResourceConverter("viewone", "[/]?"+SEARCHBAR_JSFILE, searchjsroot+"/"+SEARCHBAR_JSFILE, null, true));
        // Converts [/]hosted.html to ajaxroot or loggerroot +"/hosted.html", depending on the query
        resourceConverters.add(new ResourceConverter("ajax_hosted", "[/]?hosted\\.html", ajaxroot+"/hosted.html", new String[][]{{"viewone_ajax", ""}}, true));
        // Both hosted.html rules match the same path, so the query decides between them: each
        // requires its named parameter to be present with a value equal to "" as returned by
        // jiURLParameterUtil.getParameter. Both are single-match, so a hit on the ajax rule stops
        // before this one; with neither parameter, hosted.html falls through to the catch-all
        // rules below.
        resourceConverters.add(new ResourceConverter("logger_hosted", "[/]?hosted\\.html", loggerroot+"/hosted.html", new String[][]{{"jslogger", ""}}, true));
        // Converts [/]images/*.png and *.gif to /resource/images/*.png and *.gif
        resourceConverters.add(new ResourceConverter("images", "([/]?images/)(.+\\.(png|gif))", resourceLocation+"/$2", null, false));
        // Converts */*.json to */*.json
        resourceConverters.add(new ResourceConverter("json", "([/]?)(.+\\.(json))", resourceLocation+"/$2", null, false));
        // Converts */*.map and */*.map.png to */*.map and */*.map.png
        resourceConverters.add(new ResourceConverter("images", "([/]?)(.+\\.(map|map\\.png))", resourceLocation+"/$2", null, false));
        // Converts everything else to */*.*
        resourceConverters.add(new ResourceConverter("ajax_root", "[/]?(.*)", ajaxroot+"/$1", null, false));
        // The catch-all rules are not single-match, so "foo.js" yields two candidates:
        // ajaxroot/foo.js, then loggerroot/foo.js. "images/a.png" yields resourceLocation/a.png,
        // ajaxroot/images/a.png and loggerroot/images/a.png. "help/a.html" yields
        // ajaxroot/help/a.html, loggerroot/help/a.html and then helproot/a.html, because the help
        // rule comes last. getResource tries the candidates in that order.
        resourceConverters.add(new ResourceConverter("logger_root", "[/]?(.*)", loggerroot+"/$1", null, false));
        // Help
        resourceConverters.add(new ResourceConverter("help", "help/(.*)$", helproot+"/$1", null, false));
    }



    /**
     * Adds CORS headers and answers 304 when If-Modified-Since says the resource is unchanged.
     * Otherwise it answers 304 only when the "v" parameter equals the code version string, and
     * leaves the default status with no body in every other case.
     */
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        addCrossOriginResourceSharingHeaders(request, response, false);
        if(!processIfModifiedSince(request, response))
        {
            String codeversion=jiVersionUtils.getCodeVersionWithNull(parentId, true);
            if(codeversion.equals(request.getParameter("v")))
            {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            }
        }
    }


    /**
     * Returns true only when it has set a 304 status and the caller should write nothing more. A
     * resource counts as changed when its last-modified time is at or after the header time: with
     * a header time of 1000 ms, a lastModified of 999 gives 304 and 1000 gives false. An
     * unparseable date is logged and treated as if the header were absent.
     */
    @SuppressWarnings("deprecation")
    protected boolean processIfModifiedSince(HttpServletRequest request, HttpServletResponse response)
    {
        String modifiedSince;
        if((modifiedSince=request.getHeader("If-Modified-Since"))!=null)
        {
            try
            {
                Date modsince=jiHttpHeaders.parseDate(modifiedSince);
                if(this.getLastModified(request)>=modsince.getTime())
                {
                    return false;
                }
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return true;
            }
            catch(ParseException e)
            {
                jiLogManager.handleException(parentId, e);
            }
        }
        return false;
    }

    /**
     * GET and POST share one handler; GET only adds the conditional check in front, so a 304
     * suppresses the whole of doPost.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Check if If-Modified-Since and action accordingly.
        if(!processIfModifiedSince(request, response))
        {
            doPost(request, response);
        }
    }


    /**
     * Handle a POST request.
     *
     * @param request HTTP Request
     * @param response HTTP response
     * @throws ServletException If an error occurs in the servlet
     * @throws IOException Any unexpected error
     *
     */
    @Override
    protected void doPost(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        // CORS headers are added before any branch so that every response below, including errors,
        // carries them.
        addCrossOriginResourceSharingHeaders(request, response, false);

        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
        {
            // Under network tracing the whole request is analyzed and logged before dispatching.
            jiHttpRequestUtil.analyze(request, this, true, true, true, false, false);
        }

        String fileparam=request.getParameter("file");
        String path=request.getPathInfo();
        // A request with no parameters at all and no path info is treated as a probe and answered
        // with the server info text instead of a resource.
        if(request.getParameterMap().size()==0 && path==null)
        {
            // Display the "server info"

            addServerHeaders(request, response, true);

            // Autoflush is on, so println pushes the info text to the response before returning.
            PrintWriter pw=new PrintWriter(response.getOutputStream(), true);

            pw.println(getServletInfo(true));
            return;
        }


        // Check for language file
        boolean packtoolrequest=false;
        // Handle language request
        if(request.getParameter("language")!=null)
        {
            // "language" is checked before "help", so a request carrying both gets only the
            // localization document.
            packtoolrequest=true;
            this.getLocalization(request, response);
        }
        // Handle help request
        else if(request.getParameter("help")!=null)
        {
            packtoolrequest=true;
            this.getHelp(request, response);
        }

        if(!packtoolrequest)
        {
            // Only in development mode, and only when the file parameter starts with "http", the
            // remote URL is fetched and streamed back with its own content type. The input stream
            // is closed in the finally block even if piping fails.
            if(developmentMode &&  fileparam!=null && fileparam.startsWith("http"))
            {
                // In development mode, pass the remote resource through to the requester.
                URLConnection urlconnection=new URL(fileparam).openConnection();

                InputStream is=urlconnection.getInputStream();
                try
                {
                    response.setContentType(urlconnection.getContentType());
                    jiIOUtil.pipe(is, response.getOutputStream());
                }
                finally
                {
                    jiIOUtil.closeQuietly(is);
                }
            }
            else
            {
                // Every other request goes through the converter mapping and is served from local
                // resources.
                this.getResource(request, response);
            }
        }

    }


    /**
     * Override getLastModified to return lastModified of the resolved resource file in development mode
     */
    @Override
    protected long getLastModified(HttpServletRequest request)
    {
        // In development mode, with exactly one candidate path, the file's own timestamp is
        // returned. When there are several candidates, as the catch-all rules produce, it cannot
        // yet know which one will be served, so it falls back to the base class. Each GET
        // therefore computes getResourceData twice: once here and once in getResource.
        if(developmentMode)
        {
            List<String> resourceData=getResourceData(request);
            if(resourceData!=null && resourceData.size()==1)
            {
                String key=resourceData.get(0);
                // Do a simple file lookup.
                File f=new File(key);
                return f.lastModified();
            }
        }
        return super.getLastModified(request);
    }


    /**
     * Handle java resource request
     *
     * @param request Standard HTTP Servlet request
     * @param response Standard HTTP Servlet response
     * @throws IOException If a problem occurs writing to the servlet response stream.
     *
     */
    private void getResource(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Tries the candidate paths in order and stops at the first one streamFile reports as
        // sent; each miss is logged under resource tracing.
        final boolean traceresource=jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RESOURCE);

        try
        {
            List<String> resourceData=getResourceData(request);

            boolean foundresource=false;
            if(resourceData!=null)
            {
                for(int i=0;i<resourceData.size() && !foundresource;i++)
                {
                    if(!resourceSender.streamFile(request, response, resourceData.get(i), null))
                    {
                        if(traceresource)
                        {
                            log("Resource not found: "+resourceData.get(i));
                        }
                    }
                    else
                    {
                        foundresource=true;
                    }
                }
            }

            // A null candidate list, which happens on a version mismatch or when there is no path,
            // ends here as a 404 as well.
            if(!foundresource)
            {
                if(traceresource)
                {
                    log("Resource requested could not be found");
                }
                // The 404 is sent only if nothing has been committed yet, since a streamFile
                // attempt may already have written to the response.
                if(!response.isCommitted())
                {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }
        catch(Exception e)
        {
            log("Invalid request: "+e.getMessage());
            if(!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

    }


    /**
     * Normalizes the language code, for example "en-US" to "en_us". It serves the cached bytes if
     * present; otherwise it builds a <translation> XML document from the keys listed in
     * logTranslation.txt, resolving each key against the loaded message set.
     */
    private void getLocalization(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        // Create the xml stream
        String language=request.getParameter("language");
        if(language!=null)
        {
            language=language.toLowerCase(Locale.ENGLISH);
            if(language.indexOf("-")>-1)
            {
                language=language.replace('-', '_');
            }
            // The cache lookup uses the normalized code, so "EN-us" and "en_US" share one entry.
            byte[] cacheddata=cachedLanguages.get(language);
            if(cacheddata!=null)
            {
                // Cached already. Send data.
                try
                {
                    jiIOUtil.pipe(new ByteArrayInputStream(cacheddata), response.getOutputStream());
                    return;
                }
                catch(IOException e)
                {
                    log("Error sending cached resource for "+language, e);
                    sendError(request, response, new ServiceException("Error sending cached resource for "+language));
                }
            }
        }


        try
        {
            // A null message set means no messages exist for this language, which leads to the
            // error branch below.
            jiMessages messages=jiMessagesCrypt.loadMessages(getParentId(), language, false);

            // Create the xml
            if(messages!=null)
            {
                // Load list of keys to generate from the log translation file
                SizedInputStream logTranslationXMLInputStream=null;

                List<String> ltfile;
                // The key list is located through the same converter rules as client requests.
                // With a null query this path matches only the catch-all rules, so the first
                // candidate, under the ajax root, is the one used.
                if((ltfile=findResource("resources/logTranslation/logTranslation.txt", null))!=null && ltfile.size()>0)
                {
                    String resname=ltfile.get(0);
                    SizedInputStream temps=resourceSender.resources.extractResourceStream(resname);
                    if(temps==null)
                    {
                        throw new IOException("Unable to locate resource "+resname);
                    }
                    logTranslationXMLInputStream=temps;
                }
                if(logTranslationXMLInputStream!=null)
                {
                    try
                    {
                        BufferedReader br=new BufferedReader(new InputStreamReader(logTranslationXMLInputStream));
                        response.setContentType("text/xml; charset=UTF-8");
                        resourceSender.setCacheControl(request, response);
                        // Use a byte output stream if we are caching, and an output stream from the response if we are not.
                        OutputStream osout=cacheLanguages ? new ByteArrayOutputStream() : response.getOutputStream();

                        PrintWriter out=new PrintWriter(new OutputStreamWriter(osout, "UTF-8"));
                        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        out.println("<translation language=\""+jiUtil.escape(language)+"\">");

                        String line;
                        // Each line is expected to hold one integer message key. Non-numeric
                        // lines, including lines with surrounding spaces since Integer.valueOf
                        // does not trim, are logged and skipped, as is a literal -1. For example,
                        // the line "123" produces <message int="123">…</message>.
                        while((line=br.readLine())!=null)
                        {
                            int intKey=-1;
                            try
                            {
                                intKey=Integer.valueOf(line);
                            }
                            catch(Exception e)
                            {
                                jiLogManager.handleException(parentId, e);
                            }

                            if(intKey!=-1)
                            {
                                String result=jiMsg.strRes(intKey, getParentId(), messages);
                                // TODO: The message files here should be improved so that mismatches
                                // aren't found in the logTranslation file.
                                if(result!=null)
                                {
                                    // Keys with no message text are left out, and the text is
                                    // escaped before being placed in the element.
                                    out.println("<message int=\""+intKey+"\">"+jiUtil.escape(result)+"</message>");
                                }
                            }
                        }
                        jiIOUtil.closeQuietly(br);
                        out.println("</translation>");
                        // The flush is needed before toByteArray; without it, text buffered in the
                        // writer would be missing from the cached bytes or from the response.
                        out.flush();
                        // Only the caching path reaches here: it stores the finished document and
                        // then sends it. The non-caching path has already written to the response.
                        if(osout instanceof ByteArrayOutputStream)
                        {
                            byte[] newdata=((ByteArrayOutputStream)osout).toByteArray();
                            cachedLanguages.put(language, newdata);
                            response.getOutputStream().write(newdata);
                        }
                    }
                    finally
                    {
                        jiIOUtil.closeQuietly(logTranslationXMLInputStream);
                    }
                }
            }
            else
            {
                if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                {
                    log("Repository Message file could not be found: "+language);
                }
                // A missing message set is reported to the client as a ServiceException through
                // sendError.
                sendError(request, response, new ServiceException("Unable to find localization for "+language));
            }
        }
        catch(Exception e)
        {
            log("Unable to find localization for "+language, e);
            sendError(request, response, new ServiceException("Unable to find localization for "+language));
        }
    }

    /**
     * Send the help page for the requested language, including the license flags.
     *
     * @param request HTTP Request
     * @param response HTTP response
     * @throws IOException Any unexpected error
     */
    private void getHelp(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Writes helpheader.html, then a script defining helpFlags from includeLicenseData, then
        // the language's help.html. If either file cannot be found, or the language name fails
        // isHelpLanguageName, a short "Unable to locate help" page is sent instead.
        String language=request.getParameter("lang");
        ServletOutputStream out=response.getOutputStream();
        SizedInputStream helpheader=null, helpContents=null;
        try
        {
            response.setContentType("text/html; charset=UTF-8");
            helpheader=resourceSender.resources.extractResourceStream (helpLocation+"/helpheader.html");
            if(isHelpLanguageName(language))
            {
                helpContents=resourceSender.resources.extractResourceStream(helpLocation+"/"+language+"/help.html");
            }
            if(helpheader==null || helpContents==null)
            {
                out.println("<html><body><h2>Unable to locate help</h2></body></html>");
            }
            else
            {
                jiIOUtil.pipe(helpheader, out);
                out.print("<script type=\"text/javascript\"> var helpFlags = '");
                includeLicenseData(request, out);
                out.println("';</script>");
                jiIOUtil.pipe(helpContents, out);
            }
        }
        catch (IOException e)
        {
            // Errors are only logged here, so a failure partway through can leave a partly written
            // page with a normal status.
            jiLogManager.handleException(parentId, e);
        }
        catch (ServiceException e)
        {
            jiLogManager.handleException(parentId, e);
        }
        finally
        {
            // Both streams are closed whether or not they were opened; closeQuietly is given null
            // when a lookup was skipped or failed.
            jiIOUtil.closeQuietly(helpheader);
            jiIOUtil.closeQuietly(helpContents);
        }
    }

    /**
     * Check that a help language names a single folder below the help location.
     *
     * @param language The requested help language
     * @return true if the language can be used as a folder name
     */
    private static boolean isHelpLanguageName(String language)
    {
        // Accepts only a non-empty name without '/', '\\', ':', NUL or "..", so it can only name a
        // folder directly below helpLocation. For example, "en" passes, while "../x" and "en/help"
        // fail.
        return language!=null && language.length()>0 && language.indexOf('/')==-1 && language.indexOf('\\')==-1
            && language.indexOf(':')==-1 && language.indexOf('\0')==-1 && !language.contains("..");
    }


    /**
     * Get the resource data.
     *
     * @param request Standard HTTP Request
     *
     * @return List of file paths containing resource data
     */
    private List<String> getResourceData(HttpServletRequest request)
    {
        // Builds the candidate path list for a request: it picks the file name from the query or
        // the path info, rejects a version mismatch, tidies the path, and passes it to
        // findResource.
        String path=request.getPathInfo();
        String query=request.getQueryString();

        // Log the original request path if trace is enabled.
        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RESOURCE))
        {
            String requested=request.getServletPath();
            if(path!=null)
            {
                requested+=path;
            }
            if(query!=null)
            {
                requested+="?"+query;
            }
            log("Original Requested Resource: "+requested);
        }

        // The file and the version (v) may be passed as query parameters. If a version
        // is given and it doesn't match the version of the server, no resource is
        // returned. This prevents differing code versions from being mixed together.
        String filevar=null;
        String versionvar=null;
        String versionparam="v";

        if(query!=null)
        {
            // The raw query is wrapped in a dummy URL so jiURLParameterUtil can parse it;
            // request.getParameter is used only when that yields an empty or whitespace-only
            // value.
            String dummyurl="http://dummy?"+query;
            filevar=jiURLParameterUtil.getParameter(dummyurl, "file");
            versionvar=jiURLParameterUtil.getParameter(dummyurl, versionparam);
        }
        if(jiUtil.isEmptyNoWhiteSpace(filevar))
        {
            filevar=request.getParameter("file");
        }
        if(jiUtil.isEmptyNoWhiteSpace(versionvar))
        {
            versionvar=request.getParameter(versionparam);
        }

        // A file parameter replaces the path info entirely and is URL-decoded first.
        if(filevar!=null)
        {
            path=jiURLUtils.decodeURLEscape(filevar);
        }

        // If a "v" (version) parameter is in the URL, this will ensure it
        // matches the version of the code running. If they are out of sync, the
        // request will be rejected. This ensures that we don't run different code
        // against each other
        String codeversion=jiVersionUtils.getCodeVersionWithNull(versionvar, true);
        // A mismatch returns null, which getResource turns into a 404, so a client holding another
        // code version does not get files from this one.
        if(codeversion!=null && versionvar!=null && !versionvar.equals(codeversion))
        {
            return null;
        }


        if(path!=null)
        {
            // Remove trailing "/" if it exists.
            if(path.endsWith("/"))
            {
                // Only a single trailing slash is removed; "a.js//" becomes "a.js/".
                path=path.substring(0, path.length()-1);
            }

            // See if the query was appended where the file request was expected.
            // If found, take it out and use it as the query instead.
            int indexof=path.indexOf('?');
            // A '?' inside the decoded path marks an embedded query. For example,
            // file=a.js%3Fx%3D1 decodes to "a.js?x=1", which leaves the path "a.js" and appends
            // "&x=1" to the query used for converter matching.
            if(indexof!=-1)
            {
                query+="&"+path.substring(indexof+1);
                path=path.substring(0, indexof);
            }
        }

        // Map the path to the matching resource locations
        return findResource(path, query);
    }

    /**
     * Walks the converters in list order and collects the rewritten path of each matching rule,
     * stopping after the first matching single-match rule. A null path, or a path that matches no
     * rule, gives null rather than an empty list. For example, "viewone.cache.js" gives only
     * ajaxroot/viewone_ajax.nocache.js.
     */
    private List<String> findResource(String path, String query)
    {
        final boolean traceresource=jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RESOURCE);

        if(traceresource)
        {
            log("Looking for: path="+path+"; query="+query);
        }
        List<String> resourceData=null;
        if(path!=null)
        {
            // See if there is match in the mapping.
            Iterator<ResourceConverter> resourceConvertersLocal=resourceConverters.iterator();
            while(resourceConvertersLocal.hasNext())
            {
                ResourceConverter resourceConverter=resourceConvertersLocal.next();

                if(resourceConverter.match(path, query))
                {
                    String newpath=resourceConverter.getResourceLocation(path);

                    if(resourceData==null)
                    {
                        resourceData=new ArrayList<>();
                    }
                    resourceData.add(newpath);
                    if(traceresource)
                    {
                        log("Found resource path: "+path+" at "+newpath);
                    }

                    // Later rules are skipped only for single-match hits; non-single hits keep
                    // collecting alternatives for getResource to try in order.
                    if(resourceConverter.isSingleMatch())
                    {
                        break; // Chose first.
                    }
                }
            }
        }

        return resourceData;
    }


    /**
     * Fixed service name reported to the base class for this servlet.
     */
    @Override
    protected String getServerLicenseName()
    {
        return "Resources Service";
    }


    /**
     * One mapping rule: a whole-path regex, a destination that may use $n group references,
     * optional query parameter name/value pairs that must all be present, and a flag that ends the
     * rule walk on a match.
     */
    private static class ResourceConverter
    {
        private final String id;
        private final Pattern srcPattern;
        private final String regexDestPattern;
        private final String[][] queryParameters;
        private final boolean singleMatch;

        private ResourceConverter(String id, String source, String destination, String[][] queryParameters, boolean singleMatch)
        {
            this.id=id;
            // Backslashes are turned into forward slashes because replaceFirst treats '\\' in a
            // replacement as an escape, which would otherwise corrupt Windows-style absolute
            // roots.
            regexDestPattern=destination.replace('\\', '/');
            // Matching ignores case, so "VIEWONE.CACHE.JS" selects the same rule as
            // "viewone.cache.js".
            srcPattern=Pattern.compile(source, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            this.queryParameters=queryParameters;
            this.singleMatch=singleMatch;
        }

        /**
         * Matches only when the whole path fits the pattern, and, if parameter pairs are set, when
         * the query is non-empty and every pair's value equals what
         * jiURLParameterUtil.getParameter returns for that name. One missing or different value
         * fails the rule.
         */
        private boolean match(String path, String query)
        {
            boolean match=false;
            match=srcPattern.matcher(path).matches();

            if(match && queryParameters!=null)
            {
                match=false;
                // Only match if all the query parameters can be matched
                if(query!=null && query.length()>0)
                {
                    query="http://dummy?"+query;
                    match=true;
                    for(int i=0;i<queryParameters.length;i++)
                    {
                        String[] parampair=queryParameters[i];
                        String qp=parampair[0];
                        String qv=parampair[1];
                        String val=jiURLParameterUtil.getParameter(query, qp);
                        // For a query parameter is match if it is not null and if it is equal to the request query parameter value
                        boolean queryparammatch=val!=null && qv.equals(val);
                        if(!queryparammatch)
                        {
                            match=false;
                            break;
                        }
                    }
                }
            }
            return match;
        }

        /**
         * Rewrites a path that match() accepted into the destination with the groups substituted.
         * For example, under the images rule "/images/a.png" has group 2 equal to "a.png", which
         * gives resourceLocation + "/a.png".
         */
        private String getResourceLocation(String filename)
        {
            Matcher match=srcPattern.matcher(filename);
            return match.replaceFirst(regexDestPattern);
        }

        // If true, return upon match. Otherwise, continue with other matches.
        private boolean isSingleMatch()
        {
            return singleMatch;
        }

        /**
         * Labels the rule by its id only; the pattern and destination are not shown.
         */
        @Override
        public String toString()
        {
            return " [resource converter: "+id+"]";
        }
    }

}

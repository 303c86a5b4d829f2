/*
 * Base servlet for serving client-side script and image resources. It fixes the resource directory
 * and sets up a URL remapper and a ServerResourceSender. init must run first: it fills
 * resourceLocation, urlRemapper and resourceSender, which subclasses use when handling requests.
 * The build timestamp is fetched once and cached, then reused as the Last-Modified value for
 * responses and passed to the sender. License data for clients is not produced here; it is taken
 * from the servlet registered as "tile".
 */
package ji.server.servlet;

import com.ibm.dv.server.LicenseProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.res.jiVersionUtils;
import ji.server.util.jiServerModuleException;
import ji.server.util.jiURLRemapper;
import ji.streamer.servlet.LicensedClientRequest;
import ji.streamer.servlet.jiAbstractViewoneServlet;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiResourceLocationUtils;

import valritor.logging.jiLogManager;

public abstract class ClientResourceBaseServlet extends jiAbstractViewoneServlet {

  private static final long serialVersionUID = -8551942356904341447L;

  protected static final String HTMLVIEWER_INTERNALREFERENCE_JSFILE = "viewone.cache.js";
  protected static final String JSLOGGER_INTERNALREFERENCE_JSFILE = "jslogger.cache.js";

  public static final String HTMLVIEWER_EXTERNALREFERENCE_JSFILE = "/viewone.js";
  protected static final String JSLOGGER_EXTERNALREFERENCE_JSFILE = "/jslogger.js";

  /**
   * Mutable copies of the script names. Internal names carry no leading slash and external ones
   * start with "/". Index 0 of each list is the main script constant declared above.
   */
  public static final List<String> HTMLVIEWER_INTERNALREFERENCE_ARRAY = new ArrayList<String>(Arrays.asList(new String[] { HTMLVIEWER_INTERNALREFERENCE_JSFILE, "pdf.js", "mark.js", "searchBar.js" }));
  public static final List<String> JSLOGGER_INTERNALREFERENCE_ARRAY = new ArrayList<String>(Arrays.asList(new String[] { JSLOGGER_INTERNALREFERENCE_JSFILE }));

  public static final List<String> HTMLVIEWER_EXTERNALREFERENCE_ARRAY = new ArrayList<String>(Arrays.asList(
          new String[] { HTMLVIEWER_EXTERNALREFERENCE_JSFILE, "/pdf.js", "/mark.js", "/searchBar.js" }));
  public static final List<String> JSLOGGER_EXTERNALREFERENCE_ARRAY = new ArrayList<String>(Arrays.asList(new String[] { JSLOGGER_EXTERNALREFERENCE_JSFILE }));

  protected String resourceLocation;
  protected ServerResourceSender resourceSender;

  protected boolean useFullURL;

  @Override
  protected abstract String getServerLicenseName();

  protected jiURLRemapper urlRemapper;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    jiCaseInsensitivePropertyMap configurationProperties = getConfigurationProperties();
    // Defaults to false when the property is absent.
    useFullURL = configurationProperties.getBooleanProperty("ClientResourceBaseUseFullURL", false);

    // A custom resource directory is honoured only in development resource mode. The servlet init
    // parameter wins over the configuration property of the same name.
    if (developmentResourceMode) {
      // Property name case is important since "getInitParameter" is case-sensitive.
      resourceLocation = config.getInitParameter("resourceLocation");
      if (resourceLocation == null && configurationProperties != null) {
        resourceLocation = configurationProperties.getProperty("resourceLocation");
      }

      // Normally you will specify an absolute path in the init parameter, but
      // you can use a relative path if your resources are in the web application.
      // The following line will execute with no exception whether you use an absolute path or
      // relative path.
      if (resourceLocation != null) {
        File file = new File(jiResourceLocationUtils.getLocalBase(resourceLocation, false));

        // If the first resolution is not a directory, the path is retried as a webapp-relative
        // path. Init fails if neither form names an existing directory.
        if (!file.exists() || !file.isDirectory()) {
          String path = config.getServletContext().getRealPath(resourceLocation);
          if (path != null) {
            file = new File(path);
          }
          if (!file.exists() || !file.isDirectory()) {
            throw new ServletException("resourceLocation " + resourceLocation + " does not exist " + config.getServletContext().getRealPath(resourceLocation) + " " + file.getAbsolutePath());
          }
        }
        // Stored as an absolute path, so later lookups do not depend on the working directory.
        resourceLocation = file.getAbsolutePath();
      }
    }

    if (resourceLocation == null) {
      // Used outside development mode and whenever no location was configured.
      resourceLocation = "com/ibm/dv/resources";
    }

    urlRemapper = jiURLRemapper.createNew(parentId, getConfigurationProperties());
    if (jiLogManager.isServerInitTracing()) {
      jiLogManager.logText(parentId, "URLRemapper configured:  " + urlRemapper);
    }

    try {
      jiServerResources serverResources = new jiServerResources(parentId, this, getConfigurationProperties());
      resourceSender = new ServerResourceSender(serverResources, parentId, getJarModifiedDate(), developmentResourceMode);
      String[] endings = new String[] { ".gif", ".png", ".v1", ".json", ".bmp", ".map" };
      // Only files in resourceLocation with one of these endings may be served by the sender.
      resourceSender.addPermittedResource(resourceLocation, endings);
    } catch (jiServerModuleException e) {
      // Only the module exception's message is kept in the ServletException.
      throw new ServletException("Unable to start: " + e.getMessage());
    }
  }

  @Override
  public void destroy() {
    // Drops the sender before the parent tears down.
    resourceSender = null;
    super.destroy();
  }

  @Override
  protected boolean isValidClient(HttpServletRequest req) {
    // Every request is accepted as a valid client.
    return true;
  }

  /**
   * Answers an OPTIONS request with the cross-origin resource sharing headers.
   */
  @Override
  protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    addCrossOriginResourceSharingHeaders(request, response, true);
  }

  /**
   * Writes license data to out by delegating to the "tile" servlet with a built-in VIRTUAL license
   * type. Any failure, including a tile servlet of the wrong type, is logged through
   * handleException and is not propagated, so nothing may be written.
   */
  protected void includeLicenseData(HttpServletRequest req, OutputStream out) {
    try {
      HttpServlet tileServlet = getParentServlet().getServletProxyFor("tile").getServlet();
      if (!(tileServlet instanceof LicenseProvidingServlet)) {
        throw new ServletException("Tile servlet is not a LicenseProvidingServlet");
      }
      ((LicenseProvidingServlet) tileServlet).sendLicense(new LicensedClientRequest() {
        @Override
        public LicenseProvider.LicenseType getLicenseType() {
          return LicenseProvider.BuiltinLicenseType.VIRTUAL; 
        }
      }, out);
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  protected long getLastModified(HttpServletRequest req) {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
      log("Get last modified from jiserver.jar");
    }
    // Every request gets the same value: the build timestamp, or -1 in development mode.
    return getJarModifiedDate();
  }

  /**
   * -1 is the "not yet loaded" sentinel.
   */
  private long jarModifiedDate = -1L;

  protected long getJarModifiedDate() {
    // In development mode this returns -1 on every call and never caches.
    if (developmentMode) {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
        log("Not checking last modified date as in development mode.");
      }
      return -1L;
    }
    // Loaded lazily on first use. If the loader itself yields -1, it is queried again on the next
    // call.
    if (jarModifiedDate == -1L) {
      jarModifiedDate = jiVersionUtils.getBuildTimeStamp(parentId);
    }
    return jarModifiedDate;
  }

  @Override
  protected String getVersionLabel() {
     return null;
  }

}

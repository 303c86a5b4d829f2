/*
 * Serves static files from the web application for GET requests below this servlet. The request
 * path is mapped to a webapp path in one of two ways. It may be derived from the request URL
 * (auto-detect), or the path info may be appended to a fixed configured location. That path is
 * vetted by isWithinWebapp and then read either from the real filesystem path, with
 * If-Modified-Since handling, or as a servlet-context resource stream when no real path exists, as
 * in a packed archive. Anything not found ends in a 404.
 */
package ji.server.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.io.jiIOUtil;
import ji.net.multipart.jiMimeTypes;
import ji.streamer.servlet.jiAbstractViewoneServlet;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Use this servlet to retrieve files from the web application.
 *
 */
public class FileServlet extends jiAbstractViewoneServlet {

  private static final long serialVersionUID = 1L;

  private String v1filesLocation;

  /**
   * Set only when no v1filesLocation init parameter is given. It then defaults to true.
   */
  private boolean autoDetectLocation;

  @Override
  protected String getServerLicenseName() {
    return "File Service";
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    String location = config.getInitParameter("v1filesLocation");
    if (location == null) {
      autoDetectLocation = jiUtil.parseBoolean(config.getInitParameter("v1filesLocationDetect"), true);
      // When no location is configured, a fixed default is used. Auto-detect may still be switched
      // off, in which case files resolve under this default.
      location = "/v1files";
    } else if (location.endsWith(File.separator)) {
      // Trims one trailing separator so that appending the path info, which starts with "/", gives
      // no doubled separator.
      location = location.substring(0, location.length() - File.separator.length());
    }
    v1filesLocation = location;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    boolean found = false;
    boolean tracing = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

    if (tracing) {
      log("Resource not included in ViewONE, searching within the webapp");
    }

    if (!jiUtil.isEmpty(v1filesLocation) && !jiUtil.isEmpty(request.getPathInfo())) {
      String path;

      // Are we auto detecting the location of content from the URL?
      if (autoDetectLocation) {
        // Use the decoded path below the context, e.g. /v1/firstResource.js for /context/v1/firstResource.js
        String servletPath = request.getServletPath();
        // Example: servlet path "/v1" and path info "/a.js" give "/v1/a.js". Without auto-detect,
        // the default location would give "/v1files/a.js".
        path = (servletPath == null ? "" : servletPath) + request.getPathInfo();
      } else {
        path = v1filesLocation + request.getPathInfo();
      }

      if (tracing) {
        log("Searching for the following path in the webapp: " + path);
      }

      boolean permitted = isWithinWebapp(path);
      // A path rejected by isWithinWebapp gets neither a real path nor a resource stream, so it
      // ends in a 404.
      String localPath = permitted ? getServletContext().getRealPath(path) : null;

      InputStream in = null;

      try {
        if (localPath != null) {
          if (tracing) {
            log("Filesystem path could be constructed: " + localPath);
          }

          File file = new File(localPath);
          long time;
          if (file.exists() && file.isFile()) {
            if (tracing) {
              log("File located: " + localPath);
            }

            time = request.getDateHeader("If-Modified-Since");
            long lastModified = file.lastModified();
            // HTTP dates have one-second precision, so the file time is truncated to whole seconds
            // first. For example, a lastModified of 5750 ms becomes 5000, and a header of 5000
            // yields 304. An absent header reads as -1.
            if (time >= (lastModified / 1000L * 1000L)) {
              if (tracing) {
                log("File has not been modified since last request: " + localPath);
              }

              response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
              return;
            }

            // if date header not set, then set it
            if (response.containsHeader("Last-Modified")) {
              return;
            }

            if (lastModified >= 0) {
              response.setDateHeader("Last-Modified", lastModified);
            }

            int size = (int) file.length();

            in = new BufferedInputStream(new FileInputStream(localPath));

            response.setContentLength(size);
          }
        } else if (permitted) {
          // A real filesystem path could not be constructed. This might be a war file or might be something else.
          if (tracing) {
            log("A real filesystem path could not be constructed. Suggests this is a war file, so attempting retrieve a resource stream file: " + path);
          }

          // Try and get a resource stream.
          in = getServletContext().getResourceAsStream(path);
        }

        // The content type comes from the file name in the mapped path, not from the real
        // filesystem path.
        if (in != null) {
          response.setContentType(jiMimeTypes.getMimeTypeFromFilename(path));

          jiIOUtil.pipe(in, response.getOutputStream(), 8192);

          if (tracing) {
            log("Resource requested found and streamed to the response.");
          }
          found = true;
        }
      } finally {
        // Runs on every exit from the try block, including the early 304 return, when in is still
        // null.
        jiIOUtil.closeQuietly(in);
      }
    }

    // Nothing was found, so return a 404.
    if (!found) {
      if (tracing) {
        log("Resource requested could not be found");
      }

      // sendError is skipped on a committed response, where it would throw IllegalStateException.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
  }


  @Override
  protected String getVersionLabel() {
     return null;
  }

  /**
   * Rejects any ".." segment anywhere in the path. It also rejects a first real segment of WEB-INF
   * or META-INF, in any case. Empty and "." segments are skipped when finding that first segment.
   * For example, "/./web-inf/x" and "/v1/../a.js" are rejected, while "/v1/a.js" is allowed.
   * Backslashes count as separators.
   */
  private static boolean isWithinWebapp(String path) {
    String firstSegment = null;
    for (String segment : path.replace('\\', '/').split("/")) {
      if ("..".equals(segment)) {
        return false;
      }
      if (firstSegment == null && !segment.isEmpty() && !".".equals(segment)) {
        firstSegment = segment;
      }
    }
    return !("WEB-INF".equalsIgnoreCase(firstSegment) || "META-INF".equalsIgnoreCase(firstSegment));
  }
}

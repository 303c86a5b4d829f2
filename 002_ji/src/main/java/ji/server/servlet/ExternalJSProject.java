package ji.server.servlet;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.ibm.dv.server.info.FeatureVersionFactory;
import com.ibm.dv.server.info.FeatureVersionLoaderException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.util.ServiceException;

/**
 * Serves a script project file, with an added base-URL prelude, in response to a matching op or
 * external name. It never matches when legacy features are active.
 */
public class ExternalJSProject implements ProjectFile {

  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final String internal;
  private final String external;
  private final String op;
  private final String projectJSLocation;
  private final boolean inWindow;

  /**
   * @param internal Internal resource name.
   * @param external External URL name.
   * @param op Op name.
   *
   */
  public ExternalJSProject(String internal, String external, String op, String projectJSLocation, boolean inWindow) {
    this.internal = internal;
    this.external = external;
    this.op = op;
    this.projectJSLocation = projectJSLocation;
    this.inWindow = inWindow;
  }

  public ExternalJSProject(String internal, String external, String op, String projectJSLocation) {
    this(internal, external, op, projectJSLocation, true);
  }

  @Override
  public String toString() {
    return internal + "-" + external;
  }

  /**
   * @param requestOp A potential op from a request
   * @param requestExternal A potential external from a request
   *
   * @return True if the request is handled by this matcher
   */
  @Override
  public boolean matches(String requestOp, String requestExternal) {
    try {
      if (FeatureVersionFactory.get().isLegacyFeatures())
        return false;
      // The external name is checked before the op, and either one is enough to match.
      if (requestExternal != null && requestExternal.equals(external))
        return true;
      if (requestOp != null && requestOp.equals(op))
        return true;
      return false;
    } catch (FeatureVersionLoaderException e) {
      return false;
    }
  }

  /**
   * @param response The response to which to write the JS
   * @param request The request to load script for
   * @param requestScriptParam1 The value of the first external JS request parameter
   * @param requestScriptParam2 The value of the second external JS request parameter
   * @param requestScriptParam3 The value of the third external JS request parameter
   * @param requestScriptParam4 The value of the fourth external JS request parameter
   * @param developerMode True if in developer mode
   * @param currentVersionStamp The value of the version stamp
   * @param sender Sender used to stream the script contents
   * @throws IOException
   * @throws ServiceException 
   */
  @Override
  public void writeScriptContents(HttpServletResponse response, HttpServletRequest request, String requestScriptParam1, String requestScriptParam2, String requestScriptParam3, String requestScriptParam4, boolean developerMode,
          byte[] currentVersionStamp, ServerResourceSender sender) throws IOException, ServiceException {
    ServletOutputStream out = response.getOutputStream();
    String script = GwtProject.findScript(requestScriptParam1) + getAdditionalScript();
    byte[] scriptBytes = script.getBytes(UTF8);
    boolean handled = false;
    if (developerMode) {
      handled = handleDeveloperMode(response);
    }
    // The streamed bytes are the found script followed by the prelude. The sender receives the
    // internal name alongside them.
    if (!handled && !sender.streamFile(request, response, internal, scriptBytes)) {
      throw new IOException("Unable to send " + external);
    }
    out.flush();
  }

  /**
   * Removes the 'op' and 'v' parameters from the script's own URL. When inWindow is set, that URL
   * is published as the print job endpoint.
   */
  protected String getAdditionalScript() {
    String script =
      "var baseUrl = mySource;\r\n" +
      "baseUrl = removeUrlParam(baseUrl, 'op');\r\n" +
      "baseUrl = removeUrlParam(baseUrl, 'v');\r\n";
    if (inWindow) {
      script += "window.com.ibm.ecm.PrintJob.endpoint = baseUrl;\r\n";
    }
    return script;
  }

  private boolean handleDeveloperMode(HttpServletResponse response) throws IOException {
    // version.txt must be on the classpath in the same folder as the internal resource, and the
    // internal name must contain a '/'.
    String versionFileName = internal.substring(0, internal.lastIndexOf('/')) + "/version.txt";
    URL versionURL = ExternalJSProject.class.getClassLoader().getResource(versionFileName);
    String version = Resources.asByteSource(versionURL).asCharSource(Charsets.UTF_8).read();

    // Only a version that contains "local" streams the source file straight from the developer
    // checkout.
    if(version != null && version.contains("local")) {
      try {
        File root = getSourceBase();

        File file = new File(root, projectJSLocation);

        response.setContentType("text/javascript;charset=utf8");

        Files.asByteSource(file).copyTo(response.getOutputStream());

        return true;
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      return false;
    }
  }

    private static File getSourceBase() {
      boolean win = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows");
      String base = System.getProperty("DEV_LOC");
      // Falls back when DEV_LOC is unset or is an unresolved "${...}" placeholder.
      if(base == null || base.startsWith("${")) {
        base = win ? "c:/dev" : System.getenv().get("HOME") + "/dev";
      }

      base += "/git-hub";

      return new File(base);
    }
}

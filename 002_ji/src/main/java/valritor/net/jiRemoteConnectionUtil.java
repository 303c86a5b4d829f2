/*
 * Opens URL connections and inspects their responses. connectURL drives the work: it copies any
 * session id found in the URL into static state, then opens and configures a connection, adds
 * headers and cookies through the config, and connects. It either follows redirects itself or lets
 * the JRE do so, and a redirect to a configured logged-out URL becomes jiUserLoggedOutException.
 * The session cookie lives in static fields shared by every caller and must be added before
 * connect. The remaining helpers read a returned connection's headers, status, length and
 * modification date, or close its streams.
 */
package valritor.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public abstract class jiRemoteConnectionUtil
{
    public static final String PARAM_CLIENT_LANGUAGE = "X-Client-Language";
  public static final String ACCEPT_LANGUAGE = "Accept-Language";
  public static final String COOKIE = "Cookie";   

    /**
     * Holds the whole cookie value, e.g. "JSESSIONID=ABC", in static state shared by every caller;
     * getJSessionId writes it and addJSessionId reads it.
     */
    public static String jSessionId = null;
    /**
     * Host of the URL the session id was taken from, or null when unknown.
     */
    private static String jSessionHost = null;
    /**
     * Counts the IOExceptions whose stack trace getContentLength has printed; once it reaches 5,
     * further traces are suppressed for the life of the class.
     */
    public static int contentErrors1 = 0;
    
  /**
   * No instance can be created outside this class, and every member is static.
   */
  private jiRemoteConnectionUtil()
  {
  } 
  /**
   * Takes the text after "jsessionid" plus one separator character, up to the next '?' or '&'. For
   * "...;jsessionid=ABC&x=1" that is "ABC". An empty id leaves the earlier value in place.
   */
  public static final void getJSessionId(URL url, String parentId)
  {
    try
    {
      String urlText = url.toString();
      // The search ignores case, so "JSESSIONID" and "jsessionid" both match, but the id is cut
      // from the original text to keep its case.
      int urlIndex = url.toString().toLowerCase().indexOf("jsessionid");
      if (urlIndex >= 0) {
        // Skips the one character after the name; if the URL ends right after "jsessionid", this
        // substring throws and the catch passes the exception to handleException.
        String sessionId = urlText.substring(urlIndex + "jsessionid".length() + 1);
        int queryPos = sessionId.indexOf("?");
        if (queryPos >= 0) {
          sessionId = sessionId.substring(0, queryPos);
        }
        int amperPos = sessionId.indexOf("&");
        if (amperPos >= 0) {
          sessionId = sessionId.substring(0, amperPos);
        }
        if (!jiBaseUtil.isEmpty(sessionId)) {
          jSessionId = "JSESSIONID=" + sessionId;
          // Recording the host limits addJSessionId to sending this cookie back to the same host.
          jSessionHost = url.getHost();
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
          jiLogManager.logText(parentId, "> Net: Got jSessionId");
      }
    }
    catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  /**
   * Sends the remembered session id as the Cookie header, only to the host it was taken from. It
   * must run before connect(), because request properties cannot be set afterwards.
   */
  public static final void addJSessionId(URLConnection connection, String parentId) {
    try {
      // A null host sends the cookie to any host; that happens only when jSessionId was assigned
      // without going through getJSessionId. The host comparison ignores case.
      if ((jSessionId != null) && ((jSessionHost == null) || jSessionHost.equalsIgnoreCase(connection.getURL().getHost()))) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          jiLogManager.logText(parentId, "Setting request property " + "\"" + "Cookie" + "\"" + " on " + connection.getURL());  
        }
        connection.setRequestProperty("Cookie", jSessionId);  
      }
    }
    catch (Exception e) {
      jiLogManager.handleException(parentId, e);
      
    }
  }

  /**
   * Receives each header from processConnection in index order; onHeaderFailure gets an index
   * whose lookup threw, and iteration then goes on.
   */
  public static abstract interface HeaderCallback
  {
    public abstract void onHeaderFailure(IllegalArgumentException e);

    public abstract void onHeader(String key, String value);
  }

  /**
   * Accepts a redirect only between http and https URLs. The same protocol passes, a protocol
   * change in either direction passes only with allowSecureRedirect, and a null URL or protocol
   * fails; e.g. http to https with the flag false returns false.
   */
  public static boolean isValidHttpRedirect(URL newURL, URL oldURL, boolean allowSecureRedirect, String parentId)
  {
    if ((newURL == null) || (oldURL == null))
      return false;
    String protocol = newURL.getProtocol();
    String oldprotocol = oldURL.getProtocol();
    if ((protocol == null) || (oldprotocol == null))
      return false;
    protocol = protocol.toLowerCase(Locale.ENGLISH);
    oldprotocol = oldprotocol.toLowerCase(Locale.ENGLISH);
    // both ends of the redirect must be http or https
    if (((!protocol.equals("http")) && (!protocol.equals("https"))) || 
      ((!oldprotocol.equals("http")) && (!oldprotocol.equals("https"))))
    {
      return false;
    }if (protocol.equals(oldprotocol)) {
      return true;
    }
    if (allowSecureRedirect)
    {
      return true;
    }

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
      jiLogManager.logText(parentId, "Redirect from " + oldURL + " to " + newURL + " is invalid due to changing protocol.");
    }

    return false;
  }

  /**
   * Retries the whole open-and-connect sequence on any exception other than a logged-out one, for
   * at most three attempts, sleeping through jiBaseUtil.sleep between them. It returns the
   * connection, connected unless doOutput is set.
   */
  public static final URLConnection connectURL(URL url, boolean cache, jiURLConnectionConfig config)
    throws Exception
  {
    URLConnection connection = null;
    boolean retry = true;
    // Two retries after the first attempt; a missing local file sets this to 0 so that its
    // exception is thrown at once.
    int retries = 2;
    String parentId = config.getParentId();
    while (retry) {

      try
      {
        // Runs on each attempt for the original URL, so a session id in it reaches the static
        // state before cookies are added below.
        getJSessionId(url, parentId);
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          jiLogManager.logText(parentId, "> Net: Opening connection..(" + url + ")...");
        }

        boolean overrideJRERedirectSetting = config.isSet(jiURLConnectionConfig.BOOL_OVERRIDE_JRE_REDIRECT);
        boolean allowSecureRedirect = config.isSet(jiURLConnectionConfig.BOOL_HTTP_REDIRECT_ALLOW_SECURE);
        int redirectLimit = config.getInt(jiURLConnectionConfig.INT_HTTP_REDIRECT_COUNT_LIMIT);
        // Negative timeouts are clamped to 0, which URLConnection treats as no read timeout.
        int readTimeout = Math.max(config.getInt(jiURLConnectionConfig.INT_HTTP_READTIMEOUT), 0);

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          jiLogManager.logText(parentId, ">Net: Read Timeout set to: " + readTimeout);
        }
        // Counts the redirects followed in this attempt; it starts again at 0 on a retry.
        int redirects = 0;

        connection = url.openConnection();
        connection.setReadTimeout(readTimeout);

        boolean doContinue = true;
        // Each pass configures one connection; a followed redirect swaps in the target's
        // connection and sets doContinue to loop again.
        while ((doContinue) && (connection != null)) {
          doContinue = false;
          if (connection != null) {
            // Automatic following is switched off so the status codes below can be seen and each
            // hop checked.
            if ((overrideJRERedirectSetting) && ((connection instanceof HttpURLConnection))) {
              HttpURLConnection http = (HttpURLConnection)connection;
              try {
                http.setInstanceFollowRedirects(false);
              }
              catch (Throwable e)
              {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                  jiLogManager.logText(parentId, "Unable to override JRE redirect behavior");
                // leaves the inner loop; the outer loop opens the connection again
                continue;
              }
            }
            // Accept-Language is only sent together with X-Client-Language, so an empty language
            // sends neither, while the client version header is set whenever custom headers are
            // on.
            if (config.isSendCustomRequestHeaders())
            {
              String language = config.getLanguage();
              if (!jiBaseUtil.isEmpty(language)) {
                connection.setRequestProperty("X-Client-Language", language);
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                  jiLogManager.logText(parentId, "> Net: Setting X-Client-Language: " + language);
                }

                if (config.isSet(jiURLConnectionConfig.BOOL_USE_ACCEPT_LANGUAGE_HTTP_HEADER)) {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    jiLogManager.logText(parentId, "> Net: Setting Accept-Language: " + language);
                  connection.setRequestProperty("Accept-Language", language);
                }

              }

                config.setClientVersionHeader(connection, parentId);
            
            }
            // Runs for every connection, including each redirect target.
            config.initConnection(connection);
          }
          try
          {
            boolean useExtensionCaches = cache;
            // useExtensionCaches is only logged; setUseCaches takes cache.
            if (config.isSet(jiURLConnectionConfig.BOOL_DISABLE_JREPLUGIN_CACHE)) {
              useExtensionCaches = false;
            }
            // Clearing the parameter itself means later redirect hops and retries in this call
            // also run without caches.
            if (connection instanceof JarURLConnection) {
              cache = false;
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
              jiLogManager.logText(parentId, "> Net: " + "Connection using j1: " + cache + "/" + useExtensionCaches);
            }

            connection.setUseCaches(cache);
          }
          catch (Exception e)
          {
            jiLogManager.handleException(parentId, e);
          }
          // With doOutput the method returns before connecting, leaving the caller to write the
          // body and connect; none of the cookie, redirect or logged-out handling below runs.
          if (config.isDoOutput())
            connection.setDoOutput(true);
          else {
            connection.setAllowUserInteraction(true);

            if (url.getProtocol().equals("file")) {
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                jiLogManager.logText(parentId, "> Net: getting file length...");
              // A negative length means the file could not be read; retries is zeroed first so the
              // catch rethrows instead of retrying.
              if (connection.getContentLength() < 0)
              {
                retries = 0;
                throw new FileNotFoundException(url.toString());
              }
            }

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
              jiLogManager.logText(parentId, "> Net: Waiting for connection...");
            // All request headers and cookies must be set here, before connect(), since
            // URLConnection rejects request properties once connected.
            addJSessionId(connection, parentId);

            config.addCookiesFromAppletOuterHTML(connection, parentId);
            config.addCookiesFromStore(connection, parentId);
            config.initConnectionLicenseCodebase(connection, parentId);

            config.setAcceptContentType(connection);
            connection.connect();
            String latestuserSessionExpiredMessage;
            if ((overrideJRERedirectSetting) && ((connection instanceof HttpURLConnection)))
            {
              HttpURLConnection http = (HttpURLConnection)connection;
              int status = http.getResponseCode();
              // 300 to 308 counts as a redirect except 304 Not Modified and 306; e.g. 302 is
              // followed, while 304 falls through as a normal response.
              if ((status >= 300) && (status <= 308) && (status != 306) && (status != 304))
              {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                  jiLogManager.logText(parentId, "Processing redirect");
                }

                URL baseURL = http.getURL();
                String location = http.getHeaderField("Location");
                URL target = null;
                if (location != null) {
                  // A relative Location such as "/login" resolves against the current connection's
                  // URL.
                  target = new URL(baseURL, location);
                }
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                  jiLogManager.logText(parentId, "Redirect encountered to: " + location);
                }
                // A logged-out target ends all attempts, because this exception is rethrown by its
                // own catch without retrying.
                if ((target != null) && (isSignedOutURL(parentId, target.toString(), config)))
                {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, "> Net: URL " + target.toString() + " contains logged out redirection string.");
                  }
                   latestuserSessionExpiredMessage = config.getUserSessionExpiredMessage();
                  throw new jiUserLoggedOutException(latestuserSessionExpiredMessage);
                }

                // Validity is checked against the originally requested url, not the previous hop.
                if (isValidHttpRedirect(target, url, allowSecureRedirect, parentId)) {
                  // With a limit of 2, the first two redirects are followed and the third throws;
                  // that IOException then falls into the generic catch and triggers a retry while
                  // retries remain.
                  if (redirects >= redirectLimit) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                    {
                      jiLogManager.logText(parentId, "Too many redirects");
                    }
                    throw new IOException("Too many redirects");
                  }

                  doContinue = true;
                  // The old connection's streams are closed before the target is opened; the new
                  // connection gets headers and cookies on the next pass of the loop.
                  close(http);
                  connection = target.openConnection();
                  redirects++;
                  // Skips retry = false so the inner loop runs again with the new connection.
                  continue;
                }
                else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
                {
                  // A missing or invalid target is not followed, and the 3xx response itself goes
                  // back to the caller.
                  jiLogManager.logText(parentId, "Redirect from " + url + " to " + target + " is invalid, ignoring.");
                }

              }


            }

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
              jiLogManager.logText(parentId, "> Net: Waited for connection...");
            }
            long date = getLastModified(connection);
            // Response cookies are stored before the logged-out check, so they are kept even when
            // that check throws.
            config.storeCookiesFromConnection(connection, parentId);

            // When the JRE followed redirects itself, the final URL differs from the requested
            // one, so the logged-out check is done on that final URL here instead.
            if (!overrideJRERedirectSetting) {
              String toURL = url.toString();
              String fromURL = connection.getURL().toString();

              if ((!jiBaseUtil.isEmpty(toURL)) && (!jiBaseUtil.isEmpty(fromURL)) && (!toURL.equals(fromURL))) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                  jiLogManager.logText(parentId, "> Net: URLs seem to differ, detecting logged out redirection");
                }
                if (isSignedOutURL(parentId, fromURL, config)) {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(parentId, "> Net: URL " + fromURL + " contains logged out redirection string.");
                  }

                  String userSessionExpiredMessage = config.getUserSessionExpiredMessage();
                  throw new jiUserLoggedOutException(userSessionExpiredMessage);
                }

              }

            }

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
              jiLogManager.logText(parentId, "> Net: " + "Connection date: " + date);
              logConnection(parentId, connection);
            }
          }
          // Reached only when no redirect was followed on this pass, ending both loops.
          retry = false;
        }

      }
      catch (jiUserLoggedOutException e)
      {
        retry = false;

        throw e;
      }
      catch (Exception e)
      {
        // Every failed attempt prints its stack trace, including the ones that are retried.
        e.printStackTrace();
        if (retries > 0) {
          retries--;

          jiBaseUtil.sleep(250, 33, parentId);
        } else {
          retry = false;

          throw e;
        }
      }
    }
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
      jiLogManager.logText(parentId, "> Net: " + "Connection processed...");
    }
    return connection;
  }

  /**
   * Walks the headers by index until the first null value, capped at 1000; for HTTP, index 0 is
   * the status line with a null key, which is passed on as an empty key.
   */
  public static void processConnection(URLConnection urlConnection, HeaderCallback callback)
  {
    Object key = null;
    Object value = null;
    for (int i = 0; i < 1000; i++) {
      try {
        value = urlConnection.getHeaderField(i);

        if (value == null) {
          break;
        }
        key = urlConnection.getHeaderFieldKey(i);
        if (key == null)
        {
          key = "";
        }
        callback.onHeader((String)key, (String)value);
        value = null;
        key = null;
      }
      catch (IllegalArgumentException e) {
        // A failing index is reported and skipped, and the loop still moves on to the next index.
        callback.onHeaderFailure(e);
      }

    }

  }

  public static void logConnection(final String parentId, URLConnection connection)
  {
    processConnection(connection, new HeaderCallback()
    {
      public void onHeader(String key, String value)
      {
        jiLogManager.logText(parentId, "Net: Connection Header: " + key + " = " + value);
      }

      public void onHeaderFailure(IllegalArgumentException e)
      {
        jiLogManager.logText(parentId, "Caught exception from Cookie Handler: " + e);
      }
    });
  }

  /**
   * The setting is a comma-separated list of substrings; e.g. "logout,signin" matches
   * ".../signin?x=1". A null config or setting returns false, and the first match stops the scan.
   */
  public static final boolean isSignedOutURL(String parentId, String url, jiURLConnectionConfig config) {
    boolean isSignedOutURL = false;
    if (config != null)
    {
      String userLogoutRedirectMatchValue = config.getStr(jiURLConnectionConfig.STR_USER_LOGOUT_REDIRECT_MATCH);
      if (userLogoutRedirectMatchValue != null) {
        StringTokenizer tokenizer = new StringTokenizer(userLogoutRedirectMatchValue, ",");
        while ((!isSignedOutURL) && (tokenizer.hasMoreTokens())) {
          String matchValue = tokenizer.nextToken();
          if (url.indexOf(matchValue) > -1) {
            isSignedOutURL = true;
          }
        }
      }
    }
    else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
    {
      jiLogManager.logText(parentId, "> Net: Can't get config object");
    }
    return isSignedOutURL;
  }

  /**
   * Returns null when the response is fine, the connection is not HTTP, or reading the status
   * throws; otherwise a message with the status text and code, followed by the URL on a second
   * line.
   */
  public static final String testHttpResponse(URLConnection urlConnection, String parentId, jiURLConnectionConfig config) {
    String msg = null;
    StringBuffer msgBuffer = null;
    try
    {
      if ((urlConnection instanceof HttpURLConnection)) {
        HttpURLConnection httpurlconnection = (HttpURLConnection)urlConnection;
        int value = httpurlconnection.getResponseCode();

        // By default only 400 to 599 fail; the flag widens this to anything outside 200 to 299, so
        // e.g. 302 or 304 also fail.
        boolean failed = (value >= 400) && (value <= 599);
        if (config.isSet(jiURLConnectionConfig.BOOL_TEST_ALL_HTTP_NON_SUCCESS_STATUSCODES)) {
          failed = (value < 200) || (value > 299);
        }
        if (failed) {
          String responseMessage = httpurlconnection.getResponseMessage();
          msgBuffer = new StringBuffer("Server has responded that it cannot return the file (" + responseMessage + " - " + value + ")");

          msgBuffer.append("\n");
          msgBuffer.append(urlConnection.getURL().toString());
        }
      }

    }
    catch (Exception e)
    {
      jiLogManager.handleException(parentId, e);
    }
    if (msgBuffer != null) {
      msg = msgBuffer.toString();
    }
    return msg;
  }

  /**
   * Uses the declared length; when it is 0 or negative and reconnectIfZero is set, it fetches the
   * body again through a separate stream from the same URL and counts the bytes.
   */
  public static final int getContentLength(URLConnection connection, boolean reconnectIfZero, String parentId)
  {
    int l = 0;

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
      jiLogManager.logText(parentId, "ContentLength: Retrieving length...");
    }
    l = connection.getContentLength();

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
      jiLogManager.logText(parentId, "ContentLength: length1 = " + l + "...");
    }
    InputStream input = null;
    try {
      if ((l <= 0) && (reconnectIfZero)) {
        String url = connection.getURL().toString();

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          jiLogManager.logText(parentId, "ContentLength: Reconnecting = " + url + "...");
        }
        input = connection.getURL().openStream();
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          jiLogManager.logText(parentId, "ContentLength: stream = " + input + "...");
        }
        l = 0;
        byte[] tmpArray = new byte[1024];
        int len = -1;
        // E.g. a 2500-byte body is read as 1024 + 1024 + 452, giving 2500.
        while ((len = input.read(tmpArray)) != -1) {
          l += len;
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          jiLogManager.logText(parentId, "ContentLength: length2 = " + l + "...");
        }
        input.close();
      }
    }
    catch (IOException ioe) {
      // On failure the count read so far is returned, possibly 0.
      if (contentErrors1 < 5) {
        contentErrors1 += 1;
        ioe.printStackTrace();
      }
    }
    return l;
  }

  /**
   * For a jar on the local file system the jar file's own modification time is used, otherwise the
   * connection's value; 0 means unknown.
   */
  public static long getLastModified(URLConnection connection)
  {
    long date = 0L;
    if ((connection instanceof JarURLConnection)) {
      JarURLConnection juc = (JarURLConnection)connection;
      URL u = juc.getJarFileURL();
      if (u.getProtocol().equals("file")) {
        File f = new File(u.getFile());
        date = f.lastModified();
      } else {
        date = juc.getLastModified();
      }
    } else {
      date = connection.getLastModified();
    }
    return date;
  }

  /**
   * Closes the error stream and then the input stream, ignoring every failure, so it can be called
   * on any connection, including one that got an error response.
   */
  public static void close(URLConnection connection)
  {
    try
    {
      if ((connection instanceof HttpURLConnection)) {
        HttpURLConnection httpConnection = (HttpURLConnection)connection;
        InputStream errorStream = httpConnection.getErrorStream();
        if (errorStream != null)
          errorStream.close();
      }
    }
    catch (Throwable t)
    {
    }

    try {
      if (connection != null) {
        // On an HTTP error status getInputStream throws, which is swallowed here after the error
        // stream was already closed above.
        InputStream stream = connection.getInputStream();
        if (stream != null)
          stream.close();
      }
    }
    catch (Throwable t) {
    }
  }

  /**
   * HTTP connections compare the parsed status code. Others search header 0 for the code with a
   * space before it and either a space after it or the end of the line; e.g. 404 matches "HTTP/1.1
   * 404 Not Found" and "HTTP/1.1 404" but not "HTTP/1.1 4040".
   */
  public static final boolean hasResponseCode(int responseCode, URLConnection urlConnection) throws IOException {
    if ((urlConnection instanceof HttpURLConnection)) {
      HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;

      int statusCode = httpConnection.getResponseCode();
      return responseCode == statusCode;
    }
  
    String httpReturn = urlConnection.getHeaderField(0);
    if (httpReturn == null) {
      return false;
    }

    String code = " " + responseCode;
    if (httpReturn.contains(code + " ")) {
      return true;
    }

    if (httpReturn.endsWith(code)) {
      return true;
    }

    return false;
  }
}

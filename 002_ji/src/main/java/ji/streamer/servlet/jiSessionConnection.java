package ji.streamer.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import ji.io.jiIOUtil;
import ji.server.http.CookieFactory;
import ji.server.util.CookieUtil;

import valritor.logging.jiLogManager;
import valritor.net.jiRemoteConnectionUtil;

public class jiSessionConnection{

  private static final boolean DEBUG = false;
  
  private URLConnection connection;
  private Map<String, Cookie> cookieMap; 
  // The host the held cookies belong to: the host of the URL given to connect.
  private String cookieHost;
  private String parentId = this.getClass().getName();
  private String userAgent;
  private String acceptLanguage = "en-gb,en;q=0.5";

  
  public jiSessionConnection() {
    this(null, null);
  }
    
  public jiSessionConnection(Cookie[] cookies) {
    this(cookies, null);
  }
     
  public jiSessionConnection(Cookie[] cookies, URLConnection conn) {
    userAgent = "Mozilla/5.0";
    connection = conn;
    // Insertion order is kept so the Cookie header lists cookies in the order they were first
    // received.
    cookieMap = new LinkedHashMap<String, Cookie>();
    if (cookies != null) {
      for (int i=0; i<cookies.length; i++) {
        if (cookies[i] != null) {
          String cookieName = cookies[i].getName();
          // Cookies named like Set-Cookie attributes (version, expires, path, domain) are dropped
          // so they are never sent back as cookies; a later cookie with the same name replaces an
          // earlier one.
          if (!"version".equalsIgnoreCase(cookieName) && !"expires".equalsIgnoreCase(cookieName) && !"path".equalsIgnoreCase(cookieName) && !"domain".equalsIgnoreCase(cookieName)) {
            cookieMap.put(cookieName, cookies[i]);
          }
        }
      }
    }   
  }

  public void setParentId(String pId) {
    parentId = pId;
  }
    
  public void setUserAgent(String ua) {
    userAgent = ua;
  }

  public void setAcceptLanguage(String al) {
    acceptLanguage = al;
  }
    

  /**
    * Establish a connection at the given URL without posting any parameters.
    *
    * @param url the URL at which to connect
    * @return The established URLConnection.
    */
  public URLConnection connect(URL url) throws IOException {
    return connect(url, (String[][])null, null);
  }
    
  /**
    * Establish a connection at the given URL and post the given parameters to
    * it.  
    *
    * @param url the URL at which to connect
    * @param params an array of parameter (name,value) arrays
    * @param referer the referer to send, or null
    * @return The established URLConnection.
    */
  public URLConnection connect(URL url, String[][] params, String referer) throws IOException {
    // Close any active connection
    disconnect();
    BufferedOutputStream destWriter = null;
    try {
      cookieHost = url.getHost();
      connection = initialiseConnection(url, referer);
      byte[] postBytes = null;
      if (params != null) {        
        StringBuffer postInputString = new StringBuffer(); 
        for (int i=0; i<params.length; i++) {
          // Names and values are joined as given, with no URL encoding; the caller must pass
          // encoded text.
          postInputString.append(params[i][0]).append("=").append(params[i][1]);
          if (i+1 != params.length) {
            postInputString.append("&");
          }
        }
        // Uses the platform default charset, so non-ASCII values may be encoded differently on
        // different hosts.
        postBytes = postInputString.toString().getBytes();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        if (connection instanceof HttpURLConnection) {
          ((HttpURLConnection)connection).setRequestMethod("POST");
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", "" + postBytes.length);
      } else {
        connection.setRequestProperty("Content-Length", "0");
      }
      // Request properties must all be set before connect; setting them afterwards throws
      // IllegalStateException.
      connection.connect();
      if (postBytes != null) {
        destWriter = new BufferedOutputStream(connection.getOutputStream());
        destWriter.write(postBytes);
        destWriter.flush();
        // Closing the body stream finishes the request so the response code can be read
        // afterwards.
        destWriter.close();
        destWriter = null;
      }
      if (connection instanceof HttpURLConnection) {
        // On HTTP the returned connection may be a new one for the final redirect target, not the
        // one opened above.
        connection = followRedirect((HttpURLConnection)connection);
        if (connection.getURL().getHost().equalsIgnoreCase(cookieHost)) {
          setCookies(connection.getHeaderFields());
        }
      }
    } finally {
      if (destWriter != null) {
        try {
          destWriter.flush();
          destWriter.close();
        } catch(Exception f) {
          f.printStackTrace();
        }
      }
    }
    return connection;
  }
    
  public URLConnection getConnection() {
      return connection;
  }
    
  public void disconnect() {
    jiRemoteConnectionUtil.close(connection);
  }

  public Cookie[] getCookies() {
    Cookie[] cookies = new Cookie[cookieMap.size()];
    Iterator<Cookie> iter = cookieMap.values().iterator();
    int i = 0;
    while (iter.hasNext()) {
      cookies[i++] = iter.next();
    }
    return cookies;
  }
    
  public String getCookieString() {
    return CookieUtil.getCookieString(getCookies());
  }
    
  /**
   * Returns null when there is no connection or the read fails.
   */
  public String getContent() {
    String out = null;
    if (connection != null) {
      try {
        out = readStream(connection.getInputStream());
      } catch (IOException ioe) {
        jiLogManager.handleException(parentId, ioe);
      }    
    }
    return out;    
  }
    
  public void streamContent(OutputStream outputStream) {
    if (connection != null) {
      try {
        // Copies the response into the caller's stream in 256-byte chunks; failures are logged,
        // not thrown.
        jiIOUtil.pipe(connection.getInputStream(), outputStream, 256);  
      } catch (IOException ioe) {
        jiLogManager.handleException(parentId, ioe);
      }    
    }
  }
  
  public String getReferrer() {
    return getHeader("Referer");
  }
  
  public String getLocation() {
    return getHeader("Location");
  }
  
  public boolean hasCookies() {
    return !cookieMap.isEmpty();
  }
  
  public int getResponseCode() throws IOException {
    if (connection instanceof HttpURLConnection) {
      return ((HttpURLConnection)connection).getResponseCode();
    } else {
      // Non-HTTP connections have no status, so they are always reported as 500.
      return 500;
    }
  }
  
  public String getResponseMessage() throws IOException {
    if (connection instanceof HttpURLConnection) {
      return ((HttpURLConnection)connection).getResponseMessage();
    } else {
      return null;
    }
  }
  
  /**
   * Returns the status line followed by the error body, or null if nothing could be read; read
   * failures are ignored.
   */
  public String getResponseErrorMessage() {
    String error = "";
    if (connection instanceof HttpURLConnection) {
      HttpURLConnection httpConn = (HttpURLConnection)connection;
      try {
        error += httpConn.getResponseCode() + (httpConn.getResponseMessage() == null ? "" : " " + httpConn.getResponseMessage());
        error += "\n";
      } catch (IOException ioe) {
      }
      try {
        error += readStream(httpConn.getErrorStream());
      } catch (IOException ioe) {
      }
    }
    if (error.length() == 0) {
      return null;
    } else {
      return error;
    }
  }
    

  /** 
   * Initialise the connection at the given URL, sending any cookies
   * held by this session when the URL is on their host.
   * 
   * @param url the initial URL for the connection
   * @param referer the referer to send, or null
   * @return The created URLConnection
   */
  protected URLConnection initialiseConnection(URL url, String referer) throws IOException {
    URLConnection conn = url.openConnection();
    conn.setAllowUserInteraction(true);
    if (conn instanceof HttpURLConnection) {
      ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
    }
    conn.setRequestProperty("User-Agent", userAgent);
    conn.setRequestProperty("Accept-Language", acceptLanguage);
    if (referer != null) {
      conn.setRequestProperty("Referer", referer);
    }
    if (hasCookies() && url.getHost().equalsIgnoreCase(cookieHost)) {
      conn.setRequestProperty("Cookie", getCookieString());
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
        jiLogManager.logText(parentId, "Cookies set on " + url + ": " + getCookieString());
      }
    }
    return conn;
  }
    
  private String getHeader(String key) {
    if (connection != null) {
      return connection.getHeaderField(key);
    } else {
      return null;
    }
  }
    
  private HttpURLConnection followRedirect(HttpURLConnection httpConnection) throws IOException {
    // Only 302 is followed here, and each hop on the cookie host absorbs that response's cookies
    // before the next request is built, so the new request carries them; cookies are neither
    // taken from nor sent to any other host. 301, 303 and 307 are returned to the caller
    // unchanged.
    while (httpConnection.getResponseCode() == 302) {
      String redirect = httpConnection.getHeaderField("Location");
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
        jiLogManager.logText(parentId, "Following redirect to: " + redirect);
      }
      if (httpConnection.getURL().getHost().equalsIgnoreCase(cookieHost)) {
        setCookies(httpConnection.getHeaderFields());
      }
      // A relative Location is resolved against the URL just requested; a missing one throws
      // MalformedURLException, ending the connect call.
      URL redirectURL = new URL(httpConnection.getURL(), redirect);
      jiRemoteConnectionUtil.close(httpConnection);
      // The redirect is always sent as a plain request with no referer and no body, even when the
      // first request was a POST.
      httpConnection = (HttpURLConnection)initialiseConnection(redirectURL, null);
      httpConnection.connect();
    }
    
    return httpConnection;
  }
    
  private void setCookies(Map<String, List<String>> headerFields) {
    List<String> setCookieHeaders = headerFields.get("Set-Cookie");
    // Every Set-Cookie header in the response is read in turn.
    for (int h = 0; setCookieHeaders != null && h < setCookieHeaders.size(); h++) {
      String setCookie = setCookieHeaders.get(h);
      String name = null;
      String value = null;
      String[] cookiePairs = setCookie.split(";");
      for (int i=0; i<cookiePairs.length; i++) {
        cookiePairs[i] = cookiePairs[i].trim();
        // Attributes without a value (e.g. HttpOnly, Secure) are not cookies
        if (cookiePairs[i].indexOf("=") < 0) {
          continue;
        }
        // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c".
        name = cookiePairs[i].substring(0, cookiePairs[i].indexOf("="));
        value = cookiePairs[i].substring(cookiePairs[i].indexOf("=")+1);
        System.out.println("Cookie: " + name);
        // Path and Expires attributes are skipped, but other attributes with values, such as
        // Domain or Max-Age, are stored as cookies.
        if (!"path".equalsIgnoreCase(name) && !"Expires".equalsIgnoreCase(name)) {
          Cookie cookie = new CookieFactory().createNeutralizedCookie(name, value);
          cookieMap.put(name, cookie);
        }
      } 
    } 
  }
   
  /**
   * Decodes with the platform default charset; a null stream gives the empty string.
   */
  private String readStream(InputStream stream) throws IOException {
    if (stream != null) {
      StringBuffer sb = new StringBuffer();
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(stream));
        char[] charBuf = new char[10*1024];
        int read = -1;
        while ((read = reader.read(charBuf)) != -1) {
          sb.append(charBuf, 0, read);
        }
      } finally {
        // If the reader constructor were the thing that failed, reader would still be null here.
        reader.close();
      }
      return sb.toString();
    } else {
      return "";
    }
  }


}

package com.ibm.dv.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import ji.http.jiHttpHeaders;
import ji.util.jiURLParameterUtil;

/**
 * A skeleton implementation of HttpServletRequest for requests made inside this server.
 * Parameters, attributes and headers are held here; the body is read from a source stream that the
 * caller sets. Without a URL the request stands for localhost at the context path.
 */
public class FakeHttpServletRequest implements HttpServletRequest {

   /**
    * This is null when the request has no URL; the URL getters then fall back to http, localhost,
    * port 80 and the context path.
    */
   private final URL url;
   private final ServletContext context;
   private HttpSession session;
   /** Parameter values in the order they were given, each name with all of its values. */
   private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
   private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
   private final jiHttpHeaders headers = new jiHttpHeaders();
   private InputStream source;
   private ServletInputStream sInputStream;
   private BufferedReader reader;
   private String charEncoding;

   /**
    * Constructor - a request with no URL, holding the given parameters and attributes.
    */
   public FakeHttpServletRequest(ServletContext context, HttpSession session, Map<String, List<String>> params,
         Map<String, ?> attributes, InputStream source) {
      this(null, context, session, params, attributes, source);
   }

   /**
    * Constructor - the request parameters are the query parameters of the URL.
    */
   public FakeHttpServletRequest(URL url, ServletContext context, HttpSession session, Map<String, ?> attributes,
         InputStream source) {
      // url must not be null here, because its external form is parsed for the parameters.
      this(url, context, session, jiURLParameterUtil.getParameterLists(url.toExternalForm()), attributes, source);
   }

   /**
    * Constructor - the request parameters are the given ones; the URL only gives the server and path
    * details.
    */
   public FakeHttpServletRequest(URL url, ServletContext context, HttpSession session, Map<String, List<String>> params,
         Map<String, ?> attributes, InputStream source) {
      this.url = url;
      this.context = context;
      this.session = session;
      if (params != null) {
         for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            // Each list is copied, so later changes to the caller's map or lists do not reach this
            // request.
            this.parameters.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
         }
      }
      if (attributes != null) {
         // Only the map is copied; the attribute objects themselves are shared.
         this.attributes.putAll(attributes);
      }
      this.source = source;
   }

   /** Sets the session that getSession returns. */
   public void setHttpSession(HttpSession session) {
      this.session = session;
   }

   /** Adds a value to a parameter; a value the parameter already holds is not added twice. */
   public void addParameter(String name, String value) {
      List<String> values = this.parameters.get(name);
      if (values == null) {
         values = new ArrayList<String>();
         this.parameters.put(name, values);
      }
      // Duplicate values are dropped here, though lists given to the constructor keep theirs.
      if (!values.contains(value)) {
         values.add(value);
      }
   }

   /** Adds every value of every given header (e.g. the request properties of a URLConnection). */
   public void setRequestHeaders(Map<String, List<String>> requestHeaders) {
      if (requestHeaders == null) {
         return;
      }
      for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
         // Entries with a null name or a null value list are skipped.
         if (entry.getKey() == null || entry.getValue() == null) {
            continue;
         }
         for (String value : entry.getValue()) {
            this.headers.addRequestHeader(entry.getKey(), value);
         }
      }
   }

   /** Sets the stream that the request body is read from; the stream and reader start over on it. */
   public void setSourceInputStream(InputStream source) {
      this.source = source;
      // Clearing both lets either getInputStream or getReader be chosen again for the new source.
      this.sInputStream = null;
      this.reader = null;
   }

   public Object getAttribute(String name) {
      return this.attributes.get(name);
   }

   public Enumeration<String> getAttributeNames() {
      // This enumerates a copy, so attributes can be set or removed while it is walked.
      return Collections.enumeration(new ArrayList<String>(this.attributes.keySet()));
   }

   public void setAttribute(String name, Object value) {
      // A null value removes the attribute, as the servlet API requires.
      if (value == null) {
         this.attributes.remove(name);
      } else {
         this.attributes.put(name, value);
      }
   }

   public void removeAttribute(String name) {
      this.attributes.remove(name);
   }

   public String getCharacterEncoding() {
      // An encoding set explicitly wins. Otherwise the charset is parsed from the content type on
      // every call and not stored: text/html; charset="UTF-8"; x=1 gives UTF-8.
      if (this.charEncoding == null) {
         String contentType = getContentType();
         if (contentType != null) {
            int idx = contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
            if (idx >= 0) {
               String cs = contentType.substring(idx + 8).trim();
               int end = cs.indexOf(';');
               if (end >= 0) {
                  cs = cs.substring(0, end).trim();
               }
               return cs.replace("\"", "");
            }
         }
      }
      return this.charEncoding;
   }

   public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
      // An unsupported name throws and keeps the previous encoding.
      if (!Charset.isSupported(env)) {
         throw new UnsupportedEncodingException(env);
      }
      this.charEncoding = env;
   }

   public int getContentLength() {
      return (int) getContentLengthLong();
   }

   public long getContentLengthLong() {
      // A Content-Length header wins; an unparsable one gives -1 without looking at the source.
      String len = this.headers.getHeaderValue(jiHttpHeaders.CONTENT_LENGTH);
      if (len != null) {
         try {
            return Long.parseLong(len.trim());
         } catch (NumberFormatException e) {
            return -1;
         }
      }
      // Only a byte array source has a known size, and only while the body stream has not yet been
      // created.
      if (this.source instanceof ByteArrayInputStream && this.sInputStream == null) {
         return ((ByteArrayInputStream) this.source).available();
      }
      return -1;
   }

   public String getContentType() {
      return this.headers.getContentType();
   }

   /** The body, read from the source stream; an empty body when there is none. */
   public ServletInputStream getInputStream() throws IOException {
      // The servlet API allows either getInputStream or getReader on one request, but not both.
      if (this.reader != null) {
         throw new IllegalStateException("getReader has already been called");
      }
      if (this.sInputStream == null) {
         final InputStream in = this.source != null ? this.source : new ByteArrayInputStream(new byte[0]);
         this.sInputStream = new ServletInputStream() {
            private boolean finished;

            @Override
            public int read() throws IOException {
               int b = in.read();
               if (b < 0) {
                  // finished turns true only once a read has hit the end of the stream.
                  finished = true;
               }
               return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
               int n = in.read(b, off, len);
               if (n < 0) {
                  finished = true;
               }
               return n;
            }

            @Override
            public int available() throws IOException {
               return in.available();
            }

            @Override
            public void close() throws IOException {
               in.close();
            }

            @Override
            public boolean isFinished() {
               return finished;
            }

            @Override
            public boolean isReady() {
               // Reads block, so the stream always reports ready.
               return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
               throw new IllegalStateException("Non-blocking reads are not supported");
            }
         };
      }
      return this.sInputStream;
   }

   public BufferedReader getReader() throws IOException {
      if (this.reader == null) {
         if (this.sInputStream != null) {
            throw new IllegalStateException("getInputStream has already been called");
         }
         InputStream in = this.source != null ? this.source : new ByteArrayInputStream(new byte[0]);
         String cs = getCharacterEncoding();
         // With no charset, the body is decoded as ISO-8859-1, the servlet default. An unknown
         // charset name throws UnsupportedEncodingException here.
         this.reader = new BufferedReader(cs != null ? new InputStreamReader(in, cs) : new InputStreamReader(in, "ISO-8859-1"));
      }
      return this.reader;
   }

   public String getParameter(String name) {
      List<String> values = this.parameters.get(name);
      // This returns the first value given, or null for an unknown name or an empty list.
      return (values == null || values.isEmpty()) ? null : values.get(0);
   }

   public Enumeration<String> getParameterNames() {
      return Collections.enumeration(new ArrayList<String>(this.parameters.keySet()));
   }

   public String[] getParameterValues(String name) {
      List<String> values = this.parameters.get(name);
      return values == null ? null : values.toArray(new String[values.size()]);
   }

   public Map<String, String[]> getParameterMap() {
      Map<String, String[]> map = new LinkedHashMap<String, String[]>();
      for (Map.Entry<String, List<String>> entry : this.parameters.entrySet()) {
         map.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
      }
      // The arrays are copies and the returned map cannot be changed.
      return Collections.unmodifiableMap(map);
   }

   public String getProtocol() {
      return "HTTP/1.1";
   }

   public String getScheme() {
      return this.url == null ? "http" : this.url.getProtocol();
   }

   public String getServerName() {
      return this.url == null ? "localhost" : this.url.getHost();
   }

   public int getServerPort() {
      if (this.url == null) {
         return 80;
      }
      // A URL without an explicit port uses the protocol's default, such as 443 for https.
      return this.url.getPort() == -1 ? this.url.getDefaultPort() : this.url.getPort();
   }

   /** The request comes from this server itself. */
   public String getRemoteAddr() {
      return "127.0.0.1";
   }

   public String getRemoteHost() {
      return "localhost";
   }

   public int getRemotePort() {
      return 0;
   }

   public String getLocalName() {
      return getServerName();
   }

   public String getLocalAddr() {
      return "127.0.0.1";
   }

   public int getLocalPort() {
      return getServerPort();
   }

   /** The locale of the Accept-Language (or client language) header, else the default locale. */
   public Locale getLocale() {
      Enumeration<Locale> locales = getLocales();
      return locales.hasMoreElements() ? locales.nextElement() : Locale.getDefault();
   }

   @SuppressWarnings("unchecked")
   public Enumeration<Locale> getLocales() {
      // The header locales are used only when one of these headers is present and they are not
      // null; otherwise the default locale stands alone.
      if (this.headers.isHeaderPresent("Accept-Language") || this.headers.isHeaderPresent("X-Client-Language")) {
         Enumeration<Locale> locales = this.headers.getLocales();
         if (locales != null) {
            return locales;
         }
      }
      return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
   }

   public boolean isSecure() {
      return "https".equalsIgnoreCase(getScheme());
   }

   public RequestDispatcher getRequestDispatcher(String path) {
      return this.context == null ? null : this.context.getRequestDispatcher(path);
   }

   @SuppressWarnings("deprecation")
   public String getRealPath(String path) {
      return this.context == null ? null : this.context.getRealPath(path);
   }

   public ServletContext getServletContext() {
      return this.context;
   }

   public AsyncContext startAsync() throws IllegalStateException {
      throw new IllegalStateException("Asynchronous processing is not supported");
   }

   public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
      throw new IllegalStateException("Asynchronous processing is not supported");
   }

   public boolean isAsyncStarted() {
      return false;
   }

   public boolean isAsyncSupported() {
      return false;
   }

   public AsyncContext getAsyncContext() {
      throw new IllegalStateException("Asynchronous processing is not supported");
   }

   public DispatcherType getDispatcherType() {
      return DispatcherType.REQUEST;
   }

   public String getAuthType() {
      return null;
   }

   /** The cookies of the Cookie headers. */
   public Cookie[] getCookies() {
      List<Cookie> cookies = new ArrayList<Cookie>();
      Enumeration<String> values = getHeaders("Cookie");
      while (values.hasMoreElements()) {
         // A header of "a=1; b=2" gives cookies a and b; a pair with no name before the = is
         // skipped.
         for (String pair : values.nextElement().split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               try {
                  cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
               } catch (IllegalArgumentException e) {
                  // a name that is not a valid cookie name is left out
               }
            }
         }
      }
      // This returns null rather than an empty array when there are no cookies, as the servlet API
      // requires.
      return cookies.isEmpty() ? null : cookies.toArray(new Cookie[cookies.size()]);
   }

   public long getDateHeader(String name) {
      return this.headers.getDateHeader(name);
   }

   public String getHeader(String name) {
      return this.headers.getHeaderValue(name);
   }

   public Enumeration<String> getHeaders(String name) {
      // An absent header gives an empty enumeration, never null.
      Enumeration<String> values = this.headers.isHeaderPresent(name) ? this.headers.getValues(name) : null;
      return values != null ? values : Collections.<String> emptyEnumeration();
   }

   @SuppressWarnings("unchecked")
   public Enumeration<String> getHeaderNames() {
      return (Enumeration<String>) this.headers.getHeaderNames();
   }

   public int getIntHeader(String name) {
      String value = getHeader(name);
      // An absent header gives -1; a non-numeric value throws NumberFormatException, as the
      // servlet API specifies.
      return value == null ? -1 : Integer.parseInt(value.trim());
   }

   /**
    * The method named by a "method" request header; otherwise POST when the body source holds
    * data, else GET.
    */
   public String getMethod() {
      String method = this.headers.getHeaderValue("method");
      // A method header overrides the guess below: " post " gives POST.
      if (method != null && method.trim().length() > 0) {
         return method.trim().toUpperCase(Locale.ENGLISH);
      }
      try {
         // An available() of 0, including on a source already read to the end, gives GET; an
         // available() that fails gives POST.
         return this.source != null && this.source.available() > 0 ? "POST" : "GET";
      } catch (IOException e) {
         return "POST";
      }
   }

   public String getPathInfo() {
      return null;
   }

   public String getPathTranslated() {
      return null;
   }

   public String getContextPath() {
      // This is never null: a missing context or context path gives the empty string.
      return this.context == null || this.context.getContextPath() == null ? "" : this.context.getContextPath();
   }

   /** The parameters of this request, URL-encoded in UTF-8; null when there are none. */
   public String getQueryString() {
      StringBuilder sb = new StringBuilder();
      try {
         // The string is built from the parameters, not the URL: a = "x y" and b = "1" give
         // a=x+y&b=1. A name with an empty list adds nothing.
         for (Map.Entry<String, List<String>> entry : this.parameters.entrySet()) {
            for (String value : entry.getValue()) {
               if (sb.length() > 0) {
                  sb.append('&');
               }
               sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
               sb.append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }
         }
      } catch (UnsupportedEncodingException e) {
         // UTF-8 is always supported by Java, so this is not reached.
         throw new IllegalStateException(e);
      }
      return sb.length() == 0 ? null : sb.toString();
   }

   public String getRemoteUser() {
      return null;
   }

   public boolean isUserInRole(String role) {
      return false;
   }

   public Principal getUserPrincipal() {
      return null;
   }

   public String getRequestedSessionId() {
      return this.session == null ? null : this.session.getId();
   }

   /** The path of the URL; without a URL, the context path. */
   public String getRequestURI() {
      // Without a URL, this is the context path plus "/", for example "/app/".
      return this.url == null ? getContextPath() + "/" : this.url.getPath();
   }

   public StringBuffer getRequestURL() {
      if (this.url == null) {
         return new StringBuffer("http://localhost").append(getRequestURI());
      }
      StringBuffer sb = new StringBuffer();
      sb.append(this.url.getProtocol()).append("://").append(this.url.getHost());
      // Only an explicit port is written, so a URL without one gives the host alone.
      if (this.url.getPort() != -1) {
         sb.append(':').append(this.url.getPort());
      }
      sb.append(this.url.getPath());
      return sb;
   }

   public String getServletPath() {
      return "";
   }

   /** The session set on this request; with create, a new stub session when there is none. */
   public HttpSession getSession(boolean create) {
      if (this.session == null && create) {
         // A created session is kept, so later calls return the same one.
         this.session = new HttpSessionStub(this.context, null);
      }
      return this.session;
   }

   public HttpSession getSession() {
      return getSession(true);
   }

   public String changeSessionId() {
      if (this.session == null) {
         throw new IllegalStateException("No session");
      }
      return this.session.getId();
   }

   public boolean isRequestedSessionIdValid() {
      return this.session != null;
   }

   public boolean isRequestedSessionIdFromCookie() {
      return false;
   }

   public boolean isRequestedSessionIdFromURL() {
      return false;
   }

   @Deprecated
   public boolean isRequestedSessionIdFromUrl() {
      return false;
   }

   /** No user can be signed in on an internal request. */
   public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
      return false;
   }

   public void login(String username, String password) throws ServletException {
      throw new ServletException("Login is not supported on an internal request");
   }

   /**
    * There is nothing to clear, since no user is ever signed in.
    */
   public void logout() throws ServletException {
   }

   public Collection<Part> getParts() throws IOException, ServletException {
      throw new ServletException("The request is not of type multipart/form-data");
   }

   public Part getPart(String name) throws IOException, ServletException {
      throw new ServletException("The request is not of type multipart/form-data");
   }

   public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
      throw new ServletException("Protocol upgrade is not supported");
   }
}

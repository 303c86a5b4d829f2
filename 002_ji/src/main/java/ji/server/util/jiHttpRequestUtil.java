package ji.server.util;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ji.logging.jiLogger;
import ji.net.cookie.jiCookieHandler;
import ji.server.http.CookieFactory;
import ji.util.jiArrayUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * This class provides various functionality related to http request handling.
 */
public class jiHttpRequestUtil
{
  /**
   * Trace request header and query parameters.
   * 
   * @param request
   *          request
   * @param logger
   *          jiLogger
   * @param headers
   *          Trace HTTP headers
   * @param requestInfo
   *          Trace requestInfo for this request
   * @param parameters
   *          Trace HTTP parameters
   * @param sessionData
   *          Trace information for session data
   * @param contextAttributes
   *          Trace context attributes
   */
  public static void analyze(final HttpServletRequest request,
      final jiLogger logger, final boolean headers,
      final boolean requestInfo, final boolean parameters,
      final boolean sessionData, final boolean contextAttributes)
  {
    // Nothing is built or logged unless network tracing is on, so the flags cost nothing in normal
    // running. The sections always come out in the order request info, parameters, headers,
    // session, context, whatever order the flags are passed in.
    if (jiLogManager
        .isTrace(jiLogManager.TraceParameter.TRACE_NET))
    {
      if (requestInfo)
      {
        // showRequest, showSessionData and showContextAttributes all call getSession(), which
        // creates a session if the request has none, so turning these on can add sessions.
        showRequest(request, logger);
      }

      if (parameters)
      {
        showParameters(request, logger);
      }

      if (headers)
      {
        showHeaders(request, logger);
      }
      if (sessionData)
      {
        showSessionData(request, logger);
      }
      if (contextAttributes)
      {
        showContextAttributes(request, logger);
      }

    }
  }

  /**
   * @param request
   *          request
   * @param logger
   *          jiLogger
   */
  private static void showParameters(final HttpServletRequest request,
      final jiLogger logger)
  {
    // Each parameter is logged with every one of its values, not only the first.
    @SuppressWarnings("unchecked") Enumeration<String> parameterNames = request.getParameterNames();
    StringBuffer listText = null;
    listText = new StringBuffer("\nParameters.\n\t");
    while (parameterNames.hasMoreElements())
    {
      final String key = parameterNames.nextElement();
      listText.append(key).append(": ").append(jiArrayUtil.toString(request.getParameterValues(key)))
          .append("\n\t");
    }

    // With no logger the text goes to standard output, so tracing still shows something.
    if (logger == null)
    {
      System.out.println(listText);
    }
    else
    {
      logger.log(listText.toString());
    }
  }

  /**
   * @param request
   *          request
   * @param logger
   *          jiLogger
   */
  private static void showHeaders(final HttpServletRequest request,
      final jiLogger logger)
  {
    @SuppressWarnings("unchecked") Enumeration<String> headerNames = request.getHeaderNames();
    StringBuffer listText = null;
    listText = new StringBuffer("\nHeaders.\n\t");
    String key = null;
    while (headerNames.hasMoreElements())
    {
      key = headerNames.nextElement();
      // getHeader returns only the first value of a repeated header, so any later values are left
      // out of this trace.
      listText.append(key).append(": ").append(request.getHeader(key))
          .append("\n\t");
    }
    if (logger == null)
    {
      System.out.println(listText);
    }
    else
    {
      logger.log(listText.toString());
    }
  }

  /**
   * @param request
   *          request
   * @param logger
   *          jiLogger
   */
  private static void showRequest(final HttpServletRequest request,
      final jiLogger logger)
  {
    final StringBuffer listText = new StringBuffer();
    // The first line is headed by the session id, which lets trace output from the same session be
    // grouped together.
    listText.append("Request analysis: ")
        .append(request.getSession().getId()).append("\n\t").append(
            "remoteAddress=").append(request.getRemoteAddr())
        .append("\n\t").append("protocol=").append(request.getProtocol())
        .append("\n\t").append("servletPath=").append(
            request.getServletPath()).append("\n\t")
        .append("queryString=").append(request.getQueryString()).append("\n\t")
        .append("pathInfo=").append(request.getPathInfo())
        .append("\n\t").append("method=").append(request.getMethod()).append(
            "\n\t").append("contentLength=").append(
            request.getContentLength()).append("\n\t")
        .append("contextPath=").append(request.getContextPath()).append("\n\t")
        .append("pathTranslated=")
        .append(request.getPathTranslated()).append("\n\t");
    if (logger == null)
    {
      System.out.println(listText);
    }
    else
    {
      logger.log(listText.toString());
    }
  }

  
  /**
   * There is no fallback to standard output here, so logger must be non-null when
   * contextAttributes is requested.
   */
  private static void showContextAttributes(final HttpServletRequest request,
      final jiLogger logger)
  {
    final StringBuffer listText = new StringBuffer("\nApplication context attributes: \n\t");
    ServletContext servletContext = request.getSession().getServletContext();
    
    @SuppressWarnings("unchecked") Enumeration<String> attributeNames = servletContext.getAttributeNames();
    String key;
    Object obj = null;
    String data = null;
    int original_length = 0;
    
    while (attributeNames.hasMoreElements()) {
      key = attributeNames.nextElement();
      obj = servletContext.getAttribute(key);
      if ( obj != null ) {
        data = obj.toString();
        // The length is taken before trimming so that "..." can be added later to show the value
        // was cut short.
        original_length = data.length();
        // Limit the length of the string...
        if (data.indexOf("\n") != -1) data = data.substring(0, data.indexOf("\n"));
        // Values are cut at the first newline and then at 100 characters. For example, a 250
        // character value with no newline keeps characters 0 to 99.
        if (data.length() > 100) data = data.substring(0, 100);
      }
      listText.append(key).append(" = ").append(data);
      if (data != null && data.length() < original_length ) listText.append("...");
      listText.append("\n\t");
      // These are reset every time round the loop so a null attribute prints as null and never
      // picks up the previous attribute's value or its "...".
      original_length = 0;
      data = null;
    }
    logger.log(listText.toString());
  }


  /**
   * As with context attributes, logger must be non-null here.
   */
  private static void showSessionData(final HttpServletRequest request,
      final jiLogger logger)
  {
    final HttpSession session = request.getSession();

    @SuppressWarnings("unchecked") Enumeration<String> attributeNames = session
        .getAttributeNames();
    String key;
    Object obj;
    final StringBuffer listText = new StringBuffer("\nSession Attributes: \n\t");
    while (attributeNames.hasMoreElements())
    {
      key = attributeNames.nextElement();
      obj = session.getAttribute(key);
      // append(obj) calls the attribute's toString, and that can throw. Catching the exception
      // lets the rest of the attributes still be listed.
      try
      {
        listText.append(key).append(": ").append(obj).append("\n\t");
      }
      catch (final Exception e)
      {
        listText.append(e.getMessage()).append("\n\t");
      }
    }
    logger.log(listText.toString());
  }

  protected static Map<String, List<String>> getHeadersFromRequest(final HttpServletRequest request)
  {
    // Header names are case-insensitive in HTTP, so the map is ordered ignoring case.
    // Get("cookie") and get("Cookie") return the same entry.
    final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    final Enumeration<?> names = request.getHeaderNames();
    while (names.hasMoreElements())
    {
      final String name = (String) names.nextElement();
      // Null or empty header names are skipped. A null value becomes "", so every list holds only
      // non-null strings.
      if (name != null && !name.isEmpty())
      {
        final Enumeration<?> values = request.getHeaders(name);
        String value;
        final List<String> listValues = new ArrayList<String>();
        while (values.hasMoreElements())
        {
          value = (String) values.nextElement();
          if (value == null)
            value = "";
          listValues.add(value);
        }
        headers.put(name, listValues);
      }
    }
    return headers;
  }

  /**
   * Retrieve client Cookies.
   * 
   * @param request
   *          request
   * @param logger
   *          jiLogger
   * @return Cookie array
   */
  public static Cookie[] getCookiesFromRequest(
      final HttpServletRequest request, final jiLogger logger)
  {
    // Returns null, not an empty array, when no cookie header of any kind is found.
    Cookie[] cookies;
    
    String cookieHeader;

    // AJAX clients supply their cookies in the normal cookie header, other
    // clients may supply a clone of them in the CookieClone header.
    
    // Ensure that headers are case insensitive
    if ( "AJAX".equals( request.getHeader("X-Client-Type") )) {
      // Normal behaviour for AJAX client
      cookieHeader = request.getHeader("cookie");
      // Both spellings are tried because the request's getHeader may be case-sensitive in some
      // containers.
      if ( jiUtil.isEmpty(cookieHeader )) {
         cookieHeader = request.getHeader("Cookie");
      }
    } else {
      // This is the conditional bit - when not an AJAX client
      // See if it was a non-cookie HEADER based clone on the original request...
      cookieHeader = request.getHeader("CookieClone");
    }

    // Failing that, see if there was a real cookie coming in...
    if (cookieHeader == null)
    {
      // This fallback runs only when no header was found at all. A non-AJAX request with a
      // CookieClone header never reads the real cookie header.
      cookieHeader = request.getHeader("cookie");
      if ( jiUtil.isEmpty(cookieHeader )) {
         cookieHeader = request.getHeader("Cookie");
      }
    }

    if (cookieHeader != null)
    {

      if (logger != null && jiLogManager
          .isTrace(jiLogManager.TraceParameter.TRACE_NET))
      {
        logger.log("Found CookieClone header with value "
            + cookieHeader);
      }
      // Get the individual <name, value> pairs from the header string
      final Map<String, List<String>> cookieValues = jiCookieHandler.parseCookieString(
          cookieHeader, logger);

      // Now we need to walk the set of retrieved values and create the
      // Cookies - which are then returned...
      final List<Cookie> cookieList = new ArrayList<Cookie>();

      // Iterate them...
      for (final Map.Entry<String, List<String>> entryValue : cookieValues.entrySet())
      {
        // Get the name for the cookie
        final String name = entryValue.getKey();

        // Get value (note this could be a list of values)...
        final List<String> listValue = (List) entryValue.getValue();

        // Each value for a name becomes its own Cookie, so a name sent twice gives two cookies.
        if (name != null && listValue != null )
        {

          // This handles the possibility of multiple values for the same cookie name...
          for (int i = 0; i < listValue.size(); i++)
          {

            if (logger != null && jiLogManager
                .isTrace(jiLogManager.TraceParameter.TRACE_NET))
            {
              logger.log("Creating cookie name=" + name + " value="
                  + listValue);
            }
            // Create a new cookie with the required name & value & add it
            // to the cookie list.
            final Cookie newCookie = new CookieFactory().createNeutralizedCookie(name, listValue.get(i));
            cookieList.add(newCookie);
          }
        } else if ( logger != null && jiLogManager
            .isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
          logger.log("Name or value null: name="
              + name + " value=" + listValue);
        }
      }
      
      // If parsing finds no pairs, this gives an empty array, which is different from the null
      // returned when there is no header.
      cookies = cookieList.toArray(new Cookie[cookieList
        .size()]);      
    }
    else
    {
      if (logger != null && jiLogManager
          .isTrace(jiLogManager.TraceParameter.TRACE_NET))
      {
        logger.log("No cookie header for CookieClone found.");
      }
      cookies = null;
    }
    return cookies;
  }

  /**
   * Add cookies to a URLConnection, retrieving them from the request object.
   * 
   * @param urlConnection the target connection
   * @param cookies The cookies to absorb into the URL connection.
   * @param logger jiLogger for logging.
   */
  public static final void addCookiesFromRequest(final URLConnection urlConnection,
      final Cookie[] cookies, final jiLogger logger)
  {
    // The header on the outgoing connection is always labelled "Cookie".
    addCookiesFromRequest(urlConnection, cookies, "Cookie", logger);
  }

  /**
   * Add cookies to a URLConnection, specifying if multiple cookies are
   * to be sent
   * 
   * @param urlConnection
   *          The url connection to which cookies are to be added.
   * @param cookies
   *          The Cookies to add
   * @param cookieHeaderLabel
   *          The label to use for the cookie header
   * @param logger
   *          The logger
   */
  private static final void addCookiesFromRequest(final URLConnection urlConnection,
      final Cookie[] cookies, final String cookieHeaderLabel, final jiLogger logger)
  {
    try
    {

      if (urlConnection != null)
      {
        // Get the URL from the connection
        final URL url = urlConnection.getURL();

        // If we did not get a null result...
        if (url != null)
        {

          final String host = url.getHost();

          // domainFilter is filled with the host of the target URL.
          final List<String> domainFilter = new ArrayList<String>();
          domainFilter.add(host);

          // A null or empty cookie array leaves the connection as it is.
          if (cookies != null && cookies.length > 0)
          {

            // Consolidates multiple cookies with the same name to make cookie strings acceptable to a plugin
            final Map<String, List<String>> cookieValues = new HashMap<String, List<String>>();

            // Pick out name/value pairs from cookies on the http request object
            for (int i = 0; i < cookies.length; i++)
            {
              final String name = cookies[i].getName();
              final String value = cookies[i].getValue();

              // Get the value list, if one has been created for this name already...
              List<String> valueList = cookieValues.get(name);

              // If none found, create one...
              if (valueList == null)
              {
                valueList = new Vector<String>();
                // Deposit the empty value list...
                cookieValues.put(name, valueList);
              }

              // Add the cookie value to the table of values for this name...
              valueList.add(value);

            }

            // At this point, we have a set of consolidated <name, value> pairs,
            // add them to the out-bound request...
            jiCookieHandler.addCookiesToConnection(
                urlConnection, cookieValues, cookieHeaderLabel, logger);
          }
        }
      }
    }
    catch (final Exception e)
    {
      // Every failure is only logged, or ignored when there is no logger, so the caller never sees
      // an exception from here.
      if (logger != null)
      {
        logger.log(null, e);
      }
    }
  }


  /**
   * Sets thread client id if present in the request. This is detected
   * from the header X-CId for the original HTTP request, or failing that
   * from the request parameter X-CId.
   * 
   * @param request The originating request
   * @param parentId The id used when reporting exceptions
   */
  public static void setClientIdForThread(final HttpServletRequest request, final String parentId) {
    try {
      // The header takes priority over the request parameter of the same name.
      String clientId = request.getHeader("X-CId");
      if ( clientId == null ) {
        clientId = request.getParameter("X-CId");
      }
      if ( clientId != null ) {
        jiLogManager.setClientIdForThread(clientId);
      }
    } catch (Throwable t) {
      jiLogManager.handleException(parentId, t);
    }
  }
}

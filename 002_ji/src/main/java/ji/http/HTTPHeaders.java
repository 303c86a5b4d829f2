/*
 * Declares a mutable set of HTTP headers used on both sides of an exchange. Request headers are
 * added or replaced, then copied onto a URLConnection. Response status, server error details,
 * locales, dates and header attributes are read back from the same set.
 */
package ji.http;

import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public interface HTTPHeaders {
    String ACCEPT = "Accept";
    String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * The Unix epoch written as an HTTP date string.
     */
    String UNMODIFIED_DATE = "Thu, 01 Jan 1970 00:00:00 UTC";
    String COOKIE = "Cookie";
    String COOKIE_LOWERCASE = "cookie";
    String COOKIE_CLONE_HEADER = "CookieClone";
    String DATE = "Date";
    String LAST_MODIFIED = "Last-Modified";
    String IF_MODIFIED_SINCE = "If-Modified-Since";

    /**
     * In jiHttpHeaders each two-element row with no null entry is appended after the value as a
     * quoted attribute.
     */
    void addRequestHeader(String header, String value, String[][] attributes);

    void addRequestHeader(String header, int value);

    void addRequestHeader(String header, String value);

    void setRequestHeader(String header, int value);

    void setRequestHeader(String header, String value);

    void setRequestDateHeader(String header, long date);

    void addRequestDateHeader(String header, long date);

    Locale getLocale();

    Enumeration getLocales();

    String getHeaderValue(String key);

    /**
     * In jiHttpHeaders this joins every value of the key with commas, while getHeaderValue returns
     * a single value.
     */
    String getHeader(String key);

    String getContentType();

    boolean isHeaderPresent(String key);

    Enumeration getHeaderNames();

    Enumeration getValues(String key);

    int getIntHeader(String key);

    long getLongHeader(String key);

    String getHeader(int index);

    String getHeaderFieldKey(int index);

    void putAll(Map map);

    Map getHeaders();

    void clear();

    void setConnectionHeaders(URLConnection connection);

    boolean isOK();

    boolean isNotAvailable();

    String getServerMessage();

    String getErrorMessage();

    String getHttpErrorMessage();

    String getErrorCode();

    String getProtocolVersion();

    String getHeaderAttribute(String headerName, String attributeName);
}

/*
 * Holds HTTP headers in an indexed multi-value map, filled from a URLConnection's headers or by
 * add and set calls. Request headers can be written back onto a connection with repeated values
 * joined by commas. Response state comes from the unnamed first entry, the status line, plus two
 * server error headers. It is parsed lazily, once, by the first status getter, and the result is
 * cached in fields. Date headers use a shared static formatter, or a per-call RFC 1123 parser in
 * getDateHeader.
 */
package ji.http;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import ji.util.ViewoneDateFormat;
import ji.util.ViewoneDateFormatFactory;
import ji.util.jiIndexedParameterMap;
import ji.util.jiIteratorAsEnumeration;
import ji.util.jiParsedLocale;

import valritor.net.jiRemoteConnectionUtil;

/**
 * Encapsulates a number of HTTP Headers.
 * This class is much like a Hashtable that contains the headers.
 * It also provides specific methods for getting handy values from the headers.
 */

public class jiHttpHeaders implements HTTPHeaders {

  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String CONTENT_ENCODING = "Content-Encoding";
  public static final String CONTENT_TYPE   = "Content-Type";
  /**
   * These redeclare interface constants with the same values, so references through this class
   * resolve here.
   */
  public static final String ACCEPT_LANGUAGE =  "Accept-Language";
  public static final String LAST_MODIFIED = "Last-Modified";
  public static final String EXPIRES= "Expires";
  public static final String ETAG="ETag";
  public static final String DATE = "Date";
  private static final ViewoneDateFormat DF = ViewoneDateFormatFactory.getHttpDateFormatter();
  private final jiIndexedParameterMap headers = new jiIndexedParameterMap(false, false, false);
  /**
   * True until parseServerResponseCode has run once; later header changes do not refresh the
   * cached status fields.
   */
  private boolean setResponseCode = true;
  private String protocolVersion;
  private int serverResponseCode = -1;
  private String serverResponseMessage;
  private String errorCode;
  private String errorMessage;
  private boolean xErrorPresent;

  /**
   * Each header reported for the connection is added, not overwritten, so repeated names keep all
   * their values.
   */
  public jiHttpHeaders(URLConnection urlcon) {
    if(urlcon!=null){
      jiRemoteConnectionUtil.processConnection(urlcon,new jiRemoteConnectionUtil.HeaderCallback(){
        public void onHeader(String key, String value) {
          headers.addParameter(key,value);
        }

        public void onHeaderFailure(IllegalArgumentException iae) {

        }
      });
    }

  }

  /**
   * Construct an HTTP Headers object without any headers.
   */
  public jiHttpHeaders() {
    // The cast picks the URLConnection constructor; a null connection leaves the map empty.
    this((URLConnection)null);
  }

  private static final ViewoneDateFormat getDateFormat(){
    return DF;
  }

  public static final Date parseDate(String str) throws  ParseException{
    return getDateFormat().parse(str);
  }

  public static final String formatDate(long time){
    return getDateFormat().format(time);
  }

  public void setRequestDateHeader(String header, long value) {
    // Converts the millisecond time with the shared HTTP date formatter before storing it as text.
    setRequestHeader(header, formatDate(value));
  }

  public void addRequestDateHeader(String header, long value) {
    addRequestHeader(header, formatDate(value));
  }

  public void addRequestHeader(String header, int i) {
    addRequestHeader(header, Integer.toString(i));
  }

  public void addRequestHeader(String header, String value) {
        setHeader(header, value,false);
  }

    public void addRequestHeader(String header, String value, String[][] attributes) {

        // With value "attachment" and attributes {{"filename","a.pdf"}} the stored value is
        // attachment; filename="a.pdf". Rows of another length or with a null entry are skipped.
        StringBuffer sb = new StringBuffer();
        sb.append(value);
        if (attributes != null){
            String attributeName = null;
            for (int i = 0; i < attributes.length; i++){
                String[] attribute = attributes[i];
                if (attribute.length == 2){
                    if (attribute[0] != null && attribute[1] != null){
                        sb.append("; ").append(attribute[0]).append("=").append("\"").append(attribute[1]).append("\"");
                    }
                }
            }
        }
        addRequestHeader(header, sb.toString());
    }

    public void setRequestHeader(String header, int i) {
    setRequestHeader(header, Integer.toString(i));
  }

  public void setRequestHeader(String header, String value) {
    setHeader(header, value,true);
  }

  /**
   * Add calls pass false and set calls pass true as the map's overwrite flag.
   */
  private void setHeader(String header, String value, boolean overWrite) {
      headers.addParameter(header,value,overWrite);
  }

  /**
   * With neither language header the server's default locale is used.
   */
  public Locale getLocale() {
    jiParsedLocale parsed_locale = get_jilocale();
    return parsed_locale == null ? Locale.getDefault() : parsed_locale.getLocale();
  }

  public Enumeration getLocales() {
    jiParsedLocale parsed_locale = get_jilocale();
    // Without a language header the enumeration holds just the default locale, matching getLocale.
    return parsed_locale == null ? Collections.enumeration(Collections.singletonList(Locale.getDefault())) : parsed_locale.locales();
  }

  public String getHeaderValue(String key){
    return headers.getParameter(key);
  }

  /**
   * To get the value from the header, ignoring the attributes
   */
  public String getHeaderValueNoAttributes(String key){
    return HttpHeaderUtil.getHeaderValueNoAttributes(getHeaderValue(key));
  }

  /**
   * Get all values of the header, separated by commas
   */
  public String getHeader(String key) {
      return headers.getDelimitedValues(key,",");
  }

  public String getContentType(){
    return headers.getParameter(CONTENT_TYPE);
  }

  /**
   * X-Client-Language takes precedence over Accept-Language; with neither header this returns
   * null.
   */
  private jiParsedLocale get_jilocale() {
    jiParsedLocale parsed_locale = null;
    String header = getHeader(HTTPParameters.PARAM_CLIENT_LANGUAGE);
    if (null == header) 
      header = getHeader(jiHttpHeaders.ACCEPT_LANGUAGE);
      // Despite its indentation this test is not inside the previous if, so a value from either
      // header is parsed.
      if (null != header)
    	  parsed_locale = new jiParsedLocale(header);
    return parsed_locale;
  }

  public boolean isHeaderPresent(String key) {
    return headers.containsKey(key);
  }

    /**
     * Get the value for the attribute
     */
    public String getHeaderAttribute(String headerName, String attributeName) {
        // Will get the complete attribute string and return the value of the header attribute
        return HttpHeaderUtil.getHeaderValueAttribute(attributeName, getHeader(headerName));
    }

  public Enumeration<?> getHeaderNames() {
    // Header names are exposed as an enumeration over the map's key set.
    return new jiIteratorAsEnumeration(headers.keySet());
  }

  public Enumeration<String> getValues(String key) {
    return headers.getValues(key);
  }

  public int getIntHeader(String key) {
    return headers.get_int(key);
  }

  public long getLongHeader(String key){
      return headers.get_long(key);
  }

  /**
   * Positional access; position 0 is where the status line is read from in
   * parseServerResponseCode.
   */
  public String getHeader(int i) {
    return headers.getParameter(i);
  }

  /**
   * Returns milliseconds since the epoch, or -1 when the header is absent or fails to parse; "Thu,
   * 01 Jan 1970 00:00:00 GMT" gives 0.
   */
  public long getDateHeader(String key) {
		long retDate = -1;
		String date = headers.getParameter(key, null);
		if (date != null) {
			try {
				// A new formatter per call, fixed to English names and GMT, instead of the shared
				// DF.
				DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				retDate = df.parse(date).getTime();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}

		}
		return retDate;
	}

  public String getHeaderFieldKey(int i) {
    return headers.keyAt(i);
  }

  public void putAll(Map map){
    headers.putAll(map);
  }

  public Map getHeaders(){
    // This is the live map itself, so changes made through it change these headers.
    return headers;
  }

  public Map<String,List<String>> getHeaderFields(){
      // Builds a new map of each name to its value list on every call.
      HashMap<String,List<String>> map = new HashMap<String,List<String>>();
      for (String name : (Set<String>) (Set) headers.keySet()){
         map.put(name, headers.getParameterList(name));
      }
      return map;
  }

  public void clear(){
    headers.clear();
  }

    /**
     * Set headers as request property in HttpURLConnection.
     */
    public void setConnectionHeaders(URLConnection hc) {
        for (String key : (Set<String>) (Set) headers.keySet()) {
            // setRequestProperty replaces any earlier value for the key, so all values go in one
            // comma-joined string; URLConnection only allows this before it is connected.
            hc.setRequestProperty(key, headers.getDelimitedValues(key, ","));
        }
        
    }

  public boolean isNotAvailable(){
      parseServerResponseCode();
      // With no status line the code stays -1, so this is false.
      return (serverResponseCode >= 400);
  }

  public boolean isOK(){
    parseServerResponseCode();
    // A missing status line counts as OK, but either server error header makes this false; a 304
    // response also gives false.
    return (serverResponseCode == HttpURLConnection.HTTP_OK || serverResponseCode == -1) && !xErrorPresent;
  }


  public int getServerResponseCode() {
    parseServerResponseCode();
    return serverResponseCode;
  }

  public String getProtocolVersion(){
    parseServerResponseCode();
    return protocolVersion;
  }

  public String getServerMessage() {
    parseServerResponseCode();
    return serverResponseMessage;
  }

  public String getHttpErrorMessage(){
    parseServerResponseCode();
    // Gives e.g. "404 Not Found", or "-1 null" when nothing was parsed.
    return serverResponseCode+" "+serverResponseMessage;
  }

  private void parseServerResponseCode() {
    if(setResponseCode){
      String responseSupport = getHeaderFieldKey(0);
      // a named first header means there is no status line
      if (responseSupport==null || responseSupport.trim().length()==0){
      // HttpURLConnection reports the status line as the entry with a null key, which is why a
      // blank key at position 0 is parsed as status.
      HttpStatusHeader status = new HttpStatusHeader(getHeader(0));
      // An unparseable status line leaves the defaults unchanged: code -1 and null version and
      // message.
      if (status.isValid()){
        serverResponseCode = status.getServerResponseCode();
        serverResponseMessage = status.getServerResponseMessage();
        protocolVersion = status.getProtocolVersion();
      }
      }
      String serverError = getHeader(HTTPParameters.PARAM_SERVER_ERROR);
      if (serverError != null) {
        xErrorPresent = true;
        // The server error header replaces any status-line message.
        serverResponseMessage = serverError;
      }
      String xErrorCode = getHeaderValue("X-Server-Error-Code");
      if(xErrorCode != null){
        xErrorPresent = true;
        int i =0;
        // Splits at the first space: "E42 Disk full" gives code "E42" and message "Disk full".
        // "E42" alone gives no code and message "E42", and "E42 " gives code "E42" and no message.
        int space = xErrorCode.indexOf(" ");
        if (space != -1) {
          errorCode = xErrorCode.substring(i, space);
          i = space + 1;
        }
        if (space + 1 < xErrorCode.length()) {
          errorMessage = xErrorCode.substring(i);
        }
      }
      // Cleared only after all header checks, so the parse runs exactly once per instance.
      setResponseCode = false;
    }
  }

  public String toString(){
    return headers.toString();
  }

  public String getErrorCode(){
    // Does not trigger parsing, so this and getErrorMessage stay null until a status getter such
    // as isOK has run.
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}

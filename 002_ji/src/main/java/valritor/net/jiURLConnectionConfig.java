/*
 * Supplies connectURL and its helpers with settings and per-connection hooks: typed settings are
 * looked up by index, while the hook methods add headers and cookies before connect or store
 * cookies afterwards. Each getter family has its own index space, so the same number names
 * different settings in getStr, isSet and getInt.
 */
package valritor.net;

import java.net.URLConnection;

public abstract interface jiURLConnectionConfig
{
  public static final int STR_USER_LOGOUT_REDIRECT_MATCH = 0;
  public static final int BOOL_OVERRIDE_JRE_REDIRECT = 0;
  public static final int BOOL_HTTP_REDIRECT_ALLOW_SECURE = 1;
  public static final int BOOL_USE_ACCEPT_LANGUAGE_HTTP_HEADER = 2;
  public static final int BOOL_DISABLE_JREPLUGIN_CACHE = 3;
  public static final int BOOL_TEST_ALL_HTTP_NON_SUCCESS_STATUSCODES = 4;
  public static final int INT_HTTP_REDIRECT_COUNT_LIMIT = 0;
  public static final int INT_HTTP_READTIMEOUT = 1;

  public abstract String getParentId();

  public abstract String getStr(int index);

  public abstract boolean isSet(int index);

  public abstract int getInt(int index);

  public abstract void setAcceptContentType(URLConnection paramURLConnection);

  public abstract boolean isDoOutput();

  public abstract void initConnection(URLConnection paramURLConnection);

  public abstract boolean isSendCustomRequestHeaders();

  public abstract String getLanguage();

  public abstract String getUserSessionExpiredMessage();

  public abstract void setClientVersionHeader(URLConnection paramURLConnection, String paramString);

  /**
   * connectURL calls this after connect and before the logged-out check, on the final connection
   * of the redirect chain.
   */
  public abstract void storeCookiesFromConnection(URLConnection paramURLConnection, String paramString);

  public abstract void addCookiesFromAppletOuterHTML(URLConnection paramURLConnection, String paramString);

  public abstract void addCookiesFromStore(URLConnection paramURLConnection, String paramString);

  public abstract void initConnectionLicenseCodebase(URLConnection paramURLConnection, String paramString);

  public abstract void setClientType(URLConnection paramURLConnection, String paramString);
}

/*
 * Static helpers that read and rewrite the query part of URL strings, with no shared state. Most
 * methods first drop the fragment through jiURLFragmentUtil.removeFragment, find the first '?',
 * and treat the rest as "name=value" pairs split on '&'. Removal and presence checks locate a pair
 * through indexOfParameter, which counts "name=" only right after '?' or '&'. Readers build either
 * a Hashtable with repeated values joined by commas or a map of value lists, decoding values
 * through jiURLUtils when asked. The add and replace methods chain these, so a replace is always a
 * remove of the first match followed by an append at the end.
 */
package ji.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import valritor.util.jiBaseUtil;

public class jiURLParameterUtil
{
  /**
   * Returns everything after the first '?'; with no '?', indexOf gives -1, so substring(0) returns
   * the whole string. The fragment is not removed here.
   */
  public static String getQueryString(String pURLStr)
  {
    String lQueryString = null;
    if (pURLStr != null)
    {
      lQueryString = pURLStr.substring(pURLStr.indexOf('?') + 1);
    }
    return lQueryString;
  }

  private static int indexOfParameter(String pURLStr, String pParamName)
  {
    // the name counts only where it stands whole, right after '?' or '&'
    String lParam = pParamName + "=";
    int lIndx = pURLStr.indexOf(lParam);
    // Returns the index of "name=", or -1. For "a?xx=1&x=2" and "x", the first hit at 3 follows
    // 'x', so the search resumes and stops at 7 after '&'. A hit at index 0 ends the loop and is
    // returned, but callers require it to lie past the '?', so it never counts.
    while (lIndx > 0 && pURLStr.charAt(lIndx - 1) != '?' && pURLStr.charAt(lIndx - 1) != '&')
      lIndx = pURLStr.indexOf(lParam, lIndx + 1);
    return lIndx;
  }

  public static String removeParameter(String pURLStr, String pParamName)
  {
    // The untouched input is kept here, so a URL without the parameter comes back with its
    // fragment, while a changed one loses it. Only the first matching pair is removed.
    String lResult = pURLStr;
    // if one of the parameters is null, return the url unchanged
    if (pURLStr != null && pParamName != null)
    {
      // remove any fragment
      pURLStr = jiURLFragmentUtil.removeFragment(pURLStr);
      // locate parameters
      int lQStartIndx = pURLStr.indexOf('?');
      int lPStartIndx = indexOfParameter(pURLStr, pParamName);
      if (lQStartIndx != -1 && lPStartIndx > lQStartIndx)
      {
        // copy up to the parameter name
        lResult = pURLStr.substring(0, lPStartIndx);
        // skip parameters value and copy the rest
        int lPEndIndx = pURLStr.indexOf('&', lPStartIndx + 1);
        if (lPEndIndx == -1)
          lPEndIndx = pURLStr.length();
        else
          lPEndIndx++;
        if (lPEndIndx != -1)
          lResult += pURLStr.substring(lPEndIndx);

        // Removing the last pair leaves its delimiter, as in "a?x=1&" or "a?", so one trailing '?'
        // or '&' is cut.
        if (lResult.endsWith("?") || lResult.endsWith("&"))
        {
          lResult = lResult.substring(0, lResult.length() - 1);
        }
      }
    }
    return lResult;
  }

  /**
   * Tokens keep their '?' and '&' delimiters. Each token after the base part that starts with
   * "name=" is dropped along
   * with the delimiter after it: "a?x=1&y=2&x=3" builds "a?y=2&", and the trailing '&' is then
   * trimmed to "a?y=2".
   */
  public static String removeAllParameter(String pURLStr, String pParamName)
  {
    String lResult = pURLStr;
    // if one of the parameters is null, return the url unchanged
    if (pURLStr != null && pParamName != null)
    {
      // remove any fragment
      pURLStr = jiURLFragmentUtil.removeFragment(pURLStr);
      // locate parameters
      int lQStartIndx = pURLStr.indexOf('?');
      int lPStartIndx = indexOfParameter(pURLStr, pParamName);
      if (lQStartIndx != -1 && lPStartIndx > lQStartIndx)
      {
        StringBuffer lBuffer = new StringBuffer();

        StringTokenizer lToken = new StringTokenizer(pURLStr, "?&", true);
        String lNextToken = null;
        while (lToken.hasMoreTokens())
        {
          lNextToken = lToken.nextToken();
          // The length check keeps the first token, the part before '?', even if it starts with
          // "name=".
          if (lBuffer.length() > 0 && lNextToken.startsWith(pParamName + "="))
          {
            // also skip the following delimiter
            if (lToken.hasMoreTokens())
              lToken.nextToken();
          }
          else
          {
            lBuffer.append(lNextToken);
          }
        }
        lResult = lBuffer.toString();
      }
    }
    // This trim runs even when nothing was removed, so an input ending in '&' or '?' always loses
    // that character.
    if (lResult != null && (lResult.endsWith("?") || lResult.endsWith("&")))
    {
      lResult = lResult.substring(0, lResult.length() - 1);
    }
    return lResult;
  }

  public static String addOrReplaceParameter(String pURLStr, String pParamName, String pParamValue)
  {
    // The pair moves to the end of the query. When jiBaseUtil.isEmpty rejects the value,
    // addParameter appends nothing and the call only removes.
    return addParameter(removeParameter(pURLStr, pParamName), pParamName, pParamValue);
  }

  public static String replaceExistingParameter(String pURLStr, String pParamName, String pParamValue)
  {
    // Unlike addOrReplaceParameter, this gives null rather than the URL when the table has no
    // entry for the name.
    if (getParameter(pURLStr, pParamName) != null)
    {
      return addParameter(removeParameter(pURLStr, pParamName), pParamName, pParamValue);
    }
    else
      return null;
  }

  public static String getParameter(String pURLStr, String pParamName)
  {
    String lParamVal = null;
    // if one of the parameters is null, return null
    if (pURLStr != null && pParamName != null)
    {
      Hashtable lParams = getParameters(pURLStr);
      // Values are not decoded; repeated names come back comma-joined, such as "1,2" for
      // "x=1&x=2".
      lParamVal = (String) lParams.get(pParamName);
    }
    return lParamVal;
  }

  public static String getParameterValue(String pURLStr, String pParamName)
  {
    String lValue = getParameter(pURLStr, pParamName);

    // Maps a missing parameter to "", so callers cannot tell it from a present but empty one.
    if (lValue == null)
    {
      lValue = "";
    }

    return lValue;
  }

  /**
   * The name is appended as given, so callers can pass a whole "name=value" token, as
   * addParameters(URL, ...) does.
   */
  public static String addParameter(String pURLStr, String pParamName)
  {
    String lResult = pURLStr;
    if (pURLStr != null)
    {
      if (!jiBaseUtil.isEmpty(pParamName))
      {
        String lSearchingWithoutFragment = jiURLFragmentUtil.removeFragment(pURLStr);
        int lQStartIndx = lSearchingWithoutFragment.indexOf('?');

        if (lQStartIndx > -1)
          lResult = lSearchingWithoutFragment + "&" + pParamName;
        else
          lResult = lSearchingWithoutFragment + "?" + pParamName;
      }
    }
    return lResult;
  }

  public static Hashtable<String, String> getParameters(String pURLStr)
  {

    return getParameters(pURLStr, false);
  }

  public static Hashtable<String, String> getDecodedParameters(String pURLStr)
  {

    return getParameters(pURLStr, true);
  }

  /**
   * Returns an empty table for null, for no '?', and when '?' is the last character.
   */
  private static Hashtable<String, String> getParameters(String pURLStr, boolean pDecode)
  {
    Hashtable lParamTable = new Hashtable();

    if (pURLStr != null)
    {
      pURLStr = jiURLFragmentUtil.removeFragment(pURLStr);

      // get parameter section
      int lQStartIndx = pURLStr.indexOf('?');
      if (lQStartIndx > -1 && pURLStr.length() > lQStartIndx + 1)
      {
        String lParamStr = pURLStr.substring(lQStartIndx + 1);
        lParamTable = getQueryStringParameters(lParamStr, pDecode);
      }
    }

    return lParamTable;
  }

  public static Hashtable<String, String> getQueryStringParameters(String pQueryString, boolean pDecode)
  {
    Hashtable lParamTable = new Hashtable();

    // separate parameters
    StringTokenizer lT = new StringTokenizer(pQueryString, "&");
    while (lT.hasMoreElements())
    {
      String lPName = "";
      String lPVal = "";
      String lNextParam = lT.nextToken();
      int lSeparator = lNextParam.indexOf('=');
      if (lSeparator == -1)
      {
        // A token without '=' becomes a name with the value "".
        lPName = lNextParam;
      }
      else
      {
        lPName = lNextParam.substring(0, lSeparator);
        lPVal = lNextParam.substring(lSeparator + 1);

        if (pDecode)
        {
          // Only values are decoded; names are stored as written.
          lPVal = jiURLUtils.decodeURLEscape(lPVal);
        }
      }

      // check for same parameter name
      if (lParamTable.containsKey(lPName))
      {
        String lExVal = (String) lParamTable.get(lPName);
        lPVal = lExVal + "," + lPVal;
      }
      lParamTable.put(lPName, lPVal);
    }
    return lParamTable;
  }

  public static Map<String, List<String>> getParameterLists(String pURLStr)
  {
    return getParameterLists(pURLStr, new HashMap<String, List<String>>());
  }

  /**
   * Values are always decoded, and every occurrence is kept in order: "x=1&x=2&y" adds x=[1,2] and
   * y=[""]. Results are merged into the supplied map, appending to lists it already holds, and
   * that same map is returned.
   */
  public static Map<String, List<String>> getParameterLists(String pURLStr, Map<String, List<String>> pParamTable)
  {
    if (pURLStr != null)
    {
      pURLStr = jiURLFragmentUtil.removeFragment(pURLStr);

      // get parameter section
      int lQStartIndx = pURLStr.indexOf('?');
      if (lQStartIndx > -1 && pURLStr.length() > lQStartIndx + 1)
      {
        String lParamStr = pURLStr.substring(lQStartIndx + 1);

        // separate parameters
        StringTokenizer lT = new StringTokenizer(lParamStr, "&");
        while (lT.hasMoreElements())
        {
          String lPName = "";
          String lPVal = "";
          String lNextParam = lT.nextToken();
          int lSeparator = lNextParam.indexOf('=');
          if (lSeparator == -1)
          {
            lPName = lNextParam;
          }
          else
          {
            lPName = lNextParam.substring(0, lSeparator);
            lPVal = jiURLUtils.decodeURLEscape(lNextParam.substring(lSeparator + 1));
          }

          List<String> lExVal = pParamTable.get(lPName);
          if (lExVal == null)
          {
            lExVal = new ArrayList<String>();
            pParamTable.put(lPName, lExVal);
          }
          lExVal.add(lPVal);
        }
      }
    }
    return pParamTable;
  }

  /**
   * Both name and value must pass jiBaseUtil.isEmpty; otherwise the input is returned unchanged,
   * fragment included. The value is appended without encoding and without checking for an existing
   * pair.
   */
  public static String addParameter(String pURLStr, String pParamName, String pParamValue)
  {
    String lResult = pURLStr;
    if (pURLStr != null)
    {
      if (!jiBaseUtil.isEmpty(pParamName) && !jiBaseUtil.isEmpty(pParamValue))
      {
        String lSearchingWithoutFragment = jiURLFragmentUtil.removeFragment(pURLStr);
        int lQStartIndx = lSearchingWithoutFragment.indexOf('?');

        if (lQStartIndx > -1)
          lResult = lSearchingWithoutFragment + "&" + pParamName + "=" + pParamValue;
        else
          lResult = lSearchingWithoutFragment + "?" + pParamName + "=" + pParamValue;
      }
    }
    return lResult;
  }

  /**
   * A null URL gives "". Otherwise a '?' or '&' is always appended, so an empty or null array
   * leaves a trailing separator.
   */
  public static String addParameters(String pURLStr, String[][] pParams)
  {
    StringBuilder lResult = new StringBuilder();

    if (pURLStr != null)
    {
      String lSearchingWithoutFragment = jiURLFragmentUtil.removeFragment(pURLStr);
      int lQStartIndx = lSearchingWithoutFragment.indexOf('?');

      if (lQStartIndx > -1)
      {
        lResult.append(lSearchingWithoutFragment).append("&");
      }
      else
      {
        lResult.append(lSearchingWithoutFragment).append("?");
      }

      if (pParams != null)
      {
        // Becomes true once a pair has been written; from then on every entry is preceded by '&'.
        // For base "a" and {{"x","1"},{"y","2"}} the result is "a?x=1&y=2". Each entry is read at
        // indexes 0 and 1.
        boolean lFirst = false;
        for (String[] lParam : pParams)
        {
          if (lFirst)
          {
            lResult.append("&");
          }

          if (lParam[0] != null && lParam[1] != null)
          {
            lResult.append(lParam[0]).append("=").append(lParam[1]);
            lFirst = true;
          }
        }
      }

    }

    return lResult.toString();
  }

  public static boolean isPresent(URL pURL, String pParamName)
  {
    boolean lResult = false;

    if (pURL != null)
    {
      if (pParamName != null)
      {
        String lFullURL = pURL.toExternalForm();
        String lSearchingWithoutFragment = jiURLFragmentUtil.removeFragment(lFullURL);
        int lQStartIndx = lSearchingWithoutFragment.indexOf('?');
        int lPStartIndx = indexOfParameter(lSearchingWithoutFragment, pParamName);
        // A bare name without '=' is not counted as present.
        lResult = lQStartIndx != -1 && lPStartIndx > lQStartIndx;
      }
    }

    return lResult;
  }

  public static String addParameters(URL pURL, Hashtable<String, String> pParams, boolean pReplace)
  {
    // pURL and pParams are dereferenced before any check, so both must be non-null. Hashtable key
    // order is unspecified, so the order of appended pairs can vary.
    String lResult = pURL.toExternalForm();

    Enumeration<String> lKeys = pParams.keys();

    while (lKeys.hasMoreElements())
    {
      String lKey = lKeys.nextElement();
      if (pReplace)
      {

        lResult = addOrReplaceParameter(lResult, lKey, pParams.get(lKey));
      }
      else
      {
        // Presence is tested against the original URL, not the growing result.
        if (!isPresent(pURL, lKey))
        {
          lResult = addParameter(lResult, lKey + "=" + pParams.get(lKey));
        }
      }
    }

    return lResult;

  }

  /**
   * Drops both fragment and query, so "a?x#f" gives "a". With no '?' the input is returned as is,
   * fragment kept.
   */
  public static String stripParams(String pURLStr)
  {
    String lResult = pURLStr;
    if (pURLStr != null)
    {
      pURLStr = jiURLFragmentUtil.removeFragment(pURLStr);
      int lQStartIndx = pURLStr.indexOf('?');
      if (lQStartIndx > -1)
      {
        lResult = pURLStr.substring(0, lQStartIndx);
      }
    }
    return lResult;
  }

  /**
   * Without a '?' the input is returned unchanged, fragment kept.
   */
  public static String encodeParameterValues(String pURLStr) throws Exception
  {
    String lResult = pURLStr;
    if (pURLStr != null)
    {
      // remove any fragment
      pURLStr = jiURLFragmentUtil.removeFragment(pURLStr);
      // locate parameters
      int lQStartIndx = pURLStr.indexOf('?');
      if (lQStartIndx != -1)
      {
        // copy up to the '?' character
        StringBuffer lBuffer = new StringBuffer(pURLStr.substring(0, lQStartIndx));
        // copy the rest, starting with the '?'
        if (lQStartIndx < pURLStr.length())
        {
          // The first token keeps the leading '?', so its name part is copied as "?x=".
          String lParameterString = pURLStr.substring(lQStartIndx);
          StringTokenizer lToken = new StringTokenizer(lParameterString, "&", true);
          String lNextToken = null;
          while (lToken.hasMoreTokens())
          {
            lNextToken = lToken.nextToken();
            if ("&".equals(lNextToken))
            {
              lBuffer.append(lNextToken);
            }
            else
            {
              // Splits at the first '='; any later '=' belongs to the value and is encoded with
              // it.
              int lParamName = lNextToken.indexOf('=');
              if (lParamName == -1)
              {
                lBuffer.append(lNextToken);
              }
              else
              {
                // copy up to and include '='
                lBuffer.append(lNextToken.substring(0, lParamName + 1));
                // encode the parameter value unless it is already encoded
                String lParamValue = "";
                if (lParamName + 1 < lNextToken.length())
                {
                  lParamValue = lNextToken.substring(lParamName + 1);
                  // A value containing '%' is taken as already encoded and copied as is; "x=" with
                  // no value is copied with nothing after the '='.
                  if (lParamValue.indexOf("%") == -1)
                  {
                    lParamValue = jiURLUtils.encodeURLEscape(lParamValue);
                  }
                  lBuffer.append(lParamValue);
                }
              }
            }
          }
        }
        lResult = lBuffer.toString();
      }
    }
    return lResult;
  }

}

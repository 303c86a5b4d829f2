package ji.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import valritor.util.jiBaseUtil;

/**
 * Common utility class for manipulating the fragment portion of URLs.  In our case
 * we reserve the fragment identifier # for not navigation but initialization of
 * APPLET and APPLICATION level parameters that override the normal starting configuration
 * <br>
 * The fragment is any portion of the url starting with # and ending at the end of
 * the url.<br>
 *
 */
public class jiURLFragmentUtil {
  
  public final static String removeFragment(String s) {
    String ret = s;
    
    if ( s != null ) {
      int ix = s.indexOf("#");
      
      if ( ix != -1 ) {
        ret = s.substring(0,ix);
      }
    }
    
    return ret;
  }

  /**
   * This method processes the URL fragment identifier reserved for parameterizing
   * our APPLET and APPLICATION.<br>
   * Special Notes:<br>
   * <ul>
   * <li>Not all jiServer Java Applets and Applications support the parameters.</li>
   * </ul>
   * @param url The full URL.
   * @return The parameters specified in the fragment (note this is not a live Map) 
   */
  public final static Map<String,String> extractFragmentParametersFromURL(Object url) {
    Map<String,String> ret = new HashMap<String,String>();
    
    if ( url != null ) {
      String sURL = url.toString();
      String key = null;
      String value = null;
      
      int ix = sURL.indexOf("#");
      
      // A URL that ends with '#' has no fragment content and returns an empty map.
      if ( ix != -1 && sURL.length() > ix+1 ) {
        StringTokenizer st = new StringTokenizer( sURL.substring(ix+1), "&" );
        String kv = null;
        int pairIx = -1;
        while ( st.hasMoreTokens() ) {
          kv = st.nextToken();
          
          //If the number is present then use it in the pageNumber argument.
          //Note that this ix is relative to the fragment (determined above) and not 
          //the full string;
          pairIx = kv.indexOf('=');
          // A bare token without '=' is taken as the pageNumber value, e.g. "#5" -> pagenumber=5.
          if ( pairIx == -1 ) {
            key = "pageNumber";
            value = kv;
          }
          else {
            //The token may be empty.
            key = kv.substring(0, pairIx);
            if ( kv.length() > pairIx+1 ) {
              value = kv.substring(pairIx+1);
            }
            else {
              value = "";
            }
          }
          // Keys are lower-cased, and a later duplicate key replaces an earlier one.
          ret.put(key.toLowerCase(), value);
          
        }
      }
    }
    
    return ret;
  }
  
  
  /**
   * This method strips the specified parameter from the URL if it exists.
   * @param URL A fully specified URL; must be non-null.
   * @param key The key to search for (i.e. pageNumber)
   * @return An array of strings where the first element is the stripped URL, the
   * second is the fragment identifier with the key/value pair removed and the third
   * is the value of the specified key. If the key is not present then the second
   * element is the original fragment.  Positions two and three may be null.
   */
  public final static String [] removeParameterFromURL(String URL, String key) {
    String [] ret = new String[3];
    ret[0] = URL;
    
    //Strip off the top level url from the parameter portion.  The only control character 
    //in our scheme is the # so this should be handled by all the standard tools.
    int ix = URL.indexOf('#');
    if ( ix != -1 ) {
      
      //NOTE: There may be the case where the # exists but no paramters.
      
      //Strip off the fragment identifier from the reloaded url
      ret[0] = URL.substring( 0, ix );
      
      if ( URL.length() > ix+1 ) {
        //Strip off the parameters.
        Map<String,String> parms = extractFragmentParametersFromURL(URL);
        
        // The map keys are lower-cased above, so the key is looked up in lower case.
        if ( !parms.isEmpty() ) {
          StringBuffer sb = new StringBuffer();
          
          //Only include a & separator after the first entry.
          boolean firstEntry = true;
          
          if ( parms.containsKey(key.toLowerCase()) ) {
            // Iterates HashMap order, so the rebuilt fragment may reorder parameters. A pageNumber
            // taken from a bare token is written back as "pagenumber=".
            for (String parmKey : parms.keySet()) {
              if ( key.toLowerCase().equals(parmKey) ) {
                ret[2] = parms.get(parmKey);
              }
              else {
                if ( !firstEntry ) {
                  sb.append("&");
                }
                else {
                  firstEntry = false;
                }
                sb.append(parmKey).append("=").append( parms.get(parmKey) );
              }
            }
            
            //Check to see if we even have any results left to return.
            if ( !firstEntry ) {
              // Unlike the absent-key case, this rebuilt fragment has no leading '#'.
              ret[1] = sb.toString();
            }
            
          }
          else {
            //There's nothing to do here.
            ret[1] = URL.substring(ix);
          }
        }
      }
    }
    
    return ret;
  }

  /**
   * This method removes the whole fragment from the URL except the first parameter
   * with the specified key.
   * @param URL A URL; may be null or empty.
   * @param key The key to keep (i.e. pageNumber)
   * @return The URL without fragment, followed by "#key=value" if that parameter exists.
   */
  public final static String removeAllAnchorsExceptParameter(String URL, String key) {
    String ret = URL;
    
    if ( !jiBaseUtil.isEmpty(URL) ) {
      //Strip off the top level url from the parameter portion.  The only control character
      //in our scheme is the # so this should be handled by all the standard tools.
      int ix = URL.indexOf('#');
      if ( ix > -1 ) {
	      //Strip off the fragment identifier from the url (any)
	      ret = URL.substring( 0, ix );
	      
	      if ( !jiBaseUtil.isEmpty(key) ) {
	        String parmStr = URL.substring(ix+1);
	        
	        //Search for the "first" parameter name in the fragement.
	        StringTokenizer st = new StringTokenizer(parmStr, "&");
	        while ( st.hasMoreTokens() ) {
	          String parm = st.nextToken();
	          ix = parm.indexOf("=");
	          // Key comparison here is exact and case sensitive, unlike
	          // extractFragmentParametersFromURL.
	          if ( ix > -1 && parm.substring(0, ix).equals(key) ) {
	            ret += "#"+parm;
	            break;
	          }
	        }
	      }
      }
    }
    
    return ret;
  }
  
  /**
   * This method strips the specified parameter from the URL if it exists.
   * <p>
   * TAG: (REMOVE PARM) (STRIP PARM) (REMOVE FRAGMENT PARM) (STRIP FRAGMENT PARAMETER)<br>
   * @param URL A URL; may be null.
   * @param key The key to search for (i.e. pageNumber)
   * @return The URL with the given parameter removed.
   * 
   */
  public final static String reconstructURLWithoutParameter(String URL, String key) {
    String ret = URL;
    
    // This is a plain substring pre-check; the key may match inside the base URL or inside a
    // value.
    if ( URL != null && URL.indexOf(key) != -1 ) {
      String [] butter = removeParameterFromURL(URL,key);
      
      //Strip off the fragment identifier from the url (any)
      ret = butter[0];
      
      if ( butter[1] != null ) {
        if ( butter[2] != null ) {
          ret += "#";
        }
        ret += butter[1];
      }
    }
    
    return ret;
  }
  
  /**
   * If it doesn't exist then add it to the end.  If it already exists then remove them recreate
   * them at the end.
   * <p>
   * @param urlStr The URL; must be non-null.
   * @param key The parameter key.
   * @param suffix A substring to place after the parameter value.  i.e ",dn"
   * @return The URL with the parameter at the end of the fragment.
   * 
   */
  public final static String reconstructURLWithParamAtEnd(String urlStr, String key, String suffix) {
    String ret = urlStr;
    
    int ix = urlStr.indexOf('#');
    if ( ix == -1 ) {
      //No # identifier found, we need to create the parameter portion of the fragment.
      ret = urlStr + "#"+key+"=";
    }
    else {
      // indexOf is a substring search, so a key that is part of another name or a value also
      // counts as present.
      int keyIx = urlStr.indexOf(key,ix);
      
      if ( keyIx == -1 ) {
        //The key is not present therefore we can add it normally.
        ret = urlStr + "&"+key+"=";
      }
      else {
        //The key exists, therefore remove it and place it at the end.
        String [] trunks =removeParameterFromURL(urlStr, key);
        
        // Builds "base#rest&key=value"; the caller is expected to append a new value when none was
        // found.
        ret = trunks[0] + "#";
        
        if ( trunks[1] != null ) {
          ret += trunks[1] + "&";
        }
        
        if ( trunks[2] != null ) {
          ret += key + "=" + trunks[2];
          
          //Add the delimiter if a value exists.
          if ( suffix != null && !jiBaseUtil.isEmpty( trunks[2] ) ) {
            ret += suffix;
          }
        }
      }
    }
    
    return ret;
  }
  
  public final static String extractParameterFromURL(Object url, String parameterKey, String defValue) {
    String ret = extractParameterFromURL(url, parameterKey);
    return ret == null ? defValue : ret;
  }
  
  public final static String extractParameterFromURL(Object url, String parameterKey) {
    String ret = null;
    
    if ( url == null ) {
      ret = null;
    }
    else {
      if ( parameterKey == null ) {
        parameterKey = "pageNumber";
      }
      
      Map<String,String> tmp = extractFragmentParametersFromURL(url);
      // Lookup is lower-cased to match the map's lower-cased keys.
      ret = tmp.get(parameterKey.toLowerCase());
    }
    
    return ret;
  }

  /** 
   * Utility to strip off anything after the # character in the url.
   * 
   * @return null if the specified url is null.
   * <p>
   * TAG: (STRIP FRAGMENT) (REMOVE FRAGMENT)<br>
   * 
   */
  final public static String stripFragment( Object url ) {
    String ret = null;
    
    if ( url != null ) {
      ret = url.toString();
      
      int ix = ret.indexOf('#');
      if ( ix != -1 ) {
        ret = ret.substring(0, ix);
      }
      
    }
    
    return ret;
  }
  
  /** 
   * False if the url is null.
   * <p>
   * TAG: (CONTAINS FRAGMENT)<br>
   * 
   */
  final public static boolean containsFragment( Object url ) {
    boolean ret = false;
    
    if ( url != null ) {
      ret = url.toString().indexOf('#') != -1;
    }
    
    return ret;
  }
  
  /** 
   * Utility to get the value of the specified parameter from the fragment.
   * @return null if the specified urlStr is null or if the parameter specified is not a part of the fragment.
   * <br>
   * 
   */
  final public static String getFragment( String urlStr, String parameter ) {
    String ret = null;
    
    if ( urlStr != null ) {
      urlStr = urlStr.toString();
      int ix = urlStr.indexOf('#');
      if ( ix != -1 ) {
        //Get only the fragment.
        urlStr = urlStr.substring(ix);

        //locate the specific parameter.
        ix = urlStr.indexOf(parameter + "=");
        if ( ix != -1 ) {
          ix += parameter.length()+1;
          if ( ix < urlStr.length() ) {
            ret = urlStr.substring( ix );
            ix = ret.indexOf("&");
            // ix is never 0 here unless the value is empty, since ret begins right after "=".
            if ( ix > 0 ) {
              ret = ret.substring(0, ix);
            }
          }
        }
      }
    }
    
    return ret;
  }
  
}

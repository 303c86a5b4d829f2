package ji.server.util.cl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ji.logging.jiLogger;

import valritor.util.jiBaseUtil;

/**
 * Provides commonly used methods for setting and retrieving property settings
 *
 */
public class jiPropertyBaseUtil {
   /**
    * If the passed in function name matches the prefix of the passed in key, 
    * assume the key is the fully qualified form of the property and remove the functionName from the key
    * @param key full property name with functionName prefix e.g. "search.name"
    * @param functionName bare function name e.g. "search"
    * @param textStr If the 'key' does not start with the function name, try to use the textStr instead
    * @return the stripped key. e.g. "name"
    */
   public static String getLocalParamName(String key, String functionName, String textStr) {
       String localName = null;
       if(null != functionName){
           // The "+ 1" counts the "." or "/" separator, so for "search" and "search.name" the cut
           // starts at index 7 and gives "name".
           final int tokenLength = functionName.length() + 1;    // length of prefix including dot '.'
           //key is key with function name stripped 
           if( (key.startsWith(functionName + ".") || key.startsWith(functionName + "/")) && key.length() > tokenLength){ //$NON-NLS-1$ //$NON-NLS-2$ 
               localName = key.substring(tokenLength);
           } else if(textStr != null && (key.startsWith(textStr + ".") || key.startsWith(textStr + "/")) && key.length() > textStr.length() + 1){ //$NON-NLS-1$ //$NON-NLS-2$                       
               localName = key.substring(textStr.length() + 1/* the length of textStr plus the separator */);                     
           } else {
               // When functionName is null, no stripping is done and null is returned, not the
               // key.
               localName = key;
           }
       }
       return localName; 
   }
   
   /**
    * Get a String property from the list from the text key passed in, else return the default 
    * @param props map this method looks in for the key
    * @param field key this method is looking for
    * @param defu value to be returned if nothing is found
    * @return match to key or default if nothing was found
    */   
   public static String  getString(Map props, String field, String defu){
       String value = defu;
       // Lookup uses the lower-cased field, so props must already hold lower-case keys. A value
       // that is not a String is treated as missing.
       if(props != null && props.get(jiBaseUtil.toLowerCase(field)) instanceof String) {// wrong type would be a programming error
           value =  (String)props.get(jiBaseUtil.toLowerCase(field));
       }
       return(value);
   }
   
   
   /**
    * Retrieve contiguous numbered parameters as a String array, ignoring any not-matching parameters.
    * This is used for properties configured inside an array of properties such as this example:
    *  <pre>
    *  recordFormatItem.A=1
    *  recordFormatItem.B=2
    *  recordFormatItem1=3
    *  recordFormatItem2=4
    *  recordFormatItem3=5
    *  recordFormatItem4=6
    *  </pre>
    * @param params
    * @param stringArrayParamBaseName
    * @param logger
    * @return String[] of values of matching parameters. 
    */ 
    public static String[] getStringArrayParameters(Map<String, Object> params, String stringArrayParamBaseName, jiLogger logger) {
        int paramIndex = 1;
        String paramName = jiBaseUtil.toLowerCase(stringArrayParamBaseName + paramIndex);
        List<String> results = new ArrayList();
        
        // Collection stops at the first missing index, so with keys 1, 2 and 4 only the first two
        // are returned. A key present with a null value still advances the index but adds nothing.
        while(params.containsKey(paramName)) {
            Object resultObject = params.get(paramName);
            if (resultObject!=null)
                results.add(resultObject.toString());
            paramIndex++;
            paramName = jiBaseUtil.toLowerCase(stringArrayParamBaseName + paramIndex);
        }
        
        // nothing found .. report orphan values
        if ( results.isEmpty() && logger!=null) {
            // report orphan values.
            for (Iterator<Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
                String key = it.next().getKey();
                // Only the single character right after the base name is parsed, so "item12" is
                // read as index 1. The base name is lower-cased for startsWith but not for equals
                // length, so a mixed-case base name is compared inconsistently.
                if (key.startsWith(stringArrayParamBaseName.toLowerCase()) && 
                        !key.equals(stringArrayParamBaseName.toLowerCase()) && 
                            Character.isDigit(key.charAt(stringArrayParamBaseName.length()))) {       
                    // found something
                    int nextIndex = Integer.parseInt(key.charAt(stringArrayParamBaseName.length()) + "");
                    // This block runs only when results is empty, so any index of 2 or more is
                    // logged as an orphan.
                    if (nextIndex - 1 > results.size()) {
                        logger.log("Found orphan server array parameter: " + key);
                    }
                }                
            }
        }
    
        return results.toArray(new String[results.size()]);
    }
}

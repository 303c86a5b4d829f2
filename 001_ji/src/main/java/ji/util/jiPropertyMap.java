package ji.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import valritor.util.jiBaseUtil;

/**
 * This class acts as a property pair holder with methods to set 
 * and get all the property values associated with a one-to-one key mapping.
 * <P>
 * Keys are stored lower-case and retrieved case-insensitive.  Subclasses may use
 * case-sensitive keys by overriding {@link jiPropertyMap#isCaseSensitive()}.
 * Values are case-sensitive.
 * <p>
 * The insertion order of the keys is kept and used by {@link #keys()} and
 * {@link #save(File)}.
 * <p>
 * TAG: (PROPERTY MAP HOLDER)
 * 
 */
public abstract class jiPropertyMap extends HashMap<String, Object> {

  private static final long serialVersionUID = 1149967810542490114L;
  
  private static final boolean DEBUG = false;
  
  /** Whether load() throws when an invalid input line was found. **/
  private final boolean validate;
 
  /** Used to track the insertion order of the keys in properties. **/
  private int keyCount = 0;
  /**
   * Insertion-ordered key list; only the first keyCount slots are live, and slots past it are
   * expected to be null.
   */
  private String[] keys = new String[10];
  
  public jiPropertyMap() {
    this(true);
  }
  
  /**
   * When validate is false, load() collects lines without an equals sign but never throws for
   * them.
   */
  public jiPropertyMap(boolean validate) {
    this.validate = validate;
  }
  
  public jiPropertyMap(Map<Object,Object> props) {
    this();
    putAll(props);
  }
  
  /**
   * Hook applied to each trimmed input line before comment and continuation checks; the default
   * returns the line unchanged.
   */
  protected String decodeLine(String line) throws IOException {
    return line;
  }
  
  protected byte[] encodeBytes(String str) throws Exception {
    return str.getBytes("ISO8859_1"); //same encoding as load
  }
  
  /**
   * Loads property names and values from a file.
   * See {@link #load(InputStream)}.
   */
  public void load(File source) throws Exception {
    load( new FileInputStream(source) );
  }
  
  /**
   * Loads property names and values from an input stream.  Any strings that
   * begin with a # or ! are treated as comments and ignored.  If an equal
   * sign exists, then the left hand side is considered to be the key and the 
   * right hand side is the value associated to the key.  If the field exists
   * but has no values it is recorded and the field is ignored.  Whitespace
   * around all key/value pairs is removed.  Values are case sensitive.
   */
  public void load(InputStream stream) throws IOException {

    //Track whether an invalid input was found.
    boolean invalidInputExists = false;
    //Keep a log of the invalid input data.
    StringBuffer invalidInputs = null;
    String key, value;
    
    String line;
    BufferedReader r = null;
    try {
      
      // Properties files are read as ISO-8859-1, so every byte maps to one char and no line fails
      // to decode.
      r = new BufferedReader(new InputStreamReader(stream, "ISO8859_1"));
      
      while ( (line=r.readLine()) != null ) {
        
        //Strip of any whitespace.
        line = line.trim();
      
        // Decoding happens before the comment test, so a subclass can turn a line into or out of a
        // comment.
        line = decodeLine( line );
        
        if ( !line.startsWith("#") &&
             !line.startsWith("!") &&
             line.length() != 0 ) {
          
          //A value could be split off to another line using a continuation character.
          while ( line.endsWith("\\") ) {
            //Strip off the continuation character at the end.
            line = line.substring(0, line.length()-1);
            //Read the next line...
            String nextLine = r.readLine();
            // End of input after a continuation keeps whatever was gathered so far.
            if ( nextLine == null ) {
              break;
            }
            //...and add it to the current line.
            line = line + nextLine.trim();
          }
          
          line = line.trim();
          
          int equalsPos = line.indexOf("=");
          if ( equalsPos != -1 ) {
            
            key = line.substring(0, equalsPos).trim();
            
            // This test always holds because equalsPos is an index into line, so value is never
            // null here; "key=" gives an empty string.
            if ( line.length() > equalsPos ) {
              value = line.substring(equalsPos+1).trim();
            }
            else {
              value = null;
            }
            
            // The first occurrence of a key wins; later ones are only logged and never overwrite
            // it.
            if ( containsProperty(key) ) {
              //Don't care about double objects even if they're the same.
              if ( invalidInputs == null ) {
                invalidInputs = new StringBuffer();
              }
              invalidInputs.append("\tduplicate parameter - ").append(key).append("=").append(value).append( "\n" );
            }
            else {
              // Empty values are not stored, because setProperty would keep an empty string but
              // the map treats missing values as absent.
              if ( value != null && !"".equals(value) ) {
                setProperty(key, value);
              }
              else {
                //Log the improperly formed parameter...
                if ( invalidInputs == null ) {
                  invalidInputs = new StringBuffer();
                }
                invalidInputs.append( "\tmissing value - ").append(key).append("=").append(value).append( "\n" );
              }
            }
            
          }
          else {
            //Log the invalid input.
            if ( invalidInputs == null ) {
              invalidInputs = new StringBuffer();
            }
            invalidInputs.append( "invalid input:  ").append(line).append( "\n" );
            // Only lines without an equals sign set this flag; duplicates and missing values are
            // logged but never cause the exception below.
            invalidInputExists = true;
          }
          
        }
        
      }
      
    }
    finally {
      if ( r != null ) {
        r.close();
      }
    }
    
    // With validation on, properties read before the bad line have already been stored when this
    // throws.
    if ( validate && invalidInputExists ) {
      throw new IllegalArgumentException(invalidInputs.toString());
    }
    
  }
  
  /**
   * Writes all properties as "key = value" lines in insertion order.
   */
  public void save(File destination) throws Exception {
    
    FileOutputStream s = null;
    
    try {
      s = new FileOutputStream(destination);
      
      Enumeration<String> keys = keys();
      
      String k, v;
      while ( keys.hasMoreElements() ) {
        k = keys.nextElement();
        v = getProperty(k);
        // Keys are written in insertion order, e.g. "a = 1" then CRLF; the line separator is
        // written with the platform default encoding, not through encodeBytes.
        s.write( encodeBytes(k + " = " + v) );
        s.write( "\r\n".getBytes() );
      }
    }
    finally {
      if ( s != null ) {
        try {
          s.flush();
          s.close();
        }
        catch (IOException ignore) { }
      }
    }
  }
  
  public String getProperty(String key) {
    if ( key == null ) {
      return null;
    }
    // Lower-cases the lookup key unless the subclass is case sensitive, matching how setProperty
    // stored it.
    return (String) super.get( isCaseSensitive() ? key : jiBaseUtil.toLowerCase(key) );
  }
  
  protected abstract boolean isCaseSensitive();
  
  /**
   * Looks up the key; if it is not found, all delimiter characters are removed from
   * the key and the lookup is tried again as a single string, i.e. 
   * from "orion.logger" convert to "orionlogger".
   * <p>
   * TAG: (PROPERTY KEY SEARCH) (SEARCH KEY) (MATCH KEY) (FIND KEY) (KEY MATCH) (KEY SEARCH)<br>
   * @param key the key to look up
   * @param delimiterSet the delimiter characters to remove for the second lookup
   * @param defaultValue the value returned if neither lookup finds a property
   * @return the property value or the default value
   */
  public String getProperty( String key, String delimiterSet, String defaultValue ) {
    
    // Tries the key as given first, so "orion.logger" is only collapsed to "orionlogger" when the
    // exact key is absent.
    String ret = getProperty(key);
    
    if ( ret == null ) {
      
      StringBuffer key2 = new StringBuffer();
      // A null delimiterSet makes StringTokenizer use whitespace as the delimiters.
      StringTokenizer st = new StringTokenizer(key, delimiterSet);
    
      //use non-delimiter separators.
      while ( st.hasMoreTokens() ) {
        key2.append(st.nextToken());
      }
    
      ret = getProperty( key2.toString(), defaultValue );
    }
    
    return ret;
  }
  
  public String getProperty(String key, String def) {
    String ret = getProperty(key);
    
    if ( ret == null ) {
      ret = def;
    }
    
    return ret;
  }
  
  public boolean getBooleanProperty(String key, boolean def) {
    boolean ret = def;
    
    String tmp = getProperty(key);
    
    // Values other than yes/true/1 or no/false/0, compared without case, leave the default in
    // place.
    if ( tmp != null ) {
      tmp = tmp.trim();
      if ( tmp.length() > 0 ) {
        if ( tmp.equalsIgnoreCase("yes") ||
            tmp.equalsIgnoreCase("true") ||
            tmp.equalsIgnoreCase("1") ) {
          ret = true;
        }
        else if ( tmp.equalsIgnoreCase("no") ||
            tmp.equalsIgnoreCase("false") ||
            tmp.equalsIgnoreCase("0") ) {
          ret = false;
        }
      }
    }
    
    return ret;
  }
  
  public String setProperty(String key, String value) {
    String ret = null;
    
    if ( key != null ) {
      // The same key normalisation is used by getProperty and containsProperty, so all three agree
      // on case handling.
      String k = isCaseSensitive() ? key : jiBaseUtil.toLowerCase(key);
      // Setting a null value removes the key both from the map and from the insertion-order list.
      if ( value == null ) {
        removeKey(k);
        ret = (String) super.remove(k);
      }
      else {
        ret = (String) super.put(k, value);
        //Only add to the list if it didn't already exist.
        if ( ret == null ) {
          addKey(k);
        }
      }
    }
    
    return ret;
  }
  
  public boolean containsProperty(String key) {
    if ( key == null ) {
      return false;
    }
    return super.containsKey( isCaseSensitive() ? key : jiBaseUtil.toLowerCase(key) );
  }
  
  public String removeProperty(String key) {
    return setProperty(key, null);
  }
  
  public boolean containsKey(Object key) {
    if ( key == null ) {
      return false;
    }
    return containsProperty( key.toString() );
  }
  
  public boolean contains(String key) {
    return containsKey(key);
  }
  
  public Object put(String key, Object value) {
    if ( key == null ) {
      return null;
    }
    if ( value == null ) {
      // A null value removes the key from the map and from the order list.
      return setProperty(key, null);
    }
    // Non-null values are stored as their toString() form, so get() always returns a String.
    return setProperty(key.toString(), value.toString());
  }
  
  public boolean containsValue(Object value) {
    return value == null ? false : super.containsValue(value);
  }
  
  public Object get(Object key) {
    return key == null ? null : getProperty( key.toString() );
  }
  
  public Object remove(Object key) {
    return key == null ? null : removeProperty( key.toString() );
  }
  
  /**
   * Returns a snapshot, so later changes to the map do not affect an enumeration already handed
   * out.
   */
  public synchronized Enumeration<String> keys() {
    return new PropertyEnumeration(keys);
  }
  
  private void addKey(String key) {
    // Grows the array by 10 slots whenever it is full, e.g. 10 -> 20 -> 30.
    if (keyCount == keys.length) {
      String newKeys[] = new String[keys.length + 10];
      System.arraycopy(keys, 0, newKeys, 0, keys.length);
      keys = newKeys;
    }
    keys[keyCount++] = key;
  }
  /**
   * Shifts every later slot left by one, so the order of the remaining keys is preserved.
   */
  private void removeKey(String key) {
    int found = -1;
    for(int i=0; i<keyCount; i++)
      if(key.equals(keys[i])) {
        found = i;
        break;
      }
    if(found == -1)
      return;
    keyCount--;
    for(int i=found+1; i<keys.length; i++)
      keys[found++] = keys[i];
    //The last slot still holds the shifted key.
    keys[keys.length - 1] = null;
  }

  /**
   * Copies fromMap[withPrefix + name] into this map under the plain name; a missing source value
   * removes that name here.
   */
  public void putAll(Map<String, Object> fromMap, String withPrefix, String[] property) {
    for (int i = 0; i < property.length; i++)
      put(property[i], fromMap.get(withPrefix + property[i]));
  }

  public void putAll(Map<String, Object> fromMap, String withPrefix) {
    int plen = withPrefix.length();
    String key;
    List<String> list = new ArrayList<String>();
    for (Iterator<String> i = fromMap.keySet().iterator(); i.hasNext();) {
      key = i.next();
      if (key.startsWith(withPrefix)) {
        // With prefix "db.", the key "db.url" becomes "url".
        list.add(key.substring(plen));
      }
    }
    String[] property = new String[list.size()];
    for (int i=0; i<property.length; i++)
      property[i] = list.get(i);
    putAll(fromMap, withPrefix, property);
  }

  /**
   * Only String keys with String values are copied; a jiParameterMap source is read through
   * getParameter instead of get.
   */
  public void putAll(Map map) {
    Iterator iter = map.keySet().iterator();

    Object key;
    Object value;

    jiParameterMap pm = null;

    if (map instanceof jiParameterMap) {
      pm = (jiParameterMap) map;
    }

    while (iter.hasNext()) {
      key = iter.next();
      if (key instanceof String) {
        if (pm == null) {
          value = map.get(key);
        }
        else {
          value = pm.getParameter((String) key);
        }
        if (value instanceof String) {
          put((String) key, value);
        }
      }
    }
  }
  
  /**
   * Stops copying at the first null slot, which the contiguous key list guarantees marks the end
   * of the live keys.
   */
  private class PropertyEnumeration implements Enumeration<String> {
    private final String[] keys;
    private int index;
    private PropertyEnumeration(String keys[]) {
      int count = 0;
      for (int i=0; i<keys.length; i++) {
        if (keys[i] != null)
          count++;
        else
          break;
      }
      this.keys = new String[count];
      System.arraycopy(keys, 0, this.keys, 0, count);
      index = 0;
    }
    public boolean hasMoreElements() {
      return ( index < keys.length );
    }
    public String nextElement() {
      return keys[index++];
    }
  }
  
}

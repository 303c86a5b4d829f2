/*
 * Stores parameters in a HashMap whose keys are normalized by getKey, lower-cased unless the map
 * is case sensitive, and whose String input is kept as String arrays. Writes go through put,
 * putAll and addParameter into putInternal and updateParameter, which either append to or replace
 * the stored array depending on singleValueOnly. Reads go through get, which under singleValueOnly
 * yields only the first element, and the private getParameterValues, which turns whatever is
 * stored into a String array; typed getters such as getInteger and getBooleans parse those
 * strings. exceptionOnNull makes lookups that find no value throw IllegalStateException.
 */
package ji.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Augmentation of HashMap with many useful methods that are helpful for parsing data like
 * request parameters, configuration parameters, etc.
 * 
 * Values put into the map are stored as follows:
 *     1.) String objects are stored as a String array
 *     2.) String[] arrays add each String as a value
 *     3.) List objects add a value per non-null element (toString() is used)
 *     4.) Any other objects (such as Integer) are stored as they are
 *     
 * Keys are lower-cased unless the map is case sensitive.
 * 
 */

public class jiParameterMap extends HashMap<String, Object>{

	private static final long serialVersionUID = -369843450429625617L;
	/**
	 * When true, getParameter and the getParameterValues family throw IllegalStateException
	 * instead of returning null or an empty result.
	 */
	private final boolean exceptionOnNull;
	/**
	 * When true, each String put replaces the stored values and get returns only the first
	 * element; when false, puts append.
	 */
	private final boolean singleValueOnly;
	private final boolean caseSensitive;
	
	/**
	 * Constructor will allow you to set common params
	 * @param exceptionOnNull
	 * @param singleValueOnly
	 * @param caseSensitive
	 */
	protected jiParameterMap(boolean exceptionOnNull, boolean singleValueOnly, boolean caseSensitive) {
		super();
		this.singleValueOnly = singleValueOnly;
		this.exceptionOnNull = exceptionOnNull;
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Standard constructor
	 */
	public jiParameterMap() {
		// Defaults: no exception on null, single value per key, case-sensitive keys.
		this(false, true, true);
	}
		
	/**
   	 * Sets whether there will be an exception on null value
   	 * @param exceptionOnNull
   	 */
   	public jiParameterMap(boolean exceptionOnNull) {
   		this(exceptionOnNull,true, true);
   	}
    
    /**
     * Adds a parameter
     * @param key
     * @param value
     * @param replaceIfExists - if True attempts to remove any existing values
     */
    public void addParameter(final String k, final String v, final boolean replaceIfExists) {
    	// Under replaceIfExists the key's values become just this one; otherwise it is appended to
    	// the values that getParameterValues reads back for the key.
    	updateParameter(k, v, replaceIfExists);
    }
    
   	/**
   	 * Adds a parameter; the value is added to a String Array
   	 * @param key
   	 * @param value
   	 */
	public void addParameter(final String key, final String value) {
   		addParameter(key, value, false);
   	}
	
	/**
	 * Total number of values over all keys
	 * @return
	 */
	public int getTotalValueCount() {
		int valCount = 0;
		Set<String> keys = this.keySet();
		
		for (String key : keys) {
			// For example, keys holding {"a","b"} and an Integer give 2 + 1 = 3.
			valCount += getValueCount(key);
		}
		
		return valCount;
	}
	
	/**
	 * Return the value count for the parameter
	 */
	public final int getValueCount(final Object key) {
		
        int valCount = 0;
		
		if(this.containsKey(key)) {
        	// A present key counts as one value, even when mapped to null or to a non-array
        	// object; an Object array counts its length instead.
        	valCount = 1;
            Object val = super.get(key);
            
            if (val != null && val.getClass().isArray()) {
            		if (val instanceof Object[]) {
            			Object[] v = (Object[]) val;
            			valCount = v.length;
            		}
            		else{
            			// Primitive arrays such as int[] cannot be counted and are rejected.
            			throw new IllegalArgumentException("Unsupport object type value: " + val.getClass().getName());
            		}
            }
        }

        return valCount;
	}
	
	
	/**
	 * Lists each key with its values
	 */
	public String toString() {
	
	Set<String> set = this.keySet();
	Iterator<String> iter = set.iterator();
	String key = null;
	String value = null;
	StringBuffer b = new StringBuffer();
	Iterator<?> valueIter = null;

	// In a multi-value map, key a holding {"x","y"} prints as "\n\t\ta [x, y]".
	while (iter != null && iter.hasNext()) {
		key = iter.next();
		b.append("\n\t\t").append(key).append(" [");

		// Every value comes back as a String; a stored non-String object gives its toString().
		valueIter = getValueIterator(key);
		if (valueIter.hasNext()){
			value = (String) valueIter.next();
			b.append(value);
		}

		while (valueIter.hasNext()) {
			b.append(", ").append((String) valueIter.next());
		}
		b.append("]");
	}

	return b.toString();
	}
	
	/**
	 * Stores the value; String, String[] and List values are stored as String arrays
	 * @param key
	 * @param value
	 * @return
	 */
	public Object put(final String key, final Object value) {
		// Returns null for String, String[] and List values, since those paths store through
		// updateParameter; only other objects return the previous mapping.
		return putInternal(key,value,false);
		
	}
	
	
	private Object putInternal(final String k, final Object v,final boolean unusedFlag) {
		String key = getKey(k);
		Object obj = null;
		
		if(v instanceof String) {
			// With singleValueOnly this overwrites, so put("a","x") then put("a","y") stores
			// {"y"}; otherwise it appends and stores {"x","y"}.
			updateParameter(key,v.toString(),this.singleValueOnly);
		}
		else if(v instanceof String[]) {
			String[] values = (String[]) v;
			for (String value: values) {
				// Each element is handled like a single String put, so under singleValueOnly each
				// one replaces the last and {"x","y"} ends as {"y"}.
				updateParameter(key,value,this.singleValueOnly);	
			}
		}
		else if(v instanceof List) {
			for (Object obj2: ((List)v)) {
				// Null list elements are skipped and the others are stored by their toString().
				if(obj2 != null) {
					updateParameter(key,obj2.toString(),this.singleValueOnly);
				}
				
				if(this.singleValueOnly) {
					// The break follows the null check, so under singleValueOnly only the first
					// element is looked at, and a null first element stores nothing.
					break;
				}
			}
		}
		else {
			// Integers, Boolean arrays and other objects are stored unchanged, and a null value
			// becomes a null mapping; this lets getInteger or getBooleans return stored objects
			// without parsing.
			obj = super.put(key,v);
		}
		
		
		
		return obj;
	}
	
	
	/**
	 * Update the parameter value by replacing it with an array
	 * @param key
	 * @param value
	 * @param overwriteIfUnknownValue
	 */
	private void updateParameter(final String k, final String v, final boolean overwriteIfUnknownValue) {
		final String key = getKey(k);
		// Reads the current values as Strings without throwing, so in a multi-value map a stored
		// Integer 5 followed by an append of "x" becomes {"5","x"}; under singleValueOnly the read
		// returns only the first value.
		final String[] Results = getParameterValues(key, true, null, false);
		String[] newResults = null;
		
		// Place on an array
		if(Results != null && !overwriteIfUnknownValue) {
			newResults = new String[Results.length+1];
			System.arraycopy(Results,0,newResults,0,Results.length);
			newResults[newResults.length-1] = v;
			super.put(key, newResults);
		}
		else {
			// Just single value-put it on array
			newResults = new String[1];
			newResults[0] = v;
			super.put(key, newResults);
		}
		
	
	}
	
	public Object get(final Object key) {
		Object obj = null;
		final String k = getKey(key);
		
		// Return the first value Object
		if (singleValueOnly){
			// Under singleValueOnly, {"x","y"} yields "x", an empty array yields null and a
			// non-array object is returned as it is.
			Object unknown = super.get(k);
			
			if (unknown != null) {
				if (unknown.getClass().isArray()) {
					if (unknown instanceof Object[]) {
							Object[] v = (Object[]) unknown;
							
							if (v.length > 0) {
								obj = v[0];
							}
					}
					else{
						// Primitive arrays are rejected here as in getValueCount.
						throw new IllegalArgumentException("Unsupport object type value: " + unknown.getClass().getName());
					}
				}
				else {
					obj = unknown;
				}
			}
		}
		// Return the stored as is
		else{
			// Multi-value maps return the stored array itself, so callers see all values.
			obj = super.get(k);
		}
	
		return obj;	
	}
	
	/**
	 * Attempts to return parameter. If multiple values are present
	 * the first one is returned.
	 * @param key
	 * @return
	 */
	public final String getParameter(final String key) {
		String result = null;
		// get already picks the first element under singleValueOnly; the array branch below covers
		// multi-value maps.
		Object obj = get(key);
		
		if (obj != null) {
			if (obj.getClass().isArray()) {
				if (obj instanceof Object[]) {
						Object[] v = (Object[]) obj;
						
						if (v.length > 0) {
							result = v[0].toString();
						}
				}
				else{
					throw new IllegalArgumentException("Unsupport object type value: " + obj.getClass().getName());
				}
			}
			else {
				result = obj.toString();
			}
		}
		
		if(exceptionOnNull && result == null){
			// An absent key, a null mapping or an empty array all end here when exceptionOnNull is
			// set.
			throw new IllegalStateException("No answer provided for " + key);
		}

		return result;
	}
	
	public String getParameter(final String key, final String defaultValue) {
		// With exceptionOnNull set, a missing value throws inside getParameter before the default
		// is applied.
		String answer = getParameter(key);
		if (answer == null) {
			answer = defaultValue;
		}
		return answer;
	}
	

	public final String removeParameter(final String key) {
		// Read before removing so the first value can be returned; under exceptionOnNull a missing
		// key throws and nothing is removed.
		final String param = getParameter(key);	
		// Dispatches to an overriding remove, so jiIndexedParameterMap also drops the key from its
		// ordered list.
		this.remove(getKey(key));
		return param;
	}

	/**
	 * Attempts to return all parameter values
	 * @param key
	 * @return
	 */
	public final String[] getParameterValues(final String key) {
		return getParameterValues(key, false);
	}
	
	public final String[] getParameterValues(final String key, final boolean ignoreNull) {
		// Null mappings come back as {""} unless ignoreNull is true, in which case they give null.
		return getParameterValues(key, ignoreNull, null, exceptionOnNull);
	}
	
	private final String[] getParameterValues(final String key, final boolean ignoreNull, final String delimitter, final boolean exception) {
		String[] results = null;
		Object unknown = null;
		
		//Get the value
		if (this.containsKey(key)) {
			// Goes through get, so under singleValueOnly only the first stored value is converted
			// here, and a String first value falls into the String branch below.
			unknown = get(key);
			
			// Return the object
			if(unknown instanceof String[]){
				// The stored array itself is returned, not a copy, so writing into it changes the
				// map.
				results = (String[]) unknown;
			}
			else if(unknown == null){
				if(!ignoreNull){
					// A key mapped to null counts as one empty value unless nulls are ignored.
					results = new String[]{""};
				}
			}
			else if (unknown != null) {
				if(unknown instanceof Collection ) {
					// Collections are turned into arrays so the array branch below converts their
					// elements.
					unknown = ((Collection<?>) unknown).toArray();
				}
					
				if (unknown.getClass().isArray()) {
					if (unknown instanceof String[]) {
						results = (String[]) unknown;
					}
					else if (unknown instanceof Object[]) {
							Object[] values = (Object[]) unknown;
							results = new String[values.length];
						
							for(int i=0; i < values.length; i++){
								if(values[i] == null){
									// Null elements become empty strings so the result holds no
									// nulls.
									results[i] = "";
								}
								else{
									results[i] = values[i].toString();
								}
							}
						}
						else {
							throw new IllegalArgumentException("Unsupport array type value: " + unknown.getClass().getName());
						}
				}
				else if(unknown instanceof String) {
					if (delimitter == null) {
						results = new String[] { (String) unknown };
					}
					else {
						// Splitting only happens when get returns a String, which for maps filled
						// through put means a singleValueOnly map; "a,b,,c" with "," gives
						// {"a","b","c"} since StringTokenizer skips empty tokens.
						StringTokenizer st = new StringTokenizer((String) unknown, delimitter);
						results = new String[st.countTokens()];
						for (int i = 0; st.hasMoreTokens();) {
							results[i++] = st.nextToken();
						}
					}
				}
				else{
					// Any other object, such as an Integer, gives its toString() as the one value.
					results = new String[] { unknown.toString() };
				}
			}
		}
		
		// An empty array is treated like a missing key when exceptions are wanted.
		if(exception && (results == null || results.length == 0)){
			throw new IllegalStateException("No answer provided for " + key);
		}
			
		return results;
	}
		
	public List<String> getParameterList(String key, final String delimitter) {
		final List<String> list = new ArrayList<String>();
		// Asks for null mappings as {""} and honours exceptionOnNull; otherwise a missing key
		// gives an empty list, never null.
		String[] array = getParameterValues(key, false, delimitter, exceptionOnNull);
		
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		return list;
	}
	
	public List<String> getParameterList(String key) {
		return getParameterList(key, null);
	}
	
	/**
	 * Iterator with each String object being a separate value
	 * @param key - Same key may have multiple values
	 * @param delimitter - null means no token-based splitting
	 * @return
	 */
	public Iterator<String> getValueIterator(String key, final String delimitter) {
		return getParameterList(key,delimitter).iterator();
	}
	
	/**
	 * Iterator where each String object has a value put in it
	 * @param key
	 * @return
	 */
	public Iterator<String> getValueIterator(String key) {
		return getParameterList(key).iterator();
	}
		
	
	public Enumeration<String> getParameterNames() {
		return new jiIteratorAsEnumeration<String>(this.keySet());
	}
	 

	/**
     * Returns all parameters whose keys start with the given prefix,
     * with the prefix stripped from the keys
     * @return
     */
    public jiParameterMap getPrefixedParameters(final String prefix) {
    	// The result is a single-value, case-sensitive map with this map's exceptionOnNull
    	// setting.
    	jiParameterMap prefixedParams = new jiParameterMap(exceptionOnNull);
    	Set<String> keys = this.keySet();
    	String val = null;
    	int prefixPos = prefix.length();
    	
    	for(String key: keys){
    		// Compared against keySet(); in this class those are the stored keys, lower case in a
    		// case-insensitive map, so a prefix with upper case finds nothing, while
    		// jiIndexedParameterMap's keySet offers the original spelling.
    		if(key.startsWith(prefix)){
    			// A key equal to the prefix has no name left and is skipped; "db.url" with prefix
    			// "db." becomes "url".
    			if(key.length() > prefix.length()){
    				String name = key.substring(prefixPos);
    				// Only the first value of each key is copied, and keys with no value are left
    				// out.
    				val = getParameter(key, null);
    				
    				if(val != null){
    					prefixedParams.addParameter(name,val);
    				}
    			}
    		}
    	}
	   
	   return prefixedParams;
   }
    
    
	public Enumeration<String> getValues(String key) {
        return new jiIteratorAsEnumeration<String>(getValueIterator(key));
    }
    
    /**
     * Check the value of a parameter starting with a specific characters
     * @param parameterName
     * @param value equal of starts with value
     * @return
     */
    public boolean isPrefixedParameterValuePresent(final String parameterName, final String startsWithValue, final boolean ignoreCase) {
    	boolean valuePresent = false;
    	if(startsWithValue != null){
    		String swv = startsWithValue;
    		if(ignoreCase){
    			// Both sides are lower-cased under ignoreCase; the check after it then compares
    			// the original value with the lower-cased prefix.
    			swv = startsWithValue.toLowerCase();
    		}
    		
    		String[] values = getParameterValues(parameterName, false);
            if (values != null) {
                for (int j = 0; j < values.length; j++) {
                    if (values[j] != null){
                    	if(ignoreCase && values[j].toLowerCase().startsWith(swv)){
                    		return true;
 						}
                    	if (values[j].startsWith(swv)) {
                    		return true;
                    	}
                    }
                }
            }
        }
    	
    	// Stays false; a match returns from inside the loop.
    	return valuePresent;
    }
    
    /**
     * Check the value of a parameter
     * @param parameterName
     * @param value
     * @return
     */
    public boolean containsValueIgnoreCase(final String parameterName, final String value) {
    	boolean valuePresent = false;
    	
    	if (value != null) {
            String[] values = getParameterValues(parameterName, false);
            if (values != null) {
                for (int j = 0; j < values.length; j++) {
                    // A null entry in values never matches, since equalsIgnoreCase returns false
                    // for null.
                    if (value.equalsIgnoreCase(values[j])){
                		return true;
                    }
                }
            }
        }
    	
    	return valuePresent;
    }

    public final Integer getInteger(String key) {
    	Integer i = null;
    	Object obj = get(key);
    	
    	// A stored Integer, or under singleValueOnly the first element of a stored Integer array,
    	// is returned without parsing.
    	if(obj instanceof Integer){
    		i = (Integer) obj;
    	}
    	else{
    		String param = getParameter(key);
    		
			if (obj != null){
				try{
    				// "42" gives 42; text such as "4x" is reported as IllegalArgumentException
    				// naming the key and value.
    				i = new Integer(param);
			    }
				catch (NumberFormatException e){
					throw new IllegalArgumentException("Invalid response type for " + key + ": " + obj);
				}
			}
    	}
    	
	return i;
    }

   

    public final Integer[] getIntegers(final String key) {
    	Integer[] intArray = null;
    	// Reads the raw mapping, bypassing get, so a stored Integer array is returned whole even
    	// under singleValueOnly.
    	Object ints = super.get(getKey(key));
    	
    	if(ints instanceof Integer[]){
    		intArray =(Integer[]) ints;
    		
    		if(intArray.length == 0 && exceptionOnNull){
    			throw new IllegalStateException("No answer provided for " + key);
    		}
    	}
    	else {
    		String[] array = getParameterValues(key);
    		
    		if (array != null) {
    			intArray = new Integer[array.length];
    			try {		    	        
    				for (int i = 0; i < array.length; i++) {
    					intArray[i] = new Integer(array[i]);
    				}
    			}
    			catch (NumberFormatException e) {
    				throw new IllegalArgumentException("Invalid response type for " + key + ": " + array[0]);
    			}
    		}
    	}

    	return intArray;
    }

    public final int get_int(String key) {
    	Integer i = getInteger(key);
        // Absent values give -1, which cannot be told apart from a stored -1.
        int result = -1;
        if(i != null){
            result = i.intValue();
        }
        return result;
    }

    public final int[] get_ints(final String key) {
    	int[] theInts = null;
    	Integer[] ints = getIntegers(key);

    	if (ints != null) {
    		theInts = new int[ints.length];
    		for (int i = 0; i < ints.length; i++) {
    			theInts[i] = ints[i].intValue();
    		}
    	}

    	return theInts;
    }

    public final Double getDouble(String key) {
    	Double result = null;
    	Object obj = get(key);
    	
    	if(obj instanceof Double){
    		result = (Double) obj;
    	}
    	else{
    		String doubleValue = getParameter(key);
    		
			if (doubleValue != null){
				try{
					// Parsing follows Double's string rules, so "1e3" gives 1000.0.
					result = new Double(doubleValue);
				}
				catch (NumberFormatException e){
					throw new IllegalArgumentException("Invalid response type for " + key + ": " + doubleValue);
				}
			}
    	}
    	
    	return result;
    }

    public final Double[] getDoubles(String key) {
    	Double[] doubleArray = null;
    	Object doubles = super.get(getKey(key));
    	
    	if(doubles instanceof Double[]){
    		doubleArray = (Double[]) doubles;
    		
    		if(doubleArray.length == 0 && exceptionOnNull){
    			throw new IllegalStateException("No answer provided for " + key);
    		}
    	}
    	else {
		    String[] array = getParameterValues(key);
		
		    if (array != null) {
		        doubleArray = new Double[array.length];
		        try {		    	        
		            for (int i = 0; i < array.length; i++) {
		            	doubleArray[i] = new Double(array[i]);
		            }
		        }
		        catch (NumberFormatException e) {
		            throw new IllegalArgumentException("Invalid response type for " + key + ": " + array[0]);
		        }
		    }
	    }

        return doubleArray;
    }

    public final double get_double(final String key) {
    	Double d = getDouble(key);
        // Absent values give -1.0.
        double result = -1;
        if(d != null){
            result = d.doubleValue();
        }
        return result;
    }

    public final double[] get_doubles(String key) {
    	double[] theDoubles = null;
    	
    	Double[] doubles = getDoubles(key);

    	if (doubles != null) {
    		theDoubles = new double[doubles.length];
    		for (int i = 0; i < doubles.length; i++) {
    			theDoubles[i] = doubles[i].doubleValue();
    		}
    	}

    	return theDoubles;
    }

    public final Long getLong(String key) {
    	Long result = null;
    	Object obj = get(key);
    	
    	if(obj instanceof Long){
    		result = (Long) obj;
    	}
    	else{
    		String ln = getParameter(key);
    		if (ln != null){
    			try{
    				result = new Long(ln);
    			}
    			catch (NumberFormatException e){
    				throw new IllegalArgumentException("Invalid response type for " + key + ": " + ln);
    			}
    		}
    	}
    	
	return result;
    }

	
    public final Long[] getLongs(String key) {
    	Long[] result = null;
    	Object obj = super.get(getKey(key));
    	
    	if(obj instanceof Long[]){
    		result = (Long[]) obj;
    		
    		if(result.length == 0 && exceptionOnNull){
    			throw new IllegalStateException("No answer provided for " + key);
    		}
    	}
    	else {
		    String[] array = getParameterValues(key);
		
		    if (array != null) {
		        result = new Long[array.length];
		        try {		    	        
		            for (int i = 0; i < array.length; i++) {
		            	result[i] = new Long(array[i]);
		            }
		        }
		        catch (NumberFormatException e) {
		            throw new IllegalArgumentException("Invalid response type for " + key + ": " + array[0]);
		        }
		    }
	    }

        return result;
    }

    public final long get_long(String key) {
    	Long l = getLong(key);
        // Absent values give -1.
        long result = -1;
        if(l != null){
            result = l.longValue();
        }
        return result;
    }

    public final long[] get_longs(String key) {
    	long[] theLongs = null;
    	
    	Long[] longs = getLongs(key);

    	if (longs != null) {
    		theLongs = new long[longs.length];
    		for (int i = 0; i < longs.length; i++) {
    			theLongs[i] = longs[i].longValue();
    		}
    	}

    	return theLongs;
    }
    
 

    public final Boolean getBoolean(String key) {
    	Boolean result = null;
    	Object obj = get(key);
    	
    	if(obj instanceof Boolean){
    		result = (Boolean) obj;
    	}
    	else{
    		String b = getParameter(key);
    		if (b != null){
				// Boolean parsing yields true only for "true" in any case; every other text,
				// including "yes", yields false.
				result = new Boolean(b);
            }
		}
    	
    	return result;
    }
    
	
    public final Boolean[] getBooleans(String key) {
    	Boolean[] result = null;
    	Object obj = super.get(getKey(key));
    	
    	if(obj instanceof Boolean[]){
    		result = (Boolean[]) obj;
    		
    		if(result.length == 0 && exceptionOnNull){
    			throw new IllegalStateException("No answer provided for " + key);
    		}
    	}
    	else {
		    String[] array = getParameterValues(key);
		
		    if (array != null) {
		        result = new Boolean[array.length];
		        
		        for (int i = 0; i < array.length; i++) {
		            // Same rule per element, so {"TRUE","1"} gives {true,false}.
		            result[i] = new Boolean(array[i]);
		        }
		    }
	    }

        return result;
    }

 
    public final boolean get_boolean(String key) {
        return get_boolean(key, false);
    }

	public final boolean get_boolean(String key, boolean defaultValue) {
	    boolean result;
	    Boolean b = getBoolean(key);
	    if (b != null) {
	        result = b.booleanValue();
	    }
	    else {
	        // Also used for a missing key; under exceptionOnNull the lookup throws first instead.
	        result = defaultValue;
	    }
	    return result;
	}
	
    public final boolean[] get_booleans(String key) {
    	boolean[] theBoolean = null;
    	Boolean[] booleans = getBooleans(key);

    	if (booleans != null) {
    		theBoolean = new boolean[booleans.length];
    		for (int i = 0; i < booleans.length; i++) {
    			theBoolean[i] = booleans[i].booleanValue();
    		}
    	}

    	return theBoolean;
    }
    
@Override
	public boolean containsKey(Object key) {
		// Normalizes so that containsKey agrees with get and put for keys differing only in case.
		return super.containsKey(getKey(key));
	}

	public void putAll(final Map <? extends String, ? extends Object> t) {
		String key = null;
		if(t == null){
			return;
		}
		Iterator<? extends String> iter = t.keySet().iterator();
		Object obj = null;

		if (iter != null) {
			while (iter.hasNext()) {
				key = (String) iter.next();
				obj = t.get(key);
				// Each entry goes through put, so String, array and List values are converted as
				// for a single put.
				put(key, obj);
			}
		}
	}
	
// Utility methods

	// Normalizes the key according to the map's case sensitivity
    private final String getKey(final Object key){
    	String theKey = null;
		
		if(key != null){
			String k = null;
			
			if(key instanceof String){
				k = (String) key;
			}
			else{
				k = key.toString();
			}
			
			// Non-String keys use their toString(); lower-casing uses the default locale, and a
			// null key stays null.
			theKey = (caseSensitive ? k : k.toLowerCase());
		}
		
		return theKey;
    }
    
    

}

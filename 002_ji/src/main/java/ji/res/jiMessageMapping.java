package ji.res;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 
 * maps message keys to message codes
 */
public class jiMessageMapping 
{
	private static final Map<String, Integer> map;
    
	public static final String PASSWORD  ="password", NEW_PASSWORD="passwordNew";
	public static final String USER_ID="userid", USER_ID_UPDATE = "useridUpdate";
	
	/** returns the code for the key, or -1 if the key is unknown */
	public static int getCode(final String key)
	{
		// Unboxes the stored Integer; a null key just yields -1 because HashMap accepts null
		// lookups.
		return map.containsKey(key) ? map.get(key) : -1;
	}

	static
	{
		final Map<String, Integer> tmpMap = new HashMap<String, Integer>();
	
		tmpMap.put("true", 0x05AD);
		tmpMap.put("false", 0x05AE);
		tmpMap.put(NEW_PASSWORD, 0x0604);
		tmpMap.put(USER_ID, 0x0605);
		// Both user id keys share one code, as do both password keys, so codes are not unique per
		// key.
		tmpMap.put(USER_ID_UPDATE, 0x0605);
		tmpMap.put(PASSWORD, 0x0604);
		
		// Read-only after class init, so getCode needs no locking.
		map = Collections.unmodifiableMap(tmpMap);
	}
}

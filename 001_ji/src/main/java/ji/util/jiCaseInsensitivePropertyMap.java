package ji.util;

import java.util.Map;

/**
 * Property map whose keys are case insensitive.
 */

public class jiCaseInsensitivePropertyMap extends jiPropertyMap {

	private static final long serialVersionUID = 1L;

    /**
   	 * Creates the map from the given map
   	 * @param map
   	 */
   	public jiCaseInsensitivePropertyMap(Map map) {
   		// Case handling comes from isCaseSensitive, not from this constructor.
   		super(map);
   	}
   	
   	/**
   	 * Standard (Case Insensitive) constructor
   	 */
   	 public jiCaseInsensitivePropertyMap() {
   	        super();
   	    }
    
    /*
     * (non-Javadoc)
     * @see ji.util.jiPropertyMap#isCaseSensitive()
     */
    @Override
	protected boolean isCaseSensitive() {
        // Returning false makes the base map treat keys without regard to case.
        return false;
    }


   
}

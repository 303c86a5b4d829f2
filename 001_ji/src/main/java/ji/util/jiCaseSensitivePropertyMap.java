package ji.util;

/**
 * The keys are Case sensitive. That is "myKey" is not the same as "MyKey"
 *
 */
public class jiCaseSensitivePropertyMap extends jiPropertyMap {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Allows you to set true/false (exception on null)
	 * @param exceptionOnNull
	 */
	public jiCaseSensitivePropertyMap(boolean exceptionOnNull) {
		// The flag is passed straight on; key case handling still comes from isCaseSensitive.
		super(exceptionOnNull);
	}

	/**
	 * Standard (Case Sensitive) constructor
	 */
	public jiCaseSensitivePropertyMap() {
        // The no-argument form turns exception-on-null on.
        super(true);
    }
   
 
    
    /*
     * (non-Javadoc)
     * @see ji.util.jiPropertyMap#isCaseSensitive()
     */
    @Override
	protected boolean isCaseSensitive() {
        return true;
    }
    
}

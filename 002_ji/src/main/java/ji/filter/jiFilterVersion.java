package ji.filter;

/**
 * A filter implementation should have this interface. This interface currently 
 * defines version numbers.
 */
public interface jiFilterVersion {
	/**
	 * Returns the user visible version number as a String e.g. "6.99".
	 * THIS MUST be a string in M.n format where M and n are integers.
	 * @return the version string.
	 */
	String getUserVisibleVersion();
	/**
	 * Returns the major version. This may be used if the user visible version
	 * string cannot be converted back to an integer by Integer.parseInt().
	 * @return an integer representation of the major version number
	 */
	int getMajorVersion();
	/**
	 * Returns the minor version that corresponds to the major version indicated
	 * by getUserVisibleVersion or getMajorVersion
	 * @return an integer representation of the minor version number
	 */
	int getMinorVersion();

	/**
	 * @return the annotations filter id
	 */
	String getAnnotationsFilterId();
	/**
	 * @return the annotations filter version
	 */
	String getAnnotationsFilterVersion();
	/**
	 * @return the default annotations filter id associated with this format
	 */
	String getDefaultAnnotationsFilterId();
	/**
	 * @return the default annotations filter version associated with this format
	 */
	String getDefaultAnnotationsFilterVersion();
}

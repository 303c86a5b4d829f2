package ji.ext;

/**
 * Interface providing utility functions (such as checking for
 * presence of libraries) to extensions
 */
public interface jiExtFeaturesInterface {

	/**
	 * Check whether a library has been correctly loaded
	 * @param version_classes    classes used to check if a library is loaded
	 * @param library_name       Name of library used for printing exceptions
	 * @return true if there is no error loading the library
	 */
	public boolean isLibraryOK(Object[] version_classes,
	                           String library_name) throws Exception;

	/**
	 * Release resources associated with the dynamic loading
	 * @param library_name       Name of library used for printing exceptions
	 */
	public boolean releaseResources(String library_name) throws Exception;

}

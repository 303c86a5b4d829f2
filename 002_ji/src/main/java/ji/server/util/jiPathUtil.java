package ji.server.util;

import ji.util.jiStringUtil;

/**
 * A Utility class for assisting in the construction of paths for remote fetch plugins.  <p>
 */
public class jiPathUtil {

	/**
	 * Default path name string specifies the default in-bound path prefix for remote file URLs.<p>
	 */
	final private static String defaultPath = "iviewpro";

	final public static String productPath;

	static {
		// Provide product specific paths...
		productPath = defaultPath;
	}



	/**
	 * @return true if the supplied path is empty
	 * @param path The path to test
	 */
	final public static boolean isEmpty(final String path) {
		// Hands the check to jiStringUtil.isEmpty.
		return (jiStringUtil.isEmpty(path));
	}


  /**
   * Builds a path from the base path, the product path and the relative path,
   * inserting "/" separators where needed.  <p>
   * 
   * @return The corresponding fully qualified name. 
   * @param basePath The base of the path.
   * @param relativePath The relative part of the path. 
   */
  final public static String buildProductPath(final String basePath, final String relativePath) {
    return basePath 
      + (basePath.endsWith("/") ? "" : "/")
      + productPath 
      + (relativePath.startsWith("/") ? "" : "/") 
      + relativePath;
  }

}

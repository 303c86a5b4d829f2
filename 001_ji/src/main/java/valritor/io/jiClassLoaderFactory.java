package valritor.io;

/**
 * A source of the viewer's classes that may hold open jars (see jiJarBaseClassLoader's shared
 * custom class loader).
 */
public interface jiClassLoaderFactory
{
	/**
	 * Loads the named class through this factory.
	 */
	Class<?> loadClass(String className) throws ClassNotFoundException;

	/**
	 * True when classes and resources can be served from JAR files.
	 */
	boolean supportsJAR();

	/**
	 * Closes the jars and frees the memory held by this factory.
	 */
	void releaseResources();
}

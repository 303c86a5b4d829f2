package valritor.io;

/**
 * The viewer's own class loaders (jiJarBaseClassLoader): a class loader factory that can also
 * report whether its class cache is damaged.
 */
public interface jiClassLoader extends jiClassLoaderFactory
{
	/**
	 * True when the cached class data can no longer be trusted.
	 */
	boolean isClassCacheCorrupt();
}

/*
 * Holds one process-wide auto-redaction cache that is created lazily on the first
 * getAutoRedactionCache call, using the expiry time set by initialize at that moment. destroy
 * clears and drops the cache, so the next get builds a new one. All three methods synchronize on
 * the class.
 */
package ji.server.repository;

public class RepositoryObjectCacheFactory {

	public static final String PARAM_AUTO_REDACTION_CACHE_EXPIRY_TIME = "autoRedactionCacheExpiryTime";

	public static final String DEFAULT_AUTO_REDACTION_CACHE_EXPIRY_TIME = "120s";

	/* Note: Global variable shared across all repository types */
	private static RepositoryObjectCache<DefaultURLRepositoryAnnotations> autoRedactionCache = null;

	private static long autoRedactionCacheExpiryTime;

	/**
	 * Only caches created after this call use the new value; an existing cache keeps its expiry
	 * until destroy.
	 */
	public static synchronized void initialize(long autoRedactionCacheExpiryTime) {
		RepositoryObjectCacheFactory.autoRedactionCacheExpiryTime = autoRedactionCacheExpiryTime;
	}

	public static synchronized RepositoryObjectCache<DefaultURLRepositoryAnnotations> getAutoRedactionCache() {
		if (autoRedactionCache == null) {
			// If initialize was never called, the expiry passed here is 0.
			autoRedactionCache = new RepositoryObjectCache<DefaultURLRepositoryAnnotations>(autoRedactionCacheExpiryTime);
		}
		return autoRedactionCache;
	}

	public static synchronized void destroy() {
		if (autoRedactionCache != null) {
			autoRedactionCache.clear();
			autoRedactionCache = null;
		}
	}

}

package ji.pool;

/**
 * Supplies pool items and their settings to the pool item factory.
 */
abstract public interface jiPoolItemDefaults {
	/**
	 * Called by the factory for each new item; may fail with any exception.
	 */
	public jiPoolItem createItem() throws Exception;

	public boolean isOpenDocumentsInParallel();
}

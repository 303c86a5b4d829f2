package ji.pool;

/**
 * Supplies limits, wait times and new items to the pool.
 */
public interface jiPoolItemFactory {

	public int getInitialCount();

	public int getMaxCount();

	/**
	 * @return Expiry in msec.
	 */
	public long getExpiryTime();

	/**
	 * Creates a new pool item.
	 * 
	 * @return the new item
	 */
	public jiPoolItem createItem() throws Exception;

	public boolean isOpenDocumentsInParallel();

	/**
	 * @return time in msec to wait for an item of the requested document
	 */
	public long getCorrectDocumentWaitTime();

	/**
	 * @return time in msec to wait for an item of any document
	 */
	public long getAnyDocumentWaitTime();

	/**
	 * @return time in msec to wait for an item showing the requested page
	 */
	public long getCorrectPageWaitTime();

	public jiPoolItemDefaults getDefaults();

	/**
	 * Limit of entries kept for one document.
	 */
	public int getMaxEntryCountPerDoc();

}

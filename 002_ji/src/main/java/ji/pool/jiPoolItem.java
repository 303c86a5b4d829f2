package ji.pool;

import ji.toolkit.jiToolkit;

/**
 * Reusable resource held by a pool entry and bound to one document criteria at a time.
 */
public interface jiPoolItem {
	/**
	 * Resets the data stored for the last use of this item.
	 */
	public void expire();

	/**
	 * Frees the resources held by this item; normally called after
	 * {@link #expire()}.
	 */
	public void releaseResources();

	public String getId();

	/**
	 * 
	 * @param criteria
	 *            the criteria this item is used for
	 */
	public void initCriteria(jiPoolItemCriteria criteria);

	/**
	 * Used with isPageCountRunningBelow when choosing an item for a given page.
	 */
	public int getLastUsedPageNumber();

	public jiToolkit getItem();

	public boolean isPageCountRunningBelow(int pageCount);

	/**
	 * 
	 * @return <code>true</code> for items that can be expired, or
	 *         <code>false</code> for items that can not be expired.
	 */
	public boolean isExpirable();

}

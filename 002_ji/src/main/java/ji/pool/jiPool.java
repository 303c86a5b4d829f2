/*
 * Contract for a pool that lends items matching criteria, expires matching items and takes items
 * back.
 */
package ji.pool;

public interface jiPool {
	public void returnToPool(jiPoolItem pageProvider);

	public void releaseResources();

	public void expirePoolItems(jiPoolItemCriteria criteria);

	public jiPoolItem getPoolItem(jiPoolItemCriteria criteria, boolean longerSearch, Integer pageNumber);
}

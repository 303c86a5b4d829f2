package ji.pool;

import ji.util.HasResources;

/**
 * Exposes pool statistics, recomputed at most once per second by jiPoolStats.
 */
public interface jiPoolJava5ImplMBean extends HasResources {
	/**
	 * Number of entries over all documents in the pool, see
	 * {@link #getNumberOfDocuments()}.
	 */
	int getPoolSize();

	/**
	 * Not a number when the pool holds no documents, since it divides by zero.
	 */
	double getAverageItemsPerDocument();

	int getNumberOfDocuments();

	int getMaxItemsPerDocument();

	int getMaxItemUsage();

	double getAverageUsagePerItem();

	int getCheckedOut();

	int getCheckedIn();

	/**
	 * Difference of {@link #getCheckedOut()} and {@link #getCheckedIn()}; values
	 * above zero are items that have not been returned yet.
	 * 
	 * @return the number of items currently checked out
	 */
	int getCurrentlyCheckedOut();
}

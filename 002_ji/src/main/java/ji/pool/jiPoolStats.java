/*
 * Computes pool statistics for the management interface by scanning the list locks a subclass
 * supplies. The results are cached, so reads within one second of the last scan return the stored
 * values without rescanning. The check-out and check-in totals are atomic counters that subclasses
 * update and that are read directly without a scan.
 */
package ji.pool;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class jiPoolStats implements jiPoolJava5ImplMBean {

	/**
	 * Compared against System.currentTimeMillis, so this is one second.
	 */
	private static final long TIME_BETWEEN_STATS_RECALCULATION = 1000;

	private transient long lastStatsUpdate;
	private transient int numDocuments;
	private transient int numEntries;
	private transient int maxItemsPerDocument;
	private transient double averageUsagePerItem;
	private transient int maxItemUsage;
	protected final transient AtomicInteger checkedOut = new AtomicInteger(0);
	protected final transient AtomicInteger checkedIn = new AtomicInteger(0);

	@Override
	public int getPoolSize() {
		updateStats();
		return this.numEntries;
	}

	@Override
	public double getAverageUsagePerItem() {
		updateStats();
		return this.averageUsagePerItem;
	}

	@Override
	public int getMaxItemUsage() {
		updateStats();
		return this.maxItemUsage;
	}

	@Override
	public double getAverageItemsPerDocument() {
		updateStats();
		// When no non-empty lists were found, both counts are zero and the result is NaN. With
		// lists of sizes 3 and 1 it is 4 / 2 = 2.0.
		return (double) this.numEntries / this.numDocuments;
	}

	protected abstract Collection<jiPoolJava5Impl.ListLock> getAllListLocks();

	private void updateStats() {
		// lastStatsUpdate starts at zero, so the first getter call always triggers a full
		// recalculation.
		if (this.lastStatsUpdate < (System.currentTimeMillis() - TIME_BETWEEN_STATS_RECALCULATION)) {
			forceUpdateStats();
		}
	}

	void forceUpdateStats() {
		// recalculate all
		this.lastStatsUpdate = System.currentTimeMillis();
		int numDocuments = 0;
		int numEntries = 0;
		int maxItemsPerDocument = 0;
		// the maximum usage is kept across recalculations
		int maxItemUsage = this.maxItemUsage;
		int totalUsage = 0;
		for (jiPoolJava5Impl.ListLock listLock : getAllListLocks()) {
			// A list currently held under a write lock is skipped instead of waited for, so a scan
			// can undercount while the pool is being changed.
			if (listLock.lock.readLock().tryLock()) {
				List<jiPoolEntryJava5> list = listLock.list;
				// Null or empty lists are not counted as documents.
				if (list != null && !list.isEmpty()) {
					int currentListSize = list.size();
					numDocuments++;
					numEntries += currentListSize;
					maxItemsPerDocument = Math.max(maxItemsPerDocument, currentListSize);
					for (jiPoolEntryJava5 entry : list) {
						int usageCount = entry.getUsageCount();
						totalUsage += usageCount;
						maxItemUsage = Math.max(maxItemUsage, usageCount);
					}
				}
				listLock.lock.readLock().unlock();
			}
		}
		this.numDocuments = numDocuments;
		this.numEntries = numEntries;
		this.maxItemsPerDocument = maxItemsPerDocument;
		// For example, entries with usage counts 4, 3, 2 and 1 give 10 / 4 = 2.5. With no entries
		// the result is NaN.
		this.averageUsagePerItem = (double) totalUsage / numEntries;
		this.maxItemUsage = maxItemUsage;
	}

	@Override
	public int getNumberOfDocuments() {
		updateStats();
		return this.numDocuments;
	}

	@Override
	public int getMaxItemsPerDocument() {
		updateStats();
		return this.maxItemsPerDocument;
	}

	@Override
	public int getCheckedOut() {
		return this.checkedOut.get();
	}

	@Override
	public int getCheckedIn() {
		return this.checkedIn.get();
	}

	@Override
	public int getCurrentlyCheckedOut() {
		// For example, 7 check-outs and 5 check-ins give 2 items still out.
		return this.checkedOut.get() - this.checkedIn.get();
	}
}

/*
 * Holds the size limits and wait times for a pool, and passes item creation and the parallel-open
 * setting on to the jiPoolItemDefaults given at construction. Expiry and defaults are set only in
 * the constructor. The entry counts start at 20 overall, 10 per document and 1 initially, and
 * setters can change them later. Per the factory interface, the expiry and the three wait times
 * are in milliseconds.
 */
package ji.pool;

public class jiDefaultPoolItemFactory implements jiPoolItemFactory {

	/**
	 * The defaults here apply unless setMaxEntryCount, setMaxEntryCountPerDoc or
	 * setInitialEntryCount is called after construction.
	 */
	private int maxEntries = 20;
	private int maxEntriesPerDoc = 10;
	private final long expiry;
	private long anyDocumentWaitTime;
	private int initialCount = 1;
	private jiPoolItemDefaults defaults;
	private long correctDocumentWaitTime;
	private long correctPageWaitTime;

	public jiDefaultPoolItemFactory(final long lExpiry, final long lAnyDocumentWaitTime,
			final long lCorrectDocumentWaitTime, final long lCorrectPageWaitTime,
			final jiPoolItemDefaults poolItemDefaults) {
		this.expiry = lExpiry;
		this.anyDocumentWaitTime = lAnyDocumentWaitTime;
		this.correctDocumentWaitTime = lCorrectDocumentWaitTime;
		this.correctPageWaitTime = lCorrectPageWaitTime;
		this.defaults = poolItemDefaults;
	}

	public void setInitialEntryCount(final int value) {
		this.initialCount = value;
	}

	public void setMaxEntryCount(final int value) {
		this.maxEntries = value;
	}

	public int getMaxEntryCountPerDoc() {
		return this.maxEntriesPerDoc;
	}

	public void setMaxEntryCountPerDoc(final int value) {
		this.maxEntriesPerDoc = value;
	}

	public int getInitialCount() {
		return this.initialCount;
	}

	public int getMaxCount() {
		return this.maxEntries;
	}

	public jiPoolItem createItem() throws Exception {
		// items come from the defaults only; without them nothing is created
		jiPoolItem returnValue = null;
		// A factory built with null defaults yields null items rather than throwing.
		if (this.defaults != null) {
			returnValue = this.defaults.createItem();
		}
		return returnValue;
	}

	public long getExpiryTime() {
		return this.expiry;
	}

	public long getCorrectDocumentWaitTime() {
		return this.correctDocumentWaitTime;
	}

	public long getAnyDocumentWaitTime() {
		return this.anyDocumentWaitTime;
	}

	public boolean isOpenDocumentsInParallel() {
		return this.defaults.isOpenDocumentsInParallel();
	}

	public long getCorrectPageWaitTime() {
		return this.correctPageWaitTime;
	}

	public jiPoolItemDefaults getDefaults() {
		return this.defaults;
	}
}

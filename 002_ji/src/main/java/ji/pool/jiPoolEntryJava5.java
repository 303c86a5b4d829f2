package ji.pool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import valritor.logging.jiLogManager;

/**
 * Entry in a Pool of jiPoolItems. Instances of this class can be locked, while
 * locked there is no other access to the encapsulated jiPoolItem.
 */
public class jiPoolEntryJava5 {

	/**
	 * An entry idle for more than 60 seconds may be removed from the pool.
	 */
	static long idleTimeForRemoval = 60000L;
	/**
	 * An entry used for another document within the last 20 seconds is not taken over.
	 */
	static long idleTimeForExpiry = 20000L;

	/**
	 * Lock used to create exclusive access to the encapsulated jiPoolItem.
	 */
	private final AtomicBoolean inUse = new AtomicBoolean(false);

	private final long expiryLength;

	/**
	 * Time (System.currentTimeMillis) after which the entry may be expired.
	 */
	private long expiryTime;

	/**
	 * encapsulated jiPoolItem.
	 */
	private final jiPoolItem item;
	private jiPoolItemCriteria criteria;

	private final boolean LOG = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CACHE);

	private final String parentId;

	private int usageCount = 0;

	private String lastSuccessfulLockStackTrace;

	private jiPoolItemCriteria previousCriteria;

	private String owningThread;

	private long idleSince;

	public jiPoolEntryJava5(final jiPoolItem item, final long expiryLength, final String parentId,
			final jiPoolItemCriteria criteria) {
		super();
		this.expiryLength = expiryLength;
		// Long.MAX_VALUE marks an entry that was never locked; tryToExpire relies on this.
		this.expiryTime = Long.MAX_VALUE;
		this.item = item;
		this.parentId = parentId;
		this.criteria = criteria;
		this.previousCriteria = null;
	}

	/**
	 * Same as use, but with tracing on also logs where the last successful lock came from.
	 */
	public boolean useAndLogFailure(final jiPoolItemCriteria criteria) {
		if (use(criteria)) {
			return true;
		} else {
			if (LOG) {
				jiLogManager.logTraceStackTrace(this.parentId, new Exception("Failed to lock."));
				synchronized (this) {
					// log the stack trace of the last successful lock
					jiLogManager.logText(this.parentId, this.lastSuccessfulLockStackTrace);
				}
			}
			return false;
		}
	}

	/**
	 * idleSince starts at 0, so a never-used entry counts as idle since the epoch and is removable
	 * at once.
	 */
	public boolean isReadyToRemove() {
		return !this.inUse.get() && System.currentTimeMillis() - this.idleSince > idleTimeForRemoval;
	}

	/**
	 * Try to lock this PoolEntry. Only when this method returns {@code true} it
	 * is allowed to use the encapsulated jiPoolItem. The method
	 * {@code unUse()} has to be called to release this locked entry.
	 * 
	 * @return {@code true} if this pool entry is locked, {@code false}
	 *         otherwise.
	 */
	public boolean use(final jiPoolItemCriteria criteria) {

		// The compare-and-set is the only lock; every early return after it must clear inUse
		// again.
		if (this.inUse.compareAndSet(false, true)) {

			// Null or NULL_CRITERIA locks the entry without touching the item's state.
			if (criteria != null && criteria != jiPoolJava5Impl.NULL_CRITERIA) {
				if (this.criteria != jiPoolJava5Impl.NULL_CRITERIA && !criteria.equals(this.criteria)) {
					// Example: last release 5 s ago is under 20 s, so the lock is refused; 25 s
					// ago the item is expired and reused.
					if (System.currentTimeMillis() - this.idleSince < idleTimeForExpiry) {
						// used for another document too recently, leave it alone
						this.inUse.set(false);
						return false;
					} else {
						this.item.expire();
					}
				} else {
					// without a doc id criteria the item's previous state is not reused
					if (criteria.getDocIdCriteria() == null) {
						this.item.expire();
					}
				}
				this.item.initCriteria(criteria);
			}
			this.owningThread = Thread.currentThread().getName();
			if (this.LOG) {
				saveStackTrace();
			}
			this.usageCount++;
			// Expiry is measured from the start of each use, not from its release.
			this.expiryTime = System.currentTimeMillis() + this.expiryLength;
			// Saved so unUse(true) can switch back to the criteria of the previous use.
			this.previousCriteria = this.criteria;
			this.criteria = criteria;
			return true;
		} else {
			return false;
		}
	}

	private void saveStackTrace() {
		// save stacktrace only to show log info
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		try {
			new Exception().printStackTrace(printWriter);
			printWriter.flush();
			writer.flush();
		} finally {
			printWriter.close();
		}
		synchronized (this) {
			this.lastSuccessfulLockStackTrace = writer.toString();
		}
	}

	/**
	 * Must be called once per successful use; a different thread is only logged, not refused.
	 */
	public void unUse(final boolean restoreOldCriteria) {
		String currentThread = Thread.currentThread().getName();
		if (!currentThread.equals(this.owningThread)) {
			jiLogManager.logText(this.parentId,
					"Owning thread was " + this.owningThread + " current thread is " + currentThread);
		}
		if (restoreOldCriteria) {
			this.criteria = this.previousCriteria;
			if (this.criteria != null && this.criteria != jiPoolJava5Impl.NULL_CRITERIA) {
				this.item.initCriteria(this.criteria);
			}
		}
		// idleSince is set before inUse is cleared so a competing use sees the current idle time.
		this.idleSince = System.currentTimeMillis();
		this.inUse.set(false);
	}

	/**
	 * @return the encapsulated jiPoolItem.
	 */
	public jiPoolItem getItem() {
		return this.item;
	}

	public jiPoolItemCriteria getCriteria() {
		return this.criteria;
	}

	/**
	 * Takes the same lock as use, so entries in use are never expired; returns false if locked.
	 */
	public boolean tryToExpire(final jiPoolItemCriteria criteria, boolean skipIfFresh) {
		if (this.inUse.compareAndSet(false, true)) {
			try {
				if (skipIfFresh && System.currentTimeMillis() <= this.expiryTime) {
					// entry is still fresh; only report success if it was never used
					return this.expiryTime == Long.MAX_VALUE;
				}
				// A null criteria expires the entry regardless of which document it holds.
				if (criteria == null || criteria == this.criteria || criteria.equals(this.criteria)) {
					// Expiry time is cleared even when the item refuses expiry, so it is no longer
					// fresh.
					this.expiryTime = 0;
					if (this.LOG) {
						saveStackTrace();
					}
					if (!this.item.isExpirable()) {
						return false;
					}
					// Zero idle time makes the entry immediately eligible for removal.
					this.idleSince = 0;
					this.item.expire();
					this.criteria = jiPoolJava5Impl.NULL_CRITERIA;
					return true;
				} else {
					return false;
				}
			} finally {
				this.inUse.set(false);
			}

		} else {
			return false;
		}
	}

	public int getUsageCount() {
		return this.usageCount;
	}

	public jiPoolItemCriteria getPreviousCriteria() {
		return this.previousCriteria;
	}

	/**
	 * Does not take the lock, so an entry currently in use is expired as well.
	 */
	public void releaseResources() {
		if (this.item != null) {
			this.item.expire();
			this.criteria = jiPoolJava5Impl.NULL_CRITERIA;
			this.item.releaseResources();
		}
	}
}

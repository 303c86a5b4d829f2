package ji.streamer.cache;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import ji.streamer.servlet.documents.DocInfoInternal;

/** A class for storing and retrieving {@link DocInfoInternal}. The {@link DocInfoInternal} can only be stored and
 * retrieved if the doc ID is locked by the current thread.
 */
public class DocumentRegistry {
	/** Entries may be in one of three states.
	 * <ul>
	 * <li>Locked (and in the {@link #docRegistry} map); <code>entry.docInfo</code> is unset</li>
	 * <li>Unlocked (so removed from the map); <code>entry.docInfo</code> is unset</li>
	 * <li>Unlocked (but in the map); <code>entry.docInfo</code> is set</li>
	 * </ul>
	 */
	public class DocInfoInternalEntry extends ReentrantLock {
		private static final long serialVersionUID = 1L;
		private DocInfoInternal docInfo;
		private final String docId;
		
		private DocInfoInternalEntry(String docId) {
			this.docId = docId;
		}

		private DocInfoInternalEntry(DocInfoInternal docInfo) {
			this.docInfo = docInfo;
			this.docId = docInfo.getDocumentId();
		}

		public DocInfoInternal getDocInfo() {
			if (!isHeldByCurrentThread()) {
				throw new IllegalMonitorStateException("Cannot get DocInfo without lock");
			}
			return docInfo;
		}

		public void setDocInfo(DocInfoInternal docInfo) {
			if (!isHeldByCurrentThread()) {
				throw new IllegalMonitorStateException("Cannot set DocInfo without lock");
			}
			this.docInfo = docInfo;
		}

		@Override
		@Deprecated
		public void unlock() {
			// Plain unlock is blocked so callers go through DocumentRegistry.unlock, which also
			// removes empty entries.
			throw new RuntimeException();
		}

		private void internalUnlock() {
			super.unlock();
		}

	}

	private final ConcurrentMap<String, DocInfoInternalEntry> docRegistry = new ConcurrentHashMap<String, DocInfoInternalEntry>();

	public Iterator<String> keyIterator() {
		return docRegistry.keySet().iterator();
	}

	/** Returns the entry for {@code docId}, locked by the current thread,
	 * waiting for the lock if necessary. If no entry exists, a new one is
	 * registered when {@code add} is {@code true}; otherwise {@code null}
	 * is returned.
	 * Be sure to call {@link #unlock(DocInfoInternalEntry)} when you
	 * have finished.
	 * @param docId   The doc of interest
	 * @param add     {@code true} if the returned entry is to be used
	 *                to store {@code docId}. Otherwise {@code false}.
	 * @return        The entry, locked by the current thread, or {@code null}
	 */
	public DocInfoInternalEntry lock(String docId, boolean add) {
		DocInfoInternalEntry entry = new DocInfoInternalEntry(docId);
		entry.lock();
		DocInfoInternalEntry existingEntry = docRegistry.putIfAbsent(docId, entry);
		if (existingEntry != null) {
			// Blocks until the current holder releases; that holder may have removed the entry
			// meanwhile.
			existingEntry.lock();
			try {
				// A stale entry was removed while we waited, so we retry with a fresh one.
				if (docRegistry.get(docId) != existingEntry) { // someone else just removed the entry!
					existingEntry.internalUnlock();
					return lock(docId, add);
				}
			} finally {
				// The unused candidate was never in the map, so unlocking it alone is enough.
				entry.internalUnlock();
			}
			entry = existingEntry;
		} else {
			if (!add) { // We'll remove the entry to avoid using up too much memory.
				// Two-argument remove deletes only our own placeholder, never an entry another
				// thread put in.
				docRegistry.remove(docId, entry);
				entry.internalUnlock();
				entry = null;
			}
		}
		return entry;
	}

	/** Like {@link #lock(String, boolean)} but does not wait. Returns
	 * {@code null} if the entry is held by another thread, if it was
	 * removed meanwhile, or if no entry exists and {@code add} is
	 * {@code false}. Use {@link #unlock(DocInfoInternalEntry)} when you
	 * have finished with this entry. If the entry is not locked, don't keep
	 * hold of it, call this method again if needs be.
	 * @param docId   The doc of interest
	 * @param add     {@code true} if the returned entry is to be used
	 *                to store {@code docId}. Otherwise {@code false}.
	 * @return        The entry, locked by the current thread, or {@code null}
	 */
	public DocInfoInternalEntry tryLock(String docId, boolean add) {
		if (!add) {
			// Fast path that avoids creating an entry only to discard it.
			if (docRegistry.get(docId) == null) {
				return null;
			}
		}
		DocInfoInternalEntry entry = new DocInfoInternalEntry(docId);
		entry.lock();
		DocInfoInternalEntry existingEntry = docRegistry.putIfAbsent(docId, entry);
		if (existingEntry != null) {
			try {
				if (!existingEntry.tryLock()) {
					return null;
				} else {
					// An entry locked after it was removed from the map is stale and must not be
					// returned.
					if (docRegistry.get(docId) == existingEntry) {
						return existingEntry;
					}
					existingEntry.internalUnlock();
					return null;
				}
			} finally {
				entry.internalUnlock();
			}
		}
		return entry;
	}
	
	/** Store {@code docInfo} in the {@link DocInfoInternalEntry} for the {@code docId}
	 * it contains if the current thread has a lock on that {@code docId}.
	 * @param docInfo   The info to store
	 * @return          The entry for the {@code docInfo.getDocumentId()}.
	 */
	public DocInfoInternalEntry storeLockedDocInfo(DocInfoInternal docInfo) {
		String docId = docInfo.getDocumentId();
		DocInfoInternalEntry entry = docRegistry.get(docId);
		if (entry == null) {
			throw new NullPointerException();
		}
    	if (!entry.isHeldByCurrentThread()) {
    		throw new IllegalMonitorStateException("Cannot store DocInfo without lock in current thread");
    	}
		entry.docInfo = docInfo;
		return entry;
	}

	/** Removes the {@link DocInfoInternal} for {@code docId} if the
	 * current thread has locked that {@code docId}. If the doc ID
	 * remains locked then the old {@link DocInfoInternal} will have been
	 * removed but the doc ID will remain locked. This method is
	 * therefore only useful to update a {@link DocInfoInternal}, as it cannot
	 * be used to remove the entry itself without unlocking it.
	 */
	public DocInfoInternal remove(String docId) {
		DocInfoInternalEntry entry = docRegistry.get(docId);
		if (entry != null) {
			if (!entry.isHeldByCurrentThread()) {
				throw new IllegalMonitorStateException("Cannot remove DocInfo without lock in current thread");
			}
			DocInfoInternal docInfo = entry.docInfo;
			entry.docInfo = null;
			return docInfo;
		} else {
			return null;
		}
	}
	
	/** Unlocks an entry that is already locked by the current thread.
	 * If the entry has no further holds and no {@link DocInfoInternal}
	 * assigned to th entry, then the entry will be removed from the
	 * registry.
	 */
	public void unlock(DocInfoInternalEntry entry) {
    	if (!entry.isHeldByCurrentThread()) {
    		throw new IllegalMonitorStateException("Attempt to unlock an entry that is not locked.");
    	}
    	// Only the last hold may remove the entry; the removal happens before unlocking, so no
    	// thread locks an entry that is about to vanish.
    	if (entry.getHoldCount() <= 1) {
    		if (entry.docInfo == null) {
    			docRegistry.remove(entry.docId);
    		}
    	}
		entry.internalUnlock();           		
	}

}

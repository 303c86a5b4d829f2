package ji.io;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import valritor.logging.jiLogManager;

/**
 * A cache maintained on the local machine which is determined to be of a
 * certain weight, and that weight is not exceeded by it, by removing unused
 * objects (calling delete on them). The callback method that allows subclass
 * to decide weight is {@link #getWeight(Object, String)}
 *
 * @param <K>
 *            The class of object used to distinguish the objects in the cache,
 *            getting and putting objects.
 * @param <V>
 *            The class of object being managed, which is to be stored in the
 *            cache and removed from the cache when some weight is exceeded,
 *            {@link #delete(Object, String)} and
 *            {@link #getWeight(Object, String)} operate on this type of object
 * @param <L>
 *            Extra information stored alongside each object
 */
public abstract class jiCacheManaged<K, V, L> {

	/**
	 * The weight taken at creation is kept as a fallback for when a later weight lookup fails or
	 * gives 0.
	 */
	private final class jiCacheValue {
		private V value;
		private L extraInfo;
		private Long lastKnownWeight;

		public jiCacheValue(V value, L extraInfo, String errorHandle) {
			this.value = value;
			this.extraInfo = extraInfo;
			// If the weight lookup fails here, lastKnownWeight stays null, and getWeight then
			// falls back to 0.
			try {
				this.lastKnownWeight = jiCacheManaged.this.getWeight(value, errorHandle);
			} catch (IOException ioe) {
				// ignore, delegate to weight call later on
			}
		}

		public V getValue() {
			return value;
		}

		public L getExtraInfo() {
			return extraInfo;
		}

		public long getWeight(String errorHandle) {
			Long w = null;
			try {
				w = jiCacheManaged.this.getWeight(value, errorHandle);
			} catch (IOException ioe) {
				jiLogManager.handleException(errorHandle, ioe);
			}
			// A weight of 0 is treated like an unknown weight, so the stored weight is used
			// instead. The result is never null.
			if (w == null || w == 0) {
				w = lastKnownWeight;
			}
			if (w == null)
				w = 0L;
			return w;
		}
	}

	/**
	 * Ordered such that an accessed entry is moved to the end, so removal
	 * candidates are taken from the front (least recently used first).
	 */
	protected jiCacheObject<K, jiCacheValue> cachedFilenames;
	/**
	 * This is the running total of entry weights. purgeCache trims it against
	 * cachedFilenamesLimit, which defaults to 10485760 (10 MiB when weights are byte lengths).
	 */
	protected AtomicLong cacheSize = new AtomicLong();
	protected long cachedFilenamesLimit = 10485760L;

	public abstract Long getWeight(V obj, String errorHandle) throws IOException;

	public abstract boolean delete(V obj, String errorHandle) throws IOException;

	public jiCacheManaged(String parentId) {
		cachedFilenames = new jiCacheObject<>(parentId);
	}

	public void setCacheLimit(long bytes) {
		cachedFilenamesLimit = bytes;
	}

	public long getCacheLimit() {
		return cachedFilenamesLimit;
	}

	/**
	 *
	 * @param id
	 * @param errorHandle
	 * @return null if none found in the cache
	 */
	public V get(K id, String errorHandle) {
		V value;
		jiCacheValue cacheValue = cachedFilenames.getObject(id);
		if (cacheValue == null)
			return null;
		value = cacheValue.getValue();
		if (value != null) {
			Long currentWeight = null;
			try {
				currentWeight = getWeight(value, errorHandle);
			} catch (IOException ioe) {
			}
			// A null weight means the object is gone, so the entry is deleted, its last known
			// weight is subtracted from the total, and null is returned as a cache miss.
			if (currentWeight == null) {
				try {
					delete(value, errorHandle); // weight unknown, drop the entry
				} catch (Exception e) {
				}
				Long priorWeight = cacheValue.getWeight(errorHandle);
				if (priorWeight != null)
					cacheSize.getAndAdd(-priorWeight);
				cachedFilenames.removeObject(id); // clear it out, we couldn't
													// get the weight
				return null;
			} else {
				return value;
			}
		} else {
			return null;
		}
	}

	public final L getExtraInfo(K id) {
		jiCacheValue cacheValue = cachedFilenames.getObject(id);
		return cacheValue != null ? cacheValue.getExtraInfo() : null;
	}

	/**
	 * Upon this addition, the cache will be cleaned of values unused (and
	 * removed) until no more weight exceeds the cache maximum weight as
	 * specified by {@link jiCacheManaged#setCacheLimit(long)}
	 *
	 * @param obj
	 * @param id
	 * @param errorHandle
	 */
	public void addFile(V obj, K id, L extraInfo, String errorHandle) {
		if (obj == null)
			return;
		K oldKey;
		try {
			jiCacheValue addedValue = new jiCacheValue(obj, extraInfo, errorHandle);
			// The returned key is the stored form of the key, lowercased for Strings. The purge
			// compares it against stored ids, so it must be used instead of the raw id.
			oldKey = cachedFilenames.addObject(id, addedValue, false);
			Long currSize = addedValue.getWeight(errorHandle);
			if (currSize != null)
				cacheSize.addAndGet(currSize);
			// The purge runs after the size is added, so the new entry's weight counts toward the
			// limit.
			purgeCache(oldKey, errorHandle, false);
		} catch (Exception e) {
			jiLogManager.handleException(errorHandle, e);
		}
		return;
	}

	/*
	 * oldKeyProtect should be the key for which we just put an element in the
	 * cache; that element is not deleted by the purge but put back afterwards.
	 */
	private final void purgeCache(K oldKeyProtect, String errorHandle,
			boolean purgeAllPossible) {
		jiCacheValue dummyCacheValue = null;
		// With purgeAllPossible set, the loop ends only when there are no more unused elements to
		// take.
		while ((purgeAllPossible || cacheSize.get() > getCacheLimit())) {
			// Remove purge candidates while available
			jiCacheObjectInterface.jiCacheElement<K, jiCacheValue> cacheElement = cachedFilenames
					.getAndRemoveOldestUnusedElement();
			if (cacheElement != null) {
				jiCacheValue cacheValue = cacheElement
						.getObject();
				V toDelete = cacheValue.getValue();
				K id = cacheElement.getId();
				// The protected entry has already been removed from the list by the call above. It
				// is held here and added back after the loop, so it cannot be taken again by this
				// loop.
				if (oldKeyProtect != null && id.equals(oldKeyProtect)) {
					// this is the one we would like to protect to be able
					// to provide it for now at least until the next add.
					dummyCacheValue = cacheValue;
					continue;
				}
				Long priorWeight = cacheValue.getWeight(errorHandle);
				try {
					delete(toDelete, errorHandle);
				} catch (IOException e) {
				}
				if (priorWeight != null) {
					cacheSize.addAndGet(-priorWeight);
				}
			} else {
				// Was empty or only contained a dummy value
				long inUseWeight = 0;
				for (jiCacheValue inUse : cachedFilenames.getObjects()) {
					inUseWeight += inUse.getWeight(errorHandle);
				}
				if (dummyCacheValue == null) {
					// With nothing left to remove, the running total is resynced to the weights of
					// the entries still in use plus that of the protected entry, if any.
					cacheSize.set(inUseWeight);
				} else {
					cacheSize.set(inUseWeight + dummyCacheValue.getWeight(errorHandle));
				}
				break;
			}
		}
		if (dummyCacheValue != null) {
			/*
			 * Put the protected entry back at the end of the list, unused
			 */
			cachedFilenames.addObject(oldKeyProtect, dummyCacheValue, false);
		}
	}

	/**
	 * Attempt to clear removable items from the cache
	 *
	 * @param errorHandle
	 */
	public final void emptyUnusedCache(String errorHandle) {
		purgeCache(null, errorHandle, true);
	}

	/**
	 * Attempt to immediately clear the entirety of the cache, used and unused!
	 *
	 * @param errorHandle
	 */
	public final void emptyCache(String errorHandle) {
		// The purge first deletes every unused entry. removeAll then also takes the entries still
		// in use and deletes them without subtracting any weights, and the total is reset to 0.
		purgeCache(null, errorHandle, true);
		List<jiCacheObjectInterface.jiCacheElement<K, jiCacheValue>> removedElems = cachedFilenames
				.removeAll();
		for (jiCacheObjectInterface.jiCacheElement<K, jiCacheValue> dis : removedElems) {
			try {
				delete(dis.getObject().getValue(), errorHandle);
			} catch (IOException e) {
			}
		}
		cacheSize.set(0);
	}

	/**
	 * Immediately remove the given entry from the cache, unless it is in use
	 *
	 * @param id
	 * @param errorHandle
	 * @return true if an entry was removed
	 */
	public final synchronized boolean remove(K id, String errorHandle) {
		if (!isInUse(id)) {
			jiCacheValue cacheValue = cachedFilenames.getObject(id);
			if (cacheValue != null) {
				Long priorWeight = cacheValue.getWeight(errorHandle);
				try {
					delete(cacheValue.getValue(), errorHandle);
				} catch (IOException e) {
				}
				if (priorWeight != null)
					cacheSize.addAndGet(-priorWeight);
				cachedFilenames.removeObject(id);
				return true;
			}
		}
		return false;
	}

	public final boolean isInUse(K id) {
		if (id == null)
			return false;
		return cachedFilenames.getObjectUsage(id) > 0;
	}

}

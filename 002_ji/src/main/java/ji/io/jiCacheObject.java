package ji.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ji.res.jiMsg;
import ji.util.jiUtil;
import valritor.res.jiMsgConstants;

/**
 * Thread safe in as much as it uses synchronized() to maintain changes in the
 * list {@code cacheElements}
 *
 */
public class jiCacheObject<K, V> implements jiCacheObjectInterface<K, V> {

	protected final String parentId;// Used in error messages

	/**
	 * The LinkedList is used (it is ordered) such that if a repeat is accessed
	 * it is moved to the end (top). So if the removal is accessed from the
	 * first, upon removals, the most used will be at top, and taken last.
	 */
	private LinkedList<jiCacheObject<K, V>.jiCacheElementImpl> cacheElements = new LinkedList<>();

	/**
	 *
	 * @param parentId
	 *            The parent, used in error messages
	 */
	public jiCacheObject(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Elements are equal when their ids are equal, and the object is ignored. This lets
	 * removeObject find an element by building a probe with a null object.
	 */
	public class jiCacheElementImpl implements
			jiCacheObjectInterface.jiCacheElement<K, V> {
		private final K id;
		private final V object;
		private int usage = 0;

		public jiCacheElementImpl(K id, V obj) {
			// String ids are lowercased here, so lookups are case-insensitive, and every lookup
			// method must lowercase its argument the same way.
			this.id = jiCacheObject.this.toLowercaseIfApplicable(id);
			this.object = obj;
		}

		@Override
		public final boolean equals(Object o) {
			if (o == null)
				return false;
			if (o instanceof jiCacheObjectInterface.jiCacheElement) {
				return id.equals(((jiCacheObjectInterface.jiCacheElement) o).getId());
			} else {
				return false;
			}
		}

		@Override
		public final int hashCode() {
			return id.hashCode();
		}

		@Override
		public K getId() {
			return id;
		}

		@Override
		public V getObject() {
			return object;
		}

		@Override
		public String toString() {
			return "" + id + "(" + object.hashCode() + ")";
		}
	}

	@Override
	public final K addObject(K id, V obj, boolean isInUse) {
		if (obj == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoObject, parentId));
		}
		if (id == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoId, parentId));
		}
		jiCacheElementImpl newCacheElement = new jiCacheElementImpl(id, obj);
		if (isInUse) {
			// There is at least ONE usage immediately because there is an
			// immediate addition by that usage.
			newCacheElement.usage++;
		}
		synchronized (cacheElements) {
			// Duplicates are not checked. Adding an id that is already present puts a second
			// element into the list.
			cacheElements.add(newCacheElement);
		}
		// We return the modified (lowercased) key
		return newCacheElement.id;
	}

	/**
	 * Lowercase if {@code obj} is String, else no change,
	 *
	 * @param obj
	 * @return
	 */
	private final K toLowercaseIfApplicable(K obj) {
		K id = obj;
		if (obj instanceof String) {
			id = (K) jiUtil.toLowerCase((String) obj);
		}
		return id;
	}

	@Override
	public final void removeObject(K id) {
		if (id == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoId, parentId));
		}
		// This probe matches the first element with an equal id. Its null object would make
		// toString fail, but toString is not called on it.
		jiCacheElementImpl size = new jiCacheElementImpl(id, null);
		synchronized (cacheElements) {
			cacheElements.remove(size);
		}
	}

	/**
	 * Refreshes the object (so that it is searched last again when doing
	 * removal candidates)
	 *
	 * @param id
	 * @return the element, or null if not found
	 */
	@Override
	public final V getObject(K id) {
		if (id == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoId, parentId));
		}
		id = toLowercaseIfApplicable(id);
		// find id via iterator so we can use it to remove if found, i.e. make
		// it go last (quickly)
		synchronized (cacheElements) {
			Iterator<jiCacheElementImpl> it = cacheElements
					.iterator();
			jiCacheElementImpl elem;
			while (it.hasNext()) {
				elem = it.next();
				// A match is moved to the end of the list, so a plain lookup also counts as use in
				// the least-recently-used order.
				if (elem != null && elem.getId().equals(id)) {
					it.remove();
					cacheElements.add(elem);
					return elem.getObject();
				}
			}
		}
		return null;
	}

	/**
	 * Get the oldest unused element (the first one in the list with no usage)
	 * and remove it under the same synchronization.
	 *
	 * @return the removed element, or null if there is none
	 */
	public final jiCacheObjectInterface.jiCacheElement<K, V> getAndRemoveOldestUnusedElement() {
		synchronized (cacheElements) {
			Iterator<jiCacheElementImpl> it = cacheElements
					.iterator();
			jiCacheElementImpl elem;
			// Iterate in same order (eg. oldest unused)
			while (it.hasNext()) {
				elem = it.next();
				// Only remove those which are NOT in use
				if (elem != null && elem.usage == 0) {
					it.remove();
					return elem;
				}
			}
		}
		return null;
	}

	/**
	 *
	 * @param id
	 * @return 0 if not found
	 */
	@Override
	public final int getObjectUsage(K id) {
		if (id == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoId, parentId));
		}
		id = toLowercaseIfApplicable(id);
		synchronized (cacheElements) {
			Iterator<jiCacheElementImpl> it = cacheElements
					.iterator();
			jiCacheElementImpl elem;
			while (it.hasNext()) {
				elem = it.next();
				if (elem != null && elem.getId().equals(id)) {
					return elem.usage;
				}
			}
		}
		return 0;
	}

	/**
	 * Increases the usage of the element and moves it to the end of the list,
	 * or adds it as in use if not present.
	 *
	 * @param id
	 * @param value
	 */
	@Override
	public final void increaseObjectUsageAddingIfNeeded(K id, V value) {
		if (id == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoId, parentId));
		}
		id = toLowercaseIfApplicable(id);
		synchronized (cacheElements) {
			Iterator<jiCacheElementImpl> it = cacheElements
					.iterator();
			jiCacheElementImpl elem;
			while (it.hasNext()) {
				elem = it.next();
				if (elem != null && elem.getId().equals(id)) {
					elem.usage++;
					it.remove();
					cacheElements.add(elem);
					return;
				}
			}
			// Not found, add it
			addObject(id, value, true);// in use
		}
	}

	/**
	 * Decreases usage. An element still in use is moved to the end of the
	 * list; an element no longer in use is removed from the list.
	 * 
	 * @param id
	 * @param dueToRelease
	 *            not used
	 */
	@Override
	public final void decreaseObjectUsage(K id, boolean dueToRelease) {
		if (id == null) {
			throw new NullPointerException(jiMsg.strRes(jiMsgConstants.cacheNoId, parentId));
		}
		id = toLowercaseIfApplicable(id);
		synchronized (cacheElements) {
			Iterator<jiCacheElementImpl> it = cacheElements
					.iterator();
			jiCacheElementImpl elem;
			while (it.hasNext()) {
				elem = it.next();
				if (elem != null && elem.getId().equals(id)) {
					// Dropping to 0 removes the element outright, along with its cached object,
					// rather than leaving it in the list as an unused purge candidate.
					elem.usage--;
					it.remove();
					if (elem.usage > 0) {
						cacheElements.add(elem);
					}
					return;
				}
			}
		}
	}

	/**
	 * @return the objects of all elements still in the list
	 */
	public final List<V> getObjects() {
		synchronized (cacheElements) {
			List<V> list = new ArrayList<>(cacheElements.size());
			for (jiCacheElementImpl elem : cacheElements) {
				list.add(elem.getObject());
			}
			return list;
		}
	}

	@Override
	public final List<jiCacheObjectInterface.jiCacheElement<K, V>> removeAll() {
		try {
			List<jiCacheObjectInterface.jiCacheElement<K, V>> list = new ArrayList<>(
					cacheElements.size());
			synchronized (cacheElements) {
				list.addAll(cacheElements);
				cacheElements.clear();
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("jiCacheObject#" + hashCode());
		str.append(": ");
		str.append(cacheElements);
		return str.toString();
	}
}

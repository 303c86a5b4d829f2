package ji.io;

import java.util.List;

public interface jiCacheObjectInterface<K, V> {

	/**
	 * An element pairs a key with its cached object. Implementations compare elements by key only.
	 */
	public static interface jiCacheElement<M, W> {
		/**
		 * Returns the identifying key for the associated object, must not be
		 * null
		 *
		 * @return
		 */
		public M getId();

		public W getObject();
	}

	/**
	 *
	 * @param id
	 * @param obj
	 * @param isInUse
	 * @return
	 * @throws Exception
	 *             If {@code id == null || value == null}
	 */
	K addObject(K id, V obj, boolean isInUse) throws Exception;

	/**
	 *
	 * @param id
	 * @throws Exception
	 *             If {@code id == null}
	 */
	void removeObject(K id) throws Exception;

	/**
	 *
	 * @param id
	 * @throws Exception
	 *             If {@code id == null}
	 */
	V getObject(K id) throws Exception;

	/**
	 *
	 * @param id
	 * @return 0 if not found
	 * @throws Exception
	 *             If {@code id == null}
	 */
	int getObjectUsage(K id) throws Exception;

	/**
	 *
	 * @param id
	 * @param value
	 * @throws Exception
	 *             If {@code id == null}
	 */
	void increaseObjectUsageAddingIfNeeded(K id, V value) throws Exception;

	/**
	 *
	 * @param id
	 * @param dueToRelease
	 * @throws Exception
	 *             If {@code id == null}
	 */
	void decreaseObjectUsage(K id, boolean dueToRelease) throws Exception;

	/**
	 * 
	 * @return The elements removed from the cache, might be null if an
	 *         exception occurred.
	 */
	public List<jiCacheElement<K, V>> removeAll();
}

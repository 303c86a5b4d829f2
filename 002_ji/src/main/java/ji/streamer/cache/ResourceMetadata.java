package ji.streamer.cache;

import java.io.Serializable;

/**
 * Meta data about caches.
 */
public interface ResourceMetadata extends Serializable {
	/**
	 * Attempts to lock the metadata. This will wait until it can be locked, but
	 * should fail if the object can't be locked reasonably fast (i.e. a few
	 * seconds).
	 * 
	 * @throws IllegalStateException
	 */
	void lock();

	/**
	 * Must follow each successful lock(), typically in a finally block.
	 */
	void unlock();
}

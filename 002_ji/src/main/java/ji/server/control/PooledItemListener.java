package ji.server.control;

import ji.pool.jiPoolItemCriteria;

/**
 * Listener for pool item release events
 */
public interface PooledItemListener {
    /**
     * Called with the criteria identifying the pool item that was released.
     */
    void itemReleased(jiPoolItemCriteria criteria);
}

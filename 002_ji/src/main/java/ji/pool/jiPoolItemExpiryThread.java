/*
 * Interface with a single finish call, meant for ending an expiry thread.
 */
package ji.pool;

public interface jiPoolItemExpiryThread {
	public void finish();
}

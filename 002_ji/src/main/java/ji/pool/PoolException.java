/*
 * Unchecked exception that carries only a message for pool failures.
 */
package ji.pool;

public class PoolException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PoolException(final String msg) {
		super(msg);
	}
}

/*
 * Map-like table whose put also takes an executer and a timeout in seconds.
 */
package ji.util;

public interface TimeoutTable {
	public Object put(Object key, jiTimeout executer, long timeoutValueSeconds);
	public Object get(Object key);
	public Object remove(Object key);
}

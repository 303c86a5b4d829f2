/*
 * Reports the memory available, given the name of the caller asking.
 */
package ji.util;

public interface MemoryChecker {
	long getAvailableMemory(String caller);
}

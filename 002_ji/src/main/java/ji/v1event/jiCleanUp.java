/*
 * One-method hook for cleanup work, given a boolean flag on each call.
 */
package ji.v1event;

public interface jiCleanUp{
	void cleanUp(boolean windowsCalledListeners);
}

package com.renririx.util.api;

/**
 * Interface indicating that a component can be aborted. When 
 * this interface is used the flag should be cleared before 
 * the operation is performed. Then the Abort should be checked
 * repeatedly. Abort will be initiated by triggering the Abort 
 * method from another thread.
 * 
 *
 */

public interface Abortable {

	/**
	 * Clears the abort flag
	 */
	public void clearAbort();

	/**
	 * Sets the abort flag. Should be called from a different thread
	 * than the thread that is performing the render. 
	 */
	public void abort();
}

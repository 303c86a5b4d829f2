/*
 * Gives access to the raw exception held inside a logging wrapper.
 */
package valritor.logging;

public interface UnsafeExceptionWrapper {

	public Throwable getUnsafeWrappedException();
	
}
